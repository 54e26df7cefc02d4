/*
 * Observers for friend-chat events: online and offline changes, incoming video and voice call
 * requests, and received gifts. Each one does its work in updateInMain. The call observers share
 * one busy test: a call screen is registered with IMClientManager. When busy, they send a "busy"
 * reject on a background task, and they skip the reject when no user is logged in. A voice request
 * that arrives outside a chat, or from someone other than the open chat's friend, opens that
 * friend's chat. Only the chat with the caller shows the incoming-call dialog.
 */
package com.renvovan.rainbowchat.logic.chat_friend.utils;

import android.app.Activity;
import android.util.Log;
import android.view.View;

import com.eva.android.NewAsyncTask;
import com.eva.android.ObserverMain;
import com.eva.android.widget.WidgetUtils;
import com.renvovan.rainbowchat.IMClientManager;
import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.http.logic.dto.RosterElementEntity;
import com.renvovan.rainbowchat.logic.chat_friend.gift.GiftsProvider;
import com.renvovan.rainbowchat.logic.chat_friend.gift.model.Gift;
import com.renvovan.rainbowchat.logic.chat_friend.gift.model.GiftInPackage;
import com.renvovan.rainbowchat.logic.chat_friend.gift.model.GiftInPackageMeta;
import com.renvovan.rainbowchat.logic.chat_friend.vv.IRealTimeVoiceWrapper;
import com.renvovan.rainbowchat.logic.chat_friend.vv.VoiceCallComeDialog;
import com.renvovan.rainbowchat.utils.IntentFactory;

import java.util.ArrayList;
import java.util.Observable;

/**
 * 好友聊天相关的各种观察者实现（由IM事件监听器在主线程中通知）.
 */
public class ObserverFactory
{
	private final static String TAG = ObserverFactory.class.getSimpleName();

	/**
	 * True while a call (video, or voice in a chat) is open on this side.
	 */
	private static boolean isInCall()
	{
		// Busy means only that a call screen is registered. RealTimeVoiceWrapper registers itself
		// while talking, so a voice call in a chat counts as busy too.
		IMClientManager imc = MyApplication.getInstance2().getIMClientManager();
		return imc.getCurrentVideoChattingActivity() != null;
	}

	private static String getLocalUid()
	{
		RosterElementEntity localRee = MyApplication.getInstance2().getIMClientManager().getLocalUserInfo();
		// Returns null when there is no logged-in user.
		return localRee == null ? null : localRee.getUser_uid();
	}

	/**
	 * Refuses a video call because this side is busy (typeu 20).
	 */
	private static void rejectVideoCallForBusy(final Activity activity, final String friendUid)
	{
		final String localUid = getLocalUid();
		// The reject carries the local uid, so with no logged-in user nothing is sent and the
		// caller gets no reply.
		if(localUid == null)
			return;
		// The send runs off the UI thread, and its result code is ignored.
		new NewAsyncTask<Object, Integer, Integer>() {
			@Override
			protected Integer doInBackground(Object... params)
			{
				return MessageHelper.sendVideoAndVoiceRequest$Reject_to$a(activity, friendUid, localUid);
			}
		}.execute();
	}

	/**
	 * Refuses a voice call because this side is busy (typeu 34).
	 */
	private static void rejectRealTimeVoiceForBusy(final Activity activity, final String friendUid)
	{
		final String localUid = getLocalUid();
		if(localUid == null)
			return;
		new NewAsyncTask<Object, Integer, Integer>() {
			@Override
			protected Integer doInBackground(Object... params)
			{
				// The last two arguments are the unused reserved parameters.
				return RealTimeVoiceMessageHelper.sendVideoAndVoiceRequest$Reject_to$a(activity, friendUid, localUid, false, -1);
			}
		}.execute();
	}

	/**
	 * Opens the friend's chat, which then shows the incoming voice call.
	 */
	private static void openChatForRealTimeVoice(Activity activity, String friendUid)
	{
		activity.startActivity(IntentFactory.createChatIntent(activity, friendUid, true, System.currentTimeMillis()));
	}

	/**
	 * 好友上线、下线的观察者：数据为String[]{昵称, "1"在线|"0"离线, uid}.
	 */
	public static abstract class FriendLiveStatusChangeObs extends ObserverMain
	{
		@Override
		protected void updateInMain(Observable observable, Object data)
		{
			// Data that is not a String[] with at least three entries is logged and dropped.
			if(!(data instanceof String[]) || ((String[])data).length < 3)
			{
				Log.w(TAG, "FriendLiveStatusChangeObs收到了无效的数据："+data);
				return;
			}

			String[] d = (String[])data;
			// Any status text other than the string form of LIVE_STATUS_ONLINE, including null, is
			// treated as offline.
			if(String.valueOf(RosterElementEntity.LIVE_STATUS_ONLINE).equals(d[1]))
				fireOnline(d[0], d[2]);
			else
				fireOffline(d[0], d[2]);
		}

		protected abstract void fireOnline(String nickName, String friendUid);

		protected abstract void fireOffline(String nickName, String friendUid);
	}

	/**
	 * 收到视频聊天请求的观察者（数据为请求方uid）：打开来电界面，通话中时以"忙"拒绝.
	 */
	public static class ViodeoChatRequestObserver extends ObserverMain
	{
		private Activity activity = null;

		public ViodeoChatRequestObserver(Activity activity)
		{
			this.activity = activity;
		}

		@Override
		protected void updateInMain(Observable observable, Object data)
		{
			// The data must be a String uid or null; null is ignored.
			String friendUid = (String)data;
			if(friendUid == null)
				return;

			if(isInCall())
			{
				Log.i(TAG, "正在通话中，来自"+friendUid+"的视频聊天请求将被拒绝.");
				rejectVideoCallForBusy(activity, friendUid);
				return;
			}

			// When not busy, the incoming video call screen opens for this uid.
			activity.startActivity(IntentFactory.createVideoCallComeIntent(activity, friendUid));
		}
	}

	/**
	 * 不在聊天界面时收到实时语音请求的观察者（数据为请求方uid）：打开与其的聊天界面以接听.
	 */
	public static class RealTimeVoiceChatRequestForNotIntChatUIObserver extends ObserverMain
	{
		private Activity activity = null;

		public RealTimeVoiceChatRequestForNotIntChatUIObserver(Activity activity)
		{
			this.activity = activity;
		}

		@Override
		protected void updateInMain(Observable observable, Object data)
		{
			String friendUid = (String)data;
			if(friendUid == null)
				return;

			// A voice request is also rejected when an incoming-call dialog is already showing.
			if(isInCall() || VoiceCallComeDialog.isBeCalling())
			{
				Log.i(TAG, "正在通话中，来自"+friendUid+"的实时语音请求将被拒绝.");
				rejectRealTimeVoiceForBusy(activity, friendUid);
				return;
			}

			openChatForRealTimeVoice(activity, friendUid);
		}
	}

	/**
	 * 好友聊天界面中收到实时语音请求的观察者（数据为请求方uid）：弹出来电对话框，接听后开始通话.
	 */
	public static class RealTimeVoiceChatRequestObserver extends ObserverMain
	{
		private Activity activity = null;
		/** 通话条：显示时表示通话正在建立或进行中 */
		private View layoutOfRealTimeVoiceOpr = null;
		private IRealTimeVoiceWrapper realTimeVoiceWrapper = null;

		public RealTimeVoiceChatRequestObserver(Activity activity, View layoutOfRealTimeVoiceOpr, IRealTimeVoiceWrapper realTimeVoiceWrapper)
		{
			this.activity = activity;
			this.layoutOfRealTimeVoiceOpr = layoutOfRealTimeVoiceOpr;
			this.realTimeVoiceWrapper = realTimeVoiceWrapper;
		}

		@Override
		protected void updateInMain(Observable observable, Object data)
		{
			final String friendUid = (String)data;
			if(friendUid == null)
				return;

			// Busy here also covers a talk already running in this chat, and a visible talk bar
			// while a call is still being set up.
			boolean busy = isInCall() || realTimeVoiceWrapper.isTalking()
					|| (layoutOfRealTimeVoiceOpr != null && layoutOfRealTimeVoiceOpr.getVisibility() == View.VISIBLE);
			// Checked before busy, so a second request that arrives while the dialog rings is
			// dropped without any reply instead of being rejected.
			if(VoiceCallComeDialog.isBeCalling())
			{
				Log.i(TAG, "来电对话框已在显示中，来自"+friendUid+"的实时语音请求将被忽略.");
				return;
			}
			if(busy)
			{
				Log.i(TAG, "正在通话中，来自"+friendUid+"的实时语音请求将被拒绝.");
				rejectRealTimeVoiceForBusy(activity, friendUid);
				return;
			}

			// A call from someone other than this chat's friend opens that friend's chat.
			ArrayList chatDatas = IntentFactory.parseChatIntent(activity.getIntent());
			// The open chat's friend uid is the first entry of the activity's chat intent data.
			// Missing data gives null, which never equals the caller, so the caller's chat opens.
			String chattingUid = (chatDatas != null && chatDatas.size() > 0 ? (String)chatDatas.get(0) : null);
			// For example, a request from "u2" while chatting with "u1" opens u2's chat instead of
			// showing a dialog here.
			if(!friendUid.equals(chattingUid))
			{
				openChatForRealTimeVoice(activity, friendUid);
				return;
			}

			new VoiceCallComeDialog(activity, friendUid)
			{
				/** Runs off the UI thread: tells the caller the call is accepted. */
				@Override
				protected void fireAcceptPreExtra()
				{
					String localUid = getLocalUid();
					// -1 stands in for "not sent" when there is no logged-in user, and the code is
					// only logged.
					int code = (localUid == null ? -1
							: RealTimeVoiceMessageHelper.sendRealTimeVoiceRequest$Accept_to$a(activity, friendUid, localUid));
					Log.d(TAG, "实时语音\"同意\"指令发送给"+friendUid+"，code="+code);
				}

				@Override
				protected void fireAcceptExtra()
				{
					// false starts the talk as the callee, and -1 fills the unused reserved
					// argument.
					realTimeVoiceWrapper.start(false, friendUid, -1);
				}
			}.show();
		}
	}

	/**
	 * 收到礼物时的通用UI提示观察者：数据为Object[]{礼物标识, 用户的礼物背包GiftInPackageMeta}.
	 */
	public static class ReceivedGiftObserverForCommonUI extends ObserverMain
	{
		private Activity activity = null;

		public ReceivedGiftObserverForCommonUI(Activity activity)
		{
			this.activity = activity;
		}

		@Override
		protected void updateInMain(Observable observable, Object data)
		{
			// Data must be {gift ident, bag}, with at least two entries; anything else is ignored.
			if(activity == null || !(data instanceof Object[]) || ((Object[])data).length < 2)
				return;

			String giftIdent = (String)((Object[])data)[0];
			GiftInPackageMeta gim = (GiftInPackageMeta)((Object[])data)[1];

			// The name is taken from the catalogue first, then from the bag entry, then from the
			// raw ident. For example, a gift missing from both shows its ident.
			Gift g = GiftsProvider.getIntance().getGiftsMeta(false).getGift(giftIdent);
			GiftInPackage gip = (gim == null ? null : gim.getGiftInPackage(giftIdent));
			String giftName = (g != null ? g.getGift_name() : (gip != null ? gip.getGift_name() : giftIdent));

			// The count suffix appears only when the bag has an entry for this gift.
			WidgetUtils.showToast(activity, "收到礼物：" + giftName
					+ (gip != null ? "（背包中共" + gip.getQuantity() + "个）" : ""), WidgetUtils.ToastType.OK);
		}
	}
}
