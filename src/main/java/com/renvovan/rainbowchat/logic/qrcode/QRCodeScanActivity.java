/*
 * Runs a QR code scan screen and also decodes QR codes from a gallery photo. The static
 * gotoQrCodeScan asks for camera permission and starts this screen with request code 1016, and
 * initCameraScan sets up live camera decoding. The photo path runs menu button → onFromPhoto
 * (request 1017) → onActivityResult → parseQRCodeFromPhoto, which decodes off the main thread and
 * returns the text as RESULT_OK under CameraScan.SCAN_RESULT. A caller hands a scanned string to
 * processQRCodeScanResult, which splits it with QRCodeScheme and opens a user profile or a
 * join-group screen.
 */
package com.renvovan.rainbowchat.logic.qrcode;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.eva.android.AppManager;
import com.eva.android.PictureHelper;
import com.eva.android.widget.ChoiceItemPopWindow;
import com.eva.android.widget.DataLoadingAsyncTask2;
import com.eva.android.widget.WidgetUtils;
import com.eva.epc.common.util.CommonUtils;
import com.king.zxing.CameraScan;
import com.king.zxing.CaptureActivity;
import com.king.zxing.DecodeConfig;
import com.king.zxing.DecodeFormatManager;
import com.king.zxing.analyze.MultiFormatAnalyzer;
import com.king.zxing.util.CodeUtils;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.logic.qrcode.utils.QRCodeScheme;
import com.renvovan.rainbowchat.logic.qrcode.utils.StatusBarUtils;
import com.renvovan.rainbowchat.network.http.async.QueryFriendInfo;
import com.renvovan.rainbowchat.permission2.PermissionManager;
import com.renvovan.rainbowchat.utils.IntentFactory;

import java.io.IOException;

/**
 * 二维码扫描识别界面。
 */
public class QRCodeScanActivity extends CaptureActivity {

	private static final String TAG = QRCodeScanActivity.class.getSimpleName();

	private ImageView ivMore = null;
	private MorePopWindow menuWindow = null;// 自定义的弹出框类
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Registers with AppManager so the app-wide activity list includes this screen; onDestroy
		// removes it, so the two calls must stay paired.
		AppManager.getAppManager().addActivity(this);
		initViews();
	}
	
	private void initViews()
	{
		// 本方法内将主动给titleBar添加一个paddingTop（高度为状态栏的高度，以保证titleBar上对齐状态栏）
		StatusBarUtils.immersiveStatusBar(this, this.findViewById(R.id.toolbar), 0.2f);

		// The layout from getLayoutId must contain toolbar, tvTitle, ivRight and
		// qrcode_scan_activity_MainLL, or these lookups return null and the calls on them fail.
		TextView titleBarTextView = findViewById(R.id.tvTitle);
		titleBarTextView.setText(R.string.qrcode_scan_activity_title);
		// 右上角加号按钮
		this.ivMore = findViewById(R.id.ivRight);
		// The right-hand title bar icon is shown here and is the only way this screen opens the
		// photo menu.
		this.ivMore.setVisibility(View.VISIBLE);
		this.ivMore.setOnClickListener(v -> {
			showMenuWindow();
		});
	}

	/**
	 * Builds a fresh MorePopWindow on every call and anchors it to the bottom centre of the main
	 * layout. Its listener dismisses the window first and starts photo selection only for the
	 * select-from-photo button; cancel is wired inside MorePopWindow.
	 */
	public void showMenuWindow() {
		// 监听菜单的'从相册选择'事件
		View.OnClickListener itemsOnClick = v -> {
			// 隐藏弹出窗口
			menuWindow.dismiss();

			if(v.getId() == R.id.qrcode_scan_activity_popmenu_dialog_btn_selectFromPhoto) {
				// onFromPhoto does not use its view argument, so passing null is fine.
				onFromPhoto(null);
			}
		};
		// 实例化自定义的PopupWindow
		menuWindow = new MorePopWindow(this, itemsOnClick);
		// 显示窗口
		menuWindow.showAtLocation(this.findViewById(R.id.qrcode_scan_activity_MainLL), Gravity.BOTTOM
				| Gravity.CENTER_HORIZONTAL, 0, 0);
	}
	
	@Override
	protected void onDestroy()
	{
		AppManager.getAppManager().removeActivity(this);
		super.onDestroy();
	}
	
	@Override
	public int getLayoutId() 
	{
		return R.layout.qrcode_scan_activity;
	}

	@Override
	public void initCameraScan() {
		// The base setup runs first; the analyzer set below then decodes only QR codes, using the
		// whole frame, with a centred area at a 0.8 ratio and zero offsets.
		super.initCameraScan();
		DecodeConfig decodeConfig = new DecodeConfig();
		decodeConfig.setHints(DecodeFormatManager.QR_CODE_HINTS)
				.setFullAreaScan(true)//设置是否全区域识别
				.setAreaRectRatio(0.8f)//设置识别区域比例
				.setAreaRectVerticalOffset(0)//设置识别区域垂直方向偏移量，为0表示居中
				.setAreaRectHorizontalOffset(0);//设置识别区域水平方向偏移量，为0表示居中
		// On each decode the device vibrates and beeps, and the camera zooms in when the code is
		// too small.
		getCameraScan().setVibrate(true)//设置是否震动
				.setPlayBeep(true)//设置是否响铃
				.setNeedAutoZoom(true)//二维码太小时可自动缩放
				.setAnalyzer(new MultiFormatAnalyzer(decodeConfig));//设置分析器
	}

	/**
	 * 返回按钮被点击时。
	 * 
	 * @param v 按钮view对象
	 */
	public void onBackClick(View v)
	{
		this.finish();
	}

	/**
	 * 我的名片按钮被点击时。
	 *
	 * @param v
	 */
	public void onShowMyCard(View v)
	{
		Intent i = IntentFactory.createQRCodeGenerateMyIntent(this);
		if(i != null) {
			this.startActivity(i);
		}
	}

	/**
	 * 从相册识别按钮被点击时。
	 *
	 * @param v
	 */
	public void onFromPhoto(View v)
	{
		// Request code 1017 must match the check in onActivityResult, or the picked image is never
		// decoded.
		PictureHelper.choosePhoto3(this, 1017);
	}

	/**
	 * A null bitmap is only logged, with no dialog. Otherwise CodeUtils.parseQRCode runs in
	 * doInBackground, away from the UI thread. A non-null text is returned to the caller as
	 * RESULT_OK and this screen finishes; a null result shows an error dialog and the screen stays
	 * open so the user can try again.
	 */
	private void parseQRCodeFromPhoto(Bitmap bitmap)
	{
		if(bitmap != null)
		{
			final Bitmap finalBitmap = bitmap;

			DataLoadingAsyncTask2 lt = new DataLoadingAsyncTask2<Object, Integer, String>(QRCodeScanActivity.this, getString(R.string.qrcode_scan_activity_scaning))
			{
				@Override
				protected String doInBackground(Object[] objects)
				{
					return CodeUtils.parseQRCode(finalBitmap);
				}

				@Override
				protected void onPostExecuteImpl(Object s)
				{
					String result = (String)s;

					if(result != null)
					{
						// 将识别结果返回给调用方处理
						Intent intent = new Intent();
						// The decoded text goes under the scan library's SCAN_RESULT key, the same
						// key used for a camera scan result.
						intent.putExtra(CameraScan.SCAN_RESULT, result);
						QRCodeScanActivity.this.setResult(RESULT_OK, intent);
						QRCodeScanActivity.this.finish();
					}
					else
					{
						Log.w(TAG, "二维码识别失败，识别从相册中选择的图片后result=null!");
						WidgetUtils.showWithDialog(QRCodeScanActivity.this, getString(R.string.general_error), getString(R.string.qrcode_scan_activity_distinguish_fail));
					}
				}
			};
			lt.execute();
		}
		else
		{
			Log.w(TAG, "无效的参数：bitmap=null!");
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled pick (not RESULT_OK) or a missing data intent is ignored without any
		// message.
		if (resultCode == RESULT_OK && null != data) {
			//从相册中选择图片
			if (requestCode == 1017) {
				Bitmap bitmap = null;
				try {
					// Loads the chosen image through the content resolver. An IOException is only
					// logged, so the user sees no error dialog in that case.
					bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), data.getData());
					if (bitmap != null) {
						parseQRCodeFromPhoto(bitmap);
					} else {
						Log.w(TAG, "二维码识别失败，从相册中选择的图片bitmap=null!");
						WidgetUtils.showWithDialog(QRCodeScanActivity.this, getString(R.string.general_error), getString(R.string.qrcode_scan_activity_distinguish_fail));
					}
				} catch (IOException e) {
					Log.w(TAG, e);
				}
			}
		}
	}

	/**
	 * “从相册选择”和“取消”菜单弹出窗口类。
	 */
	private class MorePopWindow extends ChoiceItemPopWindow{
        private Button btnSelectFromPhoto;
        private Button btnCancel;

		/**
		 * Passes the popup layout and its pop_layout container id to ChoiceItemPopWindow, along
		 * with the click listener from showMenuWindow.
		 */
		public MorePopWindow(Activity context, View.OnClickListener mItemsOnClick) {
			super(context, mItemsOnClick, R.layout.qrcode_scan_activity_popmenu_dialog,
					R.id.qrcode_scan_activity_popmenu_dialog_pop_layout);
		}

		@Override
		protected void initContentViewComponents(View mMenuView) {
			// Cancel uses the base class's own cancel listener. Select-from-photo uses the
			// listener given to the constructor, which showMenuWindow reaches through the button
			// id check.
			btnSelectFromPhoto = mMenuView.findViewById(R.id.qrcode_scan_activity_popmenu_dialog_btn_selectFromPhoto);
			btnCancel = mMenuView.findViewById(R.id.qrcode_scan_activity_popmenu_dialog_btn_cancel);

			btnCancel.setOnClickListener(createCancelClickListener());
			btnSelectFromPhoto.setOnClickListener(mItemsOnClick);
		}
	}

	/* **************************************************** 静态方法区域 ************************************************ */

	/**
	 * 打开二维码扫面识别界面。
	 *
	 * @param parentActivity 父Activity（用于获得Context）
	 */
	public static void gotoQrCodeScan(Activity parentActivity)
	{
		// Once the permission callback fires, this screen is started for a result with request
		// code 1016, so the calling activity must match 1016 in its onActivityResult. A failure to
		// start is logged and reported in a dialog, and a failure to show that dialog is only
		// logged.
		PermissionManager.requestPermission_CARMERA(parentActivity, (granted, extra) -> {
			try {
				ActivityCompat.startActivityForResult(parentActivity, IntentFactory.createQRCodeScanIntent(parentActivity), 1016, null);
			}
			catch (Exception e) {
				Log.w(TAG,e);

				//弹出对话框提示用户
				try {
					WidgetUtils.showWithDialog(parentActivity, parentActivity.getString(R.string.general_error),parentActivity.getString(R.string.qrcode_scan_activity_not_surpport_camera));
				} catch (Exception ee) {
					Log.w(TAG,ee);
				}
			}
		}, null);
	}

	/**
	 * 处理二维码扫面工具的结果。
	 *
	 * @param activity
	 * @param originalQrcodeStr 上面{@link QRCodeScanActivity#gotoQrCodeScan(Activity)}方法中getIntent()后得到的String类型ActivityResult数据，即扫码工具返结果串（本JAR中生成的二维码均为以<code>52im_rainbowchat://</code>开头的字符串）
	 */
	public static void processQRCodeScanResult(Activity activity, String originalQrcodeStr)
	{
		if(originalQrcodeStr != null)
		{
			try
			{
				// 解析二维码字符串，得到它的scheme（如：52im_rainbowchat://add_user/）和值（值建议是uid或gid之类），以便后续根据scheme分情况处理
				QRCodeScheme.QRCodeData qrDataObj = QRCodeScheme.parseCodeData(originalQrcodeStr);
				String scheme = qrDataObj.getScheme();
				String value = qrDataObj.getValue();

				if(!CommonUtils.isStringEmpty(scheme, true) && !CommonUtils.isStringEmpty(value, true))
				{
					// The scheme is first mapped to an index, and the second switch acts on it; -1
					// stands for any scheme not listed.
					int i = -1;
					switch(scheme)
					{
						case QRCodeScheme.QR_CODE_SCHEME_ADD_USER:
							i = 0;
							break;
						case QRCodeScheme.QR_CODE_PSCHEME_JOIN_GROUP:
							i = 1;
							break;
						default:
							break;
					}
					switch (i)
					{
						case 0:
							//根据uid查人
							QueryFriendInfo.gotoWatchUserInfo(activity, value, null);
							break;
						case 1:
							activity.startActivity(IntentFactory.createJoinGroupIntent(activity, value));
							break;
						default:
							WidgetUtils.showToastLong(activity, activity.getString(R.string.qrcode_scan_activity_not_surpport_qrcontent), WidgetUtils.ToastType.INFO);
							break;
					}
				}
				// 无效的二维码信息
				else
					WidgetUtils.showToastLong(activity, activity.getString(R.string.qrcode_scan_activity_not_invalid_qrcode), WidgetUtils.ToastType.INFO);
			}
			catch (Exception e)
			{
				Log.w(TAG, e);
			}
		}
		// 无效的二维码信息
		else
			WidgetUtils.showToastLong(activity, activity.getString(R.string.qrcode_scan_activity_not_invalid_qrcode), WidgetUtils.ToastType.INFO);
	}
}
