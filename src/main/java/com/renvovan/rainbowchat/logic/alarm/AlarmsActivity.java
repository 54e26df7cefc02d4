/*
 * Hosts the message-list fragment: it builds the screen with its own title bar, places a new
 * AlarmsFragment into contentLayout and loads the title wrapper. It forwards every touch event to
 * the fragment before normal dispatch.
 */
package com.renvovan.rainbowchat.logic.alarm;

import android.os.Bundle;
import android.view.MotionEvent;

import com.eva.android.widget.ActivityRoot;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.logic.main.mainimpl.AlarmsFragmentTitleWrapper;

/**
 * “消息”列表界面，内容由{@link AlarmsFragment}承载。
 *  
 */
public class AlarmsActivity extends ActivityRoot
{
	private AlarmsFragmentTitleWrapper fragmentTitleWrapper = null;

	private AlarmsFragment fragment = null;
	
    @Override
    protected void initViews(Bundle savedInstanceState)
    {
    	this.customeTitleBarResId = R.id.main_alarms_list_titleBar;
        setContentView(R.layout.main_alarms_activity);
        setTitle(R.string.portal_activity_news);
        this.goHomeOnBackPressed = true;
        getCustomeTitleBar().setLeftBackButtonVisible(false);
        
        fragment = new AlarmsFragment();
        getSupportFragmentManager().beginTransaction().replace(R.id.contentLayout, fragment).commit();

        fragmentTitleWrapper = new AlarmsFragmentTitleWrapper(this);
        fragmentTitleWrapper.loadTitle();

    }

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev)
	{
		// The fragment sees the event first, but its result is ignored and the activity's own
		// dispatch decides the return value. Before initViews runs, the fragment is null and only
		// the normal path applies.
		if (fragment != null)
			fragment.dispatchTouchEvent(ev);
		return super.dispatchTouchEvent(ev);
	}
}
