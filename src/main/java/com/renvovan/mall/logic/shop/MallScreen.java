/*
 * Builds an Activity's whole content view in code and exposes the list and its empty-text view, so
 * the calling Activity only has to set an adapter. Creating it calls setContentView, which
 * replaces whatever content the Activity had, so it belongs in onCreate after super.onCreate.
 */
package com.renvovan.mall.logic.shop;

import android.app.Activity;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

/**
 * The plain page of the mall screens: a title, a list and the text shown while the list is
 * empty. Built in code.
 */
class MallScreen
{
	final ListView listView;
	final TextView emptyView;

	MallScreen(Activity activity, String title, String emptyText)
	{
		// Pixels per dp, so the 12 dp title padding scales with the screen, e.g. 36 px at density
		// 3.
		float dp = activity.getResources().getDisplayMetrics().density;

		LinearLayout root = new LinearLayout(activity);
		root.setOrientation(LinearLayout.VERTICAL);

		TextView titleView = new TextView(activity);
		titleView.setText(title);
		titleView.setTextSize(18);
		titleView.setGravity(Gravity.CENTER);
		titleView.setPadding(0, (int)(12 * dp), 0, (int)(12 * dp));
		root.addView(titleView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		listView = new ListView(activity);
		// Height 0 with weight 1 gives the list all the height left under the title.
		root.addView(listView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

		emptyView = new TextView(activity);
		emptyView.setText(emptyText);
		emptyView.setGravity(Gravity.CENTER);
		root.addView(emptyView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
		// ListView hides itself and shows emptyView while its adapter has no items, and does the
		// reverse otherwise, so the two can share the same weight 1 slot.
		listView.setEmptyView(emptyView);

		activity.setContentView(root);
	}
}
