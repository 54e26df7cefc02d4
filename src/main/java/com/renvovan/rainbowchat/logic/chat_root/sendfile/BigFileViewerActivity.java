/*
 * Shows a file's icon, name and size, and either opens the local copy or fetches the missing part
 * of it from the server. A file counts as complete only when its local length equals the expected
 * length. Otherwise download() appends the server's bytes after those already on disk, on a
 * background thread, and posts progress and the final result to the main thread. The downloading
 * flag stops a second download from starting, and the volatile destroyed flag stops the read loop
 * when the screen closes, leaving the partial file on disk to be resumed later.
 */
package com.renvovan.rainbowchat.logic.chat_root.sendfile;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.eva.android.widget.ActivityRoot;
import com.eva.android.widget.WidgetUtils;
import com.eva.epc.common.file.FileHelper;
import com.eva.epc.common.util.CommonUtils;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.utils.IntentFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import net.x52im.mobileimsdk.android.utils.MBThreadPoolExecutor;

/**
 * 大文件查看界面：显示文件名和大小，未下载完整时从服务器下载（断点续传），完成后可打开.
 * <p>
 * The file is kept as fileDir/fileName, the path the file message points to. A partial file is
 * resumed from its length through the skip_length of ReceivedFileHelper's download URL.
 */
public class BigFileViewerActivity extends ActivityRoot
{
	private final static String TAG = BigFileViewerActivity.class.getSimpleName();

	private String fileName = null;
	private String fileDir = null;
	private String fileMd5 = null;
	private long fileLength = 0;
	private boolean canDownload = true;

	private TextView viewStatus = null;
	private ProgressBar progressBar = null;
	private Button btnAction = null;

	// 下载进行中
	private boolean downloading = false;
	// 界面已关闭（下载线程据此停止，已下载的部分留待下次续传）
	private volatile boolean destroyed = false;

	@Override
	protected void initDataFromIntent()
	{
		// The casts depend on the list order of the intent helper: name, folder, md5, length, then
		// the download flag. A null length would throw when it is unboxed to long.
		ArrayList datas = IntentFactory.parseBigFileViewerIntent(getIntent());
		fileName = (String) datas.get(0);
		fileDir = (String) datas.get(1);
		fileMd5 = (String) datas.get(2);
		fileLength = (Long) datas.get(3);
		canDownload = (Boolean) datas.get(4);
	}

	@Override
	protected void initViews(Bundle savedInstanceState)
	{
		this.customeTitleBarResId = R.id.big_file_viewer_activity_titleBar;
		setContentView(R.layout.big_file_viewer_activity);
		setTitle(R.string.general_bigfile_desc);

		((ImageView) findViewById(R.id.big_file_viewer_activity_iconView)).setImageResource(SendFileHelper.getFileIconDrawableId(fileName));
		((TextView) findViewById(R.id.big_file_viewer_activity_nameView)).setText(fileName);
		((TextView) findViewById(R.id.big_file_viewer_activity_sizeView)).setText(CommonUtils.getConvenientFileSize(fileLength, 2));
		viewStatus = findViewById(R.id.big_file_viewer_activity_statusView);
		progressBar = findViewById(R.id.big_file_viewer_activity_progressBar);
		btnAction = findViewById(R.id.big_file_viewer_activity_actionBtn);

		refreshStatus();
	}

	@Override
	protected void initListeners()
	{
		// A complete file opens. An incomplete one downloads only when downloading is allowed and
		// no download is already running; otherwise the click does nothing.
		btnAction.setOnClickListener((v) -> {
			if(isComplete())
				openFile();
			else if(canDownload && !downloading)
				download();
		});
	}

	@Override
	protected void onDestroy()
	{
		// This is set before super.onDestroy(). The download loop reads the volatile flag before
		// each read, so it stops, and the bytes written so far stay on disk for a later resume.
		destroyed = true;
		super.onDestroy();
	}

	/** 本地文件（只取文件名部分，与文件消息中的本地路径一致）. */
	private File getLocalFile()
	{
		// Only the last name component of fileName is used, so "a/b.pdf" resolves to
		// fileDir/b.pdf.
		return new File(fileDir, new File(fileName).getName());
	}

	private boolean isComplete()
	{
		File f = getLocalFile();
		// The length must match exactly. A longer file is not complete, and when fileLength is 0
		// an existing empty file counts as complete.
		return f.isFile() && f.length() == fileLength;
	}

	/** Shows the button for the file's state: open, (continue to) download, or none. */
	private void refreshStatus()
	{
		// Every view is reset first, so text or hidden state left by an earlier call does not
		// carry over into the new state.
		File f = getLocalFile();
		viewStatus.setText("");
		progressBar.setVisibility(View.GONE);
		btnAction.setVisibility(View.VISIBLE);
		if(isComplete())
			btnAction.setText(R.string.big_file_viewer_open);
		else if(canDownload)
		{
			long done = f.isFile() ? f.length() : 0;
			// Example: 300 of 1200 bytes on disk is partial, so the button reads "continue" and
			// the bar shows 25.
			boolean partial = done > 0 && done < fileLength;
			btnAction.setText(partial ? R.string.big_file_viewer_download_continue : R.string.big_file_viewer_download);
			if(partial)
			{
				progressBar.setVisibility(View.VISIBLE);
				progressBar.setProgress(percent(done));
			}
		}
		else
		{
			// 发出的文件已不在本地，且不可下载
			viewStatus.setText(R.string.big_file_viewer_not_exists);
			btnAction.setVisibility(View.GONE);
		}
	}

	private int percent(long done)
	{
		// The multiplication is done in long before the cast, so large files do not overflow: 300
		// * 100 / 1200 = 25. A length of 0 or less gives 100, which avoids dividing by zero.
		return fileLength <= 0 ? 100 : (int) (done * 100 / fileLength);
	}

	/** Downloads the rest of the file in the background, showing the progress. */
	private void download()
	{
		// This is set on the main thread before the background task starts, and is cleared only in
		// the main-thread callback, which also re-enables the button.
		downloading = true;
		btnAction.setEnabled(false);
		progressBar.setVisibility(View.VISIBLE);
		MBThreadPoolExecutor.runInBackground(() -> {
			boolean ok = false;
			try
			{
				ok = downloadImpl();
			}
			catch (Exception e)
			{
				Log.w(TAG, "File " + fileName + " could not be downloaded", e);
			}
			final boolean sucess = ok;
			MBThreadPoolExecutor.runOnMainThread(() -> {
				downloading = false;
				// The downloading flag is cleared even after the screen is destroyed, but the
				// views are no longer touched.
				if(destroyed)
					return;
				btnAction.setEnabled(true);
				if(!sucess)
					WidgetUtils.showToast(BigFileViewerActivity.this, $$(R.string.big_file_viewer_download_failed), WidgetUtils.ToastType.WARN);
				refreshStatus();
			});
		});
	}

	/** Appends what the server sends after the bytes already here; true when the file is complete. */
	private boolean downloadImpl() throws Exception
	{
		File f = getLocalFile();
		if(!f.getParentFile().exists())
			f.getParentFile().mkdirs();
		// The number of bytes already on disk is the offset from which the download resumes.
		long done = f.isFile() ? f.length() : 0;
		// 本地文件比应有的还长，只能重新下载
		if(done > fileLength)
		{
			// An oversized file is deleted and the download restarts from 0. Without this, append
			// mode would keep the surplus bytes in front of the new ones.
			f.delete();
			done = 0;
		}

		// The offset travels in the URL. A null URL counts as a failure, so the button comes back
		// and the failure toast shows.
		String url = ReceivedFileHelper.getBigFileDownloadURL(this, fileMd5, done);
		if(url == null)
			return false;
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(15000);
		conn.setReadTimeout(30000);
		try
		{
			// Only HTTP 200 is accepted; any other code, 206 included, fails the download.
			if(conn.getResponseCode() != HttpURLConnection.HTTP_OK)
			{
				Log.w(TAG, "Download of " + fileName + " answered HTTP " + conn.getResponseCode());
				return false;
			}
			InputStream in = conn.getInputStream();
			// Append mode places the new bytes after the existing ones, which matches the offset
			// sent to the server.
			OutputStream out = new FileOutputStream(f, true);
			try
			{
				byte[] buf = new byte[8192];
				int n;
				int shown = -1;
				while(!destroyed && (n = in.read(buf)) != -1)
				{
					out.write(buf, 0, n);
					done += n;
					final int p = percent(done);
					// Progress is posted only when the whole percent changes, so at most about 101
					// posts are made, not one per 8 KB block.
					if(p != shown)
					{
						shown = p;
						MBThreadPoolExecutor.runOnMainThread(() -> {
							progressBar.setProgress(p);
							viewStatus.setText(getString(R.string.big_file_viewer_downloading, p));
						});
					}
				}
			}
			finally
			{
				out.close();
				in.close();
			}
		}
		finally
		{
			conn.disconnect();
		}
		// A download stopped by destroyed or cut short by the server leaves a shorter file, so
		// this returns false.
		return f.length() == fileLength;
	}

	/** Opens the file with an app that views its type (ACTION_VIEW). */
	private void openFile()
	{
		File f = getLocalFile();
		Uri uri;
		try
		{
			// If the FileProvider authority is not declared or does not cover the path, the
			// exception falls back to a file Uri.
			uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", f);
		}
		catch (Exception e)
		{
			// 未声明FileProvider时用file Uri
			uri = Uri.fromFile(f);
		}
		String ext = FileHelper.getFileExName(f.getName());
		String type = ext == null ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.toLowerCase());
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(uri, type == null ? "*/*" : type);
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		try
		{
			// When no app handles the intent, the exception is caught and a warning toast is shown
			// instead.
			startActivity(intent);
		}
		catch (Exception e)
		{
			Log.w(TAG, "No app opens " + f, e);
			WidgetUtils.showToast(this, $$(R.string.big_file_viewer_open_failed), WidgetUtils.ToastType.WARN);
		}
	}
}
