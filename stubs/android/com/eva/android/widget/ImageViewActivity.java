/* Stand-in for the com.eva utility library's ImageViewActivity: written from the app's calls. */
package com.eva.android.widget;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.eva.android.IntentFactory;
import com.eva.android.ToolKits;
import com.renvovan.rainbowchat.R;

import java.io.InputStream;

/**
 * Picture viewer built in code. The intent (see com.eva.android.IntentFactory's EXTRA_* keys)
 * gives a local file path (type 0), a content Uri string (type 1) or a URL (type 2, downloaded
 * into the given folder). The title bar holds a function bar (hidden) with button 1, whose click
 * runs fireOpr(); the bottom button saves the picture to the gallery.
 */
public class ImageViewActivity extends ActivityRoot
{
	private static final String TAG = "ImageViewActivity";
	private static final int MAX_SIDE = 2048;

	/** 0 = file path, 1 = content Uri string, 2 = URL. */
	protected int mImageDataType = 0;
	protected String mImageDataSrc = null;
	/** The loaded picture, null until (or unless) it loads. */
	protected Bitmap mBmOriginalForView = null;
	protected String mExData1 = null;
	protected String mExData2 = null;
	protected View mBtnSavePicToGalery = null;

	private String imageSaveDir = null;
	private ImageView imageView = null;
	private ProgressBar progressBar = null;
	private LinearLayout functionBarLayout = null;
	private Button functionButton1 = null;

	@Override
	protected void initDataFromIntent()
	{
		Intent i = getIntent();
		if (i == null)
			return;
		mImageDataType = i.getIntExtra(IntentFactory.EXTRA_IMAGE_DATA_TYPE, 0);
		mImageDataSrc = i.getStringExtra(IntentFactory.EXTRA_IMAGE_DATA_SRC);
		imageSaveDir = i.getStringExtra(IntentFactory.EXTRA_IMAGE_SAVE_DIR);
		mExData1 = i.getStringExtra(IntentFactory.EXTRA_EX_DATA1);
		mExData2 = i.getStringExtra(IntentFactory.EXTRA_EX_DATA2);
	}

	@Override
	protected void initViews(Bundle savedInstanceState)
	{
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);

		CustomeTitleBar titleBar = new CustomeTitleBar(this);
		titleBar.setId(View.generateViewId());
		root.addView(titleBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		functionBarLayout = new LinearLayout(this);
		functionBarLayout.setOrientation(LinearLayout.HORIZONTAL);
		functionBarLayout.setVisibility(View.GONE);
		functionButton1 = new Button(this);
		functionButton1.setVisibility(View.GONE);
		functionBarLayout.addView(functionButton1);
		ViewGroup rightLayout = titleBar.findViewById(R.id.widget_title_rightBtnLayout);
		rightLayout.addView(functionBarLayout);

		FrameLayout content = new FrameLayout(this);
		imageView = new ImageView(this);
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		content.addView(imageView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		progressBar = new ProgressBar(this);
		progressBar.setVisibility(View.GONE);
		content.addView(progressBar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		root.addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

		Button save = new Button(this);
		save.setText("Save");
		mBtnSavePicToGalery = save;
		root.addView(save, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		customeTitleBarResId = titleBar.getId();
		setContentView(root);

		loadImage();
	}

	@Override
	protected void initListeners()
	{
		functionButton1.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				fireOpr();
			}
		});
		mBtnSavePicToGalery.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				boolean ok = mBmOriginalForView != null && ToolKits.saveBmp2Gallery(ImageViewActivity.this, mBmOriginalForView);
				WidgetUtils.showToast(ImageViewActivity.this, ok ? "Saved" : "Save failed"
						, ok ? WidgetUtils.ToastType.OK : WidgetUtils.ToastType.WARN);
			}
		});
	}

	/** Button 1 of the function bar; subclasses act on the picture. */
	protected void fireOpr()
	{
	}

	public View getFunctionBarLayout()
	{
		return functionBarLayout;
	}

	public Button getFunctionButton1()
	{
		return functionButton1;
	}

	private void loadImage()
	{
		if (mImageDataSrc == null)
			return;
		if (mImageDataType == 2)
		{
			String dir = imageSaveDir == null ? getCacheDir().getAbsolutePath() : imageSaveDir;
			if (!dir.endsWith("/"))
				dir = dir + "/";
			// A download servlet URL names its file in the query (file_name=...), not in the path
			Uri src = Uri.parse(mImageDataSrc);
			String name = src.getQueryParameter("file_name") != null ? src.getQueryParameter("file_name") : src.getLastPathSegment();
			if (name == null || name.isEmpty())
				name = String.valueOf(mImageDataSrc.hashCode());
			progressBar.setVisibility(View.VISIBLE);
			Bitmap bm = new AsyncBitmapLoader(dir).loadBitmap(imageView, mImageDataSrc, name, new AsyncBitmapLoader.ImageCallBack()
			{
				@Override
				public void imageLoad(ImageView iv, Bitmap bitmap)
				{
					progressBar.setVisibility(View.GONE);
					showBitmap(bitmap);
				}

				@Override
				public void imageLoadFaild(ImageView iv)
				{
					progressBar.setVisibility(View.GONE);
				}
			}, MAX_SIDE, MAX_SIDE);
			if (bm != null)
			{
				progressBar.setVisibility(View.GONE);
				showBitmap(bm);
			}
		}
		else
			showBitmap(decodeLocal());
	}

	private void showBitmap(Bitmap bm)
	{
		mBmOriginalForView = bm;
		if (bm != null)
			imageView.setImageBitmap(bm);
	}

	/** Decodes a path (type 0) or content Uri (type 1), scaled down to at most MAX_SIDE. */
	private Bitmap decodeLocal()
	{
		try
		{
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			decode(opts);
			int sample = 1;
			while (opts.outWidth / sample > MAX_SIDE || opts.outHeight / sample > MAX_SIDE)
				sample *= 2;
			opts = new BitmapFactory.Options();
			opts.inSampleSize = sample;
			return decode(opts);
		}
		catch (Throwable e)
		{
			Log.w(TAG, "cannot load " + mImageDataSrc, e);
			return null;
		}
	}

	private Bitmap decode(BitmapFactory.Options opts) throws Exception
	{
		if (mImageDataType == 1)
		{
			InputStream in = getContentResolver().openInputStream(Uri.parse(mImageDataSrc));
			if (in == null)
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
		return BitmapFactory.decodeFile(mImageDataSrc, opts);
	}
}
