/*
 * Runs the screen shown while a two-party call is connected. It reads the peer's uid and nickname
 * from the intent built by createIntent, registers itself with the IM client manager so the peer's
 * call signals reach showHint, switchToVoiceOnly and switchToVoiceAndVideo, and starts a
 * VoiceAloneProvider for the call audio. Each button first changes the screen here and then sends
 * the matching signal to the peer from a background task. The ended flag, set in finish, keeps
 * hangUp from sending the end signal twice, and onDestroy undoes the registration and releases the
 * audio.
 */
package com.renvovan.rainbowchat.logic.chat_friend.vv;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.eva.android.NewAsyncTask;
import com.eva.android.widget.ActivityRoot;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.http.logic.dto.RosterElementEntity;
import com.renvovan.rainbowchat.logic.chat_friend.utils.MessageHelper;
import com.renvovan.rainbowchat.utils.PromtHelper;

/**
 * 音视频通话中界面（双方接通后由VVP2PProvider打开）.
 * <p>
 * Shows the peer and the call state, with hang-up (typeu 14), voice only (15) and back to video
 * (16). The camera is the engine's, which is not here. While open it is IMClientManager's
 * current IVideoActivity, so the peer's call signals reach it.
 */
public class VideoChattingActivity extends ActivityRoot implements IVideoActivity
{
	private final static String TAG = VideoChattingActivity.class.getSimpleName();

	private String friendUid = null;
	private String friendNickName = null;

	private TextView viewHint = null;
	private View btnVoiceOnly = null;
	private View btnVoiceAndVideo = null;
	private View btnEnd = null;

	/** 通话音频 */
	private VoiceAloneProvider voiceProvider = null;
	/** True once the call is over: hung up here (14 sent) or ended by the peer. */
	private boolean ended = false;

	/**
	 * The two extra keys must match the ones read in initDataFromIntent; either value may be null.
	 */
	public static Intent createIntent(Context context, String friendUid, String friendNickName)
	{
		Intent intent = new Intent(context, VideoChattingActivity.class);
		intent.putExtra("__friendUid__", friendUid);
		intent.putExtra("__friendNickName__", friendNickName);
		return intent;
	}

	@Override
	protected void initDataFromIntent()
	{
		// Either value is null when the intent lacks that extra; the title then falls back from
		// nickname to uid.
		friendUid = getIntent().getStringExtra("__friendUid__");
		friendNickName = getIntent().getStringExtra("__friendNickName__");
	}

	@Override
	protected void initViews(Bundle savedInstanceState)
	{
		setContentView(R.layout.video_chatting);
		TextView viewNickName = findViewById(R.id.video_chatting_friendNickNameView);
		viewHint = findViewById(R.id.video_chatting_hintView);
		btnVoiceOnly = findViewById(R.id.video_chatting_voiceOnlyBtn);
		btnVoiceAndVideo = findViewById(R.id.video_chatting_voiceAndVideoBtn);
		btnEnd = findViewById(R.id.video_chatting_endBtn);

		viewNickName.setText(friendNickName != null ? friendNickName : friendUid);
		viewHint.setText($$(R.string.video_chatting_talking));

		// From here on the peer's signals land on this screen; onDestroy clears the registration
		// only while it still points here, so a newer call screen keeps its own.
		imc().setCurrentVideoChattingActivity(this);

		// init runs before audioStart; a failed start is only logged, and the screen stays open
		// without call audio.
		voiceProvider = new VoiceAloneProvider(this);
		voiceProvider.init();
		if(!voiceProvider.audioStart())
			Log.w(TAG, "音频启动失败！");
	}

	@Override
	protected void initListeners()
	{
		// The screen switches before the signal is sent, so the local view changes even if the
		// send fails later, which onPostExecute only logs.
		btnVoiceOnly.setOnClickListener(v -> {
			switchToVoiceOnly(false);
			sendSignal(15);
		});
		btnVoiceAndVideo.setOnClickListener(v -> {
			switchToVoiceAndVideo(false);
			sendSignal(16);
		});
		btnEnd.setOnClickListener(v -> hangUp());
	}

	/** Sends one call signal (14 end, 15 voice only, 16 back to video) to the peer. */
	private void sendSignal(final int typeu)
	{
		// The background task works with the application context rather than the activity.
		final Context appContext = getApplicationContext();
		RosterElementEntity localRee = lu();
		final String localUid = (localRee == null ? null : localRee.getUser_uid());
		// With no peer uid or no logged-in user nothing is sent and nothing is logged, but the
		// caller's screen change or finish still happens.
		if(friendUid == null || localUid == null)
			return;

		new NewAsyncTask<Object, Integer, Integer>() {
			@Override
			protected Integer doInBackground(Object... params)
			{
				// Any typeu other than 14 or 15 goes out as the back-to-video signal (16).
				if(typeu == 14)
					return MessageHelper.sendVideoAndVoice$EndChatting_from$a(appContext, friendUid, localUid);
				else if(typeu == 15)
					return MessageHelper.sendVideoAndVoice$SwitchToVoiceOnly_from$a(appContext, friendUid);
				else
					return MessageHelper.sendVideoAndVoice$SwitchToVoiceAndVideo_from$a(appContext, friendUid);
			}

			@Override
			protected void onPostExecute(Integer code)
			{
				// A nonzero code is only logged: no retry and no change to the screen.
				if(code != 0)
					Log.w(TAG, "通话指令(typeu="+typeu+")发送失败，code="+code);
			}
		}.execute();
	}

	/** 挂断：通知对方并关闭本界面. */
	private void hangUp()
	{
		// On a second hang-up, for example back pressed twice, finish has already set ended, so no
		// second 14 goes out.
		if(!ended)
			sendSignal(14);
		finish();
	}

	@Override
	public void onBackPressed()
	{
		// Leaving by back counts as hanging up, so the peer gets the end signal unless the call is
		// already over.
		hangUp();
	}

	@Override
	protected void onDestroy()
	{
		// Compares with this screen so a newer call screen that registered itself meanwhile is not
		// cleared.
		if(imc() != null && imc().getCurrentVideoChattingActivity() == this)
			imc().setCurrentVideoChattingActivity(null);
		if(voiceProvider != null)
		{
			voiceProvider.release();
			voiceProvider = null;
		}
		super.onDestroy();
	}

	@Override
	public void showHint(String hint, boolean playEndPrompt)
	{
		// The end prompt plays before the hint text changes.
		if(playEndPrompt)
			PromtHelper.playendPromt(this);
		viewHint.setText(hint);
	}

	/** Closes the screen; after this no end signal is due any more. */
	@Override
	public void finish()
	{
		// Set before super.finish so any hangUp that still runs skips the end signal, also when
		// the peer ended the call and the screen was closed through finish.
		ended = true;
		super.finish();
	}

	@Override
	public void switchToVoiceOnly(boolean fromPeer)
	{
		// fromPeer only picks the hint text; the button swap is the same either way, leaving the
		// back-to-video button as the only switch shown.
		viewHint.setText($$(fromPeer ? R.string.video_chatting_voice_only_by_peer : R.string.video_chatting_voice_only));
		btnVoiceOnly.setVisibility(View.GONE);
		btnVoiceAndVideo.setVisibility(View.VISIBLE);
	}

	@Override
	public void switchToVoiceAndVideo(boolean fromPeer)
	{
		// Mirrors switchToVoiceOnly: the voice-only button comes back and the back-to-video button
		// hides.
		viewHint.setText($$(fromPeer ? R.string.video_chatting_voice_and_video_by_peer : R.string.video_chatting_voice_and_video));
		btnVoiceAndVideo.setVisibility(View.GONE);
		btnVoiceOnly.setVisibility(View.VISIBLE);
	}
}
