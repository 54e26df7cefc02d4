/* Stand-in for the com.eva utility library's AppManager: written from the app's calls. */
package com.eva.android;

import android.app.Activity;

import java.util.ArrayList;

/**
 * The stack of activities that registered themselves; the last added is the current one.
 */
public class AppManager
{
	private static final AppManager instance = new AppManager();

	private final ArrayList<Activity> activityStack = new ArrayList<Activity>();

	private AppManager()
	{
	}

	public static AppManager getAppManager()
	{
		return instance;
	}

	public synchronized void addActivity(Activity activity)
	{
		if(activity != null)
		{
			activityStack.remove(activity);
			activityStack.add(activity);
		}
	}

	public synchronized void removeActivity(Activity activity)
	{
		activityStack.remove(activity);
	}

	/**
	 * The activity on top of the stack, or null when none is registered.
	 */
	public static Activity currentActivity()
	{
		synchronized (instance)
		{
			int size = instance.activityStack.size();
			return size > 0 ? instance.activityStack.get(size - 1) : null;
		}
	}

	/**
	 * Finishes every registered activity and empties the stack.
	 */
	public void finishAllActivity()
	{
		ArrayList<Activity> copy;
		synchronized (this)
		{
			copy = new ArrayList<Activity>(activityStack);
			activityStack.clear();
		}
		for(Activity a : copy)
		{
			if(!a.isFinishing())
				a.finish();
		}
	}
}
