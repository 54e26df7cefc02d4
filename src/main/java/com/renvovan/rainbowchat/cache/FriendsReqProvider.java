/*
 * Holds the count of unread friend requests under the object's lock and tells registered Observers
 * the new value. Every change clamps at 0, and observers run on the calling thread after the lock
 * is released, with the value captured inside it.
 */
package com.renvovan.rainbowchat.cache;

import java.util.Observer;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 好友请求未读数的管理服务类.
 * <p>
 * The count never goes below 0. Observers get update(null, Integer count) when a change is
 * asked to notify (the boolean parameter of each setter).
 */
public class FriendsReqProvider
{
	private int unreadCount = 0;

	/**
	 * Copy-on-write, so fire can iterate while observers are added or removed.
	 */
	private final CopyOnWriteArrayList<Observer> unreadChangedObservers = new CopyOnWriteArrayList<Observer>();

	public synchronized int getUnreadCount()
	{
		return unreadCount;
	}

	public void setUnreadCount(int count, boolean notifyObserver)
	{
		int now;
		synchronized (this)
		{
			unreadCount = Math.max(0, count);
			now = unreadCount;
		}
		if(notifyObserver)
			fire(now);
	}

	public void addUnreadCount(int delta, boolean notifyObserver)
	{
		int now;
		synchronized (this)
		{
			// Clamped at 0: a count of 2 with delta -5 gives 0, not -3.
			unreadCount = Math.max(0, unreadCount + delta);
			now = unreadCount;
		}
		if(notifyObserver)
			fire(now);
	}

	public void incrementUnreadCount(boolean notifyObserver)
	{
		addUnreadCount(1, notifyObserver);
	}

	public void clearUnreadCount(boolean notifyObserver)
	{
		setUnreadCount(0, notifyObserver);
	}

	public void addUnreadChangedObserver(Observer o)
	{
		// Null and repeats are ignored, so an observer is called once per notified change.
		if(o != null && !unreadChangedObservers.contains(o))
			unreadChangedObservers.add(o);
	}

	public void removeUnreadChangedObserver(Observer o)
	{
		unreadChangedObservers.remove(o);
	}

	private void fire(int count)
	{
		for(Observer o : unreadChangedObservers)
			o.update(null, count);
	}
}
