package com.renvovan.rainbowchat.logic.chat_friend.utils;

import android.content.Context;
import android.util.Log;

import com.renvovan.rainbowchat.IMClientManager;
import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.http.logic.dto.RosterElementEntity;
import com.renvovan.rainbowchat.im.dto.MsgBodyRoot;
import com.renvovan.rainbowchat.im.dto.RevokedMeta;
import com.renvovan.rainbowchat.logic.chat_root.impl.MessageRevokingManager;
import com.renvovan.rainbowchat.logic.chat_root.model.Message;
import com.renvovan.rainbowchat.logic.chat_root.model.MessageExt;
import com.renvovan.rainbowchat.utils.NotificationPromptHelper;
import com.renvovan.rainbowchat.utils.PreferencesToolkits;
import com.renvovan.rainbowchat.utils.PromtHelper;

/**
 * 聊天数据管理辅助类.
 *
 */
public class ChatDataHelper
{
	private final static String TAG = ChatDataHelper.class.getSimpleName();
	
	/**
	 * 保存接收到的双方聊天的消息内容
	 *
	 * @param context
	 * @param fingerPrint 消息指纹
	 * @param ree 聊天对方的RosterElementEntity对象
	 * @param jsonStrOfTextMessage 聊天消息内容json字符串
	 * @param time
	 * @param playPromtAudio
	 * @param showNotification
	 */
	public static void addChatMessageData_incoming(Context context, String fingerPrint, RosterElementEntity ree, String jsonStrOfTextMessage, long time, boolean playPromtAudio, boolean showNotification)
	{
		// Splits the sender's JSON into content and type, then delegates to the typed overload.
		MsgBodyRoot tm = MsgBodyRoot.parseFromSender(jsonStrOfTextMessage);
		addChatMessageData_incoming(context, fingerPrint, ree, tm.getM(),time, playPromtAudio, showNotification, tm.getTy());
	}
	
	public static void addChatMessageData_incoming(Context context, String fingerPrint, RosterElementEntity ree, String messageContent, long time, boolean playPromtAudio, boolean showNotification, int msgType)
	{
		IMClientManager imc = MyApplication.getInstance2().getIMClientManager();

		// * 特殊指令：如果是 [ 撤回 指令 ]（msgType为91），则这里立即进行撤回处理
		if(msgType == 91)
		{
			// Type 91 is a revoke command. It is applied to the earlier message and is never
			// stored as a chat message, with no tone or notification.
			Log.i(TAG, "【这是消息撤回指令，马上处理撤回逻辑】 ==> msgType="+msgType+"，fingerPrint = "+fingerPrint+"，messageContent="+messageContent);


			// * 撤回处理（chatType为0：单聊）
			processRevokeMessage_incoming(0, fingerPrint, ree.getUser_uid(), messageContent);


			// * 撤回指令只更新消息提醒的预览内容，不累加未读数
			String messageContentForShow = MessageExt.parseMessageContentPreview(context, messageContent, msgType);
			// The count added is 0, so only the preview changes and the unread number stays the
			// same.
			imc.getAlarmsProvider().addChatMessageAlarm(
					context
					, ree.getUser_uid()
					, ree.getNickNameWithRemark()
					, messageContentForShow
					, 0);
		}
		else
		{
			// 只要聊天对方不为空，就将收到的消息放入内存数据中
			if(ree != null)
			{			
				Message cme = MessageExt.prepareChatMessageData_incoming(ree.getUser_uid(),
						ree.getNickNameWithRemark(), messageContent, context, time, msgType);
				// The fingerprint is kept so a later revoke can find this message through
				// findMessageByFingerPrint.
				cme.setFingerPrintOfProtocal(fingerPrint);
				imc.getMessagesProvider().putMessage(context, ree.getUser_uid(), cme);
			}
			
			// 提示音
			if(playPromtAudio && PreferencesToolkits.isChatMsgToneOpen(context, ree.getUser_uid()))
				PromtHelper.messagePromt(context);
			
			// Stays 0 while this friend's chat is in front; otherwise it becomes 1, so only unseen
			// messages raise the unread count.
			int flagNumToAdd = 0;

			// Computed once and shared by the notification and the alarm.
			String messageContentForShow = MessageExt.parseMessageContentPreview(context, messageContent, msgType);
			
            // * 只要当前不是在正与该好友聊天界面就累加未读数
            if(imc.getCurrentFrontChattingUserUID() == null || !imc.getCurrentFrontChattingUserUID().equals(ree.getUser_uid()))
            {
                // 未正在聊天的情况下加1，实现图标右上角显示未读数
                flagNumToAdd = 1;
                
            	// 若启用消息通知栏提示，则在此显示提示
                if(showNotification && PreferencesToolkits.isChatMsgToneOpen(context, ree.getUser_uid()))
                    NotificationPromptHelper.showRecievedFriendMessageNotivication(context,
                            ree.getUser_uid(), ree.getNickNameWithRemark(), messageContentForShow);
            }

			
			// 添加或更新消息提醒
			imc.getAlarmsProvider().addChatMessageAlarm(
					context
					, ree.getUser_uid()
					, ree.getNickNameWithRemark()
					, messageContentForShow
					, flagNumToAdd);
		}
	}
	
	/**
	 * Stores the sent message in memory under friendUid and returns the same entity for chaining.
	 */
	public static Message addChatMessageData_outgoing(Context context, String friendUid, Message entity)
	{
		IMClientManager imc = MyApplication.getInstance2().getIMClientManager();
		
		// 将发出的消息放入内存数据中
		imc.getMessagesProvider().putMessage(context, friendUid, entity);
		
		return entity;
	}

	/**
	 * 处理消息撤回指令，并真正执行撤回流程。
	 *
	 * @param chatType 消息的聊天类型：0、1为单聊，2为群聊
	 * @param fpForRevokeCMD 撤回指令自身的指纹
	 * @param fromId 撤回指令中的发送方id
	 * @param messageContent 撤回指令内容（RevokedMeta的json字符串）
	 */
	public static void processRevokeMessage_incoming(int chatType, String fpForRevokeCMD, String fromId, String messageContent)
	{
		IMClientManager imc = MyApplication.getInstance2().getIMClientManager();


		// If the content does not parse or has no target fingerprint, the message is only logged
		// and nothing is changed.
		RevokedMeta messageContentObj = RevokedMeta.fromJSON(messageContent);
		if(messageContentObj != null && messageContentObj.getFpForMessage() != null)
		{
			// The database is updated before the memory lookup, so the stored record is revoked
			// even when the message is not in memory.
			long row = MessageRevokingManager.updateSQLiteForMessage(chatType ,
					messageContentObj.getFpForMessage(), messageContentObj);
			Log.i(TAG, "【消息撤回】被撤回消息时，updateSQLiteForMessage完成，影响row="+row+"。(messageContentObj="+messageContentObj+"，fpForRevokeCmd="+fpForRevokeCMD+")");

			Message originalMessage = null;
			// Types 0 and 1 search one-to-one chat by fingerprint, and 2 searches group chat by
			// parent fingerprint. Any other type returns here, after the database update has
			// already been made.
			switch (chatType)
			{
				// 处理单聊消息
				case 0:
				case 1:
					originalMessage = imc.getMessagesProvider().findMessageByFingerPrint(fromId, messageContentObj.getFpForMessage());
					break;
				// 处理群聊消息
				case 2:
					originalMessage = imc.getGroupsMessagesProvider().findMessageByParentFingerPrint(fromId, messageContentObj.getFpForMessage());
					break;
				default:
					Log.w(TAG, "【消息撤回】未知的chatType="+chatType+", processRevokeMessage_incoming无法继续！");
					return;
			}

			if(originalMessage != null)
			{
				// Marks the in-memory message using both the revoke command's fingerprint and the
				// original message's fingerprint.
				boolean sucess = MessageRevokingManager.updateModelForMessage(messageContentObj, originalMessage , fpForRevokeCMD, messageContentObj.getFpForMessage());

				if(sucess)
					Log.i(TAG, "【消息撤回】被撤回消息时，updateModelForMessage成功了。(messageContentObj="+messageContentObj+"，fpForRevokeCmd="+fpForRevokeCMD+")");
				else
					Log.w(TAG, "【消息撤回】被撤回消息时，updateModelForMessage失败了！(messageContentObj="+messageContentObj+"，originalMessage="+originalMessage+"，fpForRevokeCmd="+fpForRevokeCMD+")");

			}
			else
			{
				Log.w(TAG, "【消息撤回】被撤回消息时，正准备updateModelForMessage，但数据为空，originalMessage=null");
			}
		}
		else
		{
			Log.w(TAG, "【消息撤回】被撤回消息时，正准备updateSQLiteForMessage等，但数据为空，messageContentObj="+messageContentObj);
		}
	}
}
