/*
 * Extends the group entity with the inviter's nickname, so one object carries both the group and
 * who invited.
 */
package com.renvovan.rainbowchat.im.dto;

import com.renvovan.rainbowchat.http.logic.dto.GroupEntity;

/**
 * 本人被邀请进群的通知（服务端发出，typeu 46）：被邀请加入的群信息及邀请人昵称。
 */
public class CMDBody4MyselfBeInvitedGroupResponse extends GroupEntity
{
	/** 邀请人的昵称 */
	private String initveBeNickName = null;

	public String getInitveBeNickName()
	{
		return initveBeNickName;
	}

	public void setInitveBeNickName(String initveBeNickName)
	{
		this.initveBeNickName = initveBeNickName;
	}

	@Override
	public String toString()
	{
		// Reads g_id, g_name and g_owner_user_uid straight from the inherited fields.
		return "[g_id="+g_id+",g_name="+g_name+",g_owner_user_uid="+g_owner_user_uid+",initveBeNickName="+initveBeNickName+"]";
	}
}
