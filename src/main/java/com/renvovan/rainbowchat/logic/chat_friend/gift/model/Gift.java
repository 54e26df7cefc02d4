/*
 * Data holder for one catalogue gift. Every field starts as null or 0 until it is set. The price
 * is kept as an int even though it arrives as text.
 */
package com.renvovan.rainbowchat.logic.chat_friend.gift.model;

/**
 * 礼品对象。
 */
public class Gift
{
	/** 礼品标识 */
	private String gift_ident = null;
	/** 礼品名称 */
	private String gift_name = null;
	/** 价格（积分） */
	private int price = 0;
	/** 礼品图标的drawable资源名 */
	private String res_drawable_id = null;
	/** 礼品台词 */
	private String res_dialogue = null;
	/** 是否有效（"1"有效） */
	private String is_valid = null;

	public String getGift_ident()
	{
		return gift_ident;
	}

	public void setGift_ident(String gift_ident)
	{
		this.gift_ident = gift_ident;
	}

	public String getGift_name()
	{
		return gift_name;
	}

	public void setGift_name(String gift_name)
	{
		this.gift_name = gift_name;
	}

	public int getPrice()
	{
		return price;
	}

	/**
	 * The server sends the price as text; text that is not a number gives 0.
	 */
	public void setPrice(String price)
	{
		try
		{
			// Surrounding spaces are trimmed before parsing. " 20 " gives 20 and null gives 0.
			// Text that is not a number, or that is too large for an int (such as "99999999999"),
			// throws NumberFormatException and falls through to 0.
			this.price = (price == null ? 0 : Integer.parseInt(price.trim()));
		}
		catch (NumberFormatException e)
		{
			this.price = 0;
		}
	}

	public String getRes_drawable_id()
	{
		return res_drawable_id;
	}

	public void setRes_drawable_id(String res_drawable_id)
	{
		this.res_drawable_id = res_drawable_id;
	}

	public String getRes_dialogue()
	{
		return res_dialogue;
	}

	public void setRes_dialogue(String res_dialogue)
	{
		this.res_dialogue = res_dialogue;
	}

	public String getIs_valid()
	{
		return is_valid;
	}

	public void setIs_valid(String is_valid)
	{
		this.is_valid = is_valid;
	}
}
