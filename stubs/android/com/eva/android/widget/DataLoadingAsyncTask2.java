/* Stand-in for the com.eva utility library's DataLoadingAsyncTask2: written from the app's calls. */
package com.eva.android.widget;

import android.content.Context;

/**
 * Like DataLoadingAsyncTask, but a failed DataFromServer (after its error is shown) reaches
 * onPostExecuteImpl(null): callers branch on null.
 */
public abstract class DataLoadingAsyncTask2<Params, Progress, Result> extends DataLoadingAsyncTask<Params, Progress, Result>
{
	public DataLoadingAsyncTask2(Context context, String progressMsg)
	{
		super(context, progressMsg);
	}

	@Override
	void onFailed(Object returnValue)
	{
		onPostExecuteImpl(null);
	}
}
