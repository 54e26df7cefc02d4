/* Stand-in for the com.eva utility library's DataLoadingAsyncTask: written from the app's calls. */
package com.eva.android.widget;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.eva.framework.dto.DataFromServer;
import com.renvovan.rainbowchat.R;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Background task with an optional progress dialog. doInBackground runs on a worker thread,
 * onPostExecute on the main thread. A DataFromServer result is unwrapped: success hands its
 * return value to onPostExecuteImpl, failure shows the error and calls onPostExecuteFailImpl.
 * Any other result goes to onPostExecuteImpl unchanged.
 */
public abstract class DataLoadingAsyncTask<Params, Progress, Result>
{
	private static final String TAG = "DataLoadingAsyncTask";

	static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(new ThreadFactory()
	{
		@Override
		public Thread newThread(Runnable r)
		{
			Thread t = new Thread(r, "eva-task");
			t.setDaemon(true);
			return t;
		}
	});

	protected Context context = null;
	private boolean showProgress = true;
	private String progressMsg = null;
	private ProgressDialog progressDialog = null;
	private boolean failedWithException = false;

	public DataLoadingAsyncTask(Context context, String progressMsg)
	{
		this.context = context;
		this.progressMsg = progressMsg;
		this.showProgress = true;
	}

	public DataLoadingAsyncTask(Context context, boolean showProgress)
	{
		this.context = context;
		this.showProgress = showProgress;
	}

	/** The context as an Activity, or null if it is not one. */
	public Activity getParentActivity()
	{
		return context instanceof Activity ? (Activity) context : null;
	}

	@SafeVarargs
	public final DataLoadingAsyncTask<Params, Progress, Result> execute(final Params... params)
	{
		onPreExecute();
		final Handler main = new Handler(Looper.getMainLooper());
		EXECUTOR.execute(new Runnable()
		{
			@Override
			public void run()
			{
				Result r = null;
				try
				{
					r = doInBackground(params);
				}
				catch (Throwable e)
				{
					Log.w(TAG, e);
					failedWithException = true;
				}
				final Result result = r;
				main.post(new Runnable()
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

	protected void onPreExecute()
	{
		Activity a = getParentActivity();
		if (showProgress && a != null && !a.isFinishing())
		{
			try
			{
				progressDialog = new ProgressDialog(a);
				progressDialog.setMessage(progressMsg != null ? progressMsg : a.getString(R.string.general_loading));
				progressDialog.setCancelable(false);
				progressDialog.show();
			}
			catch (Exception e)
			{
				Log.w(TAG, e);
				progressDialog = null;
			}
		}
	}

	protected abstract Result doInBackground(Params... params);

	protected void onPostExecute(Result result)
	{
		dismissProgress();
		if (failedWithException)
		{
			showError(null);
			onFailed(null);
		}
		else if (result instanceof DataFromServer)
		{
			DataFromServer dfs = (DataFromServer) result;
			if (dfs.isSuccess())
				onPostExecuteImpl(dfs.getReturnValue());
			else
			{
				showError(dfs.getReturnValue());
				onFailed(dfs.getReturnValue());
			}
		}
		else
			onPostExecuteImpl(result);
	}

	/** Failure path; DataLoadingAsyncTask2 hands null to onPostExecuteImpl instead. */
	void onFailed(Object returnValue)
	{
		onPostExecuteFailImpl(returnValue);
	}

	void dismissProgress()
	{
		if (progressDialog != null)
		{
			try
			{
				if (progressDialog.isShowing())
					progressDialog.dismiss();
			}
			catch (Exception e)
			{
				Log.w(TAG, e);
			}
			progressDialog = null;
		}
	}

	private void showError(Object returnValue)
	{
		if (context == null)
			return;
		String msg = context.getString(R.string.general_error);
		if (returnValue != null && !String.valueOf(returnValue).trim().isEmpty())
			msg = msg + ": " + returnValue;
		WidgetUtils.showToast(context, msg, WidgetUtils.ToastType.ERROR);
	}

	/** Called on the main thread with the unwrapped result. */
	protected abstract void onPostExecuteImpl(Object result);

	/** Called on the main thread after a failed DataFromServer, with its return value. */
	protected void onPostExecuteFailImpl(Object result)
	{
	}
}
