/* Stand-in for the com.eva utility library's alert.AlertDialog: written from the app's calls. */
package com.eva.android.widget.alert;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Dialog built in code from its Builder: optional icon and title, message, custom view and up to
 * three buttons. A button click calls its listener with (dialog, which), then dismiss().
 * Extends android.app.Dialog directly (callers reflect its mShowing field on the superclass).
 */
public class AlertDialog extends Dialog
{
	public AlertDialog(Context context)
	{
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	}

	public static class Builder
	{
		private final Context context;
		private CharSequence title;
		private CharSequence message;
		private int iconResId = 0;
		private View view;
		private boolean cancelable = true;
		private CharSequence positiveText, negativeText, neutralText;
		private DialogInterface.OnClickListener positiveListener, negativeListener, neutralListener;

		public Builder(Context context)
		{
			this.context = context;
		}

		public Builder setTitle(int resId)
		{
			this.title = context.getText(resId);
			return this;
		}

		public Builder setTitle(CharSequence title)
		{
			this.title = title;
			return this;
		}

		public Builder setMessage(int resId)
		{
			this.message = context.getText(resId);
			return this;
		}

		public Builder setMessage(CharSequence message)
		{
			this.message = message;
			return this;
		}

		public Builder setIcon(int resId)
		{
			this.iconResId = resId;
			return this;
		}

		public Builder setView(View view)
		{
			this.view = view;
			return this;
		}

		public Builder setCancelable(boolean cancelable)
		{
			this.cancelable = cancelable;
			return this;
		}

		public Builder setPositiveButton(int resId, DialogInterface.OnClickListener l)
		{
			return setPositiveButton(context.getText(resId), l);
		}

		public Builder setPositiveButton(CharSequence text, DialogInterface.OnClickListener l)
		{
			this.positiveText = text;
			this.positiveListener = l;
			return this;
		}

		public Builder setNegativeButton(int resId, DialogInterface.OnClickListener l)
		{
			return setNegativeButton(context.getText(resId), l);
		}

		public Builder setNegativeButton(CharSequence text, DialogInterface.OnClickListener l)
		{
			this.negativeText = text;
			this.negativeListener = l;
			return this;
		}

		public Builder setNeutralButton(CharSequence text, DialogInterface.OnClickListener l)
		{
			this.neutralText = text;
			this.neutralListener = l;
			return this;
		}

		private AlertDialog create()
		{
			final AlertDialog dialog = new AlertDialog(context);
			int pad = dp(16);

			LinearLayout root = new LinearLayout(context);
			root.setOrientation(LinearLayout.VERTICAL);
			root.setPadding(pad, pad, pad, dp(8));

			if (title != null || iconResId != 0)
			{
				LinearLayout header = new LinearLayout(context);
				header.setOrientation(LinearLayout.HORIZONTAL);
				header.setGravity(Gravity.CENTER_VERTICAL);
				if (iconResId != 0)
				{
					ImageView icon = new ImageView(context);
					icon.setImageResource(iconResId);
					icon.setPadding(0, 0, dp(8), 0);
					header.addView(icon);
				}
				if (title != null)
				{
					TextView titleView = new TextView(context);
					titleView.setText(title);
					titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f);
					header.addView(titleView);
				}
				root.addView(header);
			}

			if (message != null)
			{
				TextView messageView = new TextView(context);
				messageView.setText(message);
				messageView.setPadding(0, dp(12), 0, dp(12));
				root.addView(messageView);
			}

			if (view != null)
			{
				if (view.getParent() instanceof ViewGroup)
					((ViewGroup) view.getParent()).removeView(view);
				FrameLayout custom = new FrameLayout(context);
				custom.addView(view);
				root.addView(custom);
			}

			LinearLayout buttons = new LinearLayout(context);
			buttons.setOrientation(LinearLayout.HORIZONTAL);
			buttons.setGravity(Gravity.END);
			addButton(dialog, buttons, negativeText, negativeListener, DialogInterface.BUTTON_NEGATIVE);
			addButton(dialog, buttons, neutralText, neutralListener, DialogInterface.BUTTON_NEUTRAL);
			addButton(dialog, buttons, positiveText, positiveListener, DialogInterface.BUTTON_POSITIVE);
			if (buttons.getChildCount() > 0)
				root.addView(buttons);

			dialog.setContentView(root);
			dialog.setCancelable(cancelable);
			return dialog;
		}

		public AlertDialog show()
		{
			AlertDialog dialog = create();
			dialog.show();
			return dialog;
		}

		private void addButton(final AlertDialog dialog, LinearLayout bar, CharSequence text
				, final DialogInterface.OnClickListener l, final int which)
		{
			if (text == null)
				return;
			Button b = new Button(context);
			b.setText(text);
			b.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if (l != null)
						l.onClick(dialog, which);
					dialog.dismiss();
				}
			});
			bar.addView(b);
		}

		private int dp(float v)
		{
			return (int) (v * context.getResources().getDisplayMetrics().density + 0.5f);
		}
	}
}
