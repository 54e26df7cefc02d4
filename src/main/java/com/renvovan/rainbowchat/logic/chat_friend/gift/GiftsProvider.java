/*
 * Holds one process-wide gift catalogue and one gift bag for the logged-in user, handed out by a
 * lazily created singleton. Before returning the bag, the bag getter compares the current user's
 * uid with the uid that owned the bag and clears the bag when they differ, so a new login starts
 * from an empty bag. Either getter can load on the calling thread. LoadMetaAsyncTask instead runs
 * a subclass's load() in the background, can show a modal progress dialog over an Activity, and
 * passes the meta to an Observer on the UI thread only when loading succeeded.
 */
package com.renvovan.rainbowchat.logic.chat_friend.gift;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.http.logic.dto.RosterElementEntity;
import com.renvovan.rainbowchat.logic.chat_friend.gift.model.GiftInPackageMeta;
import com.renvovan.rainbowchat.logic.chat_friend.gift.model.GiftsMeta;

import java.util.Observer;

/**
 * 礼品数据（全部礼品、当前用户的礼品背包）的全局持有者。
 */
public class GiftsProvider
{
	private final static String TAG = GiftsProvider.class.getSimpleName();

	private static GiftsProvider instance = null;

	/** 全部礼品 */
	private final GiftsMeta giftsMeta = new GiftsMeta();
	/** 当前用户的礼品背包 */
	private final GiftInPackageMeta giftInPackageMeta = new GiftInPackageMeta();
	/** 礼品背包所属的用户uid */
	private String giftInPackageOwnerUid = null;

	/**
	 * Synchronized so that two threads calling first at the same time cannot create two providers.
	 */
	public static synchronized GiftsProvider getIntance()
	{
		if(instance == null)
			instance = new GiftsProvider();
		return instance;
	}

	private GiftsProvider()
	{
	}

	/**
	 * 当前用户的礼品背包（换了登录用户时先清空）.
	 *
	 * @param loadNow true loads it from the server at once (blocking: not on the UI thread)
	 */
	public synchronized GiftInPackageMeta getGiftInPackageMeta(boolean loadNow, Context context)
	{
		MyApplication app = MyApplication.getInstance2();
		RosterElementEntity localRee = (app == null ? null : app.getIMClientManager().getLocalUserInfo());
		String uid = (localRee == null ? null : localRee.getUser_uid());
		// Null-safe comparison: current null with owner "a" clears the bag; current "b" with owner
		// "b" keeps it; null with null keeps it.
		if(uid == null ? giftInPackageOwnerUid != null : !uid.equals(giftInPackageOwnerUid))
		{
			// The bag is cleared before the new owner is recorded, so it never holds the previous
			// user's gifts under the new uid.
			giftInPackageMeta.clearAll();
			giftInPackageOwnerUid = uid;
		}

		// The load runs on the caller's thread while this provider's lock is held, so other bag
		// requests wait until it finishes.
		if(loadNow)
			giftInPackageMeta.loadDatas(context);
		return giftInPackageMeta;
	}

	/**
	 * 全部礼品.
	 *
	 * @param loadNow true loads them from the server at once (blocking: not on the UI thread)
	 */
	public GiftsMeta getGiftsMeta(boolean loadNow)
	{
		// Unlike the bag getter, this method is not synchronized, so this load is not serialized
		// with other callers.
		if(loadNow)
			giftsMeta.loadDatas();
		return giftsMeta;
	}

	/**
	 * Runs the loading in the background and, when the data is loaded, calls the observer on
	 * the UI thread with the meta as its argument. execute(meta, observer).
	 */
	public static abstract class LoadMetaAsyncTask<T extends LoadMetaAsyncTask<T>> extends AsyncTask<Object, Integer, Object[]>
	{
		protected Context context = null;
		private boolean showProgress = true;
		private ProgressDialog progressDialog = null;

		public LoadMetaAsyncTask(Context context)
		{
			this.context = context;
		}

		/**
		 * @return this task
		 */
		@SuppressWarnings("unchecked")
		public T setShowProgress(boolean showProgress)
		{
			this.showProgress = showProgress;
			// The unchecked cast holds because each subclass passes itself as T, as both
			// subclasses below do.
			return (T)this;
		}

		@Override
		protected void onPreExecute()
		{
			// A dialog is shown only over a live Activity. With any other context, or a finishing
			// activity, no dialog is created and onPostExecute has nothing to dismiss.
			if(showProgress && context instanceof Activity && !((Activity)context).isFinishing())
			{
				progressDialog = new ProgressDialog(context);
				progressDialog.setMessage(context.getString(R.string.general_loading));
				// Not cancelable, so the dialog stays until onPostExecute dismisses it.
				progressDialog.setCancelable(false);
				progressDialog.show();
			}
		}

		@Override
		protected Object[] doInBackground(Object... params)
		{
			// execute must receive the meta as its first argument; the observer is an optional
			// second argument.
			Object meta = params[0];
			Observer observer = (params.length > 1 ? (Observer)params[1] : null);
			try
			{
				// The result layout is {meta, observer, Boolean loaded}, and onPostExecute reads
				// these three entries by index.
				return new Object[]{meta, observer, load(meta)};
			}
			catch (Exception e)
			{
				Log.w(TAG, e);
				// An exception thrown by load counts as a failed load, so the observer is not
				// called.
				return new Object[]{meta, observer, false};
			}
		}

		@Override
		protected void onPostExecute(Object[] result)
		{
			if(progressDialog != null)
			{
				// A failure to dismiss is only logged, so the observer is still handled.
				try
				{
					progressDialog.dismiss();
				}
				catch (Exception e)
				{
					Log.w(TAG, e);
				}
				progressDialog = null;
			}

			Observer observer = (Observer)result[1];
			// On success the observer gets a null Observable and the meta as its data. On failure
			// only a warning is logged.
			if((Boolean)result[2])
			{
				if(observer != null)
					observer.update(null, result[0]);
			}
			else
				Log.w(TAG, "礼品数据加载失败，观察者将不会被通知！");
		}

		/** Loads the meta; returns whether it is loaded. */
		protected abstract boolean load(Object meta);
	}

	/**
	 * 异步加载全部礼品：execute(GiftsMeta, Observer).
	 */
	public static class LoadGiftsMetaAsyncTask extends LoadMetaAsyncTask<LoadGiftsMetaAsyncTask>
	{
		public LoadGiftsMetaAsyncTask(Context context)
		{
			super(context);
		}

		@Override
		protected boolean load(Object meta)
		{
			// Success means the catalogue's own loaded flag is set after the load.
			return ((GiftsMeta)meta).loadDatas().isHasLoaded();
		}
	}

	/**
	 * 异步加载当前用户的礼品背包：execute(GiftInPackageMeta, Observer).
	 */
	public static class LoadGiftInPackageMetaAsyncTask extends LoadMetaAsyncTask<LoadGiftInPackageMetaAsyncTask>
	{
		public LoadGiftInPackageMetaAsyncTask(Context context)
		{
			super(context);
		}

		@Override
		protected boolean load(Object meta)
		{
			// The bag load uses the context the task was created with.
			return ((GiftInPackageMeta)meta).loadDatas(context).isHasLoaded();
		}
	}
}
