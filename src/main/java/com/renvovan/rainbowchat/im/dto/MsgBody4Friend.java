/*
 * Friend-chat message body: the constructor fixes cy at 0, and the factory fills sender, receiver,
 * text and content type.
 */
package com.renvovan.rainbowchat.im.dto;

/**
 * 好友聊天中使用的消息格式（cy为0）。
 */
public class MsgBody4Friend extends MsgBodyRoot
{
	public MsgBody4Friend()
	{
		// 好友聊天消息类型
		this.setCy(0);
	}

	public static MsgBody4Friend constructFriendChatMsgBody(String srcUserUid, String friendUid, String msg, int msgType)
	{
		MsgBody4Friend body = new MsgBody4Friend();
		body.setF(srcUserUid);
		body.setT(friendUid);
		body.setM(msg);
		body.setTy(msgType);
		return body;
	}
}
