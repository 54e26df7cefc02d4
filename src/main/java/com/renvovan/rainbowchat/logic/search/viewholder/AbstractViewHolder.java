/*
 * Base holder for the search result rows that show an avatar, a name and a secondary line. It
 * looks up the shared child views once, in the constructor, so subclasses only fill them in
 * onBind. The type parameter R is the result model each subclass binds.
 */
package com.renvovan.rainbowchat.logic.search.viewholder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

/**
 * 查询结果中分类各分类下每项的VIEW视图Holder类的公共父类。
 * 各分类查询结果需要映射为[统一的列表数据源ResultListItemData列表]以便模型一致化做统一
 * 处理，为此，对应也就需要[统一的每行视图Holder类型]。这个类就是为此而生的。
 */
public abstract class AbstractViewHolder<R> extends RecyclerView.ViewHolder
{
    /** 父级Fragment对象（主要用于Glide加载图片用） */
    protected  Fragment fragment = null;

    /**
     * Looked up by id in the row layout; each field is null if the inflated layout lacks that id.
     */
    protected TextView tvCatlog;
    protected ImageView ivAvatar;
    protected TextView tvName;
    protected TextView tvMoreDesc;

    public AbstractViewHolder(Fragment fragment, View itemView)
    {
        super(itemView);

        // Subclasses use this fragment for Glide requests and for getContext when building
        // highlighted text.
        this.fragment = fragment;

        // 类型参数R遮蔽了资源类R，因此这里使用全限定名
        tvCatlog = itemView.findViewById(com.renvovan.rainbowchat.R.id.search_result_item_categoryView);
        ivAvatar =  itemView.findViewById(com.renvovan.rainbowchat.R.id.search_result_item_avatarView);
        tvName =  itemView.findViewById(com.renvovan.rainbowchat.R.id.search_result_item_nameView);

        tvMoreDesc =  itemView.findViewById(com.renvovan.rainbowchat.R.id.search_result_item_moreInfoView);
    }


    /**
     * 数据bind绑定。
     *    @param keyword 本次用户搜索关键字
     *    @param r 本次查询结果列表中每行对应的查询结果模型数据（具体类型需要为实现类而定）
     *    @param showCatlog true表示此条记录需要展示分类，否则不展示
     */
    abstract public void onBind(String keyword, R r, boolean showCatlog);
}
