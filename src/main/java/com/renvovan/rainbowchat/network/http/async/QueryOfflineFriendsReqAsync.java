package com.renvovan.rainbowchat.network.http.async;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.eva.epc.common.util.CommonUtils;
import com.eva.framework.dto.DataFromServer;
import com.renvovan.rainbowchat.IMClientManager;
import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.http.logic.dto.RosterElementEntity;
import com.renvovan.rainbowchat.network.http.HttpRestHelper;
import com.renvovan.rainbowchat.utils.PreferencesToolkits;
import com.renvovan.rainbowchat.utils.ToolKits;

import java.util.ArrayList;

/**
 * Pulls the friend requests waiting for the local user (after each login) and shows how many
 * came after the newest one already seen: the friend-request summary row and the unread count.
 */
public class QueryOfflineFriendsReqAsync extends AsyncTask<Object, Integer, DataFromServer>
{
	private final static String TAG = QueryOfflineFriendsReqAsync.class.getSimpleName();

	private Context context = null;

	public QueryOfflineFriendsReqAsync(Context context)
	{
		super();
		this.context = context;
	}

	@Override
	protected DataFromServer doInBackground(Object... params)
	{
		return queryOfflineBeAddFriendsReq(context);
	}

	@Override
	protected void onPostExecute(DataFromServer dfs)
	{
		if(dfs == null || !dfs.isSuccess())
		{
			Log.e(TAG, "离线加好友请求从服务端获取失败.");
			return;
		}

		IMClientManager imc = MyApplication.getInstance2().getIMClientManager();
		ArrayList<RosterElementEntity> reqs = HttpRestHelper.parseGetOfflineAddFriendsReqFromServer((String)dfs.getReturnValue());
		// Logged out meanwhile: the providers are gone.
		if(reqs == null || reqs.size() == 0 || imc.getAlarmsProvider() == null || imc.getFriendsReqProvider() == null)
			return;

		// Newest first: a request is unread when it is newer than the newest one already read.
		long lastLatestReqTimestamp = PreferencesToolkits.getHasReadLatestFriendReqTimestamp(context);
		int unread = 0;
		for(RosterElementEntity ree : reqs)
		{
			if(CommonUtils.getLongValue(ree.getEx10()) > lastLatestReqTimestamp)
				unread++;
		}
		Log.d(TAG, "离线加好友请求共"+reqs.size()+"条，其中未读"+unread+"条.");

		RosterElementEntity latestRee = reqs.get(0);
		imc.getAlarmsProvider().addAddFriendReqMergeAlarm(latestRee.getUser_uid(), latestRee.getNickname()
				, CommonUtils.getLongValue(latestRee.getEx10()), unread, true, false);
		imc.getFriendsReqProvider().setUnreadCount(unread, true);
	}

	/**
	 * 查询当前用户的离线加好友请求（returnValue为JSON，见HttpRestHelper.parseGetOfflineAddFriendsReqFromServer）.
	 */
	public static DataFromServer queryOfflineBeAddFriendsReq(Context context)
	{
		RosterElementEntity localRee = MyApplication.getInstance(context).getIMClientManager().getLocalUserInfo();
		if(localRee == null)
		{
			ToolKits.fetalErrorAlert(context);
			return DataFromServer.createDefaultFailed();
		}
		return HttpRestHelper.submitGetOfflineAddFriendsReqToServer(localRee.getUser_uid());
	}
}
