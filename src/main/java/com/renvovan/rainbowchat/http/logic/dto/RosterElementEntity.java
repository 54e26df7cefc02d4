/*
 * Holds one roster entry's profile and presence data as strings, plus an int live status. Changing
 * the status through setLiveStatus, directly or via online and offline, pushes a String array of
 * nickname, status and uid to every Observer in one static list. That list is shared by all
 * instances and managed through the static add, remove and get methods. Copies come from clone,
 * which creates a new instance and hands it to doClone to copy every instance field; subclasses
 * follow the same two-step path. Several setters return this so calls can be chained.
 */
package com.renvovan.rainbowchat.http.logic.dto;

import com.eva.epc.common.util.CommonUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Observer;

/**
 * 好友列表中的每个元素对象实体的封装类。
 * 
 * 
 */
public class RosterElementEntity implements Serializable
{
	public final static String DEFAULT_INVALID_UID_VALUE = "-1";

	/* 1-男 */
	public final static String SEX_MAN = "1";
	/* 0-女 */
	public final static String SEX_WOMAN = "0";

	/** 好友的uid */
	protected String user_uid = null;
	/** 好友的登陆用户名 */
	protected String user_mail = null;
	/** 好友的昵称 */
	protected String nickname = null;
	/** 好友的性别 */
	protected String user_sex = null;
	/** 好友的注册时间 */
	protected String register_time = null;
	/** 好友的最近一次登陆时间 */
	protected String latest_login_time = null;

	/** 用户在线状态：1正常（在线）、0下线（离线） */
	protected int liveStatus = 0;

	/** IM通讯token */
	protected String token = null;

	/** 好友在线状态变化观察者列表 */
	protected static transient List<Observer> liveStatusChangeObss = new ArrayList<>();

	/*************************************** 工程RainbowChat的新增字段定义 BEGIN ********************************************
	 */
	/** APP加新功能ex1 */
	protected String ex1 = null;
	/** APP加新功能ex10 */
	protected String ex10 = null;
	/** APP加新功能ex11 */
	protected String ex11 = null;
	/** APP加新功能ex12 */
	protected String ex12 = null;
	/** APP加新功能ex13 */
	protected String ex13 = null;
	/** APP加新功能ex14 */
	protected String ex14 = null;
	/** APP加新功能ex15 */
	protected String ex15 = null;

	/**
	 * APP必须要达到的最新版本号，用于强制用户升级之目的。
	 */
	protected String mustVersion4A;

	/**
	 * APP必须要达到的最新版本描述，用于强制用户升级之目的。
	 */
	protected String mustVersionDesc4A;

	/** 用户头像图片名称 */
	protected String userAvatarFileName = null;

	/** 用户的“你在干什么”状态描述 */
	protected String whatsUp = null;

	/** 好友分组功能：最大分组个数 */
	protected String maxFriend = null;
	/** 用户描述 */
	protected String userDesc = null;
	/** 用户类型 */
	protected String userType = null;
	/** 用户最近一次登陆IP */
	protected String latest_login_ip = null;

	/** 好友分组功能：好友备注名 */
	protected String friendRemark = null;
	/** 好友分组功能：好友的手机号码 */
	protected String friendMobileNum = null;
	/** 好友分组功能：好友的详细描述 */
	protected String friendMoreDesc = null;
	/** 好友分组功能：好友的照片文件名称 */
	protected String friendPicFileName = null;
	/***************************************** 工程RainbowChat的新增字段定义 END ******************************************/

	public String getUser_uid()
	{
		return user_uid;
	}

	/**
	 * The setters that return this (uid, mail, nickname, sex, live status) allow chains such as
	 * new RosterElementEntity().setUser_uid(u).setNickname(n); the other setters return void.
	 */
	public RosterElementEntity setUser_uid(String user_uid)
	{
		this.user_uid = user_uid;
		return this;
	}

	public String getUser_mail()
	{
		return user_mail;
	}

	public RosterElementEntity setUser_mail(String user_mail)
	{
		this.user_mail = user_mail;
		return this;
	}

	public String getNickname()
	{
		return nickname;
	}

	/**
	 * Returns friendRemark unless CommonUtils.isStringEmpty, called with true, judges it empty; in
	 * that case the plain nickname is returned, which may itself be null.
	 */
	public String getNickNameWithRemark()
	{
		if (CommonUtils.isStringEmpty(friendRemark, true))
			return this.nickname;
		return friendRemark;
	}

	public RosterElementEntity setNickname(String nickname)
	{
		this.nickname = nickname;
		return this;
	}

	public String getUser_sex()
	{
		return user_sex;
	}

	public RosterElementEntity setUser_sex(String user_sex)
	{
		this.user_sex = user_sex;
		return this;
	}

	public String getRegister_time()
	{
		return register_time;
	}

	public void setRegister_time(String register_time)
	{
		this.register_time = register_time;
	}

	public String getLatest_login_time()
	{
		return latest_login_time;
	}

	public void setLatest_login_time(String latest_login_time)
	{
		this.latest_login_time = latest_login_time;
	}

	public int getLiveStatus()
	{
		return liveStatus;
	}

	/**
	 * Stores the new status, then calls update on each registered observer with a null Observable
	 * and a three-element String array such as {nickname, "1", uid} for online. Observers are told
	 * even when the value did not change. An exception from one observer propagates, so later
	 * observers are not reached.
	 */
	public RosterElementEntity setLiveStatus(int liveStatus)
	{
		this.liveStatus = liveStatus;
		// 通知所有观察者在线状态已变化
		if (this.getLiveStatusChangeObss().size() > 0)
		{
			for (Observer o : this.getLiveStatusChangeObss())
			{
				o.update(null, new String[]
				{ this.nickname, "" + liveStatus, this.user_uid });
			}
		}
		return this;
	}

	public String getToken()
	{
		return token;
	}

	public void setToken(String tokenforIM)
	{
		this.token = tokenforIM;
	}

	/**
	 * 用户当前是否在线。
	 * 
	 * @return true表示当前用户是上线状态，否则表示下线或离线状态
	 */
	public boolean isOnline()
	{
		// Only exactly 1 counts as online; any other int, not just 0, reads as offline.
		return this.liveStatus == RosterElementEntity.LIVE_STATUS_ONLINE;
	}

	/** 修改用户状态为上线 */
	public void online()
	{
		// Goes through setLiveStatus rather than assigning the field, so observers are notified.
		this.setLiveStatus(RosterElementEntity.LIVE_STATUS_ONLINE);
	}

	/** 用户状态为下线状态 */
	public void offline()
	{
		this.setLiveStatus(RosterElementEntity.LIVE_STATUS_OFFLINE);
	}

	/**
	 * 好友是否男人。
	 * 
	 * @return true表示是男人，否则为女人
	 */
	public boolean isMan()
	{
		// Compares the constant against the field, so a null or unrecognised sex yields false
		// rather than throwing.
		return RosterElementEntity.SEX_MAN.equals(this.user_sex);
	}

	@Override
	public String toString()
	{
		// May return null when no nickname has been set; the remark is not used here.
		return this.nickname;
	}

	public String getEx1()
	{
		return ex1;
	}

	public void setEx1(String ex1)
	{
		this.ex1 = ex1;
	}

	public String getMustVersion4A()
	{
		return mustVersion4A;
	}

	public void setMustVersion4A(String mustVersion4A)
	{
		this.mustVersion4A = mustVersion4A;
	}

	/**
	 * APP必须要达到的最新版本描述.
	 * 
	 * @return APP必须要达到的最新版本描述
	 * @see #mustVersionDesc4A
	 */
	public String getMustVersionDesc4A()
	{
		return mustVersionDesc4A;
	}

	/**
	 * APP必须要达到的最新版本描述.
	 * 
	 * @param mustVersionDesc4A
	 *            APP必须要达到的最新版本描述
	 * @see #mustVersionDesc4A
	 */
	public void setMustVersionDesc4A(String mustVersionDesc4A)
	{
		this.mustVersionDesc4A = mustVersionDesc4A;
	}

	/** 获得用户头像文件名 */
	public String getUserAvatarFileName()
	{
		return userAvatarFileName;
	}

	/** 设置用户头像文件名 */
	public void setUserAvatarFileName(String userAvatarFileNaem)
	{
		this.userAvatarFileName = userAvatarFileNaem;
	}

	public String getWhatsUp()
	{
		return whatsUp;
	}

	public void setWhatsUp(String whatsUp)
	{
		this.whatsUp = whatsUp;
	}

	public String getMaxFriend()
	{
		return maxFriend;
	}

	public void setMaxFriend(String maxFriend)
	{
		this.maxFriend = maxFriend;
	}

	public String getUserDesc()
	{
		return userDesc;
	}

	public void setUserDesc(String userDesc)
	{
		this.userDesc = userDesc;
	}

	public String getUserType()
	{
		return userType;
	}

	public void setUserType(String userType)
	{
		this.userType = userType;
	}

	public String getLatest_login_ip()
	{
		return latest_login_ip;
	}

	public void setLatest_login_ip(String latest_login_ip)
	{
		this.latest_login_ip = latest_login_ip;
	}

	public String getEx10()
	{
		return ex10;
	}

	public void setEx10(String ex10)
	{
		this.ex10 = ex10;
	}

	public Object getEx11()
	{
		return ex11;
	}

	public void setEx11(String ex11)
	{
		this.ex11 = ex11;
	}

	public String getEx12()
	{
		return ex12;
	}

	public void setEx12(String ex12)
	{
		this.ex12 = ex12;
	}

	public String getEx13()
	{
		return ex13;
	}

	public void setEx13(String ex13)
	{
		this.ex13 = ex13;
	}

	public String getEx14()
	{
		return ex14;
	}

	public void setEx14(String ex14)
	{
		this.ex14 = ex14;
	}

	public String getEx15()
	{
		return ex15;
	}

	public void setEx15(String ex15)
	{
		this.ex15 = ex15;
	}

	public String getFriendRemark()
	{
		return friendRemark;
	}

	public void setFriendRemark(String friendRemark)
	{
		this.friendRemark = friendRemark;
	}

	public String getFriendMobileNum()
	{
		return friendMobileNum;
	}

	public void setFriendMobileNum(String friendMobileNum)
	{
		this.friendMobileNum = friendMobileNum;
	}

	public String getFriendMoreDesc()
	{
		return friendMoreDesc;
	}

	public void setFriendMoreDesc(String friendMoreDesc)
	{
		this.friendMoreDesc = friendMoreDesc;
	}

	/**
	 * 返回好友的照片文件名称。
	 */
	public String getFriendPicFileName()
	{
		return friendPicFileName;
	}

	/**
	 * 设置好友的照片文件名称。
	 * 
	 * @param friendPicFileName
	 */
	public void setFriendPicFileName(String friendPicFileName)
	{
		this.friendPicFileName = friendPicFileName;
	}

	/*************************************** 克隆相关方法 BEGIN *****************************************************/
	/**
	 * 本好友数据对象完整数据的复制方法。
	 * 
	 * <p>
	 * 如果一个类的clone有子类参与的话，先在子类覆写超类clone，然后再覆写超类doClone方法！
	 * 
	 * @return RosterElementEntity好友完整数据复制对象
	 */
	protected RosterElementEntity doClone(RosterElementEntity rei)
	{
		// A null target is returned unchanged, so a clone path that passes null gets null back.
		if (rei != null)
		{
			// Copies each field by reference; the values are Strings and one int, so the copy
			// shares no mutable state with the original apart from the static observer list.
			rei.setEx1(this.ex1);
			rei.setEx10(this.ex10);
			rei.setEx11(this.ex11);
			rei.setEx12(this.ex12);
			rei.setEx13(this.ex13);
			rei.setEx14(this.ex14);
			rei.setEx15(this.ex15);
			rei.setMustVersion4A(this.mustVersion4A);
			rei.setMustVersionDesc4A(this.mustVersionDesc4A);
			rei.setUserAvatarFileName(this.userAvatarFileName);
			rei.setWhatsUp(this.whatsUp);
			rei.setMaxFriend(this.maxFriend);
			rei.setUserDesc(this.userDesc);
			rei.setUserType(this.userType);
			rei.setLatest_login_ip(this.latest_login_ip);
			rei.setUser_uid(this.user_uid);
			rei.setUser_mail(this.user_mail);
			rei.setNickname(this.nickname);
			rei.setUser_sex(this.user_sex);
			rei.setRegister_time(this.register_time);
			rei.setLatest_login_time(this.latest_login_time);
			// Copying goes through setLiveStatus, so cloning fires one notification per registered
			// observer, carrying the copy's nickname and uid that the lines above already set.
			rei.setLiveStatus(this.liveStatus);
			rei.setToken(this.token);
			rei.setFriendRemark(this.friendRemark);
			rei.setFriendMobileNum(this.friendMobileNum);
			rei.setFriendMoreDesc(this.friendMoreDesc);
			rei.setFriendPicFileName(this.friendPicFileName);
		}

		return rei;
	}

	/**
	 * Builds a plain RosterElementEntity and fills it via doClone instead of calling Object.clone,
	 * so no Cloneable check applies. A subclass has to override this to create its own type and
	 * pass it to doClone; otherwise its copy comes back as the base type.
	 */
	@Override
	public Object clone()
	{
		RosterElementEntity cloneRee = new RosterElementEntity();
		return doClone(cloneRee);
	}
	/*************************************** 克隆相关方法 END *******************************************************/

	public final static int LIVE_STATUS_OFFLINE = 0;
	/**
	 * These are the values isOnline, online and offline rely on, and setLiveStatus sends them to
	 * observers as the text "0" or "1".
	 */
	public final static int LIVE_STATUS_ONLINE = 1;

	/**
	 * 添加好友用户IM状态变化的观察者。
	 * 
	 * @param liveStatusChangeObs
	 *            好友用户IM状态变化的观察者
	 */
	public static void addLiveStatusChangeObs(Observer liveStatusChangeObs)
	{
		// Null is ignored; the same observer can be added more than once and is then notified once
		// per entry.
		if (liveStatusChangeObs != null)
			liveStatusChangeObss.add(liveStatusChangeObs);
	}

	/**
	 * 移除一个好友用户IM状态变化的观察者。
	 * 
	 * @param liveStatusChangeObs
	 *            好友用户IM状态变化的观察者
	 */
	public static void removeLiveStatusChangeObs(Observer liveStatusChangeObs)
	{
		// List.remove drops only the first matching entry, so an observer added twice stays
		// registered once.
		if (liveStatusChangeObs != null)
			liveStatusChangeObss.remove(liveStatusChangeObs);
	}

	/**
	 * 返回好友用户IM状态变化观察者列表。
	 * 
	 * @return 好友用户IM状态变化观察者列表
	 */
	public static List<Observer> getLiveStatusChangeObss()
	{
		// Returns the shared list itself, not a copy, so changes made through it affect which
		// observers every instance notifies.
		return liveStatusChangeObss;
	}
}
