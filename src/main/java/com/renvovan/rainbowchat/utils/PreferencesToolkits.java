package com.renvovan.rainbowchat.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.renvovan.rainbowchat.logic.main.loginimpl.LoginInfoToSave;

/**
 * The app's local settings, kept in one SharedPreferences file.
 */
public class PreferencesToolkits
{
	/** SharedPreferences文件名 */
	private final static String SHARED_PREFERENCES_NAME = "rainbowchat_prefs";

	/** 最近一次登录信息（LoginInfoToSave的JSON） */
	private final static String KEY_DEFAULT_LOGIN_INFO = "__default_login_info__";
	/** APP全局消息提示音是否打开 */
	private final static String KEY_APP_MSG_TONE_OPEN = "__app_msg_tone_open__";
	/** 某会话（uid、gid或提醒id）的消息提示音是否打开的key前缀 */
	private final static String KEY_PREFIX_CHAT_MSG_TONE_OPEN = "__chat_msg_tone_open__";
	/** 某群是否显示成员昵称的key前缀 */
	private final static String KEY_PREFIX_GROUP_SHOW_NICK = "__group_show_nick__";
	/** 已读的最新一条加好友请求的时间戳 */
	private final static String KEY_HAS_READ_LATEST_FRIEND_REQ_TIMESTAMP = "__has_read_latest_friend_req_timestamp__";

	private static SharedPreferences getPrefs(Context context)
	{
		return context.getApplicationContext().getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * The last saved login, or null when none was saved.
	 */
	public static LoginInfoToSave getDefaultLoginName(Context context)
	{
		String json = getPrefs(context).getString(KEY_DEFAULT_LOGIN_INFO, null);
		return json == null ? null : LoginInfoToSave.fromJSON(json);
	}

	public static void saveDefaultLoginName(Context context, LoginInfoToSave loginInfo)
	{
		getPrefs(context).edit().putString(KEY_DEFAULT_LOGIN_INFO, loginInfo == null ? null : LoginInfoToSave.toJSON(loginInfo)).apply();
	}

	/**
	 * Turns auto-login on or off; the saved name and password stay.
	 */
	public static void setAutoLogin(Context context, boolean autoLogin)
	{
		LoginInfoToSave li = getDefaultLoginName(context);
		if(li != null)
		{
			li.setAutoLogin(autoLogin);
			saveDefaultLoginName(context, li);
		}
	}

	public static boolean isAPPMsgToneOpen(Context context)
	{
		return is(context, KEY_APP_MSG_TONE_OPEN, true);
	}

	public static void setAPPMsgToneOpen(Context context, boolean open)
	{
		set(context, KEY_APP_MSG_TONE_OPEN, open);
	}

	/**
	 * Whether the message tone of one conversation is on (default true).
	 *
	 * @param id friend uid, gid, or alarm id ("-1" for the world channel)
	 */
	public static boolean isChatMsgToneOpen(Context context, String id)
	{
		return is(context, KEY_PREFIX_CHAT_MSG_TONE_OPEN + id, true);
	}

	public static void setChatMsgToneOpen(Context context, boolean open, String id)
	{
		set(context, KEY_PREFIX_CHAT_MSG_TONE_OPEN + id, open);
	}

	/**
	 * Whether the group chat shows its members' nicknames (default true).
	 */
	public static boolean isGroupShowNick(Context context, String gid)
	{
		return is(context, KEY_PREFIX_GROUP_SHOW_NICK + gid, true);
	}

	public static void setGroupShowNick(Context context, boolean show, String gid)
	{
		set(context, KEY_PREFIX_GROUP_SHOW_NICK + gid, show);
	}

	/**
	 * The time (ms) of the newest friend request already seen; 0 when none.
	 */
	public static long getHasReadLatestFriendReqTimestamp(Context context)
	{
		return getPrefs(context).getLong(KEY_HAS_READ_LATEST_FRIEND_REQ_TIMESTAMP, 0);
	}

	public static void setHasReadLatestFriendReqTimestamp(Context context, long timestamp)
	{
		getPrefs(context).edit().putLong(KEY_HAS_READ_LATEST_FRIEND_REQ_TIMESTAMP, timestamp).apply();
	}

	public static boolean is(Context context, String key, boolean defaultValue)
	{
		return getPrefs(context).getBoolean(key, defaultValue);
	}

	public static void set(Context context, String key, boolean value)
	{
		getPrefs(context).edit().putBoolean(key, value).apply();
	}
}
