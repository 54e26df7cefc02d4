package com.renvovan.rainbowchat.logic.chat_root.impl;

import android.content.Context;
import android.util.Log;

import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.http.logic.dto.RosterElementEntity;
import com.renvovan.rainbowchat.im.dto.RevokedMeta;
import com.renvovan.rainbowchat.logic.chat_root.model.Message;
import com.renvovan.rainbowchat.sqlite.ChatHistoryTable;
import com.renvovan.rainbowchat.sqlite.GroupChatHistoryTable;
import com.renvovan.rainbowchat.sqlite.TableRoot;
import com.renvovan.rainbowchat.utils.BroadcastToolKits;

import java.util.concurrent.ConcurrentHashMap;

/**
 * 聊天消息撤回现场管理者.
 * <p>
 * A revoke started here waits for the QoS acknowledgement of its command packet (keyed by the
 * command's fingerprint). Once the server has it, the revoked message is rewritten in memory
 * and in SQLite as a type-91 record and the chat screens are told through a broadcast.
 */
public class MessageRevokingManager
{
	private final static String TAG = MessageRevokingManager.class.getSimpleName();

	/** 聊天类型：0 好友、1 临时、2 群聊 */
	private final static int CHAT_TYPE_GROUP = 2;

	/** key = 撤回指令的指纹码，value = 待撤回的消息 */
	private final ConcurrentHashMap<String, MessageBeRevoke> revokingMessages = new ConcurrentHashMap<>();

	/**
	 * 撤回开始：记录待撤回的消息，等撤回指令送达后再进行后续处理.
	 *
	 * @param fpForRevokeCMD 撤回指令的指纹码
	 * @param messageBeRevoke 待撤回的消息
	 */
	public void revokeStart(String fpForRevokeCMD, MessageBeRevoke messageBeRevoke)
	{
		if(fpForRevokeCMD != null && messageBeRevoke != null)
			revokingMessages.put(fpForRevokeCMD, messageBeRevoke);
	}

	/**
	 * 撤回指令已被服务端收到（QoS应答）时调用.
	 *
	 * @param fpForRevokeCMD 收到应答的数据包指纹码
	 * @return false when the fingerprint is not a pending revoke command
	 */
	public boolean revokeCmdBeRecieved(String fpForRevokeCMD)
	{
		MessageBeRevoke mbr = (fpForRevokeCMD == null ? null : revokingMessages.remove(fpForRevokeCMD));
		if(mbr == null)
			return false;

		Log.i(TAG, "【消息撤回】撤回指令(fp="+fpForRevokeCMD+")已送达，开始更新被撤回消息(fp="+mbr.getFpForMessage()+")！");

		long row = updateSQLiteForMessage(mbr.getChatType(), mbr.getFpForMessage(), mbr.getRevokedMeta());
		// This also tells the chat screen to hide its progress and refresh the list
		boolean ok = updateModelForMessage(mbr.getRevokedMeta(), mbr.getMessage(), fpForRevokeCMD, mbr.getFpForMessage());
		Log.i(TAG, "【消息撤回】updateSQLiteForMessage影响row="+row+"，updateModelForMessage="+ok);
		return true;
	}

	/**
	 * 清空所有撤回现场（注销时调用）.
	 */
	public void clear()
	{
		revokingMessages.clear();
	}

	/**
	 * 构造撤回操作者（即当前登录用户）的撤回元信息.
	 *
	 * @param fpForMessage 被撤回消息的指纹码（群聊时为parentFp）
	 * @param beUid 被撤回消息的发送者uid（撤回别人的消息时才需要，否则为null）
	 * @param beNickName 被撤回消息的发送者昵称（同上）
	 * @return null when nobody is logged in
	 */
	public static RevokedMeta constructRevokedMetaForOperator(String fpForMessage, String beUid, String beNickName)
	{
		MyApplication app = MyApplication.getInstance2();
		RosterElementEntity localRee = (app == null ? null : app.getIMClientManager().getLocalUserInfo());
		if(localRee == null)
		{
			Log.w(TAG, "【消息撤回】constructRevokedMetaForOperator时，localUserInfo==null！");
			return null;
		}

		RevokedMeta rm = new RevokedMeta(localRee.getUser_uid(), localRee.getNickname(), fpForMessage);
		rm.setBeUid(beUid);
		rm.setBeNickName(beNickName);
		return rm;
	}

	/**
	 * 将本地数据库中的被撤回消息更新为撤回记录（消息类型91）.
	 *
	 * @param chatType 0、1单聊（按消息指纹），2群聊（按parentFp）
	 * @param fpForMessage 被撤回消息的指纹码
	 * @param revokedMeta 撤回元信息
	 * @return the number of rows changed, or -1 when nothing could be done
	 */
	public static long updateSQLiteForMessage(int chatType, String fpForMessage, RevokedMeta revokedMeta)
	{
		MyApplication app = MyApplication.getInstance2();
		RosterElementEntity localRee = (app == null ? null : app.getIMClientManager().getLocalUserInfo());
		if(localRee == null || fpForMessage == null || revokedMeta == null)
			return -1;

		TableRoot table = null;
		try
		{
			if(chatType == CHAT_TYPE_GROUP)
			{
				GroupChatHistoryTable t = GroupChatHistoryTable.getInstance(app);
				table = t;
				t.open();
				return t.updateForRevoke(localRee.getUser_uid(), fpForMessage, revokedMeta);
			}
			else
			{
				ChatHistoryTable t = ChatHistoryTable.getInstance(app);
				table = t;
				t.open();
				return t.updateForRevoke(localRee.getUser_uid(), fpForMessage, revokedMeta);
			}
		}
		catch (Exception e)
		{
			Log.w(TAG, e);
			return -1;
		}
		finally
		{
			if(table != null)
			{
				try
				{
					table.close();
				}
				catch (Exception e)
				{
				}
			}
		}
	}

	/**
	 * 将内存中的被撤回消息更新为撤回记录：消息类型91，内容为撤回元信息的JSON；
	 * 然后广播revokeCMDRecieved，通知聊天界面（隐藏进度提示并）刷新列表.
	 *
	 * @return false when there is no message or no meta
	 */
	public static boolean updateModelForMessage(RevokedMeta revokedMeta, Message originalMessage, String fpForRevokeCMD, String fpForMessage)
	{
		if(revokedMeta == null || originalMessage == null)
			return false;

		originalMessage.setMsgType(91);
		originalMessage.setText(RevokedMeta.toJSON(revokedMeta));
		Log.d(TAG, "【消息撤回】消息(fp="+fpForMessage+")已因撤回指令(fp="+fpForRevokeCMD+")更新为撤回记录。");

		Context context = MyApplication.getInstance2();
		if(context != null)
			BroadcastToolKits.revokeCMDRecieved_SEND(context, fpForRevokeCMD, fpForMessage);
		return true;
	}

	/**
	 * 待撤回的消息（撤回指令送达前暂存）.
	 */
	public static class MessageBeRevoke
	{
		private final int chatType;
		private final Message message;
		/** 被撤回消息的指纹码（群聊时为parentFp） */
		private final String fpForMessage;
		/** 撤回元信息（与撤回指令的内容相同） */
		private final RevokedMeta revokedMeta;

		private MessageBeRevoke(int chatType, Message message, String fpForMessage, RevokedMeta revokedMeta)
		{
			this.chatType = chatType;
			this.message = message;
			this.fpForMessage = fpForMessage;
			this.revokedMeta = revokedMeta;
		}

		/**
		 * Builds the record the same way the revoke command's content is built.
		 *
		 * @return null when the message, its fingerprint or the local user is missing
		 */
		public static MessageBeRevoke create(int chatType, Message message)
		{
			if(message == null)
				return null;

			boolean isGroupChat = (chatType == CHAT_TYPE_GROUP);
			String fpForMessage = isGroupChat ? message.getFingerPrintOfParent() : message.getFingerPrintOfProtocal();
			if(fpForMessage == null)
				return null;

			boolean othersMessage = isGroupChat && !message.isOutgoing();
			RevokedMeta rm = constructRevokedMetaForOperator(fpForMessage
					, othersMessage ? message.getSenderId() : null
					, othersMessage ? message.getSenderDisplayName() : null);
			if(rm == null)
				return null;

			return new MessageBeRevoke(chatType, message, fpForMessage, rm);
		}

		public int getChatType()
		{
			return chatType;
		}

		public Message getMessage()
		{
			return message;
		}

		public String getFpForMessage()
		{
			return fpForMessage;
		}

		public RevokedMeta getRevokedMeta()
		{
			return revokedMeta;
		}
	}
}
