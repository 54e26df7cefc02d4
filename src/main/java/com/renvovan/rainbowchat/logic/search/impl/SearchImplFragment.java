/*
 * Hosts the search results screen: it gets a fragment-scoped DataSourceViewModel, observes its
 * LiveData, and turns each published SearchResult into rows appended to a SearchResultListAdapter,
 * or into the no-data panel when null arrives. doSearch clears old rows and hides the hint before
 * handing the keyword to the ViewModel, clearResult restores the idle hint state, and updateHint
 * refreshes the hint text. initViews must run before the other methods, since they use the views
 * and ViewModel it assigns.
 */
package com.renvovan.rainbowchat.logic.search.impl;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.eva.android.widget.BaseFragment;
import com.eva.android.widget.WidgetUtils;
import com.eva.epc.common.util.CommonUtils;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.logic.search.content.SearchableContent;
import com.renvovan.rainbowchat.logic.search.model.SearchResult;

import java.util.List;

/**
 * 搜索结果页面UI Fragment。
 */
public class SearchImplFragment extends BaseFragment {

	private DataSourceViewModel dataSourceViewModel;

	private RecyclerView resultListView;

	private LinearLayout noDataLinearLayout;

	private SearchResultListAdapter resultListAdapter;

	private LinearLayout hintLinearLayout;
	private TextView hintTextView;

	@Override
	protected View initViews(LayoutInflater inflater, ViewGroup container) {
		View view = inflater.inflate(R.layout.search_result_fragment, container, false);

		//【ViewModel初始化】
		dataSourceViewModel = new ViewModelProvider(this).get(DataSourceViewModel.class);
		// ViewModel在后台线程中逐个数据源搜索，每得到一个数据源的结果就放入LiveData，
		// 由onSearchComplete回调把它显示到搜索结果列表中
		dataSourceViewModel.getResultLiveData().observe(getViewLifecycleOwner(), this::onSearchComplete);

		resultListView = view.findViewById(R.id.search_result_fragment_recyclerView);

		noDataLinearLayout = view.findViewById(R.id.search_result_fragment_nodataLL);

		hintLinearLayout = view.findViewById(R.id.search_result_fragment_descLL);
		hintTextView = view.findViewById(R.id.search_result_fragment_descTextView);

		return view;
	}

	@Override
	protected void initListeners() {
		this.resultListView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
				// 滚动结果列表时自动隐藏键盘
				WidgetUtils.hideInputMethod(getActivity(), getView());
			}
		});
	}

	/**
	 * 执行搜索.
	 *
	 * @param keyword                  用户输入的实际搜索关键字
	 * @param searchableContentInstances 被搜索数据源的模型实例
	 */
	public void doSearch(final String keyword, List<SearchableContent> searchableContentInstances) {
		//【重要】：搜索前先将旧的搜索结果清空
		if(resultListAdapter != null) {
			resultListAdapter.clearResult();
		}

		// 开始搜索时隐藏“搜索帮助”提示
		hintLinearLayout.setVisibility(View.GONE);

		// 结果由dataSourceViewModel产出后经onSearchComplete()显示
		dataSourceViewModel.doSearch(keyword, searchableContentInstances);
	}

	/**
	 * 搜索完成后的UI反馈回调，通过LiveData的订阅，当数据产出完成后在此处
	 * 进行UI刷新。
	 *
	 */
	private void onSearchComplete(SearchResult result) {
		// Null is posted only when every source came back empty for the keyword, so no rows of
		// that search are on screen here.
		if (result == null || result.getSearchedResults().size() <= 0) {
			resultListView.setVisibility(View.GONE);
			noDataLinearLayout.setVisibility(View.VISIBLE);
		} else {
			resultListView.setVisibility(View.VISIBLE);
			noDataLinearLayout.setVisibility(View.GONE);
			// The adapter is created on the first non-empty result; until then doSearch and
			// clearResult find it null and skip it.
			if (resultListAdapter == null) {
				resultListAdapter = new SearchResultListAdapter(this);
				resultListView.setAdapter(resultListAdapter);
				resultListView.setLayoutManager(new LinearLayoutManager(getActivity()));
			}
			// Results are appended, not replaced: each source of one search adds its own block, in
			// the order the ViewModel posts them.
			resultListAdapter.addSearchResult(result);
		}
	}

	/**
	 * 清空显示的搜索结果列表.
	 */
	public void clearResult() {
		if(this.resultListAdapter !=null) {
			this.resultListAdapter.clearResult();
		}

		//【恢复】“搜索帮助”提示
		hintLinearLayout.setVisibility(View.VISIBLE);
		//【隐藏】“无搜索结果” 提示
		noDataLinearLayout.setVisibility(View.GONE);
		//【隐藏】搜索结果列表
		resultListView.setVisibility(View.GONE);
	}

	/**
	 * 更新（刷新）“搜索帮助”部分的UI内容。
	 *
	 * @param keyword 帮助关键字
	 */
	public void updateHint(String keyword) {
		// An email-shaped keyword hides the hint; any other keyword is shown in it.
		if(CommonUtils.isEmail(keyword)) {
			hintLinearLayout.setVisibility(View.GONE);
		} else {
			hintLinearLayout.setVisibility(View.VISIBLE);
			hintTextView.setText(keyword);
		}
	}
}
