package com.renvovan.rainbowchat.logic.chat_root.sendimg;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.SystemConfig;
import com.renvovan.rainbowchat.http.logic.dto.RosterElementEntity;
import com.renvovan.rainbowchat.logic.chat_root.model.Message;
import com.renvovan.rainbowchat.network.http.HttpFileUploadHelper;
import com.renvovan.rainbowchat.utils.ToolKits;

import java.io.File;
import java.util.HashMap;

/**
 * Folder, names, upload and download URLs of the pictures of chat messages.
 * <p>
 * Sent pictures, the thumbnails of received ones ("th_" + name), own location previews and
 * the first frames of short videos all live in one folder: &lt;cache&gt;/rainbowchatx_pro/img.
 */
public class SendImageHelper
{
	private static final String TAG = SendImageHelper.class.getSimpleName();

	/**
	 * The picture folder of the chats (null when there is no cache folder).
	 */
	public static String getSendPicSavedDir(Context context)
	{
		File cacheDir = ToolKits.getDefaultCacheDir(context);
		if(cacheDir == null || !cacheDir.exists())
			return null;
		return cacheDir.getAbsolutePath() + "/rainbowchatx_pro/img";
	}

	/**
	 * The picture folder of the chats, ending with "/" (null when there is no cache folder).
	 */
	public static String getSendPicSavedDirHasSlash(Context context)
	{
		String dir = getSendPicSavedDir(context);
		return dir == null ? null : dir + "/";
	}

	/**
	 * The name a picture is sent under: its md5 and ".jpg".
	 */
	public static String constructImageFileName(String fileMd5)
	{
		return fileMd5 + ".jpg";
	}

	/**
	 * Download URL of a sent picture ("th_" + name gives its thumbnail).
	 *
	 * @param needDump kept for the callers: the server serves the file either way
	 * @return null when no user is logged in
	 */
	public static String getImageDownloadURL(Context context, String fileName, boolean needDump)
	{
		return getBinaryDownloadURL(context, "image_d", fileName);
	}

	/**
	 * Uploads the picture (from the picture folder) of an image message. result.processing() is
	 * called at once, then processOk() or processFaild() on the UI thread.
	 *
	 * @param reserved not used (the chat list passes false)
	 */
	public static void processImageUpload(Context context, String fileName, Message.SendStatusSecondaryResult result, boolean reserved)
	{
		String dir = getSendPicSavedDirHasSlash(context);
		uploadBinaryAsync(context, "image", dir == null ? null : dir + fileName, fileName, result);
	}

	/**
	 * A BinaryDownloader URL of the server for the given download action (e.g. "image_d").
	 *
	 * @return null when no user is logged in
	 */
	public static String getBinaryDownloadURL(Context context, String action, String fileName)
	{
		RosterElementEntity localUser = MyApplication.getInstance(context).getIMClientManager().getLocalUserInfo();
		if(localUser == null)
			return null;
		return SystemConfig.getServerRoot() + "/rainbowchat_pro/BinaryDownloader?action=" + action
				+ "&user_uid=" + localUser.getUser_uid() + "&file_name=" + fileName;
	}

	/**
	 * Uploads a file to the server's BinaryUploader under the given action ("image", "voice"
	 * ...) off the UI thread: result.processing() at once, processOk() or processFaild() on the UI
	 * thread when done.
	 */
	public static void uploadBinaryAsync(Context context, final String action, final String filePath, final String fileName
			, final Message.SendStatusSecondaryResult result)
	{
		result.processing();

		RosterElementEntity localUser = MyApplication.getInstance(context).getIMClientManager().getLocalUserInfo();
		final String uid = (localUser == null ? null : localUser.getUser_uid());
		final Handler mainHandler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				boolean ok = false;
				if(uid != null && filePath != null && new File(filePath).isFile())
				{
					HashMap<String, String> props = new HashMap<String, String>();
					props.put("user_uid", uid);
					props.put("file_name", fileName);
					ok = HttpFileUploadHelper.uploadFile(filePath, fileName
							, SystemConfig.getServerRoot() + "/rainbowchat_pro/BinaryUploader?action=" + action, props);
				}
				else
					Log.w(TAG, "Nothing to upload (uid=" + uid + ", file=" + filePath + ").");

				if(!ok)
					Log.w(TAG, "Upload of " + filePath + " (" + action + ") failed.");
				final boolean sucess = ok;
				mainHandler.post(new Runnable()
				{
					@Override
					public void run()
					{
						if(sucess)
							result.processOk();
						else
							result.processFaild();
					}
				});
			}
		}, "binary-upload").start();
	}
}
