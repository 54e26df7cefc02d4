/*
 * Entry point of the app process. onCreate stores the instance, loads SystemConfig, puts a crash
 * handler in front of the default one, starts crash reporting, and then builds the single
 * IMClientManager. SystemConfig is initialized first because IMClientManager.init reads the IM
 * server URL and server root from it.
 */
package com.renvovan.rainbowchat;

import android.content.Context;
import android.util.Log;

import androidx.multidex.MultiDexApplication;

import com.tencent.bugly.crashreport.CrashReport;
import com.renvovan.rainbowchat.logic.main.LoginActivity;

public class MyApplication extends MultiDexApplication {
  /**
   * Set in onCreate; getInstance2 returns null before that runs.
   */
  private static MyApplication self = null;

  public static int appHearthCheckFlag = -1;

  private Thread.UncaughtExceptionHandler defaultSystemUncaughtExceptionHandler;
  private Thread.UncaughtExceptionHandler rainbowChatUncaughtExceptionHandler =
      (thread, ex) -> {
        if (ex != null) Log.e("_unCaughtExHandler", ex.getMessage(), ex);
        // Exits through LoginActivity.systemExit, then hands the crash to the handler that was the
        // default before onCreate replaced it.
        LoginActivity.systemExit(MyApplication.this, true);
        defaultSystemUncaughtExceptionHandler.uncaughtException(thread, ex);
      };

  /** IM的核心管理类 */
  private IMClientManager imClientManager;

  public void onCreate() {
    super.onCreate();

    self = this;

    // 系统配置初始化
    SystemConfig.initialize(this);

    // Captured before the replacement on the next line, so the custom handler forwards to the
    // previous default handler rather than to itself.
    defaultSystemUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
    Thread.setDefaultUncaughtExceptionHandler(rainbowChatUncaughtExceptionHandler);

    CrashReport.initCrashReport(getApplicationContext(), "##############", false);

    // 初始化IMClientManager对象
    imClientManager = new IMClientManager(this);
  }

  /**
   * 获得IM客户端调度管理者对像。
   *
   * @return {@link IMClientManager}
   */
  public IMClientManager getIMClientManager() {
    return imClientManager;
  }

  /**
   * Casts the application context, so this relies on MyApplication being the app's Application
   * class.
   */
  public static MyApplication getInstance(Context context) {
    return (MyApplication) context.getApplicationContext();
  }

  public static MyApplication getInstance2() {
    return self;
  }
}
