package com.renvovan.rainbowchat.logic.chat_root.model;

import android.content.Context;

import com.eva.epc.common.util.CommonUtils;
import com.google.gson.Gson;
import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.http.logic.dto.RosterElementEntity;
import com.renvovan.rainbowchat.im.dto.RevokedMeta;
import com.renvovan.rainbowchat.logic.chat_root.sendfile.ReceivedFileHelper;
import com.renvovan.rainbowchat.logic.chat_root.sendshortvideo.ReceivedShortVideoHelper;
import com.renvovan.rainbowchat.utils.ToolKits;

import java.io.File;
import java.text.MessageFormat;

import net.x52im.mobileimsdk.android.ClientCoreSDK;

/**
 * 本消息工厂类主要是用于生产封装本App内消息数据结构的。
 * 
 * @see Message
 *
 */
public class MessageExt
{
	/**
	 * 产生一条文字消息实体，每次都产生一条新的。
	 *
	 * @param message 消息文本内容
	 * @param fingerPrint 该消息的指纹标识：通常为使用UUID算法生成一个UUID字符串
	 * @return 实体对象
	 */
	public static Message createChatMsgEntity_OUTGO_TEXT(String message, String fingerPrint)
	{
		// "我" is only the display name. isOutgoing depends on senderId being the current login id,
		// so that argument must stay the login id.
		Message cm = new Message(ClientCoreSDK.getInstance().getCurrentLoginUserId(), "我", ToolKits.getTimeStamp()
				, message, 0);
		cm.setFingerPrintOfProtocal(fingerPrint);
		return cm;
	}

	/**
	 * 产生一条图片消息实体，每次都产生一条新的。
	 *
	 * @param fileName 消息中实际文件的文件名
	 * @param fingerPrint 该消息的指纹标识：通常为使用UUID算法生成一个UUID字符串
	 * @return 实体对象
	 */
	public static Message createChatMsgEntity_OUTGO_IMAGE(String fileName, String fingerPrint)
	{
		// Image, voice, file and short video messages start as pending because their content still
		// has to be uploaded. Text, gift, contact and location messages keep the default none.
		Message  cm = new Message(ClientCoreSDK.getInstance().getCurrentLoginUserId(), "我", ToolKits.getTimeStamp()
				, fileName, 1, Message.SendStatusSecondary.pending);
		cm.setFingerPrintOfProtocal(fingerPrint);
		return cm;
	}

	/**
	 * 产生一条语音消息实体，每次都产生一条新的。
	 * 
	 * @param fileName 消息中实际文件的文件名
	 * @param fingerPrint 该消息的指纹标识：通常为使用UUID算法生成一个UUID字符串
	 * @return 实体对象
	 */
	public static Message createChatMsgEntity_OUTGO_VOICE(String fileName, String fingerPrint)
	{
		Message  cm = new Message(ClientCoreSDK.getInstance().getCurrentLoginUserId(), "我", ToolKits.getTimeStamp()
				, fileName, 2, Message.SendStatusSecondary.pending);
		cm.setFingerPrintOfProtocal(fingerPrint);
		return cm;
	}

	/**
	 * 产生一条发出了的礼物消息实体，每次都产生一条新的。
	 *
	 * @param giftIdent 礼物数据
	 * @param fingerPrint 该消息的指纹标识：通常为使用UUID算法生成一个UUID字符串
	 * @return 实体对象
	 */
	public static Message createChatMsgEntity_OUTGO_GIFT$FOR$SEND(String giftIdent, String fingerPrint)
	{
		Message cm = new Message(ClientCoreSDK.getInstance().getCurrentLoginUserId(), "我", ToolKits.getTimeStamp()
				, giftIdent, 3);
		cm.setFingerPrintOfProtocal(fingerPrint);
		return cm;
	}

	/**
	 * 产生一条收到的礼物消息实体，每次都产生一条新的。
	 *
	 * @param giftIdent 礼物数据
	 * @param fingerPrint 该消息的指纹标识：通常为使用UUID算法生成一个UUID字符串
	 * @return 实体对象
	 */
	public static Message createChatMsgEntity_OUTGO_GIFT$FOR$GET(String giftIdent, String fingerPrint)
	{
		// Even this "received gift" factory uses the local user as sender, so isOutgoing is true
		// for it. Only the type number 4 separates it from a sent gift.
		Message cm = new Message(ClientCoreSDK.getInstance().getCurrentLoginUserId(), "我", ToolKits.getTimeStamp()
				, giftIdent, 4);
		cm.setFingerPrintOfProtocal(fingerPrint);
		return cm;
	}

	/**
	 * 产生一条文件消息实体，每次都产生一条新的。
	 *
	 * @param fm 消息中实际的文件的元数据对象
	 * @param fingerPrint 该消息的指纹标识：通常为使用UUID算法生成一个UUID字符串
	 * @return 实体对象
	 * @see Message
	 */
	public static Message createChatMsgEntity_OUTGO_FILE(FileMeta fm, String fingerPrint)
	{
		// The FileMeta is stored in text as JSON, and getTextObject parses it back for type 5. Any
		// field Gson cannot write or read is lost here.
		Message  cm = new Message(ClientCoreSDK.getInstance().getCurrentLoginUserId(), "我", ToolKits.getTimeStamp()
				, new Gson().toJson(fm), 5, Message.SendStatusSecondary.pending);
		cm.setFingerPrintOfProtocal(fingerPrint);
		return cm;
	}

	/**
	 * 产生一条短视频消息实体，每次都产生一条新的。
	 *
	 * @param fileMeta 消息中实际的文件的元数据对象
	 * @param fingerPrint 该消息的指纹标识：通常为使用UUID算法生成一个UUID字符串
	 * @return 实体对象
	 * @see Message
	 */
	public static Message createChatMsgEntity_OUTGO_SHORTVIDEO(FileMeta fileMeta, String fingerPrint)
	{
		Message cm = new Message(ClientCoreSDK.getInstance().getCurrentLoginUserId(), "我", ToolKits.getTimeStamp()
				, new Gson().toJson(fileMeta), 6, Message.SendStatusSecondary.pending);
		cm.setFingerPrintOfProtocal(fingerPrint);
		return cm;
	}

	/**
	 * 产生一条名片消息实体，每次都产生一条新的。
	 * 
	 * @param ccontactMeta 消息中实际的名片的元数据对象
	 * @param fingerPrint 该消息的指纹标识：通常为使用UUID算法生成一个UUID字符串
	 * @return 实体对象
	 * @see Message
	 */
	public static Message createChatMsgEntity_OUTGO_CONTACT(ContactMeta ccontactMeta, String fingerPrint)
	{
		Message cm = new Message(ClientCoreSDK.getInstance().getCurrentLoginUserId(), "我", ToolKits.getTimeStamp()
				, new Gson().toJson(ccontactMeta), 7);
		cm.setFingerPrintOfProtocal(fingerPrint);
		return cm;
	}

	/**
	 * 产生一条位置消息实体，每次都产生一条新的。
	 *
	 * @param locationMeta 消息中实际的位置的元数据对象
	 * @param fingerPrint 该消息的指纹标识：通常为使用UUID算法生成一个UUID字符串
	 * @return 实体对象
	 * @see Message
	 */
	public static Message createChatMsgEntity_OUTGO_LOCATION(LocationMeta locationMeta, String fingerPrint)
	{
		Message cm = new Message(ClientCoreSDK.getInstance().getCurrentLoginUserId(), "我", ToolKits.getTimeStamp()
				, new Gson().toJson(locationMeta), 8);
		cm.setFingerPrintOfProtocal(fingerPrint);
		return cm;
	}

	/**
	 * 产生一条收到的文字消息实体，每次都产生一条新的。
	 * 
	 * @param senderId 发送者的uid
	 * @param nickName 发送者的昵称
	 * @param message 消息文本
	 * @param time 消息时间（小于等于0时取当前时间）
	 * @return 实体对象
	 * @see Message
	 */
	public static Message createChatMsgEntity_INCOME_TEXT(String senderId, String nickName, String message, long time)
	{
		// Any time of 0 or less is replaced with the current timestamp. All INCOME factories
		// follow this rule. For example, time = -1 gives the moment the message was built.
		return new Message(senderId, nickName
			, time <= 0 ? ToolKits.getTimeStamp() : time
			, message, 0);
	}

	/**
	 * 产生一条收到的图片消息实体，每次都产生一条新的。
	 * 
	 * @param senderId 发送者的uid
	 * @param nickName 发送者的昵称
	 * @param fileName 消息中实际文件的文件名
	 * @param time 消息时间（小于等于0时取当前时间）
	 * @return 实体对象
	 * @see Message
	 */
	public static Message createChatMsgEntity_INCOME_IMAGE(String senderId, String nickName, String fileName, long time)
	{
		return new Message(senderId, nickName, time <= 0 ? ToolKits.getTimeStamp() : time, fileName, 1);
	}

	/**
	 * 产生一条收到的语音消息实体，每次都产生一条新的。
	 * 
	 * @param senderId 发送者的uid
	 * @param nickName 发送者的昵称
	 * @param fileName 消息中实际文件的文件名
	 * @param time 消息时间（小于等于0时取当前时间）
	 * @return 实体对象
	 * @see Message
	 */
	public static Message createChatMsgEntity_INCOME_VOICE(String senderId, String nickName, String fileName, long time)
	{
		return new Message(senderId, nickName, time <= 0 ? ToolKits.getTimeStamp() : time, fileName, 2);
	}

	/**
	 * 产生一条收到的发出礼物消息实体，每次都产生一条新的。
	 *
	 * @param senderId 发送者的uid
	 * @param nickName 发送者的昵称
	 * @param giftIdent 礼物数据
	 * @param time 消息时间（小于等于0时取当前时间）
	 * @return 实体对象
	 * @see Message
	 */
	public static Message createChatMsgEntity_INCOME_GIFT$FOR$SEND(String senderId, String nickName, String giftIdent, long time)
	{
		return new Message(senderId, nickName, time <= 0 ? ToolKits.getTimeStamp() : time, giftIdent, 3);
	}

	/**
	 * 产生一条收到的获得礼物消息实体，每次都产生一条新的。
	 *
	 * @param senderId 发送者的uid
	 * @param nickName 发送者的昵称
	 * @param giftIdent 礼物数据
	 * @param time 消息时间（小于等于0时取当前时间）
	 * @return 实体对象
	 * @see Message
	 */
	public static Message createChatMsgEntity_INCOME_GIFT$FOR$GET(String senderId, String nickName, String giftIdent, long time)
	{
		return new Message(senderId, nickName, time <= 0 ? ToolKits.getTimeStamp() : time, giftIdent, 4);
	}

	/**
	 * 产生一条收到的文件消息实体，每次都产生一条新的。
	 *
	 * @param senderId 发送者的uid
	 * @param nickName 发送者的昵称
	 * @param fileMeta 实际的文件的元数据对象
	 * @param time 消息时间（小于等于0时取当前时间）
	 * @return 实体对象
	 * @see Message
	 */
	public static Message createChatMsgEntity_INCOME_FILE(String senderId, String nickName, FileMeta fileMeta, long time)
	{
		// A null fileMeta is written by Gson as the text "null", which reads back as null.
		if(fileMeta == null)
			return new Message(senderId, nickName, time <= 0 ? ToolKits.getTimeStamp() : time, new Gson().toJson(fileMeta), 5);
		// 将文件路径重设为本地接收目录下的路径
		String filesaveTo = ReceivedFileHelper.getReceivedFileSavedDirHasSlash()+ localFileName(fileMeta.getFileName());
		// Whatever path the sender supplied is replaced with the local receive directory plus the
		// bare file name. For example, "../../a.pdf" becomes the directory path followed by
		// "a.pdf". A null fileMeta was handled above, before getFileName is called on it.
		return new Message(senderId, nickName, time <= 0 ? ToolKits.getTimeStamp() : time, new Gson().toJson(fileMeta.setFilePath(filesaveTo)), 5);
	}

	/**
	 * 产生一条收到的系统提示信息消息实体，每次都产生一条新的。
	 *
	 * @param senderId 发送者的uid
	 * @param text 消息中文本内容
	 * @param time 消息时间（小于等于0时取当前时间）
	 * @return 实体对象
	 * @see Message
	 */
	public static Message createChatMsgEntity_INCOME_SYSTEAMINFO(String senderId, String text, long time)
	{
		// System info keeps no sender display name.
		return new Message(senderId, "", time <= 0 ? ToolKits.getTimeStamp() : time
			, text, 90);
	}

	/**
	 * 产生一条收到的消息撤回消息实体，每次都产生一条新的。
	 *
	 * @param senderId 发送者的uid
	 * @param text 消息中文本内容
	 * @param time 消息时间（小于等于0时取当前时间）
	 * @return 实体对象
	 * @see Message
	 */
	public static Message createChatMsgEntity_INCOME_REVOKE(String senderId, String text, long time)
	{
		// The revoke text is kept unparsed. Its RevokedMeta is only built when it is read back
		// through getTextObject or the preview.
		return new Message(senderId, "", time <= 0 ? ToolKits.getTimeStamp() : time, text, 91);
	}

	/**
	 * 产生一条收到的短视频消息实体，每次都产生一条新的。
	 *
	 * @param senderId 发送者的uid
	 * @param nickName 发送者的昵称
	 * @param fileMeta 实际的文件的元数据对象
	 * @param time 消息时间（小于等于0时取当前时间）
	 * @return 实体对象
	 * @see Message
	 */
	public static Message createChatMsgEntity_INCOME_SHORTVIDEO(String senderId, String nickName, FileMeta fileMeta, long time)
	{
		// A null fileMeta is written by Gson as the text "null", which reads back as null.
		if(fileMeta == null)
			return new Message(senderId, nickName, time <= 0 ? ToolKits.getTimeStamp() : time, new Gson().toJson(fileMeta), 6);
		// 将文件路径重设为本地短视频接收目录下的路径
		String filesaveTo = ReceivedShortVideoHelper.getReceivedShortVideoSavedDirHasSlash() + localFileName(fileMeta.getFileName());
		// Same path rewrite as for files, but into the short video directory. A null fileMeta was
		// handled above here too.
		return new Message(senderId, nickName, time <= 0 ? ToolKits.getTimeStamp() : time, new Gson().toJson(fileMeta.setFilePath(filesaveTo)), 6);
	}

	/**
	 * 取文件名中的最后一段（去掉其中可能带有的目录部分），用于拼接本地接收目录下的路径。
	 *
	 * @param fileName 消息中携带的文件名
	 * @return 不含目录部分的文件名
	 */
	private static String localFileName(String fileName)
	{
		if(fileName == null)
			return null;
		// File.getName keeps only the part after the last "/". For example, "x/y/clip.mp4" gives
		// "clip.mp4".
		String name = new File(fileName).getName();
		// A bare "." or ".." would make the joined path name the receive directory itself or its
		// parent. Such a name is replaced with "", which leaves only the directory path.
		if(name.equals(".") || name.equals(".."))
			return "";
		return name;
	}

	/**
	 * 产生一条收到的名片消息实体，每次都产生一条新的。
	 * 
	 * @param senderId 发送者的uid
	 * @param nickName 发送者的昵称
	 * @param contactMeta 实际的名片的元数据对象
	 * @param time 消息时间（小于等于0时取当前时间）
	 * @return 实体对象
	 * @see Message
	 */
	public static Message createChatMsgEntity_INCOME_CONTACT(String senderId, String nickName, ContactMeta contactMeta, long time)
	{
		return new Message(senderId, nickName, time <= 0 ? ToolKits.getTimeStamp() : time, new Gson().toJson(contactMeta), 7);
	}

	/**
	 * 产生一条收到的位置消息实体，每次都产生一条新的。
	 *
	 * @param senderId 发送者的uid
	 * @param nickName 发送者的昵称
	 * @param lm 实际的位置的元数据对象
	 * @param time 消息时间（小于等于0时取当前时间）
	 * @return 实体对象
	 * @see Message
	 */
	public static Message createChatMsgEntity_INCOME_LOCATION(String senderId, String nickName, LocationMeta lm, long time)
	{
		return new Message(senderId, nickName, time <= 0 ? ToolKits.getTimeStamp() : time, new Gson().toJson(lm), 8);
	}

	/**
	 * 根据当前消息内容、类型等信息生长出消息预览文字内容（比如图片的消息预览文字内容就是“[图片]”等等）。
	 * 
	 * @param context
	 * @param messageContent
	 * @param msgType
	 * @return
	 */
	public static String parseMessageContentPreview(Context context, String messageContent, int msgType)
	{
		// A null content gives an empty preview before the switch, so no branch ever parses null.
		if(messageContent == null)
			return "";

		String messageContentForShow = null;
		switch (msgType)
		{
			case 0:
				messageContentForShow = messageContent;
				break;

			case 1:
				// For media, gift and contact types only a bracketed label is shown. The message
				// content itself never appears in the preview.
				messageContentForShow = "[" + context.getString(R.string.general_image_desc) + "]";
				break;

			case 2:
				messageContentForShow = "[" + context.getString(R.string.general_voice_desc) +"]";
				break;

			case 3:
				messageContentForShow = "[" + context.getString(R.string.general_gift_send_desc) + "]";
				break;

			case 4:
				messageContentForShow = "[" + context.getString(R.string.general_gift_get_desc) + "]";
				break;

			case 5:
				FileMeta fm = FileMeta.fromJSON(messageContent);
				// The file name follows after one space when the parse succeeds. Malformed JSON
				// makes Gson throw, and the exception is not caught here.
				messageContentForShow = "[" + context.getString(R.string.general_bigfile_desc) + "]" + (fm != null ? " "+fm.getFileName():"");
				break;

			case 6:
				messageContentForShow = "[" + context.getString(R.string.general_shortvideo_desc) + "]";
				break;

			case 7:
				messageContentForShow = "[" + context.getString(R.string.general_contact_desc) + "]";
				break;

			case 8:
				LocationMeta lm = LocationMeta.fromJSON(messageContent);
				// The title is added with no space and only when it is not blank. For example,
				// with the title "Park" the preview reads "[label]Park".
				String real = lm != null &&!CommonUtils.isStringEmpty(lm.getLocationTitle(), true)?lm.getLocationTitle():"";
				messageContentForShow = "[" + context.getString(R.string.general_location_desc) +"]" + real;
				break;

			case 91:
				RevokedMeta rm = RevokedMeta.fromJSON(messageContent);
				messageContentForShow = getMessageContentPreviewForRevoked(context, rm);
				break;

			default:
				// Unknown types show the raw content, the same as text.
				messageContentForShow = messageContent;
				break;
		}

		return messageContentForShow;
	}

	public static String getMessageContentPreviewForRevoked(Context context, RevokedMeta rm)
	{
		// A null context gives "" even when rm is present.
		if(context == null)
			return "";
		// The default text is returned unchanged when rm is null.
		String ret = context.getString(R.string.chat_message_revoked_by_default);
		if(rm != null)
		{
			/** 消息撤回操作的发起者的uid */
			String uidForOperator = rm.getUid();
			/** 消息撤回操作的发起者的昵称 */
			String nickeNameForOperator = rm.getNickName();

			/** 被撤回消息的发起者的uid */
			String beUid = rm.getBeUid();
			/** 被撤回消息的发起者的昵称 */
			String beNickname = rm.getBeNickName();

			/** 当前登录用户的信息 */
			RosterElementEntity localRee = MyApplication.getInstance2().getIMClientManager().getLocalUserInfo();

			/** 撤回操作发起者的显示文字：发起者是自己时显示“你”，否则显示其昵称 */
			String revokedOperatorVariable = ((localRee != null && uidForOperator != null && uidForOperator.equals(localRee.getUser_uid()))?"你":"\""+nickeNameForOperator+"\" ");

			/** 被撤回消息可能不一定是撤回者自己的，有可能是某群聊里的群主撤回了 A 的消息 */
			String beRevokedVariable = "";
			// The second part stays empty when beUid or the operator uid is null, or when the
			// operator revoked their own message.
			if(beUid != null)
			{
				/** 只有被撤回的是别人的消息，才有必要显示“某人的...”字样 */
				if(uidForOperator != null && !beUid.equals(uidForOperator))
				{
					// For example, if a group owner revokes the local user's message this reads
					// "你的". If the owner revokes another member B's message, it reads " \"B\" 的".
					if (localRee != null && beUid.equals(localRee.getUser_uid()))
						beRevokedVariable = "你的"; // 撤回的是自己的消息时，显示字样就需要变为“你的”字样
					else
						beRevokedVariable = " \"" + beNickname + "\" 的"; // 撤回的如果是别人的消息，就显示成“某某的”
				}
			}

			// {0} is the operator part and {1} the owner part. For operator A revoking B's
			// message, seen by a third user, the arguments are "\"A\" " and " \"B\" 的". A null
			// operator nickname shows as "null" inside the quotes.
			ret = MessageFormat.format(context.getString(R.string.chat_message_revoked_by_other_for_someone)
					, revokedOperatorVariable, beRevokedVariable);
		}
		return ret;
	}

	/**
	 * 准备单聊收到的消息的数据。
	 * 本方法是为逻辑层暴露的“聊天消息数据”公用方法或接口。
	 *
	 * @param srcFromUserUid 消息发送者uid
	 * @param srcFromUserNickname 消息发送者昵称
	 * @param dataContent 原始消息内容
	 * @param context Context对象
	 * @param time 消息发出时间
	 * @param msgType 消息类型（0--text文本消息、1--image消息、2--voice消息、5--文件消息 等）
	 * @return
	 */
	public static Message prepareChatMessageData_incoming(String srcFromUserUid, String srcFromUserNickname, String dataContent,
														  Context context, long time, int msgType)
	{
		// These codes must match Message.getTextObject and parseMessageContentPreview. An unknown
		// code is built as text with type 0, so its original type number is not kept.
		switch (msgType) {
			// 接收到的文本消息
			case 0:
				return MessageExt.createChatMsgEntity_INCOME_TEXT(srcFromUserUid
						, srcFromUserNickname, dataContent, time);
			// 接收到的图片消息
			case 1:
				return MessageExt.createChatMsgEntity_INCOME_IMAGE(srcFromUserUid
						, srcFromUserNickname, dataContent, time);
			// 接收到的语音消息
			case 2:
				return MessageExt.createChatMsgEntity_INCOME_VOICE(srcFromUserUid
						, srcFromUserNickname, dataContent, time);
			// 接收到的发出礼物消息
			case 3:
				return MessageExt.createChatMsgEntity_INCOME_GIFT$FOR$SEND(srcFromUserUid
						, srcFromUserNickname, dataContent, time);
			// 接收到的获得礼物消息
			case 4:
				return MessageExt.createChatMsgEntity_INCOME_GIFT$FOR$GET(srcFromUserUid
					, srcFromUserNickname, dataContent, time);
			// 接收到的文件消息
			case 5:
				// File and short video JSON is parsed so that the file path can be rewritten. Null
				// or empty content gives a null FileMeta, which the factory stores as "null".
				// Malformed JSON throws from Gson.
				FileMeta fm = FileMeta.fromJSON(dataContent);
				return MessageExt.createChatMsgEntity_INCOME_FILE(srcFromUserUid
						, srcFromUserNickname, fm, time);
			// 接收到的短视频消息
			case 6:
				FileMeta fm2 = FileMeta.fromJSON(dataContent);
				return MessageExt.createChatMsgEntity_INCOME_SHORTVIDEO(srcFromUserUid
						, srcFromUserNickname, fm2, time);
			// 接收到的名片消息
			case 7:
				// Contact and location JSON is parsed and serialized again. A null result is
				// written by Gson as the text "null", which reads back as null.
				ContactMeta cm = ContactMeta.fromJSON(dataContent);
				return MessageExt.createChatMsgEntity_INCOME_CONTACT(srcFromUserUid
						, srcFromUserNickname, cm, time);
			// 接收到的位置消息
			case 8:
				LocationMeta lm = LocationMeta.fromJSON(dataContent);
				return MessageExt.createChatMsgEntity_INCOME_LOCATION(srcFromUserUid
						, srcFromUserNickname, lm, time);
			// 接收到的系统提示信息
			case 90:
				// System info and revoke messages drop the sender's nickname.
				return MessageExt.createChatMsgEntity_INCOME_SYSTEAMINFO(srcFromUserUid, dataContent, time);

			// 接收到的撤回消息
			case 91:
				return MessageExt.createChatMsgEntity_INCOME_REVOKE(srcFromUserUid, dataContent, time);

			// 其它类型当作普通文本处理
			default:
				return MessageExt.createChatMsgEntity_INCOME_TEXT(srcFromUserUid
						, srcFromUserNickname, dataContent, time);
		}
	}
}
