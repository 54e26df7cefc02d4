/*
 * Binds a group search result to a row: the group avatar, the group name with the keyword
 * highlighted, and a secondary line explaining a match on member names. getDesc both returns the
 * text and makes the secondary line visible, so it has to run after onBind hides that line.
 */
package com.renvovan.rainbowchat.logic.search.viewholder;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.util.Log;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.eva.android.widget.WidgetUtils;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.cache.ImageCacheLoader;
import com.renvovan.rainbowchat.http.logic.dto.GroupEntity;
import com.renvovan.rainbowchat.logic.search.model.GroupSearchResult;

/**
 * 查询结果中“群”分类下每项的VIEW视图Holder。
 */
public class GroupViewHolder extends AbstractViewHolder<GroupSearchResult>
{
    public GroupViewHolder(Fragment fragment, View itemView) {
        super(fragment, itemView);
    }

    @Override
    public void onBind(String keyword, GroupSearchResult groupSearchResult, boolean showCatlog) {
        Context c = fragment.getContext();

        GroupEntity g = groupSearchResult.getGroupInfo();
        // A result without a group entity returns before any view is touched, so a recycled holder
        // keeps whatever the previous row showed.
        if(g == null)
        {
            // 保底代码
            Log.w(GroupViewHolder.class.getSimpleName(), "GroupViewHolder中无效的GroupEntity，g=null!");
            return;// need return now!
        }

        itemView.findViewById(R.id.search_result_item_categoryLL)
                .setVisibility(showCatlog?View.VISIBLE:View.GONE);
        tvCatlog.setText(showCatlog?"群组":null);

        //## 显示头像逻辑
        Glide.with(c).clear(ivAvatar);
        // The default icon is set after clearing Glide, so it remains when the group id is null.
        ivAvatar.setImageResource(R.drawable.groupchat_groups_icon_default_r21px);
        if(g.getG_id() != null){
            ImageCacheLoader.loadGroupImgWithGlide(Glide.with(c), g.getG_id(), ivAvatar
                    , 7, false
                    , R.drawable.groupchat_groups_icon_default_r21px);
        }

        //## 显示名高亮功能
        final String orignialGname = g.getG_name();

        SpannableStringBuilder ssb = WidgetUtils.coloredStringForSearch(c, orignialGname, keyword
                , R.color.common_list_light_red_for_text);
        tvName.setText(ssb != null ? ssb : orignialGname);

        //## 显示匹配类型的描述功能（默认隐藏，仅在按群成员名匹配时显示）
        tvMoreDesc.setVisibility(View.GONE);

        String desc = this.getDesc(groupSearchResult.getMachedType(), keyword);
        // A null description becomes empty text, which clears stale text left by a recycled row.
        tvMoreDesc.setText(desc != null ? desc : "");
    }

    /**
     * Returns null for a name-only match or any unknown code, which leaves the line hidden.
     * Example: type 1 with keyword "ann" gives "包含: ann" and shows the line.
     */
    private String getDesc(int matchedType, String keyword){
        String desc = null;
        switch (matchedType){
            case GroupSearchResult.MACHED_TYPE_MNAME:
                tvMoreDesc.setVisibility(View.VISIBLE);
                desc = "包含: "+keyword;
                break;
            case GroupSearchResult.MACHED_TYPE_ALL:
                tvMoreDesc.setVisibility(View.VISIBLE);
                desc = "群名称和群成员都包含: "+keyword;
                break;
            case GroupSearchResult.MACHED_TYPE_GNAME:
                break;
        }
        return desc;
    }
}
