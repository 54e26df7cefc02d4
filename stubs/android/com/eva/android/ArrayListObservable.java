/* Stand-in for the com.eva utility library's ArrayListObservable: written from the app's calls. */
package com.eva.android;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

/**
 * An ArrayList whose changes are told to java.util.Observer instances. Each notifying change
 * sends an UpdateDataToObserver; notifyObservers always delivers (no setChanged needed).
 */
public class ArrayListObservable<T> extends Observable
{
	private final ArrayList<T> dataList = new ArrayList<T>();

	/** The live backing list (a real java.util.ArrayList). */
	public ArrayList<T> getDataList()
	{
		return dataList;
	}

	public T get(int index)
	{
		return dataList.get(index);
	}

	public void add(T t)
	{
		add(t, true);
	}

	public void add(T t, boolean notifyObserver)
	{
		dataList.add(t);
		if(notifyObserver)
			notifyObservers(new UpdateDataToObserver<T>(UpdateTypeToObserver.add, t));
	}

	public void add(int index, T t)
	{
		add(index, t, true);
	}

	public void add(int index, T t, boolean notifyObserver)
	{
		dataList.add(index, t);
		if(notifyObserver)
			notifyObservers(new UpdateDataToObserver<T>(UpdateTypeToObserver.add, t));
	}

	/**
	 * Returns the removed element.
	 */
	public T remove(int index, boolean notifyObserver)
	{
		T removed = dataList.remove(index);
		if(notifyObserver)
			notifyObservers(new UpdateDataToObserver<T>(UpdateTypeToObserver.remove, removed));
		return removed;
	}

	public void clear(boolean notifyObserver)
	{
		dataList.clear();
		if(notifyObserver)
			notifyObservers(new UpdateDataToObserver<T>(UpdateTypeToObserver.unknow, null));
	}

	/**
	 * Replaces the whole content with the given list (null leaves it empty).
	 */
	public void putDataList(ArrayList<T> newDatas, boolean notifyObserver)
	{
		dataList.clear();
		if(newDatas != null)
			dataList.addAll(newDatas);
		if(notifyObserver)
			notifyObservers(new UpdateDataToObserver<T>(UpdateTypeToObserver.unknow, null));
	}

	public void removeObserver(Observer o)
	{
		deleteObserver(o);
	}

	@Override
	public void notifyObservers(Object arg)
	{
		setChanged();
		super.notifyObservers(arg);
	}

	/**
	 * What changed: the kind of change and the element concerned (null when unknown).
	 */
	public static class UpdateDataToObserver<T>
	{
		private final UpdateTypeToObserver updateType;
		private final T extraData;

		public UpdateDataToObserver(UpdateTypeToObserver updateType, T extraData)
		{
			this.updateType = updateType;
			this.extraData = extraData;
		}

		public UpdateTypeToObserver getUpdateType()
		{
			return updateType;
		}

		public T getExtraData()
		{
			return extraData;
		}
	}

	public enum UpdateTypeToObserver
	{
		add,
		remove,
		unknow
	}
}
