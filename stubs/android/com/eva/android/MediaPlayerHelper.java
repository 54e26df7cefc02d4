/* Stand-in for the com.eva utility library's MediaPlayerHelper: written from the app's calls. */
package com.eva.android;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.util.Log;

/**
 * Plays short raw-resource sounds.
 */
public class MediaPlayerHelper
{
	private static final String TAG = "MediaPlayerHelper";

	private static MediaPlayerHelper instance = null;

	private final Context context;

	private MediaPlayerHelper(Context context)
	{
		this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}

	public static synchronized MediaPlayerHelper getInstance(Context context)
	{
		if(instance == null)
			instance = new MediaPlayerHelper(context);
		return instance;
	}

	/**
	 * Plays the raw sound once and releases the player when done. Failures are only logged.
	 */
	public void play(int rawResId)
	{
		try
		{
			MediaPlayer mp = load(rawResId);
			if(mp == null)
				return;
			mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
			{
				@Override
				public void onCompletion(MediaPlayer player)
				{
					player.release();
				}
			});
			mp.start();
		}
		catch (Exception e)
		{
			Log.w(TAG, e);
		}
	}

	/**
	 * A prepared player for the raw sound that the caller starts and releases. Never null: when
	 * the sound cannot be loaded a new idle player is returned (starting it plays nothing).
	 */
	public MediaPlayer createMediaPlayer(int rawResId)
	{
		MediaPlayer mp = load(rawResId);
		return mp != null ? mp : new MediaPlayer();
	}

	/**
	 * A prepared player for the raw sound, or null when it cannot be loaded.
	 */
	private MediaPlayer load(int rawResId)
	{
		MediaPlayer mp = new MediaPlayer();
		try
		{
			AssetFileDescriptor afd = context.getResources().openRawResourceFd(rawResId);
			if(afd == null)
			{
				mp.release();
				return null;
			}
			try
			{
				mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			}
			finally
			{
				afd.close();
			}
			mp.prepare();
			return mp;
		}
		catch (Exception e)
		{
			Log.w(TAG, "Sound " + rawResId + " could not be loaded: " + e);
			mp.release();
			return null;
		}
	}
}
