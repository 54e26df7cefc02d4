/*
 * Uploads a short video as a resumable chunked upload, then its first-frame preview image, and
 * reflects each step on the chat message through its send statuses. processShortVideoUpload first
 * checks the shared BigFileUploadManager for a running task with the same MD5, then validates its
 * inputs and the logged-in user. It then asks the server in the background how much of the file it
 * already holds: a complete file goes straight to success, a partial one resumes from the reported
 * chunk, and anything else starts at chunk 1. ShortVideoUploadTaskListenerForChat receives the
 * manager's callbacks and forwards every change to the manager's file-status observer. Each check
 * that stops the video upload reports through its onError.
 */
package com.renvovan.rainbowchat.logic.chat_root.sendshortvideo;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.eva.android.widget.DataLoadingAsyncTask;
import com.eva.android.widget.WidgetUtils;
import com.eva.epc.common.util.CommonUtils;
import com.eva.framework.dto.DataFromServer;
import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.http.logic.dto.RosterElementEntity;
import com.renvovan.rainbowchat.logic.chat_root.model.Message;
import com.renvovan.rainbowchat.network.http.HttpFileUploadHelper;
import com.renvovan.rainbowchat.network.http.HttpRestHelper;
import com.renvovan.rainbowchat.network.http.bigfile.BigFileUploadManager;
import com.renvovan.rainbowchat.network.http.bigfile.BigFileUploadTask;
import com.renvovan.rainbowchat.network.http.bigfile.BigFileUploadTaskListener;

import java.io.File;
import java.util.HashMap;
import java.util.Observer;

/**
 * 短视频发送辅助类。
 */
public class SendShortVideoHelper
{
	public final static String TAG = SendShortVideoHelper.class.getSimpleName();

	/**
	 * 处理短视频发送上传。
	 *
	 * @param context 上下文
	 * @param videoFileName 短视频文件名
	 * @param videoFilePath 短视频文件路径
	 * @param videoFileMd5 短视频文件MD5值
	 * @param cme 对应的聊天信息对象
	 * @param observerForFileUploadProcessOK 文件上传成功处理完成后的通知观察者，可为null
	 */
	public static void processShortVideoUpload(final Context context, final String videoFileName, final String videoFilePath, final String videoFileMd5
			, final com.renvovan.rainbowchat.logic.chat_root.model.Message cme, final Observer observerForFileUploadProcessOK)
	{
		// 创建一个上传监听逻辑实现
		ShortVideoUploadTaskListenerForChat utl = new ShortVideoUploadTaskListenerForChat(context, cme)
		{
			// Runs once the video is on the server or was found already there. The refreshCME flag
			// makes the final refresh happen exactly once: in the async task's completion if the
			// preview upload started, otherwise in the finally block.
			// observerForFileUploadProcessOK is notified at the end without waiting for that
			// asynchronous preview upload.
			@Override
			protected void notificateFileUploaedSucessObserver()
			{
				boolean refreshCME = true;

				try
				{
					// 上传短视频首帧预览图到服务器
					// 文件上传到服务器后的短视频首帧预览图文件的文件名
					final String imgtToServerName = ReceivedShortVideoHelper.constructShortVideoThumbName_toServer(videoFileMd5);
					// 文件上传前在本地保存时的文件名
					final String imgtLocalSavedName = ReceivedShortVideoHelper.constructShortVideoThumbName_localSaved(videoFileName);

					// 文件检查，必须通过
					final File imgFile = new File(ReceivedShortVideoHelper.getReceivedShortVideoPreviewSavedDirHasSlash() + imgtLocalSavedName);
					// A missing preview file or local user only skips the preview upload; the
					// video still ends at secondary status 3 through the finally block.
					if(imgFile.exists())
					{
						Log.i(TAG, "【短视频上传-上传首帧预览图】首帧预览图已存在，马上进入上传逻辑....（文件位置："+imgFile.getAbsolutePath()+"）");

						RosterElementEntity localUser = MyApplication.getInstance2().getIMClientManager().getLocalUserInfo();
						if(localUser != null)
						{
							// 最终显示的刷新交由异步上传完成后处理
							refreshCME = false;

							// The message gets secondary status 3 whether the preview upload
							// succeeds or fails, so a failed preview never marks the video message
							// as failed.
							new DataLoadingAsyncTask<Object, Integer, Boolean>(MyApplication.getInstance2(), false) {
								@Override
								protected Boolean doInBackground(Object... params)
								{
									Boolean b = false;

									HashMap<String, String> requestProperties = new HashMap<String, String>();
									requestProperties.put("user_uid", localUser.getUser_uid());
									requestProperties.put("file_name", imgtToServerName);

									// 取得首帧预览图的上传URL地址
									String fileURL = com.renvovan.rainbowchat.SystemConfig.getServerRoot() + "/rainbowchat_pro/ShortVideoThumbUploader";

									// The bytes come from the locally named preview file, but the
									// MD5-based server name is both the upload name and the
									// file_name property.
									b = HttpFileUploadHelper.uploadFile(imgFile.getAbsolutePath(), imgtToServerName, fileURL, requestProperties);

									return b;
								}

								@Override
								protected void onPostExecuteImpl(Object result)
								{
									if(result != null)
									{
										Boolean b = (Boolean)result;

										if(b)
										{
											Log.i(SendShortVideoHelper.TAG, "【短视频上传-上传首帧预览图】首帧文件上传成功【OK】（"+imgFile.getAbsolutePath()+"）");
										}
										else
										{
											Log.w(SendShortVideoHelper.TAG, "【短视频上传-上传首帧预览图】首帧文件上传失败【NO】（"+imgFile.getAbsolutePath()+"）");
										}

										// 接口调用完成后，刷新一下最终显示
										entityInChatListView.setSendStatusSecondary(3);
										notificateStatusChangedObserver(videoFileName, videoFileMd5, videoFilePath);
									}
								}

							}.execute();
						}
						else
						{
							Log.w(TAG, "【短视频上传-上传首帧预览图】localUser==null，本次上传没有继续【NO】!");
						}
					}
					else
					{
						Log.w(TAG, "【短视频上传-上传首帧预览图】首帧预览图文件不存，本次上传没有继续【NO】!");
					}
				}
				catch (Exception e)
				{
					// Errors while preparing the preview upload are only logged; the finally block
					// still refreshes unless the async task was already started.
					Log.w(TAG, "【短视频上传-处理首帧预览图】上传首帧逻辑时出错了【NO】，原因："+e.getMessage(), e);
				}
				finally
				{
					// 未交由异步上传处理时，在此刷新最终显示
					if(refreshCME)
					{
						entityInChatListView.setSendStatusSecondary(3);
						notificateStatusChangedObserver(videoFileName, videoFileMd5, videoFilePath);
					}
				}

				// 通知文件上传成功处理完成
				if(observerForFileUploadProcessOK != null)
					observerForFileUploadProcessOK.update(null, null);
			}
		};

		// Without the manager nothing can be queued, so the else branch at the end fails the
		// message and also shows a restart prompt.
		BigFileUploadManager um = MyApplication.getInstance(context).getIMClientManager().getBigFileUploadManager();
		if(um != null)
		{
			// Tasks are keyed by video MD5, so sending the same video while it is still uploading
			// fails this message instead of starting a second upload.
			if(um.isUploading(videoFileMd5))
			{
				Log.w(TAG, "【短视频上传】要上传大文件："+videoFilePath+"， 已存在相同的上传任务，本次任务没有继续！");
				utl.onError(videoFileName, videoFileMd5, videoFilePath, -1, -1, -1);
			}
			else
			{
				// 预处理短视频文件
				if(videoFilePath != null && videoFileName != null && videoFileMd5 != null)
				{
					final RosterElementEntity localUser = MyApplication.getInstance(context).getIMClientManager().getLocalUserInfo();
					if(localUser != null)
					{
						// 先从服务端查询该文件的断点续传信息
						new AsyncTask<String, Integer, DataFromServer>()
						{
							@Override
							protected DataFromServer doInBackground(String... arg0)
							{
								// Runs on a background thread and looks the file up by video MD5
								// and user uid.
								return HttpRestHelper.queryBigFileInfoFromServer(videoFileMd5, localUser.getUser_uid(), 1);
							}

							@Override
							protected void onPostExecute(DataFromServer dfs)
							{
								// Used when the server reports no earlier upload of this file.
								int startChunck = 1;

								if(dfs != null && dfs.isSuccess())
								{
									// 服务端有返回数据时，按其结果决定如何上传
									if (dfs.getReturnValue() != null)
									{
										JSONObject ret = HttpRestHelper.parseBigFileInfoFromServer((String) dfs.getReturnValue());

										String retCode = ret.getString("retCode");
										String chunkCountInServer = ret.getString("chunkCount");
										Log.w(TAG, "【短视频上传】从服务端查询该文件的断点续传信息成功返回，数据结果：retCode=" + retCode + ", chunkCountInServer=" + chunkCountInServer
												+ "（videoFilePath=" + videoFilePath + ", videoFileName=" + videoFileName + ", videoFileMd5=" + videoFileMd5 + "）"
										);

										// retCode 1 means the complete file is already stored, so
										// the listener's success path, including the preview
										// upload, runs directly with -1 for both chunk values.
										if ("1".equals(retCode))
										{
											Log.i(TAG, "【短视频上传】大文件：" + videoFilePath + "已经存在于服务器，本次不需要重复上传文件了！【END】");
											// 直接将此文件的上传成功
											utl.onUploadSuccess(videoFileName, videoFileMd5, videoFilePath, -1, -1);
											return;
										}
										else if ("2".equals(retCode))
										{
											// 本次上传要从断点续传的第N块开始哦，此值是上次已正确上传到服务端的最后一块
											startChunck = CommonUtils.getIntValue(chunkCountInServer, 1);
											Log.i(TAG, "【短视频上传】大文件：" + videoFilePath + "的第" + chunkCountInServer + "块已经上传，本次将从第" + startChunck + "块续传。。。");
										}
										else
										{
											Log.d(TAG, "【短视频上传】大文件：" + videoFilePath + "从未上传过，本次将从第" + startChunck + "块开始从头上传。。。。。。");
										}

										if (um != null)
										{
											Log.i(TAG, "【短视频上传】要上传的大文件路径是：" + videoFilePath + "， 上传马上开始.......");

											// The task id is the video MD5, which is the key
											// isUploading checks; utl receives all progress,
											// success, error and pause callbacks.
											BigFileUploadTask.Builder ub = new BigFileUploadTask.Builder();
											ub.setFileName(videoFileName);
											ub.setId(videoFileMd5);
											ub.setUrl(com.renvovan.rainbowchat.SystemConfig.getServerRoot() + "/rainbowchat_pro/ShortVideoUploader");
											ub.setFilePath(videoFilePath);
											ub.setChunck(startChunck);
											ub.setFileMd5(videoFileMd5);
											ub.setListener(utl);

											// From here the message changes only through utl's
											// callbacks from the manager.
											um.addUploadTask(ub.build());
										}
										else
										{
											Log.w(TAG, "【短视频上传】UploadManager不能是null，本次上传取消!");
											utl.onError(videoFileName, videoFileMd5, videoFilePath, -1, -1, -1);
										}
									}
									else
									{
										Log.w(TAG, "【短视频上传】从服务端查询该文件的断点续传信息成功返回了，但返回结果为空，，本次任务没有继续！（videoFilePath="+videoFilePath+", videoFileName="+videoFileName+", videoFileMd5="+videoFileMd5+"）");
										utl.onError(videoFileName, videoFileMd5, videoFilePath, -1, -1, -1);
									}
								}
								else
								{
									Log.w(TAG, "【短视频上传】从服务端查询该文件的信息失败了，原因是："+(dfs == null ? null : dfs.getReturnValue())+"，本次任务没有继续！（videoFilePath="+videoFilePath+", videoFileName="+videoFileName+", videoFileMd5="+videoFileMd5+"）");
									utl.onError(videoFileName, videoFileMd5, videoFilePath, -1, -1, -1);
								}
							}
						}.execute();
					}
					else
					{
						Log.w(TAG, "【短视频上传】上传短视频时，localUser不应为null，本次上传取消!");
						utl.onError(videoFileName, videoFileMd5, videoFilePath, -1, -1, -1);
					}
				}
				else
				{
					Log.w(TAG, "【短视频上传】相关参数不能为空，本次上传取消（videoFilePath="+videoFilePath+", videoFileName="+videoFileName+", videoFileMd5="+videoFileMd5+"）!");
					utl.onError(videoFileName, videoFileMd5, videoFilePath, -1, -1, -1);
				}
			}
		}
		// UploadManager对象为null
		else
		{
			utl.onError(videoFileName, videoFileMd5, videoFilePath, -1, -1, -1);
			// The dialog is shown after the message has already been marked failed.
			WidgetUtils.showWithDialog(context, "提示", "短视频上传失败，请重启APP后再试！");
		}
	}

	/**
	 * Ties the upload manager's callbacks to one chat message: it keeps the context and message,
	 * maps each callback to status values on that message, and leaves the post-success work to the
	 * subclass hook.
	 */
	private static abstract class ShortVideoUploadTaskListenerForChat implements BigFileUploadTaskListener
	{
		protected Context context = null;
		protected com.renvovan.rainbowchat.logic.chat_root.model.Message entityInChatListView = null;

		public ShortVideoUploadTaskListenerForChat(Context ctx, Message cme)
		{
			this.context = ctx;
			this.entityInChatListView = cme;
		}


		@Override
		public void onUploading(String fileName, String fileMd5, String fileFullPath, int percent, int chunck, int chuncks)
		{

			Log.d(TAG, "【短视频上传-onUploading-[" + (chunck - 1) + "/" + chuncks + "]-%" + percent + "】" + fileName + ",上传进度：" + percent);

			// Each progress callback sets secondary status 2 and the latest percent, then
			// notifies.
			entityInChatListView.setSendStatusSecondary(2);
			entityInChatListView.setSendStatusSecondaryProgress(percent);
			notificateStatusChangedObserver(fileName, fileMd5, fileFullPath);
		}

		@Override
		public void onUploadSuccess(String fileName, String fileMd5, String fileFullPath, int chunck, int chuncks)
		{
			Log.i(TAG, "【短视频上传-onUploadSuccess】" + fileName + ", chunk/chunks=" + (chunck - 1) + "/" + chuncks);

			// Progress is set to 100 before the hook, so it reads complete even when the server
			// already had the file and no onUploading call ever happened.
			entityInChatListView.setSendStatusSecondaryProgress(100);
			notificateStatusChangedObserver(fileName, fileMd5, fileFullPath);

			notificateFileUploaedSucessObserver();
		}

		@Override
		public void onError(String fileName, String fileMd5, String fileFullPath, int errorCode, int chunck, int chuncks)
		{
			Log.w(TAG, "【短视频上传-onError】errorCode=" + errorCode +",file="+fileName+ ", chunk/chunks=" + (chunck - 1) + "/" + chuncks);

			// An error sets both values: secondary status 4 and main send status 2.
			entityInChatListView.setSendStatusSecondary(4);
			entityInChatListView.setSendStatus(2);
			notificateStatusChangedObserver(fileName, fileMd5, fileFullPath);
		}

		@Override
		public void onPause(String fileName, String fileMd5, String fileFullPath, int chunck, int chuncks)
		{
			// A pause only logs and leaves the message status unchanged.
			Log.i(TAG, "【短视频上传-onPause】" +fileName +", chunk/chunks="+(chunck-1)+"/"+ chuncks);
		}

		/**
		 * 通知上传状态监听器。
		 *
		 * @param fileName 文件名
		 * @param fileMd5 文件的MD5码
		 * @param fileFullPath 本地文件的完全路径
		 */
		protected void notificateStatusChangedObserver(String fileName, String fileMd5, String fileFullPath)
		{
			// The observer is looked up on every call; when the manager or its observer is
			// missing, the notification is dropped.
			BigFileUploadManager um = MyApplication.getInstance(context).getIMClientManager().getBigFileUploadManager();
			Observer fileStatusChangedObserver = (um == null ? null : um.getFileStatusChangedObserver());
			if(fileStatusChangedObserver != null)
			{
				// Observers get a null Observable and an Object[] holding file name, MD5 and full
				// path in that order.
				fileStatusChangedObserver.update(null, new Object[]{fileName, fileMd5, fileFullPath});
			}
		}

		/**
		 * 文件上传成功之后子类在这个方法中处理真正的的业务逻辑。
		 */
		abstract protected void notificateFileUploaedSucessObserver();
	}
}
