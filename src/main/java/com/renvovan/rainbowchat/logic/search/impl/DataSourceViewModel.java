/*
 * Runs one keyword search across a list of searchable sources on a single background HandlerThread
 * and hands each source's non-empty hits to the main thread as a SearchResult in a LiveData.
 * doSearch records the keyword and a sequence number, then posts the work; every main-thread post
 * is dropped unless its search is still the newest. onCleared quits the thread.
 */
package com.renvovan.rainbowchat.logic.search.impl;

import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.eva.epc.common.util.CommonUtils;
import com.renvovan.rainbowchat.logic.search.content.SearchableContent;
import com.renvovan.rainbowchat.logic.search.model.SearchResult;

import java.util.List;

public class DataSourceViewModel extends ViewModel {

	private static final String TAG = DataSourceViewModel.class.getSimpleName();

	private MutableLiveData<SearchResult> resultLiveData = null;
	/**
	 * Volatile because the background task reads it to stop publishing once a newer keyword has
	 * replaced its own; null means no search is running.
	 */
	private volatile String keyword = null;
	private Handler backgroundHandler = null;
	/**
	 * The no-argument Handler binds to the constructing thread's looper, and LiveData.setValue
	 * requires that to be the main thread.
	 */
	private Handler mainHandler= new Handler();
	private HandlerThread serialThread = null;
	/** Searches started so far, read on the main thread: a result is shown only while its search is the newest. */
	private int searchCount = 0;

	public DataSourceViewModel() {
		this.resultLiveData = new MutableLiveData<>();
		if(backgroundHandler == null) {
			serialThread = new HandlerThread("search");
			serialThread.start();
			backgroundHandler = new Handler(serialThread.getLooper());
		}
	}

	@Override
	protected void onCleared() {
		super.onCleared();

		Log.i(TAG, "@@@@【搜索功能-DataSourceViewModel】onCleared被调用了！");

		if(this.serialThread != null) {
			this.serialThread.quit();
		}
	}

	public void doSearch(final String k, final List<SearchableContent> searchableContentInstances) {
		if (CommonUtils.isStringEmpty(k)) {
			Log.w(TAG, "无效的搜索关键字，k=null !");
			return;
		}
		//【检查】k(新)与当前正在执行的搜索关键字相同时，忽略本次重复的搜索任务
		if (keyword != null && keyword.equals(k)) {
			Log.w(TAG, "重复的关键字搜索，本次搜索任务被忽略（k="+k+"） !");
			return;
		}
		this.keyword = k;
		// Example: "a" gets search 1; typing "b" before it ends makes search 2, so the "a" task
		// stops posting and its queued posts compare 1 with 2 and do nothing.
		final int search = ++searchCount;

		//【开始执行本次搜索任务】
		backgroundHandler.post(() -> {
			// 在后台线程中逐个数据源执行k搜索，仅当k仍是最新关键字时才把结果通知给UI
			boolean someKAlreadyRsult = false;
			for (SearchableContent c : searchableContentInstances) {
				List r = c.doSearch(k, c.isShowAllResult());
				if (k.equals(this.keyword) && r != null && r.size() > 0) {
					//【把查询的本次结果通知给UI显示列表】
					someKAlreadyRsult = true;
					mainHandler.post(() -> { if (search == searchCount) resultLiveData.setValue(new SearchResult(c, r)); });
				}
			}
			//【检查】本次搜索对所有数据源均无结果
			if (k.equals(this.keyword) && !someKAlreadyRsult) {
				// Null tells the observer that no source matched.
				mainHandler.post(() -> { if (search == searchCount) resultLiveData.setValue(null); });
			}

			// 只清除属于本次搜索的关键字，不影响之后新发起的搜索
			mainHandler.post(() -> {
				if (search == searchCount) {
					this.keyword = null;
				}
			});
		});
	}

	public MutableLiveData<SearchResult> getResultLiveData() {
		return resultLiveData;
	}
}
