/*
 * Login screen. It pre-fills name and password from the intent it was started with, or else from
 * the last saved login. On login it checks both fields, re-initializes the IM SDK and runs
 * LoginHelper's async login task. Registration opens with request code 1, and onActivityResult
 * uses the returned name and password. The static systemExit and doLogoutNoConfirm close every
 * activity and release or log out the IM client for the whole app.
 */
package com.renvovan.rainbowchat.logic.main;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Button;
import android.widget.EditText;

import com.eva.android.AppManager;
import com.eva.android.widget.ActivityRoot;
import com.eva.android.widget.WidgetUtils;
import com.eva.epc.common.util.CommonUtils;
import com.renvovan.rainbowchat.IMClientManager;
import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.logic.main.loginimpl.LoginHelper;
import com.renvovan.rainbowchat.logic.main.loginimpl.LoginInfoToSave;
import com.renvovan.rainbowchat.logic.register.ForgetPassWordActivity;
import com.renvovan.rainbowchat.logic.register.RegisterActivity;
import com.renvovan.rainbowchat.utils.IntentFactory;
import com.renvovan.rainbowchat.utils.PreferencesToolkits;

import java.util.ArrayList;

/**
 * 登录界面.
 */
public class LoginActivity extends ActivityRoot
{
	private final static String TAG = LoginActivity.class.getSimpleName();

	private EditText nameEdit = null;
	private EditText pswEdit = null;
	private Button loginBtn = null;
	private Button registerBtn = null;
	private Button forgetPswBtn = null;

	@Override
	protected void initViews(Bundle savedInstanceState)
	{
		setContentView(R.layout.login_form);
		nameEdit = findViewById(R.id.login_form_nameEdit);
		pswEdit = findViewById(R.id.login_form_pswEdit);
		loginBtn = findViewById(R.id.login_form_loginBtn);
		registerBtn = findViewById(R.id.login_form_registerBtn);
		forgetPswBtn = findViewById(R.id.login_form_forgetPswBtn);

		// 用户名和密码：注册成功后带回来的优先，否则用上次登录的
		ArrayList<String> fromIntent = IntentFactory.parseLoginIntent(getIntent());
		// A null name at index 0 means the intent carries no credentials, so the saved login is
		// used instead.
		if (fromIntent.get(0) != null)
			setNameAndPsw(fromIntent.get(0), fromIntent.get(1));
		else
		{
			LoginInfoToSave last = PreferencesToolkits.getDefaultLoginName(this);
			if (last != null)
				setNameAndPsw(last.getLoginName(), last.getLoginPsw());
		}
	}

	@Override
	protected void initListeners()
	{
		loginBtn.setOnClickListener(v -> doLogin());
		// Request code 1 is what onActivityResult matches to pick up the new account.
		registerBtn.setOnClickListener(v -> startActivityForResult(new Intent(this, RegisterActivity.class), 1));
		forgetPswBtn.setOnClickListener(v -> startActivity(new Intent(this, ForgetPassWordActivity.class)));
	}

	private void setNameAndPsw(String name, String psw)
	{
		nameEdit.setText(name);
		pswEdit.setText(psw);
	}

	private void doLogin()
	{
		// Only the name is trimmed; spaces typed in the password are kept.
		String name = nameEdit.getText().toString().trim();
		String psw = pswEdit.getText().toString();
		if (CommonUtils.isStringEmpty(name) || CommonUtils.isStringEmpty(psw))
		{
			WidgetUtils.showToast(this, $$(R.string.login_form_valid_name_and_psw), WidgetUtils.ToastType.WARN);
			return;
		}
		// 注销后IM SDK已被释放，再次登录前须重新初始化
		MyApplication.getInstance(this).getIMClientManager().initMobileIMSDK();
		// When the task succeeds, the observer hands control to
		// LoginHelper.afterLoginIMServerSucess with this activity.
		new LoginHelper.Login$CheckUpdateAsyc(this, LoginHelper.constructLoginInfo(this, name, psw)
				, null, (o, arg) -> LoginHelper.afterLoginIMServerSucess(LoginActivity.this)).execute();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// 注册成功后带回用户名和密码
		if (requestCode == 1 && resultCode == RESULT_OK && data != null)
		{
			ArrayList<String> namePsw = IntentFactory.parseLoginIntent(data);
			setNameAndPsw(namePsw.get(0), namePsw.get(1));
		}
	}

	/**
	 * 退出APP时释放全部资源：关闭所有界面、释放IM和音视频资源。本方法正常返回。
	 *
	 * @param logoutFromServer true表示先向IM服务器发出注销指令再释放，否则直接释放
	 */
	public static void systemExit(Context context, boolean logoutFromServer)
	{
		// Any exception is only logged, so callers carry on even if a release step fails.
		try
		{
			// All screens are closed first, so none is left running against a released IM client.
			AppManager.getAppManager().finishAllActivity();
			IMClientManager imc = MyApplication.getInstance(context).getIMClientManager();
			// With no IM client, only the screens are closed.
			if (imc != null)
			{
				if (logoutFromServer)
					IMClientManager.doLogoutIMServer(context, null);
				else
					imc.releaseMobileIMSDK();
			}
		}
		catch (Exception e)
		{
			Log.w(TAG, e);
		}
	}

	/**
	 * 不经确认直接注销：向IM服务器注销并释放，关闭所有界面，然后回调listener.
	 *
	 * @param exitApp true表示注销后退出APP
	 * @param listener 注销完成后的回调，可为null
	 */
	public static void doLogoutNoConfirm(Context context, boolean exitApp, DialogInterface.OnClickListener listener)
	{
		// Everything below runs in the logout callback, after the server logout. The listener gets
		// (null, 0) because no dialog is involved. systemExit is called with false because the
		// server logout is already done, so it only releases locally.
		IMClientManager.doLogoutIMServer(context, (o, arg) -> {
			AppManager.getAppManager().finishAllActivity();
			if (listener != null)
				listener.onClick(null, 0);
			if (exitApp)
				systemExit(context, false);
		});
	}
}
