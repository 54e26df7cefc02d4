package com.renvovan.rainbowchat.logic.alarm.impl;

import android.util.Log;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.eva.android.ArrayListObservable;
import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.cache.AlarmsProvider;
import com.renvovan.rainbowchat.logic.alarm.model.AlarmDto;

import java.util.List;
import java.util.Observer;
import java.util.concurrent.atomic.AtomicInteger;

import net.x52im.mobileimsdk.android.utils.MBThreadPoolExecutor;

/**
 * Bridges provider and network observers into LiveData. The observers are registered in the
 * constructor and capture this model, so onCleared must detach every one of them.
 */
public class AlarmsViewModel extends ViewModel {

    private static final String TAG = AlarmsViewModel.class.getSimpleName();

    private MutableLiveData<List<AlarmDto>> alarmsLiveData = null;
    private MutableLiveData<Integer> alarmsUnreadLoadedLiveData = null;
    private MutableLiveData<AlarmDto> bbsAlarmLiveData = null;
    private MutableLiveData<?> netConnectionChangeLiveData = null;

    private Observer listDatasObserver = null;

    private final AtomicInteger loadingAlarmsCounter = new AtomicInteger(0);

    private final AtomicInteger clearAllAlarmsUnreadCounter = new AtomicInteger(0);

    public AlarmsViewModel() {
        super();
        initLiveData();
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        Log.i(TAG, "@@@@3【AlarmsViewModel】onCleared被调用了！");

        // Passing null detaches the network observer set in initLiveData.
        MyApplication.getInstance2().getIMClientManager().getBaseEventListener().setNetworkStatusObserver(null);

        ArrayListObservable<AlarmDto> alarmDatas = MyApplication.getInstance2().getIMClientManager().getAlarmsProvider().getAlarmsData();
        if(alarmDatas != null && listDatasObserver != null) {
            // removeObserver needs the same instance that was added, which is why it is kept in
            // listDatasObserver.
            alarmDatas.removeObserver(listDatasObserver);
        }

        MyApplication.getInstance2().getIMClientManager().getAlarmsProvider().getBBSAlarmData().setObserver(null);
    }

    private void initLiveData() {
        Log.i(TAG, "@@@@3【AlarmsViewModel】initLiveData被调用了！");
        if(alarmsLiveData == null) {
            alarmsLiveData = new MutableLiveData<>();
        }
        if(alarmsUnreadLoadedLiveData == null) {
            alarmsUnreadLoadedLiveData = new MutableLiveData<>();
        }
        if(bbsAlarmLiveData == null) {
            bbsAlarmLiveData = new MutableLiveData<>();
        }
        if(netConnectionChangeLiveData == null) {
            netConnectionChangeLiveData = new MutableLiveData<>();
        }


        // The posted value is always null and only tells observers to re-read the provider.
        // postValue works from any thread, and several posts made before the main thread runs are
        // delivered once.
        listDatasObserver = (observable, data) -> {
            alarmsLiveData.postValue(null);
        };
        MyApplication.getInstance2().getIMClientManager().getAlarmsProvider().getAlarmsData().addObserver(listDatasObserver);


        //** 监听BBS聊天中有新消息的Observer
        Observer bbsMsgObs = (observable, data) -> {
            bbsAlarmLiveData.postValue((AlarmDto)data);
        };
        MyApplication.getInstance2().getIMClientManager().getAlarmsProvider().getBBSAlarmData().setObserver(bbsMsgObs);


        //** 监听网络通知的连接变化通知，以便及时改变网络断开UI的显示/隐藏
        // ** 注册网络连接变化监听。
        Observer netConnectedChangeForAlarmActivityObserver = (observable, data) -> {
            netConnectionChangeLiveData.postValue(null);
        };
        MyApplication.getInstance2().getIMClientManager().getBaseEventListener().setNetworkStatusObserver(netConnectedChangeForAlarmActivityObserver);
    }

    public void loadAlarmsData() {
        Log.i(TAG, "@@@@3【AlarmsViewModel】loadAlarmsData。。。。");
        alarmsLiveData.postValue(null);
    }

    public void loadAlarmsDataOnce() {
        Log.i(TAG, "@@@@3【AlarmsViewModel】loadAlarmsDataOnce。。。。");

        final int stack = loadingAlarmsCounter.get();
        if(stack > 0) {
            // ** 有重复调用，直接防抖返回
            return;
        }

        loadingAlarmsCounter.incrementAndGet();

        long t = System.currentTimeMillis();
        loadingAlarmsCounter.decrementAndGet();

        // The provider load runs synchronously on the calling thread before the refresh signal is
        // posted.
        MyApplication.getInstance2().getIMClientManager().getAlarmsProvider().loadDatasOnce();
        loadAlarmsData();
    }

    public void loadAlarmsUnread() {
        // The count is read off the main thread and delivered through postValue.
        MBThreadPoolExecutor.runInBackground(() -> {
            int totalUnreadNum = MyApplication.getInstance2().getIMClientManager().getAlarmsProvider().getTotalFlagNum();
            alarmsUnreadLoadedLiveData.postValue(totalUnreadNum);
        });
    }

    /**
     * 清除所有"消息"通知列表中的"未读消息数值"，以及公涛聊天的未读数值。
     * <p>
     * 该功能已有重复调用检查，直接调用即可，无需再做防抖调用。
     */
    public void clearAllAlarmsAndBBSUnread() {
        Log.i(TAG, "@@@@3【AlarmsViewModel】clearAllAlarmsAndBBSUnread。。。。");
        final int stack = this.clearAllAlarmsUnreadCounter.get();
        if(stack > 0) {
            // 已经正在清除中，防抖返回
            return;
        }

        // The counter rises here and falls as soon as the background task starts, so calls are
        // rejected only while the task is still queued.
        this.clearAllAlarmsUnreadCounter.incrementAndGet();

        MBThreadPoolExecutor.runInBackground(() -> {
            long t = System.currentTimeMillis();
            AlarmsViewModel.this.clearAllAlarmsUnreadCounter.decrementAndGet();

            // ** 清除所有消息通知和公涛聊天的未读值
            AlarmsProvider ap = MyApplication.getInstance2().getIMClientManager().getAlarmsProvider();
            // Counts are reset before the refresh is posted, so observers read the cleared values.
            ap.resetAllFlagNum(MyApplication.getInstance2(), true);
            // 通知"消息"列表刷新UI
            alarmsLiveData.postValue(null);

            // 清除公涛未读提示
            ap.getBBSAlarmData().resetFlagNum(false);
            // Posts the BBS item after its own reset so the BBS row shows the new count.
            bbsAlarmLiveData.postValue(MyApplication.getInstance2().getIMClientManager().getAlarmsProvider().getBBSAlarmData().getData());


            Log.i(TAG, "@@@@3【AlarmsViewModel】clearAllAlarmsAndBBSUnread完成，耗时：" + (System.currentTimeMillis() - t) + "ms");
        });
    }


    public MutableLiveData<List<AlarmDto>> getAlarmsLiveData() {
        return alarmsLiveData;
    }

    public MutableLiveData<Integer> getAlarmsUnreadLoadedLiveData() {
        return alarmsUnreadLoadedLiveData;
    }

    public MutableLiveData<AlarmDto> getBbsAlarmLiveData() {
        return bbsAlarmLiveData;
    }

    public MutableLiveData<?> getNetConnectionChangeLiveData() {
        return netConnectionChangeLiveData;
    }

}
