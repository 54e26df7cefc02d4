/* Stand-in for the com.eva utility library's AListAdapter2: written from the app's calls. */
package com.eva.android.widget;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import java.util.ArrayList;

/**
 * BaseAdapter over an ArrayList (from createListData(), called once the fields are set).
 * Subclasses write getView; every notifyDataSetChanged() ends with the dataSetChanged() hook.
 */
public abstract class AListAdapter2<T> extends BaseAdapter
{
	protected Context context = null;
	protected LayoutInflater layoutInflater = null;
	/** Row layout (-1 when rows are inflated otherwise). */
	protected int itemResId = -1;
	private ArrayList<T> listData = null;

	public AListAdapter2(Activity context, int itemResId)
	{
		this.context = context;
		this.layoutInflater = LayoutInflater.from(context);
		this.itemResId = itemResId;
		this.listData = createListData();
		if (this.listData == null)
			this.listData = new ArrayList<T>();
	}

	protected ArrayList<T> createListData()
	{
		return new ArrayList<T>();
	}

	public ArrayList<T> getListData()
	{
		return listData;
	}

	/** Replaces the list and notifies. */
	public void setListData(ArrayList<T> listData)
	{
		this.listData = listData == null ? new ArrayList<T>() : listData;
		notifyDataSetChanged();
	}

	/** Removes the row (if the index is valid) and notifies. */
	public void removeItem(int index)
	{
		if (checkIndexValid(index))
		{
			listData.remove(index);
			notifyDataSetChanged();
		}
	}

	public boolean checkIndexValid(int index)
	{
		return listData != null && index >= 0 && index < listData.size();
	}

	@Override
	public int getCount()
	{
		return listData == null ? 0 : listData.size();
	}

	/** The row's data, or null if the index is out of range. */
	@Override
	public T getItem(int position)
	{
		return checkIndexValid(position) ? listData.get(position) : null;
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	public Context getContext()
	{
		return context;
	}

	@Override
	public void notifyDataSetChanged()
	{
		super.notifyDataSetChanged();
		dataSetChanged();
	}

	/** Runs after every notifyDataSetChanged(). */
	protected void dataSetChanged()
	{
	}
}
