/*
 * Base activity for the post-login main screen that ties the screen's lifecycle to app-wide state.
 * onCreate first runs a health check that may relaunch the app and finish this screen. Otherwise
 * it registers the activity with AppManager and binds GeniusService, whose binder fills
 * boundService through the connection callbacks. onResume installs two chat-request observers on
 * the IM client's transfer-data listener, and onDestroy clears them, unbinds the service and
 * unregisters the activity. onActivityResult hands QR scan results to QRCodeScanActivity.
 */
package com.renvovan.rainbowchat.logic.main.mainimpl;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.eva.android.AppManager;
import com.eva.android.widget.ActivityRoot;
import com.king.zxing.CameraScan;
import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.logic.chat_friend.utils.ObserverFactory;
import com.renvovan.rainbowchat.logic.main.LoginActivity;
import com.renvovan.rainbowchat.logic.qrcode.QRCodeScanActivity;
import com.renvovan.rainbowchat.service.GeniusService;

import java.util.Observer;

/**
 * 登陆成功后的主界面逻辑实现抽象类。
 *
 */
public class AbstractMainActivity extends ActivityRoot
{
	private static final String TAG = AbstractMainActivity.class.getSimpleName();
	
	private GeniusService boundService = null;
	
	// 实时语音聊天请求时的观察者逻辑实现
	private Observer viodeoChatRequestObserver = new ObserverFactory.ViodeoChatRequestObserver(this);
	// 实时语音聊天请求时（非聊天场景下）的观察者逻辑实现
	private Observer realTimeVoiceChatRequestForNotIntChatUIObserver = new ObserverFactory.RealTimeVoiceChatRequestForNotIntChatUIObserver(this);

	private ServiceConnection serviceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// The binder is cast to GeniusService.LocalBinder to reach the service instance; the
			// reference is dropped again in onServiceDisconnected.
			boundService = ((GeniusService.LocalBinder) service).getService();
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			boundService = null;
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// 检查是否需要直接异常重启
		if(appHearthCheckInvalid())
			return;
			
		AppManager.getAppManager().addActivity(this);
		
		this.doBindService();
	}
	
	@Override
	protected void onResume()
	{
		// Observers are reinstalled on every resume, so the shared listener calls back into this
		// activity whenever it returns to the foreground.
		this.initObservers();
		super.onResume();
	}


	/**
	 * 扫一扫处理入口。
	 *
	 * @param requestCode
	 * @param resultCode
	 * @param data
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode,resultCode,data);
		// Cancelled results and results without data are ignored. Only request code 1016 is
		// handled, and its data is parsed as a QR scan result.
		if(resultCode == RESULT_OK && data!=null) {
			switch (requestCode) {

				// 扫一扫
				case 1016: {
					String scanResult = CameraScan.parseScanResult(data); // 2维码内容
					Log.v(TAG, "2维码扫码结果：" + scanResult);
					QRCodeScanActivity.processQRCodeScanResult(this, scanResult);
				}
				break;

				default:
					break;
			}
		}
	}


    /**
     * 初始化必要的观察者处理逻辑。
     */
	private void initObservers()
	{
		// 实时语音聊天请求时的观察者逻辑实现
		MyApplication.getInstance(this).getIMClientManager().getTransDataListener().setViodeoChatRequestObserver(viodeoChatRequestObserver);
		// 实时语音聊天请求时（非聊天场景下）的观察者逻辑实现
		MyApplication.getInstance(this).getIMClientManager().getTransDataListener().setRealTimeVoiceChatRequestForNotIntChatUIObserver(realTimeVoiceChatRequestForNotIntChatUIObserver);
	}
	
	/**
	 * 清除本activity中的所有自建的listeners。
	 */
	private void clearObservers()
	{
		// 清除：实时语音聊天请求时的观察者逻辑实现
		MyApplication.getInstance(this).getIMClientManager().getTransDataListener().setViodeoChatRequestObserver(null);
		// 清除：实时语音聊天请求时（非聊天场景下）的观察者逻辑实现
		MyApplication.getInstance(this).getIMClientManager().getTransDataListener().setRealTimeVoiceChatRequestForNotIntChatUIObserver(null);
	}

	/**
	 * 在onCreate()中调用，检测APP是否处于异常现场；若是，则重新启动到APP的启动界面，
	 * 并退出当前界面。
	 *
	 * @return true表示检测到APP异常，否则无任何异常
	 */
	private boolean appHearthCheckInvalid() {
		try {
			String className = this.getClass().getSimpleName();

			// 检查是否需要直接异常重启
			if (MyApplication.appHearthCheckFlag == -1) {
				Log.w(TAG, "【APP异常现场检查-主】已在"+className+"中检测到APP异常现场，马上进入异常重启逻辑（即接力跳转到闪屏入口界面【第2/2步】）。。。");

				// 进入App的启动activity(Launcher activity)
				Context ctx = MyApplication.getInstance2();
				Intent launchIntent = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
				// 以新任务栈启动并清除原back stack中的activity
				launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				ctx.startActivity(launchIntent);

				// 退出，所有资源要及时释放
				LoginActivity.systemExit(ctx, false);

				// Finishing and returning true tells onCreate to skip the rest of its setup.
				this.finish();
				return true;
			} else {
				Log.d(TAG, "【APP异常现场检查-主】在" + className + "中未检测到APP异常现场，什么也不需要做！（MyApplication.appHearthCheckFlag=" + MyApplication.appHearthCheckFlag + "）");
			}
		}catch (Exception e) {
			// Any exception here, for example from a null launch intent, is only logged, and the
			// check returns false so creation continues normally.
			Log.w(TAG, e);
		}
		return false;
	}
	
	protected void doBindService()
	{
    	// The bind uses the application context, so doUnbindService must unbind through that same
    	// context. BIND_AUTO_CREATE starts the service if it is not already running.
    	getApplicationContext().bindService(new Intent(getApplicationContext(),GeniusService.class),
                serviceConnection, Context.BIND_AUTO_CREATE);
    }
	
	protected void doUnbindService()
	{
		try
		{
			// Failures such as unbinding a connection that was never bound are logged rather than
			// thrown, so onDestroy always reaches super.onDestroy.
			getApplicationContext().unbindService(serviceConnection);
		}
		catch (Exception e)
		{
			Log.w(TAG, e);
		}
 
    }
	
	@Override
	protected void onDestroy()
	{
		Log.i(TAG, "onDestroy？");
		
		// 当前类中"新"定义的observers清除掉（一般都是离开UI界面时要执行的操作）
		this.clearObservers();
		
		this.doUnbindService();
		
		AppManager.getAppManager().removeActivity(this);
		
		super.onDestroy();
	}
}
