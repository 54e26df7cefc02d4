package com.renvovan.rainbowchat.logic.search.content;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.eva.android.widget.WidgetUtils;

import java.util.List;

/**
 * 搜索内容的抽象.
 * <p>
 * 本类对象中，用于纯属UI上的再次处理所需要的对象和全局方法。具体的可参考里面每个方法的说明.
 * <p>
 * 其中，<code>R</code>为搜索结果的数据类型，<code>V</code>为展现搜索结果所用的ViewHolder类型.
 */
public abstract class SearchableContent<R, V extends RecyclerView.ViewHolder> {

    /** 搜索结果列表项内每项默认要显示的条目数 */
    public static final int RESULT_LIST_ITEM_DEFAULT_SHOW_COUNT = 3;

    /** 本属性的作用是：保存当前正在执行的搜索关键字，当切换到该item的“更多”UI时要用到 */
    protected String currentKeyword = null;

    /**
     * AbstractSearchActivity sets this on every module from the Intent. This class only stores it
     * and exposes it through isShowAllResult.
     */
    protected boolean showAllResult = false;

    /**
     * universal的对列表项的click处理.
     * <p>
     *
     * @see #doClickImpl(Fragment, V, View, R)
     */
    public final void doClick(Fragment fragment, final V holder, final View view, final R r) {
        // The input method is hidden before dispatch, so the keyboard does not stay up over the
        // page the click opens.
        WidgetUtils.hideInputMethod(fragment.getActivity(), view);

        doClickImpl(fragment, holder, view, r);
    }

    /**
     * 具体的对列表项的click的处理例程.
     *
     * @param fragment
     * @param holder
     * @param view
     * @param r
     */
    public abstract void doClickImpl(Fragment fragment, V holder, final View view, final R r);

    /**
     * universal的对当前Item“更多”按钮的click处理.
     * <p>
     *
     * @see #doClickMoreImpl(Fragment, View)
     */
    public final void doClickMore(Fragment fragment, View view) {
        // The input method is hidden before the "more" page opens.
        WidgetUtils.hideInputMethod(fragment.getActivity(), view);

        doClickMoreImpl(fragment, view);
    }

    /**
     * 具体的对当前Item“更多”按钮的click的处理例程.
     *
     * @param fragment
     * @param view
     */
    public abstract void doClickMoreImpl(Fragment fragment, View view);

    /**
     * 创建当前搜索对应UI的ViewHolder.
     *
     * @param parent
     * @param viewType
     * @return
     */
    public abstract V onCreateViewHolder(Fragment fragment, @NonNull ViewGroup parent, int viewType);

    /**
     * 当前需要被绑定的搜索结果数据.
     *
     * @param holder 当前搜索结果的UI展现所需要的ViewHolder
     * @param userInfo 当前搜索结果的具体数据
     * @param showCatlog true表示需要展示每类搜索结果的标题（即：分组标题）
     */
    public abstract void onBind(Fragment fragment, final V holder, final R userInfo, boolean showCatlog);

    /**
     * universal的搜索例程.
     *
     * @see #doSearchImpl(String, boolean)
     */
    public final List<R> doSearch(String keyword, boolean searchAll) {

        // The keyword is stored before searching. onBind and the "more" page then use the keyword
        // of the latest search, even when the search itself fails.
        this.currentKeyword = keyword;

        return doSearchImpl(keyword, searchAll);
    }

    /**
     * 本方法将被调用以执行详细的搜索动作.
     *
     * @param keyword 本次搜索的关键字
     * @param searchAll true表示要求一直返回全部搜索结果，false则返回的搜索结果可以少些
     * @return
     */
    public abstract List<R> doSearchImpl(String keyword, boolean searchAll);

    /**
     * 本方法返回当前被实现的搜索的Item对应的UI id类型，用于自动映射ViewHoder.
     *
     * @return Item对应的UI ID类型.
     */
    public abstract int getViewType();

    /**
     * 本方法返回当前被实现的搜索的Item的分组标题.
     *
     * @return Item对应的分组标题.
     */
    public abstract String getCategory();

    public boolean isShowAllResult() {
        return showAllResult;
    }

    /**
     * Returns this so calls can be chained.
     */
    public SearchableContent<R, V> setShowAllResult(boolean showAllResult) {
        this.showAllResult = showAllResult;
        return this;
    }
}
