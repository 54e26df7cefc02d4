/*
 * Shows a form for finding users in one of two modes, picked by two radio buttons that show one
 * input panel and hide the other. The search button reads whichever mode is checked. Condition
 * mode turns the status and gender radios into string codes and opens a result list. Exact mode
 * checks that the input is all digits and underscores or an email. For the local user's own id it
 * opens the user screen; for anyone else it runs QueryFriendInfo. Automatic data loading is off,
 * and queryData and refreshToView do nothing.
 */
package com.renvovan.rainbowchat.logic.sns_friend;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.eva.android.ToolKits;
import com.eva.android.widget.DataLoadableActivity;
import com.eva.epc.common.util.CommonUtils;
import com.eva.framework.dto.DataFromServer;
import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.http.logic.dto.RosterElementEntity;
import com.renvovan.rainbowchat.logic.more.UserActivity;
import com.renvovan.rainbowchat.network.http.async.QueryFriendInfo;
import com.renvovan.rainbowchat.utils.IntentFactory;

import java.text.MessageFormat;

public class FindFriendFormActivity extends DataLoadableActivity {
    /** “按条件找”界面元素 */
    private ViewGroup randomSearchLL = null;
    /** “精确找”界面元素 */
    private ViewGroup strictSearchLL = null;
    private RadioButton randomSearchRadio = null;
    private RadioButton strictSearchRadio = null;
    private RadioButton randomStatusALLRadio = null;
    private RadioButton randomOnlineRadio = null;
    private RadioButton randomOfflineRadio = null;
    private RadioButton randomSexALLRadio = null;
    private RadioButton randomMaleRadio = null;
    private RadioButton randomFemaleRadio = null;
    //** “精确找”界面元素 */
    private EditText uidEditText = null;
    private Button searchBtn = null;

    @Override
    protected void initViews(Bundle savedInstanceState) {
        customeTitleBarResId = R.id.sns_add_friend_form_random_titleBar;
        setContentView(R.layout.sns_find_friend_form_all);

        //** “按条件找”界面元素 */
        randomSearchLL = findViewById(R.id.sns_add_friend_form_random_search_LL);
        strictSearchLL = findViewById(R.id.sns_add_friend_form_strict_search_LL);
        randomSearchRadio = findViewById(R.id.sns_add_friend_form_random_search_radio);
        strictSearchRadio = findViewById(R.id.sns_add_friend_form_strict_search_radio);
        randomStatusALLRadio = findViewById(R.id.sns_add_friend_form_random_search_isonline_all_radio);
        randomOnlineRadio = findViewById(R.id.sns_add_friend_form_random_search_online_radio);
        randomOfflineRadio = findViewById(R.id.sns_add_friend_form_random_search_offline_radio);
        randomSexALLRadio = findViewById(R.id.sns_add_friend_form_random_search_gender_all_radio);
        randomMaleRadio = findViewById(R.id.sns_add_friend_form_random_search_male_radio);
        randomFemaleRadio = findViewById(R.id.sns_add_friend_form_random_search_female_radio);

        //** “精确找”界面元素 */
        uidEditText = findViewById(R.id.sns_add_friend_form_strict_uidEdit);
        searchBtn = findViewById(R.id.sns_add_friend_form_search_btn);

        setTitle(R.string.sns_find_firend_form_title);
        // Loading is off when the screen is created; queryData below returns null anyway.
        setLoadDataOnCreate(false);

        // The hint shows the local user's max friend count, or "1" when local user info is
        // missing.
        RosterElementEntity local = MyApplication.getInstance(this).getIMClientManager().getLocalUserInfo();
        ((TextView)findViewById(R.id.sns_add_friend_form_random_hintView))
                .setText(MessageFormat.format(
                        $$(R.string.sns_find_firend_form_random_search_hint)
                        , local==null?"1":local.getMaxFriend()));
    }

    @Override
    protected void initListeners() {
        //** “按条件找”界面元素 */
        randomSearchRadio.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // Only the checked event acts. The other radio's unchecked event is ignored, so the
            // panels are not switched twice.
            if(isChecked) {
                randomSearchLL.setVisibility(View.VISIBLE);
                strictSearchLL.setVisibility(View.GONE);
            }
        });
        strictSearchRadio.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if(isChecked) {
                randomSearchLL.setVisibility(View.GONE);
                strictSearchLL.setVisibility(View.VISIBLE);
            }
        });

        //** “精确找”界面元素 */
        // 搜索按钮
        searchBtn.setOnClickListener(v -> {
            if(randomSearchRadio.isChecked()) {
                // "All" maps to "-1", online or male to "1", and anything else to "0". For
                // example, Offline + Female gives "0", "0".
                String isOnlineStr = randomStatusALLRadio.isChecked()?"-1":(randomOnlineRadio.isChecked()?"1":"0");
                String genderStr = randomSexALLRadio.isChecked()?"-1":(randomMaleRadio.isChecked()?"1":"0");

                // 去列表展示查询结果
                startActivity(IntentFactory.createFriendInfoListIntent(this, isOnlineStr, genderStr));
            }
            else if(strictSearchRadio.isChecked()) {
                // Surrounding spaces are trimmed, so " 10023 " becomes "10023" before the checks.
                String inputString = String.valueOf(uidEditText.getText()).trim();

                if(CommonUtils.isStringEmpty(inputString)) {
                    uidEditText.setError($$(R.string.sns_find_firend_form_check_text_empty));
                    return;
                }
                else if(!inputString.matches("^[0-9_]+$") && !ToolKits.isEmail(inputString)){
                    uidEditText.setError($$(R.string.sns_find_firend_form_check_mail_format));
                    return;
                }
                else {
                    // The email flag decides which of the two query arguments gets the input; the
                    // other one is passed as "".
                    boolean isEmail = ToolKits.isEmail(inputString);
                    // 如果输入的是本人
                    if(MyApplication.getInstance2().getIMClientManager().isLocalUser(inputString)) {
                        Intent intent = new Intent(self(), UserActivity.class);
                        self().startActivityForResult(intent, 1);
                    }
                    // 非本人走正常的精确查询流程
                    else {
                        new QueryFriendInfo(FindFriendFormActivity.this).execute(isEmail, isEmail?inputString:"", !isEmail?inputString:"");
                    }
                }
            }
        });
    }

    @Override
    protected DataFromServer queryData(String... params) {
        // Never used for loading, since loading on create is off and results go through
        // QueryFriendInfo or the list screen.
        return null;
    }

    @Override
    protected void refreshToView(Object dateToView) {
    }
}
