package com.renvovan.rainbowchat.logic.more.avatar;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;
import android.view.View;

import com.eva.android.BitmapHelper;
import com.eva.android.PictureHelper;
import com.eva.android.widget.WidgetUtils;
import com.eva.epc.common.file.FileHelper;
import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.http.logic.dto.RosterElementEntity;
import com.renvovan.rainbowchat.logic.more.UserActivity;
import com.renvovan.rainbowchat.network.http.HttpRestHelper;

import java.io.File;
import java.io.InputStream;

/**
 * Changes the local user's avatar: the "change avatar" button in the parent view picks a picture
 * from the gallery (the camera is not offered), which is scaled down whole (never cropped),
 * uploaded, kept as the cached avatar and shown.
 */
public class ProfileAvatarChangeWrapper
{
	private final static String TAG = ProfileAvatarChangeWrapper.class.getSimpleName();

	/** Request code of the gallery pick; the parent activity hands its results to onParantActivityResult. */
	public final static int REQUEST_CODE_FOR_CHOOSE_AVATAR = 1101;

	/** The longer side of the uploaded avatar at most, in px. */
	private final static int AVATAR_MAX_SIDE = 640;

	private Activity parentActivity = null;

	public ProfileAvatarChangeWrapper(Activity parentActivity, View parentView)
	{
		this.parentActivity = parentActivity;

		View changeBtn = (parentView == null ? null : parentView.findViewById(R.id.user_info_avatar_changeBtn));
		if(changeBtn != null)
			changeBtn.setOnClickListener((v) -> PictureHelper.choosePhoto3(parentActivity, REQUEST_CODE_FOR_CHOOSE_AVATAR));
	}

	/**
	 * To be called from the parent activity's onActivityResult; results of other requests are
	 * ignored.
	 */
	public void onParantActivityResult(int requestCode, int resultCode, Intent data)
	{
		if(requestCode != REQUEST_CODE_FOR_CHOOSE_AVATAR || resultCode != Activity.RESULT_OK
				|| data == null || data.getData() == null)
			return;

		final RosterElementEntity u = MyApplication.getInstance(parentActivity).getIMClientManager().getLocalUserInfo();
		final String dir = AvatarHelper.getUserAvatarSavedDirHasSlash(parentActivity);
		if(u == null || dir == null)
			return;

		// Saved under a name that is no uid's, so it is no cached avatar until the upload succeeds.
		final File tempFile = new File(dir + "temp_" + System.currentTimeMillis() + ".jpg");
		Bitmap bm = loadScaledBitmap(data.getData());
		String md5 = null;
		if(bm != null && BitmapHelper.saveBitmapToFile(bm, 90, tempFile))
		{
			try
			{
				md5 = FileHelper.getFileMD5(FileHelper.readFileWithBytes(tempFile));
			}
			catch (Exception e)
			{
				Log.w(TAG, e);
			}
		}
		if(md5 == null)
		{
			if(bm != null)
				bm.recycle();
			tempFile.delete();
			WidgetUtils.showToast(parentActivity, parentActivity.getString(R.string.user_info_avatar_invalid_image), WidgetUtils.ToastType.WARN);
			return;
		}

		final String avatarMd5 = md5;
		new AvatarHelper.AvatarUploadAsync(parentActivity)
		{
			@Override
			protected void afterSucess(Bitmap bmForAvatarWillsave)
			{
				// The server names the avatar after the MD5 of its content: the upload becomes the
				// cached copy under the same name and the older copies go.
				String cachedName = AvatarHelper.getUserCachedAvatarFileName(u.getUser_uid(), avatarMd5);
				tempFile.renameTo(new File(dir + cachedName));
				AvatarHelper.deleteUserAvatar(parentActivity, u.getUser_uid(), cachedName);
				u.setUserAvatarFileName(avatarMd5 + ".jpg");

				if(parentActivity instanceof UserActivity)
					((UserActivity) parentActivity).loadAvatar();
				WidgetUtils.showToast(parentActivity, parentActivity.getString(R.string.user_info_avatar_upload_success), WidgetUtils.ToastType.OK);
			}

			@Override
			protected void afterFaild()
			{
				tempFile.delete();
				WidgetUtils.showToast(parentActivity, parentActivity.getString(R.string.user_info_avatar_upload_failure), WidgetUtils.ToastType.ERROR);
			}
		}.execute(tempFile.getAbsolutePath(), u.getUser_uid(), HttpRestHelper.getUserAvatarUploadURL(), u.getUser_uid(), bm);
	}

	/**
	 * The picture, sampled and then scaled down so its longer side is at most AVATAR_MAX_SIDE;
	 * null when it cannot be read.
	 */
	private Bitmap loadScaledBitmap(Uri uri)
	{
		try
		{
			BitmapFactory.Options bounds = new BitmapFactory.Options();
			bounds.inJustDecodeBounds = true;
			decode(uri, bounds);

			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inSampleSize = 1;
			while(bounds.outWidth / (opts.inSampleSize * 2) >= AVATAR_MAX_SIDE
					|| bounds.outHeight / (opts.inSampleSize * 2) >= AVATAR_MAX_SIDE)
				opts.inSampleSize *= 2;
			Bitmap bm = decode(uri, opts);
			if(bm == null)
				return null;

			int longer = Math.max(bm.getWidth(), bm.getHeight());
			if(longer > AVATAR_MAX_SIDE)
				bm = BitmapHelper.decreaseBitmapSize(bm, AVATAR_MAX_SIDE / (float) longer, true);
			return bm;
		}
		catch (Exception e)
		{
			Log.w(TAG, e);
			return null;
		}
	}

	private Bitmap decode(Uri uri, BitmapFactory.Options opts) throws Exception
	{
		InputStream in = parentActivity.getContentResolver().openInputStream(uri);
		if(in == null)
			return null;
		try
		{
			return BitmapFactory.decodeStream(in, null, opts);
		}
		finally
		{
			in.close();
		}
	}
}
