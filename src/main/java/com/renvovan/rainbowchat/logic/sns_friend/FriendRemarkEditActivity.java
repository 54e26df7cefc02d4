/*
 * Lets the user edit the remark, mobile number and extra description stored for one friend. The
 * friend uid comes from the intent and the entry is read from the local friends list cache, not
 * the server, so queryData returns nothing and load-on-create is turned off. Every text change
 * re-runs contentHasChanged to enable the save button only when some trimmed input differs from
 * the cached value. Saving runs DataAsyncTask, which submits the three fields; on a "1" reply it
 * writes them into the cached entry, passes the new display name to the alarms provider and a
 * broadcast, and closes with RESULT_OK.
 */
package com.renvovan.rainbowchat.logic.sns_friend;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.eva.android.widget.DataLoadableActivity;
import com.eva.android.widget.DataLoadingAsyncTask2;
import com.eva.android.widget.WidgetUtils;
import com.eva.epc.common.util.CommonUtils;
import com.eva.framework.dto.DataFromServer;
import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.cache.AlarmsProvider;
import com.renvovan.rainbowchat.http.logic.dto.RosterElementEntity;
import com.renvovan.rainbowchat.logic.sns_group.GroupMemberActivity;
import com.renvovan.rainbowchat.network.http.HttpRestHelper;
import com.renvovan.rainbowchat.utils.BroadcastToolKits;
import com.renvovan.rainbowchat.utils.IntentFactory;
import com.renvovan.rainbowchat.utils.ToolKits;

/**
 * 好友备注设置界面。
 */
public class FriendRemarkEditActivity extends DataLoadableActivity
{
	private static final String TAG = FriendReqProcessActivity.class.getSimpleName();

	// 标题栏：“保存”按钮
	private Button btnOK = null;
	// 备注、手机号、更多描述输入框
	private EditText editRemark = null;
	private EditText editMobileNum = null;
	private EditText editMoreDesc = null;

	// 输入框的字数提示计数View
	private TextView viewRemarkLengthCount= null;
	private TextView viewMobileNumLengthCount = null;
	private TextView viewMoreDescLengthCount = null;

	// 本界面传进来的参数
	private String friendUidForInit = null;
	// 本界面即将编辑的好友信息数据
	private RosterElementEntity friendInfo = null;


	@Override
	protected void initDataFromIntent()
	{
		// Only the first element of the parsed intent list is used, as the uid of the friend being
		// edited.
		this.friendUidForInit = (String)IntentFactory.parseFriendRemarkEditIntent(this.getIntent()).get(0);
	}
	
    @Override
	protected void initViews(Bundle savedInstanceState)
	{
		super.customeTitleBarResId = R.id.sns_friend_remark_edit_form_titleBar;
		
		this.setContentView(R.layout.sns_friend_remark_edit_form);

		// 输入框
		this.editRemark= ((EditText) findViewById(R.id.sns_friend_remark_edit_form_remarkView));
		this.editMobileNum = ((EditText) findViewById(R.id.sns_friend_remark_edit_form_mobileNumView));
		this.editMoreDesc = ((EditText) findViewById(R.id.sns_friend_remark_edit_form_moreDescView));
		// length  counter
		this.viewRemarkLengthCount = ((TextView) findViewById(R.id.sns_friend_remark_edit_form_remarkLengthCountView));
		this.viewMobileNumLengthCount = ((TextView) findViewById(R.id.sns_friend_remark_edit_form_mobileNumLengthCountView));
		this.viewMoreDescLengthCount = ((TextView) findViewById(R.id.sns_friend_remark_edit_form_moreDescLengthCountView));

    	this.btnOK = this.getCustomeTitleBar().getRightGeneralButton();
		GroupMemberActivity.setTextButtonStyleForTitle(this, this.btnOK);
		// Passing false goes through _resetOkButton, so the button starts disabled and labelled
		// with the save text until an edit is made.
		this._setOkButtonEnable(false);

    	// 设置标题栏
    	this.setTitle(R.string.sns_friend_remark_edit_title);

		// 本界面的数据直接取自本地缓存，创建时无需加载数据
		this.setLoadDataOnCreate(false);

		// 根据参数从本地缓存中取出即将编辑的好友信息
		if(this.friendUidForInit != null)
			this.friendInfo = MyApplication.getInstance2().getIMClientManager().getFriendsListProvider().getFriendInfoByUid(this.friendUidForInit);
		// 缓存里的数据对象如果不存在就给出错误提示并关闭本界面
		if(this.friendInfo == null)
		{
			// Reached both when no uid was passed and when the cache has no entry for it.
			Log.w(TAG, "this.friendInfo == null！");
			WidgetUtils.showWithDialog(this, $$(R.string.general_prompt), $$(R.string.sns_friend_remark_edit_hint_for_invalide_data));
			// finish does not return from this method, so the refreshToView call below still runs;
			// with a null friendInfo it takes its warning branch.
			finish();
		}

		// 将friendInfo的数据呈现到视图上
		this.refreshToView(this.friendInfo);
	}
	
    @Override
	protected void initListeners()
	{
		// 标题栏确定按钮的事件处理
		this.btnOK.setOnClickListener((view)-> {
			// A new task is created per click; doInBackground reads the inputs when it runs, so it
			// submits what is on screen at that moment.
			new DataAsyncTask().execute();
		});

		// 监听输入框中文本的变化（监听手动输入、复制、回删等操作）
		TextWatcher tw = new TextWatcher()
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				FriendRemarkEditActivity.this.setOkButtonForChanged();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			@Override
			public void afterTextChanged(Editable s)
			{
			}
		};
		// One watcher is shared by all three inputs; any typed, pasted or deleted text
		// re-evaluates the save button, so undoing an edit disables it again.
		this.editRemark.addTextChangedListener(tw);
		this.editMobileNum.addTextChangedListener(tw);
		this.editMoreDesc.addTextChangedListener(tw);
		// 增加输入框字数统计和限制
		WidgetUtils.setTextLengthCounter(this.editRemark, this.viewRemarkLengthCount);
		WidgetUtils.setTextLengthCounter(this.editMobileNum, this.viewMobileNumLengthCount);
		WidgetUtils.setTextLengthCounter(this.editMoreDesc, this.viewMoreDescLengthCount);
	}
	
	@Override
	protected DataFromServer queryData(String... params)
	{
		// Nothing to fetch: the data comes from the local cache in initViews, and saving goes
		// through DataAsyncTask instead.
		return null;
	}

	@Override
	protected void refreshToView(Object dataToView)
	{
		// Anything other than a friend entry, including null, leaves the inputs as they are and
		// shows a warning toast naming the value.
		if (dataToView != null && dataToView instanceof RosterElementEntity)
		{
			RosterElementEntity friendInfo = (RosterElementEntity)dataToView;

			this.editRemark.setText(friendInfo.getFriendRemark());
			this.editMobileNum.setText(friendInfo.getFriendMobileNum());
			this.editMoreDesc.setText(friendInfo.getFriendMoreDesc());
		}
		else
		{
			Log.w(TAG, "dateToView="+dataToView);
			WidgetUtils.showToast(this, "dateToView=" + dataToView, WidgetUtils.ToastType.WARN);
		}

		// 文本框内容设置后，将光标移到最后，同时获得输入焦点
		if(this.editRemark.getText() != null)
			this.editRemark.setSelection(this.editRemark.getText().length());
		// Focus goes to the remark input after its cursor was moved to the end of the text, so
		// typing appends to the existing remark.
		this.editRemark.requestFocus();
	}

	/**
	 * 检测输入框的内容是否有变更了.
	 */
	private boolean contentHasChanged()
	{
		// Without a cached entry nothing can be compared, so the save button stays disabled.
		if(this.friendInfo == null)
			return false;

		String newRemarkText = this.editRemark.getText().toString().trim();
		String newMobileNumText = this.editMobileNum.getText().toString().trim();
		String newMoreDescText = this.editMoreDesc.getText().toString().trim();

		// 注意：下面的逻辑只要有一个if为true时，整个if条件就为true哦
		String oldRemark = this.friendInfo.getFriendRemark();
		// A field counts as changed if a stored value differs from the trimmed input, or if
		// nothing is stored and the input is non-empty. Example: stored null with empty input is
		// unchanged; stored "Tom" with input " Tom " trims to "Tom" and is unchanged; a stored
		// "Tom " is not trimmed, so input "Tom" counts as changed.
		boolean isChanged0 = (oldRemark != null && !oldRemark.equals(newRemarkText))
				|| (oldRemark == null && !CommonUtils.isStringEmpty(newRemarkText));
		String oldMobileNum = this.friendInfo.getFriendMobileNum();
		boolean isChanged1 = (oldMobileNum != null && !oldMobileNum.equals(newMobileNumText))
				|| (oldMobileNum == null && !CommonUtils.isStringEmpty(newMobileNumText));
		String oldMoreDesc = this.friendInfo.getFriendMoreDesc();
		boolean isChanged2 = (oldMoreDesc != null && !oldMoreDesc.equals(newMoreDescText))
				|| (oldMoreDesc == null && !CommonUtils.isStringEmpty(newMoreDescText));

		return isChanged0 || isChanged1 || isChanged2;
	}

	/**
	 * Ok按钮重置状态（禁用&文本显示为“保存”）。
	 */
	private void _resetOkButton()
	{
		GroupMemberActivity.setTextButtonEnableForTitle(this, this.btnOK, false);
		this.btnOK.setText(this.$$(R.string.general_save));
	}

	/**
	 * 设置Ok按钮的可用状态。
	 *
	 * @param enable true表示可用，否则不可用
	 */
	private void _setOkButtonEnable(boolean enable)
	{
		if(enable)
			GroupMemberActivity.setTextButtonEnableForTitle(this, this.btnOK, true);
		else
			this._resetOkButton();
	}

	/**
	 * 根据输入框内容是否有变更设置OK按钮的可用状态。
	 */
	private void setOkButtonForChanged()
	{
		this._setOkButtonEnable(this.contentHasChanged());
	}

	/**
	 * 提交好友备注修改的AsyncTask.
	 */
	private class DataAsyncTask extends DataLoadingAsyncTask2<Object, Integer, DataFromServer>
	{
		public DataAsyncTask()
		{
			super(FriendRemarkEditActivity.this, FriendRemarkEditActivity.this.$$(R.string.general_submitting));
		}

		@Override
		protected DataFromServer doInBackground(Object... params)
		{
			RosterElementEntity localUserInfo = MyApplication.getInstance2().getIMClientManager().getLocalUserInfo();
			if(localUserInfo == null)
			{
				// Without a local user there is no uid to submit with, so no request is made and a
				// default failed result is returned.
				ToolKits.fetalErrorAlert(this.context);
				return DataFromServer.createDefaultFailed();
			}

			// Inputs are trimmed the same way contentHasChanged trims them, so what is sent
			// matches what was compared.
			String newRemarkText = FriendRemarkEditActivity.this.editRemark.getText().toString().trim();
			String newMobileNumText = FriendRemarkEditActivity.this.editMobileNum.getText().toString().trim();
			String newMoreDescText = FriendRemarkEditActivity.this.editMoreDesc.getText().toString().trim();

			// 提交好友备注修改的http请求
			return HttpRestHelper.submitRosterRemarkModifiyToServer(newRemarkText, newMobileNumText, newMoreDescText
					, localUserInfo.getUser_uid(), friendUidForInit);
		}

		@Override
		protected void onPostExecuteImpl(Object result)
		{
			// The result is cast to String and only exactly "1" means success; null or any other
			// value shows the failure toast and keeps the screen open.
			boolean updateSucess = "1".equals((String) result);
			if(updateSucess)
			{
				WidgetUtils.showToast(FriendRemarkEditActivity.this, FriendRemarkEditActivity.this.$$(R.string.general_update_successfully), WidgetUtils.ToastType.OK);

				// 如果修改信息成功了，把本地相关数据一同更新
				FriendRemarkEditActivity.this.friendInfo.setFriendRemark(FriendRemarkEditActivity.this.editRemark.getText().toString().trim());
				FriendRemarkEditActivity.this.friendInfo.setFriendMobileNum(FriendRemarkEditActivity.this.editMobileNum.getText().toString().trim());
				FriendRemarkEditActivity.this.friendInfo.setFriendMoreDesc(FriendRemarkEditActivity.this.editMoreDesc.getText().toString().trim());
				// 更新成功后要更新对应cache中的昵称
				AlarmsProvider ap = MyApplication.getInstance2().getIMClientManager().getAlarmsProvider();
				if(ap != null)
				{
					// Passes the friend uid and the display name to the alarms provider; skipped
					// when the provider is null.
					ap.updateAlarmTitle(4, friendInfo.getUser_uid(), friendInfo.getNickNameWithRemark(), true);
				}
				// 广播通知：好友的备注（显示名有变化）
				BroadcastToolKits.friendRemarkChanged_SEND(MyApplication.getInstance2(), friendInfo.getUser_uid(), friendInfo.getNickNameWithRemark());

				// RESULT_OK tells the screen that opened this one that the remark was saved.
				FriendRemarkEditActivity.this.setResult(RESULT_OK);
				// 关闭本界面
				FriendRemarkEditActivity.this.finish();
			}
			else
			{
				WidgetUtils.showToast(FriendRemarkEditActivity.this, FriendRemarkEditActivity.this.$$(R.string.general_update_fail), WidgetUtils.ToastType.ERROR);
			}
		}
	}
}
