package com.renvovan.rainbowchat.http.logic.dto;

import java.io.Serializable;

/**
 * A user's registration: the form's data, and the uid once registered.
 */
public class UserRegisterDTO implements Serializable
{
	protected String nickname = null;
	protected String user_psw = null;
	/** "1" man, "0" woman */
	protected String user_sex = null;
	/** Set after the server registered the user. */
	protected String user_uid = null;

	public String getNickname()
	{
		return nickname;
	}

	public void setNickname(String nickname)
	{
		this.nickname = nickname;
	}

	public String getUser_psw()
	{
		return user_psw;
	}

	public void setUser_psw(String user_psw)
	{
		this.user_psw = user_psw;
	}

	public String getUser_sex()
	{
		return user_sex;
	}

	public void setUser_sex(String user_sex)
	{
		this.user_sex = user_sex;
	}

	public String getUser_uid()
	{
		return user_uid;
	}

	public void setUser_uid(String user_uid)
	{
		this.user_uid = user_uid;
	}
}
