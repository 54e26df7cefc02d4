/*
 * Carries an add-friend request as three strings: the requester's uid, the target's uid and the
 * note; each starts null and is filled through its setter.
 */
package com.renvovan.rainbowchat.im.dto;

/**
 * 加好友请求指令的消息体（发给服务端，typeu 5）。
 */
public class CMDBody4AddFriendRequest
{
	/** 发起请求的本地用户uid */
	private String localUserUid = null;
	/** 被请求加为好友的用户uid */
	private String friendUserUid = null;
	/** 附言 */
	private String desc = null;

	public String getLocalUserUid()
	{
		return localUserUid;
	}

	public void setLocalUserUid(String localUserUid)
	{
		this.localUserUid = localUserUid;
	}

	public String getFriendUserUid()
	{
		return friendUserUid;
	}

	public void setFriendUserUid(String friendUserUid)
	{
		this.friendUserUid = friendUserUid;
	}

	public String getDesc()
	{
		return desc;
	}

	public void setDesc(String desc)
	{
		this.desc = desc;
	}
}
