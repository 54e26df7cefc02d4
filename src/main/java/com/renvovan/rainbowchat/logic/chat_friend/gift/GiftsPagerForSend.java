/*
 * Builds a paged grid of gifts from a catalogue: each gift becomes a grid item labelled with its
 * name and price, the items are split eight to a page in four columns, and each page gets an
 * indicator dot. A click hands the gift to the subclass through fireGiftSelected, which decides
 * what choosing it does.
 */
package com.renvovan.rainbowchat.logic.chat_friend.gift;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.eva.android.widget.SimpleGridView;
import com.eva.android.widget.SimpleViewPager;
import com.eva.android.widget.WidgetUtils;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.logic.chat_friend.gift.model.Gift;
import com.renvovan.rainbowchat.logic.chat_friend.gift.model.GiftsMeta;

import java.util.ArrayList;

/**
 * The gift catalogue in pages of 4x2 (icon, name and price); a click picks a gift.
 */
public abstract class GiftsPagerForSend extends SimpleViewPager
{
	/**
	 * Four columns by two rows.
	 */
	private static final int GIFTS_PER_PAGE = 8;

	private Activity parentActivity = null;

	public GiftsPagerForSend(Activity parentActivity)
	{
		super(parentActivity, R.layout.chatting_plus_functions_viewpager, R.id.chatting_plus_functions_viewpager_layoutBottom, R.id.chatting_plus_functions_viewpager_viewPager);
		this.parentActivity = parentActivity;
	}

	/**
	 * Shows the gifts of the catalogue.
	 */
	public void refresh(GiftsMeta giftsMeta)
	{
		ArrayList<SimpleGridView.DefaultElementDTO> items = new ArrayList<SimpleGridView.DefaultElementDTO>();
		// Items follow the iteration order of the catalogue map's values.
		for(final Gift g : giftsMeta.getGiftsData().values())
		{
			// The click action captures its own gift, so each item reports the gift it shows.
			items.add(new SimpleGridView.DefaultElementDTO(new SimpleGridView.DefaultItemAction(0)
			{
				@Override
				public void actionPerformed(Object obj)
				{
					fireGiftSelected(g);
				}
			}, g.getGift_name() + " " + g.getPrice(), getGiftDrawable(g)));
		}

		ArrayList<View> pages = new ArrayList<View>();
		ArrayList<PaggerIndicator> indicators = new ArrayList<PaggerIndicator>();
		// E.g. 11 gifts give pages of items 0-7 and 8-10; an empty catalogue gives no pages.
		for(int start = 0; start < items.size(); start += GIFTS_PER_PAGE)
		{
			// The subList is copied into a new list, so each page holds its own items rather than
			// a view into the full list.
			SimpleGridView grid = new SimpleGridView(parentActivity,
					R.layout.chatting_plus_functions_gridview,
					R.id.chatting_plus_functions_gridview_id,
					R.layout.chatting_plus_functions_gridview_item,
					R.id.chatting_plus_functions_gridview_item_nameView,
					R.id.chatting_plus_functions_gridview_item_imageView,
					new ArrayList<SimpleGridView.DefaultElementDTO>(items.subList(start, Math.min(start + GIFTS_PER_PAGE, items.size()))));
			// A transparent selector hides the grid's default press highlight.
			grid.getGridview().setSelector(new ColorDrawable(0));
			grid.getGridview().setNumColumns(4);
			pages.add(grid);

			DefaultPaggerIndicatorImageView pi = new DefaultPaggerIndicatorImageView(parentActivity)
			{
				@Override
				public void setIndicatorSelected(boolean selected)
				{
					// Swaps the dot image between its selected and unselected state.
					setImageResource(selected ? R.drawable.chatting_morefunc_pager_indicator_selected_icon
							: R.drawable.chatting_morefunc_pager_indicator_unselected_icon);
				}
			};
			// 5 dp on each side, converted to pixels for this screen, spaces the dots apart.
			pi.setPadding(WidgetUtils.dip2px(parentActivity, 5f), 0, WidgetUtils.dip2px(parentActivity, 5f), 0);
			indicators.add(pi);
		}
		// Pages and indicators are built in step, so the two lists always have the same length.
		putDatas(pages, indicators);
	}

	private Drawable getGiftDrawable(Gift g)
	{
		int resId = GiftsMeta.getGiftDrawableId(g.getRes_drawable_id());
		// A gift whose id maps to no drawable (0 or less) falls back to the default gift image.
		return parentActivity.getResources().getDrawable(resId > 0 ? resId : R.drawable.gifts_1_default);
	}

	/** A gift was clicked */
	protected abstract void fireGiftSelected(Gift gift);
}
