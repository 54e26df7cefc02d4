/* Stand-in for the com.eva utility library's VoicePlayer: written from the app's calls. */
package com.eva.android;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.util.Log;

import java.util.Observer;

/**
 * Plays one voice file at a time with MediaPlayer. The observer is told (arg = the file path)
 * when a playback runs to its end.
 */
public class VoicePlayer
{
	private static final String TAG = "VoicePlayer";

	private final Context context;
	private final boolean useSpeaker;
	private final Observer obsAfterCompletion;

	private MediaPlayer mediaPlayer = null;

	public VoicePlayer(Context context, Observer obsAfterCompletion)
	{
		this(context, true, obsAfterCompletion);
	}

	/**
	 * @param useSpeaker true plays through the loudspeaker, false through the earpiece
	 */
	public VoicePlayer(Context context, boolean useSpeaker, Observer obsAfterCompletion)
	{
		this.context = context;
		this.useSpeaker = useSpeaker;
		this.obsAfterCompletion = obsAfterCompletion;
	}

	/**
	 * Stops any playback and plays the file. False when it cannot be played.
	 */
	public boolean play(final String filePath)
	{
		stop();
		MediaPlayer mp = new MediaPlayer();
		try
		{
			mp.setAudioAttributes(new AudioAttributes.Builder()
					.setUsage(useSpeaker ? AudioAttributes.USAGE_MEDIA : AudioAttributes.USAGE_VOICE_COMMUNICATION)
					.setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
					.build());
			mp.setDataSource(filePath);
			mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
			{
				@Override
				public void onCompletion(MediaPlayer player)
				{
					stop();
					if(obsAfterCompletion != null)
						obsAfterCompletion.update(null, filePath);
				}
			});
			mp.prepare();
			mp.start();
			mediaPlayer = mp;
			return true;
		}
		catch (Exception e)
		{
			Log.w(TAG, "Voice " + filePath + " could not be played: " + e);
			mp.release();
			return false;
		}
	}

	public boolean isPlaying()
	{
		try
		{
			return mediaPlayer != null && mediaPlayer.isPlaying();
		}
		catch (Exception e)
		{
			return false;
		}
	}

	/**
	 * Stops and releases the current playback, if any (the observer is not told).
	 */
	public void stop()
	{
		MediaPlayer mp = mediaPlayer;
		mediaPlayer = null;
		if(mp != null)
		{
			try
			{
				mp.stop();
			}
			catch (Exception e)
			{
				Log.w(TAG, e);
			}
			mp.release();
		}
	}
}
