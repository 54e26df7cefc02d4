/*
 * Hosts the "more" screen. It sets the custom title bar, hides its back button, makes back go home
 * and places a new MyFragment in contentLayout.
 */
package com.renvovan.rainbowchat.logic.more;

import android.os.Bundle;

import com.eva.android.widget.ActivityRoot;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.logic.main.mainimpl.MyFragmentTitleWrapper;

/**
 * “更多”界面的实现Activity类。
 */
public class MyActivity extends ActivityRoot
{
	private MyFragment fragment = null;
	private MyFragmentTitleWrapper  fragmentTitleWrapper = null;
	
	@Override
	protected void initViews(Bundle savedInstanceState)
	{
		// 开启自定义标题栏支持
		this.customeTitleBarResId = R.id.main_my_titleBar;
		setContentView(R.layout.main_my_activity);
		
		// 设置标题栏中的标签文本
		this.setTitle(R.string.portal_activity_more);
		
		// 开启回到首页快捷按钮
		this.goHomeOnBackPressed = true;
		this.getCustomeTitleBar().setLeftBackButtonVisible(false);
	    
	    fragment = new MyFragment();
		// Replace, not add, so the container holds only this fragment.
		getSupportFragmentManager().beginTransaction().replace(R.id.contentLayout, fragment).commit();
		
		this.fragmentTitleWrapper = new MyFragmentTitleWrapper(this);
		this.fragmentTitleWrapper.loadTitle();
	}
}
