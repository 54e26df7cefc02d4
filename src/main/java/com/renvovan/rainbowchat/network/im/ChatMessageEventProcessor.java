/*
 * Turns each server-pushed IM instruction into local effects: the payload string is parsed by a
 * helper, local state is looked up through the IMClientManager taken from MyApplication, and then
 * chat history is written, caches or alarms are updated, a notification is shown, or a UI Observer
 * is called. All handlers are static and keep no fields; the only shared state is what the
 * providers behind IMClientManager hold. The group handlers resolve the target gid to a
 * GroupEntity first and log and drop the message when none is found. The call handlers prefer a
 * live screen or observer and otherwise fall back to a notification or a log line.
 */
package com.renvovan.rainbowchat.network.im;

import android.content.Context;
import android.util.Log;

import com.eva.epc.common.util.CommonUtils;
import com.renvovan.rainbowchat.IMClientManager;
import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.cache.GroupsProvider;
import com.renvovan.rainbowchat.http.logic.dto.GroupEntity;
import com.renvovan.rainbowchat.http.logic.dto.RosterElementEntity;
import com.renvovan.rainbowchat.im.dto.CMDBody4GroupNameChangedNotification;
import com.renvovan.rainbowchat.im.dto.CMDBody4MyselfBeInvitedGroupResponse;
import com.renvovan.rainbowchat.im.dto.MsgBody4Group;
import com.renvovan.rainbowchat.im.dto.MsgBody4Guest;
import com.renvovan.rainbowchat.im.dto.MsgBodyRoot;
import com.renvovan.rainbowchat.logic.chat_friend.gift.GiftsProvider;
import com.renvovan.rainbowchat.logic.chat_friend.gift.model.Gift;
import com.renvovan.rainbowchat.logic.chat_friend.gift.model.GiftInPackageMeta;
import com.renvovan.rainbowchat.logic.chat_friend.gift.model.GiftsMeta;
import com.renvovan.rainbowchat.logic.chat_friend.utils.ChatDataHelper;
import com.renvovan.rainbowchat.logic.chat_friend.utils.MessageHelper;
import com.renvovan.rainbowchat.logic.chat_friend.utils.RealTimeVoiceMessageHelper;
import com.renvovan.rainbowchat.logic.chat_friend.vv.IVideoActivity;
import com.renvovan.rainbowchat.logic.chat_group.utils.GChatDataHelper;
import com.renvovan.rainbowchat.logic.chat_group.utils.GMessageHelper;
import com.renvovan.rainbowchat.logic.chat_guest.utils.TChatDataHelper;
import com.renvovan.rainbowchat.logic.chat_guest.utils.TMessageHelper;
import com.renvovan.rainbowchat.network.http.async.QueryOfflineChatMsgAsync;
import com.renvovan.rainbowchat.utils.NotificationPromptHelper;
import com.renvovan.rainbowchat.utils.PromtHelper;

import java.util.Observer;

/**
 * 消息事件处理器类。<br>
 */
public class ChatMessageEventProcessor
{
	/**
	 * Log tag for every handler; it equals the class simple name, "ChatMessageEventProcessor".
	 */
	private static final String TAG = ChatMessageEventProcessor.class.getSimpleName();
	
	/**
	 * 收到了MT01指令回调里，处理“在线通知”指令的事件的方法。
	 * 
	 * @param context 本类中提示、振动或写聊天记录数据库时需要的上下文对象
	 * @param back_dataContent 服务端在线指令携带过来的内容
	 */
	public static void processMT01(Context context, String back_dataContent)
	{
		// 从MT01在线通知指令中解析出好友uid
		String friendUid = MessageHelper.pareseRecieveOnlineNotivication(back_dataContent);
		
		// 获取好友信息
		RosterElementEntity friendRee = MyApplication.getInstance2().getIMClientManager().getFriendsListProvider().getFriendInfoByUid2(friendUid);
		// 更新好友状态
		if(friendRee != null)
			friendRee.online();
		
		// 查询离线消息
		QueryOfflineChatMsgAsync taskForOnline = new QueryOfflineChatMsgAsync(context);
		// The offline-message query is started for the parsed uid whether or not that uid was
		// found in the friends list; it runs asynchronously, after the friend was already marked
		// online.
		taskForOnline.execute(new String[]{friendUid});
	}
	
	/**
	 * 收到了MT02指令回调里，处理“离线通知”指令的事件的方法。
	 * 
	 * @param back_dataContent 服务端离线指令携带过来的内容
	 */
	public static void processMT02(String back_dataContent)
	{
		// 从MT02离线通知指令中解析出好友uid
		String friendUid = MessageHelper.pareseRecieveOfflineNotivication(back_dataContent);
		
		// 获取好友信息
		RosterElementEntity friendRee = MyApplication.getInstance2().getIMClientManager().getFriendsListProvider().getFriendInfoByUid2(friendUid);
		// 更新好友状态
		if(friendRee != null)
			friendRee.offline();
	}
	
	/**
	 * 收到了MT43指令回调里，处理专用于匿名聊天的实时数据转发指令<code>{@link ProtocalType#C_MESS_TYPE_TEMPCHAT_SERVER$TO$B}
	 * </code>的事件的方法。
	 * 
	 * @param context 本类中提示、振动或写聊天记录数据库时需要的上下文对象
	 * @param fingerPrintOfProtocal 通过今次指令 <code>{@link ProtocalType#C_MESS_TYPE_TEMPCHAT_SERVER$TO$B}
	 * </code>携带过来的、当前消息的指纹特征码
	 * @param back_dataContent 通过今次指令 <code>{@link ProtocalType#C_MESS_TYPE_TEMPCHAT_SERVER$TO$B}
	 * </code>指令携带过来的消息内容
	 */
	public static void processMT43(Context context, String fingerPrintOfProtocal, String back_dataContent)
	{
		// This debug line parses the payload on its own, separately from the parse used for
		// storage below, so each incoming guest message is parsed twice.
		Log.d(TAG, TMessageHelper.parseTempChatMsg_SERVER$TO$B_Message(back_dataContent).toString());
		
		// 聊天数据本地化存储
		MsgBody4Guest tcmd = TMessageHelper.parseTempChatMsg_SERVER$TO$B_Message(back_dataContent);
		// Stores the guest message as incoming chat data tied to the protocol fingerprint; the 0L
		// and the two true flags are passed to TChatDataHelper unchanged.
		TChatDataHelper.addChatMessageData_incoming(context, fingerPrintOfProtocal, tcmd, 0L, true, true);
	}
	
	/**
	 * 收到了MT45指令回调里，处理专用于群聊的实时数据转发指令<code>{@link ProtocalType#C_MESS_TYPE_GROUPCHAT_SERVER$TO$B}
	 * </code>的事件的方法。
	 * 
	 * @param context 本类中提示、振动或写聊天记录数据库时需要的上下文对象
	 * @param fingerPrintOfProtocal 通过今次指令 <code>{@link ProtocalType#C_MESS_TYPE_GROUPCHAT_SERVER$TO$B}
	 * </code>携带过来的、当前消息的指纹特征码
	 * @param back_dataContent 通过今次指令 <code>{@link ProtocalType#C_MESS_TYPE_GROUPCHAT_SERVER$TO$B}
	 * </code>指令携带过来的消息内容
	 */
	public static void processMT45(Context context, String fingerPrintOfProtocal, String back_dataContent)
	{
		// 获取通知服务的回调Provider等
		IMClientManager imcm = MyApplication.getInstance2().getIMClientManager();
		// As in processMT43, the log parses the payload separately from the parse on the next
		// lines.
		Log.d(TAG, GMessageHelper.parseGroupChatMsg_SERVER$TO$B_Message(back_dataContent).toString());
		
		// 解析群聊消息体基本属性
		MsgBody4Group msgBody = GMessageHelper.parseGroupChatMsg_SERVER$TO$B_Message(back_dataContent);
		
		// getT supplies the target group id, which decides which group record the message is filed
		// under.
		String toGid = msgBody.getT();
		// Stays null unless one of the two lookups below finds a group.
		GroupEntity ge = null;
		// World-chat ids are not looked up in the per-user group cache; they map to the shared
		// default entity from GroupsProvider, while any other id must already be present in the
		// groups provider.
		if(GroupEntity.isWorldChat(toGid))
		{
			// Default world-chat entity, so world-chat messages are stored even though that group
			// is never put in the cache.
			ge = GroupsProvider.getDefaultWordChatEntity();
		}
		else
		{
			// A gid the user has not joined, or not yet cached, returns null here and the message
			// is dropped below.
			ge = imcm.getGroupsProvider().getGroupInfoByGid(toGid);
		}
			
		// Storage needs a resolved group because the history entry is written with the entity's
		// g_id and g_name rather than the raw toGid.
		if(ge != null)
		{
			// 聊天数据本地化存储
			GChatDataHelper.addChatMessageData_incoming(context, fingerPrintOfProtocal, ge.getG_id(), ge.getG_name(), msgBody, 0L, true, true);
		}
		else
		{
			// Unknown target group: only this warning with the sender uid and the gid is written;
			// no chat data is stored.
			Log.w(TAG, "来自userid="+msgBody.getF()+"的群聊消息虽收到，但目标群"+toGid+"并不在我的群列表里，本条群消息将被忽略！！");
		}
	}
	
	/**
	 * 收到了MT46指令回调里，处理群聊系统指令<code>
	 * {@link ProtocalType#C_MESS_TYPE_GROUPSYS_SERVER$TO$B$_OF_CMD$GO$JOIN_GROUP_RESPONSE}
	 * </code>中被邀请进入新群时的相应事件的方法。
	 * 
	 * @param context 本类中提示、振动或写聊天记录数据库时需要的上下文对象
	 * @param back_dataContent 通过今次指令 <code>{@link ProtocalType#C_MESS_TYPE_GROUPSYS_SERVER$TO$B$_OF_CMD$GO$JOIN_GROUP_RESPONSE}
	 * </code>携带过来的消息内容
	 */
	public static void processMT46(Context context, String back_dataContent)
	{
		// 获取通知服务的回调Provider等
		IMClientManager imcm = MyApplication.getInstance2().getIMClientManager();
		
		// The invite payload is parsed into a CMDBody4MyselfBeInvitedGroupResponse; the next lines
		// use that object both as the new group record and as the source of the inviter's
		// nickname.
		CMDBody4MyselfBeInvitedGroupResponse cbbc4mbbgr = GMessageHelper.parseResponse4GroupSysCMD4MyselfBeInvited(back_dataContent);
		// Logs the parsed command, or null when parsing produced nothing.
		Log.d(TAG, cbbc4mbbgr != null?cbbc4mbbgr.toString():null);
		
		// The parsed response is assigned straight to a GroupEntity, so the same object is cached
		// as the group and still read as cbbc4mbbgr for the inviter nickname.
		GroupEntity ge = cbbc4mbbgr;
		
		// ge and cbbc4mbbgr are the same reference, so this branch is taken only when the parse
		// returned an object.
		if(ge != null)
		{
			// 将新群记录信息放到群信息Provider中
			imcm.getGroupsProvider().putGroup(ge);
			// 通知栏提示被邀请加入新群的通知
			NotificationPromptHelper.showMyselfBeInvitedGroupNotivication(context, ge.getG_name(), ge.getG_id());
			
			// 为用户显示最新聊天列表时顶部该群显示为类似“张三 邀请您加入群聊”字样的系统内提示信息而额外写本地聊天记录数据
			String hintTex = "\""+cbbc4mbbgr.getInitveBeNickName()+"\"邀请您加入了群聊";
			// Writes the invite hint as a system-info entry under the new group; for an inviter
			// nicknamed Tom, the text is Tom wrapped in double quotes followed by the fixed
			// invitation phrase. The group is already in the provider by the time this runs.
			GChatDataHelper.addSystemInfoData(context, ge.getG_id(), ge.getG_name(), hintTex, 0L, true, true);
		}
		else
		{
			// Reached only when the parse gave null, so cbbc4mbbgr is null as well and the gid in
			// this log is always null.
			Log.w(TAG, "来自gid="+(cbbc4mbbgr != null ? cbbc4mbbgr.getG_id() : null)+"的加群成功后通知，但ge==null，本条通知将被忽略！！");
		}
	}
	
	/**
	 * 收到了M47指令回调里，处理群聊系统指令<code>
	 * {@link ProtocalType#C_MESS_TYPE_GROUPSYS_SERVER$TO$B$_OF_CMD$GO$LEAVE_GROUP_RESPONSE}
	 * </code>中有成员离开群时的相应事件的方法。
	 * 
	 * @param context 本类中提示、振动或写聊天记录数据库时需要的上下文对象
	 * @param fromUserId 服务器端消息转发器携带的、消息发送方uid
	 * @param back_dataContent 通过今次指令 <code>{@link ProtocalType#C_MESS_TYPE_GROUPSYS_SERVER$TO$B$_OF_CMD$GO$LEAVE_GROUP_RESPONSE}
	 * </code>携带过来的消息内容
	 */
	public static void processMT47(Context context, String fromUserId, String back_dataContent)
	{
		// 获取通知服务的回调Provider等
		IMClientManager imcm = MyApplication.getInstance2().getIMClientManager();
		// Leave notices arrive in the same MsgBody4Group format as ordinary group chat, so the
		// chat-message parser is reused.
		MsgBody4Group mbfg = GMessageHelper.parseGroupChatMsg_SERVER$TO$B_Message(back_dataContent);
		// Logs the parsed body, or null when parsing produced nothing.
		Log.d(TAG, mbfg != null?mbfg.toString():null);
		
		// Second name for the same parsed object; both names refer to one MsgBody4Group.
		MsgBody4Group cbbc4mbfg = mbfg;
		
		// Target group id taken from the notice body.
		String toGid = cbbc4mbfg.getT();
		GroupEntity ge = null;
		// Same world-chat or cache resolution as in processMT45.
		if(GroupEntity.isWorldChat(toGid))
		{
			ge = GroupsProvider.getDefaultWordChatEntity();
		}
		else
		{
			ge = imcm.getGroupsProvider().getGroupInfoByGid(toGid);
		}
		
		// The leave notice is stored as an incoming group message with a null fingerprint, since
		// this handler receives none; unlike MT48 and MT49 the group stays in the cache.
		if(ge != null)
		{
			// 给“退出群聊”通知消息写本地聊天记录数据库
			GChatDataHelper.addChatMessageData_incoming(context, null, ge.getG_id(), ge.getG_name(), cbbc4mbfg, 0L, true, true);
		}
		else
		{
			// Logs the fromUserId passed in by the caller, not the sender field of the body.
			Log.w(TAG, "来自userid="+fromUserId+"的群聊系统MT47指令/通知虽收到，但目标群"+toGid+"并不在我的群列表里，本条群消息将被忽略！！");
		}
	}
	
	/**
	 * 收到了M48指令回调里，处理群聊系统指令<code>
	 * {@link ProtocalType#C_MESS_TYPE_GROUPSYS_SERVER$TO$B$_OF_CMD$GO$DISMISS_GROUP_RESPONSE}
	 * </code>中有群被解散时的相应事件的方法。
	 * 
	 * @param context 本类中提示、振动或写聊天记录数据库时需要的上下文对象
	 * @param fromUserId 服务器端消息转发器携带的、消息发送方uid
	 * @param back_dataContent 通过今次指令 <code>{@link ProtocalType#C_MESS_TYPE_GROUPSYS_SERVER$TO$B$_OF_CMD$GO$DISMISS_GROUP_RESPONSE}
	 * </code>携带过来的消息内容
	 */
	public static void processMT48_OF_GROUP$SYSCMD_DISMISSED_FROM$SERVER(Context context, String fromUserId, String back_dataContent)
	{
		// 获取IM服务的回调Provider等
		IMClientManager imcm = MyApplication.getInstance2().getIMClientManager();
		// Dismiss notices use the same MsgBody4Group format, so the group chat parser is reused.
		MsgBody4Group mbfg = GMessageHelper.parseGroupChatMsg_SERVER$TO$B_Message(back_dataContent);
		// Logs the parsed body, or null when parsing produced nothing.
		Log.d(TAG, mbfg != null?mbfg.toString():null);
		
		// Second name for the same parsed object.
		MsgBody4Group cbbc4mbfg = mbfg;

		// Target group id of the dismissed group.
		String toGid = cbbc4mbfg.getT();
		GroupEntity ge = null;
		// Same world-chat or cache resolution as the other group handlers.
		if(GroupEntity.isWorldChat(toGid))
		{
			ge = GroupsProvider.getDefaultWordChatEntity();
		}
		else
		{
			ge = imcm.getGroupsProvider().getGroupInfoByGid(toGid);
		}
		
		// The notice is written to history first and the group is then removed from the cache; ge
		// stays a local reference, so its id and name are still available for both calls.
		if(ge != null)
		{
			// 给“群聊被解散”通知消息写本地聊天记录数据库
			GChatDataHelper.addChatMessageData_incoming(context, null, ge.getG_id(), ge.getG_name(), cbbc4mbfg, 0L, true, true);
			
			// 从群信息本地缓存中删除该群
			imcm.getGroupsProvider().remove(ge.getG_id());
		}
		else
		{
			// Unknown group: logged and ignored, with no history entry and no cache change.
			Log.w(TAG, "来自userid="+fromUserId+"的群聊系统MT48指令/通知虽收到，但目标群"+toGid+"并不在我的群列表里，本条群消息将被忽略！！");
		}
	}
	
	/**
	 * 收到了M49指令回调里，处理群聊系统指令<code>
	 * {@link ProtocalType#C_MESS_TYPE_GROUPSYS_SERVER$TO$B$_OF_CMD$GO$REPLY_REMOVECHRESPONSE}
	 * </code>中有成员“被移除群”通知时的相应事件的方法。
	 *
	 * @param context 本类中提示、振动或写聊天记录数据库时需要的上下文对象
	 * @param fromUserId 服务器端消息转发器携带的、消息发送方uid
	 * @param back_dataContent 通过今次指令 <code>{@link ProtocalType#C_MESS_TYPE_GROUPSYS_SERVER$TO$B$_OF_CMD$GO$REPLY_REMOVECHRESPONSE}
	 * </code>携带过来的消息内容
	 */
	public static void processMT49(Context context, String fromUserId, String back_dataContent)
	{
		// 获取通知服务的回调Provider等
		IMClientManager imcm = MyApplication.getInstance2().getIMClientManager();
		// Removal notices also arrive as MsgBody4Group, so the group chat parser is reused.
		MsgBody4Group mbfg = GMessageHelper.parseGroupChatMsg_SERVER$TO$B_Message(back_dataContent);
		// Logs the parsed body, or null when parsing produced nothing.
		Log.d(TAG, mbfg != null?mbfg.toString():null);
		
		// Second name for the same parsed object.
		MsgBody4Group cbbc4mbfg = mbfg;

		// Target group id of the group the user was removed from.
		String toGid = cbbc4mbfg.getT();
		GroupEntity ge = null;
		// Same world-chat or cache resolution as the other group handlers.
		if(GroupEntity.isWorldChat(toGid))
		{
			ge = GroupsProvider.getDefaultWordChatEntity();
		}
		else
		{
			ge = imcm.getGroupsProvider().getGroupInfoByGid(toGid);
		}
		
		// Same sequence as MT48: store the notice, then drop the group, except that the removal
		// reaches the groups provider through MyApplication.getInstance(context) instead of the
		// imcm fetched at the top.
		if(ge != null)
		{
			// 给“被移除群”通知消息写本地聊天记录数据库
			GChatDataHelper.addChatMessageData_incoming(context, null, ge.getG_id(), ge.getG_name(), cbbc4mbfg, 0L, true, true);
			
			// 从群信息本地缓存中删除该群
			MyApplication.getInstance(context).getIMClientManager().getGroupsProvider().remove(ge.getG_id());
		}
		else
		{
			// Unknown group: logged and ignored.
			Log.w(TAG, "来自userid="+fromUserId+"的群聊系统MT49指令/通知虽收到，但目标群"+toGid+"并不在我的群列表里，本条群消息将被忽略！！");
		}
	}
	
	/**
	 * 收到了M50指令回调里，处理群聊系统指令<code>{@link ProtocalType#C_MESS_TYPE_GROUPSYS_SERVER$TO$B$_OF_CMD$GO$UPDATE_GROUP_PHOTO_RESPONSE}
	 * </code>中群头像更新后的事件处理方法。
	 * 
	 * @param context 本类中提示、振动或写聊天记录数据库时需要的上下文对象
	 * @param fromUserId 服务器端消息转发器携带的、消息发送方uid
	 * @param back_dataContent 通过今次指令 <code>{@link ProtocalType#C_MESS_TYPE_GROUPSYS_SERVER$TO$B$_OF_CMD$GO$UPDATE_GROUP_PHOTO_RESPONSE}
	 * </code>携带过来的消息内容
	 */
	public static void processMT50(Context context, String fromUserId, String back_dataContent)
	{
		// 获取通知服务的回调Provider等
		IMClientManager imcm = MyApplication.getInstance2().getIMClientManager();
		// Group-photo notices also use the MsgBody4Group format.
		MsgBody4Group mbfg = GMessageHelper.parseGroupChatMsg_SERVER$TO$B_Message(back_dataContent);
		// Logs the parsed body, or null when parsing produced nothing.
		Log.d(TAG, mbfg != null?mbfg.toString():null);
		
		// Second name for the same parsed object.
		MsgBody4Group cbbc4mbfg = mbfg;

		// Target group id whose photo changed.
		String toGid = cbbc4mbfg.getT();
		GroupEntity ge = null;
		// Same world-chat or cache resolution as the other group handlers.
		if(GroupEntity.isWorldChat(toGid))
		{
			ge = GroupsProvider.getDefaultWordChatEntity();
		}
		else
		{
			ge = imcm.getGroupsProvider().getGroupInfoByGid(toGid);
		}

		// After the notice is stored, only the image-update timestamp of the entity is refreshed
		// through the groups provider; the group stays cached.
		if(ge != null)
		{
			// 给“群头像被修改”通知消息写本地聊天记录数据库
			GChatDataHelper.addChatMessageData_incoming(context, null, ge.getG_id(), ge.getG_name(), cbbc4mbfg, 0L, true, true);

			// 刷新该群头像的更新时间戳
			MyApplication.getInstance2().getIMClientManager().getGroupsProvider().refreshGroupImageUpdateTimestamp(ge);
		}
		else
		{
			// Unknown group: logged and ignored, and no timestamp is refreshed.
			Log.w(TAG, "来自userid="+fromUserId+"的群聊系统MT50指令/通知虽收到，但目标群"+toGid+"并不在我的群列表里，本条群消息将被忽略！！");
		}
	}
	
	/**
	 * 收到了MT51指令回调里，处理群聊系统指令<code>{@link ProtocalType#C_MESS_TYPE_GROUPSYS_SERVER$TO$B$_OF_CMD$GO$UPDATE_GROUP_NAME_RESPONSE}
	 * </code>中群组名被管理者更改后的事件方法。
	 * 
	 * @param context 本类中提示、振动或写聊天记录数据库时需要的上下文对象
	 * @param back_dataContent 通过今次指令 <code>{@link ProtocalType#C_MESS_TYPE_GROUPSYS_SERVER$TO$B$_OF_CMD$GO$UPDATE_GROUP_NAME_RESPONSE}
	 * </code>携带过来的消息内容
	 */
	public static void processMT51(Context context, String back_dataContent)
	{
		// 获取通知服务的回调Provider等
		IMClientManager imcm = MyApplication.getInstance2().getIMClientManager();
		
		// Parses the name-change command, which supplies the gid, the new name and a ready-made
		// notification text.
		CMDBody4GroupNameChangedNotification cbbc4gnc = GMessageHelper.parseResponse4GroupSysCMD4GroupNameChanged(back_dataContent);
		// Logs the parsed command, or null when parsing produced nothing.
		Log.d(TAG, cbbc4gnc != null?cbbc4gnc.toString():null);
		
		// The gid comes from the command itself, not from a MsgBody4Group target field.
		String toGid = cbbc4gnc.getGid();
		// Only the groups cache is consulted here; there is no world-chat branch as in MT45 to
		// MT50, so a world-chat id resolves only if the cache holds it.
		GroupEntity ge = imcm.getGroupsProvider().getGroupInfoByGid(toGid);
		// Groups not in the cache get no rename and no system-info entry.
		if(ge != null)
		{
			// 以最新的群名刷新本地群记录信息缓存中对应的群名
			if(!CommonUtils.isStringEmpty(cbbc4gnc.getNnewGroupName(), true))
				ge.setG_name(cbbc4gnc.getNnewGroupName());
			
			// 为用户显示最新聊天列表时顶部该群显示为类似“群组名已由管理修改为：xxx”字样的系统内提示信息而额外写本地聊天记录数据
			String hintTex = cbbc4gnc.getNotificationContent();
			// The entry uses ge.getG_name() after the optional rename: with old name A and new
			// name B it is filed under B, and when CommonUtils.isStringEmpty treats the new name
			// as empty the cached entity keeps A and so does the entry.
			GChatDataHelper.addSystemInfoData(context, ge.getG_id(), ge.getG_name(), hintTex, 0L, true, true);
		}
		else
		{
			// Unknown gid: logged and ignored.
			Log.w(TAG, "来自gid="+toGid+"的群名被改通知，但ge==null，本条通知将被忽略！！");
		}

	}
	
	/**
	 * 收到了M07指令回调里，处理添加好友请求时的事件处理方法。
	 * 
	 * @param context 本类中提示、振动或写聊天记录数据库时需要的上下文对象
	 * @param back_dataContent 当前申请加好友者的信息（JSON字符串）
	 */
	public static void processMT07(Context context, String back_dataContent)
	{
		// 获取IM服务的回调Provider等
		IMClientManager imcm = MyApplication.getInstance2().getIMClientManager();
		
		// 解析出申请加好友者的信息等
		RosterElementEntity srcUserInfo = MessageHelper.parseAddFriendRequestInfo_server$to$b(back_dataContent);
		
		// Dereferences the parsed requester directly, so the parser is expected to return an
		// entity for every MT07 payload.
		Log.d(TAG, "收到了来自"+srcUserInfo.getNickname()+"("+srcUserInfo.getUser_uid()+")的加好友请求！！！");
		
		// Shows the friend-request notification using the full requester entity.
		NotificationPromptHelper.showAddFriendRequestNotivication(context, srcUserInfo);
		
		// The request time travels in the string field ex10 and is converted to a long by
		// CommonUtils.getLongValue before it goes into the alarm.
		long reqTime = CommonUtils.getLongValue(srcUserInfo.getEx10());
		// Adds or merges an alarm keyed by the requester uid with a count of 1 and the given time;
		// the two flags are passed to the alarms provider unchanged. The unread request counter is
		// bumped separately below.
		imcm.getAlarmsProvider().addAddFriendReqMergeAlarm(srcUserInfo.getUser_uid(), srcUserInfo.getNickname(), reqTime, 1, true, true);

		// 本地新的好友请求数+1
		imcm.getFriendsReqProvider().incrementUnreadCount(true);
	}

	/**
	 * 收到了MT10指令回调里，处理添加好友成功时的事件处理方法。
	 * 
	 * @param context 本类中提示、振动或写聊天记录数据库时需要的上下文对象
	 * @param back_dataContent 添加好友后被添加进来的用户的信息（JSON字符串）
	 */
	public static void processMT10(Context context, String back_dataContent)
	{
		// 获取通知服务的回调Provider等
		IMClientManager imcm = MyApplication.getInstance2().getIMClientManager();
			
		// 解析出好友信息：其实就是被A添加成功的用户的RosterElementEntity信息
		RosterElementEntity userInfoFromServer = MessageHelper.parseProcessAdd$Friend$Req_friend$Info$Server$To$ClientMessage(back_dataContent);
		// uid and nickname are read once and reused by the notification and the alarm below.
		String friendUid = userInfoFromServer.getUser_uid();
		// The nickname is the label used in the notification and the alarm.
		String friendName = userInfoFromServer.getNickname();
		
		// Debug log of the newly added friend.
		Log.d(TAG, "新好友"+userInfoFromServer.getNickname()+"("+userInfoFromServer.getUser_uid()+")已成功添加在好友列表中，可以聊天了！");
		
		
		// 将好友信息存放至好友列表
		imcm.getFriendsListProvider().putFriend(userInfoFromServer);
		// The friend is already in the friends list when the prompt, the notification and the
		// alarm run, so those steps see the new friend as a member.
		PromtHelper.newFriendAddSucessPromt(context);
		
		// System notification naming the new friend, keyed by the friend uid.
		NotificationPromptHelper.showNewFriendAddSucessNotivication(context, friendName, friendUid);

		// Adds a chat-list alarm entry for the new friend, built from the context, uid and
		// nickname.
		imcm.getAlarmsProvider().addChatMsgAlarmForAddSuccess(context, friendUid, friendName);
	}
	
	/**
	 * 收到了MT12指令回调里，处理添加好友请求被拒时的事件处理方法。
	 * 
	 * @param context 本类中提示、振动或写聊天记录数据库时需要的上下文对象
	 * @param back_dataContent 拒绝者的信息（JSON字符串）
	 */
	public static void processMT12(Context context, String back_dataContent)
	{
		// 获取通知服务的回调Provider等
		IMClientManager imcm = MyApplication.getInstance2().getIMClientManager();
		
		// 解析出好友信息：其实就是好友B的RosterElementEntity信息
		RosterElementEntity userInfoFromServer = MessageHelper.parseProcessAdd$Friend$Req_SERVER$TO$A_REJECT_RESULTMessage(back_dataContent);
		// The rejecting user's uid and nickname are read once for the log and the alarm.
		String friendUid = userInfoFromServer.getUser_uid();
		// The nickname is used in the log line and the rejection alarm.
		String friendName = userInfoFromServer.getNickname();
		
		// Debug log of who rejected the request.
		Log.d(TAG, friendName+"("+friendUid+")拒绝了你的加好友请求哦！");
		
		// Plays the generic reminder prompt before the notification is shown.
		PromtHelper.tixintPromt(context);

		// The rejection notification receives the whole parsed entity rather than just the uid and
		// name.
		NotificationPromptHelper.showAddFriendBeRejectNotivication(context, userInfoFromServer);
		
		// 在消息列表且显示为类似“xxx拒绝了你的加好友请求”这样的文字
		imcm.getAlarmsProvider().addAddFriendBeRejectAlarm(friendUid, friendName);
	}
	
	/**
	 * 收到了MT14指令回调里，处理实时视频聊天“对方结束聊天”指令的事件处理方法。
	 * 
	 * @param context 本context对象主要用于界面提示框
	 * @param back_dataContent 聊天对方的信息（JSON字符串）
	 */
	public static void processMT14(Context context, String back_dataContent)
	{
		// 获取IM服务的回调Provider等
		IMClientManager imcm = MyApplication.getInstance2().getIMClientManager();		
		// 解析出聊天对方
		String friendUserUid = MessageHelper.pareseVideoAndVoice$EndChatting_from$a(back_dataContent);
		// 找到当前正在进行聊天的视频（含音频）聊天界面
		IVideoActivity viva = imcm.getCurrentVideoChattingActivity();
		// 如果此时聊天视频窗口是打开状态时的操作
		if(viva != null)
		{
			// 提示一下：对方已结束聊天
			viva.showHint(context.getString(R.string.partnet_exit_talk), true);
			
			// 关闭它
			viva.finish();
		}
		// 此时聊天视频窗口是关闭状态则不做视频聊天的交互动作的操作
		else
		{
			// With no video screen open, the end-of-call instruction only produces this log line.
			Log.d(TAG, "收到了来自"+friendUserUid+"的视频聊天：结束本次音视频聊天指令.");
		}
	}
	
	/**
	 * 收到了MT15指令回调里，处理实时视频聊天“切换到纯音频聊天”指令的事件处理方法。
	 * 
	 * @param back_dataContent 聊天对方的信息（JSON字符串）
	 */
	public static void processMT15(Context context, String back_dataContent)
	{
		// 获取IM服务的回调Provider等
		IMClientManager imcm = MyApplication.getInstance2().getIMClientManager();		
		// 解析出聊天对方
		String friendUserUid = MessageHelper.pareseVideoAndVoice$SwitchToVoiceOnly_from$a(back_dataContent);
		// 找到当前正在进行聊天的视频（含音频）聊天界面
		IVideoActivity viva = imcm.getCurrentVideoChattingActivity();
		// 如果此时聊天视频窗口是打开状态时的操作
		if(viva != null)
			viva.switchToVoiceOnly(true);
		// 此时聊天视频窗口是关闭状态则不做切换为“纯语音聊天”模式的交互动作的操作
		else
		{
			// With no video screen open, the switch to voice-only is only logged.
			Log.d(TAG, "收到了来自"+friendUserUid+"的视频聊天：切换到纯音频聊天模式.");
		}
	}
	
	/**
	 * 收到了MT16指令回调里，处理实时视频聊天“切换回音视频同时聊天”指令的事件处理方法。
	 * 
	 * @param back_dataContent 聊天对方的信息（JSON字符串）
	 */
	public static void processMT16(Context context, String back_dataContent)
	{
		// 获取IM服务的回调Provider等
		IMClientManager imcm = MyApplication.getInstance2().getIMClientManager();		
		// 解析出聊天对方
		String friendUserUid = MessageHelper.pareseVideoAndVoice$SwitchToVoiceAndVideo_from$a(back_dataContent);
		// 找到当前正在进行聊天的视频（含音频）聊天界面
		IVideoActivity viva = imcm.getCurrentVideoChattingActivity();
		// 如果此时聊天视频窗口是打开状态时的操作
		if(viva != null)
			viva.switchToVoiceAndVideo(true);
		// 此时聊天视频窗口是关闭状态则不做切换回“音视频聊天”模式的交互动作的操作
		else
		{
			// With no video screen open, the switch back to audio and video is only logged.
			Log.d(TAG, "收到了来自"+friendUserUid+"的视频聊天：切换回音视频聊天模式.");
		}
	}
	
	/**
	 * 收到了MT20指令回调里，处理视频聊天请求时“对方拒绝”指令的事件处理方法。
	 * 
	 * @param context 本context对象主要用于界面提示框
	 * @param back_dataContent 聊天对方的信息（JSON字符串）
	 * @param videoCallOutObserver 当前是否正在视频或音视频聊天的邀请中，此observer主要用于对方拒绝后
	 * 的上层界面通知
	 */
	public static void processMT20(Context context, String back_dataContent, Observer videoCallOutObserver)
	{
		// Debug print to standard output, in addition to the Log calls used elsewhere.
		System.out.println("NTMD:收到拒绝了！！！！！！！！！！！！！！");
		
		// 解析被邀者的uid
		String uid = MessageHelper.pareseVideoAndVoiceRequest$Reject_to$a(back_dataContent);
		// The rejection reaches the UI only through this observer, called with a null source and
		// the argument 0; no notification is shown.
		if(videoCallOutObserver != null)
		{
			// 底层收到视频或音频通话请求的拒绝后，通过此Observer通知给上层界面
			videoCallOutObserver.update(null, 0);//缺省参数=0
		}
		else
		{
			// Without an observer the rejection is only logged.
			Log.d(TAG, "收到了来自"+uid+"的同意视频聊天请求，但videoCallOutObserver==null，无法进入视频聊天!");
		}
	}

	/**
	 * 收到了MT17指令回调里，处理实时视频聊天请求时的事件处理方法。
	 * 
	 * @param back_dataContent 聊天对方的信息（JSON字符串）
	 * @param viodeoChatRequestObserver 收到视频邀请通知时需要用的观察者
	 */
	public static void processMT17(Context context, String back_dataContent, Observer viodeoChatRequestObserver)
	{
		// Fetched up front because the fallback branch needs the friends list to label the
		// notification.
		IMClientManager imcm = MyApplication.getInstance2().getIMClientManager();
		
		// 从视频请求数据包中解析出请求方UID
		String friendUserUid = MessageHelper.pareseVideoAndVoiceRequest$Requestting_from$a(back_dataContent);
		
		// A null uid from the parser skips both the observer and the notification and is only
		// warned about.
		if(friendUserUid != null)
		{
			// 观察者不为null说明有相应的UI处于显示中
			if(viodeoChatRequestObserver != null)	
				// 通知上层收到了视频聊天请求
				viodeoChatRequestObserver.update(null, friendUserUid);
			else
			{
				// No observer means no matching screen is showing, so the friend is looked up only
				// to label a system notification.
				RosterElementEntity friendRee = imcm.getFriendsListProvider().getFriendInfoByUid2(friendUserUid);
				
				// The label is the nickname with remark when the uid is a known friend, otherwise
				// the literal text null followed by the uid in parentheses, for example uid 123
				// gives null(123).
				NotificationPromptHelper.showVoiceAndVideoRequestNotivication(context, friendUserUid, friendRee!=null?friendRee.getNickNameWithRemark():"null("+friendUserUid+")");
			}
		}
		else
			Log.w(TAG, "收到了好友的视频聊天请求，但传过来的UID="+friendUserUid+",这中间肯定出错了！");
	}

	/**
	 * 收到了MT18指令回调里，处理对方取消实时视频聊天邀请时的事件处理方法。
	 * 
	 * @param context 本context对象主要用于界面提示框
	 * @param back_dataContent 聊天对方的信息（JSON字符串）
	 * @param videoCallComeObserver 此observer主要用于对方取消邀请后的上层界面通知
	 */
	public static void processMT18(Context context, String back_dataContent, Observer videoCallComeObserver)
	{
		// 解析出发送方uid
		String friendUserUid = MessageHelper.pareseVideoAndVoiceRequest$Abort_from$a(back_dataContent);
		
		// Passes the sender uid to the observer; with no observer the cancel is only logged and no
		// notification is touched.
		if(videoCallComeObserver != null)
			videoCallComeObserver.update(null, friendUserUid);
		else
			Log.d(TAG, "收到了来自"+friendUserUid+"的取消视频聊天请求，但videoCallOutObserver==null，无法通知上层界面!");
	}

	/**
	 * 收到了MT35指令回调里，处理实时语音聊天“对方结束聊天”指令的事件处理方法。
	 * 
	 * @param context 本context对象主要用于界面提示框
	 * @param back_dataContent 聊天对方的信息（JSON字符串）
	 */
	public static void processMT35(Context context, String back_dataContent)
	{
		// 获取IM服务的回调Provider等
		IMClientManager imcm = MyApplication.getInstance2().getIMClientManager();		
		// 解析出聊天对方
		String friendUserUid = RealTimeVoiceMessageHelper.pareseRealTimeVoice$EndChatting_from$a(back_dataContent);
		// 找到当前正在进行聊天的视频（含音频）聊天界面
		IVideoActivity viva = imcm.getCurrentVideoChattingActivity();
		// 如果此时聊天窗口是打开状态时的操作
		if(viva != null)
		{
			// 提示一下：对方已结束聊天
			viva.showHint(context.getString(R.string.partnet_exit_talk), true);
			
			// 关闭它
			viva.finish();
		}
		// 此时聊天窗口是关闭状态则不做交互动作的操作
		else
		{
			// With no call screen open, the end of the real-time voice call is only logged.
			Log.d(TAG, "收到了来自"+friendUserUid+"的实时语音聊天：结束本次实时语音聊天指令.");
		}
	}
	
	/**
	 * 收到了MT34指令回调里，处理实时语音聊天请求时“对方拒绝”指令的事件处理方法。
	 * 
	 * @param context 本context对象主要用于界面提示框
	 * @param back_dataContent 聊天对方的信息（JSON字符串）
	 * @param realTimeVoiceCallOutObserver 当前是否正在实时语音聊天的邀请中，此observer主要用于对方拒绝后
	 * 的上层界面通知
	 */
	public static void processMT34(Context context, String back_dataContent, Observer realTimeVoiceCallOutObserver)
	{
		// 解析被邀者的uid
		String uid = RealTimeVoiceMessageHelper.pareseRealTimeVoiceRequest$Reject_to$a(back_dataContent);
		// As in MT20, the rejection is delivered to the observer with a null source and the
		// argument 0.
		if(realTimeVoiceCallOutObserver != null)
		{
			// 底层收到实时语音通话请求的拒绝后，通过此Observer通知给上层界面
			realTimeVoiceCallOutObserver.update(null, 0);//缺省参数=0
		}
		else
		{
			// Without an observer the voice-call rejection is only logged.
			Log.d(TAG, "收到了来自"+uid+"的同意实时语音聊天请求，但realTimeVoiceCallOutObserver==null，无法进入实时语音聊天!");
		}
	}

	/**
	 * 收到了MT31指令回调里，处理实时语音聊天请求时的事件处理方法。
	 * 
	 * @param context 本context对象主要用于界面提示框
	 * @param back_dataContent 聊天对方的信息（JSON字符串）
	 * @param realTimeVoiceChatRequestObserver 收到实时语音邀请通知时需要用的观察者
	 * @param realTimeVoiceChatRequestForNotIntChatUIObserver 不在聊天界面时收到实时语音邀请通知需要用的观察者
	 */
	public static void processMT31(Context context, String back_dataContent, Observer realTimeVoiceChatRequestObserver, Observer realTimeVoiceChatRequestForNotIntChatUIObserver)
	{	
		// Needed only in the last fallback, to label the notification from the friends list.
		IMClientManager imcm = MyApplication.getInstance2().getIMClientManager();
		
		// 从实时语音请求数据包中解析出请求方UID
		String friendUserUid = RealTimeVoiceMessageHelper.pareseRealTimeVoiceRequest$Requestting_from$a(back_dataContent);
		
		// The handling goes in order: the in-chat observer first, then the observer for when no
		// chat screen is open, and only when both are null a system notification; a null uid only
		// logs a warning.
		if(friendUserUid != null)
		{
			// 观察者不为null说明有相应的UI处于显示中
			if(realTimeVoiceChatRequestObserver != null)	
				// 通知上层收到了实时语音聊天请求
				realTimeVoiceChatRequestObserver.update(null, friendUserUid);
			else if(realTimeVoiceChatRequestForNotIntChatUIObserver != null)
				realTimeVoiceChatRequestForNotIntChatUIObserver.update(null, friendUserUid);
			else
			{
				// Friend lookup used only to build the notification label.
				RosterElementEntity friendRee = imcm.getFriendsListProvider().getFriendInfoByUid2(friendUserUid);
								
				// Same labeling rule as MT17: nickname with remark for a known friend, otherwise
				// null followed by the uid in parentheses.
				NotificationPromptHelper.showRealTimeVoiceRequestNotivication(context, friendUserUid, friendRee!=null?friendRee.getNickNameWithRemark():"null("+friendUserUid+")");
			}
		}
		else
			Log.w(TAG, "收到了好友的实时语音聊天请求，但传过来的UID="+friendUserUid+",这中间肯定出错了！");
	}

	/**
	 * 收到了MT32指令回调里，处理对方取消实时语音聊天邀请时的事件处理方法。
	 * 
	 * @param context 本context对象主要用于界面提示框
	 * @param back_dataContent 聊天对方的信息（JSON字符串）
	 * @param realTimeVoiceCallComeObserver 此observer主要用于对方取消邀请后的上层界面通知
	 */
	public static void processMT32(Context context, String back_dataContent, Observer realTimeVoiceCallComeObserver)
	{
		// 解析出发送方uid
		String friendUserUid = RealTimeVoiceMessageHelper.pareseRealTimeVoiceRequest$Abort_from$a(back_dataContent);
		
		// Passes the sender uid to the observer; otherwise the cancel is only logged.
		if(realTimeVoiceCallComeObserver != null)
			realTimeVoiceCallComeObserver.update(null, friendUserUid);
		else
			Log.d(TAG, "收到了来自"+friendUserUid+"的取消实时语音聊天请求，但realTimeVoiceCallComeObserver==null，无法通知上层界面!");
	}

	/**
	 * Handles an incoming one-to-one chat message: messages from senders in the friends list are
	 * stored, and gift messages also trigger an asynchronous gift-package update that ends by
	 * calling the two gift observers.
	 */
	public static void processMT03(Context context, String fromUid, String fingerPrintOfProtocal, String back_dataContent, Observer receivedGiftObserverForGiftToolsUI, Observer receivedGiftObserverForCommonUI)
	{
		// 从好友列表里查询消息发送者
		RosterElementEntity ree = MyApplication.getInstance2().getIMClientManager().getFriendsListProvider().getFriendInfoByUid2(fromUid);
		// The history helper takes the sender's RosterElementEntity, so messages from senders
		// outside the friends list are logged and dropped.
		if(ree != null)
		{
			// 解析消息内容
			MsgBodyRoot tm = MsgBodyRoot.parseFromSender(back_dataContent);
			// 消息类型3为礼物消息
			if(tm != null && tm.getTy() == 3)
			{
				// 礼物标识
				String giftIdent = tm.getM();
				
				// 聊天数据本地化存储
				ChatDataHelper.addChatMessageData_incoming(context, fingerPrintOfProtocal, ree, back_dataContent, 0L, true, true);
					
				// 收到礼物后需要更新用户包中的礼物列表
				processMT03_OF_CHATTING_MESSAGE_ofGiftExtra(context, giftIdent, receivedGiftObserverForGiftToolsUI, receivedGiftObserverForCommonUI);
			}
			else
			{
				// 聊天数据本地化存储
				ChatDataHelper.addChatMessageData_incoming(context, fingerPrintOfProtocal, ree, back_dataContent, 0L, true, true);
			}
		}
		else
			Log.w(TAG, "来自userid="+fromUid+"的一对一聊天消息虽收到，但此此人不在好友列表中，本条消息处将被忽略！");
		
	}
	
	/**
	 * 收到礼物消息后，更新用户礼物包并通知上层界面。
	 */
	private static void processMT03_OF_CHATTING_MESSAGE_ofGiftExtra(Context context, String giftIdent, Observer receivedGiftObserverForGiftToolsUI, Observer receivedGiftObserverForCommonUI)
	{
		// 加载用户的礼物数据
		GiftInPackageMeta gim = GiftsProvider.getIntance().getGiftInPackageMeta(false, context);
		
		// 【1】用户礼物包尚未加载过：先加载，加载完成后再通知UI
		if(!gim.isHasLoaded())
		{
			// Package not loaded yet: the task loads it, and this callback then forwards the gift
			// id and the loaded package to the observers. receivedNewGift is not called in this
			// branch, so the observers get the package as loaded.
			Observer afterSucessObs = (o, arg) ->
			{
				// Each observer is optional; both receive the same two-element array holding the
				// gift identifier and the package meta, with the task's source passed through as
				// o.
				if(receivedGiftObserverForGiftToolsUI != null)
					receivedGiftObserverForGiftToolsUI.update(o, new Object[] {giftIdent, gim});
				
				// Second optional observer, given the same payload as the first.
				if(receivedGiftObserverForCommonUI != null)
					receivedGiftObserverForCommonUI.update(o, new Object[] {giftIdent, gim});
			};
			// The task is handed the package meta to fill plus the callback; progress display is
			// switched off, so nothing is shown while it loads.
			new GiftsProvider.LoadGiftInPackageMetaAsyncTask(context).setShowProgress(false).execute(gim, afterSucessObs);
		}
		// 【2】用户礼物包已加载过：取得礼物列表后把此礼物加进去
		else
		{
			// Package already loaded: the gift catalog is loaded so the identifier from the
			// message can be turned into a Gift before it is added to the package.
			Observer afterSucessObs = (o, arg) -> {
				// The callback argument is cast to GiftsMeta, so this callback must only be given
				// to a task that delivers the catalog as its argument.
				GiftsMeta gm = (GiftsMeta)arg;
				// 根据消息中携带的礼物标识从列表里取出对应的礼物描述
				Gift g = gm.getGift(giftIdent);
				// 把此礼物加入到用户包中
				gim.receivedNewGift(g);
				
				// Observers are notified only after receivedNewGift, so they see the package with
				// the new gift included.
				if(receivedGiftObserverForGiftToolsUI != null)
					receivedGiftObserverForGiftToolsUI.update(o, new Object[] {giftIdent, gim});
				
				// Second optional observer, given the same gift id and updated package.
				if(receivedGiftObserverForCommonUI != null)
					receivedGiftObserverForCommonUI.update(o, new Object[] {giftIdent, gim});
			};
			
			// The catalog instance from getGiftsMeta(false) is passed to the task together with
			// the callback that adds the gift and then notifies the observers.
			new GiftsProvider.LoadGiftsMetaAsyncTask(context).setShowProgress(false).execute(GiftsProvider.getIntance().getGiftsMeta(false), afterSucessObs);
		}
	}
}
