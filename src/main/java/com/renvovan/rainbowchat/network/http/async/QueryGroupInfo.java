/*
 * Fetches a group's info for the local user and opens the group info screen with request code
 * 1007, keeping the group cache in line with the server. onPostExecuteImpl removes the group from
 * the cache when the reply says the user is no longer a member, and updates it otherwise.
 * gotoWatchGroupInfo chooses between a passed-in entity, this task and the cache.
 */
package com.renvovan.rainbowchat.network.http.async;

import android.app.Activity;
import android.util.Log;

import com.eva.android.widget.DataLoadingAsyncTask2;
import com.eva.android.widget.WidgetUtils;
import com.eva.android.widget.alert.AlertDialog;
import com.eva.framework.dto.DataFromServer;
import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.cache.GroupsProvider;
import com.renvovan.rainbowchat.http.logic.dto.GroupEntity;
import com.renvovan.rainbowchat.http.logic.dto.RosterElementEntity;
import com.renvovan.rainbowchat.network.http.HttpRestHelper;
import com.renvovan.rainbowchat.utils.IntentFactory;

import net.x52im.mobileimsdk.android.ClientCoreSDK;

public class QueryGroupInfo extends DataLoadingAsyncTask2<Object, Integer, DataFromServer> {
	private static final String TAG = QueryGroupInfo.class.getSimpleName();

	private String gid = null;
	private String myUserId = null;
	
	public QueryGroupInfo(Activity context) {
		super((Activity)context, context.getString(R.string.general_loading));
	}
	
	@Override
	protected DataFromServer doInBackground(Object... parems) {
		// Arguments are gid, then the local user's uid, both cast to String, in the order
		// gotoWatchGroupInfo passes them.
		gid = (String) parems[0];
		myUserId = (String)parems[1];
	
		return HttpRestHelper.submitGetGroupInfoToServer(gid, myUserId);
	}

	@Override
	protected void onPostExecuteImpl(Object jsonOfResult) {
		// Cleared only when the group is found and the user is still a member. A null result, a
		// failed parse and a non-member reply all end in the same alert.
		boolean needAlert = true;

		if(jsonOfResult != null) {
			// 就从返回的json信息中构造出一个groupEntity对象
			GroupEntity groupInfo = HttpRestHelper.parseGetGroupInfoFromServer((String)jsonOfResult);
			if(groupInfo != null) {
				// 如果已不在群里，则直接删除群列表缓存中相应群的数据
				if(!groupInfo.myselfIsInGroup()) {
					Log.i(TAG, "【查询群信息】gid="+gid+", myUserId="+myUserId+" 【结果：NO-我已不在此群内！】(尝试清除群列表缓存中的记录）");
					// Removing by the gid taken from the reply drops the stale group from the
					// list, even though no screen is opened.
					MyApplication.getInstance(context).getIMClientManager().getGroupsProvider().remove(groupInfo.getG_id());
				}
				// 否则更新群列表中相应群的数据
				else {
					Log.i(TAG, "【查询群信息】gid="+gid+", myUserId="+myUserId+" 【结果：YES-我在此群内】(尝试更新群列表缓存中的信息为最新）");
					needAlert = false;
					MyApplication.getInstance(context).getIMClientManager().getGroupsProvider().updateGroup(groupInfo);
					((Activity)context).startActivityForResult(IntentFactory.createGroupInfoIntent(context, groupInfo), 1007);
				}
			}
		}

		// 没有群信息，提醒用户下
		if(needAlert) {
			new AlertDialog.Builder(context).setTitle(R.string.general_tip).setMessage("没有查到该群信息，该群已解散或您已不在群内！")
					.setNegativeButton(R.string.general_ok, null).show();
		}
	}
	
	/**
	 * 发起请求到服务端，目的是获取群组信息，供查看群聊信息界面使用。
	 * 
	 * @param context
	 * @param gid
	 */
	public static void gotoWatchGroupInfo(Activity context, String gid, GroupEntity ge) {
		// 已传入群组数据
		if(ge != null) {
			// ok，直接使用传入的群组数据
			((Activity)context).startActivityForResult(IntentFactory.createGroupInfoIntent(context, ge), 1007);
		}
		// 没有传入群数据：在线时从服务端查询，否则尝试使用群列表缓存
		else {
			// When offline, or online but with no local user, the code falls through to the group
			// cache instead of querying.
			if(ClientCoreSDK.getInstance().isConnectedToServer())
			{
				RosterElementEntity localUserInfo = MyApplication.getInstance2().getIMClientManager().getLocalUserInfo();
				if(localUserInfo != null) {
					new QueryGroupInfo(context).execute(gid, localUserInfo.getUser_uid());
					return;
				}
			}

			GroupsProvider gp = MyApplication.getInstance2().getIMClientManager().getGroupsProvider();
			if(gp != null) {
				GroupEntity g = gp.getGroupInfoByGid(gid);
				// 群列表缓存中有这个群的数据，就直接使缓存数据
				if(g != null) {
					((Activity)context).startActivityForResult(IntentFactory.createGroupInfoIntent(context, g), 1007);
					return;
				}
			}

			// Reached only when no query was started and the cache has no entry for gid.
			WidgetUtils.showToastLong(context, context.getResources().getString(R.string.chat_message_send_error), WidgetUtils.ToastType.WARN);
		}
	}
	
	
}
