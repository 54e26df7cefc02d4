/*
 * Caches the gift catalogue fetched from the server as a map from gift ident to Gift. It also
 * turns a gift's drawable name string into a resource id for display. loadDatas clears the cache,
 * queries the catalogue and parses the JSON rows by position. It sets hasLoaded only when a row
 * list was parsed, and getGift reads from the same map. showGiftDrawable depends on
 * getGiftDrawableId and falls back to a default icon when the image cannot be held in memory.
 */
package com.renvovan.rainbowchat.logic.chat_friend.gift.model;

import android.content.Context;
import android.util.Log;
import android.widget.ImageView;

import com.eva.android.HelloR;
import com.eva.epc.common.util.MapNoHash;
import com.eva.framework.dto.DataFromServer;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.logic.chat_friend.gift.GiftsPagerForSend;
import com.renvovan.rainbowchat.network.http.HttpRestHelper;

import java.util.Vector;

/**
 * 礼品元对象。
 *
 */
public class GiftsMeta
{
	private final static String TAG = GiftsMeta.class.getSimpleName();

	// key -> value . gift_ident -> Gift
	private MapNoHash<String, Gift> giftsData = new MapNoHash<String, Gift>();

	/**
	 * Set only by a load that parsed a non-null row list; clearAll resets it, so a failed reload
	 * reports not loaded.
	 */
	private boolean hasLoaded = false;

	/**
	 * 从服务端下载（刷新）页面需要用到的数据。
	 *
	 * @return 本对象
	 */
	public GiftsMeta loadDatas()
	{
		this.clearAll();

		DataFromServer dfs = queryGiftsData();
		if(dfs.isSuccess())
		{
			// ** 整理成Vector对象
			Gson gson = new Gson();
		    // Expects a JSON array of arrays whose inner arrays hold only strings, since every
		    // cell is cast to String below.
		    Vector<Vector> rows = gson.fromJson((String)dfs.getReturnValue(), new TypeToken<Vector<Vector>>(){}.getType());
		    if(rows != null)
		    {
		    	for(Vector r : rows)
		    	{
		    		int idx = 0;
		    		// Columns are, in order: ident, name, price, drawable id name and dialogue
		    		// resource. Unlike the package rows there is no quantity column.
		    		String gift_ident = (String)r.get(idx++);
		    		String gift_name = (String)r.get(idx++);
		    		String price = (String)r.get(idx++);
		    		String res_drawable_id = (String)r.get(idx++);
		    		String res_dialogue = (String)r.get(idx++);

		    		// ** 将服务端下载的数据加载到礼品对象中
					Gift g = new Gift();
					g.setGift_ident(gift_ident);
					g.setGift_name(gift_name);
					g.setPrice(price);
					g.setRes_drawable_id(res_drawable_id);
					g.setRes_dialogue(res_dialogue);
		    		// Rows without an ident are dropped, so getGift can never find them.
		    		if(gift_ident != null)
		    		{
						giftsData.put(gift_ident, g);
		    		}
		    	}

		    	hasLoaded = true;
		    }
		}
		else
		{
			Log.w(TAG, "礼品数据从服务端载入失败："+dfs.getReturnValue());
		}

		return this;
	}

	private static DataFromServer queryGiftsData()
	{
		return HttpRestHelper.queryGifsFromServer();
	}

	/**
	 * 清除所有数据
	 *
	 */
	public void clearAll()
	{
		giftsData.clear();
		hasLoaded = false;
	}

	public boolean isHasLoaded() {
		return hasLoaded;
	}

	/**
	 * 根据给定的 gift_ident获得礼品数据。
	 *
	 * @param giftIdent
	 * @return 未找到时返回null
	 */
	public Gift getGift(String giftIdent)
	{
		if(giftIdent != null)
		{
			return giftsData.get(giftIdent);
		}
		return null;
	}

	public MapNoHash<String, Gift> getGiftsData() {
		return giftsData;
	}

	/**
	 * 是根据指定的资源字符串ID来获得真实的图形资源ID。
	 *
	 * @param res_drawable_id_str
	 * @return 找不到时返回-1
	 */
	public static int getGiftDrawableId(String res_drawable_id_str)
	{
		try
		{
			HelloR R2 = new HelloR();
			// A fresh lookup object is built on every call, so nothing is cached between icons.
			R2.setDefaultRClassPath(R.class.getPackage().getName()); // 使用R真实的包名作为缺省包名

			// Any exception thrown by the lookup is turned into -1 rather than passed to the
			// caller.
			return R2.drawable(res_drawable_id_str);
		}
		catch(Exception e)
		{
			return -1;
		}
	}

	/**
	 * 将指定礼物的图标显示到ImageView控件中。
	 *
	 * @param context
	 * @param viewImage
	 * @param res_drawable_id_str
	 */
	public static void showGiftDrawable(Context context, ImageView viewImage, String res_drawable_id_str)
	{
		try
		{
			// A -1 id makes getDrawable throw, which the generic catch below logs, and the view
			// then keeps whatever image it had.
			viewImage.setImageDrawable(context.getResources().getDrawable(getGiftDrawableId(res_drawable_id_str)));
		}
		// 资源图片过大时可能会抛出此异常，此时使用默认图标
		catch (OutOfMemoryError e)
		{
			viewImage.setImageDrawable(context.getResources().getDrawable(R.drawable.gifts_1_default));
		}
		catch(Exception e)
		{
			Log.w(GiftsPagerForSend.class.getSimpleName(), e);
		}
	}
}
