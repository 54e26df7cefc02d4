/* Stand-in for the com.eva utility library's ChoiceItemPopWindow: written from the app's calls. */
package com.eva.android.widget;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

/**
 * Popup menu from a layout: the constructor inflates it and hands it to
 * initContentViewComponents. A touch outside the view popLayoutId, or the cancel listener,
 * dismisses it. It holds its PopupWindow rather than extending it: callers pass the generic
 * findViewById(...) to showAtLocation, which PopupWindow's hidden IBinder overload makes ambiguous.
 */
public abstract class ChoiceItemPopWindow
{
	/** The listener given to the constructor, for the menu items. */
	protected View.OnClickListener mItemsOnClick = null;

	private final PopupWindow popupWindow;

	public ChoiceItemPopWindow(Activity context, View.OnClickListener itemsOnClick, int layoutResId, final int popLayoutId)
	{
		this.popupWindow = new PopupWindow(context);
		this.mItemsOnClick = itemsOnClick;

		final View menuView = LayoutInflater.from(context).inflate(layoutResId, null);
		initContentViewComponents(menuView);

		popupWindow.setContentView(menuView);
		popupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		popupWindow.setFocusable(true);
		popupWindow.setOutsideTouchable(true);
		popupWindow.setBackgroundDrawable(new ColorDrawable(0x00000000));

		menuView.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				View pop = menuView.findViewById(popLayoutId);
				if (event.getAction() == MotionEvent.ACTION_UP && pop != null)
				{
					float x = event.getX(), y = event.getY();
					if (y < pop.getTop() || y > pop.getBottom() || x < pop.getLeft() || x > pop.getRight())
						dismiss();
				}
				return true;
			}
		});
	}

	/** Shows the popup at a position of the parent's window. */
	public void showAtLocation(View parent, int gravity, int x, int y)
	{
		popupWindow.showAtLocation(parent, gravity, x, y);
	}

	public void dismiss()
	{
		popupWindow.dismiss();
	}

	/** Looks up the menu's views and sets their listeners. */
	protected abstract void initContentViewComponents(View menuView);

	/** A listener that dismisses the popup. */
	protected View.OnClickListener createCancelClickListener()
	{
		return new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dismiss();
			}
		};
	}
}
