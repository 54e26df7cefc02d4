/* Stand-in for the com.eva utility library's ARecyclerViewAdapter: written from the app's calls. */
package com.eva.android.widget;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * RecyclerView adapter over a List (from createListData(), called once the fields are set).
 * The base onBindViewHolder wires the row's click and long click to the listeners; the
 * dataSetChanged() hook runs after each notify (through an AdapterDataObserver).
 */
public abstract class ARecyclerViewAdapter<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
	public interface OnItemClickListener
	{
		void onItemClick(int position);
	}

	public interface OnLongClickListener
	{
		boolean onLongClick(int position);
	}

	protected Context context = null;
	protected LayoutInflater layoutInflater = null;
	protected int itemResId = -1;
	protected List<T> listData = null;

	private OnItemClickListener onItemClickListener = null;
	private OnLongClickListener onLongClickListener = null;

	public ARecyclerViewAdapter(Activity context, int itemResId, OnItemClickListener onItemClickListener)
	{
		this(context, itemResId, onItemClickListener, null);
	}

	public ARecyclerViewAdapter(Activity context, int itemResId, OnItemClickListener onItemClickListener, OnLongClickListener onLongClickListener)
	{
		this.context = context;
		this.layoutInflater = LayoutInflater.from(context);
		this.itemResId = itemResId;
		this.onItemClickListener = onItemClickListener;
		this.onLongClickListener = onLongClickListener;
		this.listData = createListData();
		if (this.listData == null)
			this.listData = new ArrayList<T>();

		registerAdapterDataObserver(new RecyclerView.AdapterDataObserver()
		{
			@Override
			public void onChanged()
			{
				dataSetChanged();
			}

			@Override
			public void onItemRangeInserted(int positionStart, int itemCount)
			{
				dataSetChanged();
			}

			@Override
			public void onItemRangeRemoved(int positionStart, int itemCount)
			{
				dataSetChanged();
			}
		});
	}

	protected List<T> createListData()
	{
		return new ArrayList<T>();
	}

	public List<T> getListData()
	{
		return listData;
	}

	/** Replaces the list; the caller notifies. */
	public void setListData(List<T> listData)
	{
		this.listData = listData == null ? new ArrayList<T>() : listData;
	}

	public boolean checkIndexValid(int index)
	{
		return listData != null && index >= 0 && index < listData.size();
	}

	/** The row's data, or null if the index is out of range. */
	public T getItem(int position)
	{
		return checkIndexValid(position) ? listData.get(position) : null;
	}

	@Override
	public int getItemCount()
	{
		return listData == null ? 0 : listData.size();
	}

	@Override
	public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position)
	{
		holder.itemView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (onItemClickListener != null)
					onItemClickListener.onItemClick(positionOf(holder, position));
			}
		});
		holder.itemView.setOnLongClickListener(new View.OnLongClickListener()
		{
			@Override
			public boolean onLongClick(View v)
			{
				return onLongClickListener != null && onLongClickListener.onLongClick(positionOf(holder, position));
			}
		});
	}

	private static int positionOf(RecyclerView.ViewHolder holder, int boundPosition)
	{
		int p = holder.getAdapterPosition();
		return p == RecyclerView.NO_POSITION ? boundPosition : p;
	}

	/** Runs after each data change notification. */
	protected void dataSetChanged()
	{
	}
}
