/*
 * Builds the title bar shown with the alarms fragment. It has a left search button, the left back
 * button restyled as a mark-all-read button, and a right add button that opens a three-item
 * floating menu. loadTitle resets the bar and then configures the three buttons. The floating menu
 * is created once and reused on later loads. Confirming mark-all-read clears unread state through
 * two ViewModels taken from the host activity's ViewModelProvider, and it also records the
 * friend-request read time in preferences.
 */
package com.renvovan.rainbowchat.logic.main.mainimpl;

import android.content.Intent;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.lifecycle.ViewModelProvider;

import com.eva.android.widget.ActivityRoot;
import com.eva.android.widget.WidgetUtils;
import com.eva.android.widget.alert.AlertDialog;
import com.noober.floatmenu.FloatMenu;
import com.noober.floatmenu.MenuItem;
import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.logic.alarm.impl.AlarmsViewModel;
import com.renvovan.rainbowchat.logic.contact.viewmodel.FriendsReqViewModel;
import com.renvovan.rainbowchat.logic.qrcode.QRCodeScanActivity;
import com.renvovan.rainbowchat.logic.search.SearchMainActivity;
import com.renvovan.rainbowchat.utils.IntentFactory;
import com.renvovan.rainbowchat.utils.PreferencesToolkits;
import com.renvovan.rainbowchat.logic.sns_group.GroupMemberActivity;

import java.util.ArrayList;

/**
 * 填配AlarmsFragment对应的标题栏信息的封装类。
 *
 */
public class AlarmsFragmentTitleWrapper extends AbstractFragmentTitleWrapper
{
	private static final String TAG = AlarmsFragmentTitleWrapper.class.getSimpleName();
	
	private Button btnAdd = null;
	private Button btnSearch = null;
	private Button btnAllRead = null;

	/**
	 * Action ids stored on each menu item and matched in the item click handler; they only need to
	 * be distinct from one another.
	 */
	private final int FLOAT_MENU_ID_ADD$USER_FOR_ADD_BUTTON = 1;
	private final int FLOAT_MENU_ID_CREATE$GROUP_FOR_ADD_BUTTON = 2;
	private final int FLOAT_MENU_ID_SCAN_FOR_ADD_BUTTON = 3;
	/**
	 * Built lazily by initAddButton and kept for the wrapper's lifetime, so the menu items are
	 * built only once.
	 */
	private FloatMenu floatMenu_forAddButton = null;

	// 消息、通知的ViewModel
	private AlarmsViewModel viewModel4Alarms = null;
	// 好友请求的ViewModel
	private FriendsReqViewModel viewModel4FriendReq = null;

	/**
	 * 根据showActivity包含的标题栏信息初始化本wrapper类。
	 * 
	 * @param showActivity id上有必须标题栏的Activity
	 */
	public AlarmsFragmentTitleWrapper(ActivityRoot showActivity)
	{
		super(showActivity);

		// 消息/通知的ViewModel
		viewModel4Alarms = new ViewModelProvider(showActivity).get(AlarmsViewModel.class);
		// 好友请求的ViewModel
		viewModel4FriendReq = new ViewModelProvider(showActivity).get(FriendsReqViewModel.class);
	}
	
	public void loadTitle()
	{
		// Resetting first clears text, listeners and visibility that another fragment's wrapper
		// left on the shared bar, before this fragment's buttons are set up.
		resetTitle();
		
		initAddButton();
		initSearchButton();
		initAllReadButton();
	}
	
	/**
	 * 配置添加朋友按钮。
	 * 通过FloatMenu可以让用户点击时，容易地选择添加朋友、新建讨论组、扫一扫等操作。
	 */
	private void initAddButton()
	{
		// The menu must exist before the click listener and setTargetView below dereference it.
		if(floatMenu_forAddButton == null)
			initFLoatMenu_forAddButton();
		
		// The button is fetched again on each load, so its listener and the menu's target view are
		// reattached every time the title is loaded.
		btnAdd = super.getTitleBar().getRightGeneralButton(R.drawable.main_alarms_head_right_btn);
		btnAdd.setOnClickListener( (v) -> {
			floatMenu_forAddButton.show();
		});
		
		// 设置好点击按钮要触发的FloatMenu对象，它将会跟随着触发它的按钮显示在正确的位置
		floatMenu_forAddButton.setTargetView(btnAdd);
	}
	
	/**
	 * 配置“左上”消除未读状态按钮。
	 */
	private void initAllReadButton()
	{
		// resetTitle hid this back button, so it is made visible again here and restyled in the
		// lines that follow.
		btnAllRead = super.getTitleBar().getLeftBackButton();
		btnAllRead.setVisibility(View.VISIBLE);
		btnAllRead.setText(super.parentActivity.getString(R.string.main_alarms_clear_all_unread));
		btnAllRead.setBackgroundResource(R.drawable.main_alarms_allread_btn);

		// The cast requires the button's parent to be a LinearLayout. The existing params object
		// is edited in place.
		LinearLayout.LayoutParams params_1 = (LinearLayout.LayoutParams) btnAllRead.getLayoutParams();
		params_1.width = ViewGroup.LayoutParams.WRAP_CONTENT;
		// Sizes are given in dp and converted with dip2px; for example, 26dp becomes 52px on a
		// screen with density 2.0.
		params_1.height = WidgetUtils.dip2px(super.parentActivity, 26.0f);
		params_1.leftMargin = WidgetUtils.dip2px(super.parentActivity, 12.0f);

		btnAllRead.setTextSize(12.0f);
		btnAllRead.setTextColor(super.parentActivity.getResources().getColor(R.color.common_btn_text_color_red));
		btnAllRead.setTypeface(null, Typeface.NORMAL);
		btnAllRead.setPadding(WidgetUtils.dip2px(super.parentActivity, 10.0f), WidgetUtils.dip2px(super.parentActivity, 0.0f)
				, WidgetUtils.dip2px(super.parentActivity, 10.0f), WidgetUtils.dip2px(super.parentActivity, 0.0f));

		WidgetUtils.setDrawLeft(super.parentActivity, R.drawable.main_alarms_head_allread_btn_ico2_2, btnAllRead);
		btnAllRead.setCompoundDrawablePadding(WidgetUtils.dip2px(super.parentActivity, 4.0f));

		// Unread state is cleared only after the user confirms in the dialog; choosing No closes
		// it without any change.
		btnAllRead.setOnClickListener( (v) ->{

			new AlertDialog.Builder(super.parentActivity)
					.setTitle(R.string.general_are_u_sure)
					.setMessage("将清除所有未读消息标记，包括未读数、红点（但不会删除消息本身），确定要这样做吗？")
					.setPositiveButton(R.string.general_yes, (dialog, which) -> {
						doAllRead();
					}).setNegativeButton(R.string.general_no, null)
					.show();
		});
	}
	
	/**
	 * 配置“左上”搜索按钮。
	 * 通过搜索窗口用户可快速搜索到群聊、好友等。
	 */
	private void initSearchButton()
	{
		// Opens SearchMainActivity from the parent activity each time it is clicked.
		btnSearch = super.getTitleBar().getLeftGeneralButton(R.drawable.common_title_btn_search);
		btnSearch.setOnClickListener( (v) ->{
			final Intent intent = new Intent(super.parentActivity, SearchMainActivity.class);
			super.parentActivity.startActivity(intent);
		});
	}
	
	/**
	 * 初始化添加朋友按钮对应的FloatMenu对象及其菜单项的点击处理。
	 */
	private void initFLoatMenu_forAddButton()
	{
		// 以下为FloatMenu上用到的Item
		ArrayList<MenuItem> menuItemList = new ArrayList<MenuItem>();
		// Items are added in the order add friend, create group, scan, which gives them positions
		// 0, 1 and 2 in the menu.
		menuItemList.add(new MenuItem().setItem(super.parentActivity.getString(R.string.main_alarms_more_menuitem_add_friend))
				.setItemResId(R.drawable.main_alarms_floatmenu_adduser)
				.setItemActionId(FLOAT_MENU_ID_ADD$USER_FOR_ADD_BUTTON));
		menuItemList.add(new MenuItem().setItem(super.parentActivity.getString(R.string.main_alarms_more_menuitem_create_group))
				.setItemResId(R.drawable.main_alarms_floatmenu_addgroup)
				.setItemActionId(FLOAT_MENU_ID_CREATE$GROUP_FOR_ADD_BUTTON));
		menuItemList.add(new MenuItem().setItem(super.parentActivity.getString(R.string.main_alarms_more_menuitem_scan))
				.setItemResId(R.drawable.main_alarms_floatmenu_scan)
				.setItemActionId(FLOAT_MENU_ID_SCAN_FOR_ADD_BUTTON));

		// 构建FloatMenu实例
		this.floatMenu_forAddButton = new FloatMenu(super.parentActivity, null, 140);
		// 向上悬浮窗加入初始化好的数据
		this.floatMenu_forAddButton.items(menuItemList);
		// 设置FloatMenu的菜单回调
		this.floatMenu_forAddButton.setOnItemClickListener( (v, menuItemPosition) -> {
			// The click handler maps the position back to this captured list and then dispatches
			// on the item's action id, not on the position itself.
			MenuItem mi = menuItemList.get(menuItemPosition);
			if(mi != null) {
				switch (mi.getItemActionId()) {
					// 添加朋友
					case FLOAT_MENU_ID_ADD$USER_FOR_ADD_BUTTON: {
						super.parentActivity.startActivity(IntentFactory.createFindFriendIntent(super.parentActivity));
					}
					break;
					// 添加（多人）群聊
					case FLOAT_MENU_ID_CREATE$GROUP_FOR_ADD_BUTTON: {
						// Opens the group member screen in MODE_CREATE_GROUP through
						// IntentFactory.
						super.parentActivity.startActivity(IntentFactory.createGroupMemberActivityIntent(
								super.parentActivity
								, GroupMemberActivity.MODE_CREATE_GROUP
								, null
								, true
								, null));
					}
					break;
					// 扫一扫
					case FLOAT_MENU_ID_SCAN_FOR_ADD_BUTTON: {
						QRCodeScanActivity.gotoQrCodeScan(parentActivity);
					}
					break;

					default:
						break;
				}
			}
		});
	}
	
	/**
	 * 清除所有消息、通知、好友请求的未读标记。
	 */
	private void doAllRead()
	{
		// Each ViewModel is checked on its own, so a missing one does not stop the other from
		// being cleared.
		if(this.viewModel4Alarms != null) {
			this.viewModel4Alarms.clearAllAlarmsAndBBSUnread();// 清除通知消息未读
		}
		if(this.viewModel4FriendReq != null) {
			// The read timestamp is written only on this branch, together with the counter reset,
			// so the two always change together.
			this.viewModel4FriendReq.clearUnreadCountData();// 清除好友请求未读数（重要：这样首页未读数一栏的未读数才不会跟数据库中的真实不一致）


			// 标记以便显示主页通知数据中的好友请求时能正确把未读数显识为0（重要：这样首页未读数一栏的未读数才不会跟数据库中的真实不一致）
			PreferencesToolkits.setHasReadLatestFriendReqTimestamp(MyApplication.getInstance2(), System.currentTimeMillis());
		}
	}
}
