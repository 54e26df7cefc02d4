/* Stand-in for the com.eva utility library's IntentFactory: written from the app's calls. */
package com.eva.android;

import android.content.Context;
import android.content.Intent;

import com.eva.android.widget.ImageViewActivity;

/**
 * Intents for the image viewer and the short-video player.
 */
public class IntentFactory
{
	/** int: 0 = local file path, 1 = content Uri string, 2 = URL to download. */
	public static final String EXTRA_IMAGE_DATA_TYPE = "imageDataType";
	/** String: the path, Uri string or URL, as told by EXTRA_IMAGE_DATA_TYPE. */
	public static final String EXTRA_IMAGE_DATA_SRC = "imageDataSrc";
	/** String: folder a downloaded image is saved into (type 2 only). */
	public static final String EXTRA_IMAGE_SAVE_DIR = "imageSaveDir";
	/** String: free data for subclasses of the viewer (the peer id when sending a picture). */
	public static final String EXTRA_EX_DATA1 = "exData1";
	/** String: free data for subclasses of the viewer (the chat type when sending a picture). */
	public static final String EXTRA_EX_DATA2 = "exData2";

	/** int: 0 = local file path, 2 = URL to download. */
	public static final String EXTRA_VIDEO_DATA_TYPE = "videoDataType";
	/** String: the path or URL, as told by EXTRA_VIDEO_DATA_TYPE. */
	public static final String EXTRA_VIDEO_DATA_SRC = "videoDataSrc";
	/** String: folder a downloaded video is saved into (type 2 only). */
	public static final String EXTRA_VIDEO_SAVE_DIR = "videoSaveDir";

	/** The app's player screen, named so this compiles before it exists. */
	private static final String SHORT_VIDEO_PLAYER_ACTIVITY =
			"com.renvovan.rainbowchat.logic.chat_root.sendshortvideo.ShortVideoPlayerActivity";

	public static Intent createImageViewActivityIntent_fromFile(Context context, String filePath)
	{
		Intent intent = new Intent(context, ImageViewActivity.class);
		intent.putExtra(EXTRA_IMAGE_DATA_TYPE, 0);
		intent.putExtra(EXTRA_IMAGE_DATA_SRC, filePath);
		return intent;
	}

	public static Intent createImageViewActivityIntent_fromUrl(Context context, String url, String saveDir)
	{
		Intent intent = new Intent(context, ImageViewActivity.class);
		intent.putExtra(EXTRA_IMAGE_DATA_TYPE, 2);
		intent.putExtra(EXTRA_IMAGE_DATA_SRC, url);
		intent.putExtra(EXTRA_IMAGE_SAVE_DIR, saveDir);
		return intent;
	}

	public static Intent createShortVideoPlayerActivityIntent_fromFile(Context context, String filePath)
	{
		Intent intent = new Intent();
		intent.setClassName(context, SHORT_VIDEO_PLAYER_ACTIVITY);
		intent.putExtra(EXTRA_VIDEO_DATA_TYPE, 0);
		intent.putExtra(EXTRA_VIDEO_DATA_SRC, filePath);
		return intent;
	}

	public static Intent createShortVideoPlayerActivityIntent_fromUrl(Context context, String url, String saveDir)
	{
		Intent intent = new Intent();
		intent.setClassName(context, SHORT_VIDEO_PLAYER_ACTIVITY);
		intent.putExtra(EXTRA_VIDEO_DATA_TYPE, 2);
		intent.putExtra(EXTRA_VIDEO_DATA_SRC, url);
		intent.putExtra(EXTRA_VIDEO_SAVE_DIR, saveDir);
		return intent;
	}
}
