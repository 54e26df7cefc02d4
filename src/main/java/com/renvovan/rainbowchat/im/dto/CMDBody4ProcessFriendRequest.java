/*
 * Carries the answer to a friend request: the local user's uid and nickname and the requester's
 * uid, all strings starting null. The class has no accept or reject field, so the same body serves
 * both answers.
 */
package com.renvovan.rainbowchat.im.dto;

/**
 * 处理（同意typeu 8 / 拒绝typeu 9）加好友请求指令的消息体（发给服务端）。
 */
public class CMDBody4ProcessFriendRequest
{
	/** 处理请求的本地用户uid */
	private String localUserUid = null;
	/** 发起加好友请求的用户uid */
	private String srcUserUid = null;
	/** 处理请求的本地用户昵称 */
	private String localUserNickName = null;

	public String getLocalUserUid()
	{
		return localUserUid;
	}

	public void setLocalUserUid(String localUserUid)
	{
		this.localUserUid = localUserUid;
	}

	public String getSrcUserUid()
	{
		return srcUserUid;
	}

	public void setSrcUserUid(String srcUserUid)
	{
		this.srcUserUid = srcUserUid;
	}

	public String getLocalUserNickName()
	{
		return localUserNickName;
	}

	public void setLocalUserNickName(String localUserNickName)
	{
		this.localUserNickName = localUserNickName;
	}
}
