/* Stand-in for the com.eva utility library's AndriodVersion: written from the app's calls. */
package com.eva.android;

import android.os.Build;

/**
 * Android version checks.
 */
public class AndriodVersion
{
	/**
	 * A tag suffix: "[Q]" on Android 10 (Q) and later, else "".
	 */
	public static String QFlag()
	{
		return Build.VERSION.SDK_INT >= 29 ? "[Q]" : "";
	}

	public static boolean isAndroidKitKat_greater$equal()
	{
		return Build.VERSION.SDK_INT >= 19;
	}
}
