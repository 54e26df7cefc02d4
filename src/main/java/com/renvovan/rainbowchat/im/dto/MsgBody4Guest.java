/*
 * Temporary chat message body: it adds the sender nickname to the base body and sets cy to 1. A
 * static factory fills sender, target, type and content in one call.
 */
package com.renvovan.rainbowchat.im.dto;

/**
 * 临时聊天中使用的消息格式。
 * 
 */
public class MsgBody4Guest extends MsgBodyRoot
{
	protected String nickName = null;

	public MsgBody4Guest()
	{
		// 临时聊天消息类型
		this.setCy(1);
	}
	
	
	public String getNickName()
	{
		return nickName;
	}

	public void setNickName(String nickName)
	{
		this.nickName = nickName;
	}
	
	
	@Override
	public String toString()
	{
		// Labels map the short fields: f as sender, t as target, ty as type and m as content.
		return "[user_uid="+f+",nickName="+nickName+",friend_user_uid="+t+",msg_type="+ty+",msg_content="+m+"]";
	}
	
	
	public static MsgBody4Guest constructGuestChatMsgBody(int msgType, String srcUserUid, String srcNickName, String friendUid, String msg)
	{
		MsgBody4Guest tcmd = new MsgBody4Guest();
		tcmd.setF(srcUserUid);
		tcmd.setNickName(srcNickName);
		tcmd.setT(friendUid);
		tcmd.setTy(msgType);
		tcmd.setM(msg);
		return tcmd;
	}
}
