/*
 * Binds a per-conversation summary of matched chat messages. With exactly one hit it shows that
 * message's date and highlighted text; otherwise it shows the hit count. A chat of type 0 is
 * resolved as a friend through the roster, or as a stranger through the alarms provider. Any other
 * type is resolved as a group through the groups provider. tryGetGustNickname is shared with
 * MsgDetailViewHolder for naming senders who are not friends.
 */
package com.renvovan.rainbowchat.logic.search.viewholder;

import android.text.SpannableStringBuilder;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.eva.android.widget.WidgetUtils;
import com.eva.epc.common.util.CommonUtils;
import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.cache.ImageCacheLoader;
import com.renvovan.rainbowchat.http.logic.dto.GroupEntity;
import com.renvovan.rainbowchat.http.logic.dto.RosterElementEntity;
import com.renvovan.rainbowchat.http.logic.dto.TimeToolKit;
import com.renvovan.rainbowchat.logic.alarm.model.AlarmDto;
import com.renvovan.rainbowchat.logic.search.model.MsgSummarySearchResult;

/**
 * 查询结果中“聊天记录”分类下每项的VIEW视图Holder。
 */
public class MsgSummaryViewHolder extends AbstractViewHolder<MsgSummarySearchResult>
{
    protected TextView tvDateDesc;

    public MsgSummaryViewHolder(Fragment fragment, View itemView) {
        super(fragment, itemView);
        tvDateDesc = itemView.findViewById(R.id.search_result_item_dateView);
    }

    @Override
    public void onBind(String keyword, MsgSummarySearchResult m, boolean showCatlog) {
        itemView.findViewById(R.id.search_result_item_categoryLL)
                .setVisibility(showCatlog?View.VISIBLE:View.GONE);
        tvCatlog.setText(showCatlog?"聊天记录":null);

        // The date is made visible again here because the multi-hit branch hides it and holders
        // are recycled. Example: a count of 3 shows "3条相关的聊天记录" and no date.
        if(m.getResultCount() == 1){
            tvDateDesc.setVisibility(View.VISIBLE);
            tvDateDesc.setText(TimeToolKit.getTimeStringAutoShort2(TimeToolKit.getDateTime(m.getDate()), false, false));
            String moreDesc = m.getText();

            SpannableStringBuilder ssb = WidgetUtils.coloredStringForSearch(fragment.getContext(), moreDesc, keyword
                    , R.color.common_list_light_red_for_text);
            tvMoreDesc.setText(ssb != null ? ssb : moreDesc);
        }
        else{
            tvDateDesc.setVisibility(View.GONE);
            tvDateDesc.setText(null);
            tvMoreDesc.setText(m.getResultCount()+"条相关的聊天记录");
        }

        //## 显示头像逻辑
        Glide.with(fragment).clear(ivAvatar);
        // 0 表示单聊（好友），否则为群聊
        if(m.getChatType() == 0)
        {
            ivAvatar.setImageResource(R.drawable.default_avatar_for_contact_40dp_21pxround);

            String fileNameForUserAvatar = null;
            boolean avaterNoCache = false;

            String friendUid = m.getDataId();
            // The uid is the starting name, but every non-null uid gets a name below, so the name
            // stays null only when the uid is null.
            String nickname = friendUid;
            if(friendUid != null)
            {
                RosterElementEntity friendRee = MyApplication.getInstance2().getIMClientManager().getFriendsListProvider().getFriendInfoByUid2(friendUid);
                if(friendRee != null)
                {
                    fileNameForUserAvatar = friendRee.getUserAvatarFileName();
                    nickname = friendRee.getNickNameWithRemark();
                    // A friend with no avatar file name loads with the cache bypassed.
                    if(CommonUtils.isStringEmpty(fileNameForUserAvatar, true))
                        avaterNoCache = true;
                }
                else
                {
                    // A non-friend takes the avatar file name from the alarm found with code 8 and
                    // always bypasses the avatar cache.
                    AlarmDto d = MyApplication.getInstance2().getIMClientManager().getAlarmsProvider().getAlarmDto(8, friendUid);
                    if(d != null)
                        fileNameForUserAvatar = d.getExtraString1();
                    avaterNoCache = true;
                    nickname = tryGetGustNickname(friendUid);
                }
                ImageCacheLoader.loadAvatarImgWithGlide(fragment, friendUid, fileNameForUserAvatar, ivAvatar
                        , 7, R.drawable.default_avatar_for_contact_40dp_21pxround, avaterNoCache, false);
            }

            tvName.setText(nickname);
        }
        else
        {
            // Set before any load, so a null group id keeps the default group icon.
            ivAvatar.setImageResource(R.drawable.groupchat_groups_icon_default_r21px);

            String gid = m.getDataId();
            // The group id serves as the name when the groups provider does not know the group.
            String gname = gid;
            if(gid != null)
            {
                GroupEntity ge = MyApplication.getInstance2().getIMClientManager().getGroupsProvider().getGroupInfoByGid(gid);

                if(ge != null)
                    gname = ge.getG_name();

                ImageCacheLoader.loadGroupImgWithGlide(Glide.with(fragment), gid, ivAvatar
                        , 7, false
                        , R.drawable.groupchat_groups_icon_default_r21px);
            }

            tvName.setText(gname);
        }
    }

    /**
     * Returns the title of the alarm found with code 8 for this uid, or a stranger label that
     * includes the uid when no such alarm exists.
     */
    public static String tryGetGustNickname(String guestUid)
    {
        AlarmDto d = MyApplication.getInstance2().getIMClientManager().getAlarmsProvider().getAlarmDto(8, guestUid);
        return d != null ? d.getTitle() : "陌生人（UID: "+guestUid+"）";
    }
}
