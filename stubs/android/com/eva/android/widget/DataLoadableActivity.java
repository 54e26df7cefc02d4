/* Stand-in for the com.eva utility library's DataLoadableActivity: written from the app's calls. */
package com.eva.android.widget;

import com.eva.framework.dto.DataFromServer;

/**
 * ActivityRoot that, unless setLoadDataOnCreate(false) was called, loads its data after
 * initListeners: queryData on a worker thread, then refreshToView(returnValue) on success.
 * A null DataFromServer is ignored.
 */
public abstract class DataLoadableActivity extends ActivityRoot
{
	private boolean loadDataOnCreate = true;

	@Override
	void afterInit()
	{
		if (loadDataOnCreate)
			loadData();
	}

	public void setLoadDataOnCreate(boolean loadDataOnCreate)
	{
		this.loadDataOnCreate = loadDataOnCreate;
	}

	/** Runs queryData in the background behind a progress dialog, then refreshToView. */
	protected void loadData(String... params)
	{
		new DataLoadingAsyncTask<String, Integer, DataFromServer>(this, (String) null)
		{
			@Override
			protected DataFromServer doInBackground(String... p)
			{
				return queryData(p);
			}

			@Override
			protected void onPostExecute(DataFromServer dfs)
			{
				if (dfs == null)
					dismissProgress();
				else
					super.onPostExecute(dfs);
			}

			@Override
			protected void onPostExecuteImpl(Object returnValue)
			{
				refreshToView(returnValue);
			}
		}.execute(params);
	}

	/** Worker thread: fetches the data. */
	protected abstract DataFromServer queryData(String... params);

	/** Main thread: shows the fetched return value (not every screen needs it). */
	protected void refreshToView(Object dataToView)
	{
	}
}
