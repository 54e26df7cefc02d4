/* Stand-in for the com.eva utility library's BaseFragment: written from the app's calls. */
package com.eva.android.widget;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.renvovan.rainbowchat.IMClientManager;
import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.http.logic.dto.RosterElementEntity;

/**
 * Fragment template: onCreateView returns initViews(inflater, container), then initListeners runs.
 */
public abstract class BaseFragment extends Fragment
{
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = initViews(inflater, container);
		initListeners();
		return v;
	}

	protected abstract View initViews(LayoutInflater inflater, ViewGroup container);

	protected void initListeners()
	{
	}

	public String $$(int resId)
	{
		return getString(resId);
	}

	/** The local user, or null when not logged in. */
	protected RosterElementEntity lu()
	{
		IMClientManager imc = MyApplication.getInstance2().getIMClientManager();
		return imc == null ? null : imc.getLocalUserInfo();
	}
}
