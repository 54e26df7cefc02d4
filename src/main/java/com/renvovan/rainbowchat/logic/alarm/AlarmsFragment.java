/*
 * Shows the home conversation list and routes taps and long-presses on it to chats and list
 * actions. AlarmsListAdapter takes its rows from the alarms provider's list, and AlarmsViewModel's
 * LiveData only signals when to redraw them. Each long-press builds a float menu at the screen
 * point that dispatchTouchEvent saved on ACTION_DOWN, and the chosen action changes the provider
 * at the remembered row index. A tap picks a target screen from the row's alarm type.
 * onCreateAfter must set viewModel4Alarms before initViews runs, because initViews loads data and
 * registers observers through it.
 */
package com.renvovan.rainbowchat.logic.alarm;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.text.SpannableString;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.eva.android.ArrayListObservable;
import com.eva.android.widget.ARecyclerViewAdapter;
import com.eva.android.widget.DataLoadableFragment;
import com.eva.android.widget.WidgetUtils;
import com.eva.android.widget.alert.AlertDialog;
import com.eva.epc.common.util.CommonUtils;
import com.noober.floatmenu.FloatMenu;
import com.noober.floatmenu.MenuItem;
import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.SystemConfig;
import com.renvovan.rainbowchat.cache.AlarmsProvider;
import com.renvovan.rainbowchat.cache.ImageCacheLoader;
import com.renvovan.rainbowchat.http.logic.dto.GroupEntity;
import com.renvovan.rainbowchat.http.logic.dto.RosterElementEntity;
import com.renvovan.rainbowchat.logic.alarm.impl.AlarmsViewModel;
import com.renvovan.rainbowchat.logic.alarm.impl.BBSAlarmUIWrapper;
import com.renvovan.rainbowchat.logic.alarm.impl.NetConnectionFaildHintWrapper;
import com.renvovan.rainbowchat.logic.alarm.model.AlarmDto;
import com.renvovan.rainbowchat.logic.chat_root.face.EmojiUtil;
import com.renvovan.rainbowchat.network.http.async.QueryFriendInfo;
import com.renvovan.rainbowchat.utils.BroadcastToolKits;
import com.renvovan.rainbowchat.utils.IntentFactory;
import com.renvovan.rainbowchat.utils.PreferencesToolkits;
import com.renvovan.rainbowchat.utils.ToolKits;

import java.util.ArrayList;
import java.util.List;

/**
 * 首页“消息列表”
 *
 */
public class AlarmsFragment extends DataLoadableFragment {
	private final static String TAG = AlarmsFragment.class.getSimpleName();

	/** 列表上下文菜单：删除消息 */
	private final int CONTEXT_MENU_ID_DELETE$ALARMS_FOR_LIST_VIEW = 1;
	/** 列表上下文菜单：消息置顶 */
	private final int CONTEXT_MENU_ID_ALWAYSTOP$ALARMS_FOR_LIST_VIEW = 2;
	/** 列表上下文菜单：取消消息置顶 */
	private final int CONTEXT_MENU_ID_CANCEL$ALWAYSTOP$ALARMS_FOR_LIST_VIEW = 3;
	/** 列表上下文菜单：设置消息已读 */
	private final int CONTEXT_MENU_ID_SETUP$HAS$READ_FOR_LIST_VIEW = 4;
	/** 列表上下文菜单：设置消息未读 */
	private final int CONTEXT_MENU_ID_SETUP$UN$READ_FOR_LIST_VIEW = 5;

	/** 整个列表项列表view的数据适配器 */
	private AlarmsListAdapter listAdapter = null;
	/** 整个列表项列表view */
	private RecyclerView listView;

	/**
	 * 悬浮上下文菜单显示所需要的坐标点.
	 * <p>
	 * 注意：此点的坐标非dpi相对坐标，而是绝对的px坐标！
	 */
	private final Point floatMenuShowPoint_forListView = new Point();
	/**
	 * 最后长按的item的index值。此值只是当用户
	 * 长按items后弹出的“上下文菜单”中的某操作被点击后有用，其它时候无效。
	 *
	 * @see #fireContextMenuItemSelected_forListView(MenuItem)
	 */
	private int currentLongPressedItemIndex = -1;

	/**
	 * Attached to listView in _initListView. It is otherwise kept only as a field.
	 */
	private LinearLayoutManager layoutManager = null;
	/**
	 * Placeholder shown instead of listView whenever the adapter reports an empty list; see
	 * dataSetChanged.
	 */
	private LinearLayout llNoAlarms = null;

	/**
	 * Created in _initOtherUI. Redrawn each time the view model's network-change LiveData emits.
	 */
	private NetConnectionFaildHintWrapper netConnectionFaildHintWrapper = null;

	/**
	 * Stays null until _initOtherUI runs, which is why onResume checks it before forwarding the
	 * resume.
	 */
	private BBSAlarmUIWrapper bbsAlarmUIWrapper = null;

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// listAdapter is only set once initViews has run, so a visibility callback that arrives
		// earlier triggers no reload.
		if (listAdapter != null && isVisibleToUser) {
			// 只有前台显示的时候才需要刷新
			Log.i(TAG, "@@@@ AA-setUserVisibleHint已被调用，马上开始 loadAlarmsData... "+System.currentTimeMillis());
			viewModel4Alarms.loadAlarmsData();
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// The list reloads on every resume. A visible page can get a second reload from
		// setUserVisibleHint.
		viewModel4Alarms.loadAlarmsData();

		if(bbsAlarmUIWrapper != null) {
			bbsAlarmUIWrapper.onParentResume();
		}
		Log.i(TAG, "Alarms-AlarmsGragment中： onResume()被调用了！！！！！");
	}

	/**
	 * It is obtained with the host activity as scope, so other fragments in that activity that ask
	 * for AlarmsViewModel get this same instance and its LiveData.
	 */
	private AlarmsViewModel viewModel4Alarms;

	public AlarmsFragment() {
		super();
	}

	@Override
	public void onCreateAfter() {
		// getActivity() must be non-null here, and the ViewModel outlives this fragment's views.
		viewModel4Alarms = new ViewModelProvider(this.getActivity()).get(AlarmsViewModel.class);
	}

	@Override
	protected int contentLayout() {
		return R.layout.main_alarms_fragment;
	}

	@Override
	protected View initViews(LayoutInflater inflater, ViewGroup container) {
		// The order matters here: llNoAlarms is looked up before the adapter exists because
		// dataSetChanged toggles it. The wrappers are built before the observers that call them.
		View v = super.initViews(inflater, container);

		this.llNoAlarms = v.findViewById(R.id.main_alarms_list_noAlarmsLL);

		_initListView(v);

		_initExtraDatas();

		_initOtherUI(v);

		_initBroadCastReciever();

		// ** liveData 相关的逻辑放到initViews最后
		_initLiveDataObserver();

		return v;
	}

	private void _initLiveDataObserver() {
		Log.i(TAG, "@@@@3【AlarmsViewModel】AlarmsFragment中的_initLiveDataObserver，被调用了？？？？？？");

			// The emitted value is never read. The observer shows the content and then calls
			// notifyDataSetChanged, so whatever the list from createListData holds is redrawn.
			// That is why a postValue(null) elsewhere is enough to force a refresh.
			viewModel4Alarms.getAlarmsLiveData().observe(getViewLifecycleOwner(), (alarmDatas) -> {

				showContent();

				listAdapter.notifyDataSetChanged();

				Log.i(TAG, "@@@ XX位置AlarmsFragment中的viewModel4Alarms.getAlarmsLiveData()观察者被通知了，viewModel4Alarms.hash=" + viewModel4Alarms.hashCode());

			});


			// This is only a change signal. The payload is ignored and the hint wrapper rereads
			// the state itself in refreshUI.
			viewModel4Alarms.getNetConnectionChangeLiveData().observe(getViewLifecycleOwner(), o -> {
				if (netConnectionFaildHintWrapper != null) {
					netConnectionFaildHintWrapper.refreshUI();
				}

				Log.i(TAG, "@@@@3【AlarmsViewModel】AlarmsFragment中的getNetConnectionChangeLiveData.observe，被调用了？？？？？？");
			});


			// bbsAlarmUIWrapper is used without a null check. This relies on _initOtherUI having
			// run earlier in initViews.
			viewModel4Alarms.getBbsAlarmLiveData().observe(getViewLifecycleOwner(), alarmData -> {

				if (alarmData != null) {
					bbsAlarmUIWrapper.refreshData(alarmData);
				}

				Log.i(TAG, "@@@@3【AlarmsViewModel】AlarmsFragment中的getBbsAlarmLiveData.observe，被调用了？？？？？？");
			});
	}

	/**
	 * 当前界面的消息提醒列表的listView相关逻辑的初始化.
	 *
	 * @param v
	 */
	private void _initListView(View v) {
		// 整个列表项列表view
		this.listView = v.findViewById(R.id.main_alarms_list_listView);
		// The RecyclerView's own size does not depend on its item count, so item changes skip a
		// full relayout.
		listView.setHasFixedSize(true);

		// Draws the divider drawable between rows of the vertical list.
		DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(c(), DividerItemDecoration.VERTICAL);
		dividerItemDecoration.setDrawable(ContextCompat.getDrawable(c(), R.drawable.main_alarms_listview_divider));
		listView.addItemDecoration(dividerItemDecoration);

		layoutManager = new LinearLayoutManager(c());
		listView.setLayoutManager(layoutManager);

		// Both listeners are closures over this fragment, so they can reach listAdapter, the saved
		// touch point and the view model.
		this.listAdapter = new AlarmsListAdapter(a(),
				createOnItemClickListener(),
				creteOnLongClickListener());
		listView.setAdapter(listAdapter);
	}

	// 根据频道功能是否开启来显示或隐藏其入口
	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		// The channel entrance is shown for true and hidden for false. Because the observer is
		// tied to the view lifecycle, it stops when the view is destroyed.
		super.onViewCreated(view, savedInstanceState);

		View bbsEntranceLayout = view.findViewById(R.id.main_alarms_bbs_layout);
		SystemConfig.channelEnabled()
				.observe(
						getViewLifecycleOwner(),
						systemConfigEntity -> {
							bbsEntranceLayout.setVisibility(
									systemConfigEntity ? View.VISIBLE : View.GONE);
						});
	}

	/**
	 * 相关逻辑变量及控件初始化.
	 *
	 * @param v
	 */
	private void _initOtherUI(View v) {
		// Both wrappers get the fragment and the inflated root view.
		this.netConnectionFaildHintWrapper = new NetConnectionFaildHintWrapper(this, v);
		this.bbsAlarmUIWrapper = new BBSAlarmUIWrapper(this, v);
	}

	protected void _initExtraDatas() {
		// Runs each time initViews runs, so a recreated view asks the view model for data again.
		this.viewModel4Alarms.loadAlarmsDataOnce();
	}

	protected void _initBroadCastReciever() {
		// Receives friend-remark changes sent elsewhere in the app and redraws only the matching
		// row.
		this.friendRemarkChangedBR = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				final String friendUid = intent.getStringExtra("friend_uid");
				final String friendNicknameWithRemark = intent.getStringExtra("friend_nickname_with_remark");

				Log.i(TAG, "【好友备注更新】收到 (friendUid="+friendUid+"，friendNicknameWithRemark="+friendNicknameWithRemark+") 已修改完成的广播通知！");

				// 找到该好友对应的会话item，并刷新其ui显示
				final int index = MyApplication.getInstance2().getIMClientManager().getAlarmsProvider().getAlarmIndex(4, friendUid);
				if(index != -1){
					// A rebind is enough because onBindViewHolder reads the nickname-with-remark
					// from the friends list provider each time.
					listAdapter.notifyItemChanged(index);

					Log.i(TAG, "【好友备注更新】当前列表item ui显示刷新成功！");
				}
            }
		};

		// Registration is made in initViews and undone in onDestroyView, so the receiver lives
		// exactly as long as the view.
		BroadcastToolKits.friendRemarkChanged_REGISTER(c(), friendRemarkChangedBR);
	}

	private BroadcastReceiver friendRemarkChangedBR = null;

	@Override
	public void onDestroyView() {
		// Unregisters the same receiver instance that was created in _initBroadCastReciever.
		BroadcastToolKits.friendRemarkChanged_UNREGISTER(c(), friendRemarkChangedBR);

		Log.i(TAG, "Alarms-AlarmsGragment中： onDestroyView()被调用了！！！！！");
		super.onDestroyView();
	}

	/**
	 * {@inheritDoc}
	 *
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// 触屏动作开始的时候
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			// 记录按下时的屏幕坐标，用作悬浮菜单的弹出位置
			floatMenuShowPoint_forListView.x = (int) ev.getRawX();
			// ACTION_DOWN always comes before the long-press fires, so this point is where the
			// menu opens. Raw coordinates are whole-screen pixels, which FloatMenu.show receives
			// directly.
			floatMenuShowPoint_forListView.y = (int) ev.getRawY();
		}
		return super.dispatchTouchEvent(ev);
	}

	/**
	 * 消息提醒列表项长按事件的监听器回调对象.
	 *
	 * @return
	 */
	private ARecyclerViewAdapter.OnLongClickListener creteOnLongClickListener() {
		// An invalid position builds no menu, but the method still returns true and so consumes
		// the long-press.
		ARecyclerViewAdapter.OnLongClickListener ls = (position) -> {
				if (listAdapter.checkIndexValid(position)) {
					// 记录点击的位置
					currentLongPressedItemIndex = position;

					// currentLongPressedItemIndex is saved before the menu opens, because the menu
					// callback later reads that field rather than this local position.
					AlarmDto d = listAdapter.getListData().get(currentLongPressedItemIndex);

					ArrayList<MenuItem> menuItemList = new ArrayList<>();
					addContextMenuItems_forListView(menuItemList, d);

					FloatMenu floatMenu = new FloatMenu(a(), 130);
					floatMenu.items(menuItemList);
					// position1 indexes menuItemList in the same order that
					// addContextMenuItems_forListView appended the items.
					floatMenu.setOnItemClickListener((view1, position1) -> {
						MenuItem mi = menuItemList.get(position1);
						if (mi != null) {
							fireContextMenuItemSelected_forListView(mi);
						}
					});
					floatMenu.show(floatMenuShowPoint_forListView);
				}

				return true;
		};
		return ls;
	}


	/**
	 * 消息提醒列表项点击事件的监听器回调对象.
	 *
	 * @return
	 */
	private ARecyclerViewAdapter.OnItemClickListener createOnItemClickListener() {
		ARecyclerViewAdapter.OnItemClickListener ls = (position) -> {
				// A null row ignores the tap. Types 8 and 4 both go to gotoChattingActivity, which
				// then chooses a normal or temporary chat from the roster check.
				AlarmDto amd = listAdapter.getItem(position);
				if(amd == null)
					return;

				// 好友验证提醒
				if(amd.getAlarmType() == 1) {
					startActivity(IntentFactory.createVerificationRemindersActivityIntent(a()));
				}
				// 单聊消息
				else if(amd.getAlarmType() == 8)
				{
					String fromUid = amd.getDataId();
					String fromNickname = amd.getTitle();
					gotoChattingActivity(a(), fromUid, fromNickname, null);
				}
				// 好友间消息
				else if(amd.getAlarmType() == 4)
				{
					String friendUid = amd.getDataId();
					String friendNickname = amd.getTitle();
					gotoChattingActivity(a(), friendUid, friendNickname, null);
				}
				// 通知客户添加好友被拒绝
				else if(amd.getAlarmType() == 2) {
					// 打开查看该用户的info界面
					QueryFriendInfo.gotoWatchUserInfo(a(), amd.getDataId(), null);
				}
				// 群聊群通知
				else if(amd.getAlarmType() == 9)
				{
					final String gid = amd.getDataId();
					final String gname = amd.getTitle();

					Log.i(TAG, "从首页点击进入群聊：gid="+gid+", gname="+gname);

					// Both the group id and the name are required. If either is missing the tap
					// does nothing.
					if(gid != null && gname != null) {
						startActivity(IntentFactory.createGroupChatIntent(a(), gid, gname));
					}
				}
				// 小助手
				else if(amd.getAlarmType() == 6) {
					// 显示首页小助手列表
					startActivity(IntentFactory.createHelpActivityIntent(a(), 0, true));
				}
				// QNA小助手
				else if(amd.getAlarmType() == 7) {
					// Picks the simplified-Chinese page when the device language is simplified
					// Chinese, otherwise the other page. Both pages sit under the server root.
					startActivity(IntentFactory.createCommonWebActivity2Intent(a(), ToolKits.isChinese_SimplifiedChinese() ? SystemConfig.getServerRoot() + "/rainbowchat_pro/clause/qna_cn.html" : SystemConfig.getServerRoot() + "/rainbowchat_pro/clause/qna.html", $$(R.string.main_alarms_list_view_qna_title), true));
				} else {
					// Any alarm type not handled above only shows a toast.
					WidgetUtils.showToast(a(), "无效的会话类型！");
				}
		};

		return ls;
	}

	/**
	 * 添加消息列表项的上下文菜单项时被调用.
	 *
	 * @param menuItemsList
	 * @param d             当前选中的列表项对象
	 */
	protected void addContextMenuItems_forListView(ArrayList<MenuItem> menuItemsList, AlarmDto d) {
		// A null list adds nothing. d must be non-null because its type is read right away.
		if (menuItemsList == null)
			return;

		// 仅群聊/好友/陌生人聊天才有“置顶聊天”及已读/未读项
		if (d.getAlarmType() == 9
				|| d.getAlarmType() == 4
				|| d.getAlarmType() == 8) {
			// Only group, friend and temporary chats get pin and read-state items. For example, a
			// pinned friend chat with flag count "3" shows: unpin, mark as read, delete. Every
			// other type gets only delete.
			if (d.isAlwaysTop())
				menuItemsList.add(new MenuItem().setItem("取消置顶")
						.setItemResId(R.drawable.main_alarms_menu_item_uptop_ico)
						.setItemActionId(CONTEXT_MENU_ID_CANCEL$ALWAYSTOP$ALARMS_FOR_LIST_VIEW));
			else
				menuItemsList.add(new MenuItem().setItem("置顶聊天")
						.setItemResId(R.drawable.main_alarms_menu_item_top_ico)
						.setItemActionId(CONTEXT_MENU_ID_ALWAYSTOP$ALARMS_FOR_LIST_VIEW));

			// A flag count above 0 offers "mark as read". A count of 0, or one that gives 0
			// through getIntValue's fallback, offers "mark as unread".
			if (CommonUtils.getIntValue(d.getFlagNum(), 0) > 0) {
				menuItemsList.add(new MenuItem().setItem("设为已读")
						.setItemResId(R.drawable.main_alarms_menu_item_read_ico)
						.setItemActionId(CONTEXT_MENU_ID_SETUP$HAS$READ_FOR_LIST_VIEW));
			} else {
				menuItemsList.add(new MenuItem().setItem("设为未读")
						.setItemResId(R.drawable.main_alarms_menu_item_unread_ico)
						.setItemActionId(CONTEXT_MENU_ID_SETUP$UN$READ_FOR_LIST_VIEW));
			}
		}

		menuItemsList.add(new MenuItem().setItem($$(R.string.general_delete))
				.setItemResId(R.drawable.main_alarms_menu_item_del_ico)
				.setItemActionId(CONTEXT_MENU_ID_DELETE$ALARMS_FOR_LIST_VIEW));
	}

	protected void fireContextMenuItemSelected_forListView(MenuItem item) {
		// The row is taken from the provider's list, which is where the adapter's list also comes
		// from. It is found through the index saved at long-press time, not through the clicked
		// menu view.
		ArrayListObservable<AlarmDto> alarmDatas = MyApplication.getInstance2().getIMClientManager().getAlarmsProvider().getAlarmsData();
		AlarmDto currentItemDto = alarmDatas.getDataList().get(currentLongPressedItemIndex);
		switch (item.getItemActionId()) {
			case CONTEXT_MENU_ID_ALWAYSTOP$ALARMS_FOR_LIST_VIEW:
				// The only visible change from pinning is the row's pin icon, so just that
				// position is rebound.
				MyApplication.getInstance(c())
						.getIMClientManager()
						.getAlarmsProvider()
						.setAlwaysTop(c(), true, currentItemDto);
				// 只对相应的位置进行刷新
				listAdapter.notifyItemChanged(this.currentLongPressedItemIndex);

				break;
			case CONTEXT_MENU_ID_CANCEL$ALWAYSTOP$ALARMS_FOR_LIST_VIEW:
				MyApplication.getInstance(c())
						.getIMClientManager()
						.getAlarmsProvider()
						.setAlwaysTop(c(), false, currentItemDto);
				// 只对相应的位置进行刷新
				listAdapter.notifyItemChanged(this.currentLongPressedItemIndex);

				break;
			case CONTEXT_MENU_ID_SETUP$HAS$READ_FOR_LIST_VIEW:
				// A read-state change affects badges that the observer redraws. Posting null to
				// the alarms LiveData triggers that observer's notifyDataSetChanged.
				MyApplication.getInstance(c())
						.getIMClientManager()
						.getAlarmsProvider()
						.setupReadOrUnread(c(), currentItemDto, true);
				// 通知列表数据的观察者刷新
				viewModel4Alarms.getAlarmsLiveData().postValue(null);

				break;
			case CONTEXT_MENU_ID_SETUP$UN$READ_FOR_LIST_VIEW:
				MyApplication.getInstance(c())
						.getIMClientManager()
						.getAlarmsProvider()
						.setupReadOrUnread(c(), currentItemDto, false);
				// 通知列表数据的观察者刷新
				viewModel4Alarms.getAlarmsLiveData().postValue(null);

				break;
			case CONTEXT_MENU_ID_DELETE$ALARMS_FOR_LIST_VIEW:
				// 要删除的是系统定义alarm时不允许
				if (currentItemDto != null && AlarmsProvider.isSystemDefineAlarm(currentItemDto.getAlarmType())) {
					WidgetUtils.showToast(c(), $$(R.string.main_alarms_list_view_cant_delete_systemdefine), WidgetUtils.ToastType.INFO);
					break;
				}

				// The confirm button removes the row at the value of currentLongPressedItemIndex
				// when the button is clicked. It is not the value saved when the dialog opened.
				new AlertDialog.Builder(c())
						.setTitle($$(R.string.general_are_u_sure))
						.setMessage($$(R.string.main_alarms_list_view_delete_item_hint))
						.setPositiveButton($$(R.string.general_ok), (dialog, which) -> MyApplication.getInstance(c())
								.getIMClientManager()
								.getAlarmsProvider()
								.removeAlarm(c(), AlarmsFragment.this.currentLongPressedItemIndex, true))
						.setNegativeButton($$(R.string.general_cancel), null)
						.show();
				break;
		}
	}

	/**
	 * 跳转到单聊界面。
	 * @param c
	 * @param uid
	 * @param name
	 */
	public static void gotoChattingActivity(Context c, String uid,
											String name, String highlightOnceMsgFingerprint) {
		// A null uid does nothing. Roster members get the normal chat screen, and anyone else gets
		// a temporary chat that carries the display name.
		if(uid != null) {
			Intent i = null;
			// 到聊天界面前先检查是否好友（如果是好友就跳到正常聊天，否则就视为临时聊天）
			if (MyApplication.getInstance2().getIMClientManager().getFriendsListProvider().isUserInRoster2(uid)) {
				i = IntentFactory.createChatIntent(c, uid);
			} else {
				i = IntentFactory.createTempChatIntent(c, uid,
						name);
			}

			// The highlight fingerprint is always added as an extra, including when it is null.
			i.putExtra("__highlight_msg_fp__", highlightOnceMsgFingerprint);

			// 跳转到聊天界面去
			c.startActivity(i);
		}
	}

	/**
	 * 跳转到群聊界面.
	 *
	 * @param c
	 * @param gid
	 * @param ge
	 */
	public static void gotoGroupChattingActivity(Context c, String gid, GroupEntity ge, String highlightOnceMsgFingerprint) {
		// 优先使用传入的群信息
		GroupEntity g = ge;
		// 没有传入时才去内存中取
		if (g == null) {
			// The group is looked up in the in-memory groups provider by gid only when no entity
			// was passed in.
			g = MyApplication.getInstance2().getIMClientManager().getGroupsProvider().getGroupInfoByGid(gid);
		}

		// Nothing opens if the group is unknown or has no name, because the chat intent needs both
		// the gid and the name.
		if(g != null) {
			String gname = g.getG_name();
			if (gid != null && gname != null) {
				Intent i = IntentFactory.createGroupChatIntent(c, gid, gname);
				i.putExtra("__highlight_msg_fp__", highlightOnceMsgFingerprint);

				c.startActivity(i);
			}
		}
	}

    //**************************************************************************** adapter start

	private class LinearViewHolder extends RecyclerView.ViewHolder {
		/**
		 * Holds the row's sub-views, looked up once per inflated item view and reused when the
		 * holder is rebound.
		 */
		TextView viewTitle = null;
		TextView viewMsgPrefix = null;
		TextView viewMsgContent = null;
		TextView viewDate = null;
		TextView viewFlagNum = null;
		TextView viewFlagDot = null;
		ImageView viewIcon = null;
		ImageView viewSilentIcon = null;
		ImageView viewIsAlwaysTop = null;
		TextView viewTitleLeftFlag = null;

		public LinearViewHolder(@NonNull View itemView) {
			super(itemView);

			this.viewTitle = itemView.findViewById(R.id.main_alarms_list_item_titleView);
			this.viewMsgPrefix = itemView.findViewById(R.id.main_alarms_list_item_msgPrefixView);
			this.viewMsgContent = itemView.findViewById(R.id.main_alarms_list_item_msgView);
			this.viewDate = itemView.findViewById(R.id.main_alarms_list_item_dateView);
			this.viewFlagNum = itemView.findViewById(R.id.main_alarms_list_item_flagNumView);
			this.viewFlagDot = itemView.findViewById(R.id.main_alarms_list_item_flagDotView);
			this.viewIcon = itemView.findViewById(R.id.main_alarms_list_item_iconView);
			this.viewSilentIcon = itemView.findViewById(R.id.main_alarms_list_item_silentIconView);
			this.viewIsAlwaysTop = itemView.findViewById(R.id.main_alarms_list_item_alwayTopIconView);
			this.viewTitleLeftFlag = itemView.findViewById(R.id.main_alarms_list_item_titleLeftFlagView);
		}
	}

	/** 消息列表的数据适配器.
	 *
	 */
	private class AlarmsListAdapter
			extends ARecyclerViewAdapter<AlarmDto>
	{

		public AlarmsListAdapter(Activity context,
								 OnItemClickListener clickListener,
								 OnLongClickListener longClickListener) {
			// Hands the item layout to the base adapter. onCreateViewHolder later inflates it as
			// itemResId.
			super(context, R.layout.main_alarms_fragment_list_item,
					clickListener, longClickListener);
		}

		@Override
		protected List<AlarmDto> createListData() {
			// 将消息提醒数据绑定到列表项数据源中
			ArrayListObservable<AlarmDto> alarmDatas = MyApplication.getInstance(context).getIMClientManager().getAlarmsProvider().getAlarmsData();

			List<AlarmDto> ll = alarmDatas.getDataList();

			return ll;
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
			return new LinearViewHolder(layoutInflater.inflate(itemResId, parent, false));
		}

		@Override
		public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
			super.onBindViewHolder(viewHolder, position);

			LinearViewHolder holder = (LinearViewHolder) viewHolder;

			// 当前行对应的数据列表
			AlarmDto rowData = listData.get(position);

			// 是否是静音模式（适用于单聊、群聊，如果开启且未读数>0则显示静音状态）
			boolean isSilent = this.isSilent(rowData.getAlarmType(), rowData.getDataId());

			// 未读数为空或已被读走时，未读数显示图标不需要显示
			boolean noUnread = CommonUtils.isStringEmpty(rowData.getFlagNum(), true) || Integer.parseInt(rowData.getFlagNum()) <= 0;


			//** 显示的标题
			holder.viewTitle.setText(rowData.getTitle());
			//** 大概一段时间前的日期
			holder.viewDate.setText(rowData.getDateHuman());
			//** 消息内容
			final String alarmContent = rowData.getAlarmContent();
			if(!CommonUtils.isStringEmpty(alarmContent, true)){
				// Emoji images are drawn at 1.2 times the text size. For example, 14px text gives
				// w = (int)16.8 = 16px square.
				int w = (int)(holder.viewMsgContent.getTextSize()*1.2);
				// emoji表情的处理
				SpannableString ss = EmojiUtil.replaceEmoticons(context, alarmContent, w,w, 0);
				holder.viewMsgContent.setText(ss);
			} else {
				// A null content becomes an empty string, so a recycled view never keeps an
				// earlier row's text.
				holder.viewMsgContent.setText(alarmContent == null?"":alarmContent);
			}
			//** 未读数显示设置
			if(noUnread) {
				holder.viewFlagNum.setVisibility(View.GONE);
				holder.viewFlagDot.setVisibility(View.GONE);
				holder.viewMsgPrefix.setVisibility(View.GONE);
				holder.viewMsgPrefix.setText("");
			} else {
				//** 显示未读标志
				if(isSilent) {
					holder.viewFlagNum.setVisibility(View.GONE);
					holder.viewFlagDot.setVisibility(View.VISIBLE);
					holder.viewMsgPrefix.setVisibility(View.VISIBLE);
					holder.viewMsgPrefix.setText("["+rowData.getFlagNum()+"条消息]");

				} else {
					holder.viewFlagNum.setVisibility(View.VISIBLE);
					holder.viewFlagDot.setVisibility(View.GONE);
					holder.viewMsgPrefix.setVisibility(View.GONE);
					holder.viewMsgPrefix.setText("");
				}
				// The number text is set on both unread paths. On silent rows it is set but stays
				// hidden.
				holder.viewFlagNum.setText(rowData.getFlagNum());
			}
			//** 置顶标志
			holder.viewIsAlwaysTop.setVisibility(rowData.isAlwaysTop() ? View.VISIBLE : View.GONE);
			//** 标题左侧标识默认隐藏
			holder.viewTitleLeftFlag.setVisibility(View.GONE);
			//** 静音标志
			holder.viewSilentIcon.setVisibility(isSilent ? View.VISIBLE : View.GONE);

			// Cancels any image load still pending for this recycled view, so an earlier row's
			// avatar cannot arrive late and overwrite this row's icon.
			Glide.with((Context) context).clear(holder.viewIcon);
			//** 页面图标显示
			if(rowData.getAlarmType() == 1) {
				holder.viewIcon.setImageResource(R.drawable.main_alarms_sns_addfriendrequest_message_icon);
			}
			// 单聊消息
			else if(rowData.getAlarmType() == 8)
			{
				String fromUid = rowData.getDataId();
				// 非系统管理员时在标题左侧显示“陌生人”标识
				if(!ToolKits.isSystemAdmin(fromUid))
				{
					holder.viewTitleLeftFlag.setVisibility(View.VISIBLE);
					holder.viewTitleLeftFlag.setText($$(R.string.main_alarms_list_view_item_title_flag_guest));
					holder.viewTitleLeftFlag.setBackgroundResource(R.drawable.main_alarms_item_flag_guest_bg_ico);
				}

				//设置专属的"陌生人"聊天图标
				holder.viewIcon.setImageResource(R.drawable.main_alarms_tenpchat_message_icon);
				//** 来自"陌生人"的聊天的话，头像文件名从extra字段中取出即可
				if(fromUid != null) {
					// For temporary chats the avatar file name comes from the provider's extra
					// field for type 8 and this uid, not from the roster.
					String fileNameForUserAvatar =
							MyApplication.getInstance2().getIMClientManager().getAlarmsProvider().getExtra1String(8, fromUid);
					// 设置用户头像图片
					ImageCacheLoader.loadAvatarImgWithGlide(getContext(), fromUid, fileNameForUserAvatar, holder.viewIcon, 7, R.drawable.main_alarms_tenpchat_message_icon, true, false);
				}
			}
			// 通知客户添加好友被拒绝的消息提醒
			else if(rowData.getAlarmType() == 2) {
				holder.viewIcon.setImageResource(R.drawable.main_alarms_sns_addfriendreject2r_message_icon);
			}
			// 好友消息
			else if(rowData.getAlarmType() == 4)
			{
				//默认的聊天图标
				holder.viewIcon.setImageResource(R.drawable.main_alarms_chat_message_icon);

				String friendUid = rowData.getDataId();

				String fileNameForUserAvatar = null;
				if(friendUid != null) {
					// When the friend is in the roster, its cached nickname-with-remark replaces
					// the provider's title. This is how a remark change takes effect on rebind.
					RosterElementEntity friendRee = MyApplication.getInstance(c()).getIMClientManager().getFriendsListProvider().getFriendInfoByUid2(friendUid);
					if(friendRee != null) {
						fileNameForUserAvatar = friendRee.getUserAvatarFileName();
						//** 直接显示好友列表中缓存的“昵称+备注”
						holder.viewTitle.setText(friendRee.getNickNameWithRemark());
					}

					boolean dontDiskCache = false;
					// With no avatar file name known, dontDiskCache is true.
					if(CommonUtils.isStringEmpty(fileNameForUserAvatar, true)) {
						dontDiskCache = true;
					}

					// 设置用户头像图片
					ImageCacheLoader.loadAvatarImgWithGlide(getContext(), friendUid, fileNameForUserAvatar, holder.viewIcon, 7, R.drawable.main_alarms_chat_message_icon, dontDiskCache, false);
				}
			}
			// 群聊群通知
            else if(rowData.getAlarmType() == 9)
			{
				String gid = rowData.getDataId();

				//默认的群图标
				holder.viewIcon.setImageResource(R.drawable.groupchat_groups_icon_default);
				// The default group icon is set first, so it stays visible if there is no gid or
				// the load never completes.
				if(gid != null) {
					// 设置头像图片
					ImageCacheLoader.loadGroupImgWithGlide(Glide.with(getContext()), gid, holder.viewIcon, 7, false, -1);
				}
			}
			// 小助手
			else if(rowData.getAlarmType() == 6) {
				holder.viewIcon.setImageResource(R.drawable.main_alarms_sns_undefine_icon);
			}
			// QNA小助手
			else if(rowData.getAlarmType() == 7) {
				holder.viewIcon.setImageResource(R.drawable.main_alarms_sns_undefine_icon);
			}
			// 系统默认提醒
			else {
				holder.viewIcon.setImageResource(R.drawable.main_alarms_system_message_icon);
			}
		}

		/**
		 * 返回当前消息提醒数据中的消息是否属于静音模式.
		 * <p>
		 * 适用于单聊、群聊，如果开启且未读数>0则显示静音状态.
		 *
		 * @return true表示是静音模式，否则不是（即普通模式）
		 */
		private boolean isSilent(int alarmDtoType, String alarmDtoId) {
			// An empty id is never silent. Only types 8, 4 and 9 can be silent, and they are when
			// the chat tone preference for that id is off. The unread count is not checked here;
			// onBindViewHolder combines the two.
			boolean isSilent = false;
			if(!CommonUtils.isStringEmpty(alarmDtoId)) {
				// 单聊、群聊时才有可能支持静音模式
				if (alarmDtoType == 8 || alarmDtoType == 4 || alarmDtoType == 9) {
					isSilent = !PreferencesToolkits.isChatMsgToneOpen(c(), alarmDtoId);
				}
			}
			return isSilent;
		}

		@Override
		protected void dataSetChanged() {
			// 有数据时显示列表，否则显示“无消息”提示
			boolean has = this.getListData().size() > 0;
			// With at least one row, the list is shown and the placeholder hidden. With zero rows,
			// the reverse.
			llNoAlarms.setVisibility(has?View.GONE:View.VISIBLE);
			listView.setVisibility(has?View.VISIBLE:View.GONE);
		}
	}


}
