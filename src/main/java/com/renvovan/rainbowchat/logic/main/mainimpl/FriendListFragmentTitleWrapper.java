/*
 * Builds the title bar shown with the friend list fragment. A right button opens a two-item
 * floating menu that starts either the invite-friend screen or the find-friend screen. A left
 * button asks the fragment to show its gifts tools popup. The menu is created on the first
 * loadTitle and reused afterwards, while each load resets the bar, fetches both buttons again and
 * reattaches their listeners.
 */
package com.renvovan.rainbowchat.logic.main.mainimpl;

import android.widget.Button;

import com.eva.android.widget.ActivityRoot;
import com.noober.floatmenu.FloatMenu;
import com.noober.floatmenu.MenuItem;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.logic.contact.FriendListFragment;
import com.renvovan.rainbowchat.utils.IntentFactory;

import java.util.ArrayList;

/**
 * 填配FriendListFragment对应的标题栏信息的封装类。
 *
 */
public class FriendListFragmentTitleWrapper extends AbstractFragmentTitleWrapper
{
	/**
	 * Action ids matched in the menu click handler; items are dispatched by id, not by position.
	 */
	private final int FLOAT_MENU_ID_INVITE_FRIEND = 1;
	private final int FLOAT_MENU_ID_ADD_USER = 2;
	private FloatMenu floatMenu = null;
	
	private Button btnMore = null;
	private Button btnPackage = null;
	
	/**
	 * May be null, in which case the left button's click does nothing.
	 */
	private FriendListFragment fragment = null;
	
	/**
	 * 根据showActivity包含的标题栏信息初始化本wrapper类。
	 * 
	 * @param showActivity id上有必须标题栏的Activity
	 */
	public FriendListFragmentTitleWrapper(ActivityRoot showActivity, FriendListFragment fragment)
	{
		super(showActivity);
		this.fragment = fragment;
	}

	public void loadTitle()
	{
		resetTitle();
		
		// The menu must be created before the click listener and setTargetView below use it.
		if(floatMenu == null)
			initFloatMenu();
		
		btnMore= super.getTitleBar().getRightGeneralButton(R.drawable.roster_list_view_more_btn);
		btnPackage = super.getTitleBar().getLeftGeneralButton(R.drawable.roster_list_view_package_btn);
		btnMore.setOnClickListener( (v) ->{
			floatMenu.show();
		});
		
		btnPackage.setOnClickListener( (v) ->{
			if(fragment != null)
				fragment.showGiftsToolsPopupWindow();
		} );
		
		// 设置好点击按钮要触发的FloatMenu对象，它将会跟随着触发它的按钮显示在正确的位置
		floatMenu.setTargetView(this.btnMore);
	}

	/**
	 * 初使化FloatMenu数据对象及其菜单项的点击处理。
	 */
	private void initFloatMenu()
	{
		// 以下为FloatMenu上用到的Item
		ArrayList<MenuItem> menuItemList = new ArrayList<MenuItem>();
		menuItemList.add(new MenuItem().setItem(super.parentActivity.$$(R.string.roster_list_view_invite))
				.setItemResId(R.drawable.roster_more_ivnvite_ico)
				.setItemActionId(FLOAT_MENU_ID_INVITE_FRIEND));
		menuItemList.add(new MenuItem().setItem(super.parentActivity.$$(R.string.roster_list_view_search))
				.setItemResId(R.drawable.roster_more_adduser_ico)
				.setItemActionId(FLOAT_MENU_ID_ADD_USER));

		// 构建FloatMenu实例
		this.floatMenu = new FloatMenu(super.parentActivity, null, 130);
		// 向上悬浮窗加入初始化好的数据
		this.floatMenu.items(menuItemList);
		// 设置FloatMenu的菜单回调
		this.floatMenu.setOnItemClickListener( (v, menuItemPosition) ->{
			// The position indexes menuItemList in insertion order: 0 is invite friend and 1 is
			// add user.
			MenuItem mi = menuItemList.get(menuItemPosition);
			if(mi != null) {
				switch (mi.getItemActionId()) {
					// 邀请好友
					case FLOAT_MENU_ID_INVITE_FRIEND: {
						super.parentActivity.startActivity(IntentFactory.createInviteFriendIntent(super.parentActivity));
					}
					break;
					// 添加朋友
					case FLOAT_MENU_ID_ADD_USER: {
						super.parentActivity.startActivity(IntentFactory.createFindFriendIntent(super.parentActivity));
					}
					break;
					default:
						break;
				}
			}
		});
	}
}
