/*
 * Carries the friend-request unread count from FriendsReqProvider to the UI through a LiveData.
 * The constructor registers a java.util.Observer with the provider, and that observer posts each
 * new count it is given. onCleared removes the observer, so the provider stops calling into a view
 * model whose screen is gone. reloadUnreadCountData pulls the current count on demand.
 * clearUnreadCountData resets the count in the provider and then reloads it, so the badge updates
 * immediately.
 */
package com.renvovan.rainbowchat.logic.contact.viewmodel;

import android.util.Log;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.renvovan.rainbowchat.MyApplication;

import java.util.Observable;
import java.util.Observer;

/**
 * 好友请求的数据模型。
 *
 * 此类的主要作用是：当 FriendsReqProvider （好友请求记录管理类）中的未读数发生变动时，
 * 此类会立即收到通知，并通过 LiveData 将最新的未读数通知到界面上。
 */
public class FriendsReqViewModel extends ViewModel {
    private static final String TAG = FriendsReqViewModel.class.getSimpleName();

    /** 好友请求记录未读数变化的通知LiveData */
    private MutableLiveData<Integer> unreadCountChangedLiveData = null;
    /** 好友请求记录未读数数据变化的Observable观察者 */
    private Observer unreadCountChangedObserver = null;

    public FriendsReqViewModel() {
        initLiveData();
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        Log.i(TAG, "@@@@5【FriendsReqModel】onCleared被调用了！");

        // 删除好友请求记录未读数数据变动的实时监听
        if(this.unreadCountChangedObserver != null) {
            MyApplication.getInstance2().getIMClientManager().getFriendsReqProvider()
                    .removeUnreadChangedObserver(this.unreadCountChangedObserver);
        }
    }

    /**
     * 初始化LiveData和它的监听。
     */
    private void initLiveData(){
        Log.i(TAG, "@@@@5【FriendsReqModel】initLiveData被调用了！");

        // 初始化LiveData
        if(this.unreadCountChangedLiveData == null){
            this.unreadCountChangedLiveData = new MutableLiveData<>();
        }

        // 初始化好友请求记录未读数数据变化的Observable观察者监听
        // 当 FriendsReqProvider 中的未读数有变动时，它能迅速得到通知并马上通过postValue通知界面刷新
        if (this.unreadCountChangedObserver == null) {
            this.unreadCountChangedObserver = new Observer() {
                @Override
                public void update(Observable o, Object arg) {
                    // 通知界面刷新（可能不在主线程中，因此使用postValue）
                    int unreadCount = 0;
                    // A null argument is treated as an unread count of zero. Any non-null argument
                    // must be an Integer, or the cast throws.
                    if (arg != null) {
                        unreadCount = (Integer) arg;
                    }
                    Log.i(TAG, "@@@@5【FriendsReqModel】好友请求数有变动（unreadCount=" + unreadCount + "），马上通过postValue通知ui！");
                    // postValue hands the value to the main thread. If several values are posted
                    // before it runs, observers see only the latest one.
                    unreadCountChangedLiveData.postValue(unreadCount);
                }
            };//~ end Observer

            MyApplication.getInstance2().getIMClientManager().getFriendsReqProvider()
                    .addUnreadChangedObserver(this.unreadCountChangedObserver);
            Log.i(TAG, "@@@@5【FriendsReqModel】initLiveData中.addUnreadChangedObserver(this.unreadCountChangedObserver)！");
        }
    }

    /**
     * 重新加载全部好友请求未读数。
     *
     * @see #unreadCountChangedLiveData
     */
    public void reloadUnreadCountData() {
        Log.i(TAG, "@@@@【FriendsReqViewModel】" + "reloadUnreadCountData正在被调用。。。。");

        // The count is read synchronously on the caller's thread and then posted, so observers
        // receive it asynchronously.
        int cnt = this.getUnreadCount();
        if(this.unreadCountChangedLiveData != null) {
            this.unreadCountChangedLiveData.postValue(cnt);
        }
    }

    /**
     * 清空好友请求未读数（即：清空红点显示）。
     */
    public void clearUnreadCountData() {
        Log.i(TAG, "@@@@【FriendsReqViewModel】" + "clearUnreadCountData正在被调用。。。。");

        // 清空好友请求未读数（即：清空红点显示）
        MyApplication.getInstance2().getIMClientManager().getFriendsReqProvider().clearUnreadCount(false);

        // 通知界面立即更新好友请求的未读数显示
        reloadUnreadCountData();
    }

    /**
     * Created in the constructor, so this is never null for callers that observe it.
     */
    public MutableLiveData<Integer> getUnreadCountChangedLiveData() {
        return this.unreadCountChangedLiveData;
    }

    /** 返回当前好友请求记录未读数 */
    public int getUnreadCount() {
        return MyApplication.getInstance2().getIMClientManager().getFriendsReqProvider().getUnreadCount();
    }
}
