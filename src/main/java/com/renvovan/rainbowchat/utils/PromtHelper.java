/*
 * Plays the app's short sound cues through MediaPlayerHelper, but only while the message-tone
 * preference from PreferencesToolkits is on. The preference is read again on every call, so a
 * changed setting applies to the next cue. One-shot cues hand a raw resource id to play() and
 * return nothing. The two calling cues build their own MediaPlayer, loop it and return it, or
 * return null when tones are off.
 */
package com.renvovan.rainbowchat.utils;

import android.content.Context;
import android.media.MediaPlayer;

import com.eva.android.MediaPlayerHelper;
import com.renvovan.rainbowchat.R;

public class PromtHelper
{
	public static void toJifenPromt(Context context)
	{
		if(PreferencesToolkits.isAPPMsgToneOpen(context))
			MediaPlayerHelper.getInstance(context).play(R.raw.audio_tojifen);
	}
	
	public static void voiceRecordingPromt(Context context)
	{
		if(PreferencesToolkits.isAPPMsgToneOpen(context))
			MediaPlayerHelper.getInstance(context).play(R.raw.audio_voice_recording);
	}
	
	public static void voiceSendPromt(Context context)
	{
		if(PreferencesToolkits.isAPPMsgToneOpen(context))
			MediaPlayerHelper.getInstance(context).play(R.raw.audio_voice_send);
	}
	
	public static void voiceStopedPromt(Context context)
	{
		if(PreferencesToolkits.isAPPMsgToneOpen(context))
			MediaPlayerHelper.getInstance(context).play(R.raw.audio_voice_stoped);
	}
	
	public static void newFriendAddSucessPromt(Context context)
	{
		if(PreferencesToolkits.isAPPMsgToneOpen(context))
			MediaPlayerHelper.getInstance(context).play(R.raw.audio_new_friend_add_sucess);
	}
	
	public static void tixintPromt(Context context)
	{
		if(PreferencesToolkits.isAPPMsgToneOpen(context))
			MediaPlayerHelper.getInstance(context).play(R.raw.audio_prompt);
	}
	
	public static void messagePromt(Context context)
	{
		if(PreferencesToolkits.isAPPMsgToneOpen(context))
			MediaPlayerHelper.getInstance(context).play(R.raw.audio_msg);
	}
	
	public static void playendPromt(Context context)
	{
		if(PreferencesToolkits.isAPPMsgToneOpen(context))
			MediaPlayerHelper.getInstance(context).play(R.raw.audio_playend);
	}
	
	/**
	 * Returns a started, looping player, or null when tones are off, so callers must null-check.
	 * The helper keeps no reference to it, so only the caller can stop it.
	 */
	public static MediaPlayer callingPromt(Context context, String targetUid)
	{
		if(PreferencesToolkits.isAPPMsgToneOpen(context))
		{
			MediaPlayer mp = MediaPlayerHelper.getInstance(context).createMediaPlayer(R.raw.audio_calling);
			// Looping is set before start(), so the ring repeats until someone stops this player.
			mp.setLooping(true);
			mp.start();
			
			return mp;
		}
		return null;
	}
	
	/**
	 * Works like callingPromt but plays a different ring resource.
	 */
	public static MediaPlayer calling2Promt(Context context, String targetUid)
	{
		if(PreferencesToolkits.isAPPMsgToneOpen(context))
		{
			MediaPlayer mp = MediaPlayerHelper.getInstance(context).createMediaPlayer(R.raw.audio_calling2);
			mp.setLooping(true);
			mp.start();
			
			return mp;
		}
		return null;
	}
	
	public static void rapidDidongdidongdiPromt(Context context)
	{
		if(PreferencesToolkits.isAPPMsgToneOpen(context))
			MediaPlayerHelper.getInstance(context).play(R.raw.audio_rapid_didongdidongdi);
	}
}
