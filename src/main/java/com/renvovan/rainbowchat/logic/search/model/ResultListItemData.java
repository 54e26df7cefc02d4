/*
 * Holds one row of the combined search result list: a view type code, a flag for showing the
 * category header, and an untyped payload whose real type depends on the view type. The parent
 * view type is not set by the constructor, so it stays 0 until its setter is called.
 */
package com.renvovan.rainbowchat.logic.search.model;

/**
 * 综合查询结果列表View列表每行视图可用的数据模型。
 * “综合搜索”分类列表数据先会被映射成统一的[每行]数据对象，这个类就是这样的。
 */
public class ResultListItemData
{
    /** 此对象表示的实体视图类型 */
    private int viewType = 0;
    /** 表示所处的上一级视图类型 */
    private int parentViewType = 0;
    /** true表示要显示分类标题，否则不显示 */
    private boolean showCategory = false;
    /** 数据内容，具体类型根据viewType而定 */
    private Object contentData;

    /**
     * 构造方法。
     *    @param viewType 待包装的数据对应要显示的视图
     *    @param showCategory 是否要显示出分类，如果true代表要显示
     *    @param contentData 数据内容，具体类型根据viewType而定
     */
    public ResultListItemData(int viewType, boolean showCategory, Object contentData)
    {
        this.viewType = viewType;
        this.showCategory = showCategory;
        this.contentData = contentData;
    }

    public int getViewType() {
        return viewType;
    }
    public void setViewType(int viewType) {
        this.viewType = viewType;
    }
    public int getParentViewType() {
        return parentViewType;
    }
    public void setParentViewType(int parentViewType) {
        this.parentViewType = parentViewType;
    }
    public boolean isShowCategory() {
        return showCategory;
    }
    public void setShowCategory(boolean showCategory) {
        this.showCategory = showCategory;
    }
    /**
     * Callers must cast the returned object to the type that matches viewType; a mismatch only
     * shows up at cast time as a ClassCastException.
     */
    public Object getContentData() {
        return contentData;
    }
    public void setContentData(Object contentData) {
        this.contentData = contentData;
    }
}
