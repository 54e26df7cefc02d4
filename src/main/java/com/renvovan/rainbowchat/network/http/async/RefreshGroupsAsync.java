package com.renvovan.rainbowchat.network.http.async;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.eva.framework.dto.DataFromServer;
import com.renvovan.rainbowchat.cache.GroupsProvider;
import com.renvovan.rainbowchat.http.logic.dto.GroupEntity;
import com.renvovan.rainbowchat.network.http.HttpRestHelper;

import java.util.ArrayList;

/**
 * Loads the local user's group list from the server in the background and hands it to
 * {@link #postData(ArrayList)} on the UI thread. A failed load calls nothing.
 */
public abstract class RefreshGroupsAsync extends AsyncTask<Object, Integer, DataFromServer>
{
	private final static String TAG = RefreshGroupsAsync.class.getSimpleName();

	private Context context = null;

	public RefreshGroupsAsync(Context context)
	{
		super();
		this.context = context;
	}

	@Override
	protected DataFromServer doInBackground(Object... params)
	{
		return GroupsProvider.getGroupsListFromServer(context);
	}

	@Override
	protected void onPostExecute(DataFromServer dfs)
	{
		if(dfs != null && dfs.isSuccess())
		{
			ArrayList<GroupEntity> groups = HttpRestHelper.parseGetGroupsListFromServer((String)dfs.getReturnValue());
			postData(groups != null ? groups : new ArrayList<GroupEntity>());
		}
		else
		{
			Log.e(TAG, "群组列表从服务端获取失败.");
		}
	}

	/**
	 * 群组列表已取到（于UI线程中被调用）.
	 *
	 * @param newDatas the groups of the local user
	 */
	protected abstract void postData(ArrayList<GroupEntity> newDatas);
}
