/*
 * Posts system notifications for incoming chats, friend requests and rejections, group
 * invitations, call requests and server errors. Each public method builds a key, a title, a text
 * and the Intent to open, then hands them to show. show creates the notification channel if it is
 * missing, turns the key into the notification id, wraps the Intent in a PendingIntent and posts.
 * Two notifications that share a key replace each other instead of stacking.
 */
package com.renvovan.rainbowchat.utils;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.renvovan.rainbowchat.http.logic.dto.RosterElementEntity;
import com.renvovan.rainbowchat.logic.chat_root.model.MessageExt;
import com.renvovan.rainbowchat.logic.sns_friend.FriendsReqListActivity;

/**
 * 通知栏提示：收到消息、好友请求、入群邀请、通话请求等。点击通知打开对应的界面。
 */
public class NotificationPromptHelper
{
	/**
	 * Tag for the warning logged when posting fails in show.
	 */
	private final static String TAG = NotificationPromptHelper.class.getSimpleName();

	/** 通知渠道id */
	public final static String CHANNEL_ID = "rainbowchat_msg";
	/** 通知渠道名 */
	private final static String CHANNEL_NAME = "消息通知";

	/**
	 * 收到好友聊天消息.
	 *
	 * @param messageContentForShow 消息内容的预览文本
	 */
	public static void showRecievedFriendMessageNotivication(Context context, String friendUid, String nickName, String messageContentForShow)
	{
		// One key per friend, so a newer message from the same friend replaces the older
		// notification.
		show(context, "friend_msg_" + friendUid, nickName, messageContentForShow
				, IntentFactory.createChatIntent(context, friendUid));
	}

	/**
	 * 收到临时聊天消息.
	 *
	 * @param msgType 消息类型
	 * @param content 消息内容（原始）
	 */
	public static void showATempChatMsgNotivication(Context context, int msgType, String content, String fromUid, String nickName)
	{
		// The "temp_msg_" prefix keeps a temporary chat's notification apart from a friend chat
		// with the same uid.
		show(context, "temp_msg_" + fromUid, nickName + "（临时聊天）"
				, MessageExt.parseMessageContentPreview(context, content, msgType)
				, IntentFactory.createTempChatIntent(context, fromUid, nickName));
	}

	/**
	 * 收到群聊（或世界频道）消息.
	 *
	 * @param isWorldChat true for the world channel
	 * @param msgType 消息类型
	 * @param content 消息内容（原始）
	 * @param senderNickName 发送者昵称（系统通知时为空）
	 */
	public static void showAGroupChatMsgNotivication(Context context, boolean isWorldChat, int msgType, String content, String senderNickName, String gid, String gname)
	{
		String preview = MessageExt.parseMessageContentPreview(context, content, msgType);
		// A system notice (type 90) has no sender
		String text = (msgType == 90 || senderNickName == null || senderNickName.length() == 0) ? preview : senderNickName + "：" + preview;
		// The prefix keeps world-channel and group notifications apart even when their gid is the
		// same.
		show(context, (isWorldChat ? "world_msg_" : "group_msg_") + gid, gname, text
				, IntentFactory.createGroupChatIntent(context, gid, gname));
	}

	/**
	 * 收到加好友请求（点击打开好友请求列表）.
	 */
	public static void showAddFriendRequestNotivication(Context context, RosterElementEntity srcUserInfo)
	{
		// The request text is appended only when it is non-blank: null, "" or "  " give the bare
		// sentence with no colon.
		String desc = srcUserInfo.getEx1();
		show(context, "friend_req", getAppName(context)
				, getName(srcUserInfo) + " 请求添加你为好友" + (desc == null || desc.trim().length() == 0 ? "" : "：" + desc)
				, new Intent(context, FriendsReqListActivity.class));
	}

	/**
	 * 自己的加好友请求被对方拒绝.
	 */
	public static void showAddFriendBeRejectNotivication(Context context, RosterElementEntity userInfo)
	{
		show(context, "friend_reject_" + userInfo.getUser_uid(), getAppName(context)
				, getName(userInfo) + " 拒绝了你的加好友请求"
				, IntentFactory.createFriendInfoIntent(context, userInfo));
	}

	/**
	 * 新好友已添加成功.
	 */
	public static void showNewFriendAddSucessNotivication(Context context, String friendName, String friendUid)
	{
		// Uses the same "friend_msg_" key as showRecievedFriendMessageNotivication, so this notice
		// and that friend's message notification replace each other. The uid is shown when the
		// name is null.
		show(context, "friend_msg_" + friendUid, getAppName(context)
				, "你和 " + (friendName != null ? friendName : friendUid) + " 已经是好友了，开始聊天吧！"
				, IntentFactory.createChatIntent(context, friendUid));
	}

	/**
	 * 自己被邀请加入了群聊.
	 */
	public static void showMyselfBeInvitedGroupNotivication(Context context, String gname, String gid)
	{
		// Shares its key with the group's message notification, so a later group message replaces
		// the invitation.
		show(context, "group_msg_" + gid, getAppName(context)
				, "你已被邀请加入群聊\"" + gname + "\""
				, IntentFactory.createGroupChatIntent(context, gid, gname));
	}

	/**
	 * 收到视频通话请求.
	 */
	public static void showVoiceAndVideoRequestNotivication(Context context, String friendUid, String friendName)
	{
		// Video and voice requests both use "call_" + uid, so a new request from a friend replaces
		// the previous one of either kind.
		show(context, "call_" + friendUid, getAppName(context)
				, friendName + " 邀请你进行视频通话"
				, IntentFactory.createVideoCallComeIntent(context, friendUid));
	}

	/**
	 * 收到实时语音通话请求（点击打开与其的聊天界面接听，超时则提示）.
	 */
	public static void showRealTimeVoiceRequestNotivication(Context context, String friendUid, String friendName)
	{
		// The chat intent carries the current time along with the true flag.
		show(context, "call_" + friendUid, getAppName(context)
				, friendName + " 邀请你进行语音通话"
				, IntentFactory.createChatIntent(context, friendUid, true, System.currentTimeMillis()));
	}

	/**
	 * 加好友请求被服务端拒绝处理（如对方不存在、好友数已满等）.
	 *
	 * @param errorMsg 服务端返回的说明文字
	 */
	public static void showAddFriendRequest_RESPONSE$FOR$ERROR_SERVER$TO$ANotivication(Context context, String errorMsg)
	{
		// A single fixed key, so only the latest server error stays shown.
		show(context, "friend_req_error", getAppName(context), errorMsg, launcherIntent(context));
	}

	//------------------------------------------------------------------------------------- 实现
	private static String getName(RosterElementEntity ree)
	{
		// Only a null nickname falls back to the uid; an empty nickname is kept.
		return ree.getNickname() != null ? ree.getNickname() : ree.getUser_uid();
	}

	private static String getAppName(Context context)
	{
		// The app's label is the title of every notice that is not a chat message.
		return String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
	}

	/** The app's start screen (used where no screen fits better). */
	private static Intent launcherIntent(Context context)
	{
		Intent i = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// When the package has no launcher activity, an intent naming only the package is used
		// instead.
		return i != null ? i : new Intent().setPackage(context.getPackageName());
	}

	/**
	 * Posts (or replaces) the notification with the given key; tapping it starts the intent.
	 */
	private static void show(Context context, String key, String title, String text, Intent intent)
	{
		try
		{
			// Both the PendingIntent and the notification are built on the application context.
			Context appContext = context.getApplicationContext();
			NotificationManager nm = (NotificationManager)appContext.getSystemService(Context.NOTIFICATION_SERVICE);
			if(nm == null)
				return;
			// Channels exist only from Android O, and the channel is created only when it is not
			// already there.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && nm.getNotificationChannel(CHANNEL_ID) == null)
				nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT));

			// The hash is both the notification id and the PendingIntent request code. A repeated
			// key reuses both, so notify replaces the old notification and FLAG_UPDATE_CURRENT
			// refreshes the extras of the PendingIntent.
			int id = key.hashCode();
			// Needed because the activity is started from outside any activity, when the
			// notification is tapped.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			int flags = PendingIntent.FLAG_UPDATE_CURRENT;
			// FLAG_IMMUTABLE exists only from API 23 (M), so it is added only there.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
				flags |= PendingIntent.FLAG_IMMUTABLE;
			PendingIntent pi = PendingIntent.getActivity(appContext, id, intent, flags);

			NotificationCompat.Builder builder = new NotificationCompat.Builder(appContext, CHANNEL_ID)
					.setSmallIcon(android.R.drawable.stat_notify_chat)
					.setContentTitle(title)
					.setContentText(text)
					.setStyle(new NotificationCompat.BigTextStyle().bigText(text))
					.setTicker(text)
					.setWhen(System.currentTimeMillis())
					.setShowWhen(true)
					.setAutoCancel(true)
					.setContentIntent(pi);
			// Posting with an id that is already showing replaces that notification.
			nm.notify(id, builder.build());
		}
		catch (Exception e)
		{
			// e.g. notifications not allowed: the prompt is skipped
			Log.w(TAG, e);
		}
	}
}
