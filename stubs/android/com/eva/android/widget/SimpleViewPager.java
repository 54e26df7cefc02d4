/* Stand-in for the com.eva utility library's SimpleViewPager: written from the app's calls. */
package com.eva.android.widget;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;

/**
 * Pager of views with page indicators: the constructor inflates layoutResId into this view and
 * finds the indicator container and the (androidx) ViewPager; putDatas fills both.
 */
public class SimpleViewPager extends FrameLayout
{
	/** A page indicator; the one of the current page is selected. */
	public interface PaggerIndicator
	{
		void setIndicatorSelected(boolean selected);
	}

	/** Plain ImageView indicator; subclasses set the selected / unselected image. */
	public static class DefaultPaggerIndicatorImageView extends ImageView implements PaggerIndicator
	{
		public DefaultPaggerIndicatorImageView(Context context)
		{
			super(context);
		}

		@Override
		public void setIndicatorSelected(boolean selected)
		{
			setAlpha(selected ? 1f : 0.4f);
		}
	}

	private final ViewGroup indicatorContainer;
	private final ViewPager viewPager;
	private ArrayList<View> pages = new ArrayList<View>();
	private ArrayList<PaggerIndicator> indicators = new ArrayList<PaggerIndicator>();

	public SimpleViewPager(Activity context, int layoutResId, int indicatorContainerId, int viewPagerId)
	{
		super(context);
		LayoutInflater.from(context).inflate(layoutResId, this, true);
		indicatorContainer = findViewById(indicatorContainerId);
		viewPager = findViewById(viewPagerId);
		viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener()
		{
			@Override
			public void onPageSelected(int position)
			{
				selectIndicator(position);
			}
		});
	}

	/** Shows the pages and their indicators (first page selected). */
	public void putDatas(ArrayList<View> pages, ArrayList<PaggerIndicator> indicators)
	{
		this.pages = pages == null ? new ArrayList<View>() : pages;
		this.indicators = indicators == null ? new ArrayList<PaggerIndicator>() : indicators;

		if (indicatorContainer != null)
		{
			indicatorContainer.removeAllViews();
			for (PaggerIndicator pi : this.indicators)
			{
				if (pi instanceof View)
					indicatorContainer.addView((View) pi);
			}
		}

		final ArrayList<View> views = this.pages;
		viewPager.setAdapter(new PagerAdapter()
		{
			@Override
			public int getCount()
			{
				return views.size();
			}

			@Override
			public boolean isViewFromObject(View view, Object object)
			{
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position)
			{
				View v = views.get(position);
				if (v.getParent() instanceof ViewGroup)
					((ViewGroup) v.getParent()).removeView(v);
				container.addView(v);
				return v;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object)
			{
				container.removeView((View) object);
			}
		});
		viewPager.setCurrentItem(0);
		selectIndicator(0);
	}

	private void selectIndicator(int position)
	{
		for (int i = 0; i < indicators.size(); i++)
			indicators.get(i).setIndicatorSelected(i == position);
	}
}
