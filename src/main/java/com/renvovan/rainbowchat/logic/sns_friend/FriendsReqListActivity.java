/*
 * Lists pending add-friend requests fetched from the server and keeps the request summary and
 * unread counters in step with what the user has seen. queryData returns a JSON string, and
 * refreshToView parses it into rows. Each row is marked unread when it is newer than the last
 * stored read timestamp, and the first row's time is then saved as the new read mark. Tapping a
 * row opens FriendReqProcessActivity for a result; an OK result removes the processed uid's rows
 * and decrements the counters. An empty list shows a placeholder that opens the invite screen.
 */
package com.renvovan.rainbowchat.logic.sns_friend;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.eva.android.widget.AListAdapter2;
import com.eva.android.widget.DataLoadableActivity;
import com.eva.android.widget.alert.AlertDialog;
import com.eva.epc.common.util.CommonUtils;
import com.eva.framework.dto.DataFromServer;
import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.cache.ImageCacheLoader;
import com.renvovan.rainbowchat.http.logic.dto.RosterElementEntity;
import com.renvovan.rainbowchat.logic.sns_friend.model.FriendsReqItemValue;
import com.renvovan.rainbowchat.network.http.HttpRestHelper;
import com.renvovan.rainbowchat.network.http.async.QueryOfflineFriendsReqAsync;
import com.renvovan.rainbowchat.utils.IntentFactory;
import com.renvovan.rainbowchat.utils.PreferencesToolkits;

import java.util.ArrayList;

/**
 * 加好友请求列表界面.
 */
public class FriendsReqListActivity extends DataLoadableActivity
{
	/** 本类用作本Activity的log tag */
	private static final String TAG = FriendsReqListActivity.class.getSimpleName();

	/**
	 * Pairs the launch of the processing screen with its result in onActivityResult.
	 */
	public static final int REQUEST_CODE_FOR_PROCESS = 1;
	
	private LinearLayout llNoAlarms = null;
	private ListView listView = null;
	private FriendsReqListAdapter listAdapter = null;
	
	@Override
	protected void initViews(Bundle savedInstanceState)
	{
		this.customeTitleBarResId = R.id.main_verification_reminders_list_titleBar;

		this.setContentView(R.layout.sns_friends_req_list_activity);

		this.llNoAlarms = findViewById(R.id.main_verification_reminders_list_noAlarmsLL);
		this.listView = this.findViewById(R.id.main_verification_reminders_list_listView);
		this.listAdapter = new FriendsReqListAdapter(FriendsReqListActivity.this);
		this.listView.setAdapter(listAdapter);

		setTitle(R.string.verification_reminders_title);
	}
	
	@Override
	protected void initListeners()
	{
		this.listView.setOnItemClickListener((adapterView, view, position, l) -> {
			// Rows without user info can't be processed, so they only get a prompt dialog instead
			// of opening the processing screen.
			FriendsReqItemValue amd = listAdapter.getItem(position);
			//把处理结果要操作的数据项传递过去，以便回调时好获知当前操作的是哪条数据
			if(amd.getUserInfo() != null){
				// Launched for a result so the processed uid comes back and the row can be removed
				// without a reload.
				startActivityForResult(IntentFactory.createFriendReqProcessIntent(FriendsReqListActivity.this, amd.getUserInfo()), REQUEST_CODE_FOR_PROCESS);
			}else{
				new AlertDialog.Builder(FriendsReqListActivity.this).setCancelable(false)
						.setTitle($$(R.string.general_prompt))
						.setMessage($$(R.string.verification_reminders_goto_friendinfo_invalid_data))
						.setPositiveButton($$(R.string.general_got_it), null)
						.show();
			}
		});

		// The placeholder is visible only while the list is empty, as toggled in the adapter's
		// notifyDataSetChanged.
		this.llNoAlarms.setOnClickListener(v -> startActivity(IntentFactory.createInviteFriendIntent(FriendsReqListActivity.this)));
	}
	
	@Override
	protected DataFromServer queryData(String... params)
	{
		//查询离线的加好友请求
		return QueryOfflineFriendsReqAsync.queryOfflineBeAddFriendsReq(this);
	}
	
	@Override
	protected void refreshToView(Object dataToView)
	{
		//获得json字符串
		if(dataToView != null)
		{
        	// Null data leaves the list and counters untouched; otherwise the data must be the
        	// JSON string returned by queryData.
        	String json = (String)dataToView;
			ArrayList<RosterElementEntity> srcFriendsReq =  HttpRestHelper.parseGetOfflineAddFriendsReqFromServer(json);
        	// Rows are built in the order the server returned them; an empty parse still reaches
        	// setListData below and empties the list.
        	ArrayList<FriendsReqItemValue> datasToList = new ArrayList<>();
        	
        	// 有离线通知的情况
        	if(srcFriendsReq.size() > 0) {
				// 上次读取到的最新好友请求的时间（也就是本次前您已读取到界面上，嘿嘿）
        		long lastLatestReqTimestamp = PreferencesToolkits.getHasReadLatestFriendReqTimestamp(MyApplication.getInstance2());

        		for (RosterElementEntity ree : srcFriendsReq) {
					// ex10是请求的时间
					long date = CommonUtils.getLongValue(ree.getEx10());
					String content = ree.getEx1();
					if (CommonUtils.isStringEmpty(content, true)) {
						content = $$(R.string.verification_reminders_list_item_content);
					}
					// Example: with a stored read timestamp of 1000, a request whose ex10 parses
					// to 1500 is unread and one at 900 is read.
					boolean unread = date > lastLatestReqTimestamp;

					FriendsReqItemValue value = null;

					datasToList.add(value = new FriendsReqItemValue(content, date, unread, ree));
				}

				// 将最新一条请求汇总显示到“加好友申请”提要中
				RosterElementEntity latestRee = srcFriendsReq.get(0);
				// The first parsed element is treated as the latest request. Its time becomes the
				// summary time and the new stored read timestamp, so on the next load no row at or
				// before it counts as unread. The summary alarm and the friend-request unread
				// count are both set from unreadTotlaCount, which is 0 here.
				long reqTime = CommonUtils.getLongValue(latestRee.getEx10());
				// 未读总数合计
				int unreadTotlaCount = 0;


				// 冻结最新条（合计）提要并持久化
				MyApplication.getInstance(this).getIMClientManager().getAlarmsProvider()
						.addAddFriendReqMergeAlarm(latestRee.getUser_uid(), latestRee.getNickname(), reqTime, unreadTotlaCount, true, false);
				// 冻结好友申请栏未读数
				MyApplication.getInstance(this).getIMClientManager().getFriendsReqProvider()
						.setUnreadCount(unreadTotlaCount, true);
				// 持久化最新好友请求标志
				PreferencesToolkits.setHasReadLatestFriendReqTimestamp(this, reqTime);
			}
        	else // 不存在离线通知的情况
        	{
				// 清空“加好友申请”栏中的显示内容，既设置为空白，就像没有离线消息一样（注：此处只需重置【未读数】显示为0即可，并不需要
				// 数据库中对应的提要也清空掉）
				MyApplication.getInstance(this).getIMClientManager().getAlarmsProvider().resetAddFriendReqAlarmFlagNum();
				// 清空未读数
				MyApplication.getInstance(this).getIMClientManager().getFriendsReqProvider().clearUnreadCount(true);
			}
			
			// Runs in both branches, so the adapter always holds exactly the freshly parsed rows.
			listAdapter.setListData(datasToList);
        }
	}

	/**
	 * Adapter for request rows; besides drawing rows, it switches between the list and the empty
	 * placeholder whenever it is notified of a change.
	 */
	private class FriendsReqListAdapter extends AListAdapter2<FriendsReqItemValue> {
		
		public FriendsReqListAdapter(Activity context){
			super(context, R.layout.sns_friends_req_list_item);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// 标志是不是一定需要创建布局
			boolean needCreateItem = (convertView == null);
			FriendsReqItemValue rowData = getListData().get(position);

			// Inflates only when no recycled view is given; every lookup and setter below runs for
			// each row, so a reused view has all its fields reset.
			if(needCreateItem) {
				convertView = layoutInflater.inflate(itemResId, null);
			}

			TextView viewTitle = convertView.findViewById(R.id.main_verification_reminders_list_item_titleView);
			TextView viewMsgContent = convertView.findViewById(R.id.main_verification_reminders_list_item_msgView);
			TextView viewDate = convertView.findViewById(R.id.main_verification_reminders_list_item_dateView);
			ImageView viewAvatar = convertView.findViewById(R.id.main_verification_reminders_list_item_iconView);
			ImageView viewArrowIco = convertView.findViewById(R.id.multi_chatting_list_view_arrowIco);
			Button btnAgree = convertView.findViewById(R.id.multi_chatting_list_view_agreeBtn);

			// 请求者昵称
			viewTitle.setText(rowData.getUserInfo().getNickname());
			// 请求内容
			viewMsgContent.setText(rowData.getContent());
			// 请求时间
			viewDate.setText(rowData.getDateHuman());

			// 设置格式
			if(rowData.isUnread()){
				// Unread rows show the agree button and hide the arrow and date; read rows show
				// the reverse.
				btnAgree.setVisibility(View.VISIBLE);
				viewArrowIco.setVisibility(View.GONE);
				viewDate.setVisibility(View.GONE);
			}
			else {
				btnAgree.setVisibility(View.GONE);
				viewArrowIco.setVisibility(View.VISIBLE);
				viewDate.setVisibility(View.VISIBLE);
			}

			// 解决重用问题
			Glide.with((Context) context).clear(viewAvatar);
			// 先还原为默认头像，防止显示被重用的旧头像
			viewAvatar.setImageResource(R.drawable.default_avatar_yuan_50_3x);

			// 加载请求者的头像
			String uidForAvatar = null;
			String fileNameForAvatar = null;
			// Without user info both values stay null, and the empty-name check below then skips
			// loading, so the default avatar set above remains.
			if(rowData.getUserInfo() != null) {
				fileNameForAvatar = rowData.getUserInfo().getUserAvatarFileName();
				uidForAvatar = rowData.getUserInfo().getUser_uid();
			}

			if(!CommonUtils.isStringEmpty(fileNameForAvatar))
			{
				ImageCacheLoader.loadAvatarImgWithGlide(context
						, uidForAvatar
						, fileNameForAvatar
						, viewAvatar
						, 25
						, R.drawable.default_avatar_yuan_50_3x, false, false);
			}

			return convertView;
		}

		@Override
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();

			// Runs after each data change so the placeholder and list visibility always match the
			// item count, including after rows are removed.
			if(getCount() <= 0){
				FriendsReqListActivity.this.llNoAlarms.setVisibility(View.VISIBLE);
				FriendsReqListActivity.this.listView.setVisibility(View.GONE);
			}else{
				FriendsReqListActivity.this.llNoAlarms.setVisibility(View.GONE);
				FriendsReqListActivity.this.listView.setVisibility(View.VISIBLE);
			}

		}
	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		// Handles only results from the processing screen that ended with RESULT_OK;
		// FriendReqProcessActivity sets that result together with the uid extra.
		if(requestCode == REQUEST_CODE_FOR_PROCESS && resultCode == RESULT_OK)	{
			//取出回调结果中的处理用户好友标识UID
			String prodessedUid = data.getStringExtra(FriendReqProcessActivity.RESULT_EXTRA_IDENT_PROCESSED_UID);
			//从列表中查找哪一项是需要被操作的
			clearAddFriendReqItems(prodessedUid);
		}
	}
	
	/**
	 * 从界面上清除指定好友的好友请求数据行，并同步减少相应的未读数。
	 * @param processedAddFriendUid 本次需要被清除的请求好友的uid
	 */
	private void clearAddFriendReqItems(String processedAddFriendUid)
	{
		// 将本次处理后的条项从列表中清除
		for(int i = listAdapter.getListData().size() - 1; i >= 0; i--)	{
			// Iterating from the end means removing index i does not shift rows still to be
			// visited. Every row carrying the processed uid is removed, and each removal lowers
			// both the summary alarm count and the friend-request unread count by one.
			FriendsReqItemValue amd = listAdapter.getListData().get(i);
			// 如果该好友请求项正是被处理的对象
			if(amd.getUserInfo() != null && amd.getUserInfo().getUser_uid().equals(processedAddFriendUid)) {
				// 将请求数据移除掉
				listAdapter.removeItem(i);
				// 加好友请求提要的未读数-1
				MyApplication.getInstance(this).getIMClientManager()
						.getAlarmsProvider()
						.accumulateFlagNum(1, null, -1);
				// 好友申请栏未读数也要-1
				MyApplication.getInstance2().getIMClientManager().getFriendsReqProvider().addUnreadCount(-1, true);
			}
		}
	}
}
