/*
 * Plays a short video in a VideoView with media controls. Type 2 treats the source as a URL: the
 * video is downloaded into a temporary file, renamed into the save folder, and then played, so the
 * next open finds the saved copy and skips the download. Every other type plays the source as a
 * local path. A null source, a failed download or a player error shows the failure hint.
 */
package com.renvovan.rainbowchat.logic.chat_root.sendshortvideo;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.eva.android.IntentFactory;
import com.eva.android.widget.ActivityRoot;
import com.renvovan.rainbowchat.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import net.x52im.mobileimsdk.android.utils.MBThreadPoolExecutor;

/**
 * 短视频播放界面.
 * <p>
 * Plays a local file (EXTRA_VIDEO_DATA_TYPE 0), or first downloads the URL (type 2) into
 * EXTRA_VIDEO_SAVE_DIR under the URL's file_name, so the chat finds it there next time.
 */
public class ShortVideoPlayerActivity extends ActivityRoot
{
	private final static String TAG = ShortVideoPlayerActivity.class.getSimpleName();

	private int dataType = 0;
	private String dataSrc = null;
	private String saveDir = null;

	private VideoView videoView = null;
	private ProgressBar progressBar = null;
	private TextView viewHint = null;

	// 界面已关闭（下载完成后不再播放）
	private volatile boolean destroyed = false;

	@Override
	protected void initDataFromIntent()
	{
		Intent i = getIntent();
		dataType = i.getIntExtra(IntentFactory.EXTRA_VIDEO_DATA_TYPE, 0);
		dataSrc = i.getStringExtra(IntentFactory.EXTRA_VIDEO_DATA_SRC);
		saveDir = i.getStringExtra(IntentFactory.EXTRA_VIDEO_SAVE_DIR);
	}

	@Override
	protected void initViews(Bundle savedInstanceState)
	{
		setContentView(R.layout.short_video_player_activity);
		videoView = findViewById(R.id.short_video_player_activity_videoView);
		progressBar = findViewById(R.id.short_video_player_activity_progressBar);
		viewHint = findViewById(R.id.short_video_player_activity_hintView);
		videoView.setMediaController(new MediaController(this));

		// A null source fails at once, type 2 downloads first, and any other type is played as a
		// path.
		if(dataSrc == null)
			showFailed();
		else if(dataType == 2)
			downloadAndPlay();
		else
			play(dataSrc);
	}

	@Override
	protected void initListeners()
	{
		// The hint is cleared once the video is prepared. The error listener returns true, telling
		// the VideoView the error is handled.
		videoView.setOnPreparedListener((mp) -> viewHint.setText(""));
		videoView.setOnErrorListener((mp, what, extra) -> {
			showFailed();
			return true;
		});
	}

	@Override
	protected void onDestroy()
	{
		// The flag lets the download callback skip playing after the screen is closed. The
		// download itself runs on to the end.
		destroyed = true;
		videoView.stopPlayback();
		super.onDestroy();
	}

	private void play(String path)
	{
		videoView.setVideoPath(path);
		videoView.start();
	}

	private void showFailed()
	{
		progressBar.setVisibility(View.GONE);
		viewHint.setText(R.string.short_video_player_failed);
	}

	/** Plays the saved copy if there is one, else downloads it first. */
	private void downloadAndPlay()
	{
		Uri uri = Uri.parse(dataSrc);
		// Example: for "...?action=x&file_name=abc.mp4" the name is abc.mp4. Without file_name the
		// last path segment is used, and without that the source's hash code plus ".mp4".
		String name = uri.getQueryParameter("file_name");
		if(name == null || name.isEmpty())
			name = uri.getLastPathSegment();
		if(name == null || name.isEmpty())
			name = dataSrc.hashCode() + ".mp4";
		// Only the name part of the chosen name is kept, and the app cache folder is used when no
		// save folder is given.
		final File f = new File(saveDir == null ? getCacheDir().getAbsolutePath() : saveDir, new File(name).getName());
		// Any existing non-empty file is played as it is; its length is not checked against
		// anything.
		if(f.isFile() && f.length() > 0)
		{
			play(f.getAbsolutePath());
			return;
		}

		progressBar.setVisibility(View.VISIBLE);
		viewHint.setText(R.string.short_video_player_downloading);
		MBThreadPoolExecutor.runInBackground(() -> {
			boolean ok = false;
			try
			{
				ok = download(dataSrc, f);
			}
			catch (Exception e)
			{
				Log.w(TAG, "Video " + dataSrc + " could not be downloaded", e);
			}
			final boolean sucess = ok;
			MBThreadPoolExecutor.runOnMainThread(() -> {
				if(destroyed)
					return;
				progressBar.setVisibility(View.GONE);
				if(sucess)
					play(f.getAbsolutePath());
				else
					showFailed();
			});
		});
	}

	/** Downloads url into a temporary file and renames it to f once complete. */
	private static boolean download(String url, File f) throws Exception
	{
		if(!f.getParentFile().exists())
			f.getParentFile().mkdirs();
		// The data goes to name.tmp, so f appears only after a complete transfer has been renamed
		// into place.
		File tmp = new File(f.getPath() + ".tmp");
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(15000);
		conn.setReadTimeout(30000);
		try
		{
			// Any status other than HTTP 200 counts as a failure.
			if(conn.getResponseCode() != HttpURLConnection.HTTP_OK)
				return false;
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(tmp);
			try
			{
				byte[] buf = new byte[8192];
				int n;
				while((n = in.read(buf)) != -1)
					out.write(buf, 0, n);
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
		// An empty temporary file is not renamed, and a failed rename also returns false.
		return tmp.length() > 0 && tmp.renameTo(f);
	}
}
