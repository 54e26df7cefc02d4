/* Plain stand-in for the audio/video engine's audio controller: written from the app's calls. */
package com.vc.core;

import android.content.Context;

/** No audio device behind it: every call does nothing and succeeds. */
public class VcController
{
	public void init(Context context)
	{
	}

	public void uninit()
	{
	}

	/** Prepares audio; true = ready. */
	public boolean initAudio(Context context, int mode)
	{
		return true;
	}

	public void startAudio()
	{
	}
}
