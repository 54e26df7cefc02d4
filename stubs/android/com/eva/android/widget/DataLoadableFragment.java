/* Stand-in for the com.eva utility library's DataLoadableFragment: written from the app's calls. */
package com.eva.android.widget;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Fragment that shows a loading indicator until showContent(); its content is the layout
 * contentLayout(), inflated into contentView by initViews.
 */
public abstract class DataLoadableFragment extends BaseFragment
{
	/** The inflated contentLayout(). */
	protected View contentView = null;
	private View loadingView = null;

	public DataLoadableFragment()
	{
		super();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		onCreateAfter();
	}

	/** Runs in onCreate (the activity is attached). */
	protected void onCreateAfter()
	{
	}

	protected abstract int contentLayout();

	/** Builds the root: the content (hidden) and a loading indicator. */
	@Override
	protected View initViews(LayoutInflater inflater, ViewGroup container)
	{
		FrameLayout root = new FrameLayout(inflater.getContext());
		root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		contentView = inflater.inflate(contentLayout(), root, false);
		contentView.setVisibility(View.GONE);
		root.addView(contentView);

		ProgressBar pb = new ProgressBar(inflater.getContext());
		root.addView(pb, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		loadingView = pb;
		return root;
	}

	/** Leaves the loading state: hides the indicator and shows the content. */
	protected void showContent()
	{
		if (loadingView != null)
			loadingView.setVisibility(View.GONE);
		if (contentView != null)
			contentView.setVisibility(View.VISIBLE);
	}

	protected Context c()
	{
		return getContext();
	}

	protected Activity a()
	{
		return getActivity();
	}

	/** Rebinds the rows now visible (all rows if none is laid out). */
	protected void notifyVisibleDataSetChanged(LinearLayoutManager layoutManager, RecyclerView.Adapter adapter)
	{
		if (adapter == null)
			return;
		int first = layoutManager == null ? RecyclerView.NO_POSITION : layoutManager.findFirstVisibleItemPosition();
		int last = layoutManager == null ? RecyclerView.NO_POSITION : layoutManager.findLastVisibleItemPosition();
		if (first != RecyclerView.NO_POSITION && last >= first)
			adapter.notifyItemRangeChanged(first, last - first + 1);
		else
			adapter.notifyDataSetChanged();
	}

	/** Touch events forwarded by the host activity; the base ignores them. */
	public boolean dispatchTouchEvent(MotionEvent ev)
	{
		return false;
	}
}
