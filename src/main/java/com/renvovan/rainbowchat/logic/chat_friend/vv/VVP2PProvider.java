package com.renvovan.rainbowchat.logic.chat_friend.vv;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.renvovan.rainbowchat.IMClientManager;
import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.http.logic.dto.RosterElementEntity;
import com.renvovan.rainbowchat.logic.chat_friend.utils.MessageHelper;
import com.renvovan.rainbowchat.logic.chat_friend.utils.RealTimeVoiceMessageHelper;
import com.renvovan.rainbowchat.network.im.ChatMessageEventListener;
import com.vc.core.VcController;

import net.x52im.mobileimsdk.android.ClientCoreSDK;
import net.x52im.mobileimsdk.android.event.ChatMessageEvent;
import net.x52im.rainbowav.sdk.P2PController;

/**
 * P2P点对点音视频（含实时语音）的全局管理者：持有音视频引擎的控制器.
 * <p>
 * The engine reports a peer's accept as event 1 (video) or 2 (voice) to the IM message listener
 * registered at login. Accepts travel over IM: video as typeu 19 (which the IM message listener
 * handles itself, like event 1), voice as typeu 33, which this provider turns into event 2.
 */
public class VVP2PProvider
{
	private final static String TAG = VVP2PProvider.class.getSimpleName();

	/** Engine event: the peer accepted a voice call. */
	private final static int EVENT_VOICE_ACCEPTED = 2;

	private static VVP2PProvider instance = null;

	private final P2PController p2pController = new P2PController();
	private final VcController vcController = new VcController();

	/** The IM message listener registered with the engine at login. */
	private ChatMessageEventListener registeredListener = null;

	/** One engine per process; it keeps no context, as the application may be created anew. */
	public static synchronized VVP2PProvider getInstance(Context context)
	{
		if(instance == null)
			instance = new VVP2PProvider();
		return instance;
	}

	/**
	 * 登录音视频引擎（IM登录成功后调用）.
	 *
	 * @param uid 当前登录用户的uid
	 */
	public synchronized void login(String uid)
	{
		IMClientManager imc = MyApplication.getInstance2().getIMClientManager();
		ChatMessageEventListener listener = imc.getTransDataListener();
		if(listener == null)
			throw new IllegalStateException("IM SDK is not initialized");

		if(registeredListener != null)
			p2pController.unRegistryRequestEventListener(registeredListener);
		p2pController.registryRequestEventListener(listener);
		registeredListener = listener;

		ClientCoreSDK.getInstance().setChatMessageEvent(new AcceptSignalFilter(listener));
		Log.i(TAG, "【VV】音视频引擎已登录，uid="+uid);
	}

	/**
	 * 退出音视频引擎并释放资源（注销时在后台线程中调用）.
	 */
	public synchronized void release()
	{
		if(registeredListener != null)
		{
			p2pController.unRegistryRequestEventListener(registeredListener);
			registeredListener = null;
		}
		Log.i(TAG, "【VV】音视频引擎已释放.");
	}

	public P2PController getP2PController()
	{
		return p2pController;
	}

	public VcController getVcController()
	{
		return vcController;
	}

	/**
	 * Caller side: the peer accepted the video call; opens the in-call screen.
	 *
	 * @param mode call mode (callers pass 2: audio and video)
	 */
	public static void acceptRequest(Activity activity, int mode, long friendUid, String friendNickName)
	{
		openCallScreen(activity, String.valueOf(friendUid), friendNickName);
	}

	/**
	 * Callee side: accepts the video call, tells the caller (IM typeu 19) and opens the in-call
	 * screen. May run off the UI thread.
	 *
	 * @param mode call mode (callers pass 2: audio and video)
	 */
	public static void startAVChat(Activity activity, int mode, long friendUid, String friendNickName)
	{
		String peer = String.valueOf(friendUid);
		RosterElementEntity localRee = MyApplication.getInstance(activity).getIMClientManager().getLocalUserInfo();
		if(localRee != null)
		{
			int code = MessageHelper.sendVideoAndVoiceRequest$Accept_to$a(activity, peer, localRee.getUser_uid());
			Log.d(TAG, "【VV】视频通话\"同意\"指令发送给"+peer+"，code="+code);
		}
		openCallScreen(activity, peer, friendNickName);
	}

	/** Opens the in-call screen on the main thread (at once when called there). */
	private static void openCallScreen(final Activity activity, final String friendUid, final String friendNickName)
	{
		Runnable r = () -> activity.startActivity(VideoChattingActivity.createIntent(activity, friendUid, friendNickName));
		if(Looper.myLooper() == Looper.getMainLooper())
			r.run();
		else
			new Handler(Looper.getMainLooper()).post(r);
	}

	/**
	 * Sits in front of the IM message listener: the voice accept (typeu 33) becomes engine event
	 * 2 for every listener registered with the engine; everything else goes on unchanged.
	 */
	private class AcceptSignalFilter implements ChatMessageEvent
	{
		private final ChatMessageEvent target;

		AcceptSignalFilter(ChatMessageEvent target)
		{
			this.target = target;
		}

		@Override
		public void onRecieveMessage(String fingerPrintOfProtocal, String userid, String dataContent, int typeu)
		{
			if(typeu == RealTimeVoiceMessageHelper.TYPEU_ACCEPT)
			{
				String from = RealTimeVoiceMessageHelper.pareseRealTimeVoiceRequest$Accept_to$a(dataContent);
				try
				{
					p2pController.fireEvent(EVENT_VOICE_ACCEPTED, Long.parseLong(from != null ? from : userid), null);
				}
				catch (NumberFormatException e)
				{
					Log.w(TAG, "【VV】实时语音\"同意\"指令中的uid无效："+from);
				}
				return;
			}
			target.onRecieveMessage(fingerPrintOfProtocal, userid, dataContent, typeu);
		}

		@Override
		public void onErrorResponse(int errorCode, String errorMsg)
		{
			target.onErrorResponse(errorCode, errorMsg);
		}
	}
}
