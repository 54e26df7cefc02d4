package com.renvovan.rainbowchat.logic.chat_root.sendvoice;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;

import com.eva.android.DelayedHandler;
import com.eva.android.VoiceRecorder;
import com.eva.android.widget.WidgetUtils;
import com.eva.epc.common.file.FileHelper;
import com.renvovan.rainbowchat.utils.PromtHelper;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Records one voice message of a chat (in the voice folder, as "temp_&lt;ms&gt;.amr") and sends
 * it through {@link SendVoiceProcessor}; also the recording UI helpers shared with the profile
 * voice.
 */
public class SendVoiceWrapper
{
	private static final String TAG = SendVoiceWrapper.class.getSimpleName();

	/** Prefix of recordings not sent yet */
	private static final String TEMP_FILE_PREFIX = "temp_";
	/** Longest recording, in ms: it is then sent by itself */
	private static final int MAX_RECORD_TIME = 60000;

	/** Shows a duration in ms as mm:ss */
	public static final SimpleDateFormat duraionFormatter = createDurationFormatter();

	private Activity parentActivity = null;
	private String toId = null;
	private String usedFor = null;

	private ImageView viewVolumn = null;
	private TextView viewDuration = null;

	private VoiceRecorder voiceRecorder = null;
	private DelayedHandler maxTimeDelayer = null;

	/**
	 * @param toId peer uid (or gid)
	 * @param usedFor chat type, see Const.CHAT_TYPE_*
	 * @param viewVolumn shows the captured volume (its drawable's level), may be null
	 * @param viewDuration shows the recorded time, may be null
	 */
	public SendVoiceWrapper(Activity parentActivity, String toId, String usedFor, ImageView viewVolumn, TextView viewDuration)
	{
		this.parentActivity = parentActivity;
		this.toId = toId;
		this.usedFor = usedFor;
		this.viewVolumn = viewVolumn;
		this.viewDuration = viewDuration;
		this.voiceRecorder = new VoiceRecorder(parentActivity)
		{
			@Override
			protected void volumnCaptured(double volumn)
			{
				refreshVolumnAnimationToUI(SendVoiceWrapper.this.viewVolumn, volumn);
			}

			@Override
			protected void durationChanged(long currentTimeMillis)
			{
				refreshDurationToUI(duraionFormatter, SendVoiceWrapper.this.viewDuration, currentTimeMillis);
			}
		};

		// Recordings left over by a crash or a kill
		tryClearOldFilesAsync(parentActivity, 3600000L, TEMP_FILE_PREFIX);
	}

	public boolean isRecording()
	{
		return voiceRecorder.isRecording();
	}

	/**
	 * Starts recording.
	 *
	 * @return false when the recorder could not start (a toast tells it)
	 */
	public boolean start()
	{
		String dir = SendVoiceHelper.getSendVoiceSavedDirHasSlash(parentActivity);
		try
		{
			if(dir == null)
				throw new IllegalStateException("no voice folder");
			voiceRecorder.start(dir + SendVoiceHelper.constructVoiceFileName(TEMP_FILE_PREFIX + System.currentTimeMillis()));
		}
		catch (Exception e)
		{
			Log.e(TAG, "The recording could not start: " + e.getMessage(), e);
			WidgetUtils.showToast(parentActivity, "无法开始录音，请稍后再试！", WidgetUtils.ToastType.WARN);
			return false;
		}

		refreshDurationToUI(duraionFormatter, viewDuration, 0);
		PromtHelper.voiceRecordingPromt(parentActivity);

		stopMaxTimeDelayer();
		maxTimeDelayer = new DelayedHandler(MAX_RECORD_TIME)
		{
			@Override
			protected void fireRun()
			{
				maxTimeDelayer = null;
				WidgetUtils.showToast(parentActivity, "已达最长录音时间，语音已自动发送。", WidgetUtils.ToastType.INFO);
				stopAndSend();
			}
		};
		return true;
	}

	/**
	 * Stops recording and sends the voice (too short a voice is dropped with a toast).
	 *
	 * @return true when the voice message was added
	 */
	public boolean stopAndSend()
	{
		String path = stop(false);
		if(path == null)
			return false;

		final String[] fileName = new String[1];
		boolean ok = SendVoiceProcessor.beforeSend(parentActivity, path, voiceRecorder.getDuration(), 0
				, (o, name) -> fileName[0] = (String)name);
		if(ok)
		{
			PromtHelper.voiceSendPromt(parentActivity);
			SendVoiceProcessor.doSendLogic(parentActivity, toId, usedFor, fileName[0]);
		}
		return ok;
	}

	/**
	 * Stops recording and deletes the recording.
	 */
	public void cancel()
	{
		stop(true);
	}

	/**
	 * @return the recording's path, null when nothing was recording
	 */
	private String stop(boolean deleteFile)
	{
		stopMaxTimeDelayer();
		if(!voiceRecorder.isRecording())
			return null;
		try
		{
			String path = voiceRecorder.stop();
			if(deleteFile)
				FileHelper.deleteFile(path);
			return path;
		}
		catch (Exception e)
		{
			Log.e(TAG, "The recording could not stop: " + e.getMessage(), e);
			return null;
		}
	}

	private void stopMaxTimeDelayer()
	{
		if(maxTimeDelayer != null)
		{
			maxTimeDelayer.stop();
			maxTimeDelayer = null;
		}
	}

	/**
	 * Deletes, off the UI thread, the files of the voice folder whose names start with prefix and
	 * that are older than maxAge ms.
	 */
	public static void tryClearOldFilesAsync(Context context, final long maxAge, final String prefix)
	{
		final String dir = SendVoiceHelper.getSendVoiceSavedDir(context);
		if(dir == null)
			return;
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				File[] files = new File(dir).listFiles();
				if(files == null)
					return;
				long oldest = System.currentTimeMillis() - maxAge;
				for(File f : files)
				{
					if(f.isFile() && f.getName().startsWith(prefix) && f.lastModified() < oldest && !f.delete())
						Log.w(TAG, "Old file " + f + " could not be deleted.");
				}
			}
		}, "voice-clear").start();
	}

	/**
	 * Shows the captured volume (0..100) as the level of the view's drawable.
	 */
	public static void refreshVolumnAnimationToUI(ImageView viewVolumn, double volumn)
	{
		if(viewVolumn != null)
			viewVolumn.setImageLevel((int)(Math.max(0, Math.min(100, volumn)) * 100));
	}

	/**
	 * Shows a duration in ms with the formatter.
	 */
	public static void refreshDurationToUI(SimpleDateFormat formatter, TextView viewDuration, long duration)
	{
		if(viewDuration != null)
			viewDuration.setText(formatter.format(new Date(duration)));
	}

	private static SimpleDateFormat createDurationFormatter()
	{
		SimpleDateFormat f = new SimpleDateFormat("mm:ss", Locale.US);
		// A duration, not a time of day
		f.setTimeZone(TimeZone.getTimeZone("GMT"));
		return f;
	}
}
