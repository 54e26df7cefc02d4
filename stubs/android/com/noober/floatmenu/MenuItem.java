/* Stand-in for the FloatMenu library's MenuItem (a fork with action ids): written from the app's calls. */
package com.noober.floatmenu;

/**
 * One entry of a FloatMenu: text, optional icon and the caller's action id.
 */
public class MenuItem
{
	private String item;
	private int itemResId = 0;
	private int itemActionId = 0;

	public MenuItem()
	{
	}

	public String getItem()
	{
		return item;
	}

	public MenuItem setItem(String item)
	{
		this.item = item;
		return this;
	}

	/** The icon drawable id, 0 for none. */
	public int getItemResId()
	{
		return itemResId;
	}

	public MenuItem setItemResId(int itemResId)
	{
		this.itemResId = itemResId;
		return this;
	}

	public int getItemActionId()
	{
		return itemActionId;
	}

	public MenuItem setItemActionId(int itemActionId)
	{
		this.itemActionId = itemActionId;
		return this;
	}
}
