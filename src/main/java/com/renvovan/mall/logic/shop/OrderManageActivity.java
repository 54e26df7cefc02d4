/*
 * Shows the order list screen through MallScreen, backed by an in-memory list that starts empty,
 * so the empty text is what appears.
 */
package com.renvovan.mall.logic.shop;

import android.os.Bundle;
import android.widget.ArrayAdapter;

import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;

/**
 * 我的订单界面：列出当前用户的订单（本机下的订单，目前没有下单入口，故为空）.
 */
public class OrderManageActivity extends FragmentActivity
{
	/** 订单列表 */
	private final ArrayList<String> orders = new ArrayList<>();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		MallScreen screen = new MallScreen(this, "我的订单", "暂无订单");
		// The adapter wraps the orders list itself, so items added to it show after
		// notifyDataSetChanged.
		screen.listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, orders));
	}
}
