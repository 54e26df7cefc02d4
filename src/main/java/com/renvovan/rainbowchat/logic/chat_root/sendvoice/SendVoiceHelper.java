package com.renvovan.rainbowchat.logic.chat_root.sendvoice;

import android.content.Context;

import com.renvovan.rainbowchat.logic.chat_root.model.Message;
import com.renvovan.rainbowchat.logic.chat_root.sendimg.SendImageHelper;
import com.renvovan.rainbowchat.utils.ToolKits;

import java.io.File;

/**
 * Folder, names, upload and download URLs of the voices of chat messages.
 * <p>
 * A voice file is named "&lt;duration ms&gt;_&lt;md5&gt;.amr" and lives, sent or received, in
 * &lt;cache&gt;/rainbowchatx_pro/voice.
 */
public class SendVoiceHelper
{
	/** Extension of the recorded voices (AMR) */
	private static final String VOICE_FILE_EXT = ".amr";

	/**
	 * The voice folder of the chats (null when there is no cache folder).
	 */
	public static String getSendVoiceSavedDir(Context context)
	{
		File cacheDir = ToolKits.getDefaultCacheDir(context);
		if(cacheDir == null || !cacheDir.exists())
			return null;
		return cacheDir.getAbsolutePath() + "/rainbowchatx_pro/voice";
	}

	/**
	 * The voice folder of the chats, ending with "/" (null when there is no cache folder).
	 */
	public static String getSendVoiceSavedDirHasSlash(Context context)
	{
		String dir = getSendVoiceSavedDir(context);
		return dir == null ? null : dir + "/";
	}

	/**
	 * A voice file name from its name without extension.
	 */
	public static String constructVoiceFileName(String fileNameNoExt)
	{
		return fileNameNoExt + VOICE_FILE_EXT;
	}

	/**
	 * The duration in seconds held by a file name "&lt;ms&gt;_..." (0 when it holds none).
	 */
	public static int getDurationFromVoiceFileName(String voiceFileName)
	{
		int duration = 0;
		if(voiceFileName != null && voiceFileName.contains("_"))
		{
			try
			{
				duration = (int)(Long.parseLong(voiceFileName.substring(0, voiceFileName.indexOf("_"))) / 1000);
			}
			catch (Exception e)
			{
			}
		}
		return duration;
	}

	/**
	 * Download URL of a voice.
	 *
	 * @param needDump kept for the callers: the server serves the file either way
	 * @return null when no user is logged in
	 */
	public static String getVoiceDownloadURL(Context context, String fileName, boolean needDump)
	{
		return SendImageHelper.getBinaryDownloadURL(context, "voice_d", fileName);
	}

	/**
	 * Uploads the voice (from the voice folder) of a voice message. result.processing() is called
	 * at once, then processOk() or processFaild() on the UI thread.
	 *
	 * @param reserved not used (the chat list passes false)
	 */
	public static void processVoiceUpload(Context context, String fileName, Message.SendStatusSecondaryResult result, boolean reserved)
	{
		String dir = getSendVoiceSavedDirHasSlash(context);
		SendImageHelper.uploadBinaryAsync(context, "voice", dir == null ? null : dir + fileName, fileName, result);
	}
}
