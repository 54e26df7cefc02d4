/* Stand-in for the com.eva utility library's NewAsyncTask: written from the app's calls. */
package com.eva.android;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * A small AsyncTask: onPreExecute on the calling (UI) thread, doInBackground on a worker thread,
 * onPostExecute on the main thread.
 */
public abstract class NewAsyncTask<Params, Progress, Result>
{
	private static final Executor EXECUTOR = Executors.newCachedThreadPool();

	public NewAsyncTask()
	{
	}

	protected void onPreExecute()
	{
	}

	protected abstract Result doInBackground(Params... params);

	protected void onPostExecute(Result result)
	{
	}

	@SafeVarargs
	public final NewAsyncTask<Params, Progress, Result> execute(final Params... params)
	{
		onPreExecute();
		EXECUTOR.execute(new Runnable()
		{
			@Override
			public void run()
			{
				final Result result = doInBackground(params);
				new Handler(Looper.getMainLooper()).post(new Runnable()
				{
					@Override
					public void run()
					{
						onPostExecute(result);
					}
				});
			}
		});
		return this;
	}
}
