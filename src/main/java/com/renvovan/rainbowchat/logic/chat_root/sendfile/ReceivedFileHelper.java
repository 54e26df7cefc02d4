/*
 * Works out where received files are stored, as a fixed subpath under the default cache directory.
 * It also builds the server URL that fetches a large file by its MD5, starting from a byte offset
 * so a download can resume. Each method returns null when what it needs, the cache directory or
 * the logged-in user, is not available.
 */
package com.renvovan.rainbowchat.logic.chat_root.sendfile;

import android.content.Context;

import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.http.logic.dto.RosterElementEntity;

import java.io.File;

/**
 * 收到的文件（图片、视频等）的存储路径的辅助类。
 */
public class ReceivedFileHelper
{
	/** 文件缓存目录根命名 */
	private final static String cacheDirName = "rainbowchatx_pro";

	/** 收到的文件保存的目录名（相对于根目录（本类中定义的文件缓存目录根命名）） */
	private final static String REC_MSG_SAVED_PATH = "/".concat(cacheDirName).concat("/file");
	
	/**
	 * 【大文件下载专用方法】获得收到的文件（包括图片、视频等）的存储路径（以“/”结尾）。
	 * @return  文件存储的是所在的路径（不含文件名在内），返回的路径结尾处带有“/”！
	 */
	public static String getReceivedFileSavedDirHasSlash() {
		String path = getReceivedFileSavedDir();
		// A null from the directory lookup passes straight through; otherwise a cache directory of
		// /a/cache gives /a/cache + REC_MSG_SAVED_PATH + "/".
		return path == null?null:(path + "/"); 
	}
	
	/**
	 * 【大文件下载专用方法】
	 * @return 文件存储的是所在的路径（不含文件名在内），缓存目录不存在时返回null
	 */
	public static String getReceivedFileSavedDir()
	{
		String dirName = null;
		
		File dir = com.renvovan.rainbowchat.utils.ToolKits.getDefaultCacheDir();
		// The path is built only when the cache directory exists; the file subdirectory itself is
		// neither created nor checked here.
		if(dir !=null && dir.exists())
			dirName = dir.getAbsolutePath() + REC_MSG_SAVED_PATH;

		return dirName; 
	}
	
	/**
	 * 获得基础界面“下载文件”功能页上的大文件的下载URL。
	 * 
	 * @param context
	 * @param fileMD5 文件MD5
	 * @param skipLength 从服务器端的指定位置进行“跳过”，从而实现断点下载的功能
	 * @return 本地用户信息不存在时返回null
	 */
	public static String getBigFileDownloadURL(Context context, String fileMD5, long skipLength) {

		RosterElementEntity re  = MyApplication.getInstance(context).getIMClientManager().getLocalUserInfo();

		String downloadURL = null;
		if(re != null) {
			// A skipLength of 1048576, for example, asks the server to skip the first 1 MB already
			// saved locally.
			downloadURL = com.renvovan.rainbowchat.SystemConfig.getServerRoot() + "/rainbowchat_pro/BigFileDownloader"
					+"?user_uid="+re.getUser_uid()+"&file_md5="+fileMD5+"&skip_length="+skipLength;
		}
		
		return downloadURL;
	}
}
