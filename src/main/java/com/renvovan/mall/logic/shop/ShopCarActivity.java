/*
 * Shows the shopping cart screen through MallScreen, listing the goods ids from the cart held by
 * the host app's mall state.
 */
package com.renvovan.mall.logic.shop;

import android.os.Bundle;
import android.widget.ArrayAdapter;

import androidx.fragment.app.FragmentActivity;

import com.renvovan.mall.MallGlobal;

/**
 * 购物车界面：列出购物车中的商品.
 */
public class ShopCarActivity extends FragmentActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		MallScreen screen = new MallScreen(this, "购物车", "购物车是空的");
		ShopCarProvider shopCar = MallGlobal.getMallProviderInstance(this).getRobotimeMall().getShopCarProvider();
		// The adapter wraps the cart's live goods list rather than a copy, so the screen shows
		// what the cart holds when it draws.
		screen.listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, shopCar.getGoods()));
	}
}
