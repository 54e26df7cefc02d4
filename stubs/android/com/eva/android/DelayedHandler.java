/* Stand-in for the com.eva utility library's DelayedHandler: written from the app's calls. */
package com.eva.android;

import android.os.Handler;
import android.os.Looper;

/**
 * A one-shot timer armed at construction: fireRun runs on the main thread after the delay
 * unless stop() was called first.
 */
public abstract class DelayedHandler
{
	private final Handler handler = new Handler(Looper.getMainLooper());

	private final Runnable fire = new Runnable()
	{
		@Override
		public void run()
		{
			fireRun();
		}
	};

	public DelayedHandler(long delayMillis)
	{
		handler.postDelayed(fire, delayMillis);
	}

	protected abstract void fireRun();

	public void stop()
	{
		handler.removeCallbacks(fire);
	}
}
