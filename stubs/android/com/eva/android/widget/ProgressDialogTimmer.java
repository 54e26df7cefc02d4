/* Stand-in for the com.eva utility library's ProgressDialogTimmer: written from the app's calls. */
package com.eva.android.widget;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;

import java.util.Observer;

/**
 * Progress dialog with a timeout: showProgressDialogForPairing(true) shows it and starts the
 * timer; if it is still shown when the timeout elapses, the observer set by setObsrver is
 * notified on the UI thread (the dialog stays up). Back calls backPressed().
 */
public class ProgressDialogTimmer
{
	private static final String TAG = "ProgressDialogTimmer";

	protected Activity parentActivity = null;
	private final String message;
	private final int timeoutMs;
	private ProgressDialog dialog = null;
	private Observer obsrver = null;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable timeoutTask = new Runnable()
	{
		@Override
		public void run()
		{
			if (isShowing() && obsrver != null)
				obsrver.update(null, null);
		}
	};

	public ProgressDialogTimmer(Activity parentActivity, String message, int timeoutMs)
	{
		this.parentActivity = parentActivity;
		this.message = message;
		this.timeoutMs = timeoutMs;
	}

	public void setObsrver(Observer obsrver)
	{
		this.obsrver = obsrver;
	}

	public boolean isShowing()
	{
		return dialog != null && dialog.isShowing();
	}

	/** true: show (if not shown) and restart the timer; false: dismiss and stop the timer. */
	public void showProgressDialogForPairing(boolean show)
	{
		handler.removeCallbacks(timeoutTask);
		if (show)
		{
			if (!isShowing() && parentActivity != null && !parentActivity.isFinishing())
			{
				try
				{
					dialog = new ProgressDialog(parentActivity);
					dialog.setMessage(message);
					dialog.setCancelable(false);
					dialog.setOnKeyListener(new DialogInterface.OnKeyListener()
					{
						@Override
						public boolean onKey(DialogInterface d, int keyCode, KeyEvent event)
						{
							if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP)
							{
								backPressed();
								return true;
							}
							return keyCode == KeyEvent.KEYCODE_BACK;
						}
					});
					dialog.show();
				}
				catch (Exception e)
				{
					Log.w(TAG, e);
					dialog = null;
				}
			}
			handler.postDelayed(timeoutTask, timeoutMs);
		}
		else
		{
			if (dialog != null)
			{
				try
				{
					if (dialog.isShowing())
						dialog.dismiss();
				}
				catch (Exception e)
				{
					Log.w(TAG, e);
				}
				dialog = null;
			}
		}
	}

	/** Back while shown: dismisses the dialog. */
	protected void backPressed()
	{
		showProgressDialogForPairing(false);
	}
}
