/*
 * Shows the friends screen through FriendListAdapter: three header rows (friend requests with an
 * unread count, add friend, groups), the friend rows, and one footer row. Data comes from two
 * activity-scoped view models; the fragment asks them to reload on resume and when it becomes
 * visible, and LiveData observers set up in initDatas push the results into the adapter. An
 * optional letter index bar scrolls to the first friend of a chosen category, and friend and
 * header clicks open other screens. While its views exist it also installs a gift message observer
 * on the IM data listener and passes lifecycle events on to a gift popup.
 */
package com.renvovan.rainbowchat.logic.contact;

import android.content.Intent;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.eva.android.widget.DataLoadableFragment;
import com.eva.android.widget.LetterIndexBar;
import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.logic.chat_friend.gift.GiftsToolsPopupWindow;
import com.renvovan.rainbowchat.logic.chat_friend.utils.ObserverFactory;
import com.renvovan.rainbowchat.logic.contact.model.FooterItemValue;
import com.renvovan.rainbowchat.logic.contact.model.FriendItemValue;
import com.renvovan.rainbowchat.logic.contact.model.FriendRequestHeaderItemValue;
import com.renvovan.rainbowchat.logic.contact.model.HeaderItemValue;
import com.renvovan.rainbowchat.logic.contact.viewholder.foot.FooterItemViewHolder;
import com.renvovan.rainbowchat.logic.contact.viewholder.foot.FriendCountItemViewHolder;
import com.renvovan.rainbowchat.logic.contact.viewholder.head.AddFriendItemViewHolder;
import com.renvovan.rainbowchat.logic.contact.viewholder.head.FriendRequestItemViewHolder;
import com.renvovan.rainbowchat.logic.contact.viewholder.head.GroupItemViewHolder;
import com.renvovan.rainbowchat.logic.contact.viewholder.head.HeaderItemViewHolder;
import com.renvovan.rainbowchat.logic.contact.viewmodel.FriendsReqViewModel;
import com.renvovan.rainbowchat.logic.contact.viewmodel.FriendsViewModel;
import com.renvovan.rainbowchat.network.http.async.QueryFriendInfo;
import com.renvovan.rainbowchat.utils.IntentFactory;

import java.util.List;
import java.util.Observer;

/**
 * 展示好友列表的fragment（用在RecyclerView中）。
 * <p>
 * 专属于RainbowChat的好友列表页面。
 *
 */
public class FriendListFragment extends DataLoadableFragment implements LetterIndexBar.OnLetterIndexSlectionListener, FriendListAdapter.OnItemClickListener {
	private static final String TAG = FriendListFragment.class.getSimpleName();
	private RecyclerView recyclerView4Friends;
	private LinearLayoutManager layoutManager;
	private FriendListAdapter listAdapter4Friends;
	private LetterIndexBar viewLetterIndexBar;
	private TextView viewLetter4CurrentIndex;

	private FriendsViewModel viewModel4Friends;// 好友列表数据加载和自动UI更新封装处

	private FriendsReqViewModel viewModel4FriendsReq;// 新好友请求数据加载和自动UI更新封装处

	private boolean showLetterIndexBar;

	/** 赠送礼物功能UI实现引入：开始 **/
	/** 送礼物工具菜单UI类 */
	private GiftsToolsPopupWindow giftsToolsPopupWindow = null;
	/** 用于专门处理礼物等消息的观察者实现类，主要负责UI更新显示 */
	private Observer receivedGiftObserverForCommonUI = null;
	/** 赠送礼物功能UI实现引入：结束 **/

	//监听当前页面状态变化的监听器，用来刷新数据
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		// The adapter is only non-null once initSubViews has run, which keeps this from reloading
		// before the views and observers exist.
		super.setUserVisibleHint(isVisibleToUser);
		// 重新载入数据
		if(listAdapter4Friends != null && isVisibleToUser) {
			//for test
			Log.i(TAG, "@@@@ AA-setUserVisibleHint已被调用，马上开始 reloadFriendsData()、reloadUnreadCountData()... "+System.currentTimeMillis());
			viewModel4Friends.reloadFriendsData();
			viewModel4FriendsReq.reloadUnreadCountData();
		}
	}
	
	@Override
	public void onCreateAfter() {
		// Scoped to the activity, so other fragments of the same activity get the same view model
		// instances; initHeaderViewHolders reads viewModel4FriendsReq, so this must run before
		// initViews.
		viewModel4Friends = ViewModelProviders.of(getActivity()).get(FriendsViewModel.class);
		viewModel4FriendsReq = ViewModelProviders.of(getActivity()).get(FriendsReqViewModel.class);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		//for test
		Log.i(TAG, "@@@@ AA-onResume已被调用，马上开始 reloadFriendsData()、reloadUnreadCountData()... "+System.currentTimeMillis());
		// Only starts loading; the results reach the list through the observers registered in
		// initDatas.
		viewModel4Friends.reloadFriendsData();
		viewModel4FriendsReq.reloadUnreadCountData();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		
		// Undoes the observer that initSubViews installs, so gift messages no longer drive this
		// fragment's UI once its views are gone.
		MyApplication.getInstance2().getIMClientManager().getTransDataListener().setReceivedGiftObserverForCommonUI(null);

		if(giftsToolsPopupWindow != null)
			giftsToolsPopupWindow.forParentPause();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only request code 1003 is passed on, and only if the gift popup has already been
		// created.
		if(requestCode == 1003) {
			if(giftsToolsPopupWindow != null)
				giftsToolsPopupWindow.forParentAvtivityResult();
		}
	}

	@Override
	protected int contentLayout() {
		return R.layout.contact_list_fragment;
	}
	
	@Override
	protected View initViews(LayoutInflater inflater, ViewGroup container) {
		// initSubViews looks views up in contentView, so the call to super has to come first.
		View v = super.initViews(inflater, container);
		initSubViews();
		// Runs after initSubViews because the observers use listAdapter4Friends and layoutManager.
		initDatas();
		return v;
	}

	private void initSubViews(){
		recyclerView4Friends = contentView.findViewById(R.id.usersRecyclerView);
		viewLetterIndexBar = contentView.findViewById(R.id.quickIndexBar);
		viewLetter4CurrentIndex = contentView.findViewById(R.id.indexLetterTextView);

		listAdapter4Friends = onCreateUserListAdapter();
		listAdapter4Friends.setOnItemClickListener(this);

		// Headers are added as indexes 0, 1 and 2, and onHeaderItemClick and the unread-count
		// observer depend on that order.
		initHeaderViewHolders();
		initFooterViewHolders();

		recyclerView4Friends.setAdapter(listAdapter4Friends);
		layoutManager = new LinearLayoutManager(getActivity());
		recyclerView4Friends.setLayoutManager(layoutManager);

		// Applies the flag that showLetterIndexBar may have stored before the views existed.
		if (showLetterIndexBar) {
			viewLetterIndexBar.setVisibility(View.VISIBLE);
			viewLetterIndexBar.setOnLetterIndexSelectionListener(this);
		} else {
			viewLetterIndexBar.setVisibility(View.GONE);
		}
		
		/** 赠送礼物功能UI实现引入：开始 **/
		// 获的指定UI上显示实时信息的观察者实现对象（此处用于专门处理礼物等消息的显示）
		receivedGiftObserverForCommonUI = new ObserverFactory.ReceivedGiftObserverForCommonUI(getActivity());
		MyApplication.getInstance2().getIMClientManager().getTransDataListener().setReceivedGiftObserverForCommonUI(receivedGiftObserverForCommonUI);
		
		// The popup only exists if showGiftsToolsPopupWindow ran earlier, for example before the
		// view was recreated.
		if(giftsToolsPopupWindow != null)
			giftsToolsPopupWindow.forParentResume();
		/** 赠送礼物功能UI实现引入：结束 **/
	}

	private void initDatas(){
		// Tied to the view lifecycle, so the observers stop with the view and are registered again
		// when initViews runs for a new view.
		viewModel4Friends.getFriendsDataReloadLiveData().observe(getViewLifecycleOwner(), userInfos -> {
			showContent();
			listAdapter4Friends.setUsers(userInfos);
			Log.i(TAG, "@@@@【FriendListFragment】收到reload完成的postValue！");
		});

		viewModel4Friends.getFriendsDataChangedLiveData().observe(getViewLifecycleOwner(), friendUid -> {
			// The changed uid is not used; only the rows currently on screen are refreshed.
			notifyVisibleDataSetChanged(layoutManager, listAdapter4Friends);
			Log.i(TAG, "@@@@【FriendListFragment】收到dataChanged完成的postValue！");
		});

		viewModel4FriendsReq.getUnreadCountChangedLiveData().observe(getViewLifecycleOwner(), unreadreqCount -> {
			// Header 0 is the friend request row, and its value is replaced with one carrying the
			// new unread count.
			listAdapter4Friends.updateHeader(0, new FriendRequestHeaderItemValue(unreadreqCount));
			listAdapter4Friends.notifyItemChanged(0);
			Log.i(TAG, "@@@@【FriendListFragment】收到unreadreqCount变动的postValue！");
		});
	}

	protected FriendListAdapter onCreateUserListAdapter() {
		return new FriendListAdapter(this);
	}

	/**
	 * 初始化HeaderViewHolder
	 */
	public void initHeaderViewHolders() {
		// 设置"新的朋友"的header布局view holder
		addHeaderViewHolder(FriendRequestItemViewHolder.class, R.layout.contact_item_header_friendreq, new FriendRequestHeaderItemValue(viewModel4FriendsReq.getUnreadCount()));
		// 设置"添加好友"的header布局
		addHeaderViewHolder(AddFriendItemViewHolder.class, R.layout.contact_item_header_addfriend, new HeaderItemValue());
		// 设置所有群聊的header布局
		addHeaderViewHolder(GroupItemViewHolder.class, R.layout.contact_item_header_groups, new HeaderItemValue());
	}

	/**
	 * 初始化FooterViewHolder
	 */
	public void initFooterViewHolders() {
		// A single footer, bound to an empty FooterItemValue.
		addFooterViewHolder(FriendCountItemViewHolder.class, R.layout.contact_item_footer, new FooterItemValue());
	}

	protected void addHeaderViewHolder(Class<? extends HeaderItemViewHolder> headerViewHolderClazz,
									   int layoutResId, HeaderItemValue headerItemValue) {
		listAdapter4Friends.addHeaderViewHolder(headerViewHolderClazz, layoutResId, headerItemValue);
	}

	protected void addFooterViewHolder(Class<? extends FooterItemViewHolder> footerViewHolderClazz,
									   int layoutResId, FooterItemValue footerItemValue) {
		listAdapter4Friends.addFooterViewHolder(footerViewHolderClazz, layoutResId, footerItemValue);
	}
	
	/**
	 * 显示礼物工具条。
	 */
	public void showGiftsToolsPopupWindow()
	{
		// Built once and reused on later calls; forParentResume is only called here when it is
		// first created.
		if(giftsToolsPopupWindow == null)
		{
			giftsToolsPopupWindow = new GiftsToolsPopupWindow(true, this.getActivity() ,null);
			giftsToolsPopupWindow.forParentResume();
		}
		
		giftsToolsPopupWindow.loadGiftsData();
		
		// 显示在根布局（整个fragment的最外层中）的最底部
		giftsToolsPopupWindow.showAtLocation(this.getView(), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
	}

	@Override
	public void onLetterIndexSelected(String letter) {
		// The chosen letter is shown before the empty check, so it appears even when there are no
		// friends.
		viewLetter4CurrentIndex.setVisibility(View.VISIBLE);
		viewLetter4CurrentIndex.setText(letter);

		List<FriendItemValue> data = listAdapter4Friends.getUsers();
		if (data == null || data.isEmpty()) return;

		// "↑" scrolls to the very top, headers included, and "☆" scrolls to the first friend row
		// just past the headers.
		if ("↑".equalsIgnoreCase(letter)) {
			layoutManager.scrollToPositionWithOffset(0, 0);
		} else if ("☆".equalsIgnoreCase(letter)) {
			layoutManager.scrollToPositionWithOffset(listAdapter4Friends.headerCount(), 0);
		} else if ("#".equalsIgnoreCase(letter)) {
			// "#" needs an exact category match; if no friend has it, nothing scrolls.
			for (int i = 0; i < data.size(); i++) {
				FriendItemValue user = data.get(i);
				if (user.getCategory().equals("#")) {
					layoutManager.scrollToPositionWithOffset(listAdapter4Friends.headerCount()+ i, 0);
					return;
				}
			}
		} else {
			// Scrolls to the first friend whose category sorts at or after the letter, so a
			// missing letter lands on the next category: with categories A, B and D, choosing C
			// goes to the first D friend. This gives the right row only when the friends are
			// ordered by category; a letter after every category scrolls nowhere.
			for (int i = 0; i < data.size(); i++) {
				FriendItemValue user = data.get(i);
				String firstLetter = user.getCategory();
				//根据首字母和选中的用户所在分组一致性跳转
				if (firstLetter.compareTo(letter) >= 0) {
					layoutManager.scrollToPositionWithOffset(listAdapter4Friends.headerCount()+ i, 0);
					return;
				}
			}
		}
	}

	//取消LetterIndexBar的选择
	@Override
	public void onLetterIndexUnselected() {
		viewLetter4CurrentIndex.setVisibility(View.GONE);
	}

	/**
	 * 是否扩展显示LetterIndexBar
	 */
	public FriendListFragment showLetterIndexBar(boolean showLetterIndexBar) {
		// Safe to call before the views exist, as the activity does; the flag is kept for
		// initSubViews and applied at once only if the bar is already inflated.
		this.showLetterIndexBar = showLetterIndexBar;
		if (viewLetterIndexBar != null) {
			viewLetterIndexBar.setVisibility(showLetterIndexBar ? View.VISIBLE : View.GONE);
			viewLetterIndexBar.setOnLetterIndexSelectionListener(this);
			viewLetterIndexBar.invalidate();
		}
		return this;
	}

	/**
	 * 清空LetterIndexBar当前选中状态
	 *
	 * @see LetterIndexBar#resetTouchIndex()
	 */
	public void clearLetterIndexSelected() {
		// Uses both views directly, so it must only be called after initSubViews has run.
		viewLetter4CurrentIndex.setVisibility(View.GONE);
		viewLetterIndexBar.resetTouchIndex();
	}

	/**
	 * Opens the profile of the clicked friend by that friend's user uid.
	 */
	@Override
	public void onFriendItemClick(FriendItemValue contact) {
		//查看用户信息
		QueryFriendInfo.gotoWatchUserInfo(getActivity(), contact.getUserInfo().getUser_uid(), null);
	}

	@Override
	public void onHeaderItemClick(int headerPosition) {
		Log.i(TAG, "点击了头item，index=" + headerPosition+"!!!!!!!");
		// The indexes match the order in initHeaderViewHolders: 0 is friend requests, 1 is add
		// friend and 2 is groups; any other index does nothing.
		if (headerPosition== 0) {
			startActivity(IntentFactory.createVerificationRemindersActivityIntent(getActivity()));
		}else if (headerPosition == 1) {
			startActivity(IntentFactory.createFindFriendIntent(getActivity()));
		} else if (headerPosition == 2) {
			startActivity(IntentFactory.createGroupsIntent(getContext(), false));
		}
	}

	/**
	 * Clicks on the footer row are ignored.
	 */
	@Override
	public void onFooterItemClick(int footerPosition) {
	}
}
