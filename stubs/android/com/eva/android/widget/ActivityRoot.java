/* Stand-in for the com.eva utility library's ActivityRoot: written from the app's calls. */
package com.eva.android.widget;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.renvovan.rainbowchat.IMClientManager;
import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.http.logic.dto.RosterElementEntity;

/**
 * Screen template: onCreate runs initDataFromIntent, initViews and initListeners in that order.
 * An optional CustomeTitleBar (id in customeTitleBarResId) shows the title and a back button.
 */
public abstract class ActivityRoot extends FragmentActivity
{
	/** View id of the CustomeTitleBar in the layout (0 = none); set before setContentView. */
	protected int customeTitleBarResId = 0;
	/** If true, back shows the portal instead of finishing (see onBackPressed). */
	protected boolean goHomeOnBackPressed = false;

	private CustomeTitleBar customeTitleBar = null;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		beforeInit();
		initDataFromIntent();
		initViews(savedInstanceState);
		initListeners();
		afterInit();
	}

	/** Package hook run before initDataFromIntent. */
	void beforeInit()
	{
	}

	/** Package hook run after initListeners. */
	void afterInit()
	{
	}

	protected void initDataFromIntent()
	{
	}

	protected void initViews(Bundle savedInstanceState)
	{
	}

	protected void initListeners()
	{
	}

	/** The title bar of the layout, looked up lazily; null if the screen has none. */
	public CustomeTitleBar getCustomeTitleBar()
	{
		if (customeTitleBar == null && customeTitleBarResId != 0)
		{
			View v = findViewById(customeTitleBarResId);
			if (v instanceof CustomeTitleBar)
				customeTitleBar = (CustomeTitleBar) v;
		}
		return customeTitleBar;
	}

	@Override
	protected void onTitleChanged(CharSequence title, int color)
	{
		super.onTitleChanged(title, color);
		CustomeTitleBar tb = getCustomeTitleBar();
		if (tb != null)
			tb.setTitle(title);
	}

	/**
	 * With goHomeOnBackPressed, back brings the portal (the activity declaring the action
	 * getPackageName()+".main") to the front instead of finishing; on the portal itself, or
	 * without one, the task goes to the background.
	 */
	@Override
	public void onBackPressed()
	{
		if (!goHomeOnBackPressed)
		{
			super.onBackPressed();
			return;
		}
		Intent home = new Intent(getPackageName() + ".main");
		home.setPackage(getPackageName());
		ResolveInfo ri = getPackageManager().resolveActivity(home, PackageManager.MATCH_DEFAULT_ONLY);
		if (ri != null && ri.activityInfo != null && !getClass().getName().equals(ri.activityInfo.name))
		{
			home.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(home);
		}
		else
			moveTaskToBack(true);
	}

	public String $$(int resId)
	{
		return getString(resId);
	}

	protected Activity self()
	{
		return this;
	}

	protected IMClientManager imc()
	{
		return MyApplication.getInstance2().getIMClientManager();
	}

	/** The local user, or null when not logged in. */
	protected RosterElementEntity lu()
	{
		IMClientManager imc = imc();
		return imc == null ? null : imc.getLocalUserInfo();
	}
}
