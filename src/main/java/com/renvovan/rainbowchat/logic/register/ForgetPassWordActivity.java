/*
 * Lets the user enter an email address to request a password reset. initViews binds the title bar
 * id and views, and initListeners checks the address when Next is clicked. If it passes,
 * SendInviteMail submits the trimmed address to the server in the background and then shows a tip
 * dialog whose OK button closes the screen. queryData and refreshToView are empty because this
 * screen loads nothing.
 */
package com.renvovan.rainbowchat.logic.register;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.eva.android.ToolKits;
import com.eva.android.widget.DataLoadableActivity;
import com.eva.android.widget.DataLoadingAsyncTask;
import com.eva.android.widget.alert.AlertDialog;
import com.eva.framework.dto.DataFromServer;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.network.http.HttpRestHelper;

/**
 * 忘记密码功能界面。
 */
public class ForgetPassWordActivity extends DataLoadableActivity
{
	private EditText emailEditText = null;
	private Button nextButton = null;

	@Override
	protected void initViews(Bundle savedInstanceState)
	{
		// The title bar id and content view are set before super.initViews, which is called at the
		// end of this method.
		this.customeTitleBarResId = R.id.forget_password_title_bar;
		setContentView(R.layout.forget_password);
		this.emailEditText = findViewById(R.id.forget_password_edit_text);
		this.nextButton = findViewById(R.id.forget_password_next_btn);

		// 设置标题栏文字
		this.setTitle(R.string.forget_password_title);
		super.initViews(savedInstanceState);
	}

	@Override
	protected void initListeners() 
	{
		this.nextButton.setOnClickListener(new android.view.View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Checks that the trimmed field is non-empty, then that it is a valid email per
				// ToolKits.isEmail. Either failure sets an error on the field and sends no
				// request.
				if(String.valueOf(emailEditText.getText()).trim().length() <= 0)
					emailEditText.setError($$(R.string.forget_password_mail_address));
				else if(!ToolKits.isEmail(String.valueOf(emailEditText.getText()).trim()))
					emailEditText.setError($$(R.string.forget_password_mail_address_invalid));
				else
				{
					(new SendInviteMail()).execute();
				}
			}
		});
	}

	@Override
	protected void refreshToView(Object dateToView) {

	}

	@Override
	protected DataFromServer queryData(String... params)
	{
		return null;
	}
	
	/**
	 * 异步提交“忘记密码”请求。
	 */
	private class SendInviteMail extends DataLoadingAsyncTask<String, Integer, DataFromServer> 
	{
		public SendInviteMail()
		{
			super(ForgetPassWordActivity.this, $$(R.string.general_send));
		}

		@Override
		protected DataFromServer doInBackground(String... parems)
		{
			// The field is read again when the task runs and trimmed the same way as in the click
			// check.
			return HttpRestHelper.submitForgotPasswordToServer(String.valueOf(emailEditText.getText()).trim());
		}

		@Override
		protected void onPostExecuteImpl(Object result)
		{
			// The same tip dialog is shown for any returned value, because the result is not
			// inspected here.
			new AlertDialog.Builder(ForgetPassWordActivity.this).setTitle(R.string.general_tip)
			.setMessage(R.string.forget_password_send_request_message)
			.setNegativeButton(R.string.general_ok, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					// 关闭界面，返回前一个界面
					ForgetPassWordActivity.this.finish();
				}
			}).show();
		}
	}
}
