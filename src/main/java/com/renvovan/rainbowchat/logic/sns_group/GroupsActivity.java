/*
 * Hosts the "my groups" screen: it reads one optional flag from the launching intent, sets up the
 * title bar and embeds a GroupsFragment under a GroupsFragmentTitleWrapper. initDataFromIntent
 * must run before initViews, because initViews reads the flag it stores.
 */
package com.renvovan.rainbowchat.logic.sns_group;

import android.os.Bundle;

import com.eva.android.widget.ActivityRoot;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.logic.main.mainimpl.GroupsFragmentTitleWrapper;
import com.renvovan.rainbowchat.utils.IntentFactory;

import java.util.ArrayList;

/**
 * “我的群聊”界面。
 *
 */
public class GroupsActivity extends ActivityRoot {
    private boolean goHomeOnBackPressedForIntent = true;

    private GroupsFragment fragment = null;
    private GroupsFragmentTitleWrapper fragmentTitleWrapper = null;

    @Override
    protected void initDataFromIntent() {
        // The parsed list carries the flag as its first element. An empty list keeps the default
        // of true, so back returns home.
        ArrayList intentDatas = IntentFactory.parseGroupsIntent(getIntent());
        if(intentDatas.size() > 0)
            this.goHomeOnBackPressedForIntent = (Boolean) intentDatas.get(0);
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
        this.customeTitleBarResId = R.id.groupchat_groups_list_view_titleBar;
        setContentView(R.layout.groupchat_groups_activity);

        setTitle("群聊");

        // Copies the intent flag into the base-class field that decides what back does.
        this.goHomeOnBackPressed = this.goHomeOnBackPressedForIntent;
        // 返回时回到首页的情况下，隐藏左上角的返回按钮
        this.getCustomeTitleBar().setLeftBackButtonVisible(!this.goHomeOnBackPressedForIntent);

        this.fragment = new GroupsFragment();
        // 将它添加到当前Activity上作为显示
        getSupportFragmentManager().beginTransaction().replace(R.id.contentLayout, this.fragment).commit();

        // Built after the fragment exists because the wrapper is given that fragment instance.
        this.fragmentTitleWrapper = new GroupsFragmentTitleWrapper(GroupsActivity.this, this.fragment);
        this.fragmentTitleWrapper.loadTitle();
    }
}
