/* Stand-in for the com.eva utility library's CustomeTitleBar: written from the app's calls. */
package com.eva.android.widget;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvovan.rainbowchat.R;

/**
 * Title bar built in code: a centred title, a left LinearLayout with the back button (finishes
 * the activity) and a general button, and a right layout (id widget_title_rightBtnLayout)
 * with a general button. The general buttons start hidden.
 */
public class CustomeTitleBar extends FrameLayout
{
	private TextView titleView;
	private Button leftBackButton;
	private Button leftGeneralButton;
	private Button rightGeneralButton;

	public CustomeTitleBar(Context context)
	{
		super(context);
		init(context);
	}

	public CustomeTitleBar(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(context);
	}

	private void init(Context context)
	{
		int pad = WidgetUtils.dip2px(context, 8f);
		setMinimumHeight(WidgetUtils.dip2px(context, 48f));

		titleView = new TextView(context);
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f);
		titleView.setSingleLine(true);
		titleView.setGravity(Gravity.CENTER);
		addView(titleView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

		LinearLayout leftLayout = new LinearLayout(context);
		leftLayout.setOrientation(LinearLayout.HORIZONTAL);
		leftLayout.setGravity(Gravity.CENTER_VERTICAL);
		leftLayout.setPadding(pad, 0, pad, 0);
		addView(leftLayout, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.START | Gravity.CENTER_VERTICAL));

		leftBackButton = new Button(context);
		leftBackButton.setText("<");
		leftBackButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Activity a = findActivity(getContext());
				if (a != null)
					a.finish();
			}
		});
		leftLayout.addView(leftBackButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		leftGeneralButton = new Button(context);
		leftGeneralButton.setVisibility(View.GONE);
		leftLayout.addView(leftGeneralButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		LinearLayout rightLayout = new LinearLayout(context);
		rightLayout.setId(R.id.widget_title_rightBtnLayout);
		rightLayout.setOrientation(LinearLayout.HORIZONTAL);
		rightLayout.setGravity(Gravity.CENTER_VERTICAL);
		rightLayout.setPadding(pad, 0, pad, 0);
		addView(rightLayout, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.END | Gravity.CENTER_VERTICAL));

		rightGeneralButton = new Button(context);
		rightGeneralButton.setVisibility(View.GONE);
		rightLayout.addView(rightGeneralButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	private static Activity findActivity(Context c)
	{
		while (c instanceof ContextWrapper)
		{
			if (c instanceof Activity)
				return (Activity) c;
			c = ((ContextWrapper) c).getBaseContext();
		}
		return null;
	}

	/** Set by ActivityRoot whenever the activity title changes. */
	void setTitle(CharSequence title)
	{
		titleView.setText(title);
	}

	public Button getLeftBackButton()
	{
		return leftBackButton;
	}

	public void setLeftBackButtonVisible(boolean visible)
	{
		leftBackButton.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	public Button getLeftGeneralButton()
	{
		return leftGeneralButton;
	}

	/** Shows the left general button with the given background. */
	public Button getLeftGeneralButton(int backgroundResId)
	{
		return showWithBackground(leftGeneralButton, backgroundResId);
	}

	public Button getRightGeneralButton()
	{
		return rightGeneralButton;
	}

	/** Shows the right general button with the given background. */
	public Button getRightGeneralButton(int backgroundResId)
	{
		return showWithBackground(rightGeneralButton, backgroundResId);
	}

	/**
	 * Shows the button as small as its background (a 32dp placeholder), with the word of the string
	 * that has the background's name, in white on it, so the title stays in sight.
	 */
	private static Button showWithBackground(Button b, int backgroundResId)
	{
		Context c = b.getContext();
		int word = c.getResources().getIdentifier(c.getResources().getResourceEntryName(backgroundResId), "string", c.getPackageName());
		int pad = WidgetUtils.dip2px(c, 4f);
		b.setVisibility(View.VISIBLE);
		b.setBackgroundResource(backgroundResId);
		b.setMinWidth(0);
		b.setMinimumWidth(0);
		b.setMinHeight(0);
		b.setMinimumHeight(0);
		b.setPadding(pad, pad, pad, pad);
		b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f);
		b.setTextColor(0xFFFFFFFF);
		b.setAllCaps(false);
		b.setText(word != 0 ? c.getString(word) : "");
		return b;
	}
}
