/*
 * Records a chat voice message while the record button is held and sends it on release, or drops
 * it if the finger has moved more than 100 px above the button. onCreate builds a SendVoiceWrapper
 * wired to the volume and duration views, and the touch listener drives its start, stopAndSend and
 * cancel. showRecordingUI switches the views between the idle and recording states and resets
 * willCancel. hide and dismiss cancel any running recording before closing.
 */
package com.renvovan.rainbowchat.logic.chat_root.sendvoice;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvovan.rainbowchat.R;

/**
 * The voice message recorder of a chat: hold the button to record, release to send, slide the
 * finger up (out of the button) to cancel. The dialog closes after each voice.
 */
public class SendVoiceDialog extends Dialog
{
	/** How far above the button (px) a move turns the release into a cancel */
	private static final int CANCEL_DISTANCE = 100;

	/**
	 * Kept only so onCreate can pass them to the SendVoiceWrapper.
	 */
	private Activity parentActivity = null;
	private String toId = null;
	private String usedFor = null;

	private TextView viewHint = null;
	private View layoutRecording = null;
	private ImageView viewLightEfect = null;
	private Button btnRecord = null;
	private Animation animLightEfect = null;

	/**
	 * Stays null until onCreate runs, which is why hide and dismiss check it for null.
	 */
	private SendVoiceWrapper sendVoiceWrapper = null;
	/** The finger left the button upwards: releasing cancels */
	private boolean willCancel = false;

	/**
	 * @param toId peer uid (or gid)
	 * @param usedFor chat type, see Const.CHAT_TYPE_*
	 */
	public SendVoiceDialog(Activity parentActivity, String toId, String usedFor)
	{
		super(parentActivity, R.style.MyDialog);
		this.parentActivity = parentActivity;
		this.toId = toId;
		this.usedFor = usedFor;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chatting_send_voice_dialog);

		viewHint = findViewById(R.id.chatting_send_voice_dialog_hintView);
		layoutRecording = findViewById(R.id.chatting_send_voice_dialog_recordingLL);
		viewLightEfect = findViewById(R.id.chatting_send_voice_dialog_lightEfectView);
		btnRecord = findViewById(R.id.chatting_send_voice_dialog_recordBtn);
		animLightEfect = AnimationUtils.loadAnimation(parentActivity, R.anim.chatting_list_view_voice_recording_light_rotate);

		sendVoiceWrapper = new SendVoiceWrapper(parentActivity, toId, usedFor
				, (ImageView)findViewById(R.id.chatting_send_voice_dialog_volumnView)
				, (TextView)findViewById(R.id.chatting_send_voice_dialog_durationView));

		// Returning true on ACTION_DOWN is what makes the button receive the MOVE and UP events of
		// the same gesture.
		btnRecord.setOnTouchListener((v, event) -> {
			switch (event.getAction())
			{
				case MotionEvent.ACTION_DOWN:
					// If start fails, the wrapper has already shown a toast, so the UI stays idle.
					if(sendVoiceWrapper.start())
						showRecordingUI(true);
					return true;
				case MotionEvent.ACTION_MOVE:
					if(sendVoiceWrapper.isRecording())
					{
						// getY is relative to the button's top, so negative values lie above it: y
						// = -150 arms cancel, y = -80 does not, and sliding back down re-arms
						// sending.
						willCancel = event.getY() < -CANCEL_DISTANCE;
						viewHint.setText(willCancel ? R.string.chat_send_voice_hint_cancel : R.string.chat_send_voice_hint_recording);
					}
					return true;
				case MotionEvent.ACTION_UP:
					// The wrapper's 60 s limit may already have stopped and sent the voice, and
					// then the release does nothing.
					if(sendVoiceWrapper.isRecording())
					{
						if(willCancel)
							sendVoiceWrapper.cancel();
						else
							sendVoiceWrapper.stopAndSend();
						showRecordingUI(false);
						// The recording is already stopped here, so the cancel branch in the hide
						// override is skipped.
						hide();
					}
					return true;
				// Fires when the gesture is taken away from the button; cancel does nothing if
				// nothing is recording.
				case MotionEvent.ACTION_CANCEL:
					sendVoiceWrapper.cancel();
					showRecordingUI(false);
					return true;
				default:
					return false;
			}
		});
		findViewById(R.id.chatting_send_voice_dialog_closeBtn).setOnClickListener((v) -> dismiss());
	}

	@Override
	public void hide()
	{
		// A recording cut off by the screen going away is dropped
		if(sendVoiceWrapper != null && sendVoiceWrapper.isRecording())
		{
			sendVoiceWrapper.cancel();
			showRecordingUI(false);
		}
		super.hide();
	}

	/**
	 * Same cleanup as hide, for the close button and any other dismissal.
	 */
	@Override
	public void dismiss()
	{
		if(sendVoiceWrapper != null && sendVoiceWrapper.isRecording())
		{
			sendVoiceWrapper.cancel();
			showRecordingUI(false);
		}
		super.dismiss();
	}

	private void showRecordingUI(boolean recording)
	{
		// Reset so the next gesture starts in send mode, whatever the last one ended in.
		willCancel = false;
		layoutRecording.setVisibility(recording ? View.VISIBLE : View.GONE);
		viewHint.setText(recording ? R.string.chat_send_voice_hint_recording : R.string.chat_send_voice_hint_normal);
		btnRecord.setText(recording ? R.string.chat_send_voice_btn_recording : R.string.chat_send_voice_btn_normal);
		if(recording)
			viewLightEfect.startAnimation(animLightEfect);
		else
			viewLightEfect.clearAnimation();
	}
}
