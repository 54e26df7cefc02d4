/*
 * Resends one of the user's own friend-chat messages by sending it again through the same path a
 * new message of its type uses, always with the friend-chat type. A null message or an incoming
 * one gets a prompt dialog instead. Types 0, 1, 2, 5, 6, 7 and 8 are resent; any other type gets
 * an "unsupported" dialog. File and short-video messages are sent again from their stored local
 * path and MD5. Card and location messages reuse their stored objects.
 */
package com.renvovan.rainbowchat.logic.chat_friend.utils;

import android.app.Activity;
import android.content.Context;

import com.eva.android.widget.WidgetUtils;
import com.renvovan.rainbowchat.Const;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.logic.chat_root.model.ContactMeta;
import com.renvovan.rainbowchat.logic.chat_root.model.FileMeta;
import com.renvovan.rainbowchat.logic.chat_root.model.LocationMeta;
import com.renvovan.rainbowchat.logic.chat_root.model.Message;
import com.renvovan.rainbowchat.logic.chat_root.sendfile.SendFileProcessor;
import com.renvovan.rainbowchat.logic.chat_root.sendimg.PreviewAndSendActivity;
import com.renvovan.rainbowchat.logic.chat_root.sendshortvideo.SendShortVideoProcessor;
import com.renvovan.rainbowchat.logic.chat_root.sendvoice.SendVoiceProcessor;

/**
 * 实现了各种好友聊天消息类型的重发送逻辑。
 */
public class ReSendHelper
{
	/**
	 * 按消息类型重发一条自己发出的好友聊天消息。
	 *
	 * @param context 上下文对象
	 * @param cme 要重发的消息实体对象
	 * @param toUid 好友uid
	 */
	public static void reSend(Activity context, Message cme, String toUid)
	{
		// Only messages this user sent can be resent.
		if (cme != null && cme.isOutgoing())
		{
			// Each case reads the message's text or text object in the form its type stores.
			switch (cme.getMsgType())
			{
				// 文本消息
				case 0:
					// The stored text is sent again as a new plain-text message.
					MessageHelper.sendPlainTextMessageAsync(context, toUid, cme.getText(), null);
					break;
				// 图片消息（text为文件名）
				case 1:
					reSendImageMessage(context, toUid, cme.getText());
					break;
				// 语音消息（text为文件名）
				case 2:
					reSendVoiceMessage(context, toUid, cme.getText());
					break;
				// 文件消息
				case 5:
				{
					// For types 5 and 6 the text object must be a FileMeta; any other object
					// throws ClassCastException here.
					FileMeta fm = (FileMeta) cme.getTextObject();
					// The file is sent again from its local path with the stored MD5.
					SendFileProcessor.doSendLogic(context, toUid, null, Const.CHAT_TYPE_FREIDN$CHAT, fm.getFilePath(), fm.getFileMd5());
					break;
				}
				// 短视频消息
				case 6:
				{
					FileMeta fm = (FileMeta) cme.getTextObject();
					SendShortVideoProcessor.doSendLogic(context, toUid, null, Const.CHAT_TYPE_FREIDN$CHAT, fm.getFilePath(), fm.getFileMd5());
					break;
				}
				// 名片消息
				case 7:
				{
					// The stored contact card object is sent again unchanged.
					ContactMeta cm = (ContactMeta) cme.getTextObject();
					MessageHelper.sendContactMessageAsync(context, toUid, cm, null);
					break;
				}
				// 定位分享消息
				case 8:
				{
					// The stored location object is sent again unchanged.
					LocationMeta lm = (LocationMeta) cme.getTextObject();
					MessageHelper.sendLocationMessageAsync(context, toUid, lm, null);
					break;
				}
				// Other types (gifts, revoke commands) cannot be resent.
				default:
					// The dialog names the unsupported type number, for example 3.
					WidgetUtils.showWithDialog(context, context.getResources().getString(R.string.general_prompt),
							"暂时不支持重发类型为" + cme.getMsgType() + "的消息！");
					break;
			}
		}
		else
		{
			// Reached when the message is null or was received rather than sent.
			WidgetUtils.showWithDialog(context, context.getResources().getString(R.string.general_prompt),
					"数据不完整，无法进行消息重发！");
		}
	}

	private static void reSendImageMessage(Context context, String to, String fileName)
	{
		// For image messages the text is the file name, which is handed to the image send logic as
		// a friend-chat image.
		PreviewAndSendActivity.doSendLogic(context, to, Const.CHAT_TYPE_FREIDN$CHAT, fileName);
	}

	private static void reSendVoiceMessage(Context context, String to, String fileName)
	{
		// For voice messages the text is the file name, which is handed to the voice send logic as
		// a friend-chat voice message.
		SendVoiceProcessor.doSendLogic(context, to, Const.CHAT_TYPE_FREIDN$CHAT, fileName);
	}
}
