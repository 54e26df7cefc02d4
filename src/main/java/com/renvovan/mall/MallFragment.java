/*
 * Supplies the mall tab's content view: a single centered TextView with the empty-mall text,
 * created in code from the inflater's context instead of from a layout.
 */
package com.renvovan.mall;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.renvovan.rainbowchat.R;

/**
 * 商城首页（门户中的“商城”标签页）：目前没有商品，只显示提示；
 * 订单和购物车的入口在标题栏上（见MallFragmentTitleWrapper）.
 */
public class MallFragment extends Fragment
{
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		TextView hint = new TextView(inflater.getContext());
		hint.setGravity(Gravity.CENTER);
		hint.setText(R.string.mall_home_empty);
		// Filling the container both ways puts the centered text in the middle of the whole tab.
		hint.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		return hint;
	}
}
