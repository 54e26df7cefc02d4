/*
 * Stores temporary-chat messages locally and, for incoming ones, updates the message list, prompt
 * sound, notification and unread count. The incoming path branches on the message type. Type 91
 * goes to the shared revoke handling and only refreshes the message-list entry. Every other type
 * is converted to a Message, tagged with its fingerprint and stored, and then drives the sound,
 * notification and unread logic. The outgoing path only stores the given entity under the peer's
 * uid.
 */
package com.renvovan.rainbowchat.logic.chat_guest.utils;

import android.content.Context;
import android.util.Log;

import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.im.dto.MsgBody4Guest;
import com.renvovan.rainbowchat.logic.chat_friend.utils.ChatDataHelper;
import com.renvovan.rainbowchat.logic.chat_root.model.Message;
import com.renvovan.rainbowchat.logic.chat_root.model.MessageExt;
import com.renvovan.rainbowchat.utils.NotificationPromptHelper;
import com.renvovan.rainbowchat.utils.PreferencesToolkits;
import com.renvovan.rainbowchat.utils.PromtHelper;
import com.renvovan.rainbowchat.utils.ToolKits;

/**
 * 临时聊天的本地存储数据逻辑处理工具类。主要是增加聊天消息的辅助处理。
 *
 */
public class TChatDataHelper
{
	private static final String TAG = TChatDataHelper.class.getSimpleName();

	/**
	 * 添加一条收到的临时聊天信息到本地存储中（消息撤回指令则直接处理撤回逻辑）。
	 *
	 * @param context 上下文对象
	 * @param fingerPrint 消息的指纹（唯一ID）
	 * @param tcmd 收到的临时聊天的消息体对象（包括：消息类型、发送者uid、昵称、消息内容等信息）
	 * @param time 消息的时间戳（13位毫秒），小于等于0时使用当前时间
	 * @param showNotification 是否显示通知栏通知
	 * @param playPromtAudio 是否播放滴滴的提示声音
	 */
	public static void addChatMessageData_incoming(Context context, String fingerPrint, MsgBody4Guest tcmd, long time, boolean showNotification, boolean playPromtAudio)
	{
		// 消息类型
		int msgType = tcmd.getTy();
		// 消息撤回指令
		if(msgType == 91)
		{
			// Type 91 is the revoke command: its content is the revoke payload, which is handed on
			// below together with the sender uid, and no new chat message is stored in this
			// branch.
			Log.i(TAG, "【这是消息撤回指令，马上处理撤回逻辑】 ==> msgType="+msgType+"，fingerPrint = "+fingerPrint + "，messageContent="+tcmd.getM());
			// Reuses the friend-chat helper's revoke routine, so temp and friend chats share one
			// revoke implementation; the message-list entry below then adds 0, so a revoke never
			// raises the unread count.
			ChatDataHelper.processRevokeMessage_incoming(1, fingerPrint, tcmd.getF(), tcmd.getM());
			// 将此条消息添加到“消息列表”界面中
			MyApplication.getInstance(context).getIMClientManager().getAlarmsProvider().addATempChatMsgAlarm(context
					, tcmd.getTy(), tcmd.getF(), tcmd.getNickName(), tcmd.getM(), time, 0);
		}
		else
		{
			// 把收到的服务器转发的临时聊天数据存入本地 即“本地盒子”
			Message cme = MessageExt.prepareChatMessageData_incoming(tcmd.getF(), tcmd.getNickName(), tcmd.getM(), context,
					time <= 0 ? ToolKits.getTimeStamp(): time, tcmd.getTy());
			// When prepareChatMessageData_incoming returns null nothing is stored, but the sound,
			// notification and message-list steps below still run.
			if(cme!=null)
			{
				// 设置数据包指纹（可用于消息撤回、消息送达等跟服务器互动时用途）
				cme.setFingerPrintOfProtocal(fingerPrint);
				//增加一条新聊天信息到本地存储中
				MyApplication.getInstance(context).getIMClientManager().getMessagesProvider().putMessage(context, tcmd.getF(), cme);
			}

			// 收到消息是否播放提示音
			if (playPromtAudio
					&& PreferencesToolkits.isChatMsgToneOpen(context, tcmd.getF())){
				// 播放消息“滴”一声的提示音
				PromtHelper.messagePromt(context);
			}

			// 当前接收到的消息如果发送者正
			// 好是当前chatting页面的用户，则
			// 消息被视为当前已读了，则不增加
			// “未读数”了
			int flagNumToAdd = 0;
			// 不是当前正在聊天的用户的聊天消息
			if(MyApplication.getInstance(context).getIMClientManager().getCurrentFrontTempChattingUserUID() == null
					|| !MyApplication.getInstance(context).getIMClientManager().getCurrentFrontTempChattingUserUID().equals(tcmd.getF()) )
			{
				// 未读消息数在原有基础上+1
				flagNumToAdd = 1;

				// 是否在通知栏显示有消息到来的提示通知
				if (showNotification
						&& PreferencesToolkits.isChatMsgToneOpen(context, tcmd.getF())){
					// A notification appears only when the sender is not the open temp-chat peer,
					// showNotification is true and that sender's tone preference is on, the same
					// preference that gates the sound. Example: a message from A while chatting
					// with A gives flagNumToAdd 0 and no notification; from B it gives 1 and a
					// notification.
					NotificationPromptHelper.showATempChatMsgNotivication(context, tcmd.getTy(), tcmd.getM(), tcmd.getF(), tcmd.getNickName());
				}
			}

			// 将此条消息添加到“消息列表”界面中
			MyApplication.getInstance(context).getIMClientManager().getAlarmsProvider().addATempChatMsgAlarm(context
					, tcmd.getTy(), tcmd.getF(), tcmd.getNickName(), tcmd.getM(), time, flagNumToAdd);
		}
	}

	/**
	 * 添加一条发出的临时聊天信息到本地存储中。
	 *
	 * @param context 上下文对象
	 * @param friendUid 对方的用户uid
	 * @param entity 要保存的聊天消息DTO对象
	 *
	 * @return 传入的聊天消息对象
	 */
	public static Message addChatMessageData_outgoing(Context context, String friendUid, Message entity)
	{
		//增加一条新聊天信息到本地存储中
		MyApplication.getInstance(context).getIMClientManager().getMessagesProvider().putMessage(context, friendUid, entity);

		// Returns the very instance it stored, so the caller keeps working with the stored object.
		return entity;
	}
}
