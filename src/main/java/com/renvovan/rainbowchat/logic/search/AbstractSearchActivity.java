/*
 * Builds a search screen that reads three launch options from the Intent: keyword,
 * show-all-results and auto-focus. It sets up the input bar, places a SearchImplFragment in the
 * content area and asks the subclass to fill searchableModules. Each query from the input view
 * goes through doSearch. A non-empty keyword is searched by the fragment across every module in
 * the list, and an empty one clears the results. Inside initViews, the input view is looked up
 * before its listener and focus are set. The fragment is created before the modules are set up,
 * because the posted hint update calls it.
 */
package com.renvovan.rainbowchat.logic.search;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.eva.android.widget.ActivityRoot;
import com.eva.android.widget.SearchInputView;
import com.eva.android.widget.WidgetUtils;
import com.eva.epc.common.util.CommonUtils;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.logic.search.content.SearchableContent;
import com.renvovan.rainbowchat.logic.search.impl.SearchImplFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * 搜索页面的顶层抽象类.
 */
public abstract class AbstractSearchActivity extends ActivityRoot {

    /**
     * Created and committed in setupSearchFragment. The hint update and every doSearch call go
     * through this instance.
     */
    private SearchImplFragment searchImplFragment = null;
    private SearchInputView searchInputView = null;

    /**
     * Filled by the subclass inside setupSearchableContents, then passed unchanged to the fragment
     * on every search. Insertion order sets the order of the categories in the hint.
     */
    private List<SearchableContent> searchableModules = new ArrayList<>();

    /** 用来从Intent中读取出请求搜索的关键字的key */
    public static final String INTENT_KEY_KEYWORD = "keyword";
    /** 用来从Intent中读取出外部调用者是否要求在搜索结果页显示所有搜索结果（而不是默认的仅显示部分结果） */
    public static final String INTENT_KEY_SHOWALLRESULT = "showAllResult";
    /** 用来从Intent中读取出外部调用者是否要求在打开搜索页面后搜索输入框保持焦点 */
    public static final String INTENT_KEY_AUTOFOCUSSEARCHINPUTVIEW = "autoFocusSearchInputView";

    protected String keywordFromIntent = null;
    /**
     * Copied into each module by setupSearchableContents, so every SearchableContent carries this
     * flag itself.
     */
    protected boolean showAllResultFromIntent = false;
    /**
     * True leaves focus alone. False makes focusSearchView hide the input method and clear the
     * edit view's focus.
     */
    protected boolean autoFocusFromIntent = true;

    @Override
    protected void onPause() {
        super.onPause();

        // Leaving the screen always hides the keyboard and drops focus from the input.
        focusSearchView(false);
    }

    @Override
    protected void initDataFromIntent() {
        this.keywordFromIntent = getIntent().getStringExtra(INTENT_KEY_KEYWORD);
        // Both flags fall back to the defaults of their fields when the extra is absent.
        this.showAllResultFromIntent = getIntent().getBooleanExtra(INTENT_KEY_SHOWALLRESULT, false);
        this.autoFocusFromIntent = getIntent().getBooleanExtra(INTENT_KEY_AUTOFOCUSSEARCHINPUTVIEW, true);
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
        setContentView(R.layout.search_activity);

        searchInputView = findViewById(R.id.search_input_toolbar_search_input_view);

        setupSearchView();
        setupSearchFragment();
        // 去要求子类去实现并设置对应的搜索项到当前列表中去
        setupSearchableContents(searchableModules);

        // 如果外部跳转过来时，有提供自动搜索时的keyword，则自动执行搜索
        layzyAutoSearch();
    }

    @Override
    protected void initListeners() {
        // 点击“取消”时执行页面关闭
        findViewById(R.id.search_input_toolbar_cancel_input).setOnClickListener(v -> {
            finish();
        });
    }

    /** 如果有提供自动搜索的关键字，则在UI初始化后异步执行自动搜索功能 */
    private void layzyAutoSearch() {
        if(!TextUtils.isEmpty(this.keywordFromIntent)) {
            // Posted rather than run directly, so the keyword is set only after the current
            // initialization pass has finished.
            new Handler().post(()->searchInputView.setKeyword(this.keywordFromIntent));
        }
    }

    private void setupSearchView() {
        searchInputView.setOnQueryTextListener(keyword -> {
            // 执行实际的搜索动作
            doSearch(keyword);
        });

        // 不要求自动获得焦点时，隐藏输入法并清除输入框焦点
        focusSearchView(this.autoFocusFromIntent);
    }

    protected void setupSearchFragment() {
        // The assignment inside replace() keeps the field pointing at the fragment being added.
        // Because commit() is asynchronous, that fragment's views may not exist yet when this
        // returns.
        getSupportFragmentManager().beginTransaction().replace(R.id.contentLayout, searchImplFragment = new SearchImplFragment()).commit();
    }

    /**
     * 设置搜索UI界面应该显示的各搜索类型UI内容（搜索开始后一旦调用SearchableContent.doSearch()方法，这些内容将被作为搜索目标）.
     *
     * @param modules 子类应该当前搜索UI界面要提供的搜索项
     */
    protected abstract void setupSearchableContentsImpl(List<SearchableContent> modules);

    /**
     * 设置搜索UI界面应该显示的各搜索类型UI内容（搜索开始后一旦调用SearchableContent.doSearch()方法，这些内容将被作为搜索目标）.
     *
     * @param modules 被设置到搜索UI界面的各搜索项
     */
    protected final void setupSearchableContents(List<SearchableContent> modules) {
        // 由子类实现以设置实际的搜索项目
        setupSearchableContentsImpl(modules);

        // A subclass that adds no modules gets no hint, and no flags are copied.
        if(modules != null && modules.size() > 0) {
            // The hint is built from the categories in list order. For example, Friends, Groups
            // and MsgSummary give "好友、群组、聊天记录", with no separator after the last entry.
            StringBuilder hintContent = new StringBuilder("");
            for(int i = 0; i< modules.size(); i++) {
                SearchableContent c = modules.get(i);
                // 把外部调用者的期望直接内建到item中（好处是判断更方便）
                c.setShowAllResult(this.showAllResultFromIntent);
                hintContent.append(c.getCategory());
                if(i != modules.size() -1) {
                    hintContent.append("、");
                }
            }

            // Handler用来确保SearchFragment界面的UI组件已经全部实例化
            new Handler().post(() -> {
                // Posted so that the fragment committed above has created its views before the
                // hint is written.
                searchImplFragment.updateHint("支持搜索" + hintContent);
            });
        }
    }

    protected void doSearch(String keyword) {
        // An empty keyword clears the old results instead of running a search with nothing to
        // match.
        if (!CommonUtils.isStringEmpty(keyword)) {
            // 请求开始执行搜索（实际的搜索操作将由各个SearchableContent自己去实现）
            searchImplFragment.doSearch(keyword, searchableModules);
        } else {
            searchImplFragment.clearResult();
        }
    }

    private void focusSearchView(boolean b) {
        // Only the false case acts. Passing true does nothing here.
        if(!b) {
            WidgetUtils.hideInputMethod(AbstractSearchActivity.this, AbstractSearchActivity.this.getCurrentFocus());
            searchInputView.getEditView().clearFocus();
        }
    }
}
