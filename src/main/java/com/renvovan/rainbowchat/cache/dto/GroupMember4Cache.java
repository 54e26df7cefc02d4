/*
 * Wraps only a member's uid for caching; create builds one with the uid set, and toString renders
 * it as "[uid=...]".
 */
package com.renvovan.rainbowchat.cache.dto;

/**
 * 【此类是用于RM Cache缓存之目的的群成员实体封装类】
 * 
 * 即用于缓存群成员的数据实体类，相当于一个简版GroupMemberEntity。
 * 
 */
public class GroupMember4Cache
{
	/** 群成员的uid */
	private String user_uid = null;
	
	public String getUser_uid()
	{
		return user_uid;
	}

	public void setUser_uid(String user_uid)
	{
		this.user_uid = user_uid;
	}
	
	@Override
	public String toString()
	{
		return "[uid="+this.user_uid+"]";
	}
	
	/**
	 * 根据指定的uid，构建一个GroupMember4Cache对象。
	 * 
	 * @param user_uid 用户uid
	 * @return GroupMember4Cache对象
	 */
	public static GroupMember4Cache create(String user_uid)
	{
		// Built through the no-argument constructor and the setter, so a null uid is stored as is
		// and prints as "[uid=null]".
		GroupMember4Cache gmc = new GroupMember4Cache();
		gmc.setUser_uid(user_uid);
		return gmc;
	}
}
