/*
 * Shows one group chat's settings screen and edits it. The group model arrives through the Intent
 * and is kept in groupInfoForInit, the one copy that every handler reads and changes. Edit and
 * leave actions open confirm or edit dialogs; their save buttons run BaseDataEditAsyncTask with an
 * action constant plus positional arguments. On success, onPostExecuteImpl writes the change into
 * groupInfoForInit and the group providers, then calls refreshDatas to redraw. Member, invite and
 * transfer screens are started for a result, and onActivityResult puts their returned count or
 * group back into the same model. The three local switches are saved directly from checkbox
 * listeners.
 */
package com.renvovan.rainbowchat.logic.sns_group;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.eva.android.widget.DataLoadableActivity;
import com.eva.android.widget.DataLoadingAsyncTask2;
import com.eva.android.widget.WidgetUtils;
import com.eva.android.widget.alert.AlertDialog;
import com.eva.epc.common.util.CommonUtils;
import com.eva.framework.dto.DataFromServer;
import com.renvovan.rainbowchat.IMClientManager;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.cache.AlarmsProvider;
import com.renvovan.rainbowchat.cache.GroupsProvider;
import com.renvovan.rainbowchat.cache.ImageCacheLoader;
import com.renvovan.rainbowchat.http.logic.dto.GroupEntity;
import com.renvovan.rainbowchat.http.logic.dto.RosterElementEntity;
import com.renvovan.rainbowchat.logic.chat_group.utils.GChatDataHelper;
import com.renvovan.rainbowchat.logic.chat_group.utils.GMessageHelper;
import com.renvovan.rainbowchat.logic.sns_friend.ChatInfoActivity;
import com.renvovan.rainbowchat.network.http.HttpRestHelper;
import com.renvovan.rainbowchat.network.http.async.QueryFriendInfo;
import com.renvovan.rainbowchat.utils.IntentFactory;
import com.renvovan.rainbowchat.utils.PreferencesToolkits;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * 群聊信息界面。
 */
public class GroupInfoActivity extends DataLoadableActivity {
    /**
     * Log tag, used only by the default branch of onActivityResult.
     */
    private static String TAG = GroupInfoActivity.class.getSimpleName();

    /** 修改群名称时 */
    private static final int IS_CHANGE_GROUP_NAME = 0;
    /** 修改个人群昵称时 */
    private static final int IS_CHANGE_MY_NICKNAME_IN_GROUP = 1;
    /** 修改群公告时 */
    private static final int IS_CHANGE_GROUP_NOTICE = 2;
    /** 本地用户主动退出群时 */
    private static final int OPR_QUIT_GROUP = 3;
    /** 群主解散此群时 */
    private static final int OPR_DISMISS_GROUP = 4;

    /**
     * View references bound once in initViews. Each Button row beside a CheckBox only flips that
     * box, so the box's own listener is the single place where the setting is saved.
     */
    private Button btnClickGroupName;
    private Button btnClickOwner;
    private Button btnClickQRCode;
    private TextView viewGroupName;
    private TextView viewOwnerName;
    private Button btnClickNickNameInGroup;
    private TextView viewNickNameInGroup;
    private CheckBox msgToneChkBox;
    private CheckBox alwaysTopChkBox;
    private Button btnClickMsgTone;
    private Button btnClickAlwaysTop;
    private Button btnClickShowNick;
    private CheckBox showNickChkBox;
    private ViewGroup layoutNotice;
    private TextView viewNotice;
    private Button btnClickMembers;
    private TextView viewMembers;
    private Button btnClickInviteToGroup;

    /**
     * Two alternative action rows; refreshButtonsVisible shows exactly one of them, chosen by
     * whether the local user owns the group.
     */
    private ViewGroup layoutOwnerBtns;
    private ViewGroup layoutmemberBtns;

    private Button btnTransferGroup;
    private Button btnDismissGroup;
    private Button btnExitGroup;
    private Button btnSearchHistory;
    private Button btnClearHistory;

    /**
     * The live group model for this screen. It is replaced after an owner transfer and changed in
     * place after name, nickname, notice or member-count updates, so ownership checks and redraws
     * always see the latest values.
     */
    private GroupEntity groupInfoForInit = null;

    /**
     * Takes element 0 of the list parsed from the launching Intent as the group model; later
     * methods read groupInfoForInit and never look at the Intent again.
     */
    @Override
    protected void initDataFromIntent() {
        // 先获取来自Intent的数据
        groupInfoForInit = (GroupEntity) IntentFactory.parseGroupInfoIntent(getIntent()).get(0);
    }

    /**
     * Binds the views, picks the owner or member button row and draws the Intent data. Nothing is
     * fetched from the server when the screen opens.
     */
    @Override
    protected void initViews(Bundle savedInstanceState) {
        /** 设置一下本界面菜单里 自定义标题栏 布局id */
        customeTitleBarResId = R.id.groupchat_groupinfo_title_bar;

        // The layout must be set before the findViewById lookups below, or they find nothing.
        this.setContentView(R.layout.groupchat_groupinfo);

        btnClickGroupName = findViewById(R.id.groupchat_groupinfo_groupNameBtn);
        viewGroupName = findViewById(R.id.groupchat_groupinfo_groupName_text);
        btnClickQRCode = findViewById(R.id.groupchat_groupinfo_qrcodeBtn);
        btnClickOwner= findViewById(R.id.groupchat_groupinfo_ownerBtn);
        viewOwnerName = findViewById(R.id.groupchat_groupinfo_ownerName_text);
        btnClickNickNameInGroup= findViewById(R.id.groupchat_groupinfo_nickNameInGroupBtn);
        viewNickNameInGroup= findViewById(R.id.groupchat_groupinfo_nickNameInGroup_text);
        btnClickMsgTone= findViewById(R.id.groupchat_groupinfo_msgNoPromtBtn);
        msgToneChkBox= findViewById(R.id.groupchat_groupinfo_msgNoPromt_switch);
        btnClickAlwaysTop= findViewById(R.id.groupchat_groupinfo_topBtn);
        alwaysTopChkBox = findViewById(R.id.groupchat_groupinfo_top_switch);
        btnClickShowNick = findViewById(R.id.groupchat_groupinfo_showNickBtn);
        showNickChkBox= findViewById(R.id.groupchat_groupinfo_showNick_switch);
        layoutNotice = findViewById(R.id.groupchat_groupinfo_notice_LL);
        viewNotice = findViewById(R.id.groupchat_groupinfo_noticeView);
        btnClickMembers = findViewById(R.id.groupchat_groupinfo_membersBtn);
        viewMembers = findViewById(R.id.groupchat_groupinfo_members_count);
        btnClickInviteToGroup = findViewById(R.id.groupchat_groupinfo_inviteBtn);
        layoutOwnerBtns = findViewById(R.id.groupchat_groupinfo_ownerBtns_ll);
        layoutmemberBtns = findViewById(R.id.groupchat_groupinfo_memberBtns_ll);
        btnTransferGroup = findViewById(R.id.groupchat_groupinfo_invite_transferBtn);
        btnDismissGroup = findViewById(R.id.groupchat_groupinfo_invite_dismissBtn);
        btnExitGroup = findViewById(R.id.groupchat_groupinfo_invite_exitGroupBtn);
        btnSearchHistory = findViewById(R.id.groupchat_groupinfo_searhHistoryBtn);
        btnClearHistory = findViewById(R.id.groupchat_groupinfo_clearhHistoryBtn);

        // Relies on groupInfoForInit already being set, because localUserIsGroupOwner reads its
        // owner uid.
        refreshButtonsVisible();

        // 界面标题
        setTitle("群聊信息");

        /** 界面启动时无需加载数据，要显示的数据已由Intent传入，
         * 所以在本方法中要设置本参数为false */
        setLoadDataOnCreate(false);

        // ** 显示从Intent传入的群信息 */
        refreshToView(groupInfoForInit);
    }

    /** 刷新界面上的按钮的选择性可见性 */
    private void refreshButtonsVisible() {
        // Owners get the transfer and dismiss buttons; other members get the exit button instead.
        if(localUserIsGroupOwner()) {
            layoutOwnerBtns.setVisibility(View.VISIBLE);
            layoutmemberBtns.setVisibility(View.GONE);
        } else {
            layoutOwnerBtns.setVisibility(View.GONE);
            layoutmemberBtns.setVisibility(View.VISIBLE);
        }
    }

    /** 本地用户是否是群主 */
    private boolean localUserIsGroupOwner(){
        // Ownership is decided from the model's owner uid. When a transfer result replaces
        // groupInfoForInit, this answer changes on the next refresh.
        return GroupsProvider.isGroupOwner(groupInfoForInit.getG_owner_user_uid());
    }

    /** 清空群消息记录 */
    private void doClearHistory() {
        // Asks for confirmation first; the cancel button has no callback, so cancelling clears
        // nothing.
        new AlertDialog.Builder(self())
                .setTitle($$(R.string.general_are_u_sure))
                .setMessage("确定清空群的聊天记录吗？")
                .setPositiveButton($$(R.string.general_clear)
                        , (dlg, id) -> {
                            // Forwards the constant 9 and the group id. The same 9 is passed to
                            // doSetAlwaysTopNow and isAlwaysTop for this group.
                            ChatInfoActivity.clearHistory(self(), 9, groupInfoForInit.getG_id());
                        }
                )
                .setNegativeButton($$(R.string.general_cancel), null)
                .show();
    }

    /**
     * Wires every click target. Buttons that need the owner flag or group id read groupInfoForInit
     * when clicked, not when wired, so they follow later model changes.
     */
    @Override
    protected void initListeners() {
        // 群主信息
        btnClickOwner.setOnClickListener(v -> {
            // Opens the owner's profile by uid; the third argument is passed as null.
            QueryFriendInfo.gotoWatchUserInfo(self(), groupInfoForInit.getG_owner_user_uid(), null);
        });

        // 群二维码
        btnClickQRCode.setOnClickListener(v -> {
            // Opens the QR code screen for this group id.
            startActivity(IntentFactory.createQRCodeGenerateGroupIntent(self(), groupInfoForInit.getG_id()));
        });

        // 消息免打扰
        // 说明：SharedPreferences中保存的是否开启响铃通知，与check box中的"消息免打扰"相反。
        btnClickMsgTone.setOnClickListener(v -> {
            // The box means "do not disturb", but the preference stores "tone on", so both
            // directions are negated. Example: tone on in preferences shows the box unchecked;
            // tapping this row checks it, the box listener fires and stores tone-open false for
            // this group id.
            msgToneChkBox.setChecked(!msgToneChkBox.isChecked());
        });
        // 消息免打扰
        msgToneChkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // !!! isChecked的含义是"消息免打扰"，与PreferencesToolkits中保存的是否开启响铃通知逻辑相反！
            PreferencesToolkits.setChatMsgToneOpen(this, !isChecked, groupInfoForInit.getG_id());
        });

        // 置顶
        btnClickAlwaysTop.setOnClickListener(v -> {
            // Flips the pin box; its listener below applies the change at once.
            alwaysTopChkBox.setChecked(!alwaysTopChkBox.isChecked());
        });
        // 置顶
        alwaysTopChkBox.setOnCheckedChangeListener((buttonView, isChecked) ->{
            // Pins or unpins right away with the group id and name; refreshToView reads the state
            // back through isAlwaysTop with the same 9 and id.
            AlarmsProvider.doSetAlwaysTopNow(self(),isChecked, 9
                            , groupInfoForInit.getG_id()
                            , groupInfoForInit.getG_name()
            );
        });
        // 显示群成员昵称
        btnClickShowNick.setOnClickListener(v -> {
            // Flips the show-nicknames box; its listener saves the flag per group id.
            showNickChkBox.setChecked(!showNickChkBox.isChecked());
        });
        // 显示群成员昵称
        showNickChkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // Saved per group id, so each group keeps its own setting.
            PreferencesToolkits.setGroupShowNick(this, isChecked, groupInfoForInit.getG_id());
        });

        // 修改群名称
        btnClickGroupName.setOnClickListener((v) -> {
            // The owner check lives inside doChangeGroupName, so non-owners still get a warning
            // toast when they click.
            doChangeGroupName();
        });

        // 我在本群的昵称
        btnClickNickNameInGroup.setOnClickListener((v) -> {
            // Any member may change their own nickname, so there is no owner check on this path.
            doChangeMyNickname();
        });

        // 群公告
        layoutNotice.setOnClickListener((v) -> {
            // The whole notice block is the click target; doEditGroupNotice decides between the
            // editable dialog, the read-only dialog or a warning.
            doEditGroupNotice();
        });

        // 查看/管理群成员
        btnClickMembers.setOnClickListener((v) -> ActivityCompat.startActivityForResult(self()
                , IntentFactory.createGroupMemberActivityIntent(self()
                        , GroupMemberActivity.MODE_VIEW_MEMBERS
                        , groupInfoForInit.getG_id()
                        , GroupsProvider.isGroupOwner(groupInfoForInit.getG_owner_user_uid())
                        ,null),1008,null));

        // 邀请我的好友加入群
        btnClickInviteToGroup.setOnClickListener((v) -> ActivityCompat.startActivityForResult(self()
                , IntentFactory.createGroupMemberActivityIntent(self()
                        , GroupMemberActivity.MODE_INVITE_MEMBERS
                        , groupInfoForInit.getG_id()
                        , GroupsProvider.isGroupOwner(groupInfoForInit.getG_owner_user_uid())
                        , null), 1009, null)
        );

        // 退出本群
        btnExitGroup.setOnClickListener((v) -> {
            // The confirm dialog in doExitGroup rejects owners, who must dismiss instead.
            doExitGroup();
        });

        // 解散本群
        btnDismissGroup.setOnClickListener((v) -> {
            // doDismissGroup rejects non-owners before showing any dialog.
            doDismissGroup();
        });

        // 转让群给其它成员（以转让模式进入群成员界面）
        btnTransferGroup.setOnClickListener((v) -> {
            // Request codes 1008 (members), 1009 (invite) and 1010 (transfer) are the keys
            // onActivityResult switches on. Changing one here needs the matching case there.
            ActivityCompat.startActivityForResult(self(), IntentFactory.createGroupMemberActivityIntent(self()
                            , GroupMemberActivity.MODE_TRANSFER_OWNER
                            , groupInfoForInit.getG_id()
                            , GroupsProvider.isGroupOwner(groupInfoForInit.getG_owner_user_uid())
                            ,null)
                    , 1010, null);
        });

        // 搜索聊天记录
        btnSearchHistory.setOnClickListener((v) -> {
            // Opens history search for this group id, passing the constant 1 through unchanged.
            ChatInfoActivity.searhHistory(self(), 1, groupInfoForInit.getG_id());
        });

        // 清空聊天记录
        btnClearHistory.setOnClickListener((v) -> {
            // Clearing goes through a confirm dialog first.
            doClearHistory();
        });
    }

    /**
     * Returns null because setLoadDataOnCreate(false) in initViews means no load runs when the
     * screen opens; the data comes from the Intent.
     */
    @Override
    protected DataFromServer queryData(String ... params) {
        // 群信息已由Intent传入，无需查询
        return null;
    }

    /**
     * Draws a GroupEntity into the views. Called at start-up with the Intent data and again from
     * refreshDatas after every change.
     */
    @Override
    protected void refreshToView(Object dateToView) {
        // A null or non-GroupEntity value shows an error dialog and closes the screen. The return
        // keeps the casts and getters below from running.
        if(dateToView == null || !(dateToView instanceof GroupEntity)) {
            // 显示错误信息的AlertDialog
            new AlertDialog.Builder(this).setTitle($$(R.string.general_error))//设置题目
                    .setMessage($$(R.string.general_invalid_data))//设置内容
                    .setPositiveButton($$(R.string.general_ok), null).show();

            // finish is called right after show, so the screen closes without waiting for the
            // dialog.
            finish();
            return;
        }

        // From here on groupInfo is known to be a GroupEntity.
        GroupEntity groupInfo = (GroupEntity)dateToView;

        // Name and owner are shown as stored, with no formatting.
        viewGroupName.setText(groupInfo.getG_name());
        viewOwnerName.setText(groupInfo.getG_owner_name());
        // The stored nickname, which may be null, goes through GroupsProvider.getMyNickNameInGroup
        // before display.
        viewNickNameInGroup.setText(GroupsProvider.getMyNickNameInGroup(this, groupInfo.getNickname_ingroup()));

        // 消息免打扰。
        // 说明：SharedPreferences中保存的是否开启响铃通知，与check box中的"消息免打扰"相反。
        msgToneChkBox.setChecked(!PreferencesToolkits.isChatMsgToneOpen(this, groupInfo.getG_id()));

        // 置顶
        alwaysTopChkBox.setChecked(imc().getAlarmsProvider().isAlwaysTop(9, groupInfo.getG_id()));

        // 显示群成员昵称
        showNickChkBox.setChecked(PreferencesToolkits.isGroupShowNick(this, groupInfo.getG_id()));

        // 群公告
        boolean noticeIsEmpty = CommonUtils.isStringEmpty(groupInfo.getG_notice(), true);
        // isStringEmpty is called with true, so a notice that isStringEmpty counts as empty shows
        // the owner hint instead.
        viewNotice.setText(noticeIsEmpty?"还没有设置公告，群主可点击进行设置！":groupInfo.getG_notice());

        // 群成员总人数
        viewMembers.setText(groupInfo.getG_member_count()+"人");
        // The same members button leads to management for owners and view-only listing for others.
        // Only its label changes here; the owner flag is passed when it is clicked.
        btnClickMembers.setText(localUserIsGroupOwner()?"管理群员":"查看群员"); // 群主就是"管理群员"否则就是"查看群员"
    }

    /** 刷新当前界面组件上的数据显示 */
    private void refreshDatas() {
        // The button rows are refreshed first because a transfer can change who the owner is
        // before the values are redrawn.
        refreshButtonsVisible();

        /** 此方法直接使用"groupInfoForInit"变量中的最新群信息 */
        refreshToView(groupInfoForInit);
    }

    /**
     * Merges results from the screens started in initListeners back into groupInfoForInit.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch(requestCode)
        {
            /** 处理群成员管理界面的数据处理结果 */
            case 1008:
            /** 处理邀请入群界面的数据处理结果 */
            case 1009:
                // Any result other than RESULT_OK leaves the model untouched.
                if (resultCode == RESULT_OK) {
                    // 群成员数据确实被操作了，需要在本界面上更新群成员总数：

                    // 从返回Intent中获取群成员总数
                    String currentGroupMemberCount = data.getStringExtra("__currentGroupMemberCount__");

                    // The count is stored as the string from the extra and shown with a "人" suffix
                    // by refreshToView.
                    groupInfoForInit.setG_member_count(currentGroupMemberCount);

                    // 刷新界面上关于群信息的显示
                    refreshDatas();
                }
                break;

            /** 处理转让群界面的数据处理结果 */
            case 1010:
                // Only a confirmed transfer carries an updated group.
                if(resultCode == RESULT_OK){
                    // 群主确实转让了群，需要在本界面更新群信息：

                    // 从返回Intent中获取更新后的群信息
                    GroupEntity updatedGe = (GroupEntity) data.getSerializableExtra("__updatedGroupInfo__");
                    // If the extra is missing, the old model and the owner buttons stay as they
                    // were.
                    if(updatedGe != null)
                    {
                        // The whole model is replaced, so the owner uid, owner name and button
                        // rows all follow the new owner.
                        groupInfoForInit = updatedGe;
                        // 刷新界面上关于群信息的显示
                        refreshDatas();
                    }
                }
                break;

            // Any other request code is only logged.
            default:
                Log.d(TAG, "!!! onActivityResult-> requestCode="+requestCode);
                break;
        }
    }

    /**
     * 修改群名显示（本方法在非群主用户时直接提示不能操作，然后返回）
     * @see #refreshToView(Object)
     */
    private void doChangeGroupName()
    {
        // 检查当前登录用户是否群主，否则拒绝操作
        if(!GroupsProvider.isGroupOwner(groupInfoForInit.getG_owner_user_uid()))
        {
            // Non-owners get a warning and no dialog opens.
            WidgetUtils.showToast(this, "只有群主可以修改群名称!", WidgetUtils.ToastType.WARN);

            return;
        }

        // The edit layout is inflated for the dialog body; its prefilled text is the current name.
        LayoutInflater inflater = this.getLayoutInflater();
        View layout = inflater.inflate(R.layout.groupchat_groupinfo_edit_gname, (ViewGroup) findViewById(R.id.groupchat_groupinfo_edit_gname_LL));
        final EditText nicknameView = layout.findViewById(R.id.groupchat_groupinfo_edit_gnameView);

        // Prefills the current name so an unchanged save can be detected.
        nicknameView.setText(groupInfoForInit.getG_name());
        // 显示修改群名称的AlertDialog
        new AlertDialog.Builder(this).setTitle("群聊名称")//设置标题
                .setView(layout)//设置视图
                .setPositiveButton($$(R.string.general_save), (dialog, whichButton) ->
                        {
                            // 做第一次非空校验
                            if(CommonUtils.isStringEmpty(nicknameView.getText().toString(), true)) {
                                // Blank input shows a toast and submits nothing. The check below
                                // compares the trimmed input with the stored name and skips the
                                // request when they match; the untrimmed text is what gets
                                // submitted.
                                Toast.makeText(this, "群名称不能为空!", Toast.LENGTH_LONG).show();
                                return;
                            }

                            // 与之前的数据不一样时才更新哟
                            if(!groupInfoForInit.getG_name().equals(nicknameView.getText().toString().trim())) {
                                // 提交服务端更新群名称
                                new BaseDataEditAsyncTask().execute(IS_CHANGE_GROUP_NAME
                                        , nicknameView.getText().toString()//groupname
                                        , groupInfoForInit.getG_id()//, gid
                                        , lu().getUser_uid()//,uid
                                        , GroupsProvider.getMyNickNameInGroupEx(this, groupInfoForInit.getG_id())
                                );
                            }
                        })
                .setNegativeButton($$(R.string.general_cancel), null)
                .show();
    }

    /**
     * 修改"我"在群中的昵称
     * @see #refreshToView(Object)
     */
    private void doChangeMyNickname()
    {
        // Builds the nickname dialog from its own layout, the same way as the group name dialog.
        LayoutInflater inflater = this.getLayoutInflater();
        View layout = inflater.inflate(R.layout.groupchat_groupinfo_edit_nickname_in_group, (ViewGroup) findViewById(R.id.groupchat_groupinfo_edit_nickname_in_group_LL));
        final EditText nicknameView = layout.findViewById(R.id.groupchat_groupinfo_edit_nickname_in_groupView);

        // Prefills the stored nickname, which may be null.
        nicknameView.setText(groupInfoForInit.getNickname_ingroup());
        // 显示修改群昵称对话框
        new AlertDialog.Builder(this).setTitle("\"我\"的群昵称")//设置标题
                .setView(layout)//设置视图
                .setPositiveButton($$(R.string.general_save), (dialog, whichButton) ->
                {
                    // The uid comes from IMClientManager's local user info; if that is null the
                    // save does nothing. A null stored nickname compares as "", so saving an empty
                    // field for an unset nickname sends no request.
                    RosterElementEntity localUserInfo = imc().getLocalUserInfo();
                    // ** 注意：-- 下面使用的是从IMClientManager中直接取的本地用户ID哟
                    if(localUserInfo != null) {
                        // 与之前的数据不一样时才更新哟
                        if (!nicknameView.getText().toString().trim().equals(groupInfoForInit.getNickname_ingroup() == null ? "" : groupInfoForInit.getNickname_ingroup())) {
                            // 提交服务端更新群昵称
                            new BaseDataEditAsyncTask().execute(IS_CHANGE_MY_NICKNAME_IN_GROUP
                                    , nicknameView.getText().toString()//nickNameInGroup
                                    , groupInfoForInit.getG_id()//, gid
                                    , localUserInfo.getUser_uid()
                            );
                        }
                    }
                })
                .setNegativeButton($$(R.string.general_cancel), null)
                .show();
    }

    /**
     * 修改群公告.
     *
     * @see #refreshToView(Object)
     */
    private void doEditGroupNotice() {
        // Owners get an editable dialog. Non-owners get a read-only one, and only if a notice
        // exists.
        boolean isGroupOwner = GroupsProvider.isGroupOwner(groupInfoForInit.getG_owner_user_uid());

        // 非群主点击群公告且没有公告内容，则不显示后续界面
        if (!isGroupOwner && CommonUtils.isStringEmpty(groupInfoForInit.getG_notice())) {
            // A non-owner with no notice to read gets a warning instead of an empty dialog.
            WidgetUtils.showToast(this, "只有群主可以编辑群公告!", WidgetUtils.ToastType.WARN);

            return;
        }

        // 显示修改群公告的AlertDialog
        View layout = this.getLayoutInflater().inflate(R.layout.groupchat_groupinfo_edit_notice
                , (ViewGroup) findViewById(R.id.groupchat_groupinfo_edit_notice_LL));

        // 群公告更新者信息UI
        ViewGroup updateUserInfoLayout = layout.findViewById(R.id.groupchat_groupinfo_edit_notice_updateUserInfo_LL);
        // These three views show who last edited the notice, and when.
        final ImageView updateUserAvatarView = layout.findViewById(R.id.groupchat_groupinfo_edit_notice_lastEditAvatarView);
        final TextView updateUserNickView = layout.findViewById(R.id.groupchat_groupinfo_edit_notice_lastEditNameView);
        final TextView updateTimeView = layout.findViewById(R.id.groupchat_groupinfo_edit_notice_lastEditTimeView);

        // 群公告内容
        final EditText noticeEdit = layout.findViewById(R.id.groupchat_groupinfo_edit_noticeView);


        // 群公告更新者信息显示初始化
        if (CommonUtils.isStringEmpty(groupInfoForInit.getG_notice_updateuid())) {
            // With no updater uid there is nothing to show, so the whole updater block is hidden.
            updateUserInfoLayout.setVisibility(View.GONE);

        } else {
            // The updater is looked up in the local friends list; a stranger gives null here.
            RosterElementEntity updateUserInfoLocal = imc().getFriendsListProvider().getFriendInfoByUid2(groupInfoForInit.getG_notice_updateuid());

            // A null friend record passes a null avatar file name; the uid and the default
            // drawable are still given for the image load.
            ImageCacheLoader.loadAvatarImgWithGlide(self(), groupInfoForInit.getG_notice_updateuid(), updateUserInfoLocal==null? null:updateUserInfoLocal.getUserAvatarFileName(), updateUserAvatarView, 25, R.drawable.default_avatar_yuan_50_3x, false, false);
            updateUserNickView.setText(groupInfoForInit.getG_notice_updatenick());
            updateTimeView.setText(groupInfoForInit.getG_notice_updatetime());
        }

        // 群公告信息显示初始化。
        noticeEdit.setEnabled(isGroupOwner);
        // Editing is disabled for non-owners, so the same layout serves as the read-only view in
        // the else branch.
        noticeEdit.setText(groupInfoForInit.getG_notice());

        // 只有群主可以编辑群公告
        if (isGroupOwner) {
            // The save button submits only when the trimmed text differs from the stored notice,
            // with null treated as "". The arguments are content, uid and group id, in that order.
            new AlertDialog.Builder(self()).setTitle("群公告")//设置标题
                    .setView(layout)//设置视图
                    // 保存按钮及回调
                    .setPositiveButton($$(R.string.general_save), (dialog, whichButton) -> {
                        // Without a logged-in user the save does nothing.
                        if (lu() != null) {
                            // 与之前的数据不一样时才更新哟
                            if (!noticeEdit.getText().toString().trim().equals(groupInfoForInit.getG_notice() == null ? "" : groupInfoForInit.getG_notice())) {
                                // 提交服务端更新群公告
                                new BaseDataEditAsyncTask().execute(IS_CHANGE_GROUP_NOTICE
                                        , noticeEdit.getText().toString()//noticeContent
                                        , lu().getUser_uid()//,uid
                                        , groupInfoForInit.getG_id()//, gid
                                );
                            }
                        }
                    })
                    .setNegativeButton($$(R.string.general_cancel), null)
                    .show();
        } else {
            // 创建弹出框
            new AlertDialog.Builder(self()).setTitle("群公告")//设置标题
                    .setView(layout)//设置视图
                    .setPositiveButton((CharSequence) null, (DialogInterface.OnClickListener) null)
                    // 取消按钮及回调
                    .setNegativeButton($$(R.string.general_cancel), null)
                    .show();
        }
    }

    /**
     * 本地用户主动退群时调用.
     * 非群主调用时将执行退群操作
     * @see #refreshToView(Object)
     */
    private void doExitGroup()
    {
        // The owner check runs only after the user confirms; the task checks again in the
        // background.
        new AlertDialog.Builder(self()).setTitle($$(R.string.general_prompt))//设置标题
                .setMessage("一旦退群，与此群有关的聊天记录都会被删除，确认退群吗？")//设置内容
                .setPositiveButton($$(R.string.general_ok), (dialog, whichButton) ->
                {
                    // Owners cannot leave through this path and are pointed to dismissing the
                    // group.
                    if(!localUserIsGroupOwner()){
                        // 提交服务端退出本群
                        new BaseDataEditAsyncTask().execute(OPR_QUIT_GROUP);
                    }
                    else{
                        // 群主不允许退群，只允许解散群
                        WidgetUtils.showToast(self(), "您是本群群主，请使用\"解散本群\"!", WidgetUtils.ToastType.WARN);
                    }
                })
                .setNegativeButton($$(R.string.general_cancel), null)
                .show();
    }

    /**
     * 本地用户主动解散群时调用.
     * 非群主调用时将拒绝操作
     * @see #refreshToView(Object)
     */
    private void doDismissGroup()
    {
        // 检查当前登录用户是否群主，否则拒绝操作
        if(!localUserIsGroupOwner())
        {
            // Non-owners are stopped before any dialog appears.
            WidgetUtils.showToast(self(), "只有群主才能解散群!", WidgetUtils.ToastType.WARN);
            return;
        }

        // With no logged-in user no dialog is shown; lu() is called again inside the callback for
        // the uid.
        if(lu() != null)
        {
            // The arguments are uid, display nickname and group id, matching the indexes read in
            // doInBackground.
            new AlertDialog.Builder(self()).setTitle($$(R.string.general_prompt))//设置标题
              .setMessage("一旦解散群，所有与此群有关的记录都会被删除，确认解散吗？")//设置内容
              .setPositiveButton($$(R.string.general_ok), (dialog, whichButton) ->
                      // 提交服务端解散本群
                      new BaseDataEditAsyncTask().execute(OPR_DISMISS_GROUP
                      , lu().getUser_uid()
                      ,GroupsProvider.getMyNickNameInGroup(self(), groupInfoForInit.getNickname_ingroup())
                      , groupInfoForInit.getG_id()//, gid
                      ))
              .setNegativeButton($$(R.string.general_cancel), null)
              .show();
        }
    }

    /**
     * Runs one server edit, chosen by the Integer in params[0], with the remaining params as
     * strings. It keeps the action and params so that onPostExecuteImpl can write the same values
     * into the local model.
     */
    protected class BaseDataEditAsyncTask extends DataLoadingAsyncTask2<Object, Integer, DataFromServer>
    {
        /**
         * The action constant; it stays 0 (group name) until doInBackground sets it.
         */
        private int sysActionConst = 0;
        /**
         * The full execute arguments, kept so onPostExecuteImpl can reuse params[1].
         */
        private Object[] params = null;
        /**
         * Captured on construction; used for the quit request and as the notice updater uid.
         */
        private RosterElementEntity localUser = null;

        /**
         * Shows a "submitting" progress message while the request runs.
         */
        public BaseDataEditAsyncTask()
        {
            super(GroupInfoActivity.this, $$(R.string.general_submitting));

            // A null here makes the quit branch fall through to the failure result.
            localUser=imc().getLocalUserInfo();
        }

        /**
         * Sends the request for the chosen action. Any action that skips its branch, or whose
         * guard fails, returns the unsuccessful DataFromServer at the end.
         */
        @Override
        protected DataFromServer doInBackground(Object... params)
        {
            // Stored for onPostExecuteImpl, which reads params[1] again.
            this.params = params;

            // params[0] must be an Integer action constant; every caller passes one of the
            // constants defined above.
            this.sysActionConst = (int) params[0];

            if(sysActionConst == IS_CHANGE_GROUP_NAME)
            {
                // Name change: params are [action, new name, group id, uid, my nickname in group].
                return HttpRestHelper.submitGroupNameModifiyToServer((String)params[1], (String)params[2], (String)params[3], (String)params[4]);
            }
            else if(sysActionConst == IS_CHANGE_MY_NICKNAME_IN_GROUP)
            {
                // Nickname change: params are [action, new nickname, group id, uid].
                return HttpRestHelper.submitGroupNickNameModifiyToServer((String)params[1], (String)params[2], (String)params[3]);
            }
            else if(sysActionConst == IS_CHANGE_GROUP_NOTICE) {
                // Notice change: params are [action, content, uid, group id]. The uid comes before
                // the group id here, unlike the nickname call.
                return HttpRestHelper.submitGroupNoticeModifiyToServer((String)params[1], (String)params[2], (String)params[3]);
            }
            else if(sysActionConst == OPR_QUIT_GROUP) {
                // 只有非群主的群成员才走退群接口
                if(!localUserIsGroupOwner() && localUser != null) {

                    // Builds a one-row list [group id, uid, nickname] for the quit call. Only
                    // element 0 of params is used on this path.
                    ArrayList<ArrayList> d = new ArrayList<>();
                    ArrayList row = new ArrayList();
                    row.add(groupInfoForInit.getG_id());
                    row.add(localUser.getUser_uid());
                    row.add(GroupsProvider.getMyNickNameInGroupEx(this.context, groupInfoForInit.getG_id()));
                    d.add(row);
                    // The uid, nickname and group id are passed both as separate arguments and
                    // inside the row list.
                    return HttpRestHelper.submitDeleteOrQuitGroupToServer(localUser.getUser_uid()
                            , GroupsProvider.getMyNickNameInGroupEx(this.context, groupInfoForInit.getG_id())
                            , groupInfoForInit.getG_id(),d);
                }
            }
            // 准备：【提交服务端--解散群】
            else if(sysActionConst == OPR_DISMISS_GROUP ) {
                // The owner check is repeated here; a non-owner falls through to the failure
                // result.
                if( localUserIsGroupOwner() )
                {
                    // Dismiss: params are [action, uid, nickname, group id].
                    return HttpRestHelper.submitDismissGroupToServer((String) params[1], (String)params[2], (String)params[3]);
                }
            }

            // Shared failure result for unmatched actions and failed guards.
            DataFromServer dfs = new DataFromServer();
            dfs.setSuccess(false);
            return dfs;
        }

        /**
         * Turns the outcome into model updates, screen closing and a toast; res set to null means
         * no toast.
         */
        @Override
        protected void onPostExecuteImpl(Object result)
        {
            // Starts as null, so only the branches below decide whether a toast appears.
            String res = null;// null时将不显示本toast

            // Only the exact string "1" counts as success; "2" is treated specially below for
            // notice and dismiss.
            boolean updateSucess = "1".equals((String)result);

            // The default success and failure messages can be replaced or cleared by the branches
            // below.
            if(updateSucess) {
                res = $$(R.string.user_info_update_success);
            } else {
                res = $$(R.string.general_faild);
            }

            // 操作成功时更新本地数据
            if(updateSucess){

                // Each successful action writes the value it sent, taken from params[1], into
                // groupInfoForInit, so the screen matches without another fetch.
                if(sysActionConst == IS_CHANGE_GROUP_NAME)
                {
                    // 更新IM数据库中的群基本信息
                    groupInfoForInit.setG_name((String)params[1]);

                    // 同时插入提示信息
                    GChatDataHelper.addSystemInfo_groupNameChangedForLocalUser(GroupInfoActivity.this, groupInfoForInit.getG_id(), groupInfoForInit.getG_name());
                }
                else if(sysActionConst == IS_CHANGE_MY_NICKNAME_IN_GROUP)
                {
                    // 更新"我"在某群中的昵称
                    groupInfoForInit.setNickname_ingroup((String) params[1]);
                }
                else if(sysActionConst == IS_CHANGE_GROUP_NOTICE)
                {
                    // 更新到数据模型中
                    groupInfoForInit.setG_notice((String) params[1]);
                    // The updater fields are filled locally to match what was just saved: own uid,
                    // own group nickname and the current time at minute precision.
                    groupInfoForInit.setG_notice_updateuid(localUser.getUser_uid());
                    groupInfoForInit.setG_notice_updatenick(GroupsProvider.getMyNickNameInGroupEx(this.context, groupInfoForInit.getG_id()));
                    // The pattern gives minute precision in the device's time zone, the same text
                    // field refreshToView does not show but the notice dialog does.
                    groupInfoForInit.setG_notice_updatetime(new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()));
                }
                // 解散群或退群成功
                else if( sysActionConst == OPR_DISMISS_GROUP  || sysActionConst == OPR_QUIT_GROUP)
                {
                    // After leaving or dismissing, the group's message alarm and its entry in the
                    // groups list are removed.
                    IMClientManager immgr = imc();

                    // 删除群聊消息提醒
                    immgr.getAlarmsProvider().removeGroupChatMessageAlarm(groupInfoForInit.getG_id());

                    // 删除群列表
                    immgr.getGroupsProvider().remove(
                            immgr.getGroupsProvider().getIndex(groupInfoForInit.getG_id())
                            , true);
                }

                // 通知IM框架中的群组列表数据变动监听器：数据内容有变哟
                imc().getGroupsProvider().updateGroup(groupInfoForInit);

                // Redraws from the updated model before a possible close.
                refreshDatas();

                // Result code 2001 marks a dismiss, and 2002 below marks a quit; the screen closes
                // in both cases.
                if(sysActionConst == OPR_DISMISS_GROUP){
                    res = "此群已被您成功解散！";

                    GroupInfoActivity.this.setResult(2001);
                    activityFinish();
                }
                else if(sysActionConst == OPR_QUIT_GROUP){
                    res = "您已退出此群！";

                    // Quitting closes the screen after setting result 2002.
                    GroupInfoActivity.this.setResult(2002);
                    activityFinish();
                }
                else if(sysActionConst == IS_CHANGE_GROUP_NOTICE)
                {
                    // 群公告非空时，修改成功后询问是否通知群成员
                    String fullNoticeContent = (String) params[1];
                    // After a non-empty notice save, the default toast is replaced by a dialog
                    // asking whether to tell all members. Choosing "no" keeps the screen open.
                    if(!CommonUtils.isStringEmpty(fullNoticeContent, true)) {
                        res = null;

                        // 提示用户是否发消息通知群成员
                        new AlertDialog.Builder(GroupInfoActivity.this).setTitle("通知确认")//设置标题
                                .setMessage("该公告已修改成功，是否通知全部群成员？")//设置内容
                                .setPositiveButton("通知", (dialog, whichButton) -> {
                                    // The message is an @-all prefix plus the notice cut by
                                    // CommonUtils.truncString to 450; the screen closes when the
                                    // send callback runs.
                                    String noticeUpdateMsg = "@所有人\n【群公告】" + CommonUtils.truncString(fullNoticeContent, 450);
                                    GMessageHelper.sendPlainTextMessageAsync(GroupInfoActivity.this, groupInfoForInit.getG_id(), noticeUpdateMsg, (observable1, data1) -> {
                                        // 消息发送完成后关闭界面
                                        activityFinish();
                                    });
                                })
                                .setNegativeButton($$(R.string.general_no), null)
                                .show();
                    }
                }
            }
            else {
                // A result of "2" on a notice save or a dismiss replaces the generic failure text
                // with a message that the user is no longer the owner.
                if (sysActionConst == IS_CHANGE_GROUP_NOTICE) {
                    if ("2".equals((String) result)) {
                        res = "您已不是群主，本次修改失败！";
                    }
                }
                else if (sysActionConst == OPR_DISMISS_GROUP) {
                    if ("2".equals((String) result)) {
                        res = "您已不是群主，本次解散群失败！";
                    }
                }
            }

            //  正常的成功、失败提示信息在此
            if(res != null){
                // The toast type follows success: OK on success, WARN otherwise.
                WidgetUtils.showToast(GroupInfoActivity.this, res, updateSucess?WidgetUtils.ToastType.OK:WidgetUtils.ToastType.WARN);
            }
        }

        /**
         * Closes the enclosing activity from inside the task and its dialog callbacks.
         */
        private void activityFinish() {
            GroupInfoActivity.this.finish();
        }
    }
}
