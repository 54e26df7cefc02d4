/* Stand-in for the com.eva utility library's ToolKits: written from the app's calls. */
package com.eva.android;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.text.MessageFormat;
import java.util.regex.Pattern;

/**
 * Assorted helpers: i18n formatting, input method, clipboard, MD5, video frame, gallery saving.
 */
public class ToolKits
{
	private static final String TAG = "ToolKits";

	private static final Pattern EMAIL = Pattern.compile("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$");

	/**
	 * The string resource formatted with MessageFormat and the given arguments.
	 */
	public static String i18n(Context context, int resId, Object... args)
	{
		return MessageFormat.format(context.getString(resId), args);
	}

	public static String getAppName(Context context)
	{
		return String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
	}

	/**
	 * Text for an unread badge: "" when there is nothing to show, "99+" above 99.
	 */
	public static String getBadgeViewString(int count)
	{
		if(count <= 0)
			return "";
		return count > 99 ? "99+" : String.valueOf(count);
	}

	public static boolean isEmail(String s)
	{
		return s != null && EMAIL.matcher(s.trim()).matches();
	}

	/**
	 * Hides the soft keyboard; view may be null (the focused view or the window is used).
	 */
	public static void hideInputMethod(Activity activity, View view)
	{
		if(activity == null)
			return;
		View v = view != null ? view : activity.getCurrentFocus();
		if(v == null && activity.getWindow() != null)
			v = activity.getWindow().getDecorView();
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		if(imm != null && v != null)
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
	}

	public static void showInputMethod(Activity activity, View view)
	{
		if(activity == null || view == null)
			return;
		view.requestFocus();
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		if(imm != null)
			imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
	}

	public static void copyTextToClipborad(Context context, String text)
	{
		ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		if(cm != null)
			cm.setPrimaryClip(ClipData.newPlainText("text", text));
	}

	/**
	 * Lower-case hex MD5 of the file's content, read in a stream.
	 */
	public static String getFileMD5(String filePath) throws Exception
	{
		MessageDigest md = MessageDigest.getInstance("MD5");
		InputStream in = new FileInputStream(new File(filePath));
		try
		{
			byte[] buf = new byte[8192];
			int n;
			while((n = in.read(buf)) > 0)
				md.update(buf, 0, n);
		}
		finally
		{
			in.close();
		}
		return toHex(md.digest());
	}

	private static String toHex(byte[] bytes)
	{
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for(byte b : bytes)
			sb.append(String.format("%02x", b & 0xff));
		return sb.toString();
	}

	/**
	 * The first frame of a local video, or null when it cannot be read.
	 */
	public static Bitmap getFirstFrameForVideo(String videoPath)
	{
		MediaMetadataRetriever mmr = new MediaMetadataRetriever();
		try
		{
			mmr.setDataSource(videoPath);
			return mmr.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
		}
		catch (Exception e)
		{
			Log.w(TAG, e);
			return null;
		}
		finally
		{
			try
			{
				mmr.release();
			}
			catch (Exception e)
			{
				Log.w(TAG, e);
			}
		}
	}

	/**
	 * Saves the bitmap as a JPEG into the system gallery (MediaStore). Returns true on success.
	 */
	public static boolean saveBmp2Gallery(Context context, Bitmap bmp)
	{
		if(context == null || bmp == null)
			return false;
		try
		{
			ContentValues values = new ContentValues();
			values.put(MediaStore.Images.Media.DISPLAY_NAME, "IMG_" + System.currentTimeMillis() + ".jpg");
			values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
			Uri uri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
			if(uri == null)
				return false;
			OutputStream out = context.getContentResolver().openOutputStream(uri);
			if(out == null)
				return false;
			try
			{
				return bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
			}
			finally
			{
				out.close();
			}
		}
		catch (Exception e)
		{
			Log.w(TAG, e);
			return false;
		}
	}
}
