/*
 * Shows a timed "revoking message" progress dialog tied to one message fingerprint. show records
 * the fingerprint and opens the dialog with an observer that, when the base timer fires, reports
 * the failure and force-closes the dialog. hide either closes it unconditionally or only when the
 * given fingerprint equals the recorded one, so a response for another message leaves the dialog
 * open.
 */
package com.renvovan.rainbowchat.logic.chat_root.impl;

import android.app.Activity;
import android.util.Log;

import com.eva.android.widget.ProgressDialogTimmer;
import com.eva.android.widget.WidgetUtils;
import com.renvovan.rainbowchat.R;

import java.util.Observer;

public class MessageRevokingDialogProgess extends ProgressDialogTimmer {
	private static final String TAG = MessageRevokingDialogProgess.class.getSimpleName();

	/** 默认“撤回”请求超时（毫秒）：超过此时间还没收到服务端的响应，即为超时 */
	public final static int ACK_DELAY = 10000;
	
	private String fpForMessage = null;

	public MessageRevokingDialogProgess(Activity parentActivity) {
		super(parentActivity, "消息撤回中", ACK_DELAY);
	}

	public String getFpForMessage() {
		return fpForMessage;
	}

	public void show(String fpForMessage) {
		// A dialog still open for an earlier message is force-closed first, so the new fingerprint
		// replaces the old one.
		if(this.isShowing()) {
			this.hide(true, null);
		}
		
		this.fpForMessage = fpForMessage; 
		
		// ## 设置定时remover自动触发方法，以免对方无响应导致本进度提示永不消失的问题
		Observer obsForTimerProgress = (observable, o) -> {
			WidgetUtils.showWithDialog(parentActivity, parentActivity.getString(R.string.general_error), "消息撤回失败，请稍后重试！");
			this.hide(true, null);
		};
		
		setObsrver(obsForTimerProgress);
		showProgressDialogForPairing(true);
	}

	public boolean hide(boolean enforce, String fpForMessage) {
		try
		{
			Log.i(TAG, "正在hide进度提示框（enforce="+enforce+", fpForMessage="+fpForMessage+"）。。。");

			// 要求强制隐藏dialog
			if(enforce) {
				showProgressDialogForPairing(false);
				this.fpForMessage = null;
				return true;
			}
			// 普通的，仅在与此dialog传入的fpForMessage与初始化时的fpForMessage是同一条消息才进行隐藏dialog
			else {
				// A null recorded fingerprint never matches. Neither does a null argument.
				if(this.fpForMessage != null && this.fpForMessage.equals(fpForMessage)) {
					Log.i(TAG, "hide进度提示框成功（fpForMessage == this.fpForMessage == "+fpForMessage+" ）。。。");
					showProgressDialogForPairing(false);
					this.fpForMessage = null;
					return true;
				} else
					Log.i(TAG, "hide进度提示框失败，（fpForMessage != this.fpForMessage，fpForMessage=>"+fpForMessage+"、this.fpForMessage=>"+this.fpForMessage+"）。。。");
			}
		}
		catch (Exception e)
		{
			Log.w(TAG, e);
		}
		
		// Also reached when a non-forced call does not match, or when hiding throws.
		return false;
	}
}
