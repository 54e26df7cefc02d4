/*
 * Shows an outgoing call to the friend whose uid comes in the launch intent, sends the invite on
 * entry and waits for the reply. initViews registers an SDK event listener with the P2P
 * controller, starts the ringing prompt and sends the request. The observer attached in onResume
 * gets the callee's reply code: it shows a refusal, hands over to VVP2PProvider.acceptRequest on
 * acceptance, or reports an unknown code, and in each case closes without sending an abort. Only
 * the end button, through finish, sends an abort message; the timeout and a failed invite close
 * quietly. _finish unregisters the listener and releases the timer and player on every exit.
 */
package com.renvovan.rainbowchat.logic.chat_friend.vv;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.eva.android.DelayedHandler;
import com.eva.android.ObserverMain;
import com.eva.android.widget.DataLoadableActivity;
import com.eva.android.widget.WidgetUtils;
import com.eva.framework.dto.DataFromServer;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.cache.ImageCacheLoader;
import com.renvovan.rainbowchat.http.logic.dto.RosterElementEntity;
import com.renvovan.rainbowchat.logic.chat_friend.utils.MessageHelper;
import com.renvovan.rainbowchat.logic.qrcode.utils.StatusBarUtils;
import com.renvovan.rainbowchat.utils.IntentFactory;
import com.renvovan.rainbowchat.utils.PromtHelper;

import java.text.MessageFormat;
import java.util.Observable;

import net.x52im.rainbowav.sdk.iface.IReceiveEventListener;

/**
 * 呼出界面.
 *
 */
public class VideoCallOutActivity extends DataLoadableActivity
{
	private final static String TAG = VideoCallOutActivity.class.getSimpleName();
	
	private TextView viewFriendNickName = null;
	private TextView viewHint = null;
	private View btnEnd = null;
	private ImageView viewAvatar = null;

	private MediaPlayer promtMp = null;
	
	private String friendUIDForInit = null;

	@Override
	protected void onResume()
	{
		// Observer and listener flag are set before super.onResume, the reverse of onPause; while
		// paused, the listener's isBack flag makes it drop SDK events.
		imc().getTransDataListener().setVideoCallOutObserver(videoCallOutObserver);
		// The listener is created in initViews, so this null check covers any resume that happens
		// before it exists.
		if (newVVReceiveEventListener != null)
			newVVReceiveEventListener.setBack(false);
		super.onResume();
	}

	@Override
	protected void onPause()
	{
		imc().getTransDataListener().setVideoCallOutObserver(null);
		if (newVVReceiveEventListener != null)
			newVVReceiveEventListener.setBack(true);

		super.onPause();
	}
	
	/**
	 * 收到"被叫方"回执指令后的观察者.
	 */
	private ObserverMain videoCallOutObserver  = new ObserverMain()
	{
		@Override
		public void updateInMain(Observable o, Object arg)
		{
	        // Unboxing expects the notifier to pass an Integer: 0 means refused, 1 means accepted,
	        // and any other value is shown as an unknown response code.
	        int code = (int)arg;
	        // Every branch ends in finishNotSendReject, because the reply has already ended the
	        // invite and an abort message would have nothing to cancel.
	        if (code == 0)
	        {
	        	// 好友不同已（拒绝）你的音视频通话请求，则直接finish本界面
	        	// 注意：不需要发送"挂断音视频通话"指令的
	        	showHint($$(R.string.video_call_out_invite_refused), true);
	        	// Toast提示
	            WidgetUtils.showToast(VideoCallOutActivity.this,
						$$(R.string.video_call_out_invite_refused),
						WidgetUtils.ToastType.INFO);
	        }
	        else if (code == 1)
	        {
	            Log.d(TAG, "好友同意了你的视频请求！");
	            // 跳转到通话界面
	            RosterElementEntity friendInfo = imc().getFriendsListProvider().getFriendInfoByUid2(friendUIDForInit);
	            // Long.parseLong throws NumberFormatException for a non-numeric uid; the nickname
	            // falls back to the uid when the friend is not in the local list, and mode 2 is
	            // the same value the incoming screen passes.
	            VVP2PProvider.acceptRequest(VideoCallOutActivity.this, 2, Long.parseLong(friendUIDForInit), friendInfo != null ? friendInfo.getNickname() : friendUIDForInit);
	        }
			else
	        {
	        	// 其它错误
				WidgetUtils.showToast(self(),
						MessageFormat.format($$(R.string.video_call_out_respone_unkown), code));
	        }

	        // 不管结果如何，都将自已这端的界面关闭
	        finishNotSendReject();

		}
	};
	
	/**
	 * 发出音视频通话请求后等待30秒的超时时间到了后的处理操作句柄实现.
	 */
	private DelayedHandler delayedHandler = new DelayedHandler(30 * 1000)
	{
		// Timeout callback; the handler is built with 30 * 1000 ms, and this closes the screen
		// without an abort.
		@Override
		protected void fireRun()
		{
			// Toast提示
			WidgetUtils.showToastLong(VideoCallOutActivity.this, $$(R.string.video_call_out_invite_time_out), WidgetUtils.ToastType.WARN);	
			
			// 关闭本界面（不发送挂断指令）
			finishNotSendReject();
		}
	};

	/**
	 * 结束本界面(该方法将调用super.finish()).
	 * <p>
	 * <b>默认逻辑</b>：该方法将通知到被叫方，告诉对方我方已经挂断了音视频通话。 <br>
	 * <b>注意</b>：如果你想实现<u>在拒绝对方音视频通话时不通知到被叫方</u>，请调用方法 {@link #finishNotSendReject()}进行本界面的finish。
	 */
	public void finish()
	{
		// Used by the end button: cleanup first, then _finish(false) starts fireEndCall so the
		// callee learns the invite was withdrawn.
		_finish(false);
		super.finish();
	}
	
	/**
	 * 结束本界面(<font color='red'><b>不</b></font>给通知到服务端，告诉对方我方已经<font color='red'><u>挂断</u></font>了音视频通话).
	 * <p>
	 * <u>调用该方法的场景是</u>：通常是<b>收到了对方（被叫方）的“音视频通话拒绝”指令后，我方调用此方法进行本界面的finish</b>。
	 */
	public void finishNotSendReject()
	{
		_finish(true);
		super.finish();
	}

	/**
	 * 结束本界面的实现方法.
	 * 
	 * @param finishNotSendReject true则不发送挂断指令到服务器，否则需要发送此指令
	 */
	public void _finish(boolean finishNotSendReject)
	{
		// The listener is unregistered first so SDK events stop reaching this screen; this happens
		// on every exit path.
		VVP2PProvider.getInstance(this).getP2PController().unRegistryRequestEventListener(newVVReceiveEventListener);

		// 释放30秒通过计时处理句柄
		if(delayedHandler != null)
		{
			// Nulled after stop so a repeated _finish skips it.
			delayedHandler.stop();
			delayedHandler = null;
		}
		
		try
		{
			// Exceptions from stop are only logged so the player is still released below.
			if(promtMp != null)
				promtMp.stop();
		}
		catch (Exception e)
		{
			Log.w(TAG, e);
		}
		if(promtMp != null)
		{
			promtMp.release();
			promtMp = null;
		}
		
		// Only a locally ended call tells the callee; replies, the timeout and a failed invite all
		// skip this.
		if(!finishNotSendReject)
		{
			// 本机主动取消音视频通话，告知服务器
			fireEndCall();
		}
	}

	@Override
	protected DataFromServer queryData(String... p)
 	{
		// 本界面的数据无需从服务端加载
		return null;
	}
	
	@Override
	protected void initDataFromIntent()
	{
		friendUIDForInit = IntentFactory.parseVideoCallOutIntent(getIntent());
	}	

	@Override
	protected void initViews(Bundle savedInstanceState)
	{
		setContentView(R.layout.video_call_out);
		setTitle($$(R.string.video_call_out_inviting));
		StatusBarUtils.immersiveStatusBar(VideoCallOutActivity.this, findViewById(R.id.toolbar), 0.2f);

		// 找到界面上的UI元素
		viewFriendNickName = this.findViewById(R.id.video_call_out_friendNickNameView);
		viewHint = this.findViewById(R.id.video_call_out_hintView);
		btnEnd = this.findViewById(R.id.video_call_out_endBtn);
		viewAvatar = this.findViewById(R.id.voipcall_avatarView);

		// 填充界面数据 - 顶部的好友信息 
		RosterElementEntity friendInfo = imc().getFriendsListProvider().getFriendInfoByUid2(friendUIDForInit);
		// The friend may be missing locally; then only the layout defaults show for avatar and
		// nickname.
		if(friendInfo != null)
        {
			ImageCacheLoader.loadAvatarImgWithGlide(this,
					friendInfo.getUser_uid(),
					friendInfo.getUserAvatarFileName(),
					viewAvatar,
					25,
					R.drawable.default_avatar_yuan_50_3x, true,false);

			viewFriendNickName.setText(friendInfo.getNickname());
		}


		// 注册音视频通话底层的事件监听
		newVVReceiveEventListener = new NewVVReceiveEventListener(VideoCallOutActivity.this);
		// The listener is created here, so its Handler binds to this thread's looper; onResume and
		// onPause can toggle its flag only after this point.
		VVP2PProvider.getInstance(this).getP2PController().registryRequestEventListener(newVVReceiveEventListener);
		
		// Ringing runs until _finish stops and releases it.
		promtMp = PromtHelper.callingPromt(this, friendUIDForInit);
		
		// 首次向对方发出音视频邀请
		sendRequest();
		
		// 本界面中的数据不需要从服务器加载
		this.setLoadDataOnCreate(false);
	}

	public void showHint(String hint, boolean playEndPrompt)
	{
		// 音效提示
		if(playEndPrompt)
			PromtHelper.playendPromt(this);

		// 文字提示
		viewHint.setText(hint);
	}

	/**
	 * 发出音视频通话请求.
	 *
	 * 此方法将与服务器通信，向对方发出此次音视频通话的邀请.
	 */
	private void sendRequest()
	{
		// 与服务器通信，执行网络操作是需要放在异步任务里执行的哦 :)
		new AsyncTask<Object, Integer, Integer>()
		{
			// The target uid is the friend record's uid when the friend is found, otherwise the
			// intent uid; a returned 0 means the send succeeded.
			@Override
			protected Integer doInBackground(Object... params)
			{
				// 获取本次要音视频通话的对方的用户uid
				RosterElementEntity friendInfo = imc().getFriendsListProvider().getFriendInfoByUid2(friendUIDForInit);
		        // 发送"音视频通话请求"指令
				int code = MessageHelper.sendVideoAndVoiceRequest$Requestting_from$a(self(),
						friendInfo != null ? friendInfo.getUser_uid() : friendUIDForInit, // fire给UID=from_user_uid的这个用户
						imc().getLocalUserInfo().getUser_uid());
				return code;
			}
			@Override
			protected void onPostExecute(Integer returnValue)
			{
				// On success the screen waits for the reply; on failure it closes without an
				// abort, because no invite went out.
				if(returnValue == 0)
					showHint($$(R.string.video_call_out_wait_respone), false);
				else
				{
					showHint($$(R.string.video_call_out_send_invite_failure), false);

					WidgetUtils.showToast(self(), $$(R.string.video_call_out_send_invite_failure), WidgetUtils.ToastType.WARN);

					// 邀请发送失败，直接关闭本界面
					finishNotSendReject();
				}
			}
			
		}.execute();
	}

	private void fireEndCall()
	{
		// 与服务器通信，执行网络操作是需要放在异步任务里执行的哦 :)
		new AsyncTask<Object, Integer, Integer>()
		{
			@Override
			protected Integer doInBackground(Object... params)
			{
				// 获取本次要挂断音视频通话的对方的用户uid
				RosterElementEntity friendInfo = imc().getFriendsListProvider().getFriendInfoByUid2(friendUIDForInit);
		        // 发送"取消音视频通话"指令
				int code = MessageHelper.sendVideoAndVoiceRequest$Abort_from$a(self(),
						friendInfo != null ? friendInfo.getUser_uid() : friendUIDForInit, // fire给UID=from_user_uid的这个用户
						imc().getLocalUserInfo().getUser_uid());
				return code;
			}
			@Override
			protected void onPostExecute(Integer returnValue)
			{
				// The abort result is only shown or logged, since the screen has already begun
				// finishing when this runs.
				if(returnValue == 0)
					showHint($$(R.string.video_call_out_cancle_invite), false);
				else
				{
					Log.w(VideoCallOutActivity.class.getSimpleName(),
							$$(R.string.video_call_out_send_cancle_failure));
					WidgetUtils.showToast(VideoCallOutActivity.this,
							$$(R.string.video_call_out_send_cancle_failure),
							WidgetUtils.ToastType.WARN);
				}
			}
			
		}.execute();
	}


	@Override
	protected void initListeners()
	{
        // The end button goes through finish, so the callee receives an abort.
        btnEnd.setOnClickListener((v) -> finish());
	}

	/**
	 * Copies each SDK event into a Message with fromAccount and detail in its Bundle and posts it
	 * to a Handler created on the constructing thread; events arriving while isBack is set are
	 * dropped rather than queued.
	 */
	public static class NewVVReceiveEventListener implements IReceiveEventListener
	{
		/**
		 * True while the host screen is paused; set through setBack from onPause and onResume.
		 */
		private boolean isBack = false;

		private Activity activity = null;

		private Handler handler = null;

		public void setBack(boolean isBack)
		{
			this.isBack = isBack;
		}

		public NewVVReceiveEventListener(Activity activity)
		{
			this.activity = activity;

			// 创建一个handler以实线消息的收集处理
			handler = new Handler()
			{
				@Override
				public void handleMessage(Message msg)
				{
					// fromAccount defaults to 0 when the key is missing.
					Bundle data = msg.getData();
					long fromAccount = data.getLong("fromAccount", 0);

					// Only -2 (P2P connect failed) and 20 (P2P connected) are logged; every other
					// code is ignored.
					switch (msg.what)
					{
						case -2:	// 与对方建立P2P连接失败
							Log.d(VideoCallOutActivity.TAG, "DEBUG: 与对方p2p连接失败!");
							break;
						case 20:	// 与对方建立P2P连接成功
							Log.d(VideoCallOutActivity.TAG, "DEBUG: 与对方p2p连接成功!");
							break;
						default:
							break;
					}
				}
			};
		}

		// 应用层收到sdk通知后的统一处理
		@Override
		public void onReceiveEvent(int what, long fromAccount, byte[] detail)
		{
			if (!isBack)
			{
				Message msg = new Message();
				msg.what = what;
				Bundle dataBundle = new Bundle();
				dataBundle.putLong("fromAccount", fromAccount);
				dataBundle.putByteArray("detail", detail);
				msg.setData(dataBundle);
				handler.sendMessage(msg);
			}
		}
	}

	/**
	 * Set in initViews and unregistered in _finish; it stays null until initViews runs, hence the
	 * checks in onResume and onPause.
	 */
	private VideoCallOutActivity.NewVVReceiveEventListener newVVReceiveEventListener = null;

	/**
	 * Nothing to refresh, because queryData returns null and no data is loaded.
	 */
	@Override
	protected void refreshToView(Object result)
	{}
}
