/*
 * Holds the in-memory list of groups the local user belongs to, wrapped in an observable so that
 * watching views follow changes. Server data enters through refreshGroupsListSync,
 * refreshGroupsListAsync, or getGroupsListData with forceRefresh. On success each of these ends in
 * putGroups, which inserts the batch silently and then sends one add notification. Lookups by
 * group id are linear scans, and the other helpers build on them: removal by id goes through
 * getIndex, and the avatar timestamp methods go through getGroupInfoByGid. The static helpers
 * resolve ownership and display nicknames against the application-wide instance and the local
 * user.
 */
package com.renvovan.rainbowchat.cache;

import android.content.Context;
import android.util.Log;

import com.eva.android.ArrayListObservable;
import com.eva.epc.common.util.CommonUtils;
import com.eva.framework.dto.DataFromServer;
import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.http.logic.dto.GroupEntity;
import com.renvovan.rainbowchat.http.logic.dto.RosterElementEntity;
import com.renvovan.rainbowchat.network.http.HttpRestHelper;
import com.renvovan.rainbowchat.network.http.async.RefreshGroupsAsync;
import com.renvovan.rainbowchat.utils.ToolKits;

import java.util.ArrayList;

/**
 * 群组名数据的管理服务类。
 */
public class GroupsProvider {
	private final static String TAG = GroupsProvider.class.getSimpleName();
	private ArrayListObservable<GroupEntity> groupsListData = new ArrayListObservable<GroupEntity>();

	/**
	 * 用新数据更新已存在于本群列表中的群信息，群id不在列表中时不做任何处理。
	 * 
	 * @param newGe
	 */
	public void updateGroup(GroupEntity newGe) {
		if(newGe != null)
		{
			// The listed object stays in the list and is changed through its own update method, so
			// its position does not move.
			GroupEntity oldGe = getGroupInfoByGid(newGe.getG_id());
			if(oldGe != null)
				oldGe.update(newGe);
		}
	}
	
	/**
	 * When the gid is already listed, the new entity replaces that entry at its current position
	 * and the caller's index is ignored.
	 */
	public void putGroup(int index, GroupEntity ree) {
		// 如果该群id已经在list中，则放置到其原有位置去
		if(isInGroupList(ree.getG_id()))
		{
			// The removal passes false so it raises no notification. The add at the same index
			// then restores the list length, leaving every other group's position unchanged.
			int oldIndex = getIndex(ree.getG_id());
			this.groupsListData.remove(oldIndex, false);
			this.groupsListData.add(oldIndex, ree);
		}
		else
		{
			this.groupsListData.add(index, ree);
		}
	}
	
	

	public void putGroup(GroupEntity ree) {
		// Index 0 applies only to a group not yet listed; a known gid keeps its current slot.
		this.putGroup(0, ree);
	}

	public void putGroups(ArrayList<GroupEntity> newDatas) {
		// 插入数据，但不主动通知观察者（因为咱们想一次性地全局通知，而不是一条一条地插入动一次）
		this.groupsListData.putDataList(newDatas, false);

			// An empty list after the insert sends no notification at all.
			if (this.groupsListData.getDataList().size() > 0) {
				// 插入新数据后，发起一个数据添加的全局通知，以便更新UI以显示新添加的数据
				GroupEntity lastObj = this.groupsListData
						.get(groupsListData.getDataList().size() - 1);
				ArrayListObservable.UpdateDataToObserver uto = new ArrayListObservable.UpdateDataToObserver<GroupEntity>(
						ArrayListObservable.UpdateTypeToObserver.add, lastObj);

				this.groupsListData.notifyObservers(uto);
			}
	}

	/**
	 * Removal by index defaults to notifying observers.
	 */
	public boolean remove(int index) {
		return this.remove(index, true);
	}

	public boolean remove(int index, boolean notifyObserver) {
		if (this.checkIndexValid(index)) {
			return (this.groupsListData.remove(index, notifyObserver) != null);
		} else
			return false;
	}

	public boolean remove(String gid) {
		return this.remove(gid, true);
	}

	public boolean remove(String gid, boolean notifyObserver) {
		// An unknown gid makes getIndex return -1, which checkIndexValid rejects, so the call
		// returns false instead of throwing.
		return this.remove(getIndex(gid), notifyObserver);
	}

	public boolean isInGroupList(String gid) {
		if (this.groupsListData != null) {
			for (GroupEntity ree : this.groupsListData.getDataList()) {
				// Each stored id has equals called on it, so a null gid matches nothing.
				if (ree.getG_id().equals(gid))
					return true;
			}
		}

		return false;
	}
	
	public GroupEntity getGroupInfoByGid(String gid) {
		if (this.groupsListData != null) {
			for (GroupEntity ge : this.groupsListData.getDataList()) {
				if (ge.getG_id().equals(gid))
					return ge;
			}
		}
		
		return null;
	}
	
	public int getIndex(String gid) {
		int index = -1;
		if (this.groupsListData != null) 
		{
			for (int i = 0; i < this.groupsListData.getDataList().size(); i++) 
			{
				GroupEntity ree = this.groupsListData.get(i);
				// The loop stops at the first match, so with duplicate ids the lowest index is
				// returned; -1 means not found.
				if (ree.getG_id().equals(gid)) {
					index = i;
					break;
				}
			}
		}

		return index;
	}

	public int getIndex(GroupEntity r) {
		return this.getIndex(r.getG_id());
	}

	public boolean checkIndexValid(int index) {
		// On an empty list size - 1 is -1, so no index is valid.
		return (index >= 0 && index <= this.groupsListData.getDataList().size() - 1);
	}

	public int size() {
		return this.groupsListData.getDataList().size();
	}

	/**
	 * 同步功能：从服务器拿到群聊列表保存到本地缓存。
	 * 
	 * @param context
	 * @return
	 */
	public boolean refreshGroupsListSync(Context context) {
		// The reply is parsed only on success; on failure the current list is left untouched and
		// false is returned.
		DataFromServer dfs = getGroupsListFromServer(context);
		boolean sucess = (dfs != null && dfs.isSuccess());
		if (sucess) {
			// 解析加工后新的群组列表数据
			ArrayList<GroupEntity> data = HttpRestHelper
					.parseGetGroupsListFromServer((String) dfs.getReturnValue());
			// 放入列表数据集并通知观察者
			this.putGroups(data);
		}

		return sucess;
	}

	/**
	 * 异步方式拉取群组列表数据的功能封装方法。
	 * 本方法会启动异步线程去获取群聊列表，获取完成后于UI线程中跟随postData()
	 * 这个回调方法一起被执行。
	 * 如需同步获取，请使用refreshGroupsListSync()这个同步方法。
	 *
	 * @param context 上下文
	 */
	public void refreshGroupsListAsync(Context context){
		new RefreshGroupsAsync(context)
		{
			@Override
			protected void postData(ArrayList<GroupEntity> newDatas)
			{
				// 本回调将于UI线程中被执行
				putGroups(newDatas);
			}
		}.execute();
	}

	/**
	 * 获取本地的群聊列表对象。
	 * 
	 * @param activity 上下文
	 * @param forceRefresh 是否强制刷新
	 * @return
	 */
	public ArrayListObservable<GroupEntity> getGroupsListData(Context activity, boolean forceRefresh) {
		// The refresh result is ignored, so after a failed refresh the caller still gets the
		// existing list, which is the same observable instance on every call.
		if(forceRefresh)
			refreshGroupsListSync(activity);
		
		return groupsListData;
	}
	
	/**
	 * 系统默认就有的“世界频道”群的构建。
	 * 
	 * @return
	 */
	public static GroupEntity getDefaultWordChatEntity() {
		GroupEntity ge = new GroupEntity();
		ge.setG_id("-1");
		ge.setG_name("\u4e16\u754c\u9891\u9053");
		// 不设置群主，“世界频道”没有群主
		return ge;
	}
	
	/**
	 * 执行从服务端获取当前用户的群聊列表的rest请求（返回的对象的String的格式为json）。
	 * 
	 * @param context
	 * @return
	 */
	public static DataFromServer getGroupsListFromServer(Context context) {
		RosterElementEntity curUser = MyApplication.getInstance(context).getIMClientManager().getLocalUserInfo();
		
		// Without a local user no request is sent; an alert is shown and a failed result is
		// returned, which makes refreshGroupsListSync report false.
		if(curUser == null)
		{
			ToolKits.fetalErrorAlert(context);
			return DataFromServer.createDefaultFailed();
		}
		
		return HttpRestHelper.submitGetGroupsListFromServer(curUser.getUser_uid());
	}
	
	
	
	
	
	
	
	public static boolean isThisGroupOwner(String gid) {
		// This reads the application-wide provider, so the result is false for any group not
		// currently cached.
		GroupEntity ge = MyApplication.getInstance2().getIMClientManager().getGroupsProvider().getGroupInfoByGid(gid);

		if(ge != null) 
			return isGroupOwner(ge.getG_owner_user_uid());
		
		return false;
	}
	public static boolean isGroupOwner(String ownerUid) {
		// Compares the local user's uid with the given owner uid; a null owner uid gives false.
		return MyApplication.getInstance2().getIMClientManager().getLocalUserInfo().getUser_uid().equals(ownerUid);
	}
	
	public static String getMyNickNameInGroupEx(Context context, String gid) {
		String ret = null;
		
		try {
			GroupEntity ge = MyApplication.getInstance2().getIMClientManager().getGroupsProvider().getGroupInfoByGid(gid);
			// A group not in the cache falls back to the local user's own nickname; any exception
			// is logged and null is returned.
			if(ge != null)
				ret = getMyNickNameInGroup(context, ge.getNickname_ingroup());
			else
				ret = getMyNickNameInGroup(context, null);
		}
		catch (Exception e) {
			Log.w(TAG, e);
		}
			
		return ret;
	} 
	
	/** 根据一个群中的nickname_ingroup信息，返显出适宜最终界面显示的昵称 */
	public static String getMyNickNameInGroup(Context context, String nickname_ingroup) {
		// A non-empty in-group nickname wins; otherwise the local user's nickname is used, and an
		// empty string when no user is logged in.
		if(!CommonUtils.isStringEmpty(nickname_ingroup, true))
			return nickname_ingroup;
		
		// 未设置群内昵称时，使用本地用户的昵称
		RosterElementEntity curUser = MyApplication.getInstance(context).getIMClientManager().getLocalUserInfo();
		if(curUser != null)
			return curUser.getNickname();
		
		return "";
	} 
	
	/** 用于根据涉及到自已和别人时获取适当的nick Name显示 */
	public static String getNickNameInGroup(String nickName, String nickname_ingroup) {
		// The same rule applies to any member: the in-group nickname when set, otherwise the plain
		// nickname as given.
		if(!CommonUtils.isStringEmpty(nickname_ingroup, true))
			return nickname_ingroup;
		
		return nickName;
	} 
	
	/**
	 * 刷新指定群的群头像更新时间戳。
	 * 本方法被调用后，对应群的头像下次显示图片时将从服务端重新加载（而不是缓存）。
	 * 
	 * @param gid
	 */
	public void refreshGroupImageUpdateTimestamp(String gid)
	{
		if(gid != null)
		{
			// A gid not in the list yields null, which the overload below ignores.
			GroupEntity ge = getGroupInfoByGid(gid);
			this.refreshGroupImageUpdateTimestamp(ge);
		}
	}
	
	/**
	 * 刷新指定群的群头像更新时间戳。
	 * 本方法被调用后，对应群的头像下次显示图片时将从服务端重新加载（而不是缓存）。
	 * 
	 * @param ge
	 */
	public void refreshGroupImageUpdateTimestamp(GroupEntity ge)
	{
		// The new value is stored on the cached entity and read back by
		// getGroupImageUpdateTimestampS.
		if(ge != null)
		{
			// 刷新群更新时间戳，群头像Glide库将会因此而重新从服务器下载图片
			ge.setGroupImageUpdateTimestamp(System.currentTimeMillis());
			Log.v(TAG, "注意：正在刷新群id=" + ge.getG_id() + ", gname=" + ge.getG_name() + " 的GroupImageUpdateTimestamp！");
		}
	}
	
	/**
	 * Returns null for an unknown group or a timestamp of zero or less. ImageCacheLoader passes
	 * this value as the Glide signature key, and a null key means no signature is applied, so a
	 * group whose timestamp was never refreshed is loaded by URL alone.
	 */
	public String getGroupImageUpdateTimestampS(String gid) {
		String timestampS = null;
		GroupEntity ge = getGroupInfoByGid(gid);
		if(ge != null)
		{
			// 时间戳未设置（0或负数）时不返回
			if(ge.getGroupImageUpdateTimestamp() > 0)
				timestampS = String.valueOf(ge.getGroupImageUpdateTimestamp());
		}
		return timestampS;
	}
}
