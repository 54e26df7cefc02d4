package com.renvovan.rainbowchat.logic.profile;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.eva.framework.dto.DataFromServer;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.renvovan.rainbowchat.network.http.HttpRestHelper;

import java.util.ArrayList;

/**
 * Helpers for a user's profile albums (photos and profile voices).
 */
public class ProfileHelper
{
	private final static String TAG = ProfileHelper.class.getSimpleName();

	/**
	 * Counts the rows of a photo or voice list reply ([[file_name, size, time], ...]); -1 when the
	 * reply failed or cannot be read.
	 */
	private static int countRows(DataFromServer dfs)
	{
		if(dfs == null || !dfs.isSuccess() || dfs.getReturnValue() == null)
			return -1;
		try
		{
			ArrayList<ArrayList<String>> rows = new Gson().fromJson((String)dfs.getReturnValue()
					, new TypeToken<ArrayList<ArrayList<String>>>(){}.getType());
			return rows == null ? 0 : rows.size();
		}
		catch (Exception e)
		{
			Log.w(TAG, e);
			return -1;
		}
	}

	/**
	 * Asks the server how many photos and profile voices a user has. The two callbacks run on the
	 * UI thread; neither runs for a count that could not be read.
	 */
	public static abstract class QueryPhotosAndPVoiceCountAsyncTask extends AsyncTask<Object, Integer, int[]>
	{
		protected Activity parentActivity = null;
		private String uid = null;

		public QueryPhotosAndPVoiceCountAsyncTask(Activity parentActivity, String uid)
		{
			this.parentActivity = parentActivity;
			this.uid = uid;
		}

		@Override
		protected int[] doInBackground(Object... params)
		{
			return new int[]{countRows(HttpRestHelper.queryPhotosListFromServer(uid))
					, countRows(HttpRestHelper.queryPVoicesListFromServer(uid))};
		}

		@Override
		protected void onPostExecute(int[] counts)
		{
			if(parentActivity != null && parentActivity.isFinishing())
				return;
			if(counts[0] >= 0)
				onPostExecute_findPhotoCount(counts[0]);
			if(counts[1] >= 0)
				onPostExecute_findPVoiceCount(counts[1]);
		}

		protected abstract void onPostExecute_findPhotoCount(int photoCount);

		protected abstract void onPostExecute_findPVoiceCount(int pvoiceCount);
	}
}
