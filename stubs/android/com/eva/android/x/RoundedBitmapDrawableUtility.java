/* Stand-in for the com.eva utility library's RoundedBitmapDrawableUtility: written from the app's calls. */
package com.eva.android.x;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

/**
 * Shows a bitmap (or drawable resource) with rounded corners and an optional border.
 */
public class RoundedBitmapDrawableUtility
{
	/**
	 * @param radiusPx corner radius in px
	 * @param borderWidth border width in px (&lt;= 0: none)
	 * @param borderColorResId border colour resource (-1: none)
	 */
	public static void toRound(Context context, int drawableResId, ImageView view, int radiusPx, int borderWidth, int borderColorResId)
	{
		Drawable d = ContextCompat.getDrawable(context, drawableResId);
		if (d == null)
			return;
		int w = d.getIntrinsicWidth() > 0 ? d.getIntrinsicWidth() : 1;
		int h = d.getIntrinsicHeight() > 0 ? d.getIntrinsicHeight() : 1;
		Bitmap bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(bm);
		d.setBounds(0, 0, w, h);
		d.draw(c);
		toRound(context, bm, view, radiusPx, borderWidth, borderColorResId);
	}

	public static void toRound(Context context, Bitmap bitmap, ImageView view, int radiusPx, int borderWidth, int borderColorResId)
	{
		if (bitmap == null || view == null)
			return;
		int w = bitmap.getWidth(), h = bitmap.getHeight();
		Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(out);
		RectF rect = new RectF(0, 0, w, h);

		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
		canvas.drawRoundRect(rect, radiusPx, radiusPx, paint);

		if (borderWidth > 0 && borderColorResId != -1)
		{
			Paint border = new Paint(Paint.ANTI_ALIAS_FLAG);
			border.setStyle(Paint.Style.STROKE);
			border.setStrokeWidth(borderWidth);
			border.setColor(ContextCompat.getColor(context, borderColorResId));
			float half = borderWidth / 2f;
			canvas.drawRoundRect(new RectF(half, half, w - half, h - half), radiusPx, radiusPx, border);
		}
		view.setImageBitmap(out);
	}
}
