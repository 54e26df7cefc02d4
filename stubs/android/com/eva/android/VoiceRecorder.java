/*
 * Stand-in for the com.eva utility library's VoiceRecorder: written from the app's calls.
 * The microphone is a device: this stand-in records nothing. Between start(path) and stop() it
 * reports the elapsed time (and a silent volume) on the main thread, and stop() writes a valid
 * audio file of silence as long as the recording lasted.
 */
package com.eva.android;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Voice recorder. Subclasses override volumnCaptured and durationChanged to update the UI.
 */
public class VoiceRecorder
{
	/** How often the callbacks run while recording, in ms. */
	private static final long TICK_MS = 200;

	private final Activity activity;

	private final Handler handler = new Handler(Looper.getMainLooper());

	private volatile boolean recording = false;
	private volatile String filePath = null;
	private volatile long startTime = 0;
	private volatile long duration = 0;

	private final Runnable ticker = new Runnable()
	{
		@Override
		public void run()
		{
			if(!recording)
				return;
			volumnCaptured(0);
			durationChanged(getDuration());
			handler.postDelayed(this, TICK_MS);
		}
	};

	public VoiceRecorder(Activity activity)
	{
		this.activity = activity;
	}

	/**
	 * Called on the main thread with the captured volume (always 0 here: nothing is captured).
	 */
	protected void volumnCaptured(double volumn)
	{
	}

	/**
	 * Called on the main thread with the recorded time so far, in ms.
	 */
	protected void durationChanged(long currentTimeMillis)
	{
	}

	/**
	 * Starts recording into the file at path (any thread).
	 */
	public void start(String path) throws Exception
	{
		if(recording)
			stop();
		File dir = new File(path).getParentFile();
		if(dir != null && !dir.exists() && !dir.mkdirs())
			throw new IOException("Cannot create folder " + dir);
		this.filePath = path;
		this.duration = 0;
		this.startTime = System.currentTimeMillis();
		this.recording = true;
		handler.post(ticker);
	}

	/**
	 * Stops recording, writes the file and returns its path (null when not recording).
	 */
	public String stop() throws Exception
	{
		if(!recording)
			return null;
		recording = false;
		handler.removeCallbacks(ticker);
		duration = System.currentTimeMillis() - startTime;
		writeSilence(filePath, duration);
		return filePath;
	}

	public boolean isRecording()
	{
		return recording;
	}

	/**
	 * The recorded time in ms: running while recording, final after stop().
	 */
	public long getDuration()
	{
		return recording ? System.currentTimeMillis() - startTime : duration;
	}

	public void resetDuration()
	{
		duration = 0;
		if(recording)
			startTime = System.currentTimeMillis();
	}

	/**
	 * An ".amr" path gets AMR-NB (header and one empty 20 ms frame per 20 ms); any other path
	 * gets a WAV of 8 kHz 16-bit mono PCM silence.
	 */
	private static void writeSilence(String path, long millis) throws IOException
	{
		OutputStream out = new FileOutputStream(path);
		try
		{
			if(path.toLowerCase().endsWith(".amr"))
			{
				out.write("#!AMR\n".getBytes("US-ASCII"));
				long frames = Math.max(1, millis / 20);
				byte[] noData = new byte[]{0x7C};	// frame type 15 (no data), quality bit set
				for(long i = 0; i < frames; i++)
					out.write(noData);
			}
			else
			{
				int sampleRate = 8000;
				int dataLen = (int) (sampleRate * 2 * Math.max(1, millis) / 1000);
				out.write("RIFF".getBytes("US-ASCII"));
				writeIntLE(out, 36 + dataLen);
				out.write("WAVEfmt ".getBytes("US-ASCII"));
				writeIntLE(out, 16);
				writeShortLE(out, 1);					// PCM
				writeShortLE(out, 1);					// mono
				writeIntLE(out, sampleRate);
				writeIntLE(out, sampleRate * 2);		// byte rate
				writeShortLE(out, 2);					// block align
				writeShortLE(out, 16);					// bits per sample
				out.write("data".getBytes("US-ASCII"));
				writeIntLE(out, dataLen);
				out.write(new byte[dataLen]);
			}
		}
		finally
		{
			out.close();
		}
	}

	private static void writeIntLE(OutputStream out, int v) throws IOException
	{
		out.write(v & 0xff);
		out.write((v >> 8) & 0xff);
		out.write((v >> 16) & 0xff);
		out.write((v >> 24) & 0xff);
	}

	private static void writeShortLE(OutputStream out, int v) throws IOException
	{
		out.write(v & 0xff);
		out.write((v >> 8) & 0xff);
	}
}
