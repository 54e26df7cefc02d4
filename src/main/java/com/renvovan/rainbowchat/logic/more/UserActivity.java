/*
 * Shows and edits the signed-in user's own profile: nickname, gender, password, whatsup and
 * description, with the avatar, a QR code screen and the photo and voice albums. initViews reads
 * the local user entity into u and fills the views from it. initListeners gives each edit button a
 * dialog whose save button starts a DataAsyncTask, with an action constant as its first parameter.
 * When the server accepts a change, onPostExecuteImpl writes the submitted values back into u and
 * redraws. Album screens are opened for a result and return new counts in their extras, and the
 * "new content" markers are flags kept in shared preferences.
 */
package com.renvovan.rainbowchat.logic.more;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.eva.android.widget.DataLoadableActivity;
import com.eva.android.widget.DataLoadingAsyncTask2;
import com.eva.android.widget.alert.AlertDialog;
import com.eva.epc.common.util.CommonUtils;
import com.eva.framework.dto.DataFromServer;
import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.cache.ImageCacheLoader;
import com.renvovan.rainbowchat.http.logic.dto.RosterElementEntity;
import com.renvovan.rainbowchat.logic.more.avatar.AvatarHelper;
import com.renvovan.rainbowchat.logic.more.avatar.ProfileAvatarChangeWrapper;
import com.renvovan.rainbowchat.logic.profile.ProfileHelper;
import com.renvovan.rainbowchat.network.http.HttpRestHelper;
import com.renvovan.rainbowchat.utils.IntentFactory;
import com.renvovan.rainbowchat.utils.PreferencesToolkits;
import com.renvovan.rainbowchat.utils.ToolKits;

import java.lang.reflect.Field;

/** 
 * 用户信息activity。
 * 
 */
public class UserActivity extends DataLoadableActivity {
	private static final String TAG = UserActivity.class.getSimpleName();
	
	/** “我的相册”新内容标识的存储key */
	public static final String SHARED_PREFERENCES_KEY_MY$PROFILE_PHOTO_NEW = "__my_profile_photo_new__";
	/** “我的语音相册”新内容标识的存储key */
	public static final String SHARED_PREFERENCES_KEY_MY$PROFILE_VOICE_NEW = "__my_profile_voice_new__";
	
	/**
	 * 修改用户基本信息（昵称及性别）
	 */
	private final static int IS_CHANGE_BASE_INFO = 0;
	/**
	 * 用户修改密码
	 */
	private final static int IS_CHANGE_PASSWORD = 1;
	/**
	 * 修改whatsup
	 */
	private final static int IS_CHANGE_WHATSUP = 2;
	/**
	 * 修改其它说明
	 */
	private final static int IS_CHANGE_OTHERCAPTION = 3;
	
	/** 从Intent中可取得个人相册的数量数字 */
	public static final int RESULT_CODE_FOR_UPLOAD_PHOTOS = 1;
	/** 从Intent中可取得个人语音相册的数量数字 */
	public static final int RESULT_CODE_FOR_UPLOAD_PVOICES = 2;

	private TextView nameTextView;
	private TextView uidTextView;
	private TextView emailTextView;
	private TextView sexTextView;
	private TextView whatsupTextView;
	private TextView othercaptionTextView;
	/** 我的相册的数量显示 */
	private TextView viewPhotosCount;
	/** 我的语音相册的数量显示 */
	private TextView viewPVoiceCount;
	private Button changePswBtn;

	private ImageView viewAvatar = null; 
	private Button btnNickName;
	private Button btnQrcode;
	private Button btnSex;
	private Button btnWhatsup;
	private Button btnOthercaption;
	private Button btnProfilePhoto;
	private Button btnProfileVoice;
	
	/**
	 * The local user, read once in initViews. Dialogs prefill from it and check against it, and
	 * DataAsyncTask writes accepted edits into it, so the screen reflects it after each
	 * refreshDatas.
	 */
	private RosterElementEntity u;

	/**
	 * Created in initViews from a view of the inflated layout. onActivityResult passes it every
	 * result whose request code is neither album code.
	 */
	private ProfileAvatarChangeWrapper profilePhotoWrapper = null;

	@Override
	protected void initViews(Bundle savedInstanceState) {
		// Set on the base-class field before setContentView inflates the layout that holds this
		// title bar id.
		super.customeTitleBarResId = R.id.user_info_title_bar;
		setContentView(R.layout.user_info);
		
		nameTextView = findViewById(R.id.user_info_name_text);
		uidTextView = findViewById(R.id.user_info_uid_text);
		emailTextView = findViewById(R.id.user_info_email_text);
		sexTextView = findViewById(R.id.user_info_sex_text);
		changePswBtn = findViewById(R.id.user_info_update_psw_btn);
		whatsupTextView = findViewById(R.id.user_info_update_whatsup_text);
		othercaptionTextView = findViewById(R.id.user_info_update_othercaption_text);
		viewPhotosCount = findViewById(R.id.user_info_photos_count);
		viewPVoiceCount = findViewById(R.id.user_info_voices_count);
		viewAvatar = findViewById(R.id.main_more_settings_avatarView);
		btnNickName  = findViewById(R.id.user_info_nick_nameBtn);
		btnQrcode  = findViewById(R.id.user_info_other_qrcodeBtn);
		btnSex = findViewById(R.id.user_info_sexBtn);
		btnWhatsup = findViewById(R.id.user_info_what_s_up_btn);
		btnOthercaption = findViewById(R.id.user_info_other_captionBtn);
		btnProfilePhoto = findViewById(R.id.user_info_photosBtn);
		btnProfileVoice = findViewById(R.id.user_info_profilevoicesBtn);
		
		setTitle(R.string.user_info_title);
		
		// 本页面的数据不需手动加载
		super.setLoadDataOnCreate(false);

		// Must be read before refreshDatas and loadAvatar, which both use it. When it is null they
		// leave the views as the layout defines them, and no counts are loaded.
		u = MyApplication.getInstance(this).getIMClientManager().getLocalUserInfo();
		
		// 显示/隐藏“新内容”标识
		refreshNewFlags();
		
		refreshDatas();
		
		// Built after setContentView because it needs the root view found in the inflated layout.
		this.profilePhotoWrapper = new ProfileAvatarChangeWrapper(this, findViewById(R.id.user_info_MainLL));
		
		loadAvatar();
	}

	@Override
	protected void initListeners()
	{
		// ===================================================================== 头像
		viewAvatar.setOnClickListener((v)->{
			// This local u comes from lu(), not from the field. The avatar viewer opens only when
			// it is not null.
			RosterElementEntity u = lu();
			if(u != null) {
				AvatarHelper.showAvatarImage(super.self(), u.getUser_uid(), null);
			}
		});

		// ===================================================================== 二维码
		btnQrcode.setOnClickListener((v)->{
			// Intent用来跳转到二维码生成界面
			Intent intent = IntentFactory.createQRCodeGenerateMyIntent(self());
			// The factory may return null, in which case the click does nothing.
			if(intent != null) {
				startActivity(intent);
			}
		});
		
		// ===================================================================== 昵称
		btnNickName.setOnClickListener((v)->{
			LayoutInflater inflater = getLayoutInflater();
			View layout = inflater.inflate(R.layout.user_info_update_user_nickname, (ViewGroup) findViewById(R.id.user_info_update_user_nickname_LL));
			final EditText nicknameView = layout.findViewById(R.id.user_info_update_user_nicknameView);
			// Prefills with the current nickname, or with empty text when there is no user.
			nicknameView.setText(u == null?"":u.getNickname());
			
			// 对话框本身
			new AlertDialog.Builder(UserActivity.this).setTitle($$(R.string.user_info_update_nick_name_title))
			.setIcon(R.drawable.user_info_edit_icon_nick)
			.setView(layout)
			// 设置确定按钮
			.setPositiveButton($$(R.string.general_save), (dialogInterface,i1)->{
				// Emptiness and the comparison with the current nickname use the trimmed text; the
				// untrimmed text is what is submitted. An unchanged nickname sends no request.
				if(!CommonUtils.isStringEmpty(nicknameView.getText().toString(), true)) {
					if(!nicknameView.getText().toString().trim().equals(u.getNickname())) {
						// 更新
						new DataAsyncTask().execute(IS_CHANGE_BASE_INFO, nicknameView.getText().toString(), u.getUser_sex(), u.getUser_uid());
					}
				} else {
					// 显示提示信息
					Toast.makeText(UserActivity.this, R.string.user_info_update_nick_name_validate, Toast.LENGTH_LONG).show(); 
				}
			})
			// 设置取消按钮
			.setNegativeButton($$(R.string.general_cancel),null)
			.show();
		});

		// ===================================================================== 我的相册
		btnProfilePhoto.setOnClickListener((v)->{
			// The request code equals RESULT_CODE_FOR_UPLOAD_PHOTOS, so onActivityResult can tell
			// this album's returned count from the voice album's.
			if(u != null) {
				// 打开查看指定用户相册的界面
				Intent intent_myalbum = IntentFactory.createPhotosViewActivityIntent(UserActivity.this, u.getUser_uid(), true);
				// 以startActivityForResult方式启动，这样退出时就能把相册数量的新值带回
				startActivityForResult(intent_myalbum, RESULT_CODE_FOR_UPLOAD_PHOTOS);
			}

			// The flag is cleared even when u is null and no album opens. refreshNewFlags then
			// hides the marker at once.
			PreferencesToolkits.set(UserActivity.this//context
					, SHARED_PREFERENCES_KEY_MY$PROFILE_PHOTO_NEW//key
					, false);
			// 刷新本user实体的“标识”显示
			refreshNewFlags();
		});

		// ===================================================================== 我的语音相册
		btnProfileVoice.setOnClickListener((v)->{
			// Same pattern as the photo album, using RESULT_CODE_FOR_UPLOAD_PVOICES so the
			// returned count goes to the voice badge.
			if(u != null) {
				// 打开“我”的语音相册
				Intent pVoiceViewIntent = IntentFactory.createPVoiceViewActivityIntent(UserActivity.this, u.getUser_uid(), true);
				// 以startActivityForResult方式启动，这样退出时就能把语音数量的新值带回
				startActivityForResult(pVoiceViewIntent , RESULT_CODE_FOR_UPLOAD_PVOICES);
			}
			PreferencesToolkits.set(UserActivity.this//context
					, SHARED_PREFERENCES_KEY_MY$PROFILE_VOICE_NEW//key
					, false);
			// 刷新本user实体的“标识”显示
			refreshNewFlags();
		});

		// ===================================================================== 性别
		btnSex.setOnClickListener((v)->{
			LayoutInflater inflater = getLayoutInflater();
			// Each click inflates a fresh radio layout, so the checked state comes only from u,
			// defaulting to female when u is null or not male.
			View layout = inflater.inflate(R.layout.user_info_update_gender, (RadioGroup) findViewById(R.id.user_info_update_gender_radio_group));

			RadioButton sexGenterBtn_man = layout.findViewById(R.id.user_info_update_gender_male);
			RadioButton sexGenterBtn_woman = layout.findViewById(R.id.user_info_update_gender_female);
			
			// 显示当前用户性别
			if(u != null && u.isMan()) 
				sexGenterBtn_man.setChecked(true);
			else 
				sexGenterBtn_woman.setChecked(true);
			
			// 对话框本身
			new AlertDialog.Builder(UserActivity.this).setTitle($$(R.string.user_info_update_gender_title))
			.setIcon(R.drawable.user_info_edit_icon_sex)
			.setView(layout)
			// 设置确定按钮
			.setPositiveButton($$(R.string.general_save), (dialogInterface,i1)->{
				// Sends the current nickname with "1" for male or "0" for female. The request is
				// skipped only when the user is already male and male is still checked. For
				// example, a female user saving with female checked still submits.
				if(!u.isMan() || !sexGenterBtn_man.isChecked()) {
					// 更新
					new DataAsyncTask().execute(IS_CHANGE_BASE_INFO
							, u.getNickname()
							, (sexGenterBtn_man.isChecked() ? "1" : "0")
							, u.getUser_uid());
				}
			})
			// 设置取消按钮
			.setNegativeButton($$(R.string.general_cancel),null)
			.show();
		});
		
		// ===================================================================== psw
		changePswBtn.setOnClickListener((v)->{
			LayoutInflater inflater = getLayoutInflater();
			View layout = inflater.inflate(R.layout.user_info_update_user_psw, (ViewGroup) findViewById(R.id.user_info_update_user_psw_LL));

			final EditText oldPswView = layout.findViewById(R.id.user_info_update_user_psw_old_psw);
			final EditText newPswView = layout.findViewById(R.id.user_info_update_user_psw_new_psw);
			final EditText reNewPswView = layout.findViewById(R.id.user_info_update_user_psw_repeat_new_psw);

			oldPswView.setText("");
			newPswView.setText("");
			reNewPswView.setText("");

			
			// 对话框本身
			new AlertDialog.Builder(UserActivity.this).setTitle($$(R.string.user_info_update_psw_title))
			.setIcon(R.drawable.user_info_edit_icon_changepsw)
			.setView(layout)
			// 设置确定按钮
			.setPositiveButton($$(R.string.general_save), (dialogInterface,i1)->{
				// When validation fails, allowCloseDialog(false) keeps the dialog open so the
				// field errors stay visible. On success the flag is set back to true so the dialog
				// can close. Cancel resets it too, since the value set through reflection stays on
				// that dialog object.
				if(checkPasswordValide(oldPswView, newPswView, reNewPswView))
				{
					String newPsw = String.valueOf(newPswView.getText());
					String oldPsw = String.valueOf(oldPswView.getText());
					// 提交更改
					new DataAsyncTask().execute(IS_CHANGE_PASSWORD, oldPsw, newPsw, u.getUser_uid());
					// 允许关闭对话框
					allowCloseDialog(dialogInterface, true);
				}
				else
				{
					// 不允许关闭对话框
					allowCloseDialog(dialogInterface, false);
				}
			})
			// 设置取消按钮
			.setNegativeButton($$(R.string.general_cancel), (dialog, which)->{
				// 点取消按钮允许关闭对话框
				allowCloseDialog(dialog, true);
			})
			.show();
		});
		
		// ===================================================================== whatsup
		btnWhatsup.setOnClickListener((v)->{
			LayoutInflater inflater = getLayoutInflater();
			View layout = inflater.inflate(R.layout.user_info_update_whatsup, (ViewGroup) findViewById(R.id.user_info_update_what_s_up_LL));
			final EditText whatsupView  = layout.findViewById(R.id.user_info_update_whatsupView);
			// Prefills with the current whatsup, or with empty text when there is no user.
			whatsupView.setText(u == null?"":u.getWhatsUp());
			
			// 对话框本身
			new AlertDialog.Builder(UserActivity.this).setTitle($$(R.string.user_info_what_s_up))
			.setView(layout)
			.setIcon(R.drawable.user_info_edit_icon_whatsup)
			// 设置确定按钮
			.setPositiveButton($$(R.string.general_save), (dialogInterface,i1)->{
				// Submits when there is no current value yet or it differs from the trimmed input.
				if(u.getWhatsUp()==null || !u.getWhatsUp().equals(whatsupView.getText().toString().trim())) {
					// 更改
					new DataAsyncTask().execute(IS_CHANGE_WHATSUP, whatsupView.getText().toString(), u.getUser_uid());
				}
			})
			// 设置取消按钮
			.setNegativeButton($$(R.string.general_cancel),null)
			.show();
		});

		// ===================================================================== 其它说明
		btnOthercaption.setOnClickListener((v)-> {
			LayoutInflater inflater = getLayoutInflater();
			View layout = inflater.inflate(R.layout.user_info_update_othercaption, (ViewGroup) findViewById(R.id.user_info_update_othercaption_LL));
			final EditText othercaptionView = layout.findViewById(R.id.user_info_update_othercaptionView);
			// Prefills with the current description, or with empty text when there is no user.
			othercaptionView.setText(u == null ? "" : u.getUserDesc());
			
			// 对话框本身
			new AlertDialog.Builder(UserActivity.this).setTitle($$(R.string.user_info_other_caption))
			.setIcon(R.drawable.user_info_edit_icon_othercaption)
			.setView(layout)
			// 设置确定按钮
			.setPositiveButton($$(R.string.general_save), (dialogInterface,i1)->{
				// Same rule as for whatsup: a first description is submitted too.
				if(u.getUserDesc() == null || !u.getUserDesc().equals(othercaptionView.getText().toString().trim())) {
					// 更新
					new DataAsyncTask().execute(IS_CHANGE_OTHERCAPTION, othercaptionView.getText().toString(), u.getUser_uid());
				}
			})
			// 设置取消按钮
			.setNegativeButton($$(R.string.general_cancel),null)
			.show();
		});
		
		// The base class's listeners are registered after this screen's own.
		super.initListeners();
	}
	

	/**
	 * 描述：刷新本user实体的“标识”显示.
	 *
	 */
	private void refreshNewFlags()
	{
		View photoNewFlag = findViewById(R.id.user_info_photos_viewNewFlag);
		View voicesNewFlag = findViewById(R.id.user_info_voices_viewNewFlag);
		
		// A key that was never written reads as the default true, so both markers show until each
		// album is first opened from this screen.
		if(PreferencesToolkits.is(UserActivity.this//context
				, SHARED_PREFERENCES_KEY_MY$PROFILE_PHOTO_NEW//key
				, true))
			photoNewFlag.setVisibility(View.VISIBLE);
		else
			photoNewFlag.setVisibility(View.GONE);
		
		if(PreferencesToolkits.is(UserActivity.this//context
				, SHARED_PREFERENCES_KEY_MY$PROFILE_VOICE_NEW//key
				, true))
			voicesNewFlag.setVisibility(View.VISIBLE);
		else
			voicesNewFlag.setVisibility(View.GONE);
	}
	
	/**
	 * 描述：刷新用户界面数据的显示.
	 *
	 */
	private void refreshDatas()
	{
		Log.e(TAG,	"----> u="+u);
		
		if(u != null) {
			Log.e(TAG, "----> u is not null");
			
			// These fields are refreshed again after every accepted base-info, whatsup or
			// description change.
			nameTextView.setText(u.getNickname());
			uidTextView.setText(u.getUser_uid());
			emailTextView.setText(u.getUser_mail());
			sexTextView.setText($$(u.isMan() ? R.string.user_info_sex_male : R.string.user_info_sex_female));
			
			// When isStringEmpty reports the whatsup empty, the hint string is shown in its place.
			// The description below follows the same rule.
			if(!CommonUtils.isStringEmpty(u.getWhatsUp(), true))
				whatsupTextView.setText(u.getWhatsUp());
			else
				whatsupTextView.setText($$(R.string.user_info_what_s_up_enter_hint));
			
			if(!CommonUtils.isStringEmpty(u.getUserDesc(), true))
				othercaptionTextView.setText(u.getUserDesc());
			else
				othercaptionTextView.setText($$(R.string.user_info_other_caption_hint));


			Log.e(TAG, "----> u.getUserAvatarFileName="+u.getUserAvatarFileName()+", isNull?"+(u.getUserAvatarFileName()==null));

			if(CommonUtils.isStringEmpty(u.getUserAvatarFileName()))
			{
				Log.e(TAG, "----> u.isMan?"+u.isMan());
			}
			
			// 获取和更新“我的相册”和“我的语音相册”的数量
			loadPhotosAndVoicesCount();
		}
	}
	
	private void refreshPhotoCountShow(int count)
	{
		// Only a positive count shows the badge. For example, 3 shows "3", while 0 or a negative
		// value hides the view.
		if(count > 0)
		{
			viewPhotosCount.setVisibility(View.VISIBLE);
			viewPhotosCount.setText(String.valueOf(count));
		}
		else
		{
			viewPhotosCount.setVisibility(View.GONE);
		}
	}

	private void refreshPVoiceCount(int count)
	{
		// Same rule as the photo badge: 2 shows "2", and 0 hides it.
		if(count > 0)
		{
			viewPVoiceCount.setVisibility(View.VISIBLE);
			viewPVoiceCount.setText(String.valueOf(count));
		}
		else
		{
			viewPVoiceCount.setVisibility(View.GONE);
		}
	}

	/**
	 * 加载头像显示。
	 */
	public void loadAvatar()
	{
		if(u!= null)
		{
			// Loads by uid and avatar file name into the avatar view. The default drawable stands
			// in when nothing can be loaded.
			ImageCacheLoader.loadAvatarImgWithGlide(UserActivity.this/*context*/
					, u.getUser_uid()/*dataIdForExt1*/
					, u.getUserAvatarFileName()/*imageName*/
					, (ImageView)findViewById(R.id.main_more_settings_avatarView)/*iv*/
					, 30/*auDesiredRadius：30, 剪切为“圆角”，此参数就为剪切的弧度*/
					, R.drawable.default_avatar_yuan_60_3x /*defaultImgResId*/
					, false/*isLoadInListView*/
					, false/*isSpeedScroll*/);
		}
	}
	
	/**
	 * 描述：更新“我的相册”和“我的语音相册”的数量
	 *
	 */
	private void loadPhotosAndVoicesCount()
	{
		// The anonymous subclass only overrides the two callbacks that receive each count and
		// forwards them to the badge methods. It reads u.getUser_uid(), so it is called only from
		// the non-null branch of refreshDatas.
		new ProfileHelper.QueryPhotosAndPVoiceCountAsyncTask(this, u.getUser_uid()) {
			@Override
			protected void onPostExecute_findPhotoCount(int photoCount)
			{
				// update ui
				refreshPhotoCountShow(photoCount);
			}

			@Override
			protected void onPostExecute_findPVoiceCount(int voiceCount)
			{
				// update ui
				refreshPVoiceCount(voiceCount);
			}
		}.execute();
	}
	
	/** 务必实现：方法是在异步任务中被调用的 */
	@Override
	protected DataFromServer queryData(String... params) {
		// Loading on create is switched off in initViews and every submit goes through
		// DataAsyncTask, so these base-class hooks carry no work here.
		return null;
	}
	/** 务必实现：方法是在UI线程中被调用的 */
	@Override
	protected void refreshToView(Object dto) {
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Request codes 1 and 2 are the two album screens, and anything else goes to the avatar
		// wrapper. Because of that routing, the wrapper must not use 1 or 2 as its own request
		// codes.
		if (requestCode != RESULT_CODE_FOR_UPLOAD_PHOTOS && requestCode != RESULT_CODE_FOR_UPLOAD_PVOICES) {
			profilePhotoWrapper.onParantActivityResult(requestCode, resultCode, data);
		} else {
			if (resultCode == RESULT_OK) {
				// The count is updated only on RESULT_OK with non-null extras. A missing
				// "__current_count_" key reads as 0, which hides the badge.
				Bundle extras = (data == null ? null : data.getExtras());
				if (extras != null) {
					int cc = extras.getInt("__current_count_");

					if (requestCode == RESULT_CODE_FOR_UPLOAD_PHOTOS) {
						// Sets the text, then refreshPhotoCountShow sets it again and decides
						// visibility from the same number.
						viewPhotosCount.setText(String.valueOf(cc));
						refreshPhotoCountShow(cc);
					} else if (requestCode == RESULT_CODE_FOR_UPLOAD_PVOICES) {
						viewPVoiceCount.setText(String.valueOf(cc));
						refreshPVoiceCount(cc);
					}
				}
			}
		}
	}

	@Override
	public void finish() {
		// Every call to finish reports RESULT_OK to the caller before closing.
		setResult(RESULT_OK);
		super.finish();
	}

	/**
	 * 通过设置AlertDialog的mShowing值，控制点击按钮后是否允许关闭对话框
	 * 
	 * @param dialog
	 * @param isAllow 是否允许关闭
	 */
	private void allowCloseDialog(DialogInterface dialog, boolean isAllow) {
        try {
            // Looks the field up on the direct superclass of the dialog's runtime class, so this
            // depends on that hierarchy. If the lookup or set throws, the exception is only logged
            // and the flag stays unchanged.
            Field field = dialog.getClass().getSuperclass().getDeclaredField(
                    "mShowing" );
            field.setAccessible( true );
            // 设置mShowing值，欺骗android系统
            field.set(dialog, isAllow);
            
        } catch(Exception e) {
        	Log.w(TAG, e.getMessage(), e);
        }
    }
	
	/**
	 * 检查ui上的各选项内容是否为合法，以决定对话框的“确定”按钮是否允许被关闭.
	 * 
	 * @param oldPswTV 旧密码输入框TextView
	 * @param newPswTV 新密码输入框TextView
	 * @param reNewPswTV 重新确认新密码输入框TextView
	 * @return true表示可以关闭对话框，否则不允许关闭对话框
	 */
	private boolean checkPasswordValide(TextView oldPswTV, TextView newPswTV, TextView reNewPswTV) {
		// Checks run in order, and the first failure sets its error and returns false, so normally
		// one field shows an error. Example: old "abc", new and repeat "abc12" pass the match
		// check but fail the length check (5 < 6). Old and new both "secret1" fail only the last
		// check.
		String oldPsw = String.valueOf(oldPswTV.getText());
		String newPsw = String.valueOf(newPswTV.getText());
		String reNewPsw = String.valueOf(reNewPswTV.getText());
		
		if(CommonUtils.isStringEmpty(oldPsw)) {
			oldPswTV.setError($$(R.string.user_info_update_user_psw_invalid_hint1));
			return false;
		}
		
		if(CommonUtils.isStringEmpty(newPsw)) {
			newPswTV.setError($$(R.string.user_info_update_user_psw_invalid_hint2));
			return false;
		}
		
		if(CommonUtils.isStringEmpty(reNewPsw)) {
			reNewPswTV.setError($$(R.string.user_info_update_user_psw_invalid_hint3));
			return false;
		}
		
		if(!newPsw.equals(reNewPsw)) {
			newPswTV.setError($$(R.string.user_info_update_user_psw_new_psw_not_equal));
			reNewPswTV.setError($$(R.string.user_info_update_user_psw_new_psw_not_equal));
			return false;
		}

		// The length is checked only after both new entries are known to match, so the limit
		// applies to the confirmed value.
		if(newPsw.length() < 6) {
			newPswTV.setError($$(R.string.user_info_update_user_psw_length));
			return false;
		}

		if(oldPsw.equals(newPsw)) {
			newPswTV.setError($$(R.string.user_info_update_user_psw_old_equal_new));
			return false;
		}

		return true;
	}
	
	/**
	 * 异步更新任务（更新用户基本信息、whatsup、其它说明或更改密码）。
	 */
	protected class DataAsyncTask extends DataLoadingAsyncTask2<Object, Integer, DataFromServer> {
	
		/** 当前正要执行的系统动作意图 */
		private int sysActionConst = 0;
		/**
		 * Keeps the submitted parameters so onPostExecuteImpl can copy the sent nickname, sex,
		 * whatsup or description into u.
		 */
		private Object[] params = null;

		public DataAsyncTask() {
			// Shows the "submitting" text while the request runs.
			super(UserActivity.this, UserActivity.this.$$(R.string.general_submitting));
		}
		
		@Override
		protected DataFromServer doInBackground(Object... p) {
			this.params = p;

			// p[0] is the action constant, and the rest differ per action. Password takes old, new
			// and uid; base info takes nickname, sex ("1" or "0") and uid; whatsup and description
			// take the text and uid.
			sysActionConst = (int)p[0];
			
			if(sysActionConst == IS_CHANGE_PASSWORD) {
				return HttpRestHelper.submitUserPasswordModifiyToServer((String)p[1], (String)p[2], (String)p[3]);
			} else if(sysActionConst == IS_CHANGE_BASE_INFO) {
				return HttpRestHelper.submitUserBaseInfoModifiyToServer((String)p[1], (String)p[2], (String)p[3]);
			} else if(sysActionConst == IS_CHANGE_WHATSUP) {
				return HttpRestHelper.submitUserWhatsUpModifiyToServer((String)p[1], (String)p[2]);
			} else if(sysActionConst == IS_CHANGE_OTHERCAPTION) {
				return HttpRestHelper.submitUserOtherCaptionModifiyToServer((String)p[1], (String)p[2]);
			} else {
				if(sysActionConst == IS_CHANGE_BASE_INFO) {
					DataFromServer dfs = new DataFromServer();
					dfs.setSuccess(false);
					return dfs;
				}
			}
			
			// Any other action constant returns null, which onPostExecuteImpl treats as a failure
			// because it is not "1".
			return null;
		}

		@Override
		protected void onPostExecuteImpl(Object result) {
			// Only "1" counts as success. For a password change, "2" selects the
			// wrong-old-password message, and any other value keeps the general error.
			boolean updateSucess = "1".equals((String)result);
			
			int resId = updateSucess ? R.string.user_info_update_success : R.string.general_error;
			
			if(sysActionConst == IS_CHANGE_PASSWORD) {
				if("2".equals((String)result))
					resId = R.string.user_info_update_user_psw_old_psw_false;
			} else if(sysActionConst == IS_CHANGE_BASE_INFO) {
				// On success the sent nickname and sex are written into u and the screen is
				// redrawn. On failure a base-info-specific failure text replaces the general
				// error.
				if(updateSucess) {
					u.setNickname((String)this.params[1]);
					u.setUser_sex((String)this.params[2]);
					refreshDatas();
					
					resId = R.string.user_info_update_success;
				} else {
					resId = R.string.user_info_update_failure;
				}
			} else if(sysActionConst == IS_CHANGE_WHATSUP) {
				if(updateSucess) {
					// The untrimmed text that was sent is stored, so later comparisons with
					// trimmed input can differ when it had spaces at either end.
					u.setWhatsUp((String)this.params[1]);
					refreshDatas();
				}
			} else if(sysActionConst == IS_CHANGE_OTHERCAPTION) {
				if(updateSucess) {
					// Like whatsup, the stored description is the untrimmed text that was sent.
					u.setUserDesc((String)this.params[1]);
					refreshDatas();
				}
			}
			
			// 显示提示信息给用户
			ToolKits.showCommonTosat(UserActivity.this, updateSucess, resId, Toast.LENGTH_SHORT);
		}
	}
}
