/* Stand-in for the IM client SDK's MBThreadPoolExecutor: written from the app's calls. */
package net.x52im.mobileimsdk.android.utils;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Runs work on a shared pool of background threads, or on the main thread. */
public class MBThreadPoolExecutor
{
	private static final ExecutorService POOL = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "MB-background");
		t.setDaemon(true);
		return t;
	});

	private static Handler mainHandler = null;

	public static void runInBackground(Runnable r)
	{
		POOL.execute(r);
	}

	public static void runOnMainThread(Runnable r)
	{
		mainHandler().post(r);
	}

	/** A handler on the current main looper. */
	public static synchronized Handler mainHandler()
	{
		if(mainHandler == null || mainHandler.getLooper() != Looper.getMainLooper())
			mainHandler = new Handler(Looper.getMainLooper());
		return mainHandler;
	}
}
