/*
 * Runs login in two stages. First, Login$CheckUpdateAsyc posts the credentials to the HTTP server
 * in the background; on a reply with user info it saves the credentials, may offer an app update,
 * records the user as the local user and calls doLoginIMServer. That method sends the login packet
 * to the IM server, shows a timed progress dialog whose observer offers a retry, and registers an
 * observer for the server's result code. Code 0 runs the caller's success observer, usually
 * afterLoginIMServerSucess, which opens the portal and signs into the P2P audio/video service. The
 * version code and name used in the request are read once, when the class loads.
 */
package com.renvovan.rainbowchat.logic.main.loginimpl;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.eva.android.AutoUpdateDaemon;
import com.eva.android.widget.DataLoadingAsyncTask;
import com.eva.android.widget.WidgetUtils;
import com.eva.android.widget.alert.AlertDialog;
import com.eva.epc.common.util.CommonUtils;
import com.eva.framework.dto.DataFromServer;
import com.eva.framework.dto.LoginInfo2;
import com.google.gson.Gson;
import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.common.dto.AutoUpdateInfoFromServer;
import com.renvovan.rainbowchat.http.logic.dto.RosterElementEntity;
import com.renvovan.rainbowchat.logic.chat_friend.vv.VVP2PProvider;
import com.renvovan.rainbowchat.logic.chat_root.model.BusinessIntelligence;
import com.renvovan.rainbowchat.network.http.HttpRestHelper;
import com.renvovan.rainbowchat.utils.IntentFactory;
import com.renvovan.rainbowchat.utils.PreferencesToolkits;

import java.util.Observable;
import java.util.Observer;

import net.x52im.mobileimsdk.android.core.LocalDataSender;
import net.x52im.mobileimsdk.server.protocal.c.PLoginInfo;

/**
 * 本地登录辅助类.
 */
public class LoginHelper
{
	public static final String TAG = LoginHelper.class.getSimpleName();

	/**
	 * 向IM服务器发送登录指令，并处理登录结果.
	 * 
	 * @param parentActivity
	 * @param afterLoginIMServerSucessObs 当登陆IM服务器成功后的回调obs
	 */
	public static void doLoginIMServer(final Activity parentActivity, final String loginUserId, String loginToken, final Observer afterLoginIMServerSucessObs)
	{
		// The SDK sender is built from the user id and token; fireAfterSendLogin only reports
		// whether the packet went out, and the server's answer arrives later through
		// loginOkForLaunchObserver.
		LocalDataSender.SendLoginDataAsync sendLoginDataAsync = new LocalDataSender.SendLoginDataAsync(new PLoginInfo(loginUserId, loginToken)) {

			private String getStringRes(int pResID)
			{
				return parentActivity.getResources().getString(pResID);
			}

			/**
			 * 提交登录信息后会回调此方法.
			 *
			 * @param code 0 表示登录指令已成功发出，否则表示发送失败
			 */
			@Override
			protected void fireAfterSendLogin(int code) {
				// A non-zero code means the packet was not sent: the user sees a toast, the
				// progress dialog is hidden and the success observer is never called.
				if(code == 0) {
					// Given to the progress dialog as its observer; when it fires, a
					// non-cancellable dialog offers Retry, which repeats the whole send with the
					// same id, token and success observer, or Cancel, which only hides the
					// progress dialog.
					Observer reloginObsrver = new Observer() {
						@Override
						public void update(Observable observable, Object o) {
							new AlertDialog.Builder(parentActivity)
									.setCancelable(false)
									.setTitle(getStringRes(R.string.login_form_connect_to_chatserver_timeout_title)).setMessage(getStringRes(R.string.login_form_connect_to_chatserver_timeout_content))
									.setPositiveButton(getStringRes(R.string.login_form_connect_to_chatserver_timeout_retry), new DialogInterface.OnClickListener()
									{
										public void onClick(DialogInterface dialog, int which)
										{
											//重新发起登录指令
											LoginHelper.doLoginIMServer(parentActivity, loginUserId, loginToken, afterLoginIMServerSucessObs);
										}
									})
									.setNegativeButton(getStringRes(R.string.general_cancel), new DialogInterface.OnClickListener()
									{
										public void onClick(DialogInterface dialog, int which)
										{
											//取消掉超时提示对话框
											OnLoginIMServerDialogProgress.getInstance(parentActivity).showProgressDialogForPairing(false);
										}
									}).show();
						}
					};

					Observer  loginOkForLaunchObserver = new Observer()
					{
						@Override
						public void update(Observable observable, Object data)
						{
							//取消掉超时提示对话框
							OnLoginIMServerDialogProgress.getInstance(parentActivity).showProgressDialogForPairing(false);

							// Codes other than 0 only show an error dialog with the code appended;
							// the success observer, which may be null, runs only on 0.
							int code = ((Integer)data).intValue();
							if(code != 0)
							{
								new AlertDialog.Builder(parentActivity)
										.setCancelable(false)
										.setTitle(R.string.general_error)
										.setMessage("Connected to chat server failure("+code+")").setPositiveButton(R.string.general_ok, null).show();
							}
							else
							{
								//callback
								if(afterLoginIMServerSucessObs != null)
									afterLoginIMServerSucessObs.update(null, null);
							}
						}
					};

					// getInstance returns the same dialog object for the same activity, so the
					// show call and the retry observer below apply to one dialog; the launch
					// observer is registered on the IM event listener, replacing whatever was set
					// there before.
					OnLoginIMServerDialogProgress.getInstance(parentActivity).showProgressDialogForPairing(true);
					OnLoginIMServerDialogProgress.getInstance(parentActivity).setObsrver(reloginObsrver);
					MyApplication.getInstance(parentActivity).getIMClientManager().getBaseEventListener().setLoginOkForLaunchObserver(loginOkForLaunchObserver);

					Log.d(LoginHelper.TAG, "登陆IM长连接服务器的指令已成功发出！");
				}
				else
				{
					// 只弹出toast提示
					WidgetUtils.showToast(parentActivity, "socket长连接失败，请检查您的网络！", WidgetUtils.ToastType.ERROR);

					// 取消掉超时提示对话框
					OnLoginIMServerDialogProgress.getInstance(parentActivity).showProgressDialogForPairing(false);
				}
			}
		};
		// Starts the send asynchronously; this method returns before any result is known.
		sendLoginDataAsync.execute();
	}

	/**
	 * 登录IM服务器成功后的界面跳转逻辑.
	 *
	 * @param parentActivity 将登录任务执行的父Activity
	 */
	public static void afterLoginIMServerSucess(final Activity parentActivity)
	{
		// 跳到App主界面
		parentActivity.startActivity(IntentFactory.createPortalIntent(parentActivity));

		// 登录P2P音视频服务
		try
		{
			// Uses the uid of the local user that Login$CheckUpdateAsyc stores before the IM
			// login; any exception is swallowed, so the portal start and the finish below still
			// happen.
			VVP2PProvider.getInstance(MyApplication.getInstance(parentActivity)).login(
					MyApplication.getInstance(parentActivity).getIMClientManager().getLocalUserInfo().getUser_uid());
		} catch (Exception e)
		{
		}

		// Finishes the calling activity, whether it is the login screen or the splash, after the
		// portal has been started.
		parentActivity.finish();
	}

	/**
	 * 用于登录操作所要携带的服务器端所需要的数据.
	 * 
	 * @param parentActivity
	 * @return
	 */
	public static LoginInfo2 constructLoginInfo(Activity parentActivity, String loginName, String loginPsw)
	{
		// 客户端的相关业务参数
		BusinessIntelligence bi = new BusinessIntelligence(parentActivity);
		// json形式的客户端业务参数
		String biObj = JSON.toJSONString(bi, true);

		// 登陆所要用到的交互信息
		LoginInfo2 ai = new LoginInfo2();
		ai.setLoginName(loginName);
		ai.setLoginPsw(loginPsw);
		// Sends versionCode as a decimal string; it is 0 if the version could not be read when the
		// class loaded.
		ai.setClientVersion(getAPKVersionCode() + "");// 用于登录时服务器端判断是否有新版本，以实现自动提示的功能
		ai.setDeviceInfo(biObj); // 传给服务器的客户端关键业务参数信息
		// 客户端标识："0"=android
		ai.setOsType("0");

		return ai;
	}

	
	/**
	 * These stay 0 and "" if the application context is null when the class loads or the package
	 * lookup fails; they are never read again afterwards.
	 */
	private static int versionCode = 0;
	private static String versionName = "";
	
	/**
	 * Runs once, on the first use of LoginHelper, so MyApplication.getInstance2() must already
	 * return a context at that point.
	 */
	static
	{
		initProgrammVersion();
	}
	
	private static void initProgrammVersion()
	{
		try
		{
			// ---- 取版本号
			Context context = MyApplication.getInstance2();
			if(context != null)
			{
				PackageManager manager = context.getPackageManager();
				PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
				versionCode = info.versionCode; // 版本号
				versionName = info.versionName; // 版本名称
			}
		} catch (PackageManager.NameNotFoundException e)
		{
			Log.d(TAG, "读程序版本信息时出错,"+e.getMessage(), e);
		}
	}
	
	/**
	 * 返回当前程序版本号.
	 */
	public static int getAPKVersionCode()
	{
		return versionCode;
	}

	/**
	 * 返回当前程序版本名.
	 */
	public static String getAPKVersionName()
	{
		return versionName;
	}


	/**
	 * 登录时的http请求（同时检查版本更新）的异步任务.
	 */
	public static class Login$CheckUpdateAsyc extends DataLoadingAsyncTask<Object, Integer, DataFromServer>
	{
		/** 要登陆到服务器的详细信息对象 */
		private LoginInfo2 loginInfo = null;
		/**
		 * Called both when the request fails and when the server rejects the password.
		 */
		private Observer afterLoginHttpServerFailObs = null;
		/**
		 * Not used here; it is passed on to doLoginIMServer once the HTTP stage succeeds.
		 */
		private Observer afterLoginIMServerSucessObs = null;
	
		public Login$CheckUpdateAsyc(Activity parentActicity, LoginInfo2 loginInfo
				, Observer afterLoginHttpServerFailObs, Observer afterLoginIMServerSucessObs)
		{
			super(parentActicity, parentActicity.getResources().getString(R.string.login_form_loading_login));
			this.loginInfo = loginInfo;
			this.afterLoginHttpServerFailObs = afterLoginHttpServerFailObs;
			this.afterLoginIMServerSucessObs = afterLoginIMServerSucessObs;
		}

		private String getStringRes(int pResID)
		{
			return context.getResources().getString(pResID);
		}
	
		@Override
		protected DataFromServer doInBackground(Object... parems)
		{
			DataFromServer dfs = HttpRestHelper.submitLoginToServer(loginInfo);
			return dfs;
		}
	
		@Override
		protected void onPostExecuteImpl(Object result)
		{
			// The reply must be a JSON string with "update_info" and "authed_info"; a missing
			// "authed_info" means the credentials were rejected. A non-string result is only
			// logged and fires no observer.
			if (result instanceof String)
			{
				JSONObject nwObj =  JSONObject.parseObject((String)result);
				String updateInfoJson = nwObj.getString("update_info");
				String userInfoJson = nwObj.getString("authed_info");
				System.out.println("服务端返回>>updateInfoJson="+updateInfoJson
						+", userInfoJson="+(userInfoJson != null ? "[received]" : null));

				// 说明密码错了
				if (userInfoJson == null)
				{
					Activity parentActivity = getParentActivity();
					// If the activity is gone or finishing, both the error dialog and the failure
					// callback are skipped, so nothing further happens.
					if(parentActivity != null && !parentActivity.isFinishing())
					{
						new AlertDialog.Builder(context).setTitle(R.string.login_form_error_psw_tip).setMessage(R.string.login_form_error_psw_message).setPositiveButton(R.string.general_ok, null).show();

						// 向“登录界面” 通知登录失败
						if (afterLoginHttpServerFailObs != null)
						{
							afterLoginHttpServerFailObs.update(null, null);
						}
					}
				}
				else
				{
					// 保存最近一次的登录密钥
					if (loginInfo != null)
					{
						// The two-argument constructor sets autoLogin to true, so the next splash
						// start will try to log in automatically.
						PreferencesToolkits.saveDefaultLoginName(context, new LoginInfoToSave(loginInfo.getLoginName(), loginInfo.getLoginPsw()));
					}

					// 解析自动更新内容
					AutoUpdateInfoFromServer aui = new Gson().fromJson(updateInfoJson, AutoUpdateInfoFromServer.class);
					// 登录的用户信息
					final RosterElementEntity userAuthedInfo = HttpRestHelper.parseLoginFromServer(userInfoJson);

					// 需要新版本
					if (aui.isNeedUpdate())
					{
						Log.d(LoginHelper.TAG, "isNeedUpdate?"+ aui.isNeedUpdate() +",getLatestClientAPKVercionCode="+aui.getLatestClientAPKVercionCode()+",getLatestClientAPKFileSize="+aui.getLatestClientAPKFileSize()+",getLatestClientAPKURL"+aui.getLatestClientAPKURL());

						// A dialog that can't be cancelled: "update now" starts the download and
						// does not continue the login, while "ignore" continues the login unless a
						// minimum version is enforced.
						new AlertDialog.Builder(context).setCancelable(false).setTitle(getStringRes(R.string.login_form_have_latest_version)).setMessage(getStringRes(R.string.login_form_have_latest_version_descrption)).setPositiveButton(getStringRes(R.string.login_form_have_latest_version_update_now), new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which)
							{
								// 开始下载更新
								Activity parentActivity = getParentActivity();
								if(parentActivity != null)
								{
									AutoUpdateDaemon daemon = new AutoUpdateDaemon(parentActivity, aui.getLatestClientAPKVercionCode(), aui.getLatestClientAPKFileSize(), aui.getLatestClientAPKURL());

									try
									{
										daemon.doUpdate();
									} catch (Exception e)
									{
										WidgetUtils.showToast(context, getStringRes(R.string.login_form_version_error), WidgetUtils.ToastType.ERROR);
										Log.d(LoginHelper.TAG, "新版下载时遇到错误，"+e.getMessage(), e);
									}
								}
							}
						}).setNegativeButton(getStringRes(R.string.login_form_have_latest_version_ignore), new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which)
							{
								// 如果服务端指定了必须更新到的版本、且当前版本低于它，则提示用户必须更新
								if(userAuthedInfo != null && userAuthedInfo.getMustVersion4A() != null)
								{
									// For example, with getMustVersion4A() set to "25" and a local
									// versionCode of 20, 20 < 25 shows the must-update dialog and
									// stops the login; with a local 30, the login continues.
									int enforeUpdateToVersion = CommonUtils.getIntValue(userAuthedInfo.getMustVersion4A());
									String enforeUpdateToVersionDesc = userAuthedInfo.getMustVersionDesc4A();
									if(LoginHelper.getAPKVersionCode() < enforeUpdateToVersion)
									{
										Activity parentActivity = getParentActivity();
										if(parentActivity != null)
											new AlertDialog.Builder(parentActivity).setTitle("您必须更新此版本").setMessage(enforeUpdateToVersionDesc).setPositiveButton("确认", null).show();
										return;
									}
								}

								// The local user must be set before the IM login, because
								// afterLoginIMServerSucess reads its uid.
								MyApplication.getInstance(context).getIMClientManager().setLocalUserInfo(userAuthedInfo);
								LoginHelper.doLoginIMServer(getParentActivity(), userAuthedInfo.getUser_uid(), userAuthedInfo.getToken(), afterLoginIMServerSucessObs);
							}
						}).show();
					}
					// 不需要新版本
					else
					{
						// This is the same continuation the ignore button uses, here taken
						// directly because no update is needed.
						MyApplication.getInstance(context).getIMClientManager().setLocalUserInfo(userAuthedInfo);
						LoginHelper.doLoginIMServer(getParentActivity(), userAuthedInfo.getUser_uid(), userAuthedInfo.getToken(), afterLoginIMServerSucessObs);
					}
				}
			}
			else
			{
				// No observer runs in this case, so a waiting splash screen stays as it is.
				Log.e(LoginHelper.TAG, "服务端返回了无效的登陆反馈信息，result="+result);
			}
		}
	
		@Override
		protected void onPostExecuteFailImpl(Object result)
		{
			// 向“登录界面” 通知登录失败
			if (afterLoginHttpServerFailObs != null)
			{
				// Runs on request failure, for example a network error, so callers such as the
				// splash can fall back to the login screen.
				afterLoginHttpServerFailObs.update(null, null);
			}
		}
	}
}
