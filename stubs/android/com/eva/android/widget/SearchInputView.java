/* Stand-in for the com.eva utility library's SearchInputView: written from the app's calls. */
package com.eva.android.widget;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;

/**
 * Search box: an EditText whose every text change (empty included) goes to the query listener.
 */
public class SearchInputView extends FrameLayout
{
	public interface OnQueryTextListener
	{
		void onQueryTextChange(String keyword);
	}

	private EditText editView;
	private OnQueryTextListener onQueryTextListener = null;

	public SearchInputView(Context context)
	{
		super(context);
		init(context);
	}

	public SearchInputView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(context);
	}

	private void init(Context context)
	{
		editView = new EditText(context);
		editView.setSingleLine(true);
		addView(editView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		editView.addTextChangedListener(new TextWatcher()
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
				if (onQueryTextListener != null)
					onQueryTextListener.onQueryTextChange(s == null ? "" : s.toString());
			}
		});
	}

	public void setOnQueryTextListener(OnQueryTextListener l)
	{
		this.onQueryTextListener = l;
	}

	/** Sets the text (the listener fires) and puts the cursor at its end. */
	public void setKeyword(String keyword)
	{
		editView.setText(keyword == null ? "" : keyword);
		editView.setSelection(editView.getText().length());
	}

	public EditText getEditView()
	{
		return editView;
	}
}
