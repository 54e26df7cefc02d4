/* Stand-in for the com.eva utility library's BitmapHelper: written from the app's calls. */
package com.eva.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.Log;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Bitmap saving, scaling and sampling helpers.
 */
public class BitmapHelper
{
	private static final String TAG = "BitmapHelper";

	/**
	 * Writes the bitmap as a JPEG of the given quality (0-100) to the file. True on success.
	 */
	public static boolean saveBitmapToFile(Bitmap bm, int quality, File file)
	{
		if(bm == null || file == null)
			return false;
		try
		{
			File dir = file.getParentFile();
			if(dir != null && !dir.exists())
				dir.mkdirs();
			FileOutputStream out = new FileOutputStream(file);
			try
			{
				return bm.compress(Bitmap.CompressFormat.JPEG, quality, out);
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

	/**
	 * The drawable resource drawn into a new bitmap (null if the resource cannot be loaded).
	 */
	public static Bitmap drawableToBitmap(Context context, int drawableResId)
	{
		Drawable d = ContextCompat.getDrawable(context, drawableResId);
		if(d == null)
			return null;
		int w = Math.max(1, d.getIntrinsicWidth());
		int h = Math.max(1, d.getIntrinsicHeight());
		Bitmap bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bm);
		d.setBounds(0, 0, w, h);
		d.draw(canvas);
		return bm;
	}

	/**
	 * The bitmap scaled by the factor; the source is recycled when asked and a new one was made.
	 */
	public static Bitmap decreaseBitmapSize(Bitmap bm, float scale, boolean recycleSource)
	{
		if(bm == null)
			return null;
		int w = Math.max(1, Math.round(bm.getWidth() * scale));
		int h = Math.max(1, Math.round(bm.getHeight() * scale));
		Bitmap scaled = Bitmap.createScaledBitmap(bm, w, h, true);
		if(recycleSource && scaled != bm)
			bm.recycle();
		return scaled;
	}

	/**
	 * Options ready for decodeFile: inSampleSize chosen (a power of 2) so the decoded image is
	 * not smaller than reqWidth x reqHeight.
	 */
	public static BitmapFactory.Options computeSampleSize2(String path, int reqWidth, int reqHeight)
	{
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);

		int sample = 1;
		if(reqWidth > 0 && reqHeight > 0)
		{
			int w = opts.outWidth;
			int h = opts.outHeight;
			while(w / (sample * 2) >= reqWidth && h / (sample * 2) >= reqHeight)
				sample *= 2;
		}
		opts.inSampleSize = sample;
		opts.inJustDecodeBounds = false;
		return opts;
	}
}
