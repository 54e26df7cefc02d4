/*
 * Shows an incoming audio/video call from the friend whose uid comes in the launch intent, with
 * avatar, nickname, a ringing prompt and accept and reject buttons. Every exit goes through
 * _finish, which stops the timeout handler and the ringing player. Only a local rejection also
 * sends a reject message to the caller on a background task. Accepting hands the caller's uid and
 * nickname to VVP2PProvider.startAVChat and closes without a reject, as do a caller cancel
 * (delivered to the observer registered in onResume) and the timeout. Camera and audio permissions
 * are requested at view setup, and a denial is handled as a rejection.
 */
package com.renvovan.rainbowchat.logic.chat_friend.vv;

import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.eva.android.DelayedHandler;
import com.eva.android.widget.DataLoadableActivity;
import com.eva.android.widget.WidgetUtils;
import com.eva.framework.dto.DataFromServer;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.cache.ImageCacheLoader;
import com.renvovan.rainbowchat.http.logic.dto.RosterElementEntity;
import com.renvovan.rainbowchat.logic.chat_friend.utils.MessageHelper;
import com.renvovan.rainbowchat.logic.qrcode.utils.StatusBarUtils;
import com.renvovan.rainbowchat.permission2.PermissionManager;
import com.renvovan.rainbowchat.utils.IntentFactory;
import com.renvovan.rainbowchat.utils.PromtHelper;

import java.text.MessageFormat;
import java.util.List;
import java.util.Observer;

/**
 * 来电界面.
 *
 */
public class VideoCallComeActivity extends DataLoadableActivity
{
	private final static String TAG = VideoCallComeActivity.class.getSimpleName();
	
	private TextView viewFriendNickName = null;
	private TextView viewHint = null;
	private View btnAccept = null;
	private View btnReject = null;
	private ImageView viewAvatar = null;

	private MediaPlayer promtMp = null;

	/**
	 * Caller uid parsed in initDataFromIntent; initViews, the accept task and fireReject all read
	 * it, so it has to be set before initViews runs.
	 */
	private String friendUIDForInit = null;

	@Override
	protected void onResume()
	{
		super.onResume();
		
		// The observer is attached only while this screen is in the foreground; onPause detaches
		// it, so a caller cancel that arrives while paused does not reach this screen.
		imc().getTransDataListener().setVideoCallComeObserver(videoCallComeObserver);
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		imc().getTransDataListener().setVideoCallComeObserver(null);
	}
	
	/**
	 * 收到主叫方那边的挂断音视频通话"通知"的观察者.
	 */
	private Observer videoCallComeObserver = (o, arg) -> {
        // The caller has already cancelled, so the screen closes through finishNotSendReject and
        // no reject message goes back for a call that is gone.
        showHint($$(R.string.video_call_come_cancle_ask), false);
        // 则直接finish本界面
        finishNotSendReject();
    };
	
	/**
	 * 30秒超时时间到了后的处理操作句柄实现.
	 */
	private DelayedHandler delayedHandler = new DelayedHandler(30 * 1000)
	{
		@Override
		protected void fireRun()
		{
			// Toast提示
			WidgetUtils.showToastLong(self(), $$(R.string.video_call_come_ask_time_out), WidgetUtils.ToastType.WARN);
			
			// On timeout the screen closes quietly, the same as a caller cancel, without sending a
			// reject.
			finishNotSendReject();
		}
	};

	/**
	 * 结束本界面(该方法将调用super.finish()).
	 * <p>
	 * 该方法将通知到服务端，告诉对方我方已经<font color='red'><u>挂断了</u></font>音视频通话。
	 */
	public void finish()
	{
		// Cleanup runs before super.finish; passing false makes _finish send the reject message,
		// which the reject button and a permission denial both rely on.
		_finish(false);
		super.finish();
	}
	
	/**
	 * 结束本界面(不给通知到服务端，告诉对方我方已经挂断了音视频通话).
	 * <p>
	 * <u>调用该方法的场景是</u>：通常是收到了对方（主叫方）那边的”取消通话“指令后。
	 * 此时我方再发此指令显得多余也无意义，所以直接finish就行了。
	 */
	public void finishNotSendReject()
	{
		_finish(true);
		super.finish();
	}

	/**
	 * 结束本界面的实现方法.
	 * 
	 * @param finishNotSendReject 本参数传true则不发送挂断音视频通知指令到服务器，否则需要发送此指令
	 */
	public void _finish(boolean finishNotSendReject)
	{
		// 释放30秒通过计时处理句柄
		if(delayedHandler != null)
		{
			// Nulling the handler after stop lets a second _finish call skip it, so finish after
			// finishNotSendReject does not stop it twice.
			delayedHandler.stop();
			delayedHandler = null;
		}
		
		// MediaPlayer.stop can throw IllegalStateException when the player is not started or
		// paused; the exception is only logged so that release below still runs.
		try
		{
			if(promtMp != null)
				promtMp.stop();
		}
		catch (Exception e)
		{
			Log.w(TAG, e);
		}

		if(promtMp != null)
		{
			// Release once and null the field; later calls see null and skip.
			promtMp.release();
			promtMp = null;
		}
		
		// The reject task starts after local cleanup and runs asynchronously, so its result hint
		// is set on a screen that is already finishing.
		if(!finishNotSendReject)
		{
			// 本机主动挂断（=拒绝对方音视频通话），通知服务器
			fireReject();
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
		friendUIDForInit = IntentFactory.parseVideoCallComeIntent(getIntent());
	}	

	@Override
	protected void initViews(Bundle savedInstanceState)
	{
		setContentView(R.layout.video_call_come);
		StatusBarUtils.immersiveStatusBar(VideoCallComeActivity.this, findViewById(R.id.toolbar), 0.2f);
		setTitle($$(R.string.video_call_come_asking));


		// 找到界面上的UI元素
		viewFriendNickName = this.findViewById(R.id.video_call_come_friendNickNameView);
		viewHint = this.findViewById(R.id.video_call_come_hintView);
		btnAccept = this.findViewById(R.id.video_call_come_acceptBtn);
		btnReject = this.findViewById(R.id.video_call_come_rejectBtn);
		viewAvatar = this.findViewById(R.id.voipcall_avatarView);

		// 填充界面数据 - 顶部的好友信息 
		final RosterElementEntity friendInfo = imc().getFriendsListProvider().getFriendInfoByUid2(friendUIDForInit);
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
		
		showHint($$(R.string.video_call_come_invite_to), false);

		// Ringing starts here and is stopped either by the accept task's onPreExecute or by
		// _finish.
		promtMp = PromtHelper.callingPromt(this, friendUIDForInit);
		
		// 本界面中的数据不需要从服务器加载
		this.setLoadDataOnCreate(false);

		// Runs last, after btnReject has been looked up, because a denial clicks that button.
		permissionCheck();
	}

	public void showHint(String hint, boolean playEndPrompt)
	{
		// 音效提示
		if(playEndPrompt)
			PromtHelper.playendPromt(self());
			
		// 文字提示
		viewHint.setText(hint);
	}

	/**
	 * 拒绝音视频通话（即挂断即可）.
	 *
	 * 此方法将与服务器通信，通知服务器“我”已经拒绝或挂断了此次音视频通话.
	 */
	private void fireReject()
	{
		// 与服务器通信，执行网络操作是需要放在异步任务里执行的哦 :)
		new AsyncTask<Object, Integer, Integer>()
		{
			@Override
			protected Integer doInBackground(Object... params)
			{
				// 获取本次要挂断音视频通话的对方的用户uid
				RosterElementEntity friendInfo = imc().getFriendsListProvider().getFriendInfoByUid2(friendUIDForInit);
		        // 发送"拒绝音视频通话"指令
				int code = MessageHelper.sendVideoAndVoiceRequest$Reject_to$a(self(),
						friendUIDForInit, // fire给UID=from_user_uid的这个用户
						imc().getLocalUserInfo().getUser_uid());
				return code;
			}
			@Override
			protected void onPostExecute(Integer returnValue)
			{
				// A result of 0 from the reject send counts as success; any other value shows the
				// send-failure hint.
				if(returnValue == 0)
					showHint($$(R.string.video_call_come_refuse_invite), false);
				else
					showHint($$(R.string.video_call_come_send_refuse_failure), false);
			}
			
		}.execute();
	}
	
	@Override
	protected void initListeners()
	{
		// Accepting stops the ringing on the UI thread, then calls startAVChat off the main thread
		// with mode 2, the uid parsed as a long (a non-numeric uid throws NumberFormatException)
		// and the nickname, or the uid when the friend is unknown.
		btnAccept.setOnClickListener((v) -> new AsyncTask<Object, Integer, Integer>()
        {
            @Override
            protected void onPreExecute()
            {
                try
                {
                    if(promtMp != null)
                        promtMp.stop();
                }
                catch (Exception e)
                {
                    Log.w(TAG, e);
                }
            }

            @Override
            protected Integer doInBackground(Object... params)
            {
                // code starts at 0 and nothing below changes it, so onPostExecute takes the
                // received-hint branch.
                int code = 0;
                // 获取本次音视频通话的对方的用户信息
                RosterElementEntity friendInfo = imc().getFriendsListProvider().getFriendInfoByUid2(friendUIDForInit);
                VVP2PProvider.startAVChat(self(), 2, Long.parseLong(friendUIDForInit), friendInfo != null ? friendInfo.getNickname() : friendUIDForInit);
                return code;
            }
            @Override
            protected void onPostExecute(Integer returnValue)
            {
                // Whatever the result, the screen then closes through finishNotSendReject, so
                // accepting never sends a reject.
                if(returnValue == 0)
                    showHint($$(R.string.video_call_come_received), false);
                else
                    showHint($$(R.string.video_call_come_receive_failure), false);
                // 不管任务执行成功与否，都将自已这端的界面关闭
                finishNotSendReject();
            }
        }.execute());

        btnReject.setOnClickListener((v) -> {
            // finish sends the reject message, because its _finish call passes false.
            finish();
        });		
	}

	private void permissionCheck(){
		Observer obsOnDenied = (o, arg) ->
		{
			@SuppressWarnings("unchecked")
			List<String> permissionNames = (List<String>) arg;
			// toast提示授权结果
			String msg = MessageFormat.format($$(R.string.rb_permission_fail_to_cancel), permissionNames);
			Log.w(TAG, "[动态权限onDenied]" + msg);
			WidgetUtils.showToastLong(self(), msg, WidgetUtils.ToastType.WARN);
			// The click runs the reject listener, which calls finish and sends the reject, but
			// only if initListeners has already attached that listener.
			btnReject.performClick();
		};

		// 调用PermissionManager库处理动态权限的请求
		PermissionManager.requestPermission_CAMERA_$_RECORD_AUDIO(
				self(),
				(o, arg) -> {}, //此处不需要处理接收授权
				obsOnDenied
		);
	}
}
