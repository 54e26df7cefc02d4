/*
 * Places an outgoing voice call to one friend uid. When its views are built, it shows the avatar
 * and nickname, starts a ringback, registers a request listener with the P2P controller and sends
 * the call request in the background. The transport listener's observer delivers the callee's
 * answer: 0 means refused, 1 means accepted, and any other code is treated as unknown. dismiss()
 * covers the end button, a timeout, an unknown code and a failed send: it unregisters both
 * listeners, releases the timer and player, and sends an abort. dismissNotSendReject() does the
 * same cleanup without the abort and is used once the callee has answered.
 */
package com.renvovan.rainbowchat.logic.chat_friend.vv;

import android.app.Activity;
import android.app.Dialog;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.eva.android.DelayedHandler;
import com.eva.android.NewAsyncTask;
import com.eva.android.widget.WidgetUtils;
import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.cache.ImageCacheLoader;
import com.renvovan.rainbowchat.http.logic.dto.RosterElementEntity;
import com.renvovan.rainbowchat.logic.chat_friend.utils.RealTimeVoiceMessageHelper;
import com.renvovan.rainbowchat.utils.PromtHelper;

import java.text.MessageFormat;
import java.util.Observer;

/**
 * 语音RealTime发起呼叫对话框。
 */
public class VoiceCallOutDialog extends Dialog
{
	private final static String TAG = VoiceCallOutDialog.class.getSimpleName();
	/** 默认的呼叫等待超时时长（30秒，单位：毫秒） */
	public static final int DEFAULT_CALLING_TIMEOUT = 1000 * 30;		// 对话框被触发后超过此值时长，不接的将自动挂断
	
	private Activity parentActivity = null;
	/** 当前呼叫接收方的uid */
	private String parentFriendUID = null;
	private TextView viewNickName = null;
	private View btnEnd = null;	
	private ImageView viewAvatar = null;
	
	private MediaPlayer promtMp = null;
	
	/**
	 * 接收对方语音呼叫接通/拒绝的反馈信息。
	 * */
	private Observer realTimeVoiceCallOutObserver = (o, arg) -> {

		// The argument is unboxed to int, so a null or non-Integer value throws here.
		int responseCode = (int) arg;

		if(responseCode == 0) {

			// 通话被对方拒绝
			// 显示提示
			showHint(parentActivity.getString(R.string.real_time_chat_request_be_refused));
			// 对方拒绝后自动结束之后的逻辑
			fireEndExtra();
			// The callee ended the call, so the dialog closes without sending an abort back.
			dismissNotSendReject();
		}else if(responseCode == 1) {
			// 通话被接通
			// 显示提示
			showHint(parentActivity.getString(R.string.real_time_chat_request_be_agree));
			Log.d("BBBBBBBB", "好友同意了你的实时语音聊天请求！");

			// 好友接收后要执行的内容由子类捕获本对象后实现
			fireWhenFriendAccept();

			// fireWhenFriendAccept runs before cleanup, so a subclass acts while the listeners are
			// still registered.
			dismissNotSendReject();
		}else {
			// For example, a code of 2 shows "responseCode=2", then dismiss() sends an abort.
			WidgetUtils.showToast(parentActivity, MessageFormat.format("Obtained the feedback,but responseCode={0},unkown parameter!", (responseCode)));
			dismiss();
		}
	};
	
	/** 【内部用途】“发起呼叫”超时监控 */
	private DelayedHandler delayedHandler = new DelayedHandler(DEFAULT_CALLING_TIMEOUT) {
		protected void fireRun() {
			/** 超时执行就相当于用户主动关闭哦~ */
			WidgetUtils.showToastLong(parentActivity, parentActivity.getString(R.string.real_time_chat_request_timeout), WidgetUtils.ToastType.WARN);
			// A timeout follows the same path as the end button, so the callee receives an abort.
			dismiss();
		};
	};
	/**
	 * Created and registered in initViews, and unregistered in _finish. _onResume sets its back
	 * flag to false and _onPause sets it to true.
	 */
	private VideoCallOutActivity.NewVVReceiveEventListener newVVReceiveEventListener = null;

	public VoiceCallOutDialog(Activity parent, int style, String parentFriendUID)
	{
		super(parent, style);
		this.parentActivity = parent;		
		this.parentFriendUID = parentFriendUID;
	}
	
	public VoiceCallOutDialog(Activity parent, String parentFriendUID) {

		super(parent, R.style.MyDialog);
		this.parentActivity = parent;
		this.parentFriendUID = parentFriendUID;
	}
	
	protected void _onResume() {

		MyApplication.getInstance(parentActivity)
				.getIMClientManager()
				.getTransDataListener().setRealTimeVoiceCallOutObserver(realTimeVoiceCallOutObserver);
		// Null-checked because this listener only exists once initViews has run.
		if(newVVReceiveEventListener != null) {
			newVVReceiveEventListener.setBack(false);
		}
	}

	protected void _onPause() {
		MyApplication.getInstance(parentActivity)
				.getIMClientManager()
				.getTransDataListener().setRealTimeVoiceCallOutObserver(null);
		if(newVVReceiveEventListener != null) {
			newVVReceiveEventListener.setBack(true);
		}
	}
	
	public void dismissNotSendReject() {
		
		_onPause();
		_finish(true);
		super.dismiss();
	}
	
	@Override
	public void dismiss() {
		
		_onPause();
		_finish(false);
		super.dismiss();
	}
	
	public void _finish(boolean finishNotSendReject) {

    	// 将新的视频事件监听器注销
        VVP2PProvider.getInstance(parentActivity).getP2PController().unRegistryRequestEventListener(newVVReceiveEventListener);

		// 释放定时器
		if(delayedHandler != null) {
			delayedHandler.stop();
			delayedHandler = null;
		}
		
		try {
			if(promtMp != null)
				promtMp.stop();
		} catch(Exception e) {
			Log.w(TAG, e);
		}
		if(promtMp != null) {
			promtMp.release();
			promtMp = null;
		}
		
		// 发送一个取消指令给对方
		if(!finishNotSendReject) {
			// The abort is sent only on the plain dismiss() path, never after the callee has
			// answered.
			sendEndCall();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		init();
		// Runs after init, so newVVReceiveEventListener already exists when its back flag is set.
		_onResume();
	}

	private void init() {

		initViews();
		initListeners();
	}

	private void initViews() {

		// 触摸屏幕弹出框以外区域，弹出框不让销毁
		setContentView(R.layout.chatting_real_time_voice_request_out_dialog);
		setCanceledOnTouchOutside(false);
		
		viewNickName = findViewById(R.id.chatting_real_time_voice_request_out_dialog_nickNameView);
		btnEnd = findViewById(R.id.chatting_real_time_voice_request_out_dialog_end_btn);
		viewAvatar = findViewById(R.id.chatting_real_time_voice_request_out_dialog_target_avatarView);

        RosterElementEntity friendInfo = MyApplication.getInstance2().getIMClientManager().getFriendsListProvider().getFriendInfoByUid2(parentFriendUID);
        if(friendInfo != null) {
			ImageCacheLoader.loadAvatarImgWithGlide(parentActivity, friendInfo.getUser_uid(), friendInfo.getUserAvatarFileName(), viewAvatar, 30, R.drawable.default_avatar_yuan_60_3x, true, false);
            viewNickName.setText(friendInfo.getNickname());
        }

		// 构造视频请求及响应侦听器（实现视频通话请求的“接收应答”功能）
		newVVReceiveEventListener = new VideoCallOutActivity.NewVVReceiveEventListener(parentActivity);
		VVP2PProvider.getInstance(parentActivity).getP2PController().registryRequestEventListener(newVVReceiveEventListener);

		// The ringback starts before the request is sent. Both are stopped or cancelled by
		// _finish.
		promtMp = PromtHelper.calling2Promt(parentActivity, parentFriendUID);
		// If the send fails, onPostExecute calls dismiss(), which also sends an abort.
		sendRequest();
	}

	protected void initListeners() {
		
		btnEnd.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				//取消视频呼叫
				fireEndExtra();
				// fireEndExtra runs before cleanup, while the observer is still registered.
				dismiss();
			}
		});
	}

	protected void fireWhenFriendAccept() {

	}

	protected void fireEndExtra() {

	}
	
	/**
	 * UI提示。
	 * @param hint 要UI提示用户的文本
	 */
	public void showHint(String hint) {
		
		PromtHelper.playendPromt(parentActivity);
		WidgetUtils.showToast(parentActivity, hint, WidgetUtils.ToastType.INFO);
	}

    private void sendRequest() {

        new NewAsyncTask<Object, Integer, Integer>(){
            @Override
            protected Integer doInBackground(Object... params) {

				// Looks up the friend with getFriendInfoByUid, and the entry's uid becomes the
				// request target.
				RosterElementEntity friendERR = MyApplication.getInstance(parentActivity).getIMClientManager().getFriendsListProvider().getFriendInfoByUid(parentFriendUID);
				return RealTimeVoiceMessageHelper.sendRealTimeVoiceRequest$Requestting_from$a(parentActivity,
						friendERR.getUser_uid(),
						MyApplication.getInstance(parentActivity).getIMClientManager().getLocalUserInfo().getUser_uid(), false, -1);
            }
            @Override
            protected void onPostExecute(Integer code) {
                // A code of 0 means the request went out, and the dialog keeps waiting for the
                // callee's answer without a hint.
                if(code == 0)
                {
                    // 发送成功时就不给出提示了
	            	Log.d(TAG, "Request has been sent out,please wait...");
                }
                else {

                    showHint(parentActivity.getString(R.string.real_time_chat_request_send_faild));
                    dismiss();
                }
            }
        }.execute();
    }

    private void sendEndCall() {
     
        new NewAsyncTask<Object, Integer, Integer>(){
            @Override
            protected Integer doInBackground(Object... params) {

				RosterElementEntity friendERR = MyApplication.getInstance(parentActivity).getIMClientManager().getFriendsListProvider().getFriendInfoByUid(parentFriendUID);
				// The abort carries the target uid and the local user's uid.
				return RealTimeVoiceMessageHelper.sendVideoAndVoiceRequest$Abort_from$a(parentActivity,
						friendERR.getUser_uid(),
						MyApplication.getInstance(parentActivity).getIMClientManager().getLocalUserInfo().getUser_uid());
            }
            @Override
            protected void onPostExecute(Integer code) {
                // The result only changes the hint shown, because the dialog has already closed.
                if(code == 0)
                {
                	showHint(parentActivity.getString(R.string.real_time_chat_request_canceled));
                }
                else {

                    Log.w(VideoCallOutActivity.class.getSimpleName(), "Canceled request is failed to send.");
                    WidgetUtils.showToast(parentActivity, parentActivity.getString(R.string.real_time_chat_request_canceled_request_send_faild), WidgetUtils.ToastType.WARN);
                }
            }
        }.execute();
    }
}
