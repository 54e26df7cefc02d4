package com.renvovan.mall.logic.shop;

import java.util.ArrayList;
import java.util.List;

/**
 * The shopping cart: the goods put into it in this session.
 */
public class ShopCarProvider
{
	/** ids of the goods in the cart */
	private final ArrayList<String> goods = new ArrayList<>();

	/** The goods in the cart (live list). */
	public List<String> getGoods()
	{
		return goods;
	}

	/** Number of goods in the cart. */
	public int getGoodsCount()
	{
		return goods.size();
	}
}
