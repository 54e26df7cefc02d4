/*
 * Implements the settings panel of the "more" area. initViews inflates and binds the controls and
 * seeds the message-tone checkbox from preferences. initListeners wires them, and onResume calls
 * refreshDatas each time the fragment resumes to fill in nickname, chat ID, version and avatar.
 * The tone button only toggles the checkbox, and the checkbox's change listener alone saves the
 * preference and shows a toast. The version button runs VersionCheckAsyncTask, which queries the
 * server in the background and then either offers a download through AutoUpdateDaemon or says the
 * version is current.
 */
package com.renvovan.rainbowchat.logic.more;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.eva.android.AutoUpdateDaemon;
import com.eva.android.widget.BaseFragment;
import com.eva.android.widget.DataLoadingAsyncTask2;
import com.eva.android.widget.WidgetUtils;
import com.eva.android.widget.alert.AlertDialog;
import com.eva.framework.dto.DataFromServer;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.cache.ImageCacheLoader;
import com.renvovan.rainbowchat.common.dto.AutoUpdateInfoFromServer;
import com.renvovan.rainbowchat.http.logic.dto.RosterElementEntity;
import com.renvovan.rainbowchat.logic.main.loginimpl.LoginHelper;
import com.renvovan.rainbowchat.logic.more.avatar.AvatarHelper;
import com.renvovan.rainbowchat.network.http.HttpRestHelper;
import com.renvovan.rainbowchat.utils.PreferencesToolkits;
import com.renvovan.rainbowchat.utils.ToolKits;

/**
 * “更多”区功能模块中“设置和更新”功能界面的实现类。
 */
public class MyFragment extends BaseFragment {
    private static final String TAG = MyFragment.class.getSimpleName();
    /**
     * Passed to startActivityForResult for UserActivity and matched again in onActivityResult.
     */
    public static final int REQUEST_CODE_FOR_GO_TO_USER$ACTIVITY = 1;

    private ViewGroup currentUserBtn;
    private ImageView viewlocalUserAvatar = null;
    private CheckBox msgToneChkBox;
    private Button msgToneBtn;

    private Button exitBtn = null;
    private Button versionBtn = null;
    private Button aboutBtn = null;

    @Override
    public void onResume() {
        super.onResume();
        refreshDatas();
    }

    @Override
    protected View initViews(LayoutInflater inflater, ViewGroup container) {
        //** 显示界面布局
        View view = inflater.inflate(R.layout.main_my_fragment, container, false);

        //** 初始化各控件
        this.currentUserBtn = view.findViewById(R.id.main_more_settings_currentUserBtn);
        this.msgToneChkBox = view.findViewById(R.id.sms_block_info_switch);
        this.msgToneBtn = view.findViewById(R.id.main_more_settings_recordLoginNameBtn);
        this.exitBtn = view.findViewById(R.id.main_more_settings_exitSystemBtn);
        this.viewlocalUserAvatar = view.findViewById(R.id.main_more_settings_avatarView);
        this.versionBtn = view.findViewById(R.id.main_more_settings_currentVersionBtn);
        this.aboutBtn = view.findViewById(R.id.main_more_settings_aboutBtn);

        //** 初始化本地系统级偏好设置
        this.msgToneChkBox.setChecked(PreferencesToolkits.isAPPMsgToneOpen(getContext()));

        return view;
    }

    @Override
    protected void initListeners() {
        viewlocalUserAvatar.setOnClickListener((v) -> {
            RosterElementEntity u = lu();
            // Acts only when lu() returns non-null; otherwise the click does nothing.
            if (u != null) {
                AvatarHelper.showAvatarImage(getActivity(), u.getUser_uid(), null);
            }
        });

        currentUserBtn.setOnClickListener((v) -> {
            Intent intent = new Intent(getContext(), UserActivity.class);
            startActivityForResult(intent, REQUEST_CODE_FOR_GO_TO_USER$ACTIVITY);
        });

        exitBtn.setOnClickListener((v) -> {
            new AlertDialog.Builder(getContext())
                    .setTitle($$(R.string.general_are_u_sure))
                    .setMessage($$(R.string.main_more_msg_tone_exit_to_login))
                    .setPositiveButton($$(R.string.general_ok), (dialog, which) -> ToolKits.exitAndGotoLogin(getActivity()))
                    .setNegativeButton($$(R.string.general_cancel), null)
                    .show();
        });

        // The button only flips the checkbox, so saving and the toast happen in the checkbox
        // listener below, and both ways of toggling behave the same.
        this.msgToneBtn.setOnClickListener((v) -> msgToneChkBox.setChecked(!msgToneChkBox.isChecked()));

        this.msgToneChkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // The new state is saved before the toast, so the preference matches what the hint
            // announces.
            PreferencesToolkits.setAPPMsgToneOpen(getActivity(), isChecked);
            WidgetUtils.showToast(getActivity(), $$(isChecked ? R.string.main_more_msg_tone_opend_hint : R.string.main_more_msg_tone_closed_hint), WidgetUtils.ToastType.OK);
        });

        // A new task is created for each click.
        versionBtn.setOnClickListener((v) -> new VersionCheckAsyncTask().execute());

        aboutBtn.setOnClickListener((v) -> startActivity(new Intent(getContext(), AboutActivity.class)));
    }

    /**
     * Reads views through getView(). Any exception is logged as a warning and swallowed, which
     * leaves the earlier text in place. Nickname, chat ID and avatar change only when lu() is
     * non-null, but the version is always written. For example, uid 400070 shows as "Chat ID:
     * 400070".
     */
    private void refreshDatas() {
        try {
            RosterElementEntity u = lu();
            if (u != null) {
                ((TextView) getView().findViewById(R.id.main_more_settings_currentUserInfoView)).setText(u.getNickname());
                ((TextView) getView().findViewById(R.id.main_more_settings_kchatIdView)).setText("Chat ID: " + u.getUser_uid());
            }
            ((TextView) getView().findViewById(R.id.main_more_settings_currentVersionInfoView)).setText(LoginHelper.getAPKVersionName() + "(" + LoginHelper.getAPKVersionCode() + ")");

            if (u != null)
                ImageCacheLoader.loadAvatarImgWithGlide(this, u.getUser_uid(), u.getUserAvatarFileName(), viewlocalUserAvatar, 30, R.drawable.default_avatar_yuan_60_3x, false, false);
        } catch (Exception e) {
            Log.w(TAG, e);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than RESULT_OK returns early, so super.onActivityResult runs only for
        // OK results.
        if (resultCode != Activity.RESULT_OK)
            return;

        if (requestCode == REQUEST_CODE_FOR_GO_TO_USER$ACTIVITY) {
            // TODO: 更新用户个人资料详情更新（就是把修改的东西，重新刷新到上边来）
            lu();
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    protected class VersionCheckAsyncTask extends DataLoadingAsyncTask2<Object, Integer, DataFromServer> {
        public VersionCheckAsyncTask() {
            // The loading text and the activity are taken from the fragment when the task is
            // constructed.
            super(getActivity(), $$(R.string.main_more_version_check_loading));
        }

        @Override
        protected DataFromServer doInBackground(Object... parems) {
            // The version code is sent as a string; for example, code 21 becomes "21".
            return HttpRestHelper.submitCheckUpdateToServer("" + LoginHelper.getAPKVersionCode());
        }

        @Override
        protected void onPostExecuteImpl(Object jsonOfResult) {
            // The fragment may be detached by the time the request ends; with no activity no
            // dialog can be built, so the result is dropped with a warning.
            if (getActivity() == null) {
                Log.w(TAG, "getActivity() == null，VersionCheckAsyncTask.onPostExecuteImpl(..)无法继续!");
                return;
            }

            // Only a String result is parsed; anything else, including null, takes the
            // error-logging branch.
            if (jsonOfResult instanceof String) {
                final AutoUpdateInfoFromServer aui = HttpRestHelper.parseCheckUpdateFromServer((String) jsonOfResult);
                // The update dialog appears only when parsing yields a non-null result that asks
                // for an update. A null parse result and "no update needed" both fall to the
                // "latest version" dialog.
                if (aui != null && aui.isNeedUpdate()) {
                    Log.d("MoreActivity", "isNeedUpdate?" + aui.isNeedUpdate()
                            + ",getLatestClientAPKVercionCode=" + aui.getLatestClientAPKVercionCode()
                            + ",getLatestClientAPKFileSize=" + aui.getLatestClientAPKFileSize()
                            + ",getLatestClientAPKURL" + aui.getLatestClientAPKURL()
                    );

                    new AlertDialog.Builder(getActivity())
                            .setTitle($$(R.string.login_form_have_latest_version))
                            .setMessage($$(R.string.login_form_have_latest_version_descrption))
                            .setPositiveButton($$(R.string.login_form_have_latest_version_update_now), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // 下载新版但并且自动安装或更新
                                    AutoUpdateDaemon daemon = new AutoUpdateDaemon(getActivity(), aui.getLatestClientAPKVercionCode(), aui.getLatestClientAPKFileSize(), aui.getLatestClientAPKURL());
                                    // A failure in doUpdate is caught and reported with an error
                                    // toast and a debug log, so it does not propagate out of the
                                    // click handler.
                                    try {
                                        daemon.doUpdate();
                                    } catch (Exception e) {
                                        WidgetUtils.showToast(getActivity(), $$(R.string.login_form_version_error), WidgetUtils.ToastType.ERROR);
                                        Log.d("MoreActivity", "新版检查和下载时遇到错误，" + e.getMessage(), e);
                                    }
                                }
                            })
                            .setNegativeButton($$(R.string.login_form_have_latest_version_ignore), null)
                            .show();
                } else {
                    // This dialog uses the resource-id overloads directly instead of resolving
                    // strings through $$.
                    new AlertDialog.Builder(getActivity())
                            .setTitle(R.string.general_prompt)
                            .setMessage(R.string.main_more_version_check_is_latest)
                            .setPositiveButton(R.string.general_ok, null)
                            .show();
                }
            } else {
                // result为null说明在doInBackground()中出现了异常
                Log.e(TAG, "服务端返回了无效的登陆反馈信息，result=" + jsonOfResult);
                // TODO ui tip提示
            }
        }
    }
}
