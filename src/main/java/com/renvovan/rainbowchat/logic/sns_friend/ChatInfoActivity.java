/*
 * Shows the settings screen for a one-to-one chat with the user whose uid and nickname arrive in
 * the intent. Every resume runs refreshToView, which shows roster data when the uid is a friend
 * and otherwise falls back to the intent nickname and an avatar name kept in AlarmsProvider. It
 * also sets the "no disturb" and "pin to top" check boxes from what is stored locally. Row buttons
 * only flip their check box, so all saving happens in the check-changed listeners. The static
 * clearHistory and searhHistory helpers take their chat type and id as arguments, so they do not
 * depend on this screen's fields.
 */
package com.renvovan.rainbowchat.logic.sns_friend;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.eva.android.widget.ActivityRoot;
import com.eva.android.widget.DataLoadingAsyncTask2;
import com.eva.android.widget.WidgetUtils;
import com.eva.android.widget.alert.AlertDialog;
import com.eva.epc.common.util.CommonUtils;
import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.cache.AlarmsProvider;
import com.renvovan.rainbowchat.cache.ImageCacheLoader;
import com.renvovan.rainbowchat.http.logic.dto.RosterElementEntity;
import com.renvovan.rainbowchat.logic.search.content.MsgSummaryContent;
import com.renvovan.rainbowchat.logic.search.model.MsgSummarySearchResult;
import com.renvovan.rainbowchat.logic.sns_group.GroupsFragment;
import com.renvovan.rainbowchat.network.http.async.QueryFriendInfo;
import com.renvovan.rainbowchat.utils.IntentFactory;
import com.renvovan.rainbowchat.utils.PreferencesToolkits;
import com.renvovan.rainbowchat.utils.ToolKits;

import java.util.ArrayList;

public class ChatInfoActivity extends ActivityRoot {
    private static String TAG = ChatInfoActivity.class.getSimpleName();

    private TextView viewNickname = null;
    private ImageView viewAvadar = null;
    private TextView viewGuestFlag = null;
    private ImageView btnCreateGroup = null;
    private Button btnSearchHistory = null;
    private Button btnClearHistory = null;
    private Button btnClickMsgTone = null;
    private CheckBox msgToneChkBox = null;
    private Button btnClickAlwaysTop = null;
    private CheckBox alwaysTopChkBox = null;

    /**
     * Filled by initDataFromIntent; if it or the nickname stays null, refreshToView shows an error
     * and closes the screen.
     */
    private String uidFromIntent = null;
    private String nicknameFromIntent = null;

    @Override
    protected void onResume() {
        super.onResume();
        refreshToView();
    }

    @Override
    protected void initDataFromIntent() {
        // Index 0 is read as the uid and index 1 as the nickname, so this must match the order the
        // factory puts them in.
        ArrayList<String> intentDatas = IntentFactory.parseChatInfoIntent(this.getIntent());
        uidFromIntent = intentDatas.get(0);
        nicknameFromIntent = intentDatas.get(1);
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
        customeTitleBarResId = R.id.sns_chat_info_activity_titleBar;
        setContentView(R.layout.sns_chat_info_activity);

        viewNickname = findViewById(R.id.sns_chat_info_activity_nickNameView);
        viewAvadar = findViewById(R.id.sns_chat_info_activity_adavarImageView);
        viewGuestFlag = findViewById(R.id.sns_chat_info_activity_guestFlagView);
        btnSearchHistory = findViewById(R.id.sns_chat_info_activity_searhMsgHistoryBtn);
        btnClearHistory = findViewById(R.id.sns_chat_info_activity_clearMsgHistoryBtn);
        btnCreateGroup = findViewById(R.id.sns_chat_info_activity_createGroupImageView);
        btnClickMsgTone = findViewById(R.id.sns_chat_info_activity_msgNoPromtBtn);
        msgToneChkBox = findViewById(R.id.sns_chat_info_activity_msgNoPromt_switch);
        btnClickAlwaysTop = findViewById(R.id.sns_chat_info_activity_topBtn);
        alwaysTopChkBox = findViewById(R.id.sns_chat_info_activity_top_switch);

        // 标题栏标题
        setTitle("聊天信息");
    }

    @Override
    protected void initListeners() {
        // 点击头像
        viewAvadar.setOnClickListener(v -> QueryFriendInfo.gotoWatchUserInfo(self(), uidFromIntent, null));

        // 点击“消息免打扰”项：切换勾选状态
        btnClickMsgTone.setOnClickListener(v -> {
            // Only flips the box; the box's own listener persists the change. The preference
            // stores "tone open", the opposite of "no disturb", so the listener saves !isChecked.
            msgToneChkBox.setChecked(!msgToneChkBox.isChecked());
        });
        // 勾选“消息免打扰”
        msgToneChkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // 说明：因为UI上的此勾选框，是要做“是否声音提醒”的含义，但与偏好设置中的方向是相反的（因为偏好设置中是相反的字意）
            PreferencesToolkits.setChatMsgToneOpen(self(), !isChecked, uidFromIntent);
        });

        // 点击“置顶好友”项：切换勾选状态
        btnClickAlwaysTop.setOnClickListener(v -> {
            alwaysTopChkBox.setChecked(!alwaysTopChkBox.isChecked());
        });
        // 勾选“置顶好友”
        alwaysTopChkBox.setOnCheckedChangeListener((buttonView, isChecked)-> {
            // Type 4 is passed when the uid is in the roster and 8 otherwise, the same choice
            // doClearHistory makes. The name saved is whatever the label shows: the remark name
            // for a friend, or the intent nickname.
            AlarmsProvider.doSetAlwaysTopNow(self(), isChecked
                    , isFriend()?4:8
                    , uidFromIntent, viewNickname.getText().toString());
        });

        // 单击“创建群聊”
        btnCreateGroup.setOnClickListener(v -> doCreateGroup());
        // 单击“清空聊天记录”
        btnClearHistory.setOnClickListener(v -> doClearHistory());
        // 单击“查找聊天记录”
        btnSearchHistory.setOnClickListener(v -> {
            // Chat type 0 is used for this single chat, with the peer uid as the data id.
            ChatInfoActivity.searhHistory(self(), 0, uidFromIntent);
        });
    }

    protected void refreshToView() {
        // Returning right after finish() keeps the code below from using a null uid.
        if(uidFromIntent == null || nicknameFromIntent == null) {
            WidgetUtils.showWithDialog(this, $$(R.string.general_error), $$(R.string.general_invalid_data));
            Log.w(TAG, "无效的数据：uidFromIntent="+uidFromIntent+", nicknameFromIntent="+nicknameFromIntent);
            finish();
            return;
        }

        // getFriendInfo returns null on an exception as well, so a failed lookup is shown the same
        // way as a non-friend.
        RosterElementEntity friendInfo = getFriendInfo();
        boolean isFriend = friendInfo != null;

        String userAvatarFileName;
        if(isFriend) {
            userAvatarFileName = friendInfo.getUserAvatarFileName();
            viewNickname.setText(friendInfo.getNickNameWithRemark());
            viewGuestFlag.setVisibility(View.GONE);
        }
        else {
            // For a non-friend, the avatar file name is read from the alarm entry of type 8 with
            // this uid.
            userAvatarFileName = imc().getAlarmsProvider().getExtra1String(8, uidFromIntent);
            viewNickname.setText(nicknameFromIntent);
            // The guest marker shows for every non-friend except the system admin account.
            viewGuestFlag.setVisibility(ToolKits.isSystemAdmin(uidFromIntent)?View.GONE:View.VISIBLE);
        }

        // 读取本地的消息免打扰设置情况
        boolean isSoundOpen =PreferencesToolkits.isChatMsgToneOpen(this, uidFromIntent);
        // Inverted on purpose. For example, a stored "tone open = true" leaves the box unchecked.
        // If the listener is already attached, this call fires it, and it writes back the same
        // value.
        msgToneChkBox.setChecked(!isSoundOpen);

        // 读取本地的“置顶好友”设置情况
        boolean isAlwaysTop = imc().getAlarmsProvider().isAlwaysTop4Single(uidFromIntent);
        alwaysTopChkBox.setChecked(isAlwaysTop);

        // 加载头像显示
        if(CommonUtils.isStringEmpty(userAvatarFileName) && isFriend) {
            // 好友尚未设置自定义头像时，不加载
        }
        else {
            ImageCacheLoader.loadAvatarImgWithGlide(this, uidFromIntent, userAvatarFileName, viewAvadar, 30
                    , R.drawable.default_avatar_yuan_60_3x, true, false);
        }
    }

    /**
     * Any exception from the roster provider is logged and turned into null ("not a friend").
     */
    private RosterElementEntity getFriendInfo() {
        try {
            return imc().getFriendsListProvider().getFriendInfoByUid2(uidFromIntent);
        } catch (Exception e) {
            Log.w(TAG, e);
        }
        return null;
    }

    /**
     * Like getFriendInfo, a failing lookup counts as not in the roster, so callers pick the
     * non-friend branch.
     */
    private boolean isFriend() {
        try {
            return imc().getFriendsListProvider().isUserInRoster2(uidFromIntent);
        } catch (Exception e) {
            Log.w(TAG, e);
        }
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only request 1014 is handled. A non-OK result for it is ignored. On OK this screen
        // returns 2002 to its caller and closes. Any other request code is only logged.
        if(requestCode == 1014) {
            //** 当创建完群组要返回时，跳出本界面返回到聊天界面
            if(resultCode == RESULT_OK) {
                setResult(2002);
                finish();
            }
        }
        else
            Log.d(TAG, "!!! onActivityResult-> requestCode="+requestCode );
    }

    private void doCreateGroup() {
        // Friendship is checked again at click time rather than cached, so a friend added since
        // the last refresh counts.
        if(isFriend()) {
            // 去创建群聊
            GroupsFragment.gotoCreateGroup(self(), uidFromIntent);
        }
        else {
            // For a non-friend, OK opens the user's profile page and cancel does nothing.
            WidgetUtils.areYouSure(self(), "对方还不是你的好友，无法创建群聊。点击\""
                            + $$(R.string.general_ok)+"\"按钮进入用户"+"资料页面，可进行加好友操作！"
                    , $$(R.string.general_prompt)
                    , bParam-> QueryFriendInfo.gotoWatchUserInfo(self(), uidFromIntent, null)
                    , bParam-> {});
        }
    }

    private void doClearHistory() {
        new AlertDialog.Builder(self())
                .setTitle($$(R.string.general_are_u_sure))
                .setMessage("确定清空和"+"\""+nicknameFromIntent+"\"的所有聊天记录吗？")
                .setPositiveButton($$(R.string.general_clear),(dialog, which) -> {
                    // The alarm type is decided when the button is clicked, with the same 4-or-8
                    // rule as pinning.
                    ChatInfoActivity.clearHistory(self(), isFriend()?4:8, uidFromIntent);
                })
                .setNegativeButton($$(R.string.general_cancel), null).show();
    }

    /**
     * 清空指定单聊的聊天记录.
     *
     * @param alarmType see AlarmsProvider.ALARM_TYPE_?
     * @param dataId 主要是friendUid/gid
     */
    public static void clearHistory(Context c, int alarmType, String dataId) {
        // Runs with a progress dialog: the work happens in doInBackground and the toast is shown
        // in onPostExecuteImpl.
        new DataLoadingAsyncTask2<Object, Integer, Boolean>(c, "处理中，请稍候..") {
            @Override
            protected Boolean doInBackground(Object... uris) {
                // 真正的清除逻辑在这里
                try {
                    AlarmsProvider ap = MyApplication.getInstance2().getIMClientManager().getAlarmsProvider();
                    // If there is no provider, nothing is cleared and FALSE leads to the failure
                    // toast.
                    if(ap != null) {
                        // 清空聊天消息历史记录
                        final boolean includeIndexInfo = true;
                        final boolean asyncWrite2DB = true;
                        // Messages and index info are both cleared, with the database write done
                        // asynchronously. The call on the next line then sets the conversation
                        // summary to null with time -1, so the chat list shows no stale last
                        // message.
                        AlarmsProvider.clearHistoryMessages(c, alarmType, dataId, includeIndexInfo, asyncWrite2DB);
                        // 清空聊天记录时，摘要信息一起要被清空
                        ap.updateAlarmContentAndTime(alarmType, dataId, null, -1L, true);
                        return Boolean.TRUE;
                    }
                } catch (Exception e) {
                    Log.w(TAG, e);
                }
                return Boolean.FALSE;
            }

            @Override
            protected void onPostExecuteImpl(Object result) {
                // Only Boolean.TRUE shows success. Null, or the FALSE returned after a caught
                // exception, shows the failure toast.
                if(result != null && result == Boolean.TRUE) {
                    WidgetUtils.showToastLong(c, "聊天记录清空成功！", WidgetUtils.ToastType.OK);
                }
                else {
                    WidgetUtils.showToastLong(c, "清空失败，请稍后再试！", WidgetUtils.ToastType.ERROR);
                }
            }
        }.execute();
    }

    /**
     * 搜索指定会话的聊天记录.
     *
     * @param searchResultChatType see MsgSummarySearchResult.SEARCH_RESULT_TYPE_?
     * @param dataId               单聊时主要是friendUid，群聊时主要是gid
     */
    public static void searhHistory(Context c, int searchResultChatType, String dataId) {
        // The search result object carries only the chat type and data id; no other field is set
        // before it goes into the intent.
        MsgSummarySearchResult currentSummaryResult = new MsgSummarySearchResult();
        currentSummaryResult.setChatType(searchResultChatType);
        currentSummaryResult.setDataId(dataId);
        c.startActivity(MsgSummaryContent.createSearhMsgDetailIntent(c, null, currentSummaryResult));
    }
}
