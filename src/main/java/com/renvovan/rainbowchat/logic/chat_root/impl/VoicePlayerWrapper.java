package com.renvovan.rainbowchat.logic.chat_root.impl;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.eva.android.widget.WidgetUtils;
import com.renvovan.rainbowchat.logic.chat_root.AbstractChattingListAdapter;
import com.renvovan.rainbowchat.logic.chat_root.model.Message;
import com.renvovan.rainbowchat.logic.chat_root.sendvoice.SendVoiceHelper;
import com.renvovan.rainbowchat.utils.VoicePlayerEx;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Plays the voice messages of a chat list, one at a time. A received voice that is not in the
 * voice folder yet is downloaded first (the message's download status shows the progress). The
 * message being played is kept by the list adapter (see the two abstract methods).
 */
public abstract class VoicePlayerWrapper
{
	private static final String TAG = VoicePlayerWrapper.class.getSimpleName();

	private Activity parentActivity = null;
	private AbstractChattingListAdapter listAdapter = null;

	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	/** True while play() runs: the player stops its previous playback then, which is no "end" */
	private boolean starting = false;
	/** Set by release(): downloads still running then neither play nor refresh */
	private volatile boolean released = false;

	private VoicePlayerEx voicePlayer = null;

	public VoicePlayerWrapper(Activity parentActivity, AbstractChattingListAdapter listAdapter)
	{
		this.parentActivity = parentActivity;
		this.listAdapter = listAdapter;
		this.voicePlayer = new VoicePlayerEx(parentActivity)
		{
			@Override
			public void stop()
			{
				super.stop();
				// A playback ended (by itself or by stopVoice)
				if(!starting)
					clearPlayingStatus(true);
			}
		};
	}

	/**
	 * Whether this message is the one playing (or being fetched to play).
	 */
	public boolean isEntityVoicePlaying(Message entity)
	{
		return entity != null && entity == getCurrentVoicePlayingCME();
	}

	/**
	 * Stops the playback, if any (the player's stop clears the playing status).
	 */
	public void stopVoice()
	{
		voicePlayer.stop();
	}

	/**
	 * Marks the message as playing (or not) and refreshes the list.
	 */
	public void setPlayingStatus(Message entity, boolean playing)
	{
		if(playing)
			setCurrentVoicePlayingCME(entity);
		else if(isEntityVoicePlaying(entity))
			setCurrentVoicePlayingCME(null);
		listAdapter.notifyDataSetChanged();
	}

	/**
	 * No message is playing any more.
	 *
	 * @param notifyList true refreshes the list
	 */
	public void clearPlayingStatus(boolean notifyList)
	{
		setCurrentVoicePlayingCME(null);
		if(notifyList)
			listAdapter.notifyDataSetChanged();
	}

	/**
	 * Plays the voice of the message: from the voice folder, or after downloading it there.
	 *
	 * @param needDump passed on to the download URL
	 * @return false when it can be neither played nor fetched
	 */
	public boolean playVoice(final Message entity, boolean needDump)
	{
		final String fileName = (entity == null ? null : entity.getText());
		String dir = SendVoiceHelper.getSendVoiceSavedDirHasSlash(parentActivity);
		if(fileName == null || dir == null)
			return false;
		// The name comes from the sender: it must stay a plain file name inside the voice folder
		if(!fileName.equals(new File(fileName).getName()) || fileName.equals(".") || fileName.equals(".."))
			return false;

		final File voiceFile = new File(dir + fileName);
		if(voiceFile.exists() && voiceFile.length() > 0)
			return playFile(voiceFile);

		// Already being fetched: it plays when the download ends
		if(entity.getDownloadStatus().getStatus() == Message.DownloadStatus.PROCESSING)
			return true;

		final String url = SendVoiceHelper.getVoiceDownloadURL(parentActivity, fileName, needDump);
		if(url == null)
			return false;

		entity.getDownloadStatus().setStatus(Message.DownloadStatus.PROCESSING);
		entity.getDownloadStatus().setProgress(0);
		listAdapter.notifyDataSetChanged();

		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				final boolean ok = download(url, voiceFile, entity);
				mainHandler.post(new Runnable()
				{
					@Override
					public void run()
					{
						entity.getDownloadStatus().setStatus(ok ? Message.DownloadStatus.PROCESS_OK : Message.DownloadStatus.PROCESS_FAILD);
						if(released)
							return;
						if(!ok)
						{
							WidgetUtils.showToast(parentActivity, "语音下载失败，请稍后重试！", WidgetUtils.ToastType.WARN);
							if(isEntityVoicePlaying(entity))
								clearPlayingStatus(false);
						}
						// Played only when the user has not picked another voice meanwhile
						else if(isEntityVoicePlaying(entity) && !playFile(voiceFile))
							clearPlayingStatus(false);
						listAdapter.notifyDataSetChanged();
					}
				});
			}
		}, "voice-download").start();
		return true;
	}

	/**
	 * Stops playing and drops pending downloads' playback (call when the screen is destroyed).
	 */
	public void release()
	{
		released = true;
		voicePlayer.stop();
		setCurrentVoicePlayingCME(null);
	}

	private boolean playFile(File voiceFile)
	{
		starting = true;
		try
		{
			return voicePlayer.play(voiceFile.getAbsolutePath());
		}
		finally
		{
			starting = false;
		}
	}

	/**
	 * Fetches the url into the file (through a temp file), posting the progress to the message.
	 */
	private boolean download(String url, File toFile, final Message entity)
	{
		File tmp = new File(toFile.getPath() + ".tmp");
		HttpURLConnection conn = null;
		try
		{
			File parent = toFile.getParentFile();
			if(parent != null && !parent.exists())
				parent.mkdirs();

			conn = (HttpURLConnection)new URL(url).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(30000);
			if(conn.getResponseCode() != HttpURLConnection.HTTP_OK)
				return false;

			long total = conn.getContentLength();
			long done = 0;
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(tmp);
			try
			{
				byte[] buf = new byte[8192];
				int n;
				while((n = in.read(buf)) != -1)
				{
					out.write(buf, 0, n);
					done += n;
					if(total > 0)
					{
						final int percent = (int)(done * 100 / total);
						mainHandler.post(new Runnable()
						{
							@Override
							public void run()
							{
								entity.getDownloadStatus().setProgress(percent);
								if(!released)
									listAdapter.notifyDataSetChanged();
							}
						});
					}
				}
			}
			finally
			{
				out.close();
				in.close();
			}
			return tmp.length() > 0 && tmp.renameTo(toFile);
		}
		catch (Exception e)
		{
			Log.w(TAG, "Voice download failed: " + url, e);
			return false;
		}
		finally
		{
			if(conn != null)
				conn.disconnect();
			tmp.delete();
		}
	}

	/** The message playing now (kept by the list adapter), or null */
	protected abstract Message getCurrentVoicePlayingCME();

	protected abstract void setCurrentVoicePlayingCME(Message currentVoicePlayingCME);
}
