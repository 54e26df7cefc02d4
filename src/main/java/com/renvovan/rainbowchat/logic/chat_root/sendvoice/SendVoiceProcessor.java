package com.renvovan.rainbowchat.logic.chat_root.sendvoice;

import android.content.Context;
import android.util.Log;

import com.eva.android.ToolKits;
import com.eva.android.widget.WidgetUtils;
import com.eva.epc.common.file.FileHelper;
import com.renvovan.rainbowchat.Const;
import com.renvovan.rainbowchat.logic.chat_friend.utils.ChatDataHelper;
import com.renvovan.rainbowchat.logic.chat_group.utils.GChatDataHelper;
import com.renvovan.rainbowchat.logic.chat_guest.utils.TChatDataHelper;
import com.renvovan.rainbowchat.logic.chat_root.model.MessageExt;

import java.io.File;
import java.util.Observer;

import net.x52im.mobileimsdk.server.protocal.Protocal;

/**
 * Sending of a recorded voice: checks and names the recording, then adds the voice message
 * (pending: the chat list uploads the file, then sends the message).
 */
public class SendVoiceProcessor
{
	private static final String TAG = SendVoiceProcessor.class.getSimpleName();

	/** Shortest voice that is sent, in ms */
	private static final long MIN_DURATION = 1000;

	/**
	 * Checks a recording and renames it, in its folder, to "&lt;duration&gt;_&lt;md5&gt;.amr"; the
	 * observer gets that name (synchronously) before this returns true. A recording that is missing,
	 * empty or shorter than 1 s is refused with a toast (a short one is deleted).
	 *
	 * @param tempVoicePath the recorded file
	 * @param duration its length in ms
	 * @param kind what the voice is for (0 chat message, 1 profile voice): only logged
	 * @param obsForFileName gets (null, the final file name)
	 * @return true when the voice may be sent
	 */
	public static boolean beforeSend(Context context, String tempVoicePath, long duration, int kind, Observer obsForFileName)
	{
		File tempFile = (tempVoicePath == null ? null : new File(tempVoicePath));
		if(tempFile == null || !tempFile.isFile() || tempFile.length() <= 0)
		{
			Log.w(TAG, "【SendVoice】The recording " + tempVoicePath + " (kind " + kind + ") is missing or empty.");
			WidgetUtils.showToast(context, "录音文件不存在，发送已取消！", WidgetUtils.ToastType.WARN);
			return false;
		}
		if(duration < MIN_DURATION)
		{
			Log.w(TAG, "【SendVoice】The recording " + tempVoicePath + " is too short (" + duration + " ms).");
			FileHelper.deleteFile(tempVoicePath);
			WidgetUtils.showToast(context, "录音时间太短，发送已取消！", WidgetUtils.ToastType.INFO);
			return false;
		}

		try
		{
			String md5 = ToolKits.getFileMD5(tempVoicePath);
			String fileName = SendVoiceHelper.constructVoiceFileName(duration + "_" + md5);
			File renamed = new File(tempFile.getParentFile(), fileName);
			if(!tempFile.renameTo(renamed))
			{
				Log.w(TAG, "【SendVoice】The recording " + tempVoicePath + " could not be renamed to " + fileName + ".");
				WidgetUtils.showToast(context, "录音文件处理失败，发送已取消！", WidgetUtils.ToastType.WARN);
				return false;
			}
			if(obsForFileName != null)
				obsForFileName.update(null, fileName);
			return true;
		}
		catch (Exception e)
		{
			Log.w(TAG, "【SendVoice】The recording " + tempVoicePath + " could not be prepared.", e);
			WidgetUtils.showToast(context, "录音文件处理失败，发送已取消！", WidgetUtils.ToastType.WARN);
			return false;
		}
	}

	/**
	 * Adds an outgoing voice message (pending upload) to the chat of the given type.
	 *
	 * @param toId peer uid (or gid)
	 * @param chatType see Const.CHAT_TYPE_*
	 * @param fileName the voice's name in the voice folder
	 */
	public static void doSendLogic(Context context, String toId, String chatType, String fileName)
	{
		String fingerPring = Protocal.genFingerPrint();

		if(Const.CHAT_TYPE_FREIDN$CHAT.equals(chatType))
			ChatDataHelper.addChatMessageData_outgoing(context, toId, MessageExt.createChatMsgEntity_OUTGO_VOICE(fileName, fingerPring));
		else if(Const.CHAT_TYPE_GUEST$CHAT.equals(chatType))
			TChatDataHelper.addChatMessageData_outgoing(context, toId, MessageExt.createChatMsgEntity_OUTGO_VOICE(fileName, fingerPring));
		else if(Const.CHAT_TYPE_GROUP$CHAT.equals(chatType))
			GChatDataHelper.addChatMessageData_outgoing(context, toId, MessageExt.createChatMsgEntity_OUTGO_VOICE(fileName, fingerPring));
		else
			Log.w(TAG, "【SendVoice】Unknown chat type " + chatType + ", the voice was not sent.");
	}
}
