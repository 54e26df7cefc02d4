/* Stand-in for the com.eva utility library's DataLoadableActivity2: written from the app's calls. */
package com.eva.android.widget;

import android.app.ProgressDialog;
import android.util.Log;

import com.eva.framework.dto.DataFromServer;
import com.renvovan.rainbowchat.R;

/**
 * ActivityRoot whose data arrives through queryDataAfter (e.g. from LiveData): onCreateAfter
 * runs before initDataFromIntent; after initListeners, queryData(true, msg) runs if
 * setLoadDataOnCreate(true) is in force then.
 */
public abstract class DataLoadableActivity2 extends ActivityRoot
{
	private static final String TAG = "DataLoadableActivity2";

	private boolean loadDataOnCreate = true;
	private ProgressDialog progressDialog = null;

	@Override
	void beforeInit()
	{
		onCreateAfter();
	}

	@Override
	void afterInit()
	{
		if (loadDataOnCreate)
			queryData(true, $$(R.string.general_loading));
	}

	/** Runs right after super.onCreate, before initDataFromIntent. */
	protected void onCreateAfter()
	{
	}

	public void setLoadDataOnCreate(boolean loadDataOnCreate)
	{
		this.loadDataOnCreate = loadDataOnCreate;
	}

	/** Starts a load: the base only shows the progress dialog; subclasses start the request. */
	protected void queryData(boolean showProgress, String progressMsg)
	{
		if (showProgress)
			showProgress(progressMsg);
	}

	/** Result of a load: hides the progress, then refreshToView(returnValue) or refreshToView(null). */
	protected void queryDataAfter(DataFromServer dfs)
	{
		hideProgress();
		if (checkResultValid(dfs))
		{
			Object rv = dfs.getReturnValue();
			refreshToView(rv == null ? null : (rv instanceof String ? (String) rv : String.valueOf(rv)));
		}
		else
			refreshToView(null);
	}

	protected abstract void refreshToView(String jsonOfResult);

	/** True for a successful result; otherwise shows an error toast. */
	protected boolean checkResultValid(DataFromServer dfs)
	{
		if (dfs != null && dfs.isSuccess())
			return true;
		String msg = $$(R.string.general_error);
		if (dfs != null && dfs.getReturnValue() != null)
			msg = msg + ": " + dfs.getReturnValue();
		WidgetUtils.showToast(this, msg, WidgetUtils.ToastType.ERROR);
		return false;
	}

	protected void showProgress(String msg)
	{
		hideProgress();
		if (isFinishing())
			return;
		try
		{
			progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(msg);
			progressDialog.setCancelable(false);
			progressDialog.show();
		}
		catch (Exception e)
		{
			Log.w(TAG, e);
			progressDialog = null;
		}
	}

	protected void hideProgress()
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
}
