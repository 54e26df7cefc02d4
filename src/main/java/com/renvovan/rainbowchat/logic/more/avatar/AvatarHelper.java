/*
 * Manages user avatars: it builds the server download URL, locates the local cache folder, finds
 * or deletes cached files named uid_md5.jpg, decodes a bitmap from the newest cached file, and
 * uploads a new avatar in the background. To view an avatar, the code uses the server URL while
 * the IM connection is up. When offline it falls back to the newest cached file, and otherwise
 * notifies the caller's observer. Lookup, deletion and bitmap loading all go through
 * getUserAvatarSavedDir and match the uid against the text before the first underscore of each
 * file name. Upload subclasses supply the success and failure callbacks.
 */
package com.renvovan.rainbowchat.logic.more.avatar;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.eva.android.BitmapHelper;
import com.eva.android.IntentFactory;
import com.eva.android.widget.DataLoadingAsyncTask;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.network.http.HttpFileUploadHelper;
import com.renvovan.rainbowchat.utils.ToolKits;

import java.io.File;
import java.util.HashMap;
import java.util.Observer;

import net.x52im.mobileimsdk.android.ClientCoreSDK;

/**
 * 头像相关辅助工具类。
 */
public class AvatarHelper
{
	private final static String TAG = AvatarHelper.class.getSimpleName();

	/**
	 * Opens the image viewer for the uid's avatar. The observer is called, with two nulls, only
	 * when offline and no cached file exists, so a caller can react to a missing avatar.
	 */
	public static void showAvatarImage(Activity activity, String uid, Observer observerIfNoAvatar)
	{
		// 当前已在服务器连接状态下时直接从服务器端拉取最新头像
		if(ClientCoreSDK.getInstance().isConnectedToServer())
		{
			activity.startActivity(IntentFactory.createImageViewActivityIntent_fromUrl(activity,
					getUserAvatarDownloadURL2022(uid),
					getUserAvatarSavedDir(activity)));
		}
		// 当前处于非服务器连接状态时从本地缓存查看
		else
		{
			// Null here means the cache folder is unavailable or holds no file for this uid.
			File cachedAvatarFile = getUserCachedAvatar(activity, uid);
			if(cachedAvatarFile != null)
				activity.startActivity(IntentFactory.createImageViewActivityIntent_fromFile(activity, cachedAvatarFile.getAbsolutePath()));
			else if(observerIfNoAvatar != null)
				observerIfNoAvatar.update(null, null);
		}
	}

	/**
	 * 根据指定uid和md5值获得被缓存在本地的头像文件名。
	 * <p>
	 * 注意：本方法只负责生成文件名，该文件是否真实存在需要调用者自已通过File.exists()来确定。
	 * 
	 * @param uid 指定的用户uid
	 * @param md5ForCachedAvatar 指定用户头像的md5值
	 * @return 返回指定用户uid和指定md5的缓存文件名，返回值为null说明参数不合规
	 */
	public static String getUserCachedAvatarFileName(String uid, String md5ForCachedAvatar)
	{
		// Either null argument yields null, so callers must check before building a File from the
		// result.
		if(uid == null || md5ForCachedAvatar == null)
		{
			Log.w(TAG, "无效的参数：uid == null || md5ForCachedAvatar == null!");
			return null;
		}

		// For example, uid "400069" and md5 "ab12" give "400069_ab12.jpg". The part before the
		// first underscore is what the lookup and delete methods compare with the uid.
		return uid+"_"+md5ForCachedAvatar+".jpg";
	}

	/**
	 * 获得指定用户的头像下载地址。
	 *
	 * @param userUid
	 * @return 头像下载的完整url
	 */
	public static String getUserAvatarDownloadURL2022(String userUid)
	{
		// The uid is concatenated as given, and enforceDawnload=1 is added to every request.
		String fileURL = com.renvovan.rainbowchat.SystemConfig.getServerRoot() + "/"
				+ "rainbowchat_pro/UserAvatarDownloader" +
						"?action=ad" +
						"&user_uid=" + userUid + ("&enforceDawnload=1");
		return fileURL;
	}

	public static String getUserAvatarSavedDirHasSlash(Context context)
	{
		String dir = getUserAvatarSavedDir(context);
		// A null directory stays null, so callers can still tell that the cache is unavailable.
		return dir == null?null:dir+"/";
	}

	/**
	 * 获取用户头像保存的目录。
	 * <p>
	 * 即：默认缓存目录下的 /rainbowchatx_pro/img
	 * 
	 * @param context
	 * @return 返回本地头像保存的目录，默认缓存目录不可用时返回null
	 */
	public static String getUserAvatarSavedDir(Context context)
	{
		String dir = null;

		// Yields null when the default cache folder is missing. The img subfolder itself is
		// neither checked nor created here, so callers test exists() themselves.
		File sysExternalStorageDirectory = ToolKits.getDefaultCacheDir();
		if (sysExternalStorageDirectory != null && sysExternalStorageDirectory.exists())
		{
			dir = sysExternalStorageDirectory.getAbsolutePath()+"/rainbowchatx_pro/img";
		}

		return dir;
	}

	/**
	 * 删除指定用户已缓存到本地的头像文件。
	 *
	 * @param fileNameExceptToDelete 该参数不为空时，与其同名的头像文件不会被删除
	 */
	public static void deleteUserAvatar(Context context, String uidToDelete, String fileNameExceptToDelete)
	{
		String avatarDirStr = getUserAvatarSavedDir(context);

		File avatarTempDir = avatarDirStr == null ? null : new File(avatarDirStr);
		if(avatarTempDir != null && avatarTempDir.exists())
		{
			// listFiles can return null on an I/O error; that case and an empty folder both skip
			// the loop.
			File[] allCachedAvatars = avatarTempDir.listFiles();
			if(allCachedAvatars != null && allCachedAvatars.length > 0)
			{
				for(File f : allCachedAvatars)
				{
					String cachedAvatarFileName = f.getName();

					// 头像缓存文件名的格式为：uid_md5.jpg
					int separatorIndex = cachedAvatarFileName.indexOf("_");
					// 文件名校验：是否含有“_”字符
					if(cachedAvatarFileName != null && separatorIndex != -1)
					{
						// For "400069_ab12.jpg" this gives "400069". Names with no underscore were
						// already skipped.
						String cachedUid = cachedAvatarFileName.substring(0, separatorIndex);
						// Files of other uids are never touched. Passing the newly saved file name
						// keeps that copy while older copies of the same uid are removed.
						if(cachedUid!=null && cachedUid.equals(uidToDelete))
						{
							// 如果未指定参数fileNameExceptToDelete或指定了它但它的值和本次遍历项文件名不同时就删除掉
							if(fileNameExceptToDelete == null || !fileNameExceptToDelete.equals(cachedAvatarFileName))
								f.delete();
						}
					}
				}
			}
		}
		else
			Log.d(TAG, "【ChangeAvatar】用户的头像缓存目录不存，上传自已头像操作时无需尝试删除自已的头像缓存.");
	}

	/**
	 * 获取本地已被缓存的用户头像按指定宽高采样后的Bitmap对象。
	 *
	 * @param context
	 * @param uid 用户uid
	 * @param reqWidth 期望的宽，单位px
	 * @param reqHeight 期望的高，单位px
	 * @return 返回头像Bitmap对象，本地无缓存头像时返回null
	 */
	public static Bitmap getUserCachedAvatarBitmap(Context context, String uid, int reqWidth, int reqHeight)
	{
		Bitmap bp = null;  
		
		File f = AvatarHelper.getUserCachedAvatar(context, uid);
		if(f!=null && f.exists())
		{
			// Decoding uses the options that BitmapHelper computes from the file path and the
			// requested size. decodeFile returns null if the file cannot be decoded.
			BitmapFactory.Options onlyReadImageSizeOpt = BitmapHelper.computeSampleSize2(f.getAbsolutePath(), reqWidth, reqHeight);
			bp = BitmapFactory.decodeFile(f.getAbsolutePath(), onlyReadImageSizeOpt);  
		}
		
		return bp;
	}

	/**
	 * 获得本地已被缓存的指定用户最新的头像文件（同一用户可能缓存有多份头像，
	 * 本方法返回其中最后修改时间最晚的一份）。
	 * 
	 * @param context
	 * @param uid 用户uid
	 * @return 返回null表示本地没有该用户的头像缓存，否则头像文件的File对象将被返回
	 */
	public static File getUserCachedAvatar(Context context, String uid)
	{
		// 头像缓存在本地文件系统上的目录
		String avatarDirStr = AvatarHelper.getUserAvatarSavedDir(context);

		File cachedAvatarForRet = null;
		
		File avatarTempDir = avatarDirStr == null ? null : new File(avatarDirStr);
		// A null uid returns null without scanning the folder.
		if(uid != null && avatarTempDir != null && avatarTempDir.exists())
		{
			File[] allCachedAvatars = avatarTempDir.listFiles();
			if(allCachedAvatars != null && allCachedAvatars.length > 0)
			{
				for(File f : allCachedAvatars)
				{
					String cachedAvatarFileName = f.getName();
					
					// 头像缓存文件名的格式为：uid_md5.jpg
					int separatorIndex = cachedAvatarFileName.indexOf("_");
					// 文件名校验：是否含有“_”字符
					if(cachedAvatarFileName != null && separatorIndex != -1)
					{
						String cachedUid = cachedAvatarFileName.substring(0, separatorIndex);
						if(cachedUid!=null && cachedUid.equals(uid))
						{
							// 第一个符合条件的文件，或最后修改时间晚于当前
							// 已选中文件的，将其作为要返回的头像文件
							if(cachedAvatarForRet==null || f.lastModified() > cachedAvatarForRet.lastModified())
								cachedAvatarForRet = f;
						}
					}
				}
			}
		}

		return cachedAvatarForRet;
	}

	/**
	 * 异步上传用户头像到服务器上。
	 */
	public abstract static class AvatarUploadAsync extends DataLoadingAsyncTask<Object, Integer, Boolean>
	{
		/**
		 * Set from params[4] in doInBackground and read later in onPostExecuteImpl. It is either
		 * handed to afterSucess or recycled.
		 */
		private Bitmap bmOfTempAvatar = null;
		
		public AvatarUploadAsync(Activity parentActivity)
		{
			// Passes the uploading message string to the base task together with the parent
			// activity.
			super(parentActivity, parentActivity.getString(R.string.user_info_avatar_uploading));
		}

		@Override
		protected Boolean doInBackground(Object... params)
		{
			Boolean result = false;

			// Exactly five parameters are required, in this order: local file path, uid used as
			// the upload file name, server URL, local user's uid, and bitmap. Any other count logs
			// an error and returns false without uploading.
			if(params != null && params.length == 5)// 参数顺序一定要和这里规定的一样
			{
				// local image file path
				final String path = (String)params[0];
				final String uid = (String)params[1];
				final String serverURL = (String)params[2];
				final String localUserUid = (String)params[3];
				bmOfTempAvatar = (Bitmap)params[4];

				// 通过它可以传递一些HTTP请求参数到服务器端
				HashMap<String, String> requestProperties = new HashMap<String, String>();
				// The local user's uid identifies the uploader, while the second parameter is sent
				// as file_name.
				requestProperties.put("user_uid", localUserUid);
				requestProperties.put("file_name", uid);

				// 执行文件上传操作
				 result = HttpFileUploadHelper.uploadFile(path, uid, serverURL, requestProperties);
			}
			else
				Log.e(AvatarUploadAsync.class.getSimpleName(), "无效的参数个数："+(params != null ? params.length:0));

			return result;
		}

		@Override
		protected void onPostExecuteImpl(Object _result)
		{
			// Neither callback runs for a null result.
			if(_result != null)
			{
				Boolean result = (Boolean)_result;
				
				//是否上传成功
				if(result)
				{
					// The bitmap is not recycled on success, because afterSucess receives it and
					// the subclass decides what to do with it.
					afterSucess(bmOfTempAvatar);
				}
				else
				{
					// 上传失败时也要记得释放内存
					if(bmOfTempAvatar != null && !bmOfTempAvatar.isRecycled())
						bmOfTempAvatar.recycle();
					
					// By this point the bitmap has already been recycled, so afterFaild must not
					// use it.
					afterFaild();
				}
			}
		}
		
		/**
		 * 当文件异步上传成功时被调用。
		 */
		protected abstract void afterSucess(Bitmap bmForAvatarWillsave);
		
		/**
		 * 当文件异步上传失败时被调用。
		 */
		protected abstract void afterFaild();
	}
}
