/*
 * A VoicePlayer whose constructors both pass an Observer that plays the voice-stopped cue when
 * notified. The cue goes through PromtHelper, so it obeys the message-tone preference.
 */
package com.renvovan.rainbowchat.utils;

import android.content.Context;

import com.eva.android.VoicePlayer;

import java.util.Observable;
import java.util.Observer;

/**
 * 播放结束有提示音。
 */
public class VoicePlayerEx extends VoicePlayer
{
	public VoicePlayerEx(final Context context)
	{
		super(context, createObsAfterCompletion(context));
	}
	
	public VoicePlayerEx(final Context context, final boolean _useSpeeker)
	{
		super(context, _useSpeeker, createObsAfterCompletion(context));
	}
	
	private static Observer createObsAfterCompletion(final Context context)
	{
		return new Observer()
		{
			@Override
			public void update(Observable o, Object arg)
			{
				PromtHelper.voiceStopedPromt(context);
			}
		};
	}
}
