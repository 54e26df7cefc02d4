/*
 * Clears and exposes the title bar of a host ActivityRoot so that each fragment-specific subclass
 * can start from a blank bar before adding its own buttons. The constructor caches three of the
 * bar's buttons. resetTitle blanks the title text and hides those three buttons through
 * resetButton. getTitleBar reads the bar from the activity on every call instead of caching it.
 */
package com.renvovan.rainbowchat.logic.main.mainimpl;

import android.view.View;
import android.widget.Button;

import com.eva.android.widget.ActivityRoot;
import com.eva.android.widget.CustomeTitleBar;

/**
 * 填配Fragment对应的标题栏信息的封装类。
 *
 */
public abstract class AbstractFragmentTitleWrapper
{
	protected ActivityRoot parentActivity = null;
	
	protected Button leftGeneralBtn = null;
	protected Button rightGeneralBtn = null;
	/**
	 * Filled from the bar's getLeftBackButton in the constructor, so it refers to the left back
	 * button.
	 */
	protected Button rightBackBtn = null;
	
	/**
	 * 根据showActivity包含的标题栏信息，构造成一个AbstractFragmentTitleWrapper实例。
	 * 
	 * @param showActivity id上有必须标题栏的Activity
	 */
	public AbstractFragmentTitleWrapper(ActivityRoot showActivity)
	{
		this.parentActivity = showActivity;

		// The host activity must already hold its title bar, because getTitleBar is dereferenced
		// here with no null check.
		this.leftGeneralBtn = getTitleBar().getLeftGeneralButton();
		this.rightGeneralBtn = getTitleBar().getRightGeneralButton();
		this.rightBackBtn = getTitleBar().getLeftBackButton();
	}

	/**
	 * 重置整个标题栏上的全部信息
	 */
	public void resetTitle()
	{
		this.parentActivity.setTitle("");

		resetButton(this.leftGeneralBtn);
		resetButton(this.rightGeneralBtn);
		resetButton(this.rightBackBtn);
	}
	
	/**
	 * 重置标题栏上的某个button。
	 * 通常有一下工作：<br>
	 * <ol>
	 *      <li>清除文本信息</li>
	 *      <li>清除事件注册</li>
	 *      <li>设置为不可见</li>
	 *      <li>清除touch触发事件注册</li>
	 * </ol>
	 * 
	 * @param btn custome title bar上的某个按钮
	 */
	protected void resetButton(Button btn)
	{
		// Null buttons are skipped, so a bar lacking one of the cached buttons can still be reset.
		if(btn != null)
		{
			// 文本信息清空
			btn.setText("");
			// 事件注册信息也一并清空
			btn.setOnClickListener(null);
			// 然后隐藏这个按钮
			btn.setVisibility(View.GONE);
			
			btn.setOnTouchListener(null);
		}
	}

	/**
	 * 获得控件<code>CustomeTitleBar</code>的引用。
	 * 
	 * @return 顶部的标题栏控件
	 */
	protected CustomeTitleBar getTitleBar()
	{
		return this.parentActivity.getCustomeTitleBar();
	}	
}
