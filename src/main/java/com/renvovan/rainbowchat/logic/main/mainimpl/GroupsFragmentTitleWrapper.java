/*
 * Builds the title bar for the groups fragment. After resetting the bar, it shows only a right
 * button whose click hands control to the fragment's gotoCreateGroup.
 */
package com.renvovan.rainbowchat.logic.main.mainimpl;

import android.widget.Button;

import com.eva.android.widget.ActivityRoot;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.logic.sns_group.GroupsFragment;

/**
 * 填配GroupsFragment对应的标题栏信息的封装类。
 *
 */
public class GroupsFragmentTitleWrapper extends AbstractFragmentTitleWrapper
{
	private Button btnCreateGoup = null;
	private GroupsFragment fragment = null;
	
	/**
	 * 根据showActivity包含的标题栏信息初始化本wrapper类。
	 * 
	 * @param showActivity id上有必须标题栏的Activity
	 */
	public GroupsFragmentTitleWrapper(ActivityRoot showActivity, GroupsFragment fragment)
	{
		super(showActivity);
		this.fragment = fragment;
	}

	public void loadTitle()
	{
		resetTitle();

		btnCreateGoup = super.getTitleBar().getRightGeneralButton(R.drawable.groupchat_groups_list_creategroup_btn);
		btnCreateGoup.setOnClickListener((view -> {
			// The fragment given to the constructor must be non-null for this click to work, since
			// it is dereferenced without a check.
			fragment.gotoCreateGroup();
		}));
	}
}
