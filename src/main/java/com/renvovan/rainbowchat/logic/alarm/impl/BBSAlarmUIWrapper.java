/*
 * Drives the fixed group-chat row at the top of the message list. It looks up the row's views in
 * the given parent view and opens the default group's chat on click. It swaps between a message
 * preview and a click hint depending on whether data exists, and it updates a mute icon. The
 * owning fragment must call onParentResume on resume and refreshData whenever the row's AlarmDto
 * changes, since the wrapper observes nothing itself.
 */
package com.renvovan.rainbowchat.logic.alarm.impl;

import android.text.SpannableString;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.eva.epc.common.util.CommonUtils;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.cache.GroupsProvider;
import com.renvovan.rainbowchat.cache.ImageCacheLoader;
import com.renvovan.rainbowchat.http.logic.dto.GroupEntity;
import com.renvovan.rainbowchat.logic.alarm.model.AlarmDto;
import com.renvovan.rainbowchat.logic.chat_root.face.EmojiUtil;
import com.renvovan.rainbowchat.utils.IntentFactory;
import com.renvovan.rainbowchat.utils.PreferencesToolkits;

public class BBSAlarmUIWrapper {
    private Fragment parentFragment = null;
    private View parentView = null;
    private ViewGroup layoutOfBBSAlarm = null;
    private ViewGroup layoutOfMessage = null;
    private ViewGroup layoutOfClickHint = null;

    private ImageView viewMessageAlarmHeadIcon = null;		// "消息"列表之公涛聊天条目本次消息头部头像v
    private TextView viewMessageAlarmDate = null;			// "消息"列表之公涛聊天条目上次消息时间v
    private TextView viewMessageAlarmFlagNum = null;		// "消息"列表之公涛聊天未读数v
    private TextView viewMessageAlarmTitle = null;	     	// "消息"列表之公涛聊天条目标题v
    private TextView viewMessageAlarmMsg = null;     	    // "消息"列表之公涛聊天条目上次消息v
    private ImageView viewSilence = null;                   // 是否静音通知的标识视图v

    /**
     * Views are bound before listeners because the click listener is attached to layoutOfBBSAlarm,
     * which would otherwise still be null.
     */
    public BBSAlarmUIWrapper(Fragment parentFragment, View parentView) {
        this.parentFragment = parentFragment;
        this.parentView = parentView;
        initViews();
        initListeners();
    }

    private void initViews() {
        layoutOfBBSAlarm = parentView.findViewById(R.id.main_alarms_bbs_layout);
        layoutOfMessage = parentView.findViewById(R.id.main_alarms_bbs_message_alarmRL);
        layoutOfClickHint = parentView.findViewById(R.id.main_alarms_bbs_click_hintRL);
        viewMessageAlarmHeadIcon = parentView.findViewById(R.id.main_alarms_bbs_message_alarm_headIconView);
        viewMessageAlarmDate = parentView.findViewById(R.id.main_alarms_bbs_message_alarm_dateView);
        viewMessageAlarmFlagNum = parentView.findViewById(R.id.main_alarms_bbs_message_alarm_flagNumView);
        viewMessageAlarmTitle = parentView.findViewById(R.id.main_alarms_bbs_message_alarm_titleView);
        viewMessageAlarmMsg = parentView.findViewById(R.id.main_alarms_bbs_message_alarm_msgView);
        viewSilence = parentView.findViewById(R.id.main_alarms_bbs_silenceImageView);
    }
    private void initListeners() {
        // 点击头部公涛聊天条目激活公涛聊天功能
        layoutOfBBSAlarm.setOnClickListener(v -> {
            //** 群聊功能
            GroupEntity bbsGe = GroupsProvider.getDefaultWordChatEntity();
            // The group is fetched at click time, so the chat opens with whatever id and name the
            // provider holds at that moment.
            parentFragment.startActivity(IntentFactory.createGroupChatIntent(parentFragment.getActivity(), bbsGe.getG_id(), bbsGe.getG_name()));
        });
    }

    /**
     * 刷新是否静音的图标显示。
     */
    private void refreshSilenceUI() {
        // ** 刷新“静音提醒”图标
        if (! PreferencesToolkits.isChatMsgToneOpen(parentFragment.getActivity(), "-1")) {
            viewSilence.setImageResource(R.drawable.bbs_chatting_layout_silence_icon);
        } else {
            viewSilence.setImageResource(R.drawable.bbs_chatting_layout_member_icon);
        }
    }
    /**
     * Rereads the preference on each resume, so a mute change made elsewhere shows on return.
     */
    public void onParentResume() {
        //** 刷新“静音提醒”图标
        refreshSilenceUI();
    }

    /**
     * Exactly one of the preview and the hint is visible at a time.
     */
    private void setMessageAlarmVisible(boolean visible) {
        layoutOfMessage.setVisibility(visible ? View.VISIBLE : View.GONE);
        layoutOfClickHint.setVisibility(visible ? View.GONE : View.VISIBLE);
    }

    public void refreshData(AlarmDto data) {
        if(data != null) {
            viewMessageAlarmDate.setText(data.getDateHuman());
            viewMessageAlarmFlagNum.setText(data.getFlagNum());
            viewMessageAlarmTitle.setText(data.getTitle());

            // Emoji are drawn 20% larger than the text, e.g. a 40px text size gives 48px emoji.
            // The cast truncates any fraction.
            int emojiSize = (int)(viewMessageAlarmMsg.getTextSize() * 1.2);
            SpannableString ss = EmojiUtil.replaceEmoticons(parentFragment.getActivity(), data.getAlarmContent(), emojiSize, emojiSize, 0);
            viewMessageAlarmMsg.setText(ss);


            // The unread badge shows only for counts above zero, e.g. "3" shows it and "0" hides
            // it.
            if(CommonUtils.getIntValue(data.getFlagNum()) <= 0) {
                // ** 隐藏未读数值的显示
                viewMessageAlarmFlagNum.setVisibility(View.GONE);
            }
            else {
                // ** 显示未读数值的显示
                viewMessageAlarmFlagNum.setVisibility(View.VISIBLE);
            }

            // The avatar is looked up by the row's data id.
            ImageCacheLoader.loadAvatarImgWithGlide(parentFragment, data.getDataId(), null, viewMessageAlarmHeadIcon, 25, com.renvovan.rainbowchat.R.drawable.default_avatar_yuan_50_3x, true, false);

            setMessageAlarmVisible(true);
        }
        else {
            // Null data means there is nothing to preview, so the click hint takes the row's
            // place.
            setMessageAlarmVisible(false);
        }

    }
}
