package com.renvovan.rainbowchat.logic.profile.voice;

import android.content.Context;

import com.renvovan.rainbowchat.SystemConfig;
import com.renvovan.rainbowchat.utils.ToolKits;

import java.io.File;

/**
 * Where the profile voices (voice intros) are recorded locally, and their addresses on the server.
 */
public class UploadPVoiceHelper
{
	/**
	 * The folder the profile voices are recorded into: the default cache folder's
	 * /rainbowchatx_pro/pvoice, made when missing; null when there is no cache folder.
	 */
	public static String getSendVoiceSavedDir(Context context)
	{
		File cacheDir = ToolKits.getDefaultCacheDir(context);
		if(cacheDir == null)
			return null;
		File dir = new File(cacheDir, "rainbowchatx_pro/pvoice");
		if(!dir.exists())
			dir.mkdirs();
		return dir.getAbsolutePath();
	}

	/**
	 * The same folder with a trailing "/" (null when there is none).
	 */
	public static String getSendVoiceSavedDirHasSlash(Context context)
	{
		String dir = getSendVoiceSavedDir(context);
		return dir == null ? null : dir + "/";
	}

	/**
	 * Where a recorded voice is uploaded (multipart: file, user_uid, file_name); it then enters the
	 * user's voice album.
	 */
	public static String getPVoiceUploadURL(Context context)
	{
		return SystemConfig.getServerRoot() + "/rainbowchat_pro/BinaryUploader?action=pvoice";
	}

	/**
	 * Where a profile voice is downloaded from.
	 */
	public static String getPVoiceDownloadURL(Context context, String fileName)
	{
		return SystemConfig.getServerRoot() + "/rainbowchat_pro/BinaryDownloader?action=pvoice_d&file_name=" + fileName;
	}
}
