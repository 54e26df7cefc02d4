/*
 * Binds a roster entry to a search row. It toggles the category header, picks which name to show
 * and highlights the keyword in it, then resets and reloads the avatar. When a remark name exists
 * but does not contain the keyword, the remark goes in the name line and the highlighted nickname
 * goes in the secondary line, so the user can see why the friend matched.
 */
package com.renvovan.rainbowchat.logic.search.viewholder;

import android.text.SpannableStringBuilder;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.eva.android.widget.WidgetUtils;
import com.eva.epc.common.util.CommonUtils;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.cache.ImageCacheLoader;
import com.renvovan.rainbowchat.http.logic.dto.RosterElementEntity;

/**
 * 查询结果中“好友”分类下每项的VIEW视图Holder。
 */
public class FriendViewHolder extends AbstractViewHolder<RosterElementEntity>
{
    public FriendViewHolder(Fragment fragment, View itemView) {
        super(fragment, itemView);
    }

    @Override
    public void onBind(String keyword, RosterElementEntity re, boolean showCatlog) {
        itemView.findViewById(R.id.search_result_item_categoryLL)
                .setVisibility(showCatlog?View.VISIBLE:View.GONE);
        tvCatlog.setText(showCatlog?"好友":null);

        // Hidden first and reopened only in the branch for a remark without a match, because a
        // recycled holder may still show it from an earlier row.
        tvMoreDesc.setVisibility(View.GONE);

        final String orignialNickname = re.getNickname();
        final String userNicknameRemark = re.getFriendRemark();

        //## 显示名高亮功能

        // 是否有“备注名”
        boolean hasRemark = !CommonUtils.isStringEmpty(userNicknameRemark, true);
        // “备注名”中是否有关键字
        boolean isRemarkContainsKeyword = false;
        // The match is case-insensitive because both sides are lowercased. A null keyword counts
        // as no match, which sends a row that has a remark to the branch that also shows the
        // nickname. Example: remark "Bob" with keyword "bo" matches.
        if(hasRemark && keyword != null)
            isRemarkContainsKeyword = userNicknameRemark.toLowerCase().contains(keyword.toLowerCase());

        if(hasRemark)
        {
            // 如果有“备注名”，则在此优先显示它们（此时需要同时显示昵称）
            if(isRemarkContainsKeyword)
            {
                SpannableStringBuilder ssb = WidgetUtils.coloredStringForSearch(fragment.getContext()
                        , userNicknameRemark, keyword, R.color.common_list_light_red_for_text);
                // coloredStringForSearch may return null; the plain remark is then shown without
                // highlighting.
                tvName.setText(ssb != null ? ssb : userNicknameRemark);
            }
            else
            {
                tvName.setText(userNicknameRemark);
                tvMoreDesc.setVisibility(View.VISIBLE);
                SpannableStringBuilder ssb = WidgetUtils.coloredStringForSearch(fragment.getContext()
                        , orignialNickname, keyword, R.color.common_list_light_red_for_text);
                // The nickname line gets a "昵称: " prefix only when highlighting succeeded;
                // otherwise the bare nickname is shown.
                tvMoreDesc.setText(ssb != null ? new SpannableStringBuilder("昵称: ").append(ssb) : orignialNickname);
            }
        }
        else
        {
            SpannableStringBuilder ssb = WidgetUtils.coloredStringForSearch(fragment.getContext()
                    , orignialNickname, keyword, R.color.common_list_light_red_for_text);
            tvName.setText(ssb != null ? ssb : orignialNickname);
        }

        //## 头像显示功能

        Glide.with(fragment).clear(ivAvatar);
        // The pending Glide request for this view is cleared and the default avatar is set before
        // any new load, so a reused row never keeps the previous friend's picture. With no avatar
        // file name, the default stays.
        ivAvatar.setImageResource(R.drawable.default_avatar_for_contact_40dp_21pxround);

        String userAvatarFileName = re.getUserAvatarFileName();

        if(!CommonUtils.isStringEmpty(userAvatarFileName, true))
        {
            ImageCacheLoader.loadAvatarImgWithGlide(fragment, re.getUser_uid(), userAvatarFileName, ivAvatar
                    , 7, R.drawable.default_avatar_for_contact_40dp_21pxround, false, false);
        }
    }
}
