/*
 * Gift subclass that adds a count of how many of that gift the user holds in the package;
 * cloneFromGift builds one from a catalogue Gift, copying its fields but not its count.
 */
package com.renvovan.rainbowchat.logic.chat_friend.gift.model;

/**
 * 背包里的礼品对象。
 *
 */
public class GiftInPackage extends Gift
{
	private int quantity  = 0;

	public int getQuantity() {
		return quantity;
	}

	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}

	/**
	 * 构造一个新的实例对象并将给定的礼品对象数据clone过来。
	 *
	 * @param g 礼品信息
	 * @return 新的背包礼品对象（数量为0）
	 */
	public static GiftInPackage cloneFromGift(Gift g)
	{
		GiftInPackage gip = new GiftInPackage();
		gip.setGift_ident(g.getGift_ident());
		gip.setGift_name(g.getGift_name());
		gip.setIs_valid(g.getIs_valid());
		gip.setPrice(String.valueOf(g.getPrice()));
		// The count always starts at zero here, and callers such as receivedNewGift set the real
		// count afterwards.
		gip.setQuantity(0);
		gip.setRes_drawable_id(g.getRes_drawable_id());
		return gip;
	}
}
