/*
 * Shows one incoming add-friend request and lets the local user agree to it or reject it. The
 * requester's entity comes from the launching intent. It fills the nickname, uid and note views,
 * and both button handlers reuse it to build the command body they send in the background. When
 * either send succeeds, the requester's uid goes into the result intent and the screen finishes,
 * so the list that launched it can drop that row. A failed send leaves the screen open with a
 * warning toast, and tapping the info block opens the requester's profile.
 */
package com.renvovan.rainbowchat.logic.sns_friend;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.eva.android.NewAsyncTask;
import com.eva.android.widget.DataLoadableActivity;
import com.eva.android.widget.WidgetUtils;
import com.eva.android.widget.alert.AlertDialog;
import com.eva.epc.common.util.CommonUtils;
import com.eva.framework.dto.DataFromServer;
import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.cache.ImageCacheLoader;
import com.renvovan.rainbowchat.http.logic.dto.RosterElementEntity;
import com.renvovan.rainbowchat.im.dto.CMDBody4ProcessFriendRequest;
import com.renvovan.rainbowchat.logic.chat_friend.utils.MessageHelper;
import com.renvovan.rainbowchat.network.http.async.QueryFriendInfo;
import com.renvovan.rainbowchat.utils.IntentFactory;

import java.text.MessageFormat;

/**
 * 加好友申请详情界面.
 */
public class FriendReqProcessActivity extends DataLoadableActivity
{
	/** 本类用作本Activity的log tag */
	private static String TAG = FriendReqProcessActivity.class.getSimpleName();
	
	/**
	 * Result-extra key under which setResultImpl returns the processed requester's uid;
	 * FriendsReqListActivity reads the same key in onActivityResult.
	 */
	public final static String RESULT_EXTRA_IDENT_PROCESSED_UID = "__friendInfoForInit__";//用于接收处理结果时使用

	private TextView viewNickname = null;
	private TextView viewUid = null;
	private TextView viewBz = null;
	private ImageView viewFace = null;

	private Button btnAgree = null;
	private Button btnReject = null;

	private LinearLayout friendInfoLL = null;

	/**
	 * Requester entity taken from the intent; initViews, refreshToView and both click handlers
	 * dereference it, so it must be set before any of them run.
	 */
	private RosterElementEntity friendInfoForInit = null;

	/**
	 * Takes element 0 of the parsed intent payload and casts it, so the intent must carry a
	 * RosterElementEntity at index 0.
	 */
	@Override
	protected void initDataFromIntent()
	{
		//intent数据校验
		this.friendInfoForInit = (RosterElementEntity)IntentFactory.parseFriendReqProcessIntent(this.getIntent()).get(0);
	}

	@Override
	protected void initViews(Bundle savedInstanceState)
	{
		this.customeTitleBarResId = R.id.sns_friend_request_process_form_titleBar;
		this.setContentView(R.layout.sns_friend_request_process_form);

		this.viewNickname = findViewById(R.id.sns_friend_request_process_form_nicknameView);
		this.viewUid = findViewById(R.id.sns_friend_request_process_form_uidAndMailView);
		this.viewBz = findViewById(R.id.sns_friend_request_process_form_bzView);

		this.btnAgree = findViewById(R.id.sns_friend_request_process_form_agreeBtn);
		this.btnReject = findViewById(R.id.sns_friend_request_process_form_rejectBtn);

		this.viewFace = findViewById(R.id.sns_friend_request_process_form_faceView);

		this.friendInfoLL = findViewById(R.id.sns_friend_request_person_info_LL);

		this.setTitle(R.string.sns_friend_request_process_form_title);
		// Nothing is fetched on create; queryData returns null and the views are filled directly
		// from the intent data below.
		this.setLoadDataOnCreate(false);

		//显示好友数据
		refreshToView(this.friendInfoForInit);
		
		// the logic to load user's avatar image.
		ImageCacheLoader.loadAvatarImgWithGlide(this
				, this.friendInfoForInit.getUser_uid()
				, this.friendInfoForInit.getUserAvatarFileName()
				, this.viewFace
				, 30
				, R.drawable.default_avatar_yuan_60_3x
				, true
				, true);
	}
	
	/**
	 * Builds the body used by both agree and reject from the local user's uid and nickname plus
	 * the requester's uid; it is called inside doInBackground, so the local user info is read at
	 * send time.
	 */
	private CMDBody4ProcessFriendRequest getProcessFriendRequestMeta()
	{
		RosterElementEntity local = MyApplication.getInstance(this).getIMClientManager().getLocalUserInfo();
		CMDBody4ProcessFriendRequest pfrm = new CMDBody4ProcessFriendRequest();
		pfrm.setLocalUserUid(local.getUser_uid());
		pfrm.setSrcUserUid(this.friendInfoForInit.getUser_uid());
		pfrm.setLocalUserNickName(local.getNickname());
		return pfrm;
	}

	@Override
	protected void initListeners()
	{
		this.btnAgree.setOnClickListener(v -> {
			//好友数量的限制
			RosterElementEntity local = MyApplication.getInstance(FriendReqProcessActivity.this).getIMClientManager().getLocalUserInfo();
			// With no local user info the limit is read from the string "1", so it allows a single
			// friend.
			int maxFriend = CommonUtils.getIntValue(local == null?"1":local.getMaxFriend(),1);

			// A requester already in the roster only raises an informational toast; this branch
			// has no return, so the agreement is still sent below.
			if(MyApplication.getInstance(this).getIMClientManager().getFriendsListProvider()
					.isUserInRoster(FriendReqProcessActivity.this.friendInfoForInit.getUser_uid()))
			{
				WidgetUtils.showToastLong(FriendReqProcessActivity.this,
						MessageFormat.format($$(R.string.sns_friend_request_process_form_tip),FriendReqProcessActivity.this.friendInfoForInit.getNickname()),WidgetUtils.ToastType.INFO);
			}else if(MyApplication.getInstance(this).getIMClientManager().getFriendsListProvider().size() >= maxFriend){
				new AlertDialog.Builder(FriendReqProcessActivity.this).setTitle(MessageFormat.format($$(R.string.sns_friend_request_process_form_only_one_friend_tip), maxFriend))
						.setMessage(MessageFormat.format($$(R.string.sns_friend_request_process_form_only_one_friend_message),maxFriend))
						.setPositiveButton(R.string.general_ok, null)
						.show();
				return;
			}

			new NewAsyncTask<Object, Integer, Integer>(){
				@Override
				protected Integer doInBackground(Object... params){
					return MessageHelper.sendProcessAdd$Friend$Req_B$To$Server_AGREEMessage(FriendReqProcessActivity.this, getProcessFriendRequestMeta());
				}
				@Override
				protected void onPostExecute(Integer returnValue){
					// A return of 0 from the send is treated as success; any other value keeps the
					// screen open so the user can try again.
					if(returnValue == 0) {
						setResultImpl();// 设置内容，以便于返回调用者界面时作数据处理
						FriendReqProcessActivity.this.finish();
					}
					else{
						WidgetUtils.showToast(FriendReqProcessActivity.this
								, $$(R.string.sns_friend_request_process_form_send_request_failure_tip)
								, WidgetUtils.ToastType.WARN);
					}
				}
			}.execute();

		});

		// Unlike agree, reject has no friend-limit check; the roster test only adds a toast, and
		// the rejection is always sent.
		this.btnReject.setOnClickListener(v -> {

			// 友情提示：聊友列表中已存在加拒绝请求拒绝的好友
			if(MyApplication.getInstance(FriendReqProcessActivity.this).getIMClientManager().getFriendsListProvider()
					.isUserInRoster2(FriendReqProcessActivity.this.friendInfoForInit.getUser_uid())) {
				WidgetUtils.showToastLong(FriendReqProcessActivity.this, MessageFormat.format($$(R.string.sns_friend_request_process_form_tip), FriendReqProcessActivity.this.friendInfoForInit.getNickname()), WidgetUtils.ToastType.INFO);
			}

			// 无论是聊友列表中是否存在，都向聊友拒绝此加好友请求
			new NewAsyncTask<Object, Integer, Integer>() {
				@Override
				protected Integer doInBackground(Object... params) {
					return MessageHelper.sendProcessAdd$Friend$Req_B$To$Server_REJECTMessage(FriendReqProcessActivity.this, getProcessFriendRequestMeta());
				}

				@Override
				protected void onPostExecute(Integer returnValue) {
					// On success the toast names the requester by nickname and uid, then the
					// result is set before the screen closes.
					if (returnValue == 0) {

						WidgetUtils.showToast(FriendReqProcessActivity.this,
								MessageFormat.format($$(R.string.sns_friend_request_process_form_refuse_friend_request), FriendReqProcessActivity.this.friendInfoForInit.getNickname(), FriendReqProcessActivity.this.friendInfoForInit.getUser_uid())
								, WidgetUtils.ToastType.OK);

						setResultImpl(); // 设置内容，以便于返回调用者界面时作数据处理
						FriendReqProcessActivity.this.finish();
					} else {
						WidgetUtils.showToast(FriendReqProcessActivity.this,
								MessageFormat.format($$(R.string.sns_friend_request_process_form_refuse_friend_request_failure), FriendReqProcessActivity.this.friendInfoForInit.getNickname(), FriendReqProcessActivity.this.friendInfoForInit.getUser_uid())
								, WidgetUtils.ToastType.WARN);
					}
				}
			}.execute();
		});

		// 查看请求好友的信息
		friendInfoLL.setOnClickListener(v -> QueryFriendInfo.gotoWatchUserInfo(self(), FriendReqProcessActivity.this.friendInfoForInit.getUser_uid(), null));
	}


	/**
	 * 回调时需要操作的数据要设置进来（也就是告诉调用者：哪条数据处理了哪个结果）
	 */
	private void setResultImpl()
	{
		//回调结果数据
		Intent intent = new Intent();
		// FriendsReqListActivity matches this uid to remove every row for the requester and
		// decrement its unread counters.
		intent.putExtra(RESULT_EXTRA_IDENT_PROCESSED_UID, this.friendInfoForInit.getUser_uid());
		// The list handles the result only for RESULT_OK, so this code is what makes it read the
		// uid extra.
		setResult(RESULT_OK, intent);
	}

	@Override
	protected DataFromServer queryData(String... params)
	{
		return null;
	}

	@Override
	protected void refreshToView(Object dateToView)
	{
		// Anything other than a non-null RosterElementEntity is logged and shown as a warning
		// toast, and the views are left unchanged.
		if(dateToView != null && dateToView instanceof RosterElementEntity) {
			RosterElementEntity friendInfo = (RosterElementEntity) dateToView;
			
				this.viewNickname.setText(friendInfo.getNickname());
				this.viewUid.setText(friendInfo.getUser_uid());

			// The note text comes from ex1 of the intent entity; when ex1 is null or empty the
			// note view keeps its current text.
			if(this.friendInfoForInit.getEx1() != null && !CommonUtils.isStringEmpty(String.valueOf(this.friendInfoForInit.getEx1()))){
				this.viewBz.setText(String.valueOf(this.friendInfoForInit.getEx1()));
			}
		}
		else {
			Log.w(TAG, "dateToView=" + dateToView);
			WidgetUtils.showToast(this, "dateToView=" + dateToView, WidgetUtils.ToastType.WARN);
		}
	}
}
