/*
 * Builds the file names, local directories and download URLs for short videos and their
 * first-frame preview images. Video names carry a duration and the MD5 as duration_md5.mp4, and
 * getDurationFromShortVideoFileName reads that duration back. A preview is named after the local
 * video name when stored locally and after the MD5 on the server. The directory getters derive
 * from ToolKits.getDefaultCacheDir() and yield null when it is missing, and the HasSlash variants
 * pass that null on.
 */
package com.renvovan.rainbowchat.logic.chat_root.sendshortvideo;

import android.content.Context;
import android.util.Log;

import com.eva.epc.common.file.FileHelper;
import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.http.logic.dto.RosterElementEntity;
import com.renvovan.rainbowchat.utils.ToolKits;

import java.io.File;

/**
 * 短视频本地存储帮助类。
 */
public class ReceivedShortVideoHelper
{
	/** TAG：调试友好 */
	private static String TAG = ReceivedShortVideoHelper.class.getSimpleName();
	
	/**
	 * 构造本地短视频首帧第一张作为预览图的图片文件名（命名规则是：短视频文件名去掉扩展名.jpg）。
	 *
	 * @param videoFileName 短视频文件名
	 * @return 本地短视频首帧第一张作为预览图的图片文件名（命名规则是：短视频文件名去掉扩展名.jpg）。
	 */
	public static String constructShortVideoThumbName_localSaved(String videoFileName)
	{
		// A null name is logged and returns null instead of throwing.
		if(videoFileName == null)
		{
			Log.w(TAG, "无效的参数：videoFileName == null!");
			return null;
		}
		 
		// Whatever FileHelper.getFileNameWithoutExt returns for the video name gets .jpg appended,
		// which ties each local preview to its video by name.
		return FileHelper.getFileNameWithoutExt(videoFileName)+".jpg";
	}
	
	/**
	 * 构造短视频首帧第一张作为预览图的图片文件名（命名规则是：md5.jpg），该首帧预览图
	 * 专门是在上传服务端的时候使用的。
	 * 
	 * @param videoFileMd5 短视频文件的md5值
	 * @return 短视频首帧第一张作为预览图的图片文件名（命名规则是：md5.jpg）
	 */
	public static String constructShortVideoThumbName_toServer(String videoFileMd5)
	{
		if(videoFileMd5 == null)
		{
			Log.w(TAG, "无效的参数：videoFileMd5 == null!");
			return null;
		}
		 
		// Keyed only by the MD5, so the same video content always maps to the same server-side
		// preview name, e.g. md5 abc gives abc.jpg.
		return videoFileMd5+".jpg";
	}
	 
	/**
	 * 构造短视频文件名（命名规则是：时长_md5.mp4）。
	 *
	 * @param duration 短视频时长
	 * @param videoFileMd5 短视频文件的md5值
	 * @return 短视频文件名（命名规则是：时长_md5.mp4）
	 */
	public static String constructShortVideoFileName(long duration, String videoFileMd5)
	{
		if(videoFileMd5 == null)
		{
			Log.w(TAG, "无效的参数：fileNameNoExt == null!");
			return null;
		}
		 
		// The duration is written unchanged as the prefix, e.g. 15300 with md5 abc gives
		// 15300_abc.mp4.
		return String.valueOf(duration)+"_"+videoFileMd5+".mp4";
	}

	/**
	 * 从短视频文件中获取其时长值。
	 *
	 * @param voiceFileName 短视频文件（命名规则是：时长_md5.mp4）
	 * @return 短视频文件时长
	 */
	public static int getDurationFromShortVideoFileName(String voiceFileName)
	{
		// Stays 0 for a null name, a name without an underscore, or a prefix that does not parse
		// as a long.
		int duration = 0;
		if(voiceFileName != null 
				&& voiceFileName.contains("_"))
		{
			String durationStr = voiceFileName.substring(0, voiceFileName.indexOf("_"));
			try
			{
				// Integer division truncates: 15300_abc.mp4 gives 15300/1000 = 15, while a prefix
				// of 999 gives 0.
				duration = (int)(Long.parseLong(durationStr)/1000);
			}
			catch(Exception e)
			{}
		}
		return duration;
	}
	 
	/**
	 * 本地用来保存已接到的短视频文件的目录（带结尾的/）。
	 *
	 * @return 本地保存已接到的短视频文件的目录
	 */
	public static String getReceivedShortVideoSavedDirHasSlash()
	{
		String dir = getReceivedShortVideoSavedDir();
		if(dir == null)
			return null;
		
		return dir + "/";
	}
	
	/**
	 * 本地用来保存已接到的短视频文件的目录。
	 * 
	 * @return 本地保存已接到的短视频文件的目录
	 */
	public static String getReceivedShortVideoSavedDir()
	{
		String dir = null;
		
		File sysExternalStorageDirectory = ToolKits.getDefaultCacheDir();
	 	if(sysExternalStorageDirectory != null && sysExternalStorageDirectory.exists())
	 	{
	 		// Only the cache root's existence is checked; the shortvideo subfolder path is
	 		// returned whether or not that folder exists yet.
	 		dir = sysExternalStorageDirectory.getAbsolutePath()+"/rainbowchatx_pro/shortvideo";
	 	}
	 	
 		return dir;
	}
	
	/**
	 * 本地用来保存已接到的短视频文件的预览图的目录（带结尾的/）。
	 *
	 * @return 本地保存已接到的短视频文件的预览图的目录
	 */
	public static String getReceivedShortVideoPreviewSavedDirHasSlash()
	{
		String dir = getReceivedShortVideoPreviewSavedDir();
		if(dir == null)
			return null;
		
		return dir + "/";
	}
	
	/**
	 * 本地用来保存已接到的短视频文件的预览图的目录。
	 * 
	 * @return 本地保存已接到的短视频文件的首帧预览图的目录
	 */
	public static String getReceivedShortVideoPreviewSavedDir()
	{
		String dir = null;
		
		File sysExternalStorageDirectory = ToolKits.getDefaultCacheDir();
	 	if(sysExternalStorageDirectory != null && sysExternalStorageDirectory.exists())
	 	{
	 		// Previews go to a separate img subfolder under the same root as the videos, with the
	 		// same null rule.
	 		dir = sysExternalStorageDirectory.getAbsolutePath()+"/rainbowchatx_pro/img";
	 	}
	 	
		return dir;
	}
	
	/**
	 * 获取短视频文件下载的URL地址。
	 * 
	 * @param context 上下文
	 * @param file_name 短视频文件名
	 * @param fileMd5 短视频文件的MD5
	 * @return 返回null表示获取不到本地用户信息
	 */
	public static String getShortVideoDownloadURL(Context context, String file_name, String fileMd5)
	{
		String fileURL = null;
		RosterElementEntity localUser = MyApplication.getInstance(context).getIMClientManager().getLocalUserInfo();
		// Without a local user this returns null; otherwise the uid, file name and MD5 are
		// appended as query parameters exactly as passed in.
		if(localUser != null)
			fileURL= com.renvovan.rainbowchat.SystemConfig.getServerRoot() + "/rainbowchat_pro/ShortVideoDownloader"+"?user_uid="+localUser.getUser_uid()+"&file_name="+file_name+"&file_md5="+fileMd5;
		return fileURL;
	}
	
	/**
	 * 获取短视频文件的首帧预览图的文件下载的URL地址。
	 * 
	 * @param context 上下文
	 * @param thumbImageFileName 短视频以首帧预览图的图片文件名（命名规则是：md5.jpg）
	 * @param videofileMd5 短视频文件的MD5值
	 * @return 返回null表示获取不到本地用户信息
	 */
	public static String getShortVideoThumbDownloadURL(Context context, String thumbImageFileName, String videofileMd5)
	{
		String fileURL = null;
		RosterElementEntity localUser = MyApplication.getInstance(context).getIMClientManager().getLocalUserInfo();
		if(localUser != null)
			fileURL= com.renvovan.rainbowchat.SystemConfig.getServerRoot() + "/rainbowchat_pro/ShortVideoThumbDownloader"+"?user_uid="+localUser.getUser_uid()+"&thumb_image_file_name="+thumbImageFileName+"&video_file_md5="+videofileMd5;
		return fileURL;
	}
}
