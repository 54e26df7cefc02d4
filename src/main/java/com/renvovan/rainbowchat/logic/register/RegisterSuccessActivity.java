/*
 * Shows the uid and username of a newly registered account, taken from the launching intent in
 * initDataFromIntent. initViews fills the labels only when that data was parsed. The Login button
 * sets RESULT_OK with a login intent carrying the username and password, then finishes.
 * RegisterActivity passes this result on to its own caller.
 */
package com.renvovan.rainbowchat.logic.register;

import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import com.eva.android.widget.ActivityRoot;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.http.logic.dto.UsernameRegistration;
import com.renvovan.rainbowchat.utils.IntentFactory;

/**
 * 用户注册成功后的提示界面.
 */
public class RegisterSuccessActivity extends ActivityRoot
{
	private UsernameRegistration u = null;
	/** 注册成功后的uid显示文本框*/
	private TextView uidTextView = null;
	/** 注册成功后的username显示文本框*/
	private TextView usernameTextView = null;
	/** “登录”按钮*/
	private Button goButton = null;

	@Override
	protected void initDataFromIntent()
	{
		// The intent data may parse to null, so initViews guards the label filling.
		u = IntentFactory.parseRegisterSuccessIntent(this.getIntent());
	}

	@Override
	protected void initViews(Bundle savedInstanceState) 
	{
		this.setContentView(R.layout.register_success);

		this.uidTextView = this.findViewById(R.id.register_sucess_uid_text);
		this.usernameTextView = this.findViewById(R.id.register_success_username_text);
		if(u != null)
		{
			this.uidTextView.setText(u.getUser_uid());
			this.usernameTextView.setText(u.username);
		}

		this.goButton = this.findViewById(R.id.register_success_go_btn);
	}

	@Override
	protected void initListeners() 
	{
		this.goButton.setOnClickListener(v -> {
			// 注册成功后，顺便把用户在注册时填写的用户名和密码一起也返回到“登
			// 录”界面
			RegisterSuccessActivity.this.setResult(RESULT_OK, IntentFactory.createLoginIntent(RegisterSuccessActivity.this, u.username, u.getUser_psw()));
			// 重要：关闭本即将已没有实际用处的注册成功界面，以便可以自然地退回到“登录”界面（如果不
			// finish掉它，则会出现：本界面再次被“返回到”）
			RegisterSuccessActivity.this.finish();
		});
	}

}
