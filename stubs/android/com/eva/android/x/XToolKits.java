/* Stand-in for the com.eva utility library's XToolKits: written from the app's calls. */
package com.eva.android.x;

import android.app.Activity;
import android.view.WindowManager;

public class XToolKits
{
	/** Turns the translucent status bar on or off for the activity's window. */
	public static void setStatusBarTranslucent(Activity activity, boolean translucent)
	{
		if (activity == null || activity.getWindow() == null)
			return;
		if (translucent)
			activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		else
			activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
	}
}
