/*
 * Backs a join-group screen with three independent background operations: loading a group's info,
 * loading the info of the user who shared the group, and submitting the join. Each operation has
 * its own LiveData, into which its background task posts the raw DataFromServer. Each also has its
 * own counter, which drops repeat calls made before the previous task has started. The LiveData
 * objects are created in the constructor, so the getters never return null and the UI can observe
 * them before calling any load or submit method.
 */
package com.renvovan.rainbowchat.logic.sns_group.viewmodel;

import android.util.Log;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.eva.framework.dto.DataFromServer;
import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.http.logic.dto.RosterElementEntity;
import com.renvovan.rainbowchat.network.http.HttpRestHelper;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import net.x52im.mobileimsdk.android.utils.MBThreadPoolExecutor;

public class JoinGroupViewModel extends ViewModel {
    final private static String TAG = JoinGroupViewModel.class.getSimpleName();

    // 用于加载群信息
    private MutableLiveData<DataFromServer> groupInfoLiveData = null;
    /**
     * All three counters follow one pattern: 1 from scheduling until the task begins, 0 otherwise.
     * A call that sees a nonzero value is ignored, and no result is posted for it.
     */
    private final AtomicInteger loadingGroupInfoCount = new AtomicInteger(0);

    // 用于加载分享者用户信息
    private MutableLiveData<DataFromServer> sharedByUserInfoLiveData = null;
    private final AtomicInteger loadingSharedByUserInfoCount = new AtomicInteger(0);

    // 用于邀请或直接加群
    private MutableLiveData<DataFromServer> joinGroupSubmitLiveData = null;
    private final AtomicInteger joinGroupSubmitCount = new AtomicInteger(0);


    public JoinGroupViewModel() {
        super();
        this.initLiveData();
    }

    private void initLiveData() {
        Log.i(TAG, "@@@@【" + TAG + "】initLiveData被调用了！");

        // 用于加载群信息
        if(groupInfoLiveData == null) {
            groupInfoLiveData = new MutableLiveData<>();
        }

        // 用于加载分享者用户信息
        if(sharedByUserInfoLiveData == null) {
            sharedByUserInfoLiveData = new MutableLiveData<>();
        }

        // 用于邀请好友或加入群聊结果返回回调
        if(joinGroupSubmitLiveData == null) {
            joinGroupSubmitLiveData = new MutableLiveData<>();
        }
    }

    /**
     * 执行加载群信息。
     *
     * @param gid
     */
    public void loadGroupInfo(String gid) {
        Log.i(TAG, "@@@@【" + TAG + "】loadGroupInfo。。。。");

        int loadingGroupInfoCount = this.loadingGroupInfoCount.get();
        if (loadingGroupInfoCount > 0)
            return;
        this.loadingGroupInfoCount.incrementAndGet();

        MBThreadPoolExecutor.runInBackground(() -> {
            long currentTimeMillis = System.currentTimeMillis();
            this.loadingGroupInfoCount.decrementAndGet();

            // Passes null as the second argument, whereas QueryGroupInfo sends the local user's
            // uid here.
            DataFromServer dfs4GroupInfo = HttpRestHelper.submitGetGroupInfoToServer(gid, null);

            if (this.groupInfoLiveData != null) {
                this.groupInfoLiveData.postValue(dfs4GroupInfo);
                Log.i(TAG, "@@@@【" + TAG + "】loadGroupInfo完成，耗时：" + (System.currentTimeMillis() - currentTimeMillis) + "ms");
            }
        });
    }

    /**
     * 执行加载 未加群用户看到的进群分享信息中 的用户信息。
     *
     * @param sharedByUid
     */
    public void loadSharedByUserInfo(String sharedByUid) {
        Log.i(TAG, "@@@@【" + TAG + "】loadSharedByUserInfo。。。。");

        int loadingSharedByUserInfoCount = this.loadingSharedByUserInfoCount.get();
        if (loadingSharedByUserInfoCount > 0)
            return;
        this.loadingSharedByUserInfoCount.incrementAndGet();

        MBThreadPoolExecutor.runInBackground(() -> {
            long currentTimeMillis = System.currentTimeMillis();
            this.loadingSharedByUserInfoCount.decrementAndGet();

            // Looked up by uid only: false goes into the helper's mail-or-uid switch and the mail
            // stays null, the same argument order QueryFriendInfo uses.
            DataFromServer dfs4SharedByUserInfo = HttpRestHelper.submitGetFriendInfoToServer(false, null, sharedByUid);

            if (this.sharedByUserInfoLiveData != null) {
                this.sharedByUserInfoLiveData.postValue(dfs4SharedByUserInfo);
                Log.i(TAG, "@@@@【" + TAG + "】loadSharedByUserInfo完成，耗时：" + (System.currentTimeMillis() - currentTimeMillis) + "ms");
            }
        });
    }


    // 邀请他人入群 或 直接加入群聊 本接口
    public void submitJoinGroup(String gid, String sharedByUid, String sharedByNickName) {
        Log.i(TAG, "@@@@【" + TAG + "】submitJoinGroup。。。。");

        int joinGroupSubmitCount = this.joinGroupSubmitCount.get();
        if (joinGroupSubmitCount > 0)
            return;
        this.joinGroupSubmitCount.incrementAndGet();

        MBThreadPoolExecutor.runInBackground(() -> {
            long currentTimeMillis = System.currentTimeMillis();
            this.joinGroupSubmitCount.decrementAndGet();

            // Without a logged-in user there is no uid to submit, so a default failed result is
            // posted and observers still receive an answer.
            RosterElementEntity locaUserInfo = MyApplication.getInstance2().getIMClientManager().getLocalUserInfo();
            if(locaUserInfo == null) {
                if (this.joinGroupSubmitLiveData != null) {
                    this.joinGroupSubmitLiveData.postValue(DataFromServer.createDefaultFailed());
                }
                return;
            }

            // Each row describes one member to add as gid, uid, nickname in that order. The only
            // row here is the local user, so the join is sent as an invitation of oneself.
            ArrayList<ArrayList> dataToAdd = new ArrayList<>();
            ArrayList<String> item = new ArrayList<>();
            item.add(gid);
            item.add(locaUserInfo.getUser_uid());
            item.add(locaUserInfo.getNickname());
            dataToAdd.add(item);

            // 加群与邀请他人入群性质一样，因此使用邀请入群接口
            DataFromServer dfs = HttpRestHelper.submitInviteToGroupToServer("1", sharedByUid, sharedByNickName, gid, dataToAdd);

            if (this.joinGroupSubmitLiveData != null) {
                this.joinGroupSubmitLiveData.postValue(dfs);
                Log.i(TAG, "@@@@【" + TAG + "】submitJoinGroup完成，耗时：" + (System.currentTimeMillis() - currentTimeMillis) + "ms");
            }
        });
    }

    public MutableLiveData<DataFromServer> getGroupInfoLiveData() {
        return this.groupInfoLiveData;
    }

    public MutableLiveData<DataFromServer> getSharedByUserInfoLiveData() {
        return this.sharedByUserInfoLiveData;
    }
    public MutableLiveData<DataFromServer> getJoinGroupSubmitLiveData() {
        return this.joinGroupSubmitLiveData;
    }

}
