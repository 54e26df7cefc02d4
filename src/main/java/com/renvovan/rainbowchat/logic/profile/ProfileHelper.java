package com.renvovan.rainbowchat.logic.profile;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.eva.android.widget.ActivityRoot;
import com.eva.android.widget.DataLoadingAsyncTask;
import com.eva.android.widget.alert.AlertDialog;
import com.eva.framework.dto.DataFromServer;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.network.http.HttpFileUploadHelper;
import com.renvovan.rainbowchat.network.http.HttpRestHelper;

import java.util.ArrayList;
import java.util.HashMap;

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
			ArrayList<ArrayList<String>> rows = parseRows((String)dfs.getReturnValue());
			return rows == null ? 0 : rows.size();
		}
		catch (Exception e)
		{
			Log.w(TAG, e);
			return -1;
		}
	}

	/**
	 * Reads a photo or voice list reply: [[file_name, size, time], ...].
	 */
	public static ArrayList<ArrayList<String>> parseRows(String json)
	{
		return new Gson().fromJson(json, new TypeToken<ArrayList<ArrayList<String>>>(){}.getType());
	}

	/**
	 * The own album screen hands its remaining count back as the int extra "__current_count_".
	 */
	public static void setCountResult(Activity activity, int count)
	{
		Intent intent = new Intent();
		intent.putExtra("__current_count_", count);
		activity.setResult(Activity.RESULT_OK, intent);
	}

	/**
	 * Uploads a photo or voice file to a user's album under the given name.
	 */
	public static boolean uploadAlbumFile(String localPath, String fileName, String uid, String uploadURL)
	{
		HashMap<String, String> props = new HashMap<String, String>();
		props.put("user_uid", uid);
		props.put("file_name", fileName);
		return HttpFileUploadHelper.uploadFile(localPath, fileName, uploadURL, props);
	}

	/**
	 * Asks before deleting a photo (photo true) or a voice of the own album; on yes deletes it on
	 * the server, then runs reload.
	 */
	public static void confirmDelete(final ActivityRoot activity, final boolean photo
			, final String uid, final String fileName, final Runnable reload)
	{
		new AlertDialog.Builder(activity)
				.setTitle(R.string.general_are_u_sure)
				.setMessage(photo ? R.string.profile_photos_view_delete_confirm : R.string.profile_pvoice_view_delete_confirm)
				.setPositiveButton(R.string.general_ok, (dialog, which) ->
					new DataLoadingAsyncTask<Object, Integer, DataFromServer>(activity, activity.$$(R.string.general_submitting))
					{
						@Override
						protected DataFromServer doInBackground(Object... params)
						{
							return photo ? HttpRestHelper.submitDeletePhotoToServer(uid, fileName)
									: HttpRestHelper.submitDeletePVoiceToServer(uid, fileName);
						}

						@Override
						protected void onPostExecuteImpl(Object result)
						{
							reload.run();
						}
					}.execute())
				.setNegativeButton(R.string.general_cancel, null)
				.show();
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
