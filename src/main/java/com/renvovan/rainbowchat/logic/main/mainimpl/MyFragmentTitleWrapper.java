/*
 * Gives the my fragment an empty title bar: loadTitle only resets it, which clears the title and
 * hides the three cached buttons.
 */
package com.renvovan.rainbowchat.logic.main.mainimpl;

import com.eva.android.widget.ActivityRoot;

/**
 * 填配MyFragment对应的标题栏信息的封装类。
 *
 */
public class MyFragmentTitleWrapper extends AbstractFragmentTitleWrapper
{
	/**
	 * 根据showActivity包含的标题栏信息初始化本wrapper类。
	 * 
	 * @param showActivity id上有必须标题栏的Activity
	 */
	public MyFragmentTitleWrapper(ActivityRoot showActivity)
	{
		super(showActivity);
	}

	public void loadTitle()
	{
		resetTitle();
	}
}
