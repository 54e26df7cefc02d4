/* Stand-in for the com.eva utility library's SimpleGridView: written from the app's calls. */
package com.eva.android.widget;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * A page holding a GridView of items (text + icon); a click on an item runs its action.
 */
public class SimpleGridView extends FrameLayout
{
	/** Item click action with its id. */
	public static abstract class DefaultItemAction
	{
		/** The id given by the caller (the app keeps its own copy). */
		protected final int actionId;

		public DefaultItemAction(int actionId)
		{
			this.actionId = actionId;
		}

		/** Runs on a click of the item; obj is the item's DefaultElementDTO. */
		public abstract void actionPerformed(Object obj);
	}

	/** One grid item. */
	public static class DefaultElementDTO
	{
		private final DefaultItemAction action;
		private final String text;
		private final Drawable icon;

		public DefaultElementDTO(DefaultItemAction action, String text, Drawable icon)
		{
			this.action = action;
			this.text = text;
			this.icon = icon;
		}
	}

	private final GridView gridview;

	public SimpleGridView(Activity context, int layoutResId, int gridViewId, final int itemLayoutResId
			, final int itemTextId, final int itemImageId, final ArrayList<DefaultElementDTO> items)
	{
		super(context);
		final LayoutInflater inflater = LayoutInflater.from(context);
		inflater.inflate(layoutResId, this, true);
		gridview = findViewById(gridViewId);
		final ArrayList<DefaultElementDTO> data = items == null ? new ArrayList<DefaultElementDTO>() : items;

		gridview.setAdapter(new BaseAdapter()
		{
			@Override
			public int getCount()
			{
				return data.size();
			}

			@Override
			public Object getItem(int position)
			{
				return data.get(position);
			}

			@Override
			public long getItemId(int position)
			{
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent)
			{
				View v = convertView != null ? convertView : inflater.inflate(itemLayoutResId, parent, false);
				DefaultElementDTO dto = data.get(position);
				TextView tv = v.findViewById(itemTextId);
				if (tv != null)
					tv.setText(dto.text);
				ImageView iv = v.findViewById(itemImageId);
				if (iv != null)
					iv.setImageDrawable(dto.icon);
				return v;
			}
		});
		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				DefaultElementDTO dto = data.get(position);
				if (dto.action != null)
					dto.action.actionPerformed(dto);
			}
		});
	}

	public GridView getGridview()
	{
		return gridview;
	}
}
