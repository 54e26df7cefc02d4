/*
 * Keeps a LiveData of the full group list in step with the group cache held by the client manager.
 * At construction an observer is attached to that cache's observable list, and each change it
 * reports posts null to groupsLiveData. The list itself is read on a background thread by
 * loadGroupsData, which posts it to the same LiveData. UI code therefore observes
 * getGroupsLiveData and calls loadGroupsData, and onCleared detaches the observer from the same
 * observable.
 */
package com.renvovan.rainbowchat.logic.sns_group.viewmodel;

import android.util.Log;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.eva.android.ArrayListObservable;
import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.http.logic.dto.GroupEntity;

import java.util.List;
import java.util.Observer;
import java.util.concurrent.atomic.AtomicInteger;

import net.x52im.mobileimsdk.android.utils.MBThreadPoolExecutor;

public class GroupsViewModel extends ViewModel {
    private static final String TAG = GroupsViewModel.class.getSimpleName();

    private MutableLiveData<List<GroupEntity>> groupsLiveData = null;
    private Observer groupDatasObserver = null;
    /**
     * Nonzero only from when loadGroupsData schedules a load until that background task starts, so
     * calls made in that window return early.
     */
    private final AtomicInteger loadingGroupsCount = new AtomicInteger(0);


    public GroupsViewModel() {
        super();
        initLiveData();
    }

    @Override
    protected void onCleared() {
        super.onCleared();

        Log.i(TAG, "@@@@2【GroupsViewModel】onCleared被调用了！");

        if(this.groupDatasObserver != null) {
            // Detaching is needed because the observer lambda captures this ViewModel, so the
            // cache would otherwise keep it alive and keep posting to it.
            MyApplication.getInstance2().getIMClientManager().getGroupsProvider().getGroupsListData(null, false).removeObserver(this.groupDatasObserver);
        }
    }

    private void initLiveData() {
        Log.i(TAG, "@@@@2【GroupsViewModel】initLiveData被调用了！");

        if(groupsLiveData == null) {
            groupsLiveData = new MutableLiveData<>();
        }

        // 监听GroupsProvider类内部数据的变化
        groupDatasObserver = (observable, o) -> {
            Log.i(TAG, "@@@@2【GroupsViewModel】全局数据模型中数据已发生改动，马上通过postValue通知ui层！");

            // Only a null value is posted here; the list itself reaches observers through
            // loadGroupsData. postValue works from any thread and delivers on the main thread.
            groupsLiveData.postValue(null);
        };
        MyApplication.getInstance2().getIMClientManager().getGroupsProvider().getGroupsListData(null, false)
                .addObserver(groupDatasObserver);
        Log.i(TAG, "@@@@2【GroupsViewModel】initLiveData中..getGroupsListData().addObserver(this.listDatasObserver)！");
    }

    public void loadGroupsData() {
        Log.i(TAG, "@@@@2【GroupsViewModel】loadGroupsData。。。。");

        int loadingGroupsCount = this.loadingGroupsCount.get();
        if (loadingGroupsCount > 0)
            return;
        this.loadingGroupsCount.incrementAndGet();

        MBThreadPoolExecutor.runInBackground(() -> {
            long currentTimeMillis = System.currentTimeMillis();
            // Decremented before the fetch, so a new call may schedule another load while this one
            // is still reading.
            this.loadingGroupsCount.decrementAndGet();

            // 获取一个无条件即到每一个群聊的列表数据
            ArrayListObservable<GroupEntity> groupsData = MyApplication.getInstance2().getIMClientManager().getGroupsProvider().getGroupsListData(null, false);
            List<GroupEntity> groupEntities = groupsData.getDataList();

            if (this.groupsLiveData != null) {
                this.groupsLiveData.postValue(groupEntities);
                Log.i(TAG, "@@@@2【GroupsViewModel】loadGroupsData完成，耗时：" + (System.currentTimeMillis() - currentTimeMillis) + "ms");
            }
        });
    }

    public MutableLiveData<List<GroupEntity>> getGroupsLiveData() {
        return this.groupsLiveData;
    }

}
