/*
 * Shows one user's profile page and changes its layout and actions depending on whether that user
 * is in the local friend roster. Friends get chat and video-call buttons, editable remark rows and
 * a delete menu; other users get add-friend and temporary-chat buttons and a guest label. The user
 * data comes once from the launch intent, refreshToView draws it, and background tasks started
 * from initViews and refreshToView fill in photo and voice counts and up to four photo thumbnails.
 * Remark edits come back through onActivityResult, which rereads the roster entry and redraws only
 * the remark widgets. The static add-friend helpers take any Activity, so other screens can reuse
 * the dialog, the checks and the asynchronous send.
 */
package com.renvovan.rainbowchat.logic.sns_friend;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.eva.android.NewAsyncTask;
import com.eva.android.widget.ChoiceItemPopWindow;
import com.eva.android.widget.DataLoadableActivity;
import com.eva.android.widget.WidgetUtils;
import com.eva.android.widget.alert.AlertDialog;
import com.eva.epc.common.util.CommonUtils;
import com.eva.framework.dto.DataFromServer;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.cache.FriendsListProvider;
import com.renvovan.rainbowchat.cache.ImageCacheLoader;
import com.renvovan.rainbowchat.http.logic.dto.RosterElementEntity;
import com.renvovan.rainbowchat.http.logic.dto.TimeToolKit;
import com.renvovan.rainbowchat.logic.chat_friend.FriendChattingActivity;
import com.renvovan.rainbowchat.logic.chat_friend.utils.MessageHelper;
import com.renvovan.rainbowchat.logic.more.avatar.AvatarHelper;
import com.renvovan.rainbowchat.logic.profile.ProfileHelper;
import com.renvovan.rainbowchat.logic.profile.photo.UploadPhotoHelper;
import com.renvovan.rainbowchat.network.http.HttpRestHelper;
import com.renvovan.rainbowchat.utils.IntentFactory;
import com.renvovan.rainbowchat.utils.ToolKits;

import java.text.MessageFormat;
import java.util.Vector;

/**
 * 好友详细信息查看Activity。
 */
public class FriendInfoActivity extends DataLoadableActivity {
	/**
	 * Static so that the static nested DeleteFriendAsync can also log with it.
	 */
	private static String TAG = FriendInfoActivity.class.getSimpleName();

	/**
	 * Passed to startActivityForResult when opening the remark edit screen, and matched again in
	 * onActivityResult to know when to refresh the remark rows.
	 */
	public final int REQUEST_CODE_FOR_GO_TO_REMARK_EDIT = 1;

	// 标题栏右边的"更多"菜单按钮
	private Button btnMore = null;
	/**
	 * A new window is built on each showMenuWindow call. The item listener reads this field to
	 * dismiss it, which works because the field is assigned before the window is shown.
	 */
	private MorePopWindow menuWindow = null;

	/**
	 * The photo and voice blocks are shown only when the count query returns a value above zero.
	 * Clicking either block opens the matching viewer for this user.
	 */
	private ViewGroup layoutOfPhotos = null;
	private ViewGroup layoutOfPVoices = null;
	private TextView viewPhotosCount = null;
	private TextView viewPVoicesCount = null;

	private TextView viewNickname = null;
	private TextView viewOriginalNickname = null;
	private TextView viewUid = null;
	private TextView viewRegisterTime = null;
	private TextView viewStatus = null;
	private TextView viewLatestLoginTime = null;
	private TextView viewGuestFlag = null;
	private TextView viewWhatsup = null;
	private TextView viewOtherCaption = null;
	/**
	 * Loaded through Glide only when the user has an avatar file name. Clicking it opens the large
	 * avatar.
	 */
	private ImageView viewAvadar = null;
	/**
	 * The meaning of the right button depends on isFriend: it is a video call for friends and "add
	 * friend" for others.
	 */
	private Button btnBottomRight = null;
	/**
	 * The left button opens a normal chat for friends and a temporary chat for others.
	 */
	private Button btnBottomLeft = null;

	/**
	 * The remark section is visible only for friends. Its mobile and extra-description rows, with
	 * their separators, are hidden by refreshToViewForRemark when their text is blank.
	 */
	private ViewGroup layoutRemark = null;
	private ViewGroup layoutMobileNum = null;
	private ViewGroup layoutMoreDesc = null;
	private View viewMobileNumHSeperator = null;
	private View viewMoreDescHSeperator = null;
	private Button btnRemark = null;
	private Button btnMobileNum = null;
	private Button btnMoreDesc = null;
	private TextView viewMobileNum = null;
	private TextView viewMoreDesc = null;

	// 用于初始化的传过来的数据
	private RosterElementEntity friendInfoForInit = null;

	@Override
	protected void initDataFromIntent() {
		// Only the first entry of the parsed intent list is used. Every later step reads this
		// field, and isFriend treats a null value as "not a friend".
		this.friendInfoForInit = ((RosterElementEntity)IntentFactory.parseFriendInfoIntent(getIntent()).get(0));
	}

	@Override
	protected void initViews(Bundle savedInstanceState) {
		customeTitleBarResId = R.id.sns_friend_info_form_titleBar;

		setContentView(R.layout.sns_friend_info);

		this.viewNickname = findViewById(R.id.sns_friend_info_form_nickNameView);
		this.viewOriginalNickname = findViewById(R.id.sns_friend_list_form_item_originalNickNameView);
		this.viewUid = findViewById(R.id.sns_friend_info_form_uidView);
		this.viewRegisterTime = findViewById(R.id.sns_friend_info_form_registerTimeView);
		this.viewLatestLoginTime = findViewById(R.id.sns_friend_info_form_latestLoginTimeView);
		this.viewGuestFlag = findViewById(R.id.sns_friend_info_form_guestFlagView);
		this.btnBottomRight = findViewById(R.id.sns_friend_info_form_addFriendBtn);
		this.btnBottomLeft = findViewById(R.id.sns_friend_info_form_temporay_chat_ex_btn);
		this.viewAvadar = findViewById(R.id.sns_friend_info_form_friendAdavarImageView);
		this.viewStatus = findViewById(R.id.sns_friend_list_form_item_status);
		this.viewWhatsup = findViewById(R.id.sns_friend_list_form_item_whatsupView);
		this.viewOtherCaption = findViewById(R.id.sns_friend_list_form_item_othercaptionView);
		this.layoutOfPhotos = findViewById(R.id.sns_friend_list_form_item_photos_LL);
		this.layoutOfPVoices = findViewById(R.id.sns_friend_list_form_item_profilevoices_LL);
		this.viewPhotosCount = findViewById(R.id.sns_friend_list_form_item_photos_count);
		this.viewPVoicesCount = findViewById(R.id.sns_friend_list_form_item_pvoices_count);

		this.layoutRemark = findViewById(R.id.sns_friend_list_form_layout_remark);
		this.layoutMobileNum = findViewById(R.id.sns_friend_list_form_item_mobileNumLayout);
		this.layoutMoreDesc = findViewById(R.id.sns_friend_list_form_item_moreDescLayout);
		this.viewMobileNumHSeperator = findViewById(R.id.sns_friend_list_form_item_mobileNumHSeperator);
		this.viewMoreDescHSeperator = findViewById(R.id.sns_friend_list_form_item_moreDescHSeperator);
		this.btnRemark = findViewById(R.id.sns_friend_list_form_item_setRemarkBtn);
		this.btnMobileNum = findViewById(R.id.sns_friend_list_form_item_mobileNumBtn);
		this.btnMoreDesc = findViewById(R.id.sns_friend_list_form_item_moreDescBtn);
		this.viewMobileNum = findViewById(R.id.sns_friend_list_form_item_mobileNum_text);
		this.viewMoreDesc = findViewById(R.id.sns_friend_list_form_item_update_moreDesc_text);

		// For a friend, the right button becomes a video call with blue text and a video icon, the
		// guest flag is hidden, and the remark section is shown.
		if(this.isFriend()) {
			this.btnBottomRight.setText($$(R.string.sns_friend_info_form_info_friend_video_chat));
			this.btnBottomRight.setTextColor(this.getResources().getColor(R.color.common_list_light_blue_for_text));
			WidgetUtils.setDrawLeft(this, R.drawable.sns_friend_info_form_video_ico, this.btnBottomRight);
			this.btnBottomLeft.setText($$(R.string.sns_friend_info_form_info_friend_chat));
			this.viewGuestFlag.setVisibility(View.GONE);
			this.layoutRemark.setVisibility(View.VISIBLE);
		}
		else{
			// For a non-friend, the guest flag shows a fixed admin label when the uid is the
			// system admin account, and the guest string otherwise.
			this.btnBottomRight.setText($$(R.string.sns_friend_info_form_info_add_friend));
			WidgetUtils.setDrawLeft(this, R.drawable.sns_friend_info_form_add_ico, this.btnBottomRight);
			this.btnBottomLeft.setText($$(R.string.sns_friend_info_form_info_temporay_chat_ex));
			this.layoutRemark.setVisibility(View.GONE);
			this.viewGuestFlag.setText(ToolKits.isSystemAdmin(friendInfoForInit.getUser_uid())
					?"管理员":$$(R.string.sns_friend_info_form_info_guest_flag));
		}

		// The "more" button exists only for friends. initListeners attaches its listener under the
		// same isFriend test, so for a non-friend btnMore stays null and is never touched.
		if(this.isFriend()) {
			// 设置标题栏
			this.btnMore = this.getCustomeTitleBar().getRightGeneralButton(R.drawable.common_title_btn_more);
		}

		setTitle(R.string.sns_friend_info_form_title);

		// The base class is told not to load on create, because queryData returns null. The page
		// is filled straight from the intent data on the next line.
		setLoadDataOnCreate(false);

		// Besides filling the widgets, this also starts the photo and voice count query.
		this.refreshToView(this.friendInfoForInit);

		// 异步查询相片预览
		new PreviewPhotosAsyncTask(this).execute();
	}

	@Override
	protected void initListeners()
	{
		if(this.isFriend()) {
			// This is wired only under the same condition that created btnMore in initViews.
			this.btnMore.setOnClickListener((View v) -> this.showMenuWindow());
		}

		// Both bottom buttons first refuse to act when the shown user is the local user. Only the
		// self check runs, because checkIsFriend is passed as false.
		this.btnBottomRight.setOnClickListener((View v) -> {
			if(!checkValidForTempChat(true, false)) {
				return;
			}

			if (isFriend()) {
				FriendChattingActivity.gotoRealtimeVideoChatCall(this,
						friendInfoForInit.getUser_uid(), friendInfoForInit.getNickname());
			} else {
				RosterElementEntity localUserInfo = MyApplication.getInstance(this).getIMClientManager().getLocalUserInfo();
				// A missing local user falls back to the string "1". In sendAddFriendRequest, any
				// value of 0 or below turns the friend limit off, while for example 50 blocks the
				// request once the roster holds 50 entries.
				int maxFriend = CommonUtils.getIntValue(localUserInfo == null ? "1" : localUserInfo.getMaxFriend());
				// 提交好友添加请求（转窗口输入交友说明）
				sendAddFriendRequestWidthDialog(this, friendInfoForInit.getUser_uid(),
						friendInfoForInit.getNickname(), maxFriend);
			}
		});
		// Friends open the normal chat screen by uid. Others open a temporary chat, which also
		// needs the nickname.
		this.btnBottomLeft.setOnClickListener((View v) -> {
			if(!checkValidForTempChat(true, false))
				return;

			if (isFriend()) {
				startActivity(IntentFactory.createChatIntent(this, this.friendInfoForInit.getUser_uid()));
			} else {
				startActivity(IntentFactory.createTempChatIntent(this,
						friendInfoForInit.getUser_uid(),
						friendInfoForInit.getNickname()));
			}
		});

		// 查看好友头像大图
		this.findViewById(R.id.sns_friend_info_form_friendAdavarImageView).setOnClickListener((View v) -> {
			// The system admin account never opens the large avatar, even if it has an avatar
			// file.
			if(ToolKits.isSystemAdmin(friendInfoForInit.getUser_uid())) {
				WidgetUtils.showToastLong(self(), "系统账号，没有头像可看哦！", WidgetUtils.ToastType.WARN);
			} else {
				// The large avatar is opened only when a file name is recorded; otherwise a
				// warning toast explains that no avatar exists.
				if (!CommonUtils.isStringEmpty(friendInfoForInit.getUserAvatarFileName())) {
					AvatarHelper.showAvatarImage(self(), friendInfoForInit.getUser_uid(), null);
				} else {
					WidgetUtils.showToastLong(self(), $$(R.string.user_info_avatar_image_not_exists),
							WidgetUtils.ToastType.WARN);
				}
			}
		});

		// 查看相册
		this.layoutOfPhotos.setOnClickListener((View view) -> {
			// Guarded against missing intent data. The flag false is passed on to the photo viewer
			// intent unchanged.
			if(this.friendInfoForInit != null) {
				startActivity(IntentFactory.createPhotosViewActivityIntent(this,
						this.friendInfoForInit.getUser_uid(), false));
			}
		});

		// 查看语音签名
		this.layoutOfPVoices.setOnClickListener((View view) -> {
			// This is the same guard and flag as the photo block, but for the voice signature
			// viewer.
			if(this.friendInfoForInit != null) {
				startActivity(IntentFactory.createPVoiceViewActivityIntent(this,
						this.friendInfoForInit.getUser_uid(), false));
			}
		});

		// All three remark-area buttons share one listener that opens the same edit screen. Its
		// result comes back through onActivityResult under REQUEST_CODE_FOR_GO_TO_REMARK_EDIT.
		if(this.isFriend()) {
			// 进入设置备注页面
			View.OnClickListener toRemarkEditFormLis = (View v) -> {
				startActivityForResult(IntentFactory.createFriendRemarkEditIntent(this,
						this.friendInfoForInit.getUser_uid()), REQUEST_CODE_FOR_GO_TO_REMARK_EDIT);
			};
			// 设置备注
			this.btnRemark.setOnClickListener(toRemarkEditFormLis);
			// 设置手机号码
			this.btnMobileNum.setOnClickListener(toRemarkEditFormLis);
			// 设置更多
			this.btnMoreDesc.setOnClickListener(toRemarkEditFormLis);
		}
	}

	/**
	 * Runs up to two independent checks and stops at the first failure, showing a warning toast.
	 * The self check compares the shown uid with the local uid. When lu() is null it compares
	 * against null, the equals call returns false, and the check passes.
	 */
	private boolean checkValidForTempChat(boolean checkIfMeself, boolean checkIsFriend){
		if(checkIfMeself && this.friendInfoForInit.getUser_uid().equals(this.lu()==null?null:this.lu().getUser_uid())) {
			WidgetUtils.showToastLong(this, $$(R.string.sns_friend_info_form_tempchat_self_tip), WidgetUtils.ToastType.WARN);
			return false;
		}

		// With checkIsFriend true, an existing friend is rejected and the toast names them by
		// nickname. The callers in this class pass false.
		if(checkIsFriend && this.isFriend()) {
			WidgetUtils.showToastLong(this, com.eva.android.ToolKits.i18n(this, R.string.sns_friend_info_form_tempchat_hasadd_tip
					, this.friendInfoForInit.getNickname()), WidgetUtils.ToastType.WARN);
			return false;
		}

		return true;
	}

	/**
	 * Asks the roster provider on every call instead of caching, so the answer follows the current
	 * roster. It returns false when the intent data or the provider is missing.
	 */
	private boolean isFriend() {
		FriendsListProvider flp = MyApplication.getInstance(this).getIMClientManager().getFriendsListProvider();
		return (this.friendInfoForInit != null && flp != null && flp.isUserInRoster2(this.friendInfoForInit.getUser_uid()));
	}

	/**
	 * Not used: loading on create is turned off in initViews, and the view is filled from intent
	 * data instead.
	 */
	@Override
	protected DataFromServer queryData(String... params) {
		return null;
	}

	@Override
	protected void refreshToView(Object dateToView) {
		// Accepts only a RosterElementEntity. Anything else, including null, is logged and shown
		// in a warning toast, and the count query below still runs.
		if(dateToView != null && dateToView instanceof RosterElementEntity) {
			RosterElementEntity friendInfo = (RosterElementEntity)dateToView;

			// The title uses the remark-aware name. The original nickname line is always filled,
			// but refreshToViewForRemark decides whether it is visible.
			this.viewNickname.setText(friendInfo.getNickNameWithRemark());

			this.viewOriginalNickname.setText("昵称："+friendInfo.getNickname());
			this.viewUid.setText(friendInfo.getUser_uid());
			this.viewRegisterTime.setText(friendInfo.getRegister_time());

			// An empty login time shows a fixed "never logged in" text; any other value is
			// converted from GMT to the device time zone by getLatestLoginTimeStr.
			this.viewLatestLoginTime.setText(CommonUtils.isStringEmpty(friendInfo.getLatest_login_time())
					?"从未登陆":getLatestLoginTimeStr(friendInfo.getLatest_login_time()));
			// The status text and its color are both chosen from isOnline, so the online and
			// offline states each get a matching pair.
			this.viewStatus.setText(friendInfo.isOnline()
					?$$(R.string.sns_friend_list_form_item_status_online)
					:$$(R.string.sns_friend_list_form_item_status_offline));
			this.viewStatus.setTextColor(friendInfo.isOnline()?
					this.getResources().getColor(R.color.sns_friend_list_form_item_status_txt_color_online)
					:this.getResources().getColor(R.color.sns_friend_list_form_item_status_txt_color_offline));
			// The what's-up text is overwritten only when it is non-empty, otherwise the layout's
			// own text stays. The description falls back to "-".
			if(!CommonUtils.isStringEmpty(friendInfo.getWhatsUp(),true))
				this.viewWhatsup.setText(friendInfo.getWhatsUp());
			if(!CommonUtils.isStringEmpty(friendInfo.getUserDesc(),true))
				this.viewOtherCaption.setText(friendInfo.getUserDesc());
			else
				this.viewOtherCaption.setText("-");

			int resId;
			// Picks the male or female icon, which is then drawn to the right of the status text.
			if(friendInfo.isMan())
				resId = R.drawable.sns_friend_list_form_item_male_img;
			else
				resId = R.drawable.sns_friend_list_form_item_female_img;
			Drawable sexImg = this.getResources().getDrawable(resId);
			// setCompoundDrawables draws a drawable using its own bounds. Without setBounds the
			// icon would have empty bounds and not appear.
			sexImg.setBounds(0, 0, sexImg.getMinimumWidth(), sexImg.getMinimumHeight());
			this.viewStatus.setCompoundDrawables(null, null, sexImg, null);

			// The avatar comes from the intent entity rather than the friendInfo argument, with
			// the default round avatar as placeholder.
			if(!CommonUtils.isStringEmpty(this.friendInfoForInit.getUserAvatarFileName())) {
				ImageCacheLoader.loadAvatarImgWithGlide(this, this.friendInfoForInit.getUser_uid(),
						this.friendInfoForInit.getUserAvatarFileName(),
						this.viewAvadar,
						35,
						R.drawable.default_avatar_yuan_70_3x,
						true,
						true
				);
			}

			// 刷新好友备注信息部分控件
			this.refreshToViewForRemark(friendInfo);
		}
		else {
			Log.w(TAG, "dateToView="+dateToView);
			WidgetUtils.showToast(this, "dateToView="+dateToView, WidgetUtils.ToastType.WARN);
		}

		// Missing intent data gets an alert asking the user to restart the app. Otherwise the
		// photo and voice counts are queried for this uid.
		if(friendInfoForInit == null) {
			new AlertDialog.Builder(this)
					.setTitle("提示")
					.setMessage("APP出现了未知异常，请退出后再重新启动应用！")
					.setPositiveButton($$(R.string.general_ok), null)
					.show();
		}  else {
			// This anonymous subclass receives the counts in two callbacks. A count above zero
			// shows both the block and its number. Zero hides only the number and leaves the
			// block's visibility as it was.
			new ProfileHelper.QueryPhotosAndPVoiceCountAsyncTask(this, this.friendInfoForInit.getUser_uid()) {
				@Override
				protected void onPostExecute_findPhotoCount(int photoCount) {
					if (photoCount > 0) {
						layoutOfPhotos.setVisibility(View.VISIBLE);
						viewPhotosCount.setVisibility(View.VISIBLE);
						viewPhotosCount.setText(String.valueOf(photoCount));
					} else {
						viewPhotosCount.setVisibility(View.GONE);
					}
				}

				@Override
				protected void onPostExecute_findPVoiceCount(int pvoiceCount) {
					if (pvoiceCount > 0) {
						layoutOfPVoices.setVisibility(View.VISIBLE);
						viewPVoicesCount.setVisibility(View.VISIBLE);
						viewPVoicesCount.setText(String.valueOf(pvoiceCount));
					} else {
						viewPVoicesCount.setVisibility(View.GONE);
					}
				}
			}.execute();
		}
	}

	/**
	 * Also called from onActivityResult with a fresh roster entry after a remark edit. For
	 * non-friends only the title text changes. For friends the original nickname line is shown
	 * only when a remark is set.
	 */
	private void refreshToViewForRemark(RosterElementEntity friendInfo) {
		this.viewNickname.setText(friendInfo.getNickNameWithRemark());
		if(isFriend()) {
			if (!CommonUtils.isStringEmpty(friendInfo.getFriendRemark()))
				this.viewOriginalNickname.setVisibility(View.VISIBLE);
			else
				this.viewOriginalNickname.setVisibility(View.GONE);

			// The texts are set every time. Blank rows are then hidden together with their
			// separators, so no stray divider lines remain.
			this.viewMobileNum.setText(friendInfo.getFriendMobileNum());
			this.viewMoreDesc.setText(friendInfo.getFriendMoreDesc());

			if (!CommonUtils.isStringEmpty(friendInfo.getFriendMobileNum(), true)) {
				this.layoutMobileNum.setVisibility(View.VISIBLE);
				this.viewMobileNumHSeperator.setVisibility(View.VISIBLE);
			} else {
				this.layoutMobileNum.setVisibility(View.GONE);
				this.viewMobileNumHSeperator.setVisibility(View.GONE);
			}

			if (!CommonUtils.isStringEmpty(friendInfo.getFriendMoreDesc(), true)) {
				this.layoutMoreDesc.setVisibility(View.VISIBLE);
				this.viewMoreDescHSeperator.setVisibility(View.VISIBLE);
			} else {
				this.layoutMoreDesc.setVisibility(View.GONE);
				this.viewMoreDescHSeperator.setVisibility(View.GONE);
			}
		}
	}

	////////////////////////////// 弹出菜单相关代码 BEGIN //////////////////////////////

	private class MorePopWindow extends ChoiceItemPopWindow{
		/**
		 * Buttons looked up from the popup layout in initContentViewComponents.
		 */
		private Button btnDelete = null;
		private Button btnCancel = null;

		/**
		 * Gives the base popup class the menu layout and the id of its inner panel, along with the
		 * item click listener supplied by showMenuWindow.
		 */
		public MorePopWindow(Activity context, View.OnClickListener itemsOnClick) {
			super(context, itemsOnClick, R.layout.sns_friend_info_popmenu_dialog, R.id.sns_friend_info_popmenu_dialog_pop_layout);
		}

		@Override
		protected void initContentViewComponents(View mMenuView) {
			this.btnDelete = (Button) mMenuView
					.findViewById(R.id.sns_friend_info_popmenu_dialog_btn_delete);
			this.btnCancel = (Button) mMenuView
					.findViewById(R.id.sns_friend_info_popmenu_dialog_btn_cancel);

			this.btnCancel.setOnClickListener(this.createCancelClickListener());
			this.btnDelete.setOnClickListener(this.mItemsOnClick);
		}
	}

	/**
	 * Only reached from btnMore, so only for friends. The listener dismisses the menu first. On
	 * delete it asks for confirmation with the remark-aware name, and "yes" starts
	 * DeleteFriendAsync with the shown user.
	 */
	public void showMenuWindow() {
		// 实现pop item菜单被点击时需要触发的动作
		View.OnClickListener itemsOnClick = (View v) -> {
				// 隐藏弹出窗口
				menuWindow.dismiss();

				// Delete is the only item handled here; cancel never reaches this listener.
				if (v.getId() == R.id.sns_friend_info_popmenu_dialog_btn_delete) {
					new AlertDialog.Builder(self())
							.setTitle(R.string.roster_list_delete_title)
							.setMessage(MessageFormat.format($$(R.string.roster_list_delete_confirm_message),
									friendInfoForInit.getNickNameWithRemark()))
							.setPositiveButton(R.string.general_yes, (DialogInterface dialog, int which)
									-> new DeleteFriendAsync(self()).execute(new RosterElementEntity[]{friendInfoForInit}))
							.setNegativeButton(R.string.general_no, null)
							.show();
				}
			};

		// 实例化弹出菜单
		this.menuWindow = new MorePopWindow(this, itemsOnClick);
		// 显示窗口
		this.menuWindow.showAtLocation(this.findViewById(R.id.sns_friend_info_MainLL), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0); // 设置layout在PopupWindow中显示的位置
	}
	////////////////////////////// 弹出菜单相关代码 END //////////////////////////////



	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 结果不是RESULT_OK时不处理
		if (resultCode != Activity.RESULT_OK)
		{
			return;
		}

		// 从"设置备注"界面返回时
		if (requestCode == REQUEST_CODE_FOR_GO_TO_REMARK_EDIT && this.friendInfoForInit != null) {
			// 刷新页面
			RosterElementEntity latestRee = MyApplication.getInstance(this).getIMClientManager()
					.getFriendsListProvider().getFriendInfoByUid2(this.friendInfoForInit.getUser_uid());
			// The roster lookup can return null, for example when the user has left the roster in
			// the meantime. In that case the view keeps its old remark data.
			if (latestRee != null) {
				this.refreshToViewForRemark(latestRee);
			}
		}

		// Reached only for RESULT_OK results; other results return early above.
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * 从服务器端删除指定好友关系。
	 */
	private static class DeleteFriendAsync extends NewAsyncTask<RosterElementEntity, Integer, DataFromServer> {
		// 被删除的好友对象
		private RosterElementEntity selectedFriend = null;

		/**
		 * The activity that started the task. It is used for toasts, for reaching the providers,
		 * and for starting the main screen afterwards.
		 */
		private final Context context;

		public DeleteFriendAsync(Context context) {
			this.context = context;
		}

		@Override
		protected DataFromServer doInBackground(RosterElementEntity... parems) {
			// Stays null when no parameter is passed, and onPostExecute then takes the failure
			// branch.
			DataFromServer dfs = null;
			// 初始化AsyncTask时参不可为空，否则说明初始化时传过来的数据有问题
			if(parems != null && parems.length > 0) {
				// Stores the friend so that onPostExecute can use its uid and name after the
				// request finishes.
				dfs = this.deleteSelectedFriend((this.selectedFriend = parems[0]));
			}

			return dfs;
		}

		@Override
		protected void onPostExecute(DataFromServer dfs) {
			try
			{
				// On success, this user's entry is first looked up in the alarms provider and
				// removed, then the user is removed from the local roster.
				if (dfs != null && dfs.isSuccess())
				{
					// 先移除出alarms
					int aid = MyApplication.getInstance(this.context).getIMClientManager()
							.getAlarmsProvider().getAlarmIndex(4, selectedFriend.getUser_uid());
					MyApplication.getInstance(this.context).getIMClientManager()
							.getAlarmsProvider().removeAlarm(this.context, aid, true, true, true);

					// 再移除出列表
					FriendsListProvider rp = MyApplication.getInstance(this.context).getIMClientManager().getFriendsListProvider();
					// The success toast appears only when the roster removal reports true. The
					// main screen is started either way.
					if (rp != null && rp.remove(this.selectedFriend.getUser_uid()))
					{
						WidgetUtils.showToast(this.context,
								MessageFormat.format(this.context.getString(R.string.roster_list_delete_return_success
										
								), this.selectedFriend.getNickNameWithRemark()),
								WidgetUtils.ToastType.OK);
					}
					// The intent action is the app package name followed by ".main".
					Intent intent = new Intent(this.context.getPackageName() + ".main");
					this.context.startActivity(intent);
				}
				else
				{
					// The failure toast includes the server's return value next to the
					// remark-aware name. Exceptions raised here are caught and logged below.
					WidgetUtils.showToast(this.context,
							MessageFormat.format(this.context.getString(R.string.roster_list_delete_return_failure),
									this.selectedFriend.getNickNameWithRemark(),
									dfs.getReturnValue()),
							WidgetUtils.ToastType.WARN);
				}
			}
			catch (Exception e)
			{
				Log.w(TAG, e);
			}
		}

		/**
		 * 删除指定好友关系。
		 *
		 * @param selectedFriend 将要被删除的好友对象
		 * @return 服务端返回的处理结果，selectedFriend为空时返回null
		 */
		private DataFromServer deleteSelectedFriend(RosterElementEntity selectedFriend) {
				// 调用接口向服务器发起删除好友关系的请求
				if (selectedFriend != null) {
					// Sends the local user's uid and the friend's uid. The result comes back to
					// onPostExecute, which checks isSuccess.
					return HttpRestHelper.submitDeleteFriendToServer(MyApplication.getInstance(context)
							.getIMClientManager().getLocalUserInfo().getUser_uid(), selectedFriend.getUser_uid());
				}
			return null;
		}
	}

	/**
	 * 将GMT时间转成手机所在时区的当地时间字符串。
	 *
	 * @param timestampWithGMT 零时区的GMT时间
	 */
	private static String getLatestLoginTimeStr(String timestampWithGMT) {
		// Formats with the pattern "yyyy-MM-dd HH:mm", giving for example a value shaped like
		// 2020-01-05 14:30 in the device time zone.
		return TimeToolKit.convertTimstampToDefaultTimeZone(timestampWithGMT, "yyyy-MM-dd HH:mm");
	}

	/**
	 * 这里定义了“交友说明”对话框。
	 */
	private static abstract class SendLoverRequestUIWrapper
	{
		/**
		 * The fields hold the host activity, the inflated dialog body, its text field, and the
		 * name used in the hint.
		 */
		private Activity activity = null;
		private View layout = null;
		private TextView editSaySomething = null;
		private String nickNameOfFriend = null;

		/**
		 * The views are built at construction time, so the inflated layout already exists when
		 * show() is called.
		 */
		public SendLoverRequestUIWrapper(Activity activity,
										 String nickNameOfFriend)
		{
			this.activity = activity;
			this.nickNameOfFriend = nickNameOfFriend;
			this.initViews();
		}

		private void initViews()
		{
			LayoutInflater inflater = this.activity.getLayoutInflater();
			this.layout = inflater.inflate(R.layout.sns_friend_request_send_form,
					(ViewGroup) this.activity.findViewById(R.id.sns_friend_request_send_form_LL));
			this.editSaySomething = this.layout.findViewById(R.id.sns_friend_request_send_form_editSaySomthing);
			// The hint is the formatted string with the target's nickname filled in.
			this.editSaySomething.setHint(MessageFormat.format(
							this.activity.getString(R.string.sns_friend_request_send_form_request_saysomething_hint),
							this.nickNameOfFriend));
		}

		public void show()
		{
			// Positive reads the typed text and hands it to sendRequest. Negative only dismisses,
			// so nothing is sent.
			new AlertDialog.Builder(activity)
					.setTitle(activity.getString(R.string.sns_friend_request_send_form_title))
					.setView(this.layout)
					.setPositiveButton(activity.getString(
							R.string.sns_friend_request_send_form_submit_btn_txt),
							(DialogInterface dialog, int which) -> {
								// String.valueOf turns the field's CharSequence into a String. An
								// untouched field gives an empty string, which is still sent.
								String saySomeThing = String.valueOf(editSaySomething.getText());
								sendRequest(saySomeThing);
							})
					.setNegativeButton(activity.getString(R.string.general_cancel),
							(DialogInterface dialog, int which) -> dialog.dismiss())
					.show();
		}

		/**
		 * 这里真正发送好友添加请求
		 *
		 * @param saySomethingToHim 交友说明
		 */
		protected abstract void sendRequest(String saySomethingToHim);
	}

	/**
	 * 弹出“交友说明”窗口，并向好友邀请对象发起添加好友请求。
	 *
	 * @param friendUserUid 请求添加的好友邀请对象的user_uid
	 * @param friendUserNickName 请求添加的好友邀请对象的名称（昵称）
	 * @param maxFriend 好友限制数量
	 *
	 */
	public static void sendAddFriendRequestWidthDialog(Activity activity, String friendUserUid,
													   String friendUserNickName, int maxFriend ){
		// The anonymous subclass binds sendRequest to sendAddFriendRequest using the captured uid,
		// name and limit.
		new SendLoverRequestUIWrapper(activity, friendUserNickName) {
			@Override
			protected void sendRequest(String saySomethingToHim) {
				sendAddFriendRequest(activity, friendUserUid, friendUserNickName,
						maxFriend, saySomethingToHim);
			}
		}.show();
	}

	/**
	 * 向好友邀请对象发起添加好友请求。
	 *
	 * @param activity
	 * @param friendUserUid 请求添加的好友邀请对象的user_uid
	 * @param friendUserNickName 请求添加的好友邀请对象的名称（昵称）
	 * @param maxFriend 好友限制数量
	 * @param saySomethingToHim 用户填写的交友说明
	 */
	public static void sendAddFriendRequest(Activity activity
			, String friendUserUid
			, String friendUserNickName
			, int maxFriend
			, String saySomethingToHim){
		// A null uid is ignored silently. The checks after it then run in order: self, already a
		// friend, friend limit, and finally the asynchronous send.
		if(friendUserUid == null) {
			return;
		}

		// Assumes the local user info is present. Adding yourself only shows a warning toast.
		if(friendUserUid.equals(MyApplication.getInstance(activity).getIMClientManager().getLocalUserInfo().getUser_uid())) {
			// 不允许加自己为好友
			WidgetUtils.showToastLong(activity, activity.getString(R.string.sns_friend_info_form_add_self_tip),
					WidgetUtils.ToastType.WARN);
		}
		else if (MyApplication.getInstance(activity).getIMClientManager().getFriendsListProvider().isUserInRoster2(friendUserUid)) {
			WidgetUtils.showToastLong(activity, MessageFormat.format(
					activity.getString(R.string.sns_friend_info_form_has_friend_tip),
					friendUserNickName), WidgetUtils.ToastType.WARN);
		}
		else {
			// 大于零说明需要限定好友数量(否则不限制)
			if(maxFriend > 0) {
				// 好友数量已达限制
				if(MyApplication.getInstance(activity).getIMClientManager().
						getFriendsListProvider().size() >= maxFriend) {
					// 提示好友已达上限，无法发起好友申请
					new AlertDialog.Builder(activity)
							.setTitle(MessageFormat.format(
									activity.getString(R.string.sns_friend_info_form_info_more_than_one_hint_title),
									maxFriend))
							.setMessage(MessageFormat.format(
									activity.getString(R.string.sns_friend_info_form_info_more_than_one_hint_msg),
									maxFriend))
							.setPositiveButton(R.string.general_ok, null)
							.show();
					return;
				}
			}

			// AsyncTask<Parems, Progress, Reslut>
			new NewAsyncTask<Object, Integer, Integer>() {
				// The network send runs off the UI thread, and the toast is shown back on it in
				// onPostExecute.
				@Override
				protected Integer doInBackground(Object... params) {
					int code = MessageHelper.sendAddFriendRequestToServerMessage(activity, friendUserUid, saySomethingToHim);
					return code;
				}

				@Override
				protected void onPostExecute(Integer code) {
					// Code 0 means success; any other code shows the failure toast.
					if (code == 0) {
						ToolKits.showCommonTosat(activity, true, R.string.sns_friend_info_form_request_success, Toast.LENGTH_SHORT);
					} else {
						ToolKits.showCommonTosat(activity, false, R.string.sns_friend_info_form_request_fialure, Toast.LENGTH_SHORT);
					}
				}
			}.execute();
		}
	}

	/**
	 * An inner, non-static class, so it reads the outer friendInfoForInit and finds views through
	 * the outer activity. initViews starts it after refreshToView.
	 */
	public class PreviewPhotosAsyncTask extends AsyncTask<Object, Integer, DataFromServer> {
		private Context parentActivity = null;

		public PreviewPhotosAsyncTask(Context parentActivity) {
			this.parentActivity = parentActivity;
		}

		@Override
		protected DataFromServer doInBackground(Object... params)
		{
			// Queries the preview list for the shown user.
			return HttpRestHelper.queryPhotosPreviewListFromServer(friendInfoForInit.getUser_uid());
		}

		@Override
		protected void onPostExecute(DataFromServer result) {
			if ((result != null) && (result.isSuccess()))
			{
				try
				{
					// The return value is a JSON string parsed into rows of columns, and column 0
					// of each row is taken as the file name.
					Vector<Vector> rets = new Gson()
							.fromJson((String) result.getReturnValue(),
									new TypeToken<Vector<Vector>>()
									{
									}.getType());

					// An empty list leaves the preview strip hidden.
					if (rets.size() > 0)
					{
						ViewGroup previewLayout = findViewById(
								R.id.sns_friend_list_form_item_photos_previewLL);
						ImageView[] views = new ImageView[]{
								(ImageView) findViewById(R.id.sns_friend_list_form_item_photos_preview1View),
								(ImageView) findViewById(R.id.sns_friend_list_form_item_photos_preview2View),
								(ImageView) findViewById(R.id.sns_friend_list_form_item_photos_preview3View),
								(ImageView) findViewById(R.id.sns_friend_list_form_item_photos_preview4View)};

						previewLayout.setVisibility(View.VISIBLE);
						int i = 0;
						for (Vector row : rets)
						{
							// 文件缩略显示文件名
							String res_file_name = (String) row.get(0);
							// The counter i maps rows in order to preview slots 1 to 4 and makes
							// each used slot visible.
							ImageView view = views[(i++)];
							// The thumbnail URL uses the file name with a "th_" prefix, so for
							// example "a.jpg" is requested as "th_a.jpg".
							view.setVisibility(View.VISIBLE);

							// 加载缩略图
							ImageCacheLoader.loadImgWithGlide(parentActivity,
									UploadPhotoHelper.getPhotoDownloadURL(parentActivity, "th_" + res_file_name),
									null,
									view,
									6,
									R.drawable.common_default_img_no_border_50dp_3x_r18px,
									-1,
									false,
									false);
						}
					}
				}
				catch (Exception e)
				{
					// Parse and load errors are only logged, and the preview keeps whatever it
					// showed before.
					Log.w(PreviewPhotosAsyncTask.class.getSimpleName(), e.getMessage(), e);
				}
			}
		}
	}
}
