/*
 * Shows a QR code card for either a user (add) or a group (join), chosen by the scheme and id read
 * from the launching intent. initViews binds the card's views and then fills them. refreshDatas
 * sets the name, description, title and hint for the scheme and renders the QR bitmap, and
 * loadAvatar loads the matching image. The title bar's more button opens a bottom popup offering
 * to save the whole card to the gallery or to open the scanner, whose result returns through
 * onActivityResult. An unknown scheme shows an error dialog that finishes the activity, and no QR
 * is drawn.
 */
package com.renvovan.rainbowchat.logic.qrcode;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.eva.android.ToolKits;
import com.eva.android.widget.ActivityRoot;
import com.eva.android.widget.ChoiceItemPopWindow;
import com.eva.android.widget.WidgetUtils;
import com.eva.android.widget.alert.AlertDialog;
import com.eva.epc.common.util.CommonUtils;
import com.king.zxing.CameraScan;
import com.king.zxing.util.CodeUtils;
import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.cache.ImageCacheLoader;
import com.renvovan.rainbowchat.http.logic.dto.GroupEntity;
import com.renvovan.rainbowchat.http.logic.dto.RosterElementEntity;
import com.renvovan.rainbowchat.logic.qrcode.utils.QRCodeScheme;
import com.renvovan.rainbowchat.utils.IntentFactory;

import java.util.ArrayList;

public class QRCodeGenerateActivity extends ActivityRoot {
    private static final String TAG = QRCodeGenerateActivity.class.getSimpleName();

    private ViewGroup layoutContent = null;
    private ImageView viewAvatar = null;
    private ImageView viewAvatarLogo = null;
    private ImageView viewQrcode = null;
    private TextView viewQrBottomDesc = null;
    private Button btnMore = null;
    private View layoutQrLogo = null;

    private String schemeFromIntent = null;
    private String idFromIntent = null;

    @Override
    protected void initDataFromIntent() {
        // Index 0 holds the scheme and index 1 the id; in the join-group branch, the id is used as
        // the group id.
        ArrayList<String> intentDatas = IntentFactory.parseQRCodeGenerateIntent(this.getIntent());
        this.schemeFromIntent = intentDatas.get(0);
        this.idFromIntent = intentDatas.get(1);
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
        this.customeTitleBarResId = R.id.qrcode_generate_activity_titleBar;
        this.setContentView(R.layout.qrcode_generate_activity);

        btnMore = this.getCustomeTitleBar().getRightGeneralButton(R.drawable.common_title_btn_more);

        layoutContent = findViewById(R.id.qrcode_generate_activity_contentLayout);
        nameTextView = findViewById(R.id.qrcode_generate_activity_nickNameView);
        sexView = findViewById(R.id.qrcode_generate_activity_sexView);

        descView = findViewById(R.id.qrcode_generate_activity_descView);

        viewAvatar = findViewById(R.id.qrcode_generate_activity_adavarIv);
        viewAvatarLogo = findViewById(R.id.qrcode_generate_activity_avartarLogoIv);
        viewQrcode = findViewById(R.id.qrcode_generate_activity_qrIv);
        viewQrBottomDesc = findViewById(R.id.qrcode_generate_activity_qrBottomDescTv);
        layoutQrLogo = findViewById(R.id.qrcode_generate_activity_qrLogoLayout);

        // Both calls branch on schemeFromIntent and use idFromIntent, so the intent data must
        // already be parsed.
        this.refreshDatas();
        this.loadAvatar();
    }

    @Override
    protected void initListeners() {
        btnMore.setOnClickListener((v)-> showMenuWindow());
    }

    /**
     * These are bound in initViews alongside the fields declared above, and only refreshDatas
     * writes to them.
     */
    private TextView nameTextView;
    private ImageView sexView;
    private TextView descView;

    /**
     * Clears every text and resets visibility first. A branch that finds no user or group then
     * leaves blank fields rather than stale ones.
     */
    private void refreshDatas() {
        nameTextView.setText("");
        descView.setText("");
        sexView.setVisibility(View.GONE);
        layoutQrLogo.setVisibility(View.VISIBLE);

        if(QRCodeScheme.isAddUserQRCode(this.schemeFromIntent)) {
            // If lu() returns null, the texts stay blank and the sex icon stays hidden. The title,
            // hint and QR code are still set.
            RosterElementEntity f = this.lu();

            if(f != null) {
                nameTextView.setText(f.getNickname());
                descView.setText(ToolKits.i18n(this.self(), R.string.qrcode_generate_activity_user_id, f.getUser_uid()));
                int sex_res = f.isMan()? R.drawable.sns_friend_list_form_item_male_img: R.drawable.sns_friend_list_form_item_female_img;
                sexView.setVisibility(View.VISIBLE);
                sexView.setImageResource(sex_res);
            }

            this.setTitle($$(R.string.qrcode_generate_activity_title1));
            viewQrBottomDesc.setText($$(R.string.qrcode_generate_activity_generate_hint1));
        }
        else if(QRCodeScheme.isJoinGroupQRCode(this.schemeFromIntent)){
            // Group info comes from the groups provider by id; a null result leaves the name and
            // description blank.
            GroupEntity ge = MyApplication.getInstance2().getIMClientManager().getGroupsProvider().getGroupInfoByGid(this.idFromIntent);
            if(ge != null) {
                nameTextView.setText(ge.getG_name());
                descView.setText(ToolKits.i18n(this.self(), R.string.qrcode_generate_activity_group_create_since, ge.getCreate_time()));
            }
            // The logo layout is shown only for the user case; loadAvatar likewise fills
            // viewAvatarLogo only for a user.
            layoutQrLogo.setVisibility(View.GONE);

            this.setTitle($$(R.string.qrcode_generate_activity_title2));
            viewQrBottomDesc.setText($$(R.string.qrcode_generate_activity_generate_hint2));
        }
        else{
            new com.eva.android.widget.alert.AlertDialog.Builder(this)
                    .setTitle(this.getResources().getString(R.string.general_error))
                    .setMessage("无效的schemeFromIntent="+this.schemeFromIntent)
                    .setPositiveButton(
                            this.getResources().getString(R.string.general_ok)
                            , (dialog, which) -> self().finish())
                    .show();
            // Returning here skips QR generation, so the QR view stays empty behind the error
            // dialog.
            return;
        }


        try
        {
            // Join-group codes embed the group id plus the uid from lu(), or an empty string when
            // lu() is null. Any other scheme that reaches this point, which is only the add-user
            // one, uses the generic scheme-plus-id form.
            String qrCodeStr = QRCodeScheme.isJoinGroupQRCode(this.schemeFromIntent)
                    ? QRCodeScheme.constructJoinGroupCodeStr(this.idFromIntent, (lu()!= null?lu().getUser_uid():""))
                    : QRCodeScheme.constructCodeStr(this.schemeFromIntent, this.idFromIntent);
            // The side length is 230 dp converted to pixels for this screen. A null bitmap leaves
            // the view unchanged, and any exception is only logged.
            Bitmap bitmap = CodeUtils.createQRCode(qrCodeStr, WidgetUtils.dip2px(this, 230), null);
            if(bitmap != null)
                viewQrcode.setImageBitmap(bitmap);
        }
        catch (Exception e){
            Log.w(TAG, e);
        }
    }

    public void loadAvatar() {
        if(QRCodeScheme.isAddUserQRCode(this.schemeFromIntent)) {
            RosterElementEntity u = this.lu();
            // Nothing is loaded when there is no user or the avatar file name is blank, so both
            // image views keep what the layout gives them.
            if(u != null && !CommonUtils.isStringEmpty(u.getUserAvatarFileName(), true)) {
                ImageCacheLoader.loadAvatarImgWithGlide(this, u.getUser_uid(), u.getUserAvatarFileName(), viewAvatar, 35, R.drawable.default_avatar_yuan_70_3x, false, false);
                ImageCacheLoader.loadAvatarImgWithGlide(this, u.getUser_uid(), u.getUserAvatarFileName(), viewAvatarLogo, 7, R.drawable.default_avatar_for_contact_40dp_21pxround, false, false);
            }
        }
        else if(QRCodeScheme.isJoinGroupQRCode(this.schemeFromIntent)) {
            // Only the main avatar view gets the group image; an unknown scheme loads nothing at
            // all.
            ImageCacheLoader.loadGroupImgWithGlide(Glide.with(this), this.idFromIntent, viewAvatar, 7, false, -1);
        }
    }

    private MorePopWindow menuWindow = null;

    /**
     * A new popup is built on every call and replaces menuWindow. The click listener reads that
     * field at click time, after it has been assigned, and dismisses the popup before acting.
     */
    public void showMenuWindow() {
        View.OnClickListener itemsOnClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menuWindow.dismiss();
                switch (v.getId()) {
                    case R.id.qrcode_generator_activity_popmenu_dialog_btn_scan:
                        QRCodeScanActivity.gotoQrCodeScan(self());
                        break;
                    case R.id.qrcode_generator_activity_popmenu_dialog_btn_save:
                        doSaveQrcode();
                        break;
                    default:
                        break;
                }
            }
        };

        menuWindow = new MorePopWindow(this, itemsOnClick);
        menuWindow.showAtLocation(this.findViewById(R.id.qrcode_generate_activity_MainLL), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }

    /**
     * Save and scan share the listener passed in, which tells them apart by view id. Cancel
     * instead gets the listener from createCancelClickListener.
     */
    private class MorePopWindow extends ChoiceItemPopWindow{
        private Button btnSave = null;
        private Button btnScan = null;
        private Button btnCancel = null;


        public MorePopWindow(Activity context, View.OnClickListener mItemsOnClick)
        {
            super(context, mItemsOnClick, R.layout.qrcode_generate_activity_popmenu_dialog, R.id.qrcode_generator_activity_popmenu_dialog_pop_layout);
        }

        @Override
        protected void initContentViewComponents(View mMenuView) {
            btnSave = mMenuView.findViewById(R.id.qrcode_generator_activity_popmenu_dialog_btn_save);
            btnScan = mMenuView.findViewById(R.id.qrcode_generator_activity_popmenu_dialog_btn_scan);
            btnCancel = mMenuView.findViewById(R.id.qrcode_generator_activity_popmenu_dialog_btn_cancel);

            btnCancel.setOnClickListener(createCancelClickListener());
            btnSave.setOnClickListener(mItemsOnClick);
            btnScan.setOnClickListener(mItemsOnClick);


        }
    }

    private void doSaveQrcode() {


        // Renders the whole layoutContent view rather than the QR bitmap alone, so the saved image
        // holds everything that layout contains.
        Bitmap bmp = WidgetUtils.generateBitmap(this.layoutContent);
        if(bmp != null) {
            // The boolean result picks between the success and failure toasts.
            boolean saveOK = ToolKits.saveBmp2Gallery(this.self(), bmp);
            if(saveOK) {
                WidgetUtils.showToastLong(self(), $$(R.string.qrcode_generate_activity_qr_save_sucess), WidgetUtils.ToastType.OK);
            }
            else{
                WidgetUtils.showToastLong(self(), $$(R.string.qrcode_generate_activity_qr_save_fail), WidgetUtils.ToastType.WARN);
            }
        }
        else{
            Log.w(TAG, "将2维码保存到相册时失败了，从view生成Bitmap对象失败，生成后的bmp=null!");
            WidgetUtils.showToastLong(self(), $$(R.string.qrcode_generate_activity_qr_generate_fail), WidgetUtils.ToastType.WARN);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled results and results without data are ignored.
        if (resultCode == RESULT_OK && data != null) {
            switch (requestCode) {
                // scan request started from the popup menu
                case 1016: {
                    // The decoded text is logged and then passed, with this activity, to
                    // QRCodeScanActivity.processQRCodeScanResult.
                    String result = CameraScan.parseScanResult(data);
                    Log.v(TAG, "2维码扫码结果：" + result);

                    QRCodeScanActivity.processQRCodeScanResult(this, result);
                    break;
                }
                default:
                    break;
            }
        }
    }
}
