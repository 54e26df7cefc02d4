/*
 * Keeps one progress dialog for the IM server login, tied to one activity and built on
 * ProgressDialogTimmer with a timeout of RETRY_DELAY (6000 ms). LoginHelper shows and hides it
 * around the login packet and gives it the retry observer.
 */
package com.renvovan.rainbowchat.logic.main.loginimpl;

import android.app.Activity;

import com.eva.android.widget.ProgressDialogTimmer;
import com.renvovan.rainbowchat.R;

/**
 * 登录IM服务器时显示的进度提示对话框（超时后可提示用户重试）.
 */
public class OnLoginIMServerDialogProgress extends ProgressDialogTimmer
{
	/** 用于标识日志 */
	private static final String TAG = OnLoginIMServerDialogProgress.class.getSimpleName();

	/** 超时多少毫秒，就认为登录超时 */
	public final static int RETRY_DELAY = 6000;

	/** 单例模式（因为登录IM服务器的对话框提示同时只能有1个） */
	private static OnLoginIMServerDialogProgress instance = null;

	/**
	 * 获取本类的单例对象.
	 * 
	 * @param parentActivity 本对话框的父Activity（比如：登录界面的实例对象就可以作为此参数传进来）
	 * @return 本类的单例对象
	 */
	public static OnLoginIMServerDialogProgress getInstance(Activity parentActivity)
	{
		// The same activity always gets the same object, so show, hide and setObsrver calls from
		// different places reach one dialog; a different activity gets a new instance that
		// replaces the old one.
		if (instance == null || parentActivity == null || instance.parentActivity != parentActivity)
			instance = new OnLoginIMServerDialogProgress(parentActivity);
		return instance;
	}

	/**
	 * 构造器.
	 * 
	 * @param parentActivity 本对话框的父Activity
	 */
	private OnLoginIMServerDialogProgress(Activity parentActivity)
	{
		// RETRY_DELAY, 6000 ms, is passed to the base class as its time limit, together with the
		// connecting message.
		super(parentActivity, parentActivity.getString(R.string.login_form_connect_chat_server), RETRY_DELAY);
	}
}
