/* Stand-in for the com.eva utility library's WidgetUtils: written from the app's calls. */
package com.eva.android.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.eva.android.widget.alert.AlertDialog;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.logic.chat_root.model.Message;

/**
 * Static UI helpers: typed toasts, dialogs, dp conversion, input method, search highlighting.
 */
public class WidgetUtils
{
	public enum ToastType
	{
		OK, INFO, WARN, ERROR
	}

	/** Set by the app (31); the toasts here are plain text toasts on every API level. */
	public static int toastTypeSurport = 31;

	/** One-argument callback for areYouSure. */
	public interface Action
	{
		void actionPerformed(Object obj);
	}

	public static void showToast(Context context, String text)
	{
		showToast(context, text, ToastType.INFO);
	}

	public static void showToast(Context context, String text, ToastType type)
	{
		toast(context, text, Toast.LENGTH_SHORT);
	}

	public static void showToast(Context context, int resId, ToastType type)
	{
		if (context != null)
			showToast(context, context.getString(resId), type);
	}

	public static void showToastLong(Context context, String text, ToastType type)
	{
		toast(context, text, Toast.LENGTH_LONG);
	}

	private static void toast(Context context, String text, int duration)
	{
		if (context == null)
			return;
		Toast.makeText(context.getApplicationContext() != null ? context.getApplicationContext() : context, text, duration).show();
	}

	/** An information dialog with one OK button (a toast when the context is no live Activity). */
	public static void showWithDialog(Context context, String title, String message)
	{
		if (context == null)
			return;
		if (!(context instanceof Activity) || ((Activity) context).isFinishing())
		{
			showToastLong(context, message, ToastType.INFO);
			return;
		}
		new AlertDialog.Builder(context).setTitle(title).setMessage(message)
				.setPositiveButton(R.string.general_ok, null).show();
	}

	/** A confirm dialog: OK runs ok, Cancel runs cancel (may be null). */
	public static void areYouSure(Context context, String message, String title, final Action ok, final Action cancel)
	{
		new AlertDialog.Builder(context).setTitle(title).setMessage(message)
				.setPositiveButton(R.string.general_ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						if (ok != null)
							ok.actionPerformed(null);
					}
				})
				.setNegativeButton(R.string.general_cancel, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						if (cancel != null)
							cancel.actionPerformed(null);
					}
				}).show();
	}

	public static int dip2px(Context context, float dip)
	{
		return (int) (dip * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	/** Puts the drawable on the left of the text view. */
	public static void setDrawLeft(Context context, int drawableResId, TextView view)
	{
		Drawable d = ContextCompat.getDrawable(context, drawableResId);
		if (d != null)
			d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		view.setCompoundDrawables(d, null, null, null);
	}

	/**
	 * Shows "length/max" of the edit text in the counter view, max taken from the edit text's
	 * LengthFilter (length alone if it has none).
	 */
	public static void setTextLengthCounter(final EditText edit, final TextView counter)
	{
		int max = -1;
		for (InputFilter f : edit.getFilters())
		{
			if (f instanceof InputFilter.LengthFilter)
				max = ((InputFilter.LengthFilter) f).getMax();
		}
		final int maxLen = max;
		TextWatcher tw = new TextWatcher()
		{
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
			}

			@Override
			public void afterTextChanged(Editable s)
			{
				int len = s == null ? 0 : s.length();
				counter.setText(maxLen > 0 ? (len + "/" + maxLen) : String.valueOf(len));
			}
		};
		edit.addTextChangedListener(tw);
		tw.afterTextChanged(edit.getText());
	}

	/** Hides the soft keyboard; the view may be null (the activity's focus is used then). */
	public static void hideInputMethod(Activity activity, View view)
	{
		if (activity == null)
			return;
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm == null)
			return;
		View v = view != null ? view : activity.getCurrentFocus();
		if (v == null)
			v = activity.getWindow() != null ? activity.getWindow().getDecorView() : null;
		if (v != null)
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
	}

	/** The text with each (case-insensitive) keyword hit coloured; null if there is no hit. */
	public static SpannableStringBuilder coloredStringForSearch(Context context, String text, String keyword, int colorResId)
	{
		if (text == null || keyword == null || keyword.isEmpty())
			return null;
		String lowText = text.toLowerCase();
		String lowKey = keyword.toLowerCase();
		int idx = lowText.indexOf(lowKey);
		if (idx < 0)
			return null;
		int color = ContextCompat.getColor(context, colorResId);
		SpannableStringBuilder ssb = new SpannableStringBuilder(text);
		while (idx >= 0)
		{
			ssb.setSpan(new ForegroundColorSpan(color), idx, idx + lowKey.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			idx = lowText.indexOf(lowKey, idx + lowKey.length());
		}
		return ssb;
	}

	/** A bitmap of the view as currently laid out (null if it has no size). */
	public static Bitmap generateBitmap(View view)
	{
		if (view == null || view.getWidth() <= 0 || view.getHeight() <= 0)
			return null;
		Bitmap bmp = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bmp));
		return bmp;
	}

	/** Fades a highlight colour out of the row once, then clears the message's flag. */
	public static void highlightOnceMessageteItem(Message message, final View view)
	{
		if (message != null)
			message.setHighlightOnce(false);
		if (view == null)
			return;
		final Drawable oldBg = view.getBackground();
		ObjectAnimator anim = ObjectAnimator.ofArgb(view, "backgroundColor", 0x88FFD54F, 0x00FFD54F);
		anim.setDuration(2000);
		anim.addListener(new AnimatorListenerAdapter()
		{
			@Override
			public void onAnimationEnd(Animator animation)
			{
				view.setBackground(oldBg);
			}
		});
		anim.start();
	}
}
