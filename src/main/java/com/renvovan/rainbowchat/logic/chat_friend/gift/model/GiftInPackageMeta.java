/*
 * Holds the current user's gift package as a map from gift ident to GiftInPackage. The map is
 * filled from the server and then updated locally. loadDatas clears everything, then fetches the
 * rows for the local user's uid and parses them with Gson. It marks the data as loaded only when
 * parsing yields a row list, so a failed query leaves the map empty and hasLoaded false. Between
 * reloads, receivedNewGift adds to the same map and getGiftInPackage reads from it.
 */
package com.renvovan.rainbowchat.logic.chat_friend.gift.model;

import android.content.Context;
import android.util.Log;

import com.eva.epc.common.util.CommonUtils;
import com.eva.epc.common.util.MapNoHash;
import com.eva.framework.dto.DataFromServer;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.http.logic.dto.RosterElementEntity;
import com.renvovan.rainbowchat.network.http.HttpRestHelper;

import java.util.Vector;

/**
 * 礼品背包数据元对象。
 *
 */
public class GiftInPackageMeta
{
	private static final String TAG = GiftInPackageMeta.class.getSimpleName();
	// key -> value . gift_ident -> GiftInPackage
	private MapNoHash<String, GiftInPackage> giftsInPackageData = new MapNoHash<String, GiftInPackage>();

	/**
	 * True only after a load that parsed a non-null row list; clearAll resets it, so a failed
	 * reload also reports not loaded.
	 */
	private boolean hasLoaded = false;

	/**
	 * 从服务端下载（刷新）页面需要用到的数据。
	 *
	 * @param context
	 * @return 本对象
	 */
	public GiftInPackageMeta loadDatas(Context context)
	{
		// Clearing first means a failed or empty reload leaves no entries from the previous load
		// behind.
		this.clearAll();

		DataFromServer dfs = queryGiftsInPackageData(context);
		if(dfs.isSuccess())
		{
			// ** 整理成Vector对象
			Gson gson = new Gson();
		    // The return value is expected to be a JSON array of arrays, and each inner array is
		    // read by position.
		    Vector<Vector> rows = gson.fromJson((String)dfs.getReturnValue(), new TypeToken<Vector<Vector>>(){}.getType());
		    if(rows != null)
		    {
		    	for(Vector r : rows)
		    	{
		    		int idx = 0;
		    		// Columns are, in order: ident, name, price, drawable id name and quantity.
		    		// Each is cast to String, so every row needs at least five string cells.
		    		String gift_ident = (String)r.get(idx++);
		    		String gift_name = (String)r.get(idx++);
		    		String price = (String)r.get(idx++);
		    		String res_drawable_id = (String)r.get(idx++);
		    		String quantity = (String)r.get(idx++);

		    		// ** 将服务端下载的数据加载到礼品背包对象中
					GiftInPackage g = new GiftInPackage();
					g.setGift_ident(gift_ident);
					g.setGift_name(gift_name);
					g.setPrice(price);
					g.setRes_drawable_id(res_drawable_id);
					g.setQuantity(CommonUtils.getIntValue(quantity));
		    		// A row with a null ident is built but never stored.
		    		if(gift_ident != null)
		    		{
						giftsInPackageData.put(gift_ident, g);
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

	/**
	 * 获取礼品背包资源数据.
	 *
	 * @param context
	 * @return 服务端返回的数据，本地用户信息为空时返回失败结果
	 */
	private static DataFromServer queryGiftsInPackageData(Context context)
	{
		RosterElementEntity localRee = MyApplication.getInstance(context).getIMClientManager().getLocalUserInfo();
		// Without a local user no request is made; loadDatas then sees an unsuccessful result and
		// only logs a warning.
		if(localRee == null)
			return new DataFromServer().setSuccess(false);

		return HttpRestHelper.queryUserGifsFromServer(localRee.getUser_uid());
	}

	/**
	 * 清除所有数据
	 *
	 */
	public GiftInPackageMeta clearAll()
	{
		this.giftsInPackageData.clear();
		this.hasLoaded = false;

		return this;
	}

	public boolean isHasLoaded() {
		return hasLoaded;
	}

	/**
	 * 收到新礼品时放入背包：背包中没有则新建（数量为1），已有则数量加1。
	 *
	 * @param g 收到的礼品
	 */
	public void receivedNewGift(Gift g)
	{
		if(g != null && g.getGift_ident() != null)
		{
			GiftInPackage gip = this.getGiftInPackage(g.getGift_ident());
			if(gip == null)
			{
				gip = GiftInPackage.cloneFromGift(g);
				// A first copy starts at 1, so receiving gift A twice gives quantity 1, then 2 on
				// the second call.
				gip.setQuantity(1);
				giftsInPackageData.put(g.getGift_ident(), gip);
			}
			else
			{
				gip.setQuantity(gip.getQuantity()+1);
			}
		}
	}

	/**
	 * 根据给定的 gift_ident获得背包中此礼品的数据。
	 *
	 * @param giftIdent
	 * @return 本方法返回null表示背包中未找到此礼品
	 */
	public GiftInPackage getGiftInPackage(String giftIdent)
	{
		if(giftIdent != null)
		{
			return giftsInPackageData.get(giftIdent);
		}
		return null;
	}

	public MapNoHash<String, GiftInPackage> getGiftsInPackageData() {
		return giftsInPackageData;
	}
}
