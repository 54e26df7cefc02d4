/*
 * Holds a login name, a password and an auto-login flag, converted to and from JSON with Gson for
 * storage; the flag starts as true unless changed. fromJSON returns null on a parse failure
 * instead of throwing, so callers treat a bad record the same as no record.
 */
package com.renvovan.rainbowchat.logic.main.loginimpl;

import android.util.Log;

import com.google.gson.Gson;

import java.io.Serializable;

/**
 * 登录信息的包装类（用于自动登录等需要）.
 * 
 */
public class LoginInfoToSave implements Serializable
{
	public static final String TAG = LoginInfoToSave.class.getSimpleName();

	// 登录名
	private String loginName = null;
	// 登录密码
	private String loginPsw = null;
	// 是否自动登录
	private boolean autoLogin = true;

	/**
	 * 本类的构造器（默认autoLogin为true）.
	 */
	public LoginInfoToSave(String loginName, String loginPsw)
	{
		this.loginName = loginName;
		this.loginPsw = loginPsw;
	}

	public void setLoginName(String loginName) {
		this.loginName = loginName;
	}

	public void setLoginPsw(String loginPsw) {
		this.loginPsw = loginPsw;
	}

	public void setAutoLogin(boolean autoLogin) {
		this.autoLogin = autoLogin;
	}

	public String getLoginName()
	{
		return loginName;
	}

	public String getLoginPsw()
	{
		return loginPsw;
	}

	public boolean isAutoLogin()
	{
		return autoLogin;
	}

	public static String toJSON(LoginInfoToSave li)
	{
		return
				new Gson().toJson(li);
	}

	public static LoginInfoToSave fromJSON(String json)
	{
		try
		{
			return
					new Gson().fromJson(json, LoginInfoToSave.class);
		}
		catch (Exception e)
		{
			// Any Gson exception is only logged as a warning; the null returned below then reads
			// as "nothing saved".
			Log.w(TAG, e);
		}
		
		return null;
	}
}
