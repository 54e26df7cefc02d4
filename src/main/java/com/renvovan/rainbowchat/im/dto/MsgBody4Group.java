/*
 * Group chat message body: it adds an optional parent fingerprint to the guest body and forces cy
 * to 2. It also offers factories for user and system messages, plus a lenient JSON parser.
 */
package com.renvovan.rainbowchat.im.dto;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

/**
 * 群聊中使用的消息格式。
 * 
 */
public class MsgBody4Group extends MsgBody4Guest
{
	/**
	 * 直接父有效引用消息(直接父引用不为空时，消息就是以该被引用特征码作为父引用的引用消息)。
	 */
	protected String parentFp = null;

	public MsgBody4Group()
	{
		// The parent constructor sets cy to 1 first, so the assignment to 2 must stay after this
		// call.
		super();
		// 群聊消息类型
		this.cy = 2;
	}

	public String getParentFp()
	{
		return parentFp;
	}

	public void setParentFp(String parentFp)
	{
		this.parentFp = parentFp;
	}

	public static MsgBody4Group constructGroupSystenMsgBody(String toGid
			, String msg)
	{
		// 90：系统消息类型
		return constructGroupChatMsgBody(90
				, "0"
				, ""
				, toGid
				, msg
				, null);
	}
	public static MsgBody4Group constructGroupChatMsgBody(int msgType
			, String srcUserUid
			, String srcNickName
			, String toGid
			, String msg, String parentFp)
	{
		MsgBody4Group tcmd = new MsgBody4Group();
		tcmd.setF(srcUserUid);
		tcmd.setNickName(srcNickName);
		tcmd.setT(toGid);
		tcmd.setM(msg);
		tcmd.setTy(msgType);
		tcmd.setParentFp(parentFp);
		return tcmd;
	}
	
	/**
	 * Returns null instead of throwing on malformed JSON. Gson runs the no-argument constructor,
	 * so a cy absent from the JSON stays 2.
	 */
	public static MsgBody4Group parseFromSender(String originalMsg)
	{
		try
		{
			return new Gson().fromJson(originalMsg, MsgBody4Group.class);
		}
		catch (JsonSyntaxException e)
		{
		}
		return null;
	}
}
