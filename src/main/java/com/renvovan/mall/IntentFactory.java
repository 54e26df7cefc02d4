/*
 * Builds the Intent that opens the shopping cart screen from the given Activity, ready to pass to
 * startActivity.
 */
package com.renvovan.mall;

import android.app.Activity;
import android.content.Intent;

import com.renvovan.mall.logic.shop.ShopCarActivity;

/**
 * 商城各界面跳转Intent的工厂类.
 */
public class IntentFactory
{
	/**
	 * 打开购物车界面.
	 */
	public static Intent createShopCarActivityIntent(Activity activity)
	{
		return new Intent(activity, ShopCarActivity.class);
	}
}
