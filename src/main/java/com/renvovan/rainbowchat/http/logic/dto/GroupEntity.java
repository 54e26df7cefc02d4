package com.renvovan.rainbowchat.http.logic.dto;

import java.io.Serializable;

/**
 * 群聊信息属性封装对象实现类.
 * 
 */
public class GroupEntity implements Serializable
{
	/** 世界聊天室的默认群id */
	public final static String DEFAULT_GROUP_ID_FOR_BBS = "-1";

	// #### 群基本信息字段 BEGIN
	protected String g_id = null;
	protected String g_status = null;
	protected String g_name = null;
	protected String g_owner_user_uid = null;
	protected String g_notice = null;
	protected String g_owner_name = null;
	protected String nickname_ingroup = null;
	// #### 群基本信息字段 END

	// #### 群公告描述字段 BEGIN
	protected String g_notice_updatetime = null;
	protected String g_notice_updateuid = null;
	protected String g_notice_updatenick = null;
	// #### 群公告描述字段 END

	// #### 群管理相关字段 BEGIN
	protected String imIsInGroup = null;
	// #### 群管理相关字段 END

	// #### 群成员相关字段 BEGIN
	protected String create_user_name = null;
	/**
	 * Member counts are kept as strings, so comparing them needs parsing first; as text, "10"
	 * sorts before "9".
	 */
	protected String max_member_count = null;
	protected String g_member_count = null;
	// #### 群成员相关字段 END

	// #### 通用其它字段 BEGIN
	protected String create_time = null;
	// #### 通用其它字段 END

	// 群头象最新更新的时间戳
	protected transient long groupImageUpdateTimestamp = 0;

	/**
	 * 用于更新数据
	 * 
	 * @param ge
	 *            GroupEntity数据对象
	 */
	public void update(GroupEntity ge)
	{
		// A null argument leaves this object unchanged. imIsInGroup, create_user_name, create_time
		// and groupImageUpdateTimestamp are not copied and keep their current values.
		if (ge != null)
		{
			// g_id is overwritten as well, so after update this object may stand for a different
			// group.
			this.g_id = ge.getG_id();
			this.g_status = ge.getG_status();
			this.g_name = ge.getG_name();
			this.g_owner_user_uid = ge.getG_owner_user_uid();
			this.g_notice = ge.getG_notice();
			this.max_member_count = ge.getMax_member_count();
			this.g_member_count = ge.getG_member_count();
			this.g_owner_name = ge.getG_owner_name();
			this.nickname_ingroup = ge.getNickname_ingroup();
			this.g_notice_updatetime = ge.getG_notice_updatetime();
			this.g_notice_updateuid = ge.getG_notice_updateuid();
			this.g_notice_updatenick = ge.getG_notice_updatenick();
		}
	}

	/**
	 * 群id.
	 * 
	 * @return 群id
	 */
	public String getG_id()
	{
		return g_id;
	}

	/**
	 * 群id.
	 * 
	 * @param g_id
	 *            群id
	 */
	public void setG_id(String g_id)
	{
		this.g_id = g_id;
	}

	/**
	 * 群状态.
	 * 
	 * @return 群状态
	 */
	public String getG_status()
	{
		return g_status;
	}

	/**
	 * 群状态.
	 * 
	 * @param g_status
	 *            群状态
	 */
	public void setG_status(String g_status)
	{
		this.g_status = g_status;
	}

	/**
	 * 群标题.
	 * 
	 * @return 群标题
	 */
	public String getG_name()
	{
		return g_name;
	}

	/**
	 * 群标题.
	 * 
	 * @param g_name
	 *            群标题
	 */
	public void setG_name(String g_name)
	{
		this.g_name = g_name;
	}

	/**
	 * 群主id.
	 * 
	 * @return 群主id
	 */
	public String getG_owner_user_uid()
	{
		return g_owner_user_uid;
	}

	/**
	 * 群主id.
	 * 
	 * @param g_owner_user_uid
	 *            群主id
	 */
	public void setG_owner_user_uid(String g_owner_user_uid)
	{
		this.g_owner_user_uid = g_owner_user_uid;
	}

	/**
	 * 群公告.
	 * 
	 * @return 群公告
	 */
	public String getG_notice()
	{
		return g_notice;
	}

	/**
	 * 群公告.
	 * 
	 * @param g_notice
	 *            群公告
	 */
	public void setG_notice(String g_notice)
	{
		this.g_notice = g_notice;
	}

	/**
	 * 最大群成员数.
	 * 
	 * @return 最大群成员数
	 */
	public String getMax_member_count()
	{
		return max_member_count;
	}

	/**
	 * 最大群成员数.
	 * 
	 * @param max_member_count
	 *            最大群成员数
	 */
	public void setMax_member_count(String max_member_count)
	{
		this.max_member_count = max_member_count;
	}

	/**
	 * 群成员数.
	 * 
	 * @return 群成员数
	 */
	public String getG_member_count()
	{
		return g_member_count;
	}

	/**
	 * 群成员数.
	 * 
	 * @param g_member_count
	 *            群成员数
	 */
	public void setG_member_count(String g_member_count)
	{
		this.g_member_count = g_member_count;
	}

	/**
	 * 群主昵称.
	 * 
	 * @return 群主昵称
	 */
	public String getG_owner_name()
	{
		return g_owner_name;
	}

	/**
	 * 群主昵称.
	 * 
	 * @param g_owner_name
	 *            群主昵称
	 */
	public void setG_owner_name(String g_owner_name)
	{
		this.g_owner_name = g_owner_name;
	}

	/**
	 * 用户在此群昵称.
	 * 
	 * @return 用户在此群昵称
	 */
	public String getNickname_ingroup()
	{
		return nickname_ingroup;
	}

	/**
	 * 用户在此群昵称.
	 * 
	 * @param nickname_ingroup
	 *            用户在此群昵称
	 */
	public void setNickname_ingroup(String nickname_ingroup)
	{
		this.nickname_ingroup = nickname_ingroup;
	}

	public String getG_notice_updatetime()
	{
		return g_notice_updatetime;
	}

	public void setG_notice_updatetime(String g_notice_updatetime)
	{
		this.g_notice_updatetime = g_notice_updatetime;
	}

	public String getG_notice_updateuid()
	{
		return g_notice_updateuid;
	}

	public void setG_notice_updateuid(String g_notice_updateuid)
	{
		this.g_notice_updateuid = g_notice_updateuid;
	}

	public String getG_notice_updatenick()
	{
		return g_notice_updatenick;
	}

	public void setG_notice_updatenick(String g_notice_updatenick)
	{
		this.g_notice_updatenick = g_notice_updatenick;
	}

	/**
	 * 群创建人昵称.
	 * 
	 * @return 群创建人昵称
	 */
	public String getCreate_user_name()
	{
		return create_user_name;
	}

	/**
	 * 群创建人昵称.
	 * 
	 * @param create_user_name
	 *            群创建人昵称
	 */
	public void setCreate_user_name(String create_user_name)
	{
		this.create_user_name = create_user_name;
	}

	/**
	 * 群创建时间.
	 * 
	 * @return 群创建时间
	 */
	public String getCreate_time()
	{
		return create_time;
	}

	/**
	 * 群创建时间.
	 * 
	 * @param create_time
	 *            群创建时间
	 */
	public void setCreate_time(String create_time)
	{
		this.create_time = create_time;
	}

	/**
	 * 当前登录的IM用户是否在本群中.
	 * 
	 * @return 当前登录的IM用户是否在本群中
	 */
	public String getImIsInGroup()
	{
		return imIsInGroup;
	}

	/**
	 * 当前登录的IM用户是否在本群中.
	 * 
	 * @param imIsInGroup
	 *            String当前登录的IM用户是否在本群中
	 */
	public void setImIsInGroup(String imIsInGroup)
	{
		this.imIsInGroup = imIsInGroup;
	}

	/**
	 * 根据本群中是为"1"时表示是，否则表示不在.
	 * 
	 * @return 根据本群中是为"1"时表示是，否则表示不在
	 */
	public boolean myselfIsInGroup()
	{
		// Only the exact string "1" counts as a member; null, "0", "true" or " 1" all give false.
		return "1".equals(imIsInGroup);
	}

	/**
	 * 群头象最新更新的时间戳.
	 * 
	 * @return 群头象最新更新的时间戳
	 */
	public long getGroupImageUpdateTimestamp()
	{
		return groupImageUpdateTimestamp;
	}

	/**
	 * 群头象最新更新的时间戳.
	 * 
	 * @param groupImageUpdateTimestamp
	 *            群头象最新更新的时间戳
	 */
	public void setGroupImageUpdateTimestamp(long groupImageUpdateTimestamp)
	{
		// The field is transient, so Java serialization drops it and a deserialized copy reads 0.
		this.groupImageUpdateTimestamp = groupImageUpdateTimestamp;
	}

	/**
	 * 是否为世界聊天室.
	 * 
	 * @return true是是世界聊天室
	 */
	public boolean isWorldChat()
	{
		// Checks the current g_id, so a group whose id is still null is never the world chat room.
		return isWorldChat(this.g_id);
	}

	/**
	 * 静态方法来判断是否为世界聊天室.
	 * 
	 * @param g_id
	 *            判读对象（这里就是群id）
	 * @return true是是世界聊天室
	 */
	public static boolean isWorldChat(String g_id)
	{
		// The constant is on the left so a null g_id returns false instead of throwing.
		return DEFAULT_GROUP_ID_FOR_BBS.equals(g_id);
	}
}
