package com.renvovan.mall;

import android.app.Activity;
import android.content.Context;

import com.renvovan.mall.logic.shop.ShopCarProvider;
import com.renvovan.rainbowchat.MyApplication;

/**
 * The mall module's global state, as the host app sees it.
 */
public abstract class MallGlobal
{
	/**
	 * Implemented by the host app's object that holds the mall state (IMClientManager).
	 */
	public interface RobotimeMallProvider
	{
		MallGlobal getRobotimeMall();
	}

	/**
	 * The host app's mall provider.
	 */
	public static RobotimeMallProvider getMallProviderInstance(Context context)
	{
		return MyApplication.getInstance(context).getIMClientManager();
	}

	/** Whether a user is logged in, so the mall may show his orders. */
	public abstract boolean isUserLogin();

	/** What to do when the user must log in first. */
	public abstract void processForUserUnLogin(Activity activity);

	/** The shopping cart. */
	public abstract ShopCarProvider getShopCarProvider();
}
