/*
 * Feeds the friends screen through two LiveData streams. One carries the full list of
 * FriendItemValue rebuilt from the global roster. The other carries lighter change signals: the
 * uid of a friend whose online status changed, or the roster update detail. The constructor
 * registers two observers, one for online/offline changes on RosterElementEntity and one on the
 * roster ArrayListObservable; onCleared removes both. A roster addition triggers a full background
 * reload, while other roster changes are forwarded as they are.
 */
package com.renvovan.rainbowchat.logic.contact.viewmodel;

import android.util.Log;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.eva.android.ArrayListObservable;
import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.http.logic.dto.RosterElementEntity;
import com.renvovan.rainbowchat.logic.chat_friend.utils.ObserverFactory;
import com.renvovan.rainbowchat.logic.contact.model.FriendItemValue;

import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.atomic.AtomicInteger;

import net.x52im.mobileimsdk.android.utils.MBThreadPoolExecutor;

public class FriendsViewModel extends ViewModel {
    private static final String TAG = FriendsViewModel.class.getSimpleName();

    /** 全局数据Modal中的好友数据重新加载后的通知LiveData */
    private MutableLiveData<List<FriendItemValue>> friendsDataReloadLiveData = null;
    /** 全局数据Modal中的好友列表发生数据变化的实时通知LiveData（比如好友上线或下线等） */
    private MutableLiveData<Object> friendsDataChangedLiveData = null;

    /** 好友上/下线状态变化的实时监听观察者 */
    private Observer friendsLiveStatusChangeObs = null;

    /** 全局好友列表数据变化的实时监听观察者 */
    private Observer friendsDataChangedObserver = null;

    // 正在加载好友数据的数量（通过此标识避免同时重复加载）
    private final AtomicInteger loadingFriendsCount = new AtomicInteger(0);

    public FriendsViewModel() {
        initLiveData();
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        Log.i(TAG, "@@@@【FriendsViewModel】onCleared被调用了！");

        // 删除好友列表中在线状态发生变动（即上/下线）的实时监听
        RosterElementEntity.removeLiveStatusChangeObs(this.friendsLiveStatusChangeObs);
        // 删除全局好友列表数据变化的实时监听
        if(this.friendsDataChangedObserver != null) {
            // The observer is removed from the roster list obtained with the same
            // getRosterData(null, false) call that was used to add it.
            MyApplication.getInstance2().getIMClientManager().getFriendsListProvider()
                    .getRosterData(null, false)
                    .removeObserver(this.friendsDataChangedObserver);
        }
    }

    /**
     * 初始化LiveData和它的监听。
     */
    private void initLiveData(){
        Log.i(TAG, "@@@@【FriendsViewModel】initLiveData被调用了！");

        //** 初始化LiveDatas *************************************************/
        if(this.friendsDataReloadLiveData == null){
            this.friendsDataReloadLiveData = new MutableLiveData<>();
        }
        if(this.friendsDataChangedLiveData == null){
            this.friendsDataChangedLiveData = new MutableLiveData<>();
        }
        //** ~ end 初始化LiveData *************************************************/

        // 初始化好友上下线状态变化的观察者监听
        // 当好友的在线状态发生变动时，能立即通知界面刷新
        if (this.friendsLiveStatusChangeObs == null) {
            this.friendsLiveStatusChangeObs = new ObserverFactory.FriendLiveStatusChangeObs() {

                @Override
                protected void fireOnline(String nickName, String friendUid) {
                    Log.i(TAG, "@@@@【FriendsViewModel】"+nickName+"上线了->，马上通过postValue通知ui！");
                    // 通知界面刷新（可能不在主线程中，因此使用postValue）
                    friendsDataChangedLiveData.postValue(friendUid);
                }

                @Override
                protected void fireOffline(String nickName, String friendUid) {
                    Log.i(TAG, "@@@@【FriendsViewModel】"+nickName+"下线了<-，马上通过postValue通知ui！");
                    // 通知界面刷新（可能不在主线程中，因此使用postValue）
                    friendsDataChangedLiveData.postValue(friendUid);
                }
            };//~ end FriendLiveStatusChangeObs

            // 初始化好友上/下线状态数据变化的Observable观察者监听
            RosterElementEntity.addLiveStatusChangeObs(this.friendsLiveStatusChangeObs);

            Log.i(TAG, "@@@@【FriendsViewModel】initLiveData中.setLiveStatusChangeObs(this.friendsLiveStatusChangeObs)！");
        }

        // 初始化全局好友列表数据变化的Observable观察者监听
        // 当全局好友列表数据有任何变动时，它能迅速得到通知并通知界面刷新
        if (this.friendsDataChangedObserver == null) {
            this.friendsDataChangedObserver = new Observer() {
                @Override
                public void update(Observable o, Object arg) {
                    // * 特殊情况：有新的记录加入时，按完整的流程重新加载好友列表全集
                    ArrayListObservable.UpdateDataToObserver udto = null;
                    // With a null argument, udto stays null, and null is what gets posted below.
                    if (arg != null) {
                        udto = ((ArrayListObservable.UpdateDataToObserver<Object>) arg);
                        // An added entry is not yet in the converted FriendItemValue list, so the
                        // whole list is rebuilt instead of a change being posted.
                        if(udto.getUpdateType() == ArrayListObservable.UpdateTypeToObserver.add) {
                            Log.i(TAG, "@@@@【FriendsViewModel】全局数据模型中已add了一条数据，马上reloadFriendsData(..)！");
                            reloadFriendsData();
                            return;
                        }
                    }
                    // * 普通情况处理：其它情况直接通过postValue通知UI层刷新即可
                    Log.i(TAG, "@@@@【FriendsViewModel】全局数据模型中数据已发生改动，马上通过postValue通知ui层！");
                    // 通知界面刷新（可能不在主线程中，因此使用postValue）
                    friendsDataChangedLiveData.postValue(udto);
                }
            };//~ end Observer

            MyApplication.getInstance2().getIMClientManager().getFriendsListProvider()
                    .getRosterData(null, false)
                    .addObserver(this.friendsDataChangedObserver);
            Log.i(TAG, "@@@@【FriendsViewModel】initLiveData中..getRosterData().addObserver(this.listDatasObserver)！");
        }
    }

    public MutableLiveData<List<FriendItemValue>> getFriendsDataReloadLiveData() {
        return this.friendsDataReloadLiveData;
    }

    public MutableLiveData<Object> getFriendsDataChangedLiveData() {
        return this.friendsDataChangedLiveData;
    }

    /**
     * 重新加载全部好友数据。
     *
     * @see #friendsDataReloadLiveData
     */
    public void reloadFriendsData() {
        Log.i(TAG, "@@@@【FriendsViewModel】" + "reloadFriendsData正在被调用。。。。");

        // For example, two quick calls on the main thread: the first raises the counter to 1 and
        // queues a task, and the second sees 1 and returns without queuing another.
        if(this.loadingFriendsCount.get() > 0) {
            // 已有加载在进行中
            return;
        }
        this.loadingFriendsCount.incrementAndGet();

        MBThreadPoolExecutor.runInBackground(()->{
            long t = System.currentTimeMillis();

            // The counter is decremented before the roster is read. A request that arrives while
            // the list is being built is therefore not dropped; it starts a fresh load that will
            // see the newer data.
            loadingFriendsCount.decrementAndGet();

            // 加载全局好友列表
            ArrayListObservable<RosterElementEntity> rosterData =
                    MyApplication.getInstance2().getIMClientManager().getFriendsListProvider().getRosterData(null, false);
            List<RosterElementEntity> userInfos = rosterData.getDataList();
            if(this.friendsDataReloadLiveData != null) {
                // postValue is required because this runs on the background pool. The list passed
                // on is the conversion of the roster's current data list.
                this.friendsDataReloadLiveData.postValue(FriendItemValue.fromUserInfos(userInfos));
                // The elapsed time is measured from the start of the background task, so it
                // excludes the time the task spent waiting in the pool.
                Log.i(TAG, "@@@@【FriendsViewModel】" + "reloadContact完成，耗时：" + (System.currentTimeMillis() - t) + "ms");
            }
        });
    }
}
