/*
 * Shows the people returned by a random find-friends query as a list. initDataFromIntent takes an
 * online-status filter and a sex filter from the launching intent, and queryData sends them with
 * the local user's uid to the server. refreshToView parses the returned JSON into friendInfoList,
 * the list shared by the adapter and the row click handler, and pushes it to the adapter; a null
 * result only shows a prompt dialog. The title bar refresh button asks for confirmation before
 * calling loadData again, and tapping a row opens that person's profile.
 */
package com.renvovan.rainbowchat.logic.sns_friend;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.eva.android.widget.ARecyclerViewAdapter;
import com.eva.android.widget.DataLoadableActivity;
import com.eva.android.widget.alert.AlertDialog;
import com.eva.epc.common.util.CommonUtils;
import com.eva.framework.dto.DataFromServer;
import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.cache.ImageCacheLoader;
import com.renvovan.rainbowchat.http.logic.dto.RosterElementEntity;
import com.renvovan.rainbowchat.network.http.HttpRestHelper;
import com.renvovan.rainbowchat.utils.IntentFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * 好友查找结果列表界面.
 */
public class FindFriendResultActivity2 extends DataLoadableActivity
{
	private RecyclerView friendListView = null;
	private RecyclerViewLinearAdapter friendListViewAdapter = null;
	private LinearLayout llNoAlarms = null;
	/**
	 * Starts empty rather than null because the adapter is built from this field before any server
	 * data arrives; refreshToView swaps in a new list instead of filling this one.
	 */
	private ArrayList<RosterElementEntity> friendInfoList = new ArrayList<RosterElementEntity>(); 
	private Button btnRefresh = null;

	/**
	 * Filter strings passed to submitGetRandomFindFriendsToServer on every query; set once from
	 * the intent and not changed afterwards.
	 */
	private String onlineStatusForInit;
	private String maleForInit;

	
	/**
	 * 本界面中，这个方法将用于获取外部的传进本界面的参数值.
	 */
	@Override
	protected void initDataFromIntent()
	{
		// The intent yields a list whose first element is the online status and whose second is
		// the sex filter; both are cast to String, so the list needs at least two String entries.
		ArrayList al = IntentFactory.parseFriendInfoListIntent(this.getIntent());
		this.onlineStatusForInit = (String)al.get(0);
		this.maleForInit = (String)al.get(1);
	}
	
	@Override
	protected void initViews(Bundle savedInstanceState)
	{
		super.customeTitleBarResId = R.id.sns_friend_list_form_titleBar;
		
		this.setContentView(R.layout.sns_friend_result_list2);
		this.setTitle(R.string.sns_friend_list_form_title);
		
		// 自定义标题栏中右边的按钮：刷新
		btnRefresh = this.getCustomeTitleBar().getRightGeneralButton();
		btnRefresh.setVisibility(View.VISIBLE);
		// The text is cleared so only the refresh drawable set below shows on the button.
		btnRefresh.setText("");
		btnRefresh.setBackgroundResource(R.drawable.common_title_btn_refresh_t);

		// 列表为空时显示的占位图
    	llNoAlarms = findViewById(R.id.sns_friend_list_form_noAlarmsLL);

		friendListView = findViewById(R.id.sns_friend_list_form_listView);
		
		this._initRecyclerView();
	}
	
	private void _initRecyclerView()
	{
		// Adapter content changes do not alter the RecyclerView's own size, so it can skip
		// re-measuring itself when rows change.
		friendListView.setHasFixedSize(true);

		//设置分割线
		DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
		dividerItemDecoration.setDrawable(ContextCompat.getDrawable(this, R.drawable.sns_find_friend_result_recyclerview_divider2));
		friendListView.addItemDecoration(dividerItemDecoration);

		//创建线性布局manager
		friendListView.setLayoutManager(new LinearLayoutManager(this));

		//创建Adapter并设置
		friendListViewAdapter = new RecyclerViewLinearAdapter(this, new ARecyclerViewAdapter.OnItemClickListener() {
			@Override
			public void onItemClick(int position) {

				// The position indexes into the activity's friendInfoList, which refreshToView
				// keeps identical to the list handed to the adapter, so a tapped row maps to the
				// same entry.
				RosterElementEntity friendInfo = friendInfoList.get(position);
				if(friendInfo != null)
				{
					startActivity(IntentFactory.createFriendInfoIntent(FindFriendResultActivity2.this, friendInfo));
				}
			}
		});
		friendListView.setAdapter(friendListViewAdapter);

		// 列表数据刷到视图
		friendListViewAdapter.notifyDataSetChanged();
	}
	
	@Override
	protected void initListeners()
	{
		// Reloading replaces the current results with a new random set, so the user confirms
		// first; the cancel button has no listener and just closes the dialog.
		btnRefresh.setOnClickListener(new  View.OnClickListener ()
		{
			@Override
			public void onClick(View v)
			{
		        new AlertDialog.Builder(FindFriendResultActivity2.this)
					.setTitle($$(R.string.general_prompt))
					.setMessage($$(R.string.find_result_refresh))
					.setPositiveButton($$(R.string.general_ok), new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							FindFriendResultActivity2.this.loadData();
						}
					}).setNegativeButton($$(R.string.general_cancel), null).show();
			}
		});		
	}
	
	@Override
	protected DataFromServer queryData(String... params)
	{
		// Sends the logged-in user's uid from the IM client's local user info, then the sex filter
		// before the online status, the reverse of the order they are read from the intent.
		return HttpRestHelper.submitGetRandomFindFriendsToServer(
				MyApplication.getInstance(this).getIMClientManager().getLocalUserInfo().getUser_uid(), this.maleForInit, this.onlineStatusForInit);
	}
	
	@SuppressWarnings({ "unchecked" })
	@Override
	protected void refreshToView(Object dateToView)
	{
		if (dateToView != null)
		{
			// The query result is expected to be the raw JSON string from the server, which is
			// parsed into roster entries here.
			String json = (String)dateToView;
			ArrayList<RosterElementEntity> friendInfo = HttpRestHelper.parseGetRandomFindFriendsFromServer(json) ;
			
			// A null parse result becomes an empty list, so the adapter and the click handler
			// never work on null.
			this.friendInfoList = friendInfo == null?new ArrayList<RosterElementEntity>():friendInfo;
			
			// 列表数据更新了就一定刷到视图
			friendListViewAdapter.setListData(this.friendInfoList);
			friendListViewAdapter.notifyDataSetChanged();
		}
		else
		{
			// Reached when the query yields nothing; the previous list stays on screen unchanged
			// and only a prompt is shown.
			new AlertDialog.Builder(this)
				.setTitle(getResources().getString(R.string.general_prompt))
				.setMessage($$(R.string.fint_result_no_result))
				.setPositiveButton($$(R.string.general_ok), null).show();
		}
	}
	
	private class RecyclerViewLinearAdapter extends ARecyclerViewAdapter<RosterElementEntity>
	{
		public RecyclerViewLinearAdapter(Activity context, ARecyclerViewAdapter.OnItemClickListener onItemClickListener)
		{
			super(context, R.layout.sns_friend_result_list_item2, onItemClickListener);
		}


		@Override
		protected List<RosterElementEntity> createListData() {
			// Hands back whatever list the activity field holds at the moment of the call, so at
			// construction the adapter gets the initially empty list.
			return friendInfoList;
		}

		@Override
		protected void dataSetChanged() {
			// Swaps the empty-state placeholder and the list: zero items shows the placeholder and
			// hides the list, one or more does the reverse.
			llNoAlarms.setVisibility(this.getItemCount() <= 0?View.VISIBLE:View.GONE);//没有数据显示暂无数据占位图
			friendListView.setVisibility(this.getItemCount() <= 0?View.GONE:View.VISIBLE);
		}

		@NonNull
		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
			return new LinearViewHolder(layoutInflater.inflate(itemResId, parent, false));
		}

		@Override
		public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
			super.onBindViewHolder(holder, position);

			LinearViewHolder linearHolder = (LinearViewHolder)holder;
			RosterElementEntity item = listData.get(position);

			linearHolder.viewNikcName.setText(item.getNickNameWithRemark());
			// A non-blank status text takes the uid's place in the same TextView and hides the uid
			// label; rows without one fall back to the uid with its label visible.
			if(!CommonUtils.isStringEmpty(item.getWhatsUp(), true))
			{
				linearHolder.viewUserUidLabel.setVisibility(View.GONE);
				linearHolder.viewUserUid.setText(item.getWhatsUp());
			}
			else
			{
				linearHolder.viewUserUidLabel.setVisibility(View.VISIBLE);
				linearHolder.viewUserUid.setText(item.getUser_uid());
			}
			linearHolder.viewAdavar.setImageResource(R.drawable.default_avatar_yuan_50_3x);
			// Each pair of flags is set in opposite states, so a row shows exactly one of
			// online/offline and one of male/female; anyone for whom isMan is false gets the
			// female flag.
			linearHolder.viewOnlineFlag.setVisibility(item.isOnline()?View.VISIBLE:View.GONE);
			linearHolder.viewOfflineFlag.setVisibility(item.isOnline()?View.GONE:View.VISIBLE);
			linearHolder.viewSexManFlag.setVisibility(item.isMan()?View.VISIBLE:View.GONE);
			linearHolder.viewSexWomanFlag.setVisibility(item.isMan()?View.GONE:View.VISIBLE);

			// 加载圆形头像图片（先默认头像，再换成网络图片），加载时显示默认图片，加载完显示缓存中图片
			Glide.with((Context)context).clear(linearHolder.viewAdavar);
			// The Glide clear just above cancels any request still bound to this recycled view, so
			// an earlier row's avatar cannot replace the default image set here.
			linearHolder.viewAdavar.setImageResource(R.drawable.default_avatar_yuan_50_3x);
			// Only users with an avatar file name get a network load; the others keep the default
			// avatar.
			if(!CommonUtils.isStringEmpty(item.getUserAvatarFileName(), true)) {
				ImageCacheLoader.loadAvatarImgWithGlide(context, item.getUser_uid(), item.getUserAvatarFileName(),
						linearHolder.viewAdavar, 25, R.drawable.default_avatar_yuan_50_3x, false, false);
			}
		}

		/**
		 * Looks up every child view once per inflated row, so binding only assigns values.
		 */
		class LinearViewHolder extends RecyclerView.ViewHolder
		{
			private TextView viewNikcName = null;
			private TextView viewUserUid = null;
			private ImageView viewAdavar = null;
			private TextView viewUserUidLabel = null;
			private TextView viewSexManFlag = null;
			private TextView viewSexWomanFlag = null;
			private TextView viewOnlineFlag = null;
			private TextView viewOfflineFlag = null;

			public LinearViewHolder(@NonNull View itemView) {
				super(itemView);

				this.viewNikcName = itemView.findViewById(R.id.sns_friend_list_form_item_nickname);
				this.viewUserUid = itemView.findViewById(R.id.sns_friend_list_form_item_uid);
				this.viewAdavar = itemView.findViewById(R.id.sns_friend_list_form_item_nickname_imageView);
				this.viewUserUidLabel = itemView.findViewById(R.id.sns_friend_list_form_item_uidLabel);
				this.viewSexManFlag = itemView.findViewById(R.id.sns_friend_list_form_item_sexManFlagView);
				this.viewSexWomanFlag = itemView.findViewById(R.id.sns_friend_list_form_item_sexWomanFlagView);
				this.viewOnlineFlag = itemView.findViewById(R.id.sns_friend_list_form_item_statusOnlineFlagView);
				this.viewOfflineFlag = itemView.findViewById(R.id.sns_friend_list_form_item_statusOfflineFlagView);
			}
		}
	}
}
