package com.renvovan.rainbowchat.http.logic.dto;

/**
 * A chat message the server kept while its receiver was offline.
 */
public class OfflineMsgDTO
{
	/** "0" friend, "1" temporary, "2" group chat */
	private String chat_type = null;
	/** The message's content type (ty: 0 text, 1 image ...). */
	private int msg_type = 0;
	/** Sender uid */
	private String user_uid = null;
	/** Sender nickname */
	private String nickName = null;
	/** Receiver uid */
	private String friend_user_uid = null;
	private String group_id = null;
	private String group_name = null;
	private String msg_content = null;
	/** The message's fingerprint */
	private String msg_content2 = null;
	/** Group messages: the message's own fingerprint */
	private String parent_fp = null;
	/** Time the server got it (ms) */
	private String history_time2 = null;

	public String getChat_type()
	{
		return chat_type;
	}

	public int getMsg_type()
	{
		return msg_type;
	}

	public String getUser_uid()
	{
		return user_uid;
	}

	public String getNickName()
	{
		return nickName;
	}

	public String getFriend_user_uid()
	{
		return friend_user_uid;
	}

	public String getGroup_id()
	{
		return group_id;
	}

	public String getGroup_name()
	{
		return group_name;
	}

	public String getMsg_content()
	{
		return msg_content;
	}

	public String getMsg_content2()
	{
		return msg_content2;
	}

	public String getParent_fp()
	{
		return parent_fp;
	}

	public String getHistory_time2()
	{
		return history_time2;
	}

	@Override
	public String toString()
	{
		return "[chat_type=" + chat_type + ",msg_type=" + msg_type + ",user_uid=" + user_uid + ",friend_user_uid=" + friend_user_uid
				+ ",group_id=" + group_id + ",msg_content2=" + msg_content2 + ",history_time2=" + history_time2 + "]";
	}
}
