/*
 * Shows a splash screen that fades from 30% to full opacity over two seconds, then asks for
 * storage permission. If permission is granted, it either starts an automatic login with the saved
 * credentials or opens the login screen. If permission is denied, it shows a dialog that can't be
 * dismissed and whose only button closes the activity. Auto-login hands control to LoginHelper's
 * HTTP login task, whose observers later move on to the portal or back to the login screen.
 */
package com.renvovan.rainbowchat.logic.main;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import com.eva.android.ToolKits;
import com.eva.android.widget.BaseActivity;
import com.eva.android.widget.alert.AlertDialog;
import com.eva.android.x.XToolKits;
import com.eva.framework.dto.LoginInfo2;
import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.logic.main.loginimpl.LoginHelper;
import com.renvovan.rainbowchat.logic.main.loginimpl.LoginInfoToSave;
import com.renvovan.rainbowchat.permission2.PermissionManager;
import com.renvovan.rainbowchat.utils.IntentFactory;
import com.renvovan.rainbowchat.utils.PreferencesToolkits;

import java.util.List;
import java.util.Observer;

/**
 * 启动画面界面相关.
 */
public class SplashActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// 如果本界面不是任务栈的根、且是从桌面图标启动的，就结束本界面（防止重复启动）
		if (!isTaskRoot()) {
			Intent intent = getIntent();
			String action = intent.getAction();
			// Only a launcher MAIN intent that lands on a task which already has a root (for
			// example, tapping the home icon while the app is running) finishes this instance;
			// other non-root starts go on as usual.
			if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && action != null && action.equals(Intent.ACTION_MAIN)) {
				finish();
			}
		}

		// tag新实例已经运行，以便于防止多开
		MyApplication.appHearthCheckFlag = 1;

		// 将状态栏设置为透明色
		XToolKits.setStatusBarTranslucent(this, true);

		super.onCreate(savedInstanceState);

		View splashView = View.inflate(this, R.layout.main_splash_activity, null);
		setContentView(splashView);
		// Nothing happens after the splash until this animation ends, so the 2000 ms duration sets
		// how long the splash stays on screen.
		AlphaAnimation aa = new AlphaAnimation(0.3f, 1.0f);
		aa.setDuration(2000);
		splashView.startAnimation(aa);
		aa.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			// The permission request is deliberately made here, after the fade completes, rather
			// than in onCreate.
			@Override
			public void onAnimationEnd(Animation arg0) {

				/** 检查文件读写权限 **/
				PermissionManager.requestPermission_STORAGE(SplashActivity.this, (reqiestCode, grantedOuts) -> {
					// 跳到登录界面
					redirectTo();

				}, (reqiestCode, deniedOuts) -> {
					// 本提示不判断requestCode，因为此处只申请读写存储卡权限
					List<String> deniedPermissionNames = (List<String>) deniedOuts;

					// The message is built from the app name and the list of denied permission
					// names.
					String tip = ToolKits.i18n(SplashActivity.this
							, R.string.rb_permission_fail_to_exite
							, ToolKits.getAppName(SplashActivity.this)
							, deniedPermissionNames);
					// Because the dialog can't be cancelled, its button is the only way out, and
					// that button finishes the splash, so the app never continues without storage
					// permission.
					new AlertDialog.Builder(SplashActivity.this)
							.setCancelable(false)
							.setTitle($$(R.string.common_permission_alert))
							.setMessage(tip)
							.setPositiveButton($$(R.string.general_got_it)
									, (dialog, which) -> {
										// 直接结束当前界面
										finish();
									}).show();
				}, false);
			}
		});
	}

	/**
	 * 配置系统状态栏文字颜色（本界面不做处理）.
	 */
	@Override
	protected void configStatusBarTextColorDark() {
	}

	/**
	 * 判断是否有本地登录记录，如果有则尝试自动登录，否则直接跳转到登录界面.
	 */
	private void redirectTo() {
		// 尝试取出登录名和登录密钥。如果有登录记录，就直接登录，否则就跳到登录界面让用户输入
		LoginInfoToSave lastLoginInfo = PreferencesToolkits.getDefaultLoginName(this);
		if (lastLoginInfo != null) {
			final String loginName = lastLoginInfo.getLoginName();
			final String loginPsw = lastLoginInfo.getLoginPsw();
			// Auto-login needs a non-null name, a non-null password and the autoLogin flag; if any
			// is missing, the code falls through to the login screen.
			if (loginName != null && loginPsw != null && lastLoginInfo.isAutoLogin()) {
				// @see: LoginHelper.Login$CheckUpdateAsyc.onPostExecuteFailImpl
				Observer afterLoginHttpServerFailObs = (observable, o) -> {
					// Runs when the HTTP login fails or the password is rejected, so the user
					// still ends up on the login screen.
					startActivity(IntentFactory.createLoginIntent(SplashActivity.this));
					finish();
				};
				// On IM login success, LoginHelper opens the portal and finishes this splash
				// activity.
				Observer afterLoginIMServerSucessObs = (observable, o) -> {
					LoginHelper.afterLoginIMServerSucess(SplashActivity.this);
				};
				// 应用自身重启（IM SDK已被释放）后自动登录前，须像手动登录一样先初始化IM SDK
				MyApplication.getInstance(this).getIMClientManager().initMobileIMSDK();
				// Adds the client version code and serialized device info to the saved name and
				// password.
				LoginInfo2 loginInfo = LoginHelper.constructLoginInfo(this, loginName, loginPsw);
				new LoginHelper.Login$CheckUpdateAsyc(this, loginInfo, afterLoginHttpServerFailObs
						, afterLoginIMServerSucessObs).execute();
				// Returning keeps the splash open while the asynchronous login runs; the observers
				// above decide where it goes next.
				return;
			}
		}

		// Reached when there is no saved record, the credentials are incomplete or auto-login is
		// switched off.
		startActivity(IntentFactory.createLoginIntent(SplashActivity.this));
		finish();
	}
}
