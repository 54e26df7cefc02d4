package com.renvovan.rainbowchat.logic.profile.photo;

import android.content.Context;

import com.renvovan.rainbowchat.SystemConfig;

/**
 * Addresses of the profile photo album's files on the server.
 */
public class UploadPhotoHelper
{
	/**
	 * Where a photo (or its thumbnail, "th_" + name) is downloaded from.
	 */
	public static String getPhotoDownloadURL(Context context, String fileName)
	{
		return SystemConfig.getServerRoot() + "/rainbowchat_pro/BinaryDownloader?action=photo_d&file_name=" + fileName;
	}

	/**
	 * Where a new photo is uploaded (multipart: file, user_uid, file_name); it then enters the
	 * user's album.
	 */
	public static String getPhotoUploadURL(Context context)
	{
		return SystemConfig.getServerRoot() + "/rainbowchat_pro/BinaryUploader?action=photo";
	}
}
