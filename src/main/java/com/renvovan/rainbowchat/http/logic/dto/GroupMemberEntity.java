/*
 * Serializable bean for one group member: the group id, the member's uid, both nicknames, the
 * avatar file name and the owner flag, all strings starting null, each with a getter and setter.
 */
package com.renvovan.rainbowchat.http.logic.dto;

import java.io.Serializable;

/**
 * A member of a group.
 */
public class GroupMemberEntity implements Serializable
{
	/**
	 * Id of the group this member belongs to.
	 */
	private String g_id = null;
	/**
	 * The member's user id.
	 */
	private String user_uid = null;
	/** The member's own nickname */
	private String nickname = null;
	/** The member's nickname in this group (may be empty) */
	private String nickname_ingroup = null;
	private String userAvatarFileName = null;
	/** "1" the group's owner, else "0" */
	private String be_owner = null;

	public String getG_id()
	{
		return g_id;
	}

	public void setG_id(String g_id)
	{
		this.g_id = g_id;
	}

	public String getUser_uid()
	{
		return user_uid;
	}

	public void setUser_uid(String user_uid)
	{
		this.user_uid = user_uid;
	}

	public String getNickname()
	{
		return nickname;
	}

	public void setNickname(String nickname)
	{
		this.nickname = nickname;
	}

	public String getNickname_ingroup()
	{
		return nickname_ingroup;
	}

	public void setNickname_ingroup(String nickname_ingroup)
	{
		this.nickname_ingroup = nickname_ingroup;
	}

	public String getUserAvatarFileName()
	{
		return userAvatarFileName;
	}

	public void setUserAvatarFileName(String userAvatarFileName)
	{
		this.userAvatarFileName = userAvatarFileName;
	}

	public String getBe_owner()
	{
		return be_owner;
	}

	public void setBe_owner(String be_owner)
	{
		this.be_owner = be_owner;
	}
}
