package com.renvovan.rainbowchat.im.dto;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

/**
 * 聊天消息体的根类（以JSON格式在IM中传输）。
 * <p>
 * cy is the chat kind: 0 friend, 1 stranger (temp), 2 group.
 */
public class MsgBodyRoot
{
	/** 聊天类型：0 好友聊天、1 临时聊天、2 群聊 */
	protected int cy = 0;
	/** 发送者uid */
	protected String f = null;
	/** 接收者uid（群聊时为gid） */
	protected String t = null;
	/** 消息内容 */
	protected String m = null;
	/** 消息类型 */
	protected int ty = 0;

	public int getCy()
	{
		return cy;
	}

	public void setCy(int cy)
	{
		this.cy = cy;
	}

	public String getF()
	{
		return f;
	}

	public void setF(String f)
	{
		this.f = f;
	}

	public String getT()
	{
		return t;
	}

	public void setT(String t)
	{
		this.t = t;
	}

	public String getM()
	{
		return m;
	}

	public void setM(String m)
	{
		this.m = m;
	}

	public int getTy()
	{
		return ty;
	}

	public void setTy(int ty)
	{
		this.ty = ty;
	}

	/**
	 * Malformed JSON yields null instead of an exception.
	 */
	public static MsgBodyRoot parseFromSender(String originalMsg)
	{
		try
		{
			return new Gson().fromJson(originalMsg, MsgBodyRoot.class);
		}
		catch (JsonSyntaxException e)
		{
		}
		return null;
	}
}
