package com.renvovan.rainbowchat.network.im;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.eva.android.AppManager;
import com.eva.android.widget.WidgetUtils;
import com.eva.android.widget.alert.AlertDialog;
import com.renvovan.rainbowchat.IMClientManager;
import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.network.http.async.QueryOfflineChatMsgAsync;
import com.renvovan.rainbowchat.network.http.async.QueryOfflineFriendsReqAsync;
import com.renvovan.rainbowchat.utils.PreferencesToolkits;
import com.renvovan.rainbowchat.utils.ToolKits;

import java.text.MessageFormat;
import java.util.Observer;

import net.x52im.mobileimsdk.android.event.ChatBaseEvent;
import net.x52im.mobileimsdk.server.protocal.s.PKickoutInfo;

/**
 * 聊天服务器相关事件回调监听者.
 */
public class ChatBaseEventListener implements ChatBaseEvent {
	private final static String TAG = ChatBaseEventListener.class.getSimpleName(); 

	/** 上下文引用 */
	private Context context;
	/** MainActivity启动时UI刷新时的登陆观察者 */
	private Observer loginOkForLaunchObserver = null;
	/** 无论是LoginActivity还是MainActivity，登陆时状态的实时变化观察者（用于随时更新狀態栏UI） */
	private Observer networkStatusObserver = null;
	
	/**
	 * 本类的构造方法.
	 * 
	 * @param context 上下文引用
	 */
	public ChatBaseEventListener(Context context) {
		// Kept for the whole lifetime of the listener and used for toasts, string lookups and the
		// post-kickout exit.
		this.context = context;
	}
	
	/**
	 * 与服务端的通信断开的回调事件通知.
	 * <p>
	 * 该接口用于通知观察者，目的在于界面能够做到提示用户当前网络不可用的目的。
	 */
	@Override
	public void onLinkClose(int errorCode)
	{
		Log.e(TAG, "服务器连接已断开，error："+errorCode);

		/*UI 界面中的“连接已断开”通知观察者*/
		if(this.networkStatusObserver != null){
			// Passes no argument, so the observer has to read the current link state itself
			// instead of relying on the update value.
			this.networkStatusObserver.update(null, null);
		}

		//-----------------------------------------------------------------下面是跟UI无关的善后逻辑
		/* 将本地好友列表全部置为离线 */
		MyApplication.getInstance2().getIMClientManager().getFriendsListProvider().offlineAll();
	}

	/**
	 * 客户端登陆请求完成后的回调通知.
	 * 
	 * @param errorCode 服务端验证的登陆结果，0 成功，否则为服务端自定义的出错代码
	 */
	@Override
	public void onLoginResponse(int errorCode)
	{
		// Zero is the only success code. Any other value shows a toast, logs, hands the code to
		// the launch observer and skips the refresh. The status observer below is notified in both cases.
		if (errorCode == 0)
		{
			Log.i(TAG, "连接IM服务器成功！服务端响应码="+errorCode);

			/*MainActivity启动时UI刷新时的登陆观察者*/
			if(this.loginOkForLaunchObserver != null){
				//登陆成功，通知MainActivity刷新界面
				this.loginOkForLaunchObserver.update(null, errorCode);
				// Cleared after the first successful login, so reconnects do not repeat the launch
				// refresh. To be notified again, the observer must be set again.
				this.loginOkForLaunchObserver = null; //只通知一次
			}
			
			// 登陆成功后调用之
			afterLinkSucess();
		}
		else
		{
			// MessageFormat applies locale number formatting, so under an English locale code 1001
			// appears as "1,001".
			WidgetUtils.showToast(context, MessageFormat.format(context.getResources().getString(R.string.login_failure_by_code), errorCode)
					, WidgetUtils.ToastType.ERROR);
			Log.e(TAG, "与IM服务器连接失败，错误代码："+errorCode);
			if(this.loginOkForLaunchObserver != null){
				this.loginOkForLaunchObserver.update(null, errorCode);
				this.loginOkForLaunchObserver = null;
			}
		}
		

		/*UI 界面中的“连接中断”通知观察者*/
		if(this.networkStatusObserver != null)
			this.networkStatusObserver.update(null, null);
	}

	/**
	 * 客户端被服务端踢下线的回调事件通知.
	 * 
	 * @param kickoutInfo 附带的踢出原因信息
	 * @see {@link PKickoutInfo},目前是：1 表示自已账号在另外一台设备上登陆了，2 表示被管理员踢出聊天服务器了
	 */
	@Override
	public void onKickout(PKickoutInfo kickoutInfo)
	{
		Log.e(TAG, "【DEBUG_UI】已收到服务端的\"被踢\"指令，kickoutInfo.code："+kickoutInfo.getCode());
		
		String alertContent = null;
		
		if (kickoutInfo.getCode() == 1) {
			alertContent = context.getString(R.string.kickout_prompt_comtent_duplicate_login);
		}
		else if (kickoutInfo.getCode() == 2) {
			alertContent = context.getString(R.string.kickout_prompt_comtent_for_admin);
		}
		else {
			// Any code other than 1 or 2 falls here and shows the server-supplied reason inside
			// the generic prompt.
			alertContent = MessageFormat.format(context.getString(R.string.kickout_prompt_comtent_others), kickoutInfo.getReason());
		}
		
		Activity currentActivty = AppManager.currentActivity();
		// With no foreground activity, a toast is shown, auto-login is turned off and the app
		// exits to the login screen directly.
		if (currentActivty == null)
		{
			WidgetUtils.showToast(this.context, alertContent, WidgetUtils.ToastType.WARN);
			PreferencesToolkits.setAutoLogin(context, false);
			ToolKits.exitAndGotoLogin(context);
		}
		else
		{
			// 标记不要自动登录
			PreferencesToolkits.setAutoLogin(context, false); 
			
			// 弹出窗提示被踢信息
			@SuppressWarnings({ "rawtypes", "unchecked" })
			AlertDialog al = new AlertDialog.Builder(currentActivty)
					.setTitle(context.getString(R.string.kickout_prompt_title))
					.setMessage(alertContent)
					.setPositiveButton(context.getString(R.string.general_got_it), (dialogInterface, i) -> {
                        // 真正执行退出逻辑
                        ToolKits.exitAndGotoLogin(context);
                    }).show();
			// 点击对话框外部时不关闭
			al.setCanceledOnTouchOutside(false);
		}
	}
	
	/**
	 * 此方法调用时机为：登陆成功后.
	 * <p>
	 * 登陆成功后需要马上去刷新最新的好友信息、群组信息与离线消息等.
	 */
	@SuppressWarnings("rawtypes")
	private void afterLinkSucess()
	{
		// Runs on every successful login, including reconnects. The four loads are started
		// asynchronously and not awaited, so their completion order is not fixed.
		IMClientManager imc = MyApplication.getInstance2().getIMClientManager();
		// 刷新花名册
		imc.getFriendsListProvider().refreshRosterAsync(this.context);
		// 异步刷新群组列表
		imc.getGroupsProvider().refreshGroupsListAsync(this.context);
		//** 取离线聊天消息
		QueryOfflineChatMsgAsync task1 = new QueryOfflineChatMsgAsync(this.context);
		task1.execute();
		//** 取离线好友请求消息
		QueryOfflineFriendsReqAsync task2 = new QueryOfflineFriendsReqAsync(this.context);
		task2.execute();
	}
	
	/**
	 * 设置MainActivity启动时UI刷新时的登陆观察者.
	 * <p>
	 * 注意：本observer只在登陆成功时通知一次，通知后即被清空.
	 * 
	 * @param loginOkForLaunchObserver 登陆观察者
	 */
	public void setLoginOkForLaunchObserver(Observer loginOkForLaunchObserver){
		this.loginOkForLaunchObserver = loginOkForLaunchObserver;
	}
	
	/**
	 * 设置无论是LoginActivity还是MainActivity，登陆时状态的实时变化观察者（用于随时更新狀態栏UI）.
	 * 注意：本observer设计成永远有效（即登陆无论是几次，都由本Observer来接收处理结果）
	 * 
	 * @param networkStatusObserver 网络状态观察者
	 */
	public void setNetworkStatusObserver(Observer networkStatusObserver){
		this.networkStatusObserver = networkStatusObserver;
	}
}
