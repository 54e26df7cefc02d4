package com.renvovan.rainbowchat.logic.chat_root.sendlocation.utils;

import android.content.Context;

import com.renvovan.rainbowchat.logic.chat_root.sendimg.SendImageHelper;

/**
 * Download URLs of the map previews of location messages.
 */
public class LocationUtils
{
	/**
	 * Download URL of a location message's preview picture, uploaded by its sender.
	 *
	 * @param needDump kept for the callers: the server serves the file either way
	 * @return null when no user is logged in
	 */
	public static String getPreviewImageDownloadURL(Context context, String prewviewImgFileName, boolean needDump)
	{
		return SendImageHelper.getBinaryDownloadURL(context, "location_d", prewviewImgFileName);
	}

	/**
	 * The map picture of a place given by its coordinates. No map service is reachable from this
	 * app's server, so there is none: null, and the list shows its default preview.
	 */
	public static String getPreviewImageDownloadURL2(Context context, double longitude, double latitude)
	{
		return null;
	}
}
