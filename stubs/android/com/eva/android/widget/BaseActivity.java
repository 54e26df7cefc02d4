/* Stand-in for the com.eva utility library's BaseActivity: written from the app's calls. */
package com.eva.android.widget;

import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

/**
 * Plain activity base: onCreate applies the status bar text colour hook.
 */
public class BaseActivity extends FragmentActivity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		configStatusBarTextColorDark();
	}

	/** Makes the status bar text dark (API 23+); subclasses may do nothing instead. */
	protected void configStatusBarTextColorDark()
	{
		if (Build.VERSION.SDK_INT >= 23)
		{
			View decor = getWindow().getDecorView();
			decor.setSystemUiVisibility(decor.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
		}
	}

	public String $$(int resId)
	{
		return getString(resId);
	}
}
