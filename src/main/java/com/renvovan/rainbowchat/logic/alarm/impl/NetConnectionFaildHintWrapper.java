/*
 * Shows a tappable banner in the message list while the IM client reports no server connection,
 * and opens the system settings screen when tapped. The constructor sets the initial state. After
 * that, the owner must call refreshUI on connection changes, since nothing here listens for them.
 */
package com.renvovan.rainbowchat.logic.alarm.impl;

import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.renvovan.rainbowchat.R;

import net.x52im.mobileimsdk.android.ClientCoreSDK;

public class NetConnectionFaildHintWrapper {

    private Fragment parentFragment = null;
    private View parentView = null;

    private ViewGroup layoutOfNetFaild = null;


    public NetConnectionFaildHintWrapper(Fragment parentFragment, View parentView) {
        this.parentFragment = parentFragment;
        this.parentView = parentView;
        initViews();
        initListeners();
        // Called last so the banner already matches the current connection state when the wrapper
        // is created.
        refreshUI();
    }

    private void initViews() {
        layoutOfNetFaild = parentView.findViewById(R.id.main_alarms_list_netFaildRL);
    }

    private void initListeners() {
        // 网络断开产生的提示的“设置网络”点击监听器
        layoutOfNetFaild.setOnClickListener(v -> {
            Intent intent =  new Intent(Settings.ACTION_SETTINGS);
            parentFragment.startActivity(intent);
        });
    }

    public void refreshUI() {
        //** 只有在网络断开状态下，才显示提示信息
        if(!ClientCoreSDK.getInstance().isConnectedToServer()) {
            layoutOfNetFaild.setVisibility(View.VISIBLE);
        }
        else {
            layoutOfNetFaild.setVisibility(View.GONE);
        }
    }
}
