/*
 * Binds one matched chat message: its text with the keyword highlighted, its formatted date, and
 * the sender's name and avatar. The sender is resolved as the local user, then as a friend from
 * the roster, then as a stranger through the alarms provider. Each step chooses the avatar file
 * name and whether the avatar cache is bypassed.
 */
package com.renvovan.rainbowchat.logic.search.viewholder;

import android.text.SpannableStringBuilder;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.eva.android.widget.WidgetUtils;
import com.eva.epc.common.util.CommonUtils;
import com.renvovan.rainbowchat.IMClientManager;
import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.cache.ImageCacheLoader;
import com.renvovan.rainbowchat.http.logic.dto.RosterElementEntity;
import com.renvovan.rainbowchat.http.logic.dto.TimeToolKit;
import com.renvovan.rainbowchat.logic.alarm.model.AlarmDto;
import com.renvovan.rainbowchat.logic.search.model.MsgDetailSearchResult;

/**
 * 查询结果中“聊天记录中包含”分类下的记录每项的VIEW视图Holder。
 */
public class MsgDetailViewHolder extends AbstractViewHolder<MsgDetailSearchResult>
{
    /**
     * Date label found only in this row layout, so it is looked up here rather than in the base
     * class.
     */
    protected TextView tvDateDesc;

    public MsgDetailViewHolder(Fragment fragment, View itemView) {
        super(fragment, itemView);

        tvDateDesc = itemView.findViewById(R.id.search_result_item_dateView);
    }

    @Override
    public void onBind(String keyword, MsgDetailSearchResult m, boolean showCatlog) {
        itemView.findViewById(R.id.search_result_item_categoryLL)
                .setVisibility(showCatlog?View.VISIBLE:View.GONE);
        tvCatlog.setText(showCatlog?"聊天记录":null);

        tvDateDesc.setText(TimeToolKit.getTimeStringAutoShort2(TimeToolKit.getDateTime(m.getDate()), false, false));

        SpannableStringBuilder ssb =  WidgetUtils.coloredStringForSearch(fragment.getContext(), m.getText(), keyword
                , R.color.common_list_light_red_for_text);
        tvMoreDesc.setText(ssb != null ? ssb : m.getText());

        //## 显示头像逻辑
        Glide.with(fragment).clear(ivAvatar);
        ivAvatar.setImageResource(R.drawable.default_avatar_for_contact_40dp_21pxround);

        // These defaults remain when the sender is the local user but no local user info is
        // loaded.
        String fileNameForUserAvatar = null;
        boolean avaterNoCache = false;

        String senderUid = m.getSenderId();  // 发送者的uid
        // The display name stored on the result is the fallback; it is replaced when the sender
        // resolves as the local user, a friend or a stranger.
        String nickname = m.getSenderDisplayName();
        IMClientManager imc = MyApplication.getInstance2().getIMClientManager();
        RosterElementEntity localUserInfo = imc.getLocalUserInfo();
        boolean isMe = imc.isLocalUser(senderUid);
        if(senderUid != null)
        {
            if(isMe)
            {
                if(localUserInfo != null)
                {
                    fileNameForUserAvatar = localUserInfo.getUserAvatarFileName();
                    nickname = imc.getLocalUserInfo().getNickname();
                }
            }
            else
            {
                RosterElementEntity friendRee = MyApplication.getInstance2().getIMClientManager().getFriendsListProvider().getFriendInfoByUid2(senderUid);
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
                    // For a non-friend, the alarm found with code 8 for this uid supplies the
                    // avatar file name through its first extra string, and the avatar always
                    // bypasses the cache. The name comes from tryGetGustNickname, which looks up
                    // the same alarm again.
                    AlarmDto d = MyApplication.getInstance2().getIMClientManager().getAlarmsProvider().getAlarmDto(8, senderUid);
                    if(d != null)
                        fileNameForUserAvatar = d.getExtraString1();
                    avaterNoCache = true;
                    nickname = MsgSummaryViewHolder.tryGetGustNickname(senderUid);
                }
            }

            // Reached only with a non-null sender uid; a null uid keeps the default avatar and the
            // result's own name.
            ImageCacheLoader.loadAvatarImgWithGlide(fragment, senderUid, fileNameForUserAvatar, ivAvatar
                    , 7, R.drawable.default_avatar_for_contact_40dp_21pxround, avaterNoCache, false);
        }

        tvName.setText(nickname);
    }
}
