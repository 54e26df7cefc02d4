/*
 * Builds the title bar for the mall fragment. It has a left my-order button, a right shopping cart
 * button, and a count badge inflated into the bar's right button container. loadTitle attaches the
 * badge, wires both buttons and then refreshes the count. clearShopCarCountView detaches the
 * badge, and refreshShopCarCountShow can be called at any later point to update the count from the
 * mall's cart provider.
 */
package com.renvovan.rainbowchat.logic.main.mainimpl;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.eva.android.widget.ActivityRoot;
import com.renvovan.mall.IntentFactory;
import com.renvovan.mall.MallGlobal;
import com.renvovan.mall.logic.shop.OrderManageActivity;
import com.renvovan.rainbowchat.R;

/**
 * 填配MallFragment对应的标题栏信息的封装类。
 *
 */
public class MallFragmentTitleWrapper extends AbstractFragmentTitleWrapper
{
	private Button shopCar = null;
	private Button myOrder = null;

	private View shopCarCoutViewLayout = null;
	private TextView shopCarCountView = null;

	/**
	 * 根据showActivity包含的标题栏信息初始化本wrapper类。
	 * 
	 * @param showActivity id上有必须标题栏的Activity
	 */
	public MallFragmentTitleWrapper(ActivityRoot showActivity)
	{
		super(showActivity);
	}

	public void loadTitle()
	{
		resetTitle();

		myOrder = super.getTitleBar().getLeftGeneralButton(R.drawable.common_mall_shop_order_btn_selector);
		shopCar = super.getTitleBar().getRightGeneralButton(R.drawable.common_mall_shop_shopping_btn_selector);

		// 取CustomeTitleBar内部的右按钮布局的容器控件
		ViewGroup titleRightButtonsLayout = super.getTitleBar().findViewById(R.id.widget_title_rightBtnLayout);
		// 首先加载角标的布局xml文件
		shopCarCoutViewLayout = LayoutInflater.from(super.parentActivity).inflate(R.layout.common_mall_main_fragment_shop_car_count, titleRightButtonsLayout, false);
		// 取出角标总布局里的droperbulb控件引用
		shopCarCountView = shopCarCoutViewLayout.findViewById(R.id.common_mall_main_layout_entrance_header_shop_car_countView);
		// 添加到标题栏的右按钮布局里
		titleRightButtonsLayout.addView(shopCarCoutViewLayout);

		shopCar.setOnClickListener( (v) -> {
			super.parentActivity.startActivity(IntentFactory.createShopCarActivityIntent(super.parentActivity));
		});

		myOrder.setOnClickListener((v) -> {
			// Users who are not logged in to the mall are handed to processForUserUnLogin instead
			// of opening the order screen.
			if(!MallGlobal.getMallProviderInstance(super.parentActivity).getRobotimeMall().isUserLogin()) {
				MallGlobal.getMallProviderInstance(super.parentActivity).getRobotimeMall().processForUserUnLogin(super.parentActivity);
			} else {
				// 进入网上商城的"我的订单"界面
				Intent oi = new Intent(super.parentActivity, OrderManageActivity.class);
				super.parentActivity.startActivity(oi);
			}
		});

		// 刷新购物车商品计数的显示
		refreshShopCarCountShow();
	}

	/**
	 * 清除用于显示购物车商品数量的title右按钮布局。
	 */
	public void clearShopCarCountView()
	{
		// 取CustomeTitleBar内部的右按钮布局的容器控件
		ViewGroup titleRightButtonsLayout = super.getTitleBar().findViewById(R.id.widget_title_rightBtnLayout);
		// Before any loadTitle the badge field is null, so nothing is removed.
		if(shopCarCoutViewLayout != null) {
			// 从标题栏的右按钮布局里移除
			titleRightButtonsLayout.removeView(shopCarCoutViewLayout);
		}
	}

	public void refreshShopCarCountShow() {
		int shopCarCount = MallGlobal.getMallProviderInstance(super.parentActivity).getRobotimeMall().getShopCarProvider().getGoodsCount();

		// A count of 0 hides the badge. Any other value is shown as plain text, so a count of 3
		// displays "3".
		if(shopCarCount == 0) {
			// Before loadTitle has created the count view it is null, and the refresh leaves the
			// bar unchanged.
			if (shopCarCountView != null)
				shopCarCountView.setVisibility(View.GONE);
		}
		// 否则，显示购物车中的商品数量，即右上购物车图标的角标
		else {
			if (shopCarCountView != null) {
				shopCarCountView.setVisibility(View.VISIBLE);
				shopCarCountView.setText("" + shopCarCount);
			}
		}
	}
}
