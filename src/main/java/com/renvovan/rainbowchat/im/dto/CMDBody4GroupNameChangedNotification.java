/*
 * Holds a group rename notice: the group id, the new name and the server's ready-made text, each a
 * string that starts null.
 */
package com.renvovan.rainbowchat.im.dto;

/**
 * 群名被修改的通知（服务端发给群成员，typeu 51）。
 */
public class CMDBody4GroupNameChangedNotification
{
	/** 群id */
	private String gid = null;
	/** 新群名 */
	private String nnewGroupName = null;
	/** 服务端生成的通知文字 */
	private String notificationContent = null;

	public String getGid()
	{
		return gid;
	}

	public void setGid(String gid)
	{
		this.gid = gid;
	}

	public String getNnewGroupName()
	{
		return nnewGroupName;
	}

	public void setNnewGroupName(String nnewGroupName)
	{
		this.nnewGroupName = nnewGroupName;
	}

	public String getNotificationContent()
	{
		return notificationContent;
	}

	public void setNotificationContent(String notificationContent)
	{
		this.notificationContent = notificationContent;
	}

	@Override
	public String toString()
	{
		// Lists all three fields for logging; null fields print as "null".
		return "[gid="+gid+",nnewGroupName="+nnewGroupName+",notificationContent="+notificationContent+"]";
	}
}
