package com.renvovan.rainbowchat.cache;

import android.content.Context;
import android.util.Log;

import com.eva.android.ArrayListObservable;
import com.eva.framework.dto.DataFromServer;
import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.http.logic.dto.RosterElementEntity;
import com.renvovan.rainbowchat.network.http.HttpRestHelper;

import java.util.ArrayList;

import net.x52im.mobileimsdk.android.utils.MBThreadPoolExecutor;

/**
 * 好友列表（花名册）数据的管理服务类.
 * <p>
 * The roster comes from the server after each login; friends' online state is their liveStatus
 * (0 offline, 1 online), changed later by the IM presence notices. Observers of the list get an
 * UpdateDataToObserver: "add" when friends were added or replaced (the friend list reloads
 * itself on it), "unknow" for other changes.
 */
public class FriendsListProvider
{
	private final static String TAG = FriendsListProvider.class.getSimpleName();

	/** The one list shared with observers; never replaced. */
	private final ArrayListObservable<RosterElementEntity> rosterData = new ArrayListObservable<RosterElementEntity>();

	/**
	 * The roster list (always the same object).
	 *
	 * @param context unused (may be null)
	 * @param forceRefresh true to fetch it from the server first, in the calling thread
	 */
	public ArrayListObservable<RosterElementEntity> getRosterData(Context context, boolean forceRefresh)
	{
		if(forceRefresh)
			refreshRosterSync();
		return rosterData;
	}

	/**
	 * Fetches the roster from the server in the background and puts it in the list.
	 */
	public void refreshRosterAsync(Context context)
	{
		MBThreadPoolExecutor.runInBackground(() -> refreshRosterSync());
	}

	/**
	 * Fetches the roster from the server and replaces the list with it.
	 *
	 * @return true on success
	 */
	private boolean refreshRosterSync()
	{
		try
		{
			RosterElementEntity localUser = MyApplication.getInstance2().getIMClientManager().getLocalUserInfo();
			if(localUser == null)
				return false;

			DataFromServer dfs = HttpRestHelper.submitGetRosterToServer(localUser.getUser_uid());
			if(dfs != null && dfs.isSuccess())
			{
				ArrayList<RosterElementEntity> newDatas = HttpRestHelper.parseGetRosterFromServer((String) dfs.getReturnValue());
				// An unreadable reply keeps the current list
				if(newDatas != null)
				{
					putRoster(newDatas);
					return true;
				}
			}
			Log.w(TAG, "The roster could not be fetched from the server.");
		}
		catch (Exception e)
		{
			Log.w(TAG, e);
		}
		return false;
	}

	/**
	 * Replaces the whole list and tells the observers (as an "add").
	 */
	private void putRoster(ArrayList<RosterElementEntity> newDatas)
	{
		RosterElementEntity last = null;
		synchronized (rosterData)
		{
			ArrayList<RosterElementEntity> list = new ArrayList<RosterElementEntity>();
			for(RosterElementEntity ree : newDatas)
			{
				if(ree != null && ree.getUser_uid() != null)
					list.add(ree);
			}
			rosterData.putDataList(list, false);
			if(list.size() > 0)
				last = list.get(list.size() - 1);
		}
		fireChanged(ArrayListObservable.UpdateTypeToObserver.add, last);
	}

	/**
	 * Adds a friend, or replaces the entry with the same uid in its place.
	 */
	public void putFriend(RosterElementEntity ree)
	{
		if(ree == null || ree.getUser_uid() == null)
			return;
		synchronized (rosterData)
		{
			int index = getIndex(ree.getUser_uid());
			if(index >= 0)
				rosterData.getDataList().set(index, ree);
			else
				rosterData.getDataList().add(ree);
		}
		// Also an "add" for a replacement, so the friend list rebuilds with the new object
		fireChanged(ArrayListObservable.UpdateTypeToObserver.add, ree);
	}

	/**
	 * Removes the friend with this uid.
	 *
	 * @return true if it was in the list
	 */
	public boolean remove(String uid)
	{
		RosterElementEntity removed = null;
		synchronized (rosterData)
		{
			int index = getIndex(uid);
			if(index >= 0)
				removed = rosterData.getDataList().remove(index);
		}
		if(removed != null)
			fireChanged(ArrayListObservable.UpdateTypeToObserver.unknow, removed);
		return removed != null;
	}

	public int size()
	{
		synchronized (rosterData)
		{
			return rosterData.getDataList().size();
		}
	}

	/**
	 * Marks every friend offline (after the link to the server is lost); each one tells the live
	 * status observers.
	 */
	public void offlineAll()
	{
		RosterElementEntity[] all;
		synchronized (rosterData)
		{
			all = rosterData.getDataList().toArray(new RosterElementEntity[0]);
		}
		for(RosterElementEntity ree : all)
			ree.offline();
	}

	/**
	 * @return the friend with this uid, or null
	 */
	public RosterElementEntity getFriendInfoByUid(String uid)
	{
		return getFriendInfoByUid2(uid);
	}

	/**
	 * @return the friend with this uid, or null
	 */
	public RosterElementEntity getFriendInfoByUid2(String uid)
	{
		synchronized (rosterData)
		{
			int index = getIndex(uid);
			return index >= 0 ? rosterData.get(index) : null;
		}
	}

	public boolean isUserInRoster(String uid)
	{
		return isUserInRoster2(uid);
	}

	public boolean isUserInRoster2(String uid)
	{
		return getFriendInfoByUid2(uid) != null;
	}

	/** Index of the friend with this uid, or -1 (the caller holds the list's lock). */
	private int getIndex(String uid)
	{
		if(uid == null)
			return -1;
		ArrayList<RosterElementEntity> list = rosterData.getDataList();
		for(int i = 0; i < list.size(); i++)
		{
			if(uid.equals(list.get(i).getUser_uid()))
				return i;
		}
		return -1;
	}

	private void fireChanged(ArrayListObservable.UpdateTypeToObserver type, RosterElementEntity ree)
	{
		rosterData.notifyObservers(new ArrayListObservable.UpdateDataToObserver<RosterElementEntity>(type, ree));
	}
}
