package com.renvovan.mall;

import android.app.Activity;

import com.renvovan.mall.logic.shop.ShopCarProvider;
import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.utils.IntentFactory;

/**
 * The mall state kept by the host app: the mall's API root and the shopping cart. The mall user
 * is the user logged in to the app.
 */
public class MallGlobalImpl extends MallGlobal
{
	/** Root of the mall's REST API (ends with a slash) */
	private final String apiBase;

	private final ShopCarProvider shopCarProvider = new ShopCarProvider();

	public MallGlobalImpl(String apiBase)
	{
		this.apiBase = apiBase;
	}

	public String getApiBase()
	{
		return apiBase;
	}

	@Override
	public boolean isUserLogin()
	{
		MyApplication app = MyApplication.getInstance2();
		return app != null && app.getIMClientManager().getLocalUserInfo() != null;
	}

	/**
	 * Opens the login screen.
	 */
	@Override
	public void processForUserUnLogin(Activity activity)
	{
		activity.startActivity(IntentFactory.createLoginIntent(activity));
	}

	@Override
	public ShopCarProvider getShopCarProvider()
	{
		return shopCarProvider;
	}
}
