/* Stand-in for the FloatMenu library's FloatMenu (a fork with setTargetView): written from the app's calls. */
package com.noober.floatmenu;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * A popup holding a vertical list of menu items (icon and text). Shown below its target view
 * (show()) or at a raw screen point (show(Point)); a click passes the item's position.
 */
public class FloatMenu extends PopupWindow
{
	private final Activity activity;
	private final int itemWidthPx;
	private View targetView;
	private final List<MenuItem> menuItems = new ArrayList<MenuItem>();
	private OnItemClickListener onItemClickListener;

	private final LinearLayout menuLayout;

	public interface OnItemClickListener
	{
		void onClick(View v, int position);
	}

	public FloatMenu(Activity activity, int itemWidthDp)
	{
		this(activity, null, itemWidthDp);
	}

	/**
	 * @param anchor the view show() places the menu under (null: set it later with setTargetView)
	 */
	public FloatMenu(Activity activity, View anchor, int itemWidthDp)
	{
		super(activity);
		this.activity = activity;
		this.targetView = anchor;
		this.itemWidthPx = dp(itemWidthDp);

		menuLayout = new LinearLayout(activity);
		menuLayout.setOrientation(LinearLayout.VERTICAL);
		GradientDrawable bg = new GradientDrawable();
		bg.setColor(Color.WHITE);
		bg.setCornerRadius(dp(4));
		bg.setStroke(1, Color.LTGRAY);
		menuLayout.setBackground(bg);

		setContentView(menuLayout);
		setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		setFocusable(true);
		setOutsideTouchable(true);
		setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	}

	public void items(List<MenuItem> items)
	{
		menuItems.clear();
		if(items != null)
			menuItems.addAll(items);
		buildItems();
	}

	public void setOnItemClickListener(OnItemClickListener listener)
	{
		this.onItemClickListener = listener;
	}

	public void setTargetView(View targetView)
	{
		this.targetView = targetView;
	}

	/**
	 * Shows the menu under the target view, right-aligned with it.
	 */
	public void show()
	{
		if(targetView == null || activity.isFinishing())
			return;
		menuLayout.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		showAsDropDown(targetView, targetView.getWidth() - menuLayout.getMeasuredWidth(), 0);
	}

	/**
	 * Shows the menu at the raw screen point, moved left or up to stay on screen.
	 */
	public void show(Point rawPoint)
	{
		if(activity.isFinishing())
			return;
		menuLayout.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		DisplayMetrics dm = activity.getResources().getDisplayMetrics();
		int x = rawPoint.x;
		int y = rawPoint.y;
		if(x + menuLayout.getMeasuredWidth() > dm.widthPixels)
			x = Math.max(0, x - menuLayout.getMeasuredWidth());
		if(y + menuLayout.getMeasuredHeight() > dm.heightPixels)
			y = Math.max(0, y - menuLayout.getMeasuredHeight());
		showAtLocation(activity.getWindow().getDecorView(), Gravity.TOP | Gravity.START, x, y);
	}

	private void buildItems()
	{
		menuLayout.removeAllViews();
		for(int i = 0; i < menuItems.size(); i++)
		{
			final int position = i;
			MenuItem mi = menuItems.get(i);
			TextView tv = new TextView(activity);
			tv.setText(mi.getItem());
			tv.setTextColor(Color.DKGRAY);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
			tv.setGravity(Gravity.CENTER_VERTICAL);
			tv.setPadding(dp(14), dp(11), dp(14), dp(11));
			tv.setMinWidth(itemWidthPx);
			if(mi.getItemResId() != 0)
			{
				Drawable icon = ContextCompat.getDrawable(activity, mi.getItemResId());
				if(icon != null)
				{
					icon.setBounds(0, 0, dp(20), dp(20));
					tv.setCompoundDrawables(icon, null, null, null);
					tv.setCompoundDrawablePadding(dp(10));
				}
			}
			tv.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					dismiss();
					if(onItemClickListener != null)
						onItemClickListener.onClick(v, position);
				}
			});
			menuLayout.addView(tv, new LinearLayout.LayoutParams(itemWidthPx, ViewGroup.LayoutParams.WRAP_CONTENT));
		}
	}

	private int dp(int dp)
	{
		return Math.round(dp * activity.getResources().getDisplayMetrics().density);
	}
}
