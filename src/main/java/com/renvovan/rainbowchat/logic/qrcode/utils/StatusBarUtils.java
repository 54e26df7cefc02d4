package com.renvovan.rainbowchat.logic.qrcode.utils;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/**
 * 沉浸式状态栏工具类.
 */
public class StatusBarUtils
{
	/**
	 * Makes the status bar transparent and pads the toolbar by the bar's height, so the toolbar's
	 * content stays below it.
	 *
	 * @param alpha the status bar's black tint, 0 (none) to 1 (opaque)
	 */
	public static void immersiveStatusBar(Activity activity, View toolbar, float alpha)
	{
		Window window = activity.getWindow();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
					| View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
			window.setStatusBarColor(Color.argb((int) (alpha * 255), 0, 0, 0));
		}
		if (toolbar != null)
		{
			toolbar.setPadding(toolbar.getPaddingLeft(), toolbar.getPaddingTop() + getStatusBarHeight(activity)
					, toolbar.getPaddingRight(), toolbar.getPaddingBottom());
		}
	}

	private static int getStatusBarHeight(Activity activity)
	{
		int id = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
		return id > 0 ? activity.getResources().getDimensionPixelSize(id) : 0;
	}
}
