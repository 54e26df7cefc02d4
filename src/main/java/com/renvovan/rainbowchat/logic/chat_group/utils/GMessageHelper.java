/*
 * Sends group chat messages of several kinds and parses group-related JSON pushed by the server
 * into DTOs with Gson. Each public send method wraps the caller's optional observer in its own
 * success observer. It then hands a numeric message type, a content string and a fingerprint to
 * sendMessageAsync. That method checks the content and the sender's group membership, then runs
 * the network send in an AsyncTask; a result code of 0 fires the success observer and, outside the
 * world channel, records a local alarm. The send chain builds a MsgBody4Group carrying the local
 * user's uid and group nickname, serializes it and passes it to SendDataHelper with protocol type
 * 44.
 */
package com.renvovan.rainbowchat.logic.chat_group.utils;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.eva.android.widget.WidgetUtils;
import com.google.gson.Gson;
import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.cache.AlarmsProvider;
import com.renvovan.rainbowchat.cache.GroupsProvider;
import com.renvovan.rainbowchat.http.logic.dto.GroupEntity;
import com.renvovan.rainbowchat.im.dto.CMDBody4GroupNameChangedNotification;
import com.renvovan.rainbowchat.im.dto.CMDBody4MyselfBeInvitedGroupResponse;
import com.renvovan.rainbowchat.im.dto.MsgBody4Group;
import com.renvovan.rainbowchat.im.dto.RevokedMeta;
import com.renvovan.rainbowchat.logic.chat_root.model.ContactMeta;
import com.renvovan.rainbowchat.logic.chat_root.model.FileMeta;
import com.renvovan.rainbowchat.logic.chat_root.model.LocationMeta;
import com.renvovan.rainbowchat.logic.chat_root.model.MessageExt;
import com.renvovan.rainbowchat.network.im.SendDataHelper;

import java.util.Observable;
import java.util.Observer;

import net.x52im.mobileimsdk.server.protocal.Protocal;

/**
 * 群聊聊天消息或命令发送处理类.
 * 
 */
public class GMessageHelper
{
	/**
	 * Log tag used by sendMessageAsync and its AsyncTask callbacks.
	 */
	private final static String TAG = GMessageHelper.class.getSimpleName();
	
	/**
	 * 解析服务器收发的来的服务端聊天消息.
	 *
	 * @param originalMsg 服务器发过来的数据
	 * @return
	 * @see MsgBody4Group
	 */
	public static MsgBody4Group parseGroupChatMsg_SERVER$TO$B_Message(String originalMsg)
	{
		// The raw payload is echoed to standard output before parsing, and a new Gson instance is
		// built on every call.
		System.out.println("!!!!!!收到服务端发过来的群聊聊天信息："+originalMsg);

		Gson gson = new Gson();
		// Gson returns null for null or empty input and throws JsonSyntaxException for malformed
		// JSON, so callers must handle both a null result and an exception.
		return gson.fromJson(originalMsg, MsgBody4Group.class);
	}

	/**
	 * 解析服务器收发过来的群指令—>自己被拉入某群
	 *
	 * @param originalMsg 服务器发过来的数据
	 * @return
	 * @see CMDBody4MyselfBeInvitedGroupResponse
	 */
	public static CMDBody4MyselfBeInvitedGroupResponse parseResponse4GroupSysCMD4MyselfBeInvited(String originalMsg)
	{
		// Same pattern as the chat-message parser, but the JSON is mapped onto the invitation
		// command body.
		System.out.println("!!!!!!收到服务端发过来的群聊指令be_invited："+originalMsg);

		Gson gson = new Gson();
		return gson.fromJson(originalMsg, CMDBody4MyselfBeInvitedGroupResponse.class);
	}

	/**
	 * 解析服务器收发过来的群指令—>群名称有改变
	 *
	 * @param originalMsg 服务器发过来的数据
	 * @return
	 * @see CMDBody4GroupNameChangedNotification
	 */
	public static CMDBody4GroupNameChangedNotification parseResponse4GroupSysCMD4GroupNameChanged(String originalMsg)
	{
		// Same pattern again, mapped onto the group-name-changed notification body.
		System.out.println("!!!!!!收到服务端发过来的群聊指令gname_changed："+originalMsg);

		Gson gson = new Gson();
		return gson.fromJson(originalMsg, CMDBody4GroupNameChangedNotification.class);
	}


	/**
	 * 发送聊天信息的业务实现.
	 *
	 * @param activity 用于获得context
	 * @param toGid 信息接收方（此处为群聊id，即gid）
	 * @param message 消息内容
	 * @param sucessObsExtra 消息发送成功后的回调obs
	 */
	public static void sendPlainTextMessageAsync(final Activity activity, final String toGid, final String message, final Observer sucessObsExtra) {
		// 生成此消息包的指纹码（唯一ID）
		final String fingerPring = Protocal.genFingerPrint();
		// Runs only after a send returned code 0. It first appends the outgoing text entity, built
		// with the same fingerprint as the packet, to local chat data. It then calls the caller's
		// observer with null arguments, so a listener sees the local list already updated.
		Observer sendSucessObs = new Observer() {
			@Override
			public void update(Observable o, Object arg){
				// 本地更新聊天界面数据
				GChatDataHelper.addChatMessageData_outgoing(activity, toGid
						, MessageExt.createChatMsgEntity_OUTGO_TEXT(message, fingerPring));

				//notify listener
				if (sucessObsExtra != null)
					sucessObsExtra.update(null, null);
			}
		};

		// The plain-text sender passes type 0. An empty message makes sendMessageAsync return
		// silently, so neither observer fires.
		sendMessageAsync(activity, toGid, 0, message, fingerPring, sendSucessObs);
	}

	/**
	 * 发送图片消息包.
	 *
	 * @param activity
	 * @param toGid
	 * @param imageFilePath
	 */
	public static void sendImageMessageAsync(final Activity activity, final String toGid
			, final String imageFilePath, final String fingerPring, final Observer sucessObsExtra)
	{
		// Unlike the text path, success adds no local chat entry and only notifies the caller's
		// observer; the fingerprint is supplied by the caller rather than generated here.
		Observer sendSucessObs = new Observer() {
			@Override
			public void update(Observable o, Object arg){
				//notify listener
				if (sucessObsExtra != null)
					sucessObsExtra.update(null, null);
			}
		};

		// Type 1; the content sent is the image file path string itself.
		sendMessageAsync(activity, toGid, 1, imageFilePath, fingerPring, sendSucessObs);
	}

	/**
	 * @param activity
	 * @param toGid
	 * @param imageFilePath
	 */
	public static void sendVoiceMessageAsync(final Activity activity, final String toGid
			, final String imageFilePath, final String fingerPring, final Observer sucessObsExtra)
	{
		// Same shape as the image sender, with type 2; the parameter named imageFilePath carries
		// this sender's content string.
		Observer sendSucessObs = new Observer() {
			@Override
			public void update(Observable o, Object arg){
				//notify listener
				if (sucessObsExtra != null)
					sucessObsExtra.update(null, null);
			}
		};

		sendMessageAsync(activity, toGid, 2, imageFilePath, fingerPring, sendSucessObs);
	}

	/**
	 * @param activity
	 * @param toGid
	 * @param content
	 * @param fingerPring
	 * @param sucessObsExtra
	 */
	public static void sendFileMessageAsync(final Activity activity, final String toGid
			, final FileMeta content, final String fingerPring, final Observer sucessObsExtra) {

		// The FileMeta is serialized to JSON and sent as type 5; success notifies only the
		// caller's observer.
		Observer sendSucessObs = new Observer() {
			@Override
			public void update(Observable o, Object arg){
				//notify listener
				if (sucessObsExtra != null)
					sucessObsExtra.update(null, null);
			}
		};

		sendMessageAsync(activity, toGid, 5, new Gson().toJson(content), fingerPring, sendSucessObs);
	}

	/**
	 * @param activity
	 * @param toGid
	 * @param content
	 * @param fingerPring
	 * @param sucessObsExtra
	 */
	public static void sendShortVideoMessageAsync(final Activity activity, final String toGid
			, final FileMeta content, final String fingerPring, final Observer sucessObsExtra) {

		// Identical to the file sender apart from type 6.
		Observer sendSucessObs = new Observer() {
			@Override
			public void update(Observable o, Object arg){
				//notify listener
				if (sucessObsExtra != null)
					sucessObsExtra.update(null, null);
			}
		};

		sendMessageAsync(activity, toGid, 6, new Gson().toJson(content), fingerPring, sendSucessObs);
	}

	/**
	 * @param activity
	 * @param toGid
	 * @param content
	 * @param sucessObsExtra
	 */
	public static void sendContactMessageAsync(final Activity activity, final String toGid
			, final ContactMeta content, final Observer sucessObsExtra) {

		// The fingerprint is generated before the lambda is built so that the local contact entity
		// and the packet share it. On success the outgoing entity is appended first, then the
		// caller is notified.
		final String fp = Protocal.genFingerPrint();
		Observer sendSucessObs = (o, arg) -> {
			// 本地更新聊天界面数据
			GChatDataHelper.addChatMessageData_outgoing(activity, toGid
					, MessageExt.createChatMsgEntity_OUTGO_CONTACT(content, fp));

			//notify listener
			if (sucessObsExtra != null)
				sucessObsExtra.update(null, null);
		};

		// Type 7, with the ContactMeta serialized to JSON as the content.
		sendMessageAsync(activity, toGid, 7, new Gson().toJson(content), fp, sendSucessObs);
	}

	/**
	 * @param activity
	 * @param toGid
	 * @param content
	 * @param sucessObsExtra
	 */
	public static void sendLocationMessageAsync(final Activity activity, final String toGid
			, final LocationMeta content, final Observer sucessObsExtra) {

		// As with contacts, one fingerprint is shared by the local location entity and the type-8
		// packet.
		final String fp = Protocal.genFingerPrint();
		Observer sendSucessObs = new Observer() {
			@Override
			public void update(Observable o, Object arg){
				// 本地更新聊天界面数据
				GChatDataHelper.addChatMessageData_outgoing(activity, toGid
						, MessageExt.createChatMsgEntity_OUTGO_LOCATION(content, fp));

				//notify listener
				if (sucessObsExtra != null)
					sucessObsExtra.update(null, null);
			}
		};

		sendMessageAsync(activity, toGid, 8, new Gson().toJson(content), fp, sendSucessObs);
	}

	/**
	 * 撤回自己之前发出的聊天消息.
	 *
	 * @param activity
	 * @param fpOfWantRevokeMsg 要撤回的指纹id
	 * @param toGid
	 * @param content
	 * @param sucessObsExtra
	 */
	public static void sendRevokeMessageAsync(final Activity activity, final String fpOfWantRevokeMsg, final String toGid
			, final RevokedMeta content, final Observer sucessObsExtra) {

		// The packet reuses the fingerprint of the message being revoked instead of a new one. It
		// carries the RevokedMeta as JSON with type 91, and success only notifies the caller.
		Observer sendSucessObs = new Observer() {
			@Override
			public void update(Observable o, Object arg){
				//notify listener
				if (sucessObsExtra != null)
					sucessObsExtra.update(null, null);
			}
		};

		sendMessageAsync(activity, toGid, 91, new Gson().toJson(content), fpOfWantRevokeMsg, sendSucessObs);
	}

	/**
	 * 异步发送业务消息处理方法.
	 * @param activity
	 * @param toGid
	 * @param messageType
	 * @param message
	 * @param fingerPring
	 * @param sucessObs
	 */
	private static void sendMessageAsync(final Activity activity, final String toGid
			, final int messageType, final String message, final String fingerPring, final Observer sucessObs) {
		// Null or empty content ends the send silently: there is no toast, no network call and no
		// observer callback.
		if(message == null || message.length() <= 0)
			return;

		// The lookup happens on the calling thread before the task starts. For the world channel
		// the result may be null, which is tolerated because the alarm step below is skipped for
		// that channel.
		final GroupEntity currentChattingGe = MyApplication.getInstance(activity).getIMClientManager()
				.getGroupsProvider().getGroupInfoByGid(toGid);
		Log.i(TAG, "$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$toGid="+toGid+", GroupEntity.isWorldChat(toGid)="+GroupEntity.isWorldChat(toGid));
		if(!GroupEntity.isWorldChat(toGid) && currentChattingGe == null)  // 非世界频道（即非广播功能）但 currentChattingGe为null，那只能是说明，该用户的从属群
		{														                    // 已经被剔除就回了
			WidgetUtils.showToastLong(activity, "您已不在该群组中，无法发送消息哦！", WidgetUtils.ToastType.WARN);
			return;
		}

		// 开启线程异步运行，不阻塞主线程
		new AsyncTask<Object, Integer, Integer>()
		{
			// Filled from the execute argument in doInBackground and read in onPostExecute; it is
			// the same observer handed to sendMessageAsync.
			private Observer sucessObs = null;

			@Override
			protected Integer doInBackground(Object... params)
			{
				// Every public sender in this class passes a non-null observer, so params[0] is
				// normally set.
				if (params != null)
					this.sucessObs = (Observer) params[0];

				// 调用SDK发送群聊消息
				return sendChatMessage(activity, messageType, toGid, message, fingerPring);
			}

			@Override
			protected void onPostExecute(Integer code)
			{
				// Only code 0 counts as success. For a text message to a normal group, the order
				// is: local outgoing entry, caller observer, then an alarm using the group name
				// looked up before sending.
				if(code == 0)
				{
					//notify listener
					if (sucessObs != null)
						sucessObs.update(null, null);

					// 非世界频道聊天消息才生成一个alarm消息通知
					if(!GroupEntity.isWorldChat(toGid)) {
						// currentChattingGe is non-null here because the membership check returned
						// early for any non-world gid without a group.
						AlarmsProvider.addAGroupChatMsgAlarmForLocal(
								activity, messageType, toGid,
								currentChattingGe.getG_name(), message);
					}
				}
				else
				{
					// Any non-zero code is logged and shown as a generic error toast. No observer
					// is called, so no local entry is added for text, contact or location
					// messages.
					Log.e(TAG, "网络发送数据失败，错误码：code="+code);

					WidgetUtils.showToast(activity, activity.getString(R.string.chat_message_send_error)
							, WidgetUtils.ToastType.ERROR);
				}
			}

		}.execute(sucessObs);
	}

	/**
	 * 调用SDK发新聊天信息
	 *
	 * @param context
	 * @param messageType
	 * @param toGid
	 * @param message
	 * @return
	 */
	private static int sendChatMessage(final Context context, final int messageType, final String toGid
			, final String message, final String fingerPring)
	{
		// QoS is always requested by passing true.
		int code = sendBBSChatMsg_A$TO$SERVER_Message(context, messageType, toGid, message, true, fingerPring);
		return code;
	}

	/**
	 *  服务器排转消息.
	 * @param context
	 * @param messageType
	 * @param to_user_id
	 * @param message
	 * @param QoS
	 * @return
	 */
	private static int sendBBSChatMsg_A$TO$SERVER_Message(Context context,int messageType, String to_user_id, String message, boolean QoS, String fingerPring)
	{
		// Builds the group message body from the local uid, this user's nickname in the group, the
		// gid, the content and the fingerprint, then serializes it for sending.
		return sendBBSChatMsg_A$TO$SERVER_Message(context, constructGroupChatMsgBodyForSend(context, fingerPring, messageType, to_user_id, message), QoS, fingerPring);
	}

	/**
	 *  服务器排转消息.
	 * @param context
	 * @param tcmd
	 * @param QoS
	 * @return
	 */
	private static int sendBBSChatMsg_A$TO$SERVER_Message(Context context,MsgBody4Group tcmd, boolean QoS, String fingerPring)
	{
		// 44：群聊消息的协议类型
		return sendMessage(context, new Gson().toJson(tcmd), QoS, fingerPring, 44);
	}

	/**
	 *  转发信息接口.
	 *
	 * @param context
	 * @param message
	 * @param QoS
	 * @param typeu
	 * @return
	 */
	private static int sendMessage(Context context, String message, boolean QoS, String fingerPring, int typeu)
	{
		// 通过SendDataHelper发给服务端（接收方为"0"）
		return SendDataHelper.sendMessageImpl(context, "0", message, QoS, fingerPring, typeu);
	}


	/**
	 * 服务器排转发送方构造聊天数据包.
	 *
	 * @param context
	 * @param parentFp
	 * @param messageType
	 * @param toGid
	 * @param message
	 * @return
	 */
	private static MsgBody4Group constructGroupChatMsgBodyForSend(Context context, String parentFp, int messageType, String toGid, String message)
	{
		// 将数据封装成发送格式
		return MsgBody4Group.constructGroupChatMsgBody(messageType
				, MyApplication.getInstance(context).getIMClientManager().getLocalUserInfo().getUser_uid()
				, GroupsProvider.getMyNickNameInGroupEx(context, toGid)
				, toGid, message
				, parentFp);
	}
}
