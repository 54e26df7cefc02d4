/*
 * Lets the user send an invitation to an email address, optionally prefilled from the launching
 * intent. Tapping send checks that the trimmed text is non-empty and well formed. Only then does
 * it start a background task that submits the address along with the local user's nickname, email
 * and uid. When the task finishes, a success dialog appears unless the screen is already
 * finishing.
 */
package com.renvovan.rainbowchat.logic.sns_friend;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.eva.android.ToolKits;
import com.eva.android.widget.DataLoadableActivity;
import com.eva.android.widget.DataLoadingAsyncTask;
import com.eva.android.widget.alert.AlertDialog;
import com.eva.framework.dto.DataFromServer;
import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.network.http.HttpRestHelper;
import com.renvovan.rainbowchat.utils.IntentFactory;

/**
 * 邀请陌生人加入联系人界面.
 */
public class InviteFriendActivity extends DataLoadableActivity
{
	private EditText editSendToMail = null;
	private TextView btnSend = null;
	
	/**
	 * Address taken from the intent; when it is null the field is left empty.
	 */
	private String sendToMailForInit = null;
	
	@Override
	protected void initDataFromIntent()
	{
		//intent数据校验
		String extraToUserMail = IntentFactory.parseInviteFriendIntent(this.getIntent());
		this.sendToMailForInit = extraToUserMail;
	}
	
	@Override
	protected void initViews(Bundle savedInstanceState)
	{
		this.customeTitleBarResId = R.id.sns_invite_friend_form_titleBar;
		this.setContentView(R.layout.sns_invite_friend_withmail_form);
		
		this.editSendToMail = findViewById(R.id.invite_friend_form_sendToMailEdit);
		this.btnSend = findViewById(R.id.invite_friend_form_sendBtn);

		this.setTitle(R.string.sns_invite_friend_form_title);
		// No data is fetched on create; queryData returns null and refreshToView does nothing.
		this.setLoadDataOnCreate(false);
		
		if(this.sendToMailForInit != null)
			this.editSendToMail.setText(this.sendToMailForInit);
	}
	
	@Override
	protected void initListeners()
	{
		this.btnSend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// Empty or whitespace-only input is flagged on the field and nothing is sent;
				// non-empty text then goes to the format check.
				if(String.valueOf(editSendToMail.getText()).trim().length() <= 0)
				{
					editSendToMail.setError($$(R.string.sns_invite_friend_form_send_mail_hint));
				}
				else if(!ToolKits.isEmail(String.valueOf(editSendToMail.getText()).trim()))
				{
					editSendToMail.setError($$(R.string.sns_invite_friend_form_validate_mail_not_format));
				}
				else
				{
					// A new task instance is created per click; the address is not captured here
					// but read from the field again in doInBackground.
					new SendInviteMail().execute();
				}
			}
		});
	}
	
	@Override
	protected DataFromServer queryData(String... params)
	{
		return null;
	}
	
	@Override
	protected void refreshToView(Object dateToView)
	{
		// 本界面无需加载数据
	}
	
	private class SendInviteMail extends DataLoadingAsyncTask<String, Integer, DataFromServer>
	{
		public SendInviteMail()
		{
			super(InviteFriendActivity.this
				, InviteFriendActivity.this.$$(R.string.general_loading));
		}

		@Override
		protected DataFromServer doInBackground(String... parems)
		{
			// Reads the field on the worker thread and trims it the same way as during validation;
			// the local user info supplies the sender's nickname, mail and uid.
			return HttpRestHelper.submitInviteFriendToServer(
					String.valueOf(editSendToMail.getText()).trim()
					, MyApplication.getInstance(InviteFriendActivity.this).getIMClientManager().getLocalUserInfo().getNickname()
					, MyApplication.getInstance(InviteFriendActivity.this).getIMClientManager().getLocalUserInfo().getUser_mail()
					, MyApplication.getInstance(InviteFriendActivity.this).getIMClientManager().getLocalUserInfo().getUser_uid());
		}

		@Override
		protected void onPostExecuteImpl(Object result)
		{
			// Skips the dialog when the activity is finishing, since its window can no longer show
			// one.
			if (InviteFriendActivity.this != null &&(!InviteFriendActivity.this.isFinishing()))
			{
				new AlertDialog.Builder(InviteFriendActivity.this)
					.setTitle(R.string.general_tip)
					.setMessage(R.string.sns_invite_friend_form_send_invite_success_message)
					.setNegativeButton(R.string.general_ok, null)
					.show();
			}
		}
	}
}
