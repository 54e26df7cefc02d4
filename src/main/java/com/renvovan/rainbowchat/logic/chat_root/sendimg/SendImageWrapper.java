package com.renvovan.rainbowchat.logic.chat_root.sendimg;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.LinearLayout;

import androidx.core.content.FileProvider;

import com.eva.android.FileHelperQ;
import com.eva.android.IntentFactory;
import com.eva.android.PictureHelper;
import com.eva.android.widget.WidgetUtils;
import com.renvovan.rainbowchat.permission2.PermissionManager;

import java.io.File;

/**
 * Picks a picture to send in a chat: from the gallery (request 1001) or the camera (request
 * 1002). The picture is first put into the chat picture folder (a gallery pick is copied there,
 * the camera writes there), because the preview screen compresses and renames the file in place;
 * then {@link PreviewAndSendActivity} shows it and sends it.
 */
public class SendImageWrapper
{
	private static final String TAG = SendImageWrapper.class.getSimpleName();

	/** Request codes of the gallery and the camera */
	private static final int REQUEST_CODE_CHOOSE_PHOTO = 1001;
	private static final int REQUEST_CODE_TAKE_PHOTO = 1002;

	/** Authority of the app's FileProvider (see the manifest) that hands the camera its output file */
	private static final String FILE_PROVIDER_AUTHORITY = "com.renvovan.rainbowchat.fileprovider";

	private Activity parentActivity = null;
	/** Root layout of the chat screen */
	private LinearLayout layoutRoot = null;
	/** Peer uid (or gid) */
	private String toId = null;
	/** Chat type, see Const.CHAT_TYPE_* */
	private String usedFor = null;

	/** The file the camera was asked to write */
	private File cameraOutputFile = null;

	public SendImageWrapper(Activity parentActivity, LinearLayout layoutRoot, String toId, String usedFor)
	{
		this.parentActivity = parentActivity;
		this.layoutRoot = layoutRoot;
		this.toId = toId;
		this.usedFor = usedFor;
	}

	/**
	 * Opens the gallery (the result comes back as request 1001).
	 */
	public void doChoosePhoto()
	{
		PictureHelper.choosePhoto3(parentActivity, REQUEST_CODE_CHOOSE_PHOTO);
	}

	/**
	 * Opens the camera, which writes into the picture folder (the result comes back as request
	 * 1002).
	 */
	public void doTakePhoto()
	{
		PermissionManager.requestPermission_CARMERA(parentActivity, (o, arg) -> {
			File dir = picDir();
			if(dir == null)
			{
				WidgetUtils.showToast(parentActivity, "无法使用存储空间，拍照已取消！", WidgetUtils.ToastType.WARN);
				return;
			}
			cameraOutputFile = new File(dir, "camera_" + System.currentTimeMillis() + ".jpg");
			try
			{
				Uri output = FileProvider.getUriForFile(parentActivity, FILE_PROVIDER_AUTHORITY, cameraOutputFile);
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
				parentActivity.startActivityForResult(intent, REQUEST_CODE_TAKE_PHOTO);
			}
			catch (Exception e)
			{
				Log.w(TAG, e);
				WidgetUtils.showToast(parentActivity, "无法打开相机！", WidgetUtils.ToastType.WARN);
			}
		}, null);
	}

	/**
	 * To be called from the chat screen's onActivityResult for requests 1001 and 1002.
	 */
	public void onParantActivityResult(int requestCode, int resultCode, Intent data)
	{
		if(resultCode != Activity.RESULT_OK)
			return;

		if(requestCode == REQUEST_CODE_CHOOSE_PHOTO)
		{
			Uri uri = (data == null ? null : data.getData());
			File dir = picDir();
			if(uri == null || dir == null)
			{
				Log.w(TAG, "No picture picked (uri=" + uri + ", dir=" + dir + ").");
				return;
			}
			// The preview compresses and renames the file it shows, so it gets a copy of the pick
			File copy = new File(dir, "pick_" + System.currentTimeMillis() + ".jpg");
			if(FileHelperQ.copyFile(uri, copy))
				startPreview(copy);
			else
				WidgetUtils.showToast(parentActivity, "图片读取失败，发送已取消！", WidgetUtils.ToastType.WARN);
		}
		else if(requestCode == REQUEST_CODE_TAKE_PHOTO)
		{
			if(cameraOutputFile != null && cameraOutputFile.isFile() && cameraOutputFile.length() > 0)
				startPreview(cameraOutputFile);
			else
				WidgetUtils.showToast(parentActivity, "没有拍到照片，发送已取消！", WidgetUtils.ToastType.WARN);
			cameraOutputFile = null;
		}
	}

	/**
	 * Opens the preview-and-send screen on a picture inside the picture folder.
	 */
	private void startPreview(File picture)
	{
		Intent intent = new Intent(parentActivity, PreviewAndSendActivity.class);
		intent.putExtra(IntentFactory.EXTRA_IMAGE_DATA_TYPE, 0);
		intent.putExtra(IntentFactory.EXTRA_IMAGE_DATA_SRC, picture.getAbsolutePath());
		intent.putExtra(IntentFactory.EXTRA_EX_DATA1, toId);
		intent.putExtra(IntentFactory.EXTRA_EX_DATA2, usedFor);
		parentActivity.startActivity(intent);
	}

	/** The picture folder (made if missing), or null */
	private File picDir()
	{
		String dir = SendImageHelper.getSendPicSavedDir(parentActivity);
		if(dir == null)
			return null;
		File f = new File(dir);
		if(!f.exists() && !f.mkdirs())
			return null;
		return f;
	}
}
