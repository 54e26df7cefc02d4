/*
 * Handles joining a group from a scanned QR code whose text holds a group id and the sharer's uid.
 * If the group is already in the local cache, the button opens that group's chat. Otherwise the
 * group details are loaded from the server, and the join request is sent. The sharer is resolved
 * from the local user, the roster or a server lookup. JoinGroupViewModel returns group info,
 * sharer info and the join result through three LiveData observers, which feed groupInfo and
 * sharedByUser used by the join handler.
 */
package com.renvovan.rainbowchat.logic.sns_group;

import android.os.Bundle;
import android.util.Log;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;

import com.bumptech.glide.Glide;
import com.eva.android.ToolKits;
import com.eva.android.widget.DataLoadableActivity2;
import com.eva.android.widget.WidgetUtils;
import com.eva.android.widget.alert.AlertDialog;
import com.eva.epc.common.util.CommonUtils;
import com.eva.framework.dto.DataFromServer;
import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.cache.ImageCacheLoader;
import com.renvovan.rainbowchat.http.logic.dto.GroupEntity;
import com.renvovan.rainbowchat.http.logic.dto.RosterElementEntity;
import com.renvovan.rainbowchat.logic.chat_group.utils.GChatDataHelper;
import com.renvovan.rainbowchat.logic.sns_group.viewmodel.JoinGroupViewModel;
import com.renvovan.rainbowchat.network.http.HttpRestHelper;
import com.renvovan.rainbowchat.utils.IntentFactory;

import java.util.ArrayList;

/**
 * 扫描二维码加群的界面入口。
 *
 */
public class JoinGroupActivity extends DataLoadableActivity2 {
    private static final String TAG = JoinGroupActivity.class.getSimpleName();

    private JoinGroupViewModel viewModel;

    private String gid = null;
    private String sharedByUid = null;

    /**
     * Set only by refreshToView from the server load. While it is null, a join reply is treated as
     * a failure.
     */
    private GroupEntity groupInfo = null;
    private RosterElementEntity sharedByUser = null;

    private ImageView viewIcon = null;
    private TextView viewName = null;
    private TextView viewDesc = null;
    private Button btnOk = null;

    @Override
    protected void onCreateAfter() {
        // Scoped to this activity, so loads keep running through configuration changes of the same
        // activity.
        viewModel = new ViewModelProvider(this).get(JoinGroupViewModel.class);
    }

    @Override
    protected void initDataFromIntent() {
        // 获取启动此activity的intent参数
        ArrayList intentData = IntentFactory.parseJoinGroupIntent(getIntent());
        // Assumes the parsed list has at least one element.
        String qrcodeValue = (String) intentData.get(0);
        if(qrcodeValue != null) {
            try {
                // 二维码内容格式为：群id_分享者uid
                this.gid = qrcodeValue.substring(0, qrcodeValue.lastIndexOf("_"));
                this.sharedByUid = qrcodeValue.substring(qrcodeValue.lastIndexOf("_") + 1);

                Log.v(TAG, "initDataFromIntent中：gid=" + gid + ", sharedByUid=" + sharedByUid);
            }
            catch (Exception e) {
                Log.w(TAG, e);
            }
        }
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
        this.customeTitleBarResId = R.id.groupchat_join_group_title_bar;
        setContentView(R.layout.groupchat_join_group_activity);

        // 获取UI实例
        this.viewIcon = this.findViewById(R.id.groupchat_join_group_imageView);
        this.viewName = this.findViewById(R.id.groupchat_join_group_nameView);
        this.viewDesc = this.findViewById(R.id.groupchat_join_group_descView);
        this.btnOk = this.findViewById(R.id.groupchat_join_group_okBtn);

        setTitle($$(R.string.join_group_activity_title));

        // Turned off first so that only the non-member branch of initDatas turns on the server
        // load.
        setLoadDataOnCreate(false);

        if (CommonUtils.isStringEmpty(gid, true) || CommonUtils.isStringEmpty(sharedByUid, true)) {
            Log.w(TAG, "无效的群id=" + gid + "和sharedByUid" + sharedByUid + "！");
            // The dialog finishes the activity. The return skips initDatas, so no observers are
            // registered.
            promtAndFinish($$(R.string.join_group_activity_invalid_qrcode));
            return;
        }

        // 初始化界面数据
        initDatas();
    }

    /**
     * 进入本界面后，初始化界面需要显示的数据。
     */
    protected void initDatas() {
        // 加载群头像
        loadGroupIcon();

        // Found in the local cache: the gray "open chat" button shows and the cached data is
        // displayed without a server load.
        GroupEntity ge = MyApplication.getInstance2().getIMClientManager().getGroupsProvider().getGroupInfoByGid(gid);
        if(ge != null) {
            btnOk.setText($$(R.string.join_group_activity_btn_text1));
            btnOk.setBackgroundResource(R.drawable.common_btn_lightgray_weixin_2019);
            btnOk.setTextColor(getResources().getColor(R.color.common_list_light_red_for_text));
            resreshDatas(ge);
        }
        else {
            btnOk.setText($$(R.string.join_group_activity_btn_text2));
            btnOk.setBackgroundResource(R.drawable.common_btn_lightred_2019);
            btnOk.setTextColor(getResources().getColor(R.color.white));

            // 尚未入群时，从服务端加载群信息
            setLoadDataOnCreate(true);
        }

        // 【获取分享者的好友对象】
        // 如果是本人自已的二维码，直接放值就OK了
        if(this.sharedByUid != null && this.sharedByUid.equals(lu().getUser_uid())) {
            this.sharedByUser = lu();
            Log.v(TAG, "2维码分享者正是本地用户自已：sharedByUid=" + this.sharedByUid);
        }
        // 此人是现有好友，也好办
        else if(MyApplication.getInstance2().getIMClientManager().getFriendsListProvider().isUserInRoster2(this.sharedByUid)) {
            this.sharedByUser = MyApplication.getInstance2().getIMClientManager().getFriendsListProvider().getFriendInfoByUid2(this.sharedByUid);

            Log.v(TAG, "2维码分享者是好友：sharedByUid=" + this.sharedByUid + "，sharedByUser=" + sharedByUser);
        }
        // 不是好友，那就发起请求，去服务器取这个人的信息
        else {
            Log.v(TAG, "2维码分享者是陌生人，马上开始从网络加载......");
            // The result comes back through the observer registered below. LiveData gives a newly
            // active observer the latest value, so a value posted before registration is not lost.
            viewModel.loadSharedByUserInfo(this.sharedByUid);
        }

        JoinGroupActivity activity = JoinGroupActivity.this;
        // Group info loaded from the server goes to the base class's queryDataAfter.
        viewModel.getGroupInfoLiveData().observe(this, activity::queryDataAfter);
        viewModel.getSharedByUserInfoLiveData().observe(this, this::processLoadedSharedByUserInfo);
        viewModel.getJoinGroupSubmitLiveData().observe(this, this::processJoinGroupResult);
    }

    /**
     * 本类中用到的所有View对象，都在本方法中进行事件处理。
     */
    @Override
    protected void initListeners() {
        // “加入群聊／立即聊天”按钮的事件
        btnOk.setOnClickListener(v -> {
            // Membership is checked again at click time, since the group may have been cached
            // after the screen opened.
            GroupEntity ge = MyApplication.getInstance2().getIMClientManager().getGroupsProvider().getGroupInfoByGid(gid);
            // 已是群成员
            if (ge != null) {
                startActivity(IntentFactory.createGroupChatIntent(self(), ge.getG_id(), ge.getG_name()));
                finish();
                return;
            }

            showProgress($$(R.string.join_group_activity_join_loading));
            // When the sharer could not be resolved, the uid is sent in place of the nickname.
            viewModel.submitJoinGroup(gid, sharedByUid, sharedByUser == null ? sharedByUid : sharedByUser.getNickname());
        });
    }

    private void processLoadedSharedByUserInfo(DataFromServer dataFromServer) {
        // succes
        if (dataFromServer!=null && dataFromServer.isSuccess())
        {
            Object jsonOfResult = dataFromServer.getReturnValue();
            if(jsonOfResult != null) {
                // On failure or a null return value, sharedByUser is left as it was, so the join
                // falls back to the uid and the system message gets a null name.
                this.sharedByUser = HttpRestHelper.parseGetFriendInfoFromServer((String) jsonOfResult);
            }
            else {
                Log.w(TAG, "processLoadedSharedByUserInfo中jsonOfResult=null!");
            }
        }
        else
        {
            Log.w(TAG, "processLoadedSharedByUserInfo中无法解析result内容，因为dataFromServer=" + dataFromServer + "， dataFromServer.isSuccess()?" + (dataFromServer != null && dataFromServer.isSuccess()));
        }
    }


    /**
     * 回调方法：加群结果返回时的处理方法。
     */
    private void processJoinGroupResult(DataFromServer dataFromServer) {
        // The progress dialog is hidden first, on every reply, including a null one.
        hideProgress();

        // success
        if (dataFromServer!=null && checkResultValid(dataFromServer))
        {
                System.out.println("--成功");

                // Only a return value of exactly "1" counts as success. Anything else, including
                // null, leads to the failure toast.
                boolean joinSucess = "1".equals((String)dataFromServer.getReturnValue());

                // 正确响应结果
                if (joinSucess && groupInfo != null) {
                    // ** 需要将群对象保存至local本地哦
                    MyApplication.getInstance2().getIMClientManager().getGroupsProvider().putGroup(groupInfo);

                    // 更新“当前“群成员列表的群对象
                    GroupMemberActivity.updateCurrentGroupMemberGroupAfterSubmit(self(), gid, 1);

                    GChatDataHelper.addSystemInfo_scanQrcodeJoinGroupSucess(self(), sharedByUser == null ? null : sharedByUser.getNickname(), gid, groupInfo.getG_name(), CommonUtils.getIntValue(groupInfo.getG_member_count()));

                    // 刷新群列表的头像图片
                    MyApplication.getInstance2().getIMClientManager().getGroupsProvider().refreshGroupImageUpdateTimestamp(groupInfo);

                    WidgetUtils.showToast(this, $$(R.string.join_group_activity_join_sucess), WidgetUtils.ToastType.OK);

                    // 马上进入GroupChattingActivity界面
                    startActivity(IntentFactory.createGroupChatIntent(self(), gid, groupInfo.getG_name()));

                    finish();
                }
                else {
                    Log.w(TAG, "扫码加群失败，原因是：joinSucess=" + joinSucess + "， groupInfo=" + groupInfo);
                    WidgetUtils.showToast(this, Integer.valueOf(R.string.join_group_activity_join_fail), WidgetUtils.ToastType.WARN);
                }
        }
    }

    /**
     * 根据已拿到的群值对象，显示相应的UI数据。
     */
    private void resreshDatas(GroupEntity ge) {
        if(ge != null) {
            this.viewName.setText(ge.getG_name());
            // The localized text is formatted with the member count as its argument.
            this.viewDesc.setText(ToolKits.i18n(self(), R.string.join_group_activity_group_member_count, ge.getG_member_count()));
        }
    }

    /**
     * 加载群头像到UI中。
     */
    public void loadGroupIcon() {
        // Shows the default group icon until Glide loads the group's image.
        ImageCacheLoader.loadGroupImgWithGlide(Glide.with(this), gid, viewIcon, 7, false, R.drawable.groupchat_groups_icon_default_r21px);
    }



    @Override
    protected void queryData(boolean showProgress, String progressMsg) {
        super.queryData(showProgress, progressMsg);

        // Only starts the ViewModel load. The result comes back through the group-info observer.
        viewModel.loadGroupInfo(gid);
    }

    @Override
    protected void refreshToView(String jsonOfResult) {
        // A null reply, or one that cannot be parsed into a group, ends in the "group not exists"
        // dialog, which closes the screen.
        if(jsonOfResult != null) {
            GroupEntity groupInfo = HttpRestHelper.parseGetGroupInfoFromServer(jsonOfResult);
            if (groupInfo != null) {
                this.groupInfo = groupInfo;
                resreshDatas(groupInfo);
                return;
            }
        }
        promtAndFinish($$(R.string.join_group_activity_group_not_exists));
    }

    private void promtAndFinish(String promtMsg) {
        // Cannot be cancelled, so the OK button is the only way out, and it finishes the activity.
        new AlertDialog.Builder(JoinGroupActivity.this)
                .setTitle(getResources().getString(R.string.general_error))
                .setMessage(promtMsg)
                .setPositiveButton(getResources().getString(R.string.general_ok)
                        , (dialog, which) -> self().finish())
                .setCancelable(false)
                .show();
    }
}
