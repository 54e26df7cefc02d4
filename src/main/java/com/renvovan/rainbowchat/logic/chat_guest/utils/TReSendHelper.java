/*
 * Resends an outgoing temporary-chat message by reading its stored content and routing it back
 * through the normal send path for its type. reSend rejects null or incoming messages, then
 * dispatches on the message type. Text, contact and location go through TMessageHelper, which
 * creates a new fingerprint. Image, voice, file and short video go through the shared send
 * processors with the guest chat type. Any other type, including revoke, only shows a dialog.
 */
package com.renvovan.rainbowchat.logic.chat_guest.utils;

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
 * 实现了各种临时聊天消息类型的重发送逻辑。
 *
 */
public class TReSendHelper {
	/**
	 * 按消息类型重发一条自己发出的临时聊天消息。
	 *
	 * @param cme 要重发的消息实体对象
	 */
	public static void reSend(Activity context, Message cme, String toUid, String toNickname) {
		// Only messages sent by the local user can be resent; a null or incoming message falls
		// through to the incomplete-data dialog.
		if (cme != null && cme.isOutgoing()) {
			switch (cme.getMsgType()) {
				// 文本消息
				case 0:
					// The stored text is sent as new content, so on success a new local entry with
					// a new fingerprint is stored; the original entry is not touched here.
					reSendTextMessage(context, toUid, toNickname, cme.getText());
					break;
				// 图片消息
				case 1: {
					// For images the stored text is the file path; no nickname is passed on this
					// path.
					reSendImageMessage(context, toUid, cme.getText());
					break;
				}
				// 语音消息
				case 2: {
					// For voice the stored text is the voice file name.
					reSendVoiceMessage(context, toUid, cme.getText());
					break;
				}
				// 文件消息
				case 5: {
					// Type 5 expects getTextObject() to hold a FileMeta; its path and MD5 are what
					// the file processor needs.
					FileMeta fm = (FileMeta) cme.getTextObject();
					reSendFileMessage(context, toUid, toNickname, fm.getFilePath(), fm.getFileMd5());
					break;
				}
				// 短视频消息
				case 6: {
					FileMeta fm = (FileMeta) cme.getTextObject();
					reSendShortVideoMessage(context, toUid, toNickname, fm.getFilePath(), fm.getFileMd5());
					break;
				}
				// 名片消息
				case 7: {
					// Type 7 expects the parsed text object to be a ContactMeta.
					ContactMeta cm = (ContactMeta) cme.getTextObject();
					reSendContactMessage(context, toUid, toNickname, cm);
					break;
				}
				// 定位分享消息
				case 8: {
					LocationMeta lm = (LocationMeta) cme.getTextObject();
					reSendLocationMessage(context, toUid, toNickname, lm);
					break;
				}
				// Any other type, for example 91, only shows a prompt naming the numeric type.
				default:
					WidgetUtils.showWithDialog(context, context.getResources().getString(R.string.general_prompt),
							"暂时不支持重发类型为" + cme.getMsgType() + "的消息！");
					break;
			}
		} else {
			WidgetUtils.showWithDialog(context, context.getResources().getString(R.string.general_prompt),
					"数据不完整，无法进行消息重发！");
		}
	}

	/**
	 * 重发一条文本消息。
	 *
	 * @param context 上下文对象
	 * @param toUid 要重发的目的用户uid
	 * @param message 要发送的和要重发的文本消息
	 */
	private static void reSendTextMessage(Activity context, String toUid, String toNickname, String message) {
		// Passes no extra observer, so the resend only stores and lists the message, with no
		// caller callback.
		TMessageHelper.sendPlainTextMessageAsync(context, toUid, toNickname, message, null);
	}

	/**
	 * 重发一条图片消息。
	 *
	 * @param context 上下文对象
	 * @param to 要重发的目标对象uid
	 * @param fileName 要发送的和要重发的图片全路径文件名
	 */
	private static void reSendImageMessage(Context context, String to, String fileName) {
		// Uses the same send logic as a fresh image send, marked as a guest chat through
		// CHAT_TYPE_GUEST$CHAT.
		PreviewAndSendActivity.doSendLogic(context, to, Const.CHAT_TYPE_GUEST$CHAT, fileName);
	}

	/**
	 * 重发一条语音消息。
	 *
	 * @param context 上下文对象
	 * @param to 要重发的目标对象uid
	 * @param fileName 要发送的和要重发的语音文件名
	 */
	private static void reSendVoiceMessage(Context context, String to, String fileName) {
		// Uses the same send logic as a fresh voice send, marked as a guest chat.
		SendVoiceProcessor.doSendLogic(context, to, Const.CHAT_TYPE_GUEST$CHAT, fileName);
	}

	private static void reSendFileMessage(Context context, String toUid, String toName, String filePath, String fileMD5) {
		// Resends with the stored path and MD5 together with the peer name.
		SendFileProcessor.doSendLogic(context, toUid, toName, Const.CHAT_TYPE_GUEST$CHAT, filePath, fileMD5);
	}

	private static void reSendShortVideoMessage(Context context, String toUid, String toName, String filePath, String fileMD5) {
		// Same as the file case, through the short-video processor.
		SendShortVideoProcessor.doSendLogic(context, toUid, toName, Const.CHAT_TYPE_GUEST$CHAT, filePath, fileMD5);
	}

	private static void reSendContactMessage(Activity context, String toUid, String toName, ContactMeta meta) {
		// sendContactMessageAsync creates a fresh fingerprint and stores a new local entry on
		// success.
		TMessageHelper.sendContactMessageAsync(context, toUid, toName, meta, null);
	}

	private static void reSendLocationMessage(Activity context, String toUid, String toName, LocationMeta meta) {
		// Same as the contact case: a fresh fingerprint and a new local entry on success.
		TMessageHelper.sendLocationMessageAsync(context, toUid, toName, meta, null);
	}
}
