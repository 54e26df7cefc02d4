/* Stand-in for the com.eva utility library's ObserverMain: written from the app's calls. */
package com.eva.android;

import android.os.Handler;
import android.os.Looper;

import java.util.Observable;
import java.util.Observer;

/**
 * An Observer whose updates run on the main thread: directly when already there, else posted.
 */
public abstract class ObserverMain implements Observer
{
	@Override
	public void update(final Observable observable, final Object data)
	{
		if(Looper.myLooper() == Looper.getMainLooper())
		{
			updateInMain(observable, data);
		}
		else
		{
			new Handler(Looper.getMainLooper()).post(new Runnable()
			{
				@Override
				public void run()
				{
					updateInMain(observable, data);
				}
			});
		}
	}

	protected abstract void updateInMain(Observable observable, Object data);
}
