/*
 * User registration form. initViews binds the fields with data loading on create turned off, and
 * initListeners wires the clause, submit and cancel buttons. fireSave checks nickname, username
 * format, password, the password match and agreement in that order, then starts
 * RegisterSubmitAsyncTask. The task reads the form through getFormData, submits it and parses the
 * returned uid. On success it opens RegisterSuccessActivity with request code 3, and when that
 * screen returns RESULT_OK, onActivityResult passes its login data back to this screen's caller
 * and finishes.
 */
package com.renvovan.rainbowchat.logic.register;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.TextView;

import com.eva.android.widget.DataLoadableActivity;
import com.eva.android.widget.DataLoadingAsyncTask2;
import com.eva.android.widget.alert.AlertDialog;
import com.eva.epc.common.util.CommonUtils;
import com.eva.framework.dto.DataFromServer;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.http.logic.dto.UsernameRegistration;
import com.renvovan.rainbowchat.network.http.HttpRestHelper;
import com.renvovan.rainbowchat.utils.IntentFactory;
import com.renvovan.rainbowchat.utils.ToolKits;

/**
 * 用户注册界面。
 * 
 */
public class RegisterActivity extends DataLoadableActivity
{
	/** 名称文本框 */
	private TextView txtNickname = null;
	/** 用户名文本框*/
	private TextView txtUsername = null;
	/** 密码输入框*/
	private TextView txtPassword = null;
	/** 确认密码输入框*/
	private TextView txtConformPassword = null;
	/** "男"单选框*/
	private RadioButton cbMan = null;
	/** "女"单选框*/
	private RadioButton cbWomen = null;
	/** 同意使用协议勾选框*/
	private CheckBox cbAgreeLisence = null;
	/** "查看使用条款"按钮*/
	private Button btnLookCaluse = null;
	/** "提交"注册按钮*/
	private Button btnSubmit = null;
	/** "返回"按钮*/
	private Button btnCancel = null;

	@Override
	protected void initViews(Bundle savedInstanceState)
	{
		this.customeTitleBarResId = R.id.register_form_titleBar;
		// 设置和初始化界面的布局及组件引用
		setContentView(R.layout.register_form);
		// 设置标题栏文字
		setTitle(R.string.register_form_title);

		// This form has nothing to fetch, which matches queryData returning null.
		this.setLoadDataOnCreate(false);
		
		this.txtNickname = findViewById(R.id.resigter_form_nicknameEdit);
		this.txtUsername = findViewById(R.id.register_form_username_edit);
		this.txtPassword = findViewById(R.id.register_form_passwordEdit);
		this.txtConformPassword = findViewById(R.id.register_form_conformPswEdit);
		this.cbMan = findViewById(R.id.register_form_manCb);
		this.cbWomen = findViewById(R.id.register_form_womanCb);
		this.cbAgreeLisence = findViewById(R.id.register_form_agreeLisenseCb);
		this.btnLookCaluse = findViewById(R.id.register_form_to_clause);
		this.btnSubmit = findViewById(R.id.register_form_submitBtn);
		this.btnCancel = findViewById(R.id.register_form_cancelBtn);
	}

	@Override
	protected void initListeners()
	{
		// The clause page under the server root is chosen by locale: simplified Chinese gets
		// agreement_cn.html, and any other locale gets agreement.html.
		this.btnLookCaluse.setOnClickListener(v -> {startActivity(IntentFactory.createCommonWebActivity2Intent(RegisterActivity.this
                , ToolKits.isChinese_SimplifiedChinese()?
						com.renvovan.rainbowchat.SystemConfig.getServerRoot() + "/rainbowchat_pro/clause/agreement_cn.html"
						: com.renvovan.rainbowchat.SystemConfig.getServerRoot() + "/rainbowchat_pro/clause/agreement.html",
                RegisterActivity.this.$$(R.string.register_form_view_look_caluse_simple), true)); });
		this.btnSubmit.setOnClickListener(v -> {fireSave(); });
		this.btnCancel.setOnClickListener(v -> {RegisterActivity.this.finish(); });
	}
	/**
	 * 获取注册表单域中各输入框中用户填写的内容.
	 * <p>
	 * <b>为避免误解：</b>本方法仅负责构造注册信息{@link UsernameRegistration}的Java对象,
	 * 用户填写的内容的正确性检查并不在此方法中,通常应该在onSubmit事件中进行,请另参阅:
	 * 方法{@link #fireSave()}中的代码
	 * 
	 * @return 构造好的注册数据对象{@link UsernameRegistration}
	 */
	public UsernameRegistration getFormData()
	{
		// Called from the submit task's doInBackground. Sex is "1" only when the male button is
		// checked, so "0" is sent both for female and for neither button checked.
		UsernameRegistration u = new UsernameRegistration();

		u.setNickname(String.valueOf(this.txtNickname.getText()));
		// Trimmed like the text fireSave checks against [A-Za-z][A-Za-z0-9_]{2,31}, which means 3
		// to 32 characters starting with a letter: "ab" fails, while "ab_1" passes.
		u.username = this.txtUsername.getText().toString().trim();
		// The password is not trimmed. fireSave uses trim only to reject blank input, so " pw " is
		// compared and submitted with its spaces.
		u.setUser_psw(String.valueOf(this.txtPassword.getText()));
		u.setUser_sex(cbMan.isChecked()?"1":"0");
		return u;
	}

	/**
	 * 验证注册内容并提交注册请求。
	 * <p>
	 * <b>为避免误解：</b>本方法不但验证注册信息的正确性并且最终会发起注册请求。
	 * 
	 */
	private void fireSave()
	{
		// ****** begin 前端注册前的简单数据校验逻辑
		if(String.valueOf(txtNickname.getText()).trim().length() <= 0)
			txtNickname.setError($$(R.string.register_form_valid_nick_name));
		else if(String.valueOf(txtUsername.getText()).trim().length() <= 0)
			txtUsername.setError($$(R.string.register_form_valid_username));
		else if(!txtUsername.getText().toString().trim().matches("[A-Za-z][A-Za-z0-9_]{2,31}"))
			txtUsername.setError($$(R.string.register_form_username_format));
		else if(String.valueOf(this.txtPassword.getText()).trim().length() <= 0)
			txtPassword.setError($$(R.string.register_form_valid_psw));
		else if(this.txtPassword.getText() != null && !String.valueOf(this.txtPassword.getText()).equals(String.valueOf(this.txtConformPassword.getText())))
			txtConformPassword.setError($$(R.string.register_form_valid_psw_not_same));
		else if(!cbAgreeLisence.isChecked())
			cbAgreeLisence.setError($$(R.string.register_form_valid_agree_role));
		else
		{
			// 信息数据无误后，提交之
			(new RegisterSubmitAsyncTask()).execute();
		}
		// ****** end 前端注册前的简单数据校验逻辑
	}

	@Override
	protected DataFromServer queryData(String... params)
	{
		return null;
	}

	@Override
	protected void refreshToView(Object dateToView) {

	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		switch(requestCode)
		{
			// 注册成功界面返回
			case 3:
				// Request code 3 matches startActivityForResult in RegisterSubmitAsyncTask; any
				// other result code leaves this form open.
				if(resultCode == RESULT_OK)
				{
					// 把从{@link RegisterSuccessActivity}拿回来登录信息原样返回给前一界面
					this.setResult(RESULT_OK, data);
					// 重要：关闭本即将已没有实际用处的本注册界面（如果不finish掉它，则会出现：本
					// 界面再次被“返回到”）
					this.finish();				
				}
				break;
		}
	}

	/**
	 * 异步提交“注册”请求.
	 * 
	 */
	protected class RegisterSubmitAsyncTask extends DataLoadingAsyncTask2<String, Integer, DataFromServer>
	{
		/**
		 * Set in doInBackground and read in onPostExecuteImpl, where the new uid is added before
		 * building the success intent.
		 */
		private UsernameRegistration registerData = null;

		public RegisterSubmitAsyncTask()
		{
			super(RegisterActivity.this, $$(R.string.general_submitting));
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			// Disabling submit while the request runs stops a second submission; onPostExecute
			// enables it again.
			btnSubmit.setEnabled(false);
		}
		
		@Override
		protected DataFromServer doInBackground(String... parems)
		{
			registerData = getFormData();
			return HttpRestHelper.submitRegisterToServer(registerData);
		}
		
		@Override
		protected void onPostExecute(DataFromServer result)
		{
			// The button is enabled again after super.onPostExecute returns, whatever the outcome.
			super.onPostExecute(result);
			btnSubmit.setEnabled(true);
		}
		
		@Override
		protected void onPostExecuteImpl(Object jsonOfResult)
		{
			// The parsed uid decides the branch: "0" means the username is taken, any other
			// non-empty uid (for example "10025") means success, and a null response or empty uid
			// falls through to the generic failure dialog.
			String retVal = (String)jsonOfResult;
			if(retVal != null)
			{
				String userUid = HttpRestHelper.parseRegisterFromServer(retVal);
				if(!CommonUtils.isStringEmpty(userUid))
				{
					// 注册结果：本用户名已被占用
					if(userUid.equals("0"))
					{
						new AlertDialog.Builder(RegisterActivity.this).setTitle(R.string.general_error)
							.setMessage(R.string.register_form_error_username_exists)
							.setPositiveButton(R.string.general_ok, null)
							.setNegativeButton(R.string.general_cancel, null).show();	
						// Returns so the generic failure dialog below is not also shown.
						return;
					}
					// 注册结果：成功，才有go到下一界面的必要
					registerData.setUser_uid(userUid);
					Intent intent = IntentFactory.createRegisterSuccessIntent(RegisterActivity.this, registerData);
					startActivityForResult(intent, 3);	
					return;
				}
			}
			// 注册结果：失败
			new AlertDialog.Builder(RegisterActivity.this).setTitle(R.string.general_error)
				.setMessage(R.string.register_form_error_message)
				.setPositiveButton(R.string.general_ok, null)
				.setNegativeButton(R.string.general_cancel, null).show();	
		}
	}
}
