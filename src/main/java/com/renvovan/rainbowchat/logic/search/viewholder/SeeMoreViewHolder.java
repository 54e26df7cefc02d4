/*
 * Holder for the row that offers more results of a category. Unlike the other search holders, it
 * does not extend AbstractViewHolder and fills only one text view.
 */
package com.renvovan.rainbowchat.logic.search.viewholder;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.renvovan.rainbowchat.R;

/**
 * “查看更多分类...”每项的VIEW视图Holder。
 */
public class SeeMoreViewHolder extends RecyclerView.ViewHolder
{
    private TextView tvSeeMore = null;

    public SeeMoreViewHolder(View itemView)
    {
        super(itemView);

        tvSeeMore = itemView.findViewById(R.id.search_result_item_see_more_descView);
    }

    /**
     * 数据bind绑定。
     *    @param category 分类名称（具体见调用处传进来的值）
     */
    public void onBind(String category)
    {
        // The category text is appended as given to the fixed "查看更多" prefix.
        tvSeeMore.setText("查看更多"+category);
    }
}
