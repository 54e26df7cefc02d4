/*
 * Makes a 2-second grey H.264 video in an MP4 file and returns it to the chat as a recording. A
 * click disables the button and runs makeVideo() on a background thread. On success the path, the
 * duration and a false reachedMaxRecordTime go back with RESULT_OK and the screen finishes; on
 * failure the button is re-enabled and a warning toast appears. makeVideo() queues raw frames into
 * a MediaCodec encoder and drains its output into a MediaMuxer in the same loop, starting the
 * muxer only once the encoder reports its output format.
 */
package com.renvovan.rainbowchat.logic.chat_root.sendshortvideo;

import android.content.Intent;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Bundle;
import android.util.Log;
import android.widget.Button;

import com.eva.android.widget.ActivityRoot;
import com.eva.android.widget.WidgetUtils;
import com.renvovan.rainbowchat.R;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.Arrays;

import net.x52im.mobileimsdk.android.utils.MBThreadPoolExecutor;

/**
 * 短视频录制界面（替代品）.
 * <p>
 * Stand-in: the camera is a device this build does not drive. This plain screen makes a short
 * video itself (2 s of grey frames, H.264 in an MP4, through MediaCodec and MediaMuxer) in the
 * short-video folder and hands it back as a recording would: extras "path", "duration" (ms) and
 * "reachedMaxRecordTime", which the chat's onActivityResult for request 1006 reads.
 */
public class ShortVideoRecordActivity extends ActivityRoot
{
	private final static String TAG = ShortVideoRecordActivity.class.getSimpleName();

	/**
	 * Both sides are even, as 4:2:0 chroma subsampling needs. One frame takes 176 * 144 * 3 / 2 =
	 * 38016 bytes.
	 */
	private final static int WIDTH = 176;
	private final static int HEIGHT = 144;
	private final static int FPS = 10;
	/** 生成的视频时长（毫秒） */
	private final static long DURATION = 2000;

	private Button btnRecord = null;

	@Override
	protected void initViews(Bundle savedInstanceState)
	{
		this.customeTitleBarResId = R.id.short_video_record_activity_titleBar;
		setContentView(R.layout.short_video_record_activity);
		setTitle(R.string.short_video_record_title);
		btnRecord = findViewById(R.id.short_video_record_activity_recordBtn);
	}

	@Override
	protected void initListeners()
	{
		btnRecord.setOnClickListener((v) -> {
			btnRecord.setEnabled(false);
			MBThreadPoolExecutor.runInBackground(() -> {
				String dir = ReceivedShortVideoHelper.getReceivedShortVideoSavedDir();
				// The file is named after the current time in milliseconds. Without a short-video
				// folder it goes to the app cache folder.
				File f = new File(dir == null ? getCacheDir().getAbsolutePath() : dir, System.currentTimeMillis() + ".mp4");
				final boolean ok = makeVideo(f);
				MBThreadPoolExecutor.runOnMainThread(() -> {
					if(ok)
					{
						Intent data = new Intent();
						data.putExtra("path", f.getAbsolutePath());
						data.putExtra("duration", DURATION);
						data.putExtra("reachedMaxRecordTime", false);
						setResult(RESULT_OK, data);
						finish();
					}
					else
					{
						btnRecord.setEnabled(true);
						WidgetUtils.showToast(ShortVideoRecordActivity.this, $$(R.string.short_video_record_failed), WidgetUtils.ToastType.WARN);
					}
				});
			});
		});
	}

	/** Encodes DURATION ms of grey frames into f; true when the file was written. */
	private static boolean makeVideo(File f)
	{
		if(!f.getParentFile().exists())
			f.getParentFile().mkdirs();
		MediaCodec codec = null;
		MediaMuxer muxer = null;
		boolean muxerStarted = false;
		boolean done = false;
		try
		{
			MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, WIDTH, HEIGHT);
			format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);
			format.setInteger(MediaFormat.KEY_BIT_RATE, 100000);
			format.setInteger(MediaFormat.KEY_FRAME_RATE, FPS);
			format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
			codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
			codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
			codec.start();
			muxer = new MediaMuxer(f.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);

			// Y, U and V all 128: grey whatever YUV 4:2:0 layout the encoder uses
			byte[] frame = new byte[WIDTH * HEIGHT * 3 / 2];
			Arrays.fill(frame, (byte) 128);
			// 2000 * 10 / 1000 = 20 frames.
			int frames = (int) (DURATION * FPS / 1000);
			int queued = 0;
			boolean inputDone = false;
			int track = -1;
			MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
			// The 10-second deadline bounds the loop if the encoder never emits end of stream. In
			// that case done stays false and the file is deleted.
			long deadline = System.currentTimeMillis() + 10000;
			while(!done && System.currentTimeMillis() < deadline)
			{
				if(!inputDone)
				{
					// The timeout is in microseconds, so each dequeue waits at most 10 ms.
					int in = codec.dequeueInputBuffer(10000);
					if(in >= 0)
					{
						// Timestamps are in microseconds: frame 3 gets 300000. The end-of-stream
						// buffer gets frame 20's time, 2000000.
						long pts = queued * 1000000L / FPS;
						if(queued < frames)
						{
							ByteBuffer buf = codec.getInputBuffer(in);
							buf.clear();
							// The copy is cut to the input buffer's room in case that buffer is
							// smaller than one frame.
							int len = Math.min(frame.length, buf.remaining());
							buf.put(frame, 0, len);
							codec.queueInputBuffer(in, 0, len, pts, 0);
							queued++;
						}
						else
						{
							// After the 20 frames, an empty buffer flagged end of stream is queued
							// once, and input stops.
							codec.queueInputBuffer(in, 0, 0, pts, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
							inputDone = true;
						}
					}
				}

				int out = codec.dequeueOutputBuffer(info, 10000);
				if(out == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED)
				{
					// A track can be added only once the output format is known, and the muxer
					// must be started before any sample is written. Output arriving earlier is
					// dropped by the muxerStarted check.
					track = muxer.addTrack(codec.getOutputFormat());
					muxer.start();
					muxerStarted = true;
				}
				else if(out >= 0)
				{
					// 编码参数（SPS/PPS）已在输出格式中，不作为样本写入
					if(muxerStarted && info.size > 0 && (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0)
					{
						ByteBuffer data = codec.getOutputBuffer(out);
						// Position and limit mark out the valid bytes that the encoder reported in
						// info.
						data.position(info.offset);
						data.limit(info.offset + info.size);
						muxer.writeSampleData(track, data, info);
					}
					// Every output buffer is released, whether written or not, so the encoder can
					// reuse it.
					codec.releaseOutputBuffer(out, false);
					done = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
				}
			}
		}
		catch (Exception e)
		{
			Log.w(TAG, "The video could not be made", e);
			// Any exception marks the result as failed, which deletes the file below.
			done = false;
		}
		finally
		{
			try
			{
				if(codec != null)
				{
					codec.stop();
					codec.release();
				}
			}
			catch (Exception e)
			{
				Log.w(TAG, e);
			}
			try
			{
				if(muxer != null)
				{
					// stop() is called only on a started muxer; release() runs either way.
					if(muxerStarted)
						muxer.stop();
					muxer.release();
				}
			}
			catch (Exception e)
			{
				Log.w(TAG, e);
				// A failure while stopping the muxer can leave the MP4 unreadable, so it counts as
				// a failure.
				done = false;
			}
		}
		// A failed or empty result is deleted, so the caller never receives a path to a broken
		// file.
		if(!done || f.length() <= 0)
		{
			f.delete();
			return false;
		}
		return true;
	}
}
