/*
 * Hosts the friend list screen: it sets the layout and title, makes Back go to the main screen,
 * hides the title bar's back button, puts a FriendListFragment with the letter index bar switched
 * on into the content area, and lets FriendListFragmentTitleWrapper fill in the title bar for that
 * fragment.
 */
package com.renvovan.rainbowchat.logic.contact;

import android.os.Bundle;

import com.eva.android.widget.ActivityRoot;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.logic.main.mainimpl.FriendListFragmentTitleWrapper;

/**
 * 展示好友列表的activity。
 * <p>
 * 其中的好友列表直接由本页面的{@link FriendListFragment}承担。
 *
 */
public class FriendListActivity extends ActivityRoot {
	// 顶部titleBar组件
	private FriendListFragmentTitleWrapper fragmentTitleWrapper = null;
	// 控制好友列表UI的fragment容器
	private FriendListFragment fragment = null;

	@Override
	protected void initViews(Bundle savedInstanceState) {
		this.customeTitleBarResId = R.id.contact_list_activity_titleBar;
		
		setContentView(R.layout.contact_list_activity);

		// title
		setTitle(R.string.portal_activity_partner);
		// 允许按返回键返回时，返回到主界面
		goHomeOnBackPressed = true;
		// 隐藏标题栏左侧的返回按钮
		getCustomeTitleBar().setLeftBackButtonVisible(false);

		// The fragment has no views yet, so showLetterIndexBar only stores the flag here; the
		// fragment's initSubViews applies it once the bar is inflated.
		fragment = new FriendListFragment().showLetterIndexBar(true);
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.contentLayout, fragment).commit();
		//设置titleBar名字，右上角功能
		fragmentTitleWrapper = new FriendListFragmentTitleWrapper(this, fragment);
		// The wrapper takes the fragment, so it can only be built after the fragment above exists.
		fragmentTitleWrapper.loadTitle();
	}
}
