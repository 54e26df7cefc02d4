/*
 * Lets a chat screen pick a file, copy it into the received-files directory when needed, and hand
 * it to SendFileProcessor for sending. It also uploads large files in resumable chunks and maps
 * file extensions to icons. Picker results arrive through onParantActivityResult, which takes one
 * of two routes: a plain path list, or a content Uri that is first copied in the background.
 * processBigFileUpload asks the server how much of the file it already holds, then queues a
 * BigFileUploadTask on the shared BigFileUploadManager. Every upload callback writes its state
 * into the chat Message and notifies the manager's file-status observer.
 */
package com.renvovan.rainbowchat.logic.chat_root.sendfile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.eva.android.AndriodVersion;
import com.eva.android.FileHelperQ;
import com.eva.android.widget.DataLoadingAsyncTask2;
import com.eva.android.widget.WidgetUtils;
import com.eva.epc.common.file.FileHelper;
import com.eva.epc.common.util.CommonUtils;
import com.eva.framework.dto.DataFromServer;
import com.leon.lfilepickerlibrary.LFilePicker;
import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.http.logic.dto.RosterElementEntity;
import com.renvovan.rainbowchat.logic.chat_root.model.Message;
import com.renvovan.rainbowchat.network.http.HttpRestHelper;
import com.renvovan.rainbowchat.network.http.bigfile.BigFileUploadManager;
import com.renvovan.rainbowchat.network.http.bigfile.BigFileUploadTask;
import com.renvovan.rainbowchat.network.http.bigfile.BigFileUploadTaskListener;

import java.io.File;
import java.util.List;
import java.util.Observer;

/**
 * Stateless helper: every member is static and the only shared state is the application-wide
 * upload manager reached through MyApplication.
 */
public class SendFileHelper {

	/**
	 * The log tag is the simple class name with the suffix returned by AndriodVersion.QFlag()
	 * appended.
	 */
	public static final String TAG = SendFileHelper.class.getSimpleName() + AndriodVersion.QFlag();


	@SuppressWarnings("deprecation")
	public static void openFileChooser(Activity ac)
	{
		// Opens a single-selection picker that starts in the received-files directory. The caller
		// must route result code 1004 to onParantActivityResult itself, because that method never
		// checks requestCode.
		new LFilePicker()
				.withActivity(ac)
				.withRequestCode(1004)
				.withMutilyMode(false)
				.withMyDefualtDir(ReceivedFileHelper.getReceivedFileSavedDir())
				.start();
	}

	/**
	 * Handles the result of the file chooser and starts sending the selected file.
	 *
	 * @param parentActivity
	 * @param requestCode
	 * @param resultCode
	 * @param data
	 * @param usedFor
	 * @param toId
	 * @param toName
	 */
	public static void onParantActivityResult(final Activity parentActivity, int requestCode, int resultCode, Intent data
			, final String usedFor, final String toId, final String toName)
	{
		// response to the file picking results
		if (resultCode == Activity.RESULT_OK){
			// A null Intent, or any "used" extra other than "1", selects the path-list branch.
			// Only "1" selects the Uri branch.
			boolean usedForAnriodQ = data == null?false: "1".equals(data.getStringExtra("used"));

			// if it works for android q, just use uri log
			if (!usedForAnriodQ) {
				// With RESULT_OK but no Intent, only a warning is logged. A present but empty
				// "paths" list sends nothing and logs nothing.
				if (data != null) {
					List<String> list = data.getStringArrayListExtra("paths");
					if (list != null && list.size() > 0) {
						// Only the first path is used, which matches the picker's single-selection
						// mode.
						String fileSelectedPath = list.get(0);
						Log.i(TAG, "\u3010\u6587\u4ef6\u9009\u62e9\u3011\u9009\u4e2d\u4e86\u53d1\u9001\u7684\u6587\u4ef6" + fileSelectedPath);

						SendFileProcessor sfp = new SendFileProcessor(parentActivity
								, usedFor
								, toId, toName
								, fileSelectedPath
						);
						sfp.doSend();
					}
				} else {
					Log.w(TAG, "\u6ca1\u6709\u9009\u4e2d\u6709\u6548\u7684\u6587\u4ef6\u8def\u5f84\uff0c\u53d1\u9001\u6ca1\u6709\u7ee7\u7eed\uff01");
				}
			}
			else {

				// A Uri result with no data Uri ends the method silently.
				if (data == null || (data.getData() == null))
					return;

				Uri originalPhotoForChoose = null;
				// On KitKat and later, the read/write grant bits returned with the result are kept
				// as a persistable permission, so the Uri stays readable after the process
				// restarts.
				if(AndriodVersion.isAndroidKitKat_greater$equal())
				{
					originalPhotoForChoose = data.getData();
					final int takeFlags = data.getFlags()
							& (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
					// Keep access to the uri across restarts
					parentActivity.getContentResolver().takePersistableUriPermission(originalPhotoForChoose, takeFlags);
				}
				else
				{
					originalPhotoForChoose = data.getData();
				}

				// A null FileInfo means the Uri could not be resolved, and the send stops with
				// only a log entry.
				FileHelperQ.FileInfo fileInfo = FileHelperQ.getFileInfoByUri(parentActivity, originalPhotoForChoose);
				if(fileInfo != null)
				{
					Log.i(TAG, "\u901a\u8fc7Uri\u83b7\u53d6\u5230\u4e86\u6587\u4ef6\u4fe1\u606f\u4e86\uff0cname=" + fileInfo.getName()
							+ "\u3001type=" + fileInfo.getType()
							+ "\u3001size=" + fileInfo.getSize()
							+ "\u3001lastModified=" + fileInfo.getLastModified());

					// A blank name cannot form a copy path, and a size of zero or less cannot be
					// checked against the limit. Both stop here with an error dialog.
					if(CommonUtils.isStringEmpty(fileInfo.getName(), true) || fileInfo.getSize() <= 0)
					{
						WidgetUtils.showWithDialog(parentActivity,parentActivity.getResources().getString(R.string.general_error)
								, "\u65e0\u6548\u7684\u6587\u4ef6\u540d\u6216\u5927\u5c0f\uff0c\u672c\u6b21\u53d1\u9001\u672a\u80fd\u7ee7\u7eed\uff01");
						return;
					}

					// The limit is 26214400 bytes (25 MB). The dialog text uses 2.62144E07, the
					// same value as a double, so the limit, this message and the log text must
					// change together.
					if (fileInfo.getSize() > 26214400L || fileInfo.getSize() <= 0)
					{
						Log.w(TAG, "\u3010SendFile\u3011\u8981\u53d1\u9001\u7684\u6587\u4ef6[" + originalPhotoForChoose+ "]\u5927\u5c0f\u975e\u6cd5\uff0c(MAX=26214400\u5b57\u8282)\uff0c\u672c\u5730\u53d1\u9001\u6ca1\u6709\u7ee7\u7eed\uff01");

						WidgetUtils.showWithDialog(parentActivity, "\u6587\u4ef6\u8d85\u9650\u63d0\u793a"
								, "Uri\u6307\u5411\u7684\u6587\u4ef6\u8fc7\u5927\uff0c\u5f53\u524d\u5141\u8bb8\u6700\u5927\u53d1\u9001"+ CommonUtils.getConvenientFileSize(2.62144E07, 0)
										+ "\uff0c\u672c\u6b21\u53d1\u9001\u5df2\u53d6\u6d88\uff01");
					}
					else
					{
						// The outer catch only covers errors raised while building or starting the
						// task. Failures inside doInBackground are caught there and arrive as a
						// null result.
						try
						{
							// Copy the uri content into the app's private directory before sending
							new DataLoadingAsyncTask2<Uri, Integer, String>(parentActivity, "\u6587\u4ef6\u8bfb\u53d6\u4e2d\uff0c\u8bf7\u7a0d\u5019..")
							{
								@Override
								protected String doInBackground(Uri... params)
								{
									try
									{
										// The copy target is the received-files directory plus the
										// display name taken from the Uri metadata.
										File saveDir = new File(ReceivedFileHelper.getReceivedFileSavedDirHasSlash());
										String copyToPath = ReceivedFileHelper.getReceivedFileSavedDirHasSlash() + fileInfo.getName();
										File copyToFile = new File(copyToPath);
										// Comparing canonical paths rejects names such as "../x"
										// that would resolve outside the directory. The trailing
										// separator stops a sibling directory whose name merely
										// starts with the same prefix from passing.
										if(!copyToFile.getCanonicalPath().startsWith(saveDir.getCanonicalPath() + File.separator))
										{
											Log.w(SendFileHelper.TAG, "Uri file name [" + fileInfo.getName() + "] does not resolve inside the received files directory.");
											return null;
										}
										// Skip copying when a file of the same name and size already exists
										boolean needCopy = !(copyToFile.isFile() && copyToFile.exists() && (fileInfo.getSize() == copyToFile.length()));
										Log.i(SendFileHelper.TAG, "Uri\u6587\u4ef6["+params[0]+"]\u7684\u662f\u5426\u5df2\u5b58\u5728\u4e8e\u79c1\u6709\u76ee\u5f55\uff1f\u3010"
												+ !needCopy + "\u3011\uff0cfileInfo.getSize()="+fileInfo.getSize()+"/copyToFile.length()="+copyToFile.length()
												+"\u3001fileInfo.getLastModified()="+fileInfo.getLastModified()+"/copyToFile.lastModified()="+copyToFile.lastModified());

										if(needCopy)
										{
											Log.i(SendFileHelper.TAG, "Uri\u6587\u4ef6["+params[0]+"]\u9700\u8981\u590d\u5236\uff0c\u590d\u5236\u9a6c\u4e0a\u5f00\u59cb\u3002\u3002\u3002\u3002");
											long t1= System.currentTimeMillis();
											// If the copy fails, no path is returned here, and
											// control falls through to the null return at the end.
											boolean ok = FileHelperQ.copyFile(params[0], copyToFile);
											if(ok) {
												Log.i(SendFileHelper.TAG, "Uri\u6587\u4ef6["+params[0]+"]\u590d\u5236\u5230\u79c1\u6709\u76ee\u5f55\u5b8c\u6210\u3010\u6210\u529f\u3011\uff0c\u603b\u8017\u65f6"+(System.currentTimeMillis() -t1)+"\u6beb\u79d2\uff0c\u590d\u5236\u540e\u7684\u4f4d\u7f6e\u662f\uff1a" + copyToPath);
												return copyToPath;
											}
											else
												Log.i(SendFileHelper.TAG, "Uri\u6587\u4ef6["+params[0]+"]\u590d\u5236\u5230\u79c1\u6709\u76ee\u5f55\u5b8c\u6210\u3010\u5931\u8d25\u3011!");
										}
										else
										{
											Log.i(SendFileHelper.TAG, "Uri\u6587\u4ef6["+params[0]+"]\u65e0\u9700\u590d\u5236\uff0c\u76f4\u63a5\u8fdb\u5165\u53d1\u9001\u6d41\u7a0b\uff01");
											return copyToPath;
										}
									}
									catch(Exception e)
									{
										Log.w(SendFileHelper.TAG, e);
									}
									return null;
								}

								@Override
								protected void onPostExecuteImpl(Object result)
								{
									if(parentActivity != null)
									{
										// Null comes from the path check, a failed copy or a
										// caught exception. Every one of these cases ends in a
										// warning toast rather than a send.
										if(result != null && result instanceof String)
										{
											String copyToPath = (String)result;
											// SendFileProcessor receives the path inside the
											// private directory, never the Uri, so both branches
											// hand it an ordinary file path.
											SendFileProcessor sfp = new SendFileProcessor(parentActivity
													, usedFor
													, toId, toName
													, copyToPath
											);
											sfp.doSend();
										}
										else
										{
											Log.w(SendFileHelper.TAG, "\u6587\u4ef6\u590d\u5236\u5b8c\u6210\uff0c\u4f46\u5b8c\u6210\u540e\u7684copyToPath==null\uff0c\u6709\u53ef\u80fd\u662f\u590d\u5236\u5931\u8d25\u4e86\uff01");
											WidgetUtils.showToast(context, "Uri\u6587\u4ef6\u6570\u636e\u8bfb\u53d6\u5931\u8d25\uff0c\u53d1\u9001\u5df2\u88ab\u53d6\u6d88\uff01", WidgetUtils.ToastType.WARN);
										}
									}
								}
							}.execute(originalPhotoForChoose);
						}
						catch(Exception e)
						{
							Log.w(TAG, e);
							WidgetUtils.showWithDialog(parentActivity, parentActivity.getResources().getString(R.string.general_error)
									, "Uri\u6587\u4ef6\u6570\u636e\u51c6\u5907\u65f6\u51fa\u73b0\u5f02\u5e38\uff0c\u672c\u6b21\u53d1\u9001\u5df2\u53d6\u6d88\uff01");
						}
					}
				}
				else
				{
					Log.w(TAG, "\u901a\u8fc7Uri\u83b7\u53d6\u5230\u7684Uri\u4fe1\u606f\u4e3anull\uff0c\u53d1\u9001\u6ca1\u6709\u7ee7\u7eed\uff01");
				}
			}
		}
		else
		{
			// A cancelled or failed picker result is only logged; nothing is sent.
			Log.d(TAG, "\u3010SendFile\u3011requestCode = " + requestCode);
			Log.d(TAG, "\u3010SendFile\u3011resultCode = " + resultCode);
			Log.d(TAG, "\u3010SendFile\u3011data = " + data);
		}
	}

	/**
	 * Uploads a big file, resuming from the chunk already stored on the server if any.
	 *
	 * @param context
	 * @param fileName
	 * @param filePath
	 * @param fileMd5
	 * @param cme
	 * @param observerForFileUploadProcessOK notified once the upload has completed successfully
	 */
	public static void processBigFileUpload(final Context context
			, final String fileName
			, final String filePath
			, final String fileMd5
			, final Message cme, final Observer observerForFileUploadProcessOK)
	{
		// The anonymous subclass supplies the success hook. It calls the caller's observer with
		// null arguments, and only when an observer was given.
		BigFileUploadTaskListenerForChat utl = new BigFileUploadTaskListenerForChat(context, cme)
		{
			@Override
			protected void notificateFileUploadedSucessObserver()
			{
				if(observerForFileUploadProcessOK != null)
				{
					observerForFileUploadProcessOK.update(null, null);
				}
			}
		};

		// Every failure path below calls utl.onError with -1 for code and chunks, so the chat
		// message is always marked as failed and the status observer is notified.
		BigFileUploadManager um = MyApplication.getInstance(context).getIMClientManager().getBigFileUploadManager();
		if(um == null)
		{
			// Without a manager, the message is marked failed first, and then the user is told in
			// a dialog to restart the app.
			utl.onError(fileName, fileMd5, filePath, -1, -1, -1);
			WidgetUtils.showWithDialog(context, "\u63d0\u793a","\u6587\u4ef6\u4e0a\u4f20\u5931\u8d25\uff0c\u8bf7\u91cd\u542fAPP\u540e\u518d\u8bd5\uff01");
		}
		else
		{
			// The manager is asked whether fileMd5 is already uploading, which avoids a second
			// task for the same file. This check runs before the null check below, so it also runs
			// with a null fileMd5.
			if (um.isUploading(fileMd5))
			{
				Log.w(TAG, "\u3010\u5927\u6587\u4ef6\u4e0a\u4f20\u3011\u8981\u4e0a\u4f20\u5927\u6587\u4ef6\uff1a"+filePath+"\uff0c \u5df2\u5b58\u5728\u76f8\u540c\u7684\u4e0a\u4f20\u4efb\u52a1\uff0c\u672c\u6b21\u4efb\u52a1\u6ca1\u6709\u7ee7\u7eed\uff01");
				utl.onError(fileName, fileMd5, filePath, -1, -1, -1);
			} else
			{
				if (filePath == null || fileName == null || fileMd5 == null) {
					Log.w(TAG, "\u3010\u5927\u6587\u4ef6\u4e0a\u4f20\u3011\u76f8\u5173\u53c2\u6570\u4e0d\u80fd\u4e3a\u7a7a\uff0c\u672c\u6b21\u4e0a\u4f20\u53d6\u6d88\uff08filePath="+filePath+", fileName="+fileName+", fileMd5="+fileMd5+"\uff09!");
					utl.onError(fileName, fileMd5, filePath, -1, -1, -1);
				} else {
					// The local user's uid is required for the server query, so a missing user
					// cancels the upload.
					final RosterElementEntity localUser = MyApplication.getInstance(context).getIMClientManager().getLocalUserInfo();
					if (localUser != null)
					{
						// Ask the server how much of this file it already has
						AsyncTask task = new AsyncTask<String, Integer, DataFromServer>()
						{
							@Override
							protected DataFromServer doInBackground(String... strings) {
								// Runs on a background thread. The result is handled on the main
								// thread in onPostExecute.
								return HttpRestHelper.queryBigFileInfoFromServer(fileMd5, localUser.getUser_uid(), 0);
							}

							@Override
							protected void onPostExecute(DataFromServer dfs) {
								if (dfs != null && dfs.isSuccess()) {
									if (dfs.getReturnValue() != null) {
										// The return value is treated as a String and parsed into
										// JSON. Both retCode and chunkCount are read as strings.
										JSONObject ret = HttpRestHelper.parseBigFileInfoFromServer((String) dfs.getReturnValue());

										String retCode = ret.getString("retCode");
										String chunkCountInServer = ret.getString("chunkCount");

										Log.w(TAG, "\u3010\u5927\u6587\u4ef6\u4e0a\u4f20\u3011\u4ece\u670d\u52a1\u7aef\u67e5\u8be2\u8be5\u6587\u4ef6\u7684\u65ad\u70b9\u7eed\u4f20\u4fe1\u606f\u6210\u529f\u8fd4\u56de\uff0c\u6570\u636e\u7ed3\u679c\uff1aretCode=" + retCode + ", chunkCountInServer=" + chunkCountInServer
												+ "\uff08filePath=" + filePath + ", fileName=" + fileName + ", fileMd5=" + fileMd5 + "\uff09");

										// Uploading starts at chunk 1 unless the server reports a
										// partial upload.
										int start = 1;
										if ("1".equals(retCode)) {
											Log.i(TAG, "\u3010\u5927\u6587\u4ef6\u4e0a\u4f20\u3011\u5927\u6587\u4ef6\uff1a" + filePath + "\u5df2\u7ecf\u5b58\u5728\u4e8e\u670d\u52a1\u5668\uff0c\u672c\u6b21\u4e0d\u9700\u8981\u91cd\u590d\u4e0a\u4f20\u6587\u4ef6\u4e86\uff01\u3010END\u3011");
											// retCode "1" reports success without creating any
											// task. The message goes to status 3 at 100 percent,
											// and the caller's success observer fires.
											utl.onUploadSuccess(fileName, fileMd5, filePath, -1, -1);
											return;
										} else if ("2".equals(retCode)) {
											// retCode "2" resumes from the server's chunkCount,
											// with 1 passed as the fallback. For example,
											// chunkCount "5" gives start = 5, which is passed to
											// setChunck. Any other retCode starts from chunk 1.
											start = CommonUtils.getIntValue(chunkCountInServer, 1);
											Log.i(TAG, "\u3010\u5927\u6587\u4ef6\u4e0a\u4f20\u3011\u5927\u6587\u4ef6\uff1a" + filePath + "\u7684\u7b2c" + chunkCountInServer + "\u5757\u5df2\u7ecf\u4e0a\u4f20\uff0c\u672c\u6b21\u5c06\u4ece\u7b2c" + start + "\u5757\u7eed\u4f20\u3002\u3002\u3002");
										} else {
											Log.d(TAG, "\u3010\u5927\u6587\u4ef6\u4e0a\u4f20\u3011\u5927\u6587\u4ef6\uff1a" + filePath + "\u4ece\u672a\u4e0a\u4f20\u8fc7\uff0c\u672c\u6b21\u5c06\u4ece\u7b2c" + start + "\u5757\u5f00\u59cb\u4ece\u5934\u4e0a\u4f20\u3002\u3002\u3002\u3002\u3002\u3002");
										}

										if (um != null) {
											Log.i(TAG, "\u3010\u5927\u6587\u4ef6\u4e0a\u4f20\u3011\u8981\u4e0a\u4f20\u7684\u5927\u6587\u4ef6\u8def\u5f84\u662f\uff1a" + filePath + "\uff0c \u4e0a\u4f20\u9a6c\u4e0a\u5f00\u59cb.......");

											// Both the task id and the MD5 are set to fileMd5. The
											// URL is the configured server root plus the fixed
											// uploader path.
											BigFileUploadTask.Builder ub = new BigFileUploadTask.Builder();
											ub.setFileName(fileName);
											ub.setId(fileMd5);
											ub.setUrl(com.renvovan.rainbowchat.SystemConfig.getServerRoot() + "/rainbowchat_pro/BigFileUploader");
											ub.setFilePath(filePath);
											ub.setChunck(start);
											ub.setFileMd5(fileMd5);
											ub.setListener(utl);

											um.addUploadTask(ub.build());
										} else {
											Log.w(TAG, "\u3010\u5927\u6587\u4ef6\u4e0a\u4f20\u3011UploadManager\u4e0d\u80fd\u662fnull\uff0c\u672c\u6b21\u4e0a\u4f20\u53d6\u6d88!");
											utl.onError(fileName, fileMd5, filePath, -1, -1, -1);
										}
									} else {
										Log.w(TAG, "\u3010\u5927\u6587\u4ef6\u4e0a\u4f20\u3011\u4ece\u670d\u52a1\u7aef\u67e5\u8be2\u8be5\u6587\u4ef6\u7684\u65ad\u70b9\u7eed\u4f20\u4fe1\u606f\u6210\u529f\u8fd4\u56de\u4e86\uff0c\u4f46\u8fd4\u56de\u7ed3\u679c\u4e3a\u7a7a\uff0c\uff0c\u672c\u6b21\u4efb\u52a1\u6ca1\u6709\u7ee7\u7eed\uff01\uff08filePath="
												+ filePath + ", fileName=" + fileName + ", fileMd5=" + fileMd5 + "\uff09");
										utl.onError(fileName, fileMd5, filePath, -1, -1, -1);
									}
								} else {
									Log.w(TAG, "\u3010\u5927\u6587\u4ef6\u4e0a\u4f20\u3011\u4ece\u670d\u52a1\u7aef\u67e5\u8be2\u8be5\u6587\u4ef6\u7684\u4fe1\u606f\u5931\u8d25\u4e86\uff0c\u539f\u56e0\u662f\uff1a" + (dfs != null ? dfs.getReturnValue() : null) + "\uff0c\u672c\u6b21\u4efb\u52a1\u6ca1\u6709\u7ee7\u7eed\uff01"
											+ "\uff08filePath=" + filePath + ", fileName=" + fileName + ", fileMd5=" + fileMd5 + "\uff09");
									utl.onError(fileName, fileMd5, filePath, -1, -1, -1);
								}
							}
						};
						// An empty argument array is passed because doInBackground reads only
						// captured variables.
						task.execute(new String[0]);
					}
					else
					{
						Log.w(TAG, "\u3010\u5927\u6587\u4ef6\u4e0a\u4f20\u3011\u4e0a\u4f20\u5927\u6587\u4ef6\u65f6\uff0clocalUser\u4e0d\u5e94\u4e3anull\uff0c\u672c\u6b21\u4e0a\u4f20\u53d6\u6d88!");
						utl.onError(fileName, fileMd5, filePath, -1, -1, -1);
					}
				}
			}
		}
	}

	/**
	 * Returns the icon resource matching the file's extension.
	 *
	 * @param fileName the file name
	 * @return
	 */
	public static int getFileIconDrawableId(String fileName)
	{
		// The "unknown" icon is returned when there is no extension or the extension is not in the
		// list below.
		int resId = R.drawable.file_type_unknow;

		String fileExtName = FileHelper.getFileExName(fileName);
		if(fileExtName != null)
		{
			// Lower-casing makes the match case-insensitive. For example, "Report.DOCX" yields
			// "docx" and returns file_type_word.
			fileExtName = fileExtName.toLowerCase();
			if("xls".equals(fileExtName) || "xlsx".equals(fileExtName))
				resId = R.drawable.file_type_excel;
			else if("gif".equals(fileExtName))
				resId = R.drawable.file_type_gif;
			else if("html".equals(fileExtName) || "htm".equals(fileExtName))
				resId = R.drawable.file_type_html;
			else if("jpg".equals(fileExtName) || "jpeg".equals(fileExtName))
				resId = R.drawable.file_type_jpg;
			else if("mp4".equals(fileExtName))
				resId = R.drawable.file_type_mp4;
			else if("pdf".equals(fileExtName))
				resId = R.drawable.file_type_pdf;
			else if("png".equals(fileExtName))
				resId = R.drawable.file_type_png;
			else if("ppt".equals(fileExtName) || "pptx".equals(fileExtName))
				resId = R.drawable.file_type_ppt;
			else if("rar".equals(fileExtName))
				resId = R.drawable.file_type_rar;
			else if("txt".equals(fileExtName))
				resId = R.drawable.file_type_txt;
			else if("apk".equals(fileExtName))
				resId = R.drawable.file_type_apk;
			else if("doc".equals(fileExtName) || "docx".equals(fileExtName))
				resId = R.drawable.file_type_word;
			else if("zip".equals(fileExtName) || "7z".equals(fileExtName) || "gz".equals(fileExtName) || "tar".equals(fileExtName))
				resId = R.drawable.file_type_zip;
		}

		return resId;
	}

	/**
	 * Upload listener that reflects the upload state in the chat message.
	 */
	private static abstract class BigFileUploadTaskListenerForChat implements BigFileUploadTaskListener
	{
		/**
		 * Used only to reach MyApplication when notifying the status observer.
		 */
		private Context context = null;
		/**
		 * The Message shown in the chat list. Each callback mutates it in place, and observers are
		 * expected to re-render it.
		 */
		private Message entityInChatListView = null;

		public BigFileUploadTaskListenerForChat(Context context, Message entityInChatListView)
		{
			this.context = context;
			this.entityInChatListView = entityInChatListView;
		}

		@Override
		public void onUploading(String fileName, String fileMd5, String fileFullPath, int percent, int chunck, int chuncks)
		{
			// The logged chunk index is chunck - 1. For example, chunck 3 of 10 chunks at 40
			// percent logs "2/10" and "%40".
			String _chunck = (chunck - 1) + "/" + chuncks;
			String _percent = "%" + percent;
			Log.w(TAG, "\u3010\u5927\u6587\u4ef6\u4e0a\u4f20-onUploading-[" + _chunck + "]-" + _percent + "\u3011" + fileName + ",\u4e0a\u4f20\u8fdb\u5ea6\uff1a" + percent);

			// The secondary status and progress are written before notifying, so observers read
			// the updated values.
			entityInChatListView.setSendStatusSecondary(2);
			entityInChatListView.setSendStatusSecondaryProgress(percent);

			notificateStatusChangedObserver(fileName, fileMd5, fileFullPath);
		}

		@Override
		public void onUploadSuccess(String fileName, String fileMd5, String fileFullPath, int chunck, int chuncks)
		{
			Log.w(TAG, "\u3010\u5927\u6587\u4ef6\u4e0a\u4f20-onUploadSuccess\u3011" + fileName+", chunk/chunks=" + (chunck - 1) + "/" + chuncks);

			// The progress is forced to 100 whatever the last onUploading value was.
			entityInChatListView.setSendStatusSecondary(3);
			entityInChatListView.setSendStatusSecondaryProgress(100);

			notificateStatusChangedObserver(fileName, fileMd5, fileFullPath);
			// The status observer is notified before the success hook, so the UI sees status 3
			// before the caller's follow-up runs.
			notificateFileUploadedSucessObserver();

			Log.e(TAG, "TODO \u3010\u5927\u6587\u4ef6\u4e0a\u4f20\u6210\u529f\u4e86\uff0c\u8be5\u5411\u5bf9\u65b9\u53d1\u9001\u6587\u4ef6\u6d88\u606f\u4e86\uff01\uff01\uff01\uff01\uff01\uff01\u3011");
		}

		@Override
		public void onError(String fileName, String fileMd5, String fileFullPath, int errorCode, int chunck, int chuncks)
		{
			Log.w(TAG, "\u3010\u5927\u6587\u4ef6\u4e0a\u4f20-onError\u3011errorCode=" + errorCode+ ",file=" + fileName+", chunk/chunks=" + (chunck - 1) + "/" + chuncks);

			// Besides the secondary status, the primary send status is set to 2. The progress
			// value keeps whatever it last held.
			entityInChatListView.setSendStatusSecondary(4);
			// Mark the message itself as failed
			entityInChatListView.setSendStatus(2);

			notificateStatusChangedObserver(fileName, fileMd5, fileFullPath);
		}

		@Override
		public void onPause(String fileName, String fileMd5, String fileFullPath, int chunck, int chuncks)
		{
			// A pause is only logged: the message is left unchanged and no observer is notified.
			Log.w(TAG, "\u3010\u5927\u6587\u4ef6\u4e0a\u4f20-onPause\u3011" + fileName+", chunk/chunks=" + (chunck - 1) + "/" + chuncks);
		}

		/**
		 * Notifies the global observer that the file's upload status changed.
		 */
		private void notificateStatusChangedObserver(String fileName, String fileMd5, String fileFullPath)
		{
			// The manager is looked up on every call. If it or its observer is null, the
			// notification is skipped without any message.
			BigFileUploadManager um = MyApplication.getInstance(context).getIMClientManager().getBigFileUploadManager();
			Observer fileStatusChangedObserver = (um == null ? null : um.getFileStatusChangedObserver());

			if(fileStatusChangedObserver != null)
			{
				// Receivers get an Object[] in the fixed order name, MD5, full path, and must
				// index it that way.
				fileStatusChangedObserver.update(null, new Object[]{fileName, fileMd5, fileFullPath});
			}
		}

		/**
		 * Called once the file has been uploaded successfully.
		 */
		protected abstract void notificateFileUploadedSucessObserver();
	}
}
