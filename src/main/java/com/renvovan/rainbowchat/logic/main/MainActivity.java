package com.renvovan.rainbowchat.logic.main;

import android.os.Bundle;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.lifecycle.ViewModelProvider;
import androidx.viewpager.widget.ViewPager;

import com.renvovan.mall.MallFragment;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.logic.alarm.AlarmsFragment;
import com.renvovan.rainbowchat.logic.alarm.impl.AlarmsViewModel;
import com.renvovan.rainbowchat.logic.contact.FriendListFragment;
import com.renvovan.rainbowchat.logic.contact.viewmodel.FriendsReqViewModel;
import com.renvovan.rainbowchat.logic.main.mainimpl.AbstractMainActivity;
import com.renvovan.rainbowchat.logic.main.mainimpl.AlarmsFragmentTitleWrapper;
import com.renvovan.rainbowchat.logic.main.mainimpl.FriendListFragmentTitleWrapper;
import com.renvovan.rainbowchat.logic.main.mainimpl.GroupsFragmentTitleWrapper;
import com.renvovan.rainbowchat.logic.main.mainimpl.MallFragmentTitleWrapper;
import com.renvovan.rainbowchat.logic.main.mainimpl.MyFragmentTitleWrapper;
import com.renvovan.rainbowchat.logic.main.mainimpl.NavigationBageViewWrapper;
import com.renvovan.rainbowchat.logic.more.MyFragment;
import com.renvovan.rainbowchat.logic.sns_group.GroupsFragment;

/**
 * 登录成功后的主界面（门户）：消息、好友、群组、商城、我 五个标签页.
 */
public class MainActivity extends AbstractMainActivity
{
	private ViewPager viewPager = null;
	private final TextView[] tabViews = new TextView[5];

	private AlarmsFragment alarmsFragment = null;
	private FriendListFragment friendListFragment = null;
	private GroupsFragment groupsFragment = null;
	private MallFragment mallFragment = null;
	private MyFragment myFragment = null;

	private AlarmsFragmentTitleWrapper alarmsTitleWrapper = null;
	private FriendListFragmentTitleWrapper friendListTitleWrapper = null;
	private GroupsFragmentTitleWrapper groupsTitleWrapper = null;
	private MallFragmentTitleWrapper mallTitleWrapper = null;
	private MyFragmentTitleWrapper myTitleWrapper = null;

	private NavigationBageViewWrapper alarmsBadge = null;
	private NavigationBageViewWrapper friendsReqBadge = null;

	@Override
	protected void initViews(Bundle savedInstanceState)
	{
		this.customeTitleBarResId = R.id.main_activity_titleBar;
		setContentView(R.layout.main_activity);
		this.goHomeOnBackPressed = true;
		getCustomeTitleBar().setLeftBackButtonVisible(false);

		alarmsFragment = new AlarmsFragment();
		friendListFragment = new FriendListFragment().showLetterIndexBar(true);
		groupsFragment = new GroupsFragment();
		mallFragment = new MallFragment();
		myFragment = new MyFragment();
		final Fragment[] fragments = {alarmsFragment, friendListFragment, groupsFragment, mallFragment, myFragment};

		alarmsTitleWrapper = new AlarmsFragmentTitleWrapper(this);
		friendListTitleWrapper = new FriendListFragmentTitleWrapper(this, friendListFragment);
		groupsTitleWrapper = new GroupsFragmentTitleWrapper(this, groupsFragment);
		mallTitleWrapper = new MallFragmentTitleWrapper(this);
		myTitleWrapper = new MyFragmentTitleWrapper(this);

		viewPager = findViewById(R.id.main_activity_viewPager);
		viewPager.setOffscreenPageLimit(fragments.length);
		// The pager tells each fragment when it becomes visible (setUserVisibleHint), as they expect.
		viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager(), FragmentPagerAdapter.BEHAVIOR_SET_USER_VISIBLE_HINT)
		{
			@Override
			public Fragment getItem(int position)
			{
				return fragments[position];
			}

			@Override
			public int getCount()
			{
				return fragments.length;
			}
		});

		int[] tabIds = {R.id.main_activity_tab_alarms, R.id.main_activity_tab_friends, R.id.main_activity_tab_groups, R.id.main_activity_tab_mall, R.id.main_activity_tab_more};
		for (int i = 0; i < tabIds.length; i++)
		{
			final int index = i;
			tabViews[i] = findViewById(tabIds[i]);
			tabViews[i].setOnClickListener(v -> viewPager.setCurrentItem(index, false));
		}

		alarmsBadge = addBadge(R.id.main_activity_tab_alarms_badge);
		friendsReqBadge = addBadge(R.id.main_activity_tab_friends_badge);
		initBadgeObservers();

		selectTab(0);
	}

	@Override
	protected void initListeners()
	{
		viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener()
		{
			@Override
			public void onPageSelected(int position)
			{
				selectTab(position);
			}
		});
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Back from the cart or the orders: the cart count may have changed.
		if (viewPager != null && viewPager.getCurrentItem() == 3)
			mallTitleWrapper.refreshShopCarCountShow();
	}

	private NavigationBageViewWrapper addBadge(int containerId)
	{
		ViewGroup container = findViewById(containerId);
		NavigationBageViewWrapper badge = new NavigationBageViewWrapper(this, container);
		container.addView(badge.getBadgeLayoutView());
		badge.setNumber(0);
		return badge;
	}

	/** 消息和好友请求的未读数显示在标签上. */
	private void initBadgeObservers()
	{
		AlarmsViewModel alarmsViewModel = new ViewModelProvider(this).get(AlarmsViewModel.class);
		alarmsViewModel.getAlarmsLiveData().observe(this, list -> alarmsViewModel.loadAlarmsUnread());
		alarmsViewModel.getAlarmsUnreadLoadedLiveData().observe(this, count -> alarmsBadge.setNumber(count == null ? 0 : count));
		alarmsViewModel.loadAlarmsUnread();

		FriendsReqViewModel friendsReqViewModel = new ViewModelProvider(this).get(FriendsReqViewModel.class);
		friendsReqViewModel.getUnreadCountChangedLiveData().observe(this, count -> friendsReqBadge.setNumber(count == null ? 0 : count));
		friendsReqViewModel.reloadUnreadCountData();
	}

	private void selectTab(int position)
	{
		for (int i = 0; i < tabViews.length; i++)
			tabViews[i].setSelected(i == position);
		// The mall title adds its cart badge to the title bar; it is taken off again on every switch.
		mallTitleWrapper.clearShopCarCountView();
		switch (position)
		{
			case 0:
				alarmsTitleWrapper.loadTitle();
				setTitle(R.string.portal_activity_news);
				break;
			case 1:
				friendListTitleWrapper.loadTitle();
				setTitle(R.string.portal_activity_partner);
				break;
			case 2:
				groupsTitleWrapper.loadTitle();
				setTitle(R.string.portal_activity_group);
				break;
			case 3:
				mallTitleWrapper.loadTitle();
				setTitle(R.string.portal_activity_mall);
				break;
			default:
				myTitleWrapper.loadTitle();
				setTitle(R.string.portal_activity_more);
				break;
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev)
	{
		// The messages tab records where a long press happened, for its pop-up menu.
		if (alarmsFragment != null)
			alarmsFragment.dispatchTouchEvent(ev);
		return super.dispatchTouchEvent(ev);
	}
}
