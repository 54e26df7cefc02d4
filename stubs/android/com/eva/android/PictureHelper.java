/* Stand-in for the com.eva utility library's PictureHelper: written from the app's calls. */
package com.eva.android;

import android.app.Activity;
import android.content.Intent;
import android.provider.MediaStore;

/**
 * Picture picking.
 */
public class PictureHelper
{
	/**
	 * Opens the gallery to pick one image; the result's getData() is its Uri. Falls back to
	 * GET_CONTENT when no gallery handles ACTION_PICK.
	 */
	public static void choosePhoto3(Activity activity, int requestCode)
	{
		Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
		if(intent.resolveActivity(activity.getPackageManager()) == null)
		{
			intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.addCategory(Intent.CATEGORY_OPENABLE);
			intent.setType("image/*");
		}
		activity.startActivityForResult(intent, requestCode);
	}
}
