/*
 * Shows an incoming voice-call prompt for one caller uid, with the caller's avatar, nickname, a
 * ringtone and reject/accept buttons. onCreate sets the static beCalling flag, builds the views,
 * starts the ringtone and registers an observer with the transport data listener, so a
 * cancellation from the caller closes the dialog. show() then requests camera and audio
 * permissions, and a denial clicks reject. Every close goes through dismiss(), which also sends a
 * reject to the caller in the background, or through dismissNotSendReject(), which only cleans up.
 * Subclasses hook in through the empty fire*Extra methods.
 */
package com.renvovan.rainbowchat.logic.chat_friend.vv;

import android.app.Activity;
import android.app.Dialog;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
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
import com.renvovan.rainbowchat.permission2.PermissionManager;
import com.renvovan.rainbowchat.utils.PromtHelper;

import java.text.MessageFormat;
import java.util.List;
import java.util.Observer;

/**
 * 语音RealTime接收呼叫来电对话框。
 * 
 */
public class VoiceCallComeDialog extends Dialog
{
	private final static String TAG = VoiceCallComeDialog.class.getSimpleName();

	/** 提醒和取消按钮时长（单位：毫秒），超过这个时长则自动发送一个取消命令哦~ */
	private static final int TIMEOUT = 1000 * 30;

	/** 对话框正来电的状态标识 */
	private static boolean beCalling = false;
		
	/**
	 * Owner of the dialog, and the context for strings, toasts, app lookups and both background
	 * tasks, which can still use it after the dialog has closed.
	 */
	private Activity parentActivity = null;
	/** 当前呼叫发起方的uid */
	private String parentFriendUID = null;
	private TextView viewNickName = null;
	private ViewGroup btnReject = null;
	private  ViewGroup btnAccept = null;
	private ImageView viewAvatar = null;
	
	/**
	 * Ringtone player created in initViews. _finish releases it and sets it to null, so a second
	 * cleanup skips it.
	 */
	private MediaPlayer promtMp = null;
	
	/**
	 * 对方取消实时音视频通话请求的通知观察者。
	 * */
	private Observer realTimeVoiceCallComeObserver = (o, arg) -> {
		// 显示提示
		showHint(parentActivity.getString(R.string.real_time_chat_be_request_cancel));
		// The caller cancelled, so the dialog closes without sending a reject back.
		dismissNotSendReject();
	};
	
	/**
	 * Its fireRun closes through dismiss(), so a timeout sends a reject to the caller just as the
	 * reject button does.
	 */
	private DelayedHandler delayedHandler = new DelayedHandler(TIMEOUT) {
		protected void fireRun() {
			WidgetUtils.showToastLong(parentActivity, parentActivity.getString(R.string.real_time_chat_be_request_timeout), WidgetUtils.ToastType.WARN);
			dismiss();
		}
	};

	public VoiceCallComeDialog(Activity parent, int style, String parentFriendUID)
	{
		super(parent, style);
		this.parentActivity = parent;		
		this.parentFriendUID = parentFriendUID;
	}
	
	public VoiceCallComeDialog(Activity parent, String parentFriendUID) {

		super(parent, R.style.MyDialog);
		this.parentActivity = parent;
		this.parentFriendUID = parentFriendUID;
	}

	@Override
	public void show() {

		// Dialog.show() runs onCreate first, so btnReject already exists when the denial handler
		// in permissionCheck clicks it.
		super.show();

		// 调用底层代码实现动态权限申请功能
		permissionCheck();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// The flag is static and shared by all instances. Only _finish clears it.
		beCalling = true;// 更改全局标志量，表示标当前正来电
		init();
		// The observer is registered only after init, because it calls showHint and
		// dismissNotSendReject, which rely on a built dialog.
		_onResume();
	}
	protected void _onResume() {

		// The listener keeps this observer until _onPause passes null to the same setter.
		MyApplication.getInstance(parentActivity)
				.getIMClientManager()
				.getTransDataListener().setRealTimeVoiceCallComeObserver(realTimeVoiceCallComeObserver);
	}

	protected void _onPause() {

		MyApplication.getInstance(parentActivity)
				.getIMClientManager()
				.getTransDataListener().setRealTimeVoiceCallComeObserver(null);
	}
	
	public void dismissNotSendReject() {
		
		// The observer is unregistered before cleanup, so a late cancel notification cannot start
		// a second close.
		_onPause();
		_finish(true);
		super.dismiss();
	}
	
	/**
	 * Every plain close (timeout, reject button, unknown path) sends a reject
	 * through _finish(false).
	 */
	@Override
	public void dismiss() {
		
		_onPause();
		_finish(false);
		super.dismiss();
	}
	
	/**
	 * Cleanup shared by both close paths. The timer is set to null and so is the player, so
	 * repeated calls skip them. stop() is wrapped in try because MediaPlayer throws in some
	 * states, and release still runs afterwards.
	 */
	public void _finish(boolean finishNotSendReject) {
		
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
		
		if(!finishNotSendReject) {
			// fireReject is asynchronous, so its result toast appears after the dialog is gone.
			fireReject();
		}
		System.out.println("DDDDDDDDDDDD_finish时finishNotSendReject？"+finishNotSendReject);
		beCalling = false;	// 更改全局标志量，表示标当前已非来电状态
	}

	private void init() {

		initViews();
		initListeners();
	}

	private void initViews() {

		// 触摸屏幕弹出框以外区域，弹出框不让销毁
		setContentView(R.layout.chatting_real_time_voice_request_come_dialog);
		setCanceledOnTouchOutside(false);
		
		viewNickName = findViewById(R.id.chatting_real_time_voice_request_come_dialog_nickNameView);
		btnReject = findViewById(R.id.chatting_real_time_voice_request_come_dialog_rejectBtn);
		btnAccept = findViewById(R.id.chatting_real_time_voice_request_come_dialog_acceptBtn);
		viewAvatar = findViewById(R.id.chatting_real_time_voice_request_come_dialog_target_avatarView);

		// With no roster entry, the avatar and nickname stay as the layout defines them.
		RosterElementEntity friendInfo = MyApplication.getInstance2().getIMClientManager().getFriendsListProvider().getFriendInfoByUid2(parentFriendUID);
		if(friendInfo != null) {
			ImageCacheLoader.loadAvatarImgWithGlide(parentActivity, friendInfo.getUser_uid(), friendInfo.getUserAvatarFileName(), viewAvatar, 30, R.drawable.default_avatar_yuan_60_3x, true, false);
			viewNickName.setText(friendInfo.getNickname());
		}

		// The ringtone plays until _finish, or until an accept's onPreExecute stops it.
		promtMp = PromtHelper.calling2Promt(parentActivity, parentFriendUID);
	}

	private void initListeners() {
		
		btnReject.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				//拒绝接入视频呼叫
				operationImpl(false);
				// This hook runs after operationImpl even when the friend is offline and the
				// dialog stays open.
				fireRejectExtra();
			}
		});

		btnAccept.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				//接入视频呼叫
				operationImpl(true);
				// operationImpl only starts the async task, so this hook runs before onPostExecute
				// closes the dialog.
				fireAcceptExtra();
			}
		});
	}
	
	/**
	 * UI提示。
	 * @param hint 要UI提示用户的文本
	 */
	public void showHint(String hint) {
		
		PromtHelper.playendPromt(parentActivity);
		WidgetUtils.showToast(parentActivity, hint, WidgetUtils.ToastType.INFO);
	}
	
	private void fireReject() {
		
		// The helper's result code is passed to onPostExecute, where 0 means the reject was sent.
		new NewAsyncTask<Object, Integer, Integer>(){
			@Override
			protected Integer doInBackground(Object... params) {
				
				RosterElementEntity friendERR = MyApplication.getInstance(parentActivity).getIMClientManager().getFriendsListProvider().getFriendInfoByUid2(parentFriendUID);
				return RealTimeVoiceMessageHelper.sendVideoAndVoiceRequest$Reject_to$a(parentActivity,
						parentFriendUID,
						MyApplication.getInstance(parentActivity).getIMClientManager().getLocalUserInfo().getUser_uid(),
						false, -1);
			}
			@Override
			protected void onPostExecute(Integer code) {

				if(code == 0) {
					showHint(parentActivity.getString(R.string.real_time_chat_be_request_abort));
				} else {
					showHint(parentActivity.getString(R.string.real_time_chat_be_request_abort_faild));
				}
			}
		}.execute();
	}
	
	protected void fireRejectExtra() {
	}
	
	protected void fireAcceptPreExtra() {
	}
	
	protected void fireAcceptExtra() {
	}
	
	/**
	 * 扩展方法。
	 * <br>
	 * 接听处理出错时调用。
	 */
	protected void fireAcceptAndSendMesageButErrorExtra() {
		
	}
	
	/**
	 * Decides between accepting and rejecting. It acts only when the friend has no roster entry or
	 * is online. Otherwise it just shows, for example, "Amy is offline." and the dialog keeps
	 * ringing.
	 */
	private void operationImpl(boolean accept)
	{
		RosterElementEntity rto = MyApplication.getInstance(parentActivity).getIMClientManager().getFriendsListProvider().getFriendInfoByUid2(parentFriendUID);
		String descStr = "[Accepted.]";
		if(!accept) {
			// 拒绝通话请求时
			descStr = "[Refused.]";
		}

		if(rto == null || rto.isOnline()) {

			if(accept)
			{
				// A final copy, so the anonymous task can log it.
				final String finalDescStr = descStr;
				new NewAsyncTask<Object, Integer, Integer>() {
					@Override
					protected void onPreExecute() {
						// The ringtone is stopped before the background step, but release is left
						// to _finish.
						try {
							if (promtMp != null)
								promtMp.stop();
						} catch (Exception e) {
							Log.w(TAG, e);
						}
					}

					@Override
					protected Integer doInBackground(Object... params) {
						RosterElementEntity friendInfo = MyApplication.getInstance(parentActivity).getIMClientManager().getFriendsListProvider().getFriendInfoByUid(parentFriendUID);

						// The subclass pre-accept hook runs inside doInBackground, not on the
						// calling path of the click.
						fireAcceptPreExtra();
						// Returns 0, so onPostExecute logs the description and closes without a
						// reject.
						return 0;
					}

					@Override
					protected void onPostExecute(Integer code) {
						if (code == 0)
						{
							Log.d(TAG, finalDescStr);
							// Accepting closes through the no-reject path, so the caller receives
							// no reject.
							dismissNotSendReject();
						}
						else
						{
							showHint(parentActivity.getString(R.string.real_time_chat_be_request_agree_faild));
							// 强制关闭对话框
							dismissNotSendReject();
							// 功能扩展
							fireAcceptAndSendMesageButErrorExtra();
						}
					}
				}.execute();
			}
			else
				// 本地直接取消对话框
				dismiss();
	    }
	    else
    		WidgetUtils.showToast(parentActivity, viewNickName.getText()+" is offline.", WidgetUtils.ToastType.INFO);
	}
	
	/**
	 * 获取对话框是否已出于来电状态的全局标志量。
	 * 
	 * @return true表示来电对话框已弹出，否则就是没有弹出
	 */
	public static boolean isBeCalling() {
		return beCalling;
	}

	//权限动态申请
	private void permissionCheck() {

		// 运行时权限被拒绝时要执行的的事件
		Observer obsOnDenied = (o, permissionNamesObj) -> {
			// The denial observer's argument is the list of denied permission names, cast
			// unchecked.
			List<String> permissionNames = (List<String>) permissionNamesObj;
			String permissionNamesStr = MessageFormat.format(parentActivity.getResources().getString(R.string.rb_permission_fail_to_cancel), permissionNames);
			Log.w(TAG, "[动态权限onDenied]" + permissionNamesStr);

			// 提示
			WidgetUtils.showToastLong(parentActivity, permissionNamesStr, WidgetUtils.ToastType.WARN);

			// The denial goes through the same path as a user reject: a reject is sent and the
			// dialog closes, unless the friend is offline.
			btnReject.performClick();
		};

		// The granted observer is empty, so nothing extra happens when the permissions are
		// granted.
		PermissionManager.requestPermission_CAMERA_$_RECORD_AUDIO(parentActivity, (o, arg) -> {

		}, obsOnDenied);
	}
}
