/* Stand-in for the com.eva utility library's AsyncBitmapLoader: written from the app's calls. */
package com.eva.android.widget;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Bitmap loader with a memory cache over a cache directory: loadBitmap returns the bitmap from
 * memory or from dir+localName at once; otherwise it returns null, downloads the URL into that
 * file in the background and reports through the callback on the UI thread.
 */
public class AsyncBitmapLoader
{
	private static final String TAG = "AsyncBitmapLoader";

	public interface ImageCallBack
	{
		void imageLoad(ImageView imageView, Bitmap bitmap);

		void imageLoadFaild(ImageView imageView);
	}

	private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(3);
	private static final LruCache<String, Bitmap> CACHE = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 16))
	{
		@Override
		protected int sizeOf(String key, Bitmap value)
		{
			return value.getByteCount();
		}
	};

	private final String dirHasSlash;
	private final Set<String> loading = new HashSet<String>();

	/** @param dirHasSlash cache directory ending with a slash */
	public AsyncBitmapLoader(String dirHasSlash)
	{
		this.dirHasSlash = dirHasSlash;
	}

	public Bitmap loadBitmap(ImageView imageView, String url, String localName, ImageCallBack callBack)
	{
		return loadBitmap(imageView, url, localName, callBack, -1, -1);
	}

	public Bitmap loadBitmap(final ImageView imageView, final String url, String localName, final ImageCallBack callBack
			, final int reqWidth, final int reqHeight)
	{
		if (localName == null || dirHasSlash == null)
		{
			postFail(imageView, callBack);
			return null;
		}
		final String path = dirHasSlash + localName;
		final String key = path + "#" + reqWidth + "x" + reqHeight;

		Bitmap bm = CACHE.get(key);
		if (bm != null && !bm.isRecycled())
			return bm;

		final File file = new File(path);
		if (file.exists() && file.length() > 0)
		{
			bm = decode(path, reqWidth, reqHeight);
			if (bm != null)
			{
				CACHE.put(key, bm);
				return bm;
			}
		}

		if (url == null)
		{
			postFail(imageView, callBack);
			return null;
		}

		synchronized (loading)
		{
			if (!loading.add(key))
				return null;
		}
		final Handler main = new Handler(Looper.getMainLooper());
		EXECUTOR.execute(new Runnable()
		{
			@Override
			public void run()
			{
				Bitmap result = null;
				try
				{
					if (download(url, file))
						result = decode(path, reqWidth, reqHeight);
				}
				catch (Exception e)
				{
					Log.w(TAG, "download failed: " + url, e);
				}
				final Bitmap loaded = result;
				main.post(new Runnable()
				{
					@Override
					public void run()
					{
						synchronized (loading)
						{
							loading.remove(key);
						}
						if (loaded != null)
						{
							CACHE.put(key, loaded);
							if (callBack != null)
								callBack.imageLoad(imageView, loaded);
						}
						else if (callBack != null)
							callBack.imageLoadFaild(imageView);
					}
				});
			}
		});
		return null;
	}

	private static void postFail(final ImageView imageView, final ImageCallBack callBack)
	{
		if (callBack == null)
			return;
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				callBack.imageLoadFaild(imageView);
			}
		});
	}

	private static boolean download(String url, File file) throws Exception
	{
		File parent = file.getParentFile();
		if (parent != null && !parent.exists())
			parent.mkdirs();
		File tmp = new File(file.getPath() + ".tmp");
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(15000);
		conn.setReadTimeout(30000);
		try
		{
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
				return false;
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(tmp);
			try
			{
				byte[] buf = new byte[8192];
				int n;
				while ((n = in.read(buf)) != -1)
					out.write(buf, 0, n);
			}
			finally
			{
				out.close();
				in.close();
			}
		}
		finally
		{
			conn.disconnect();
		}
		return tmp.length() > 0 && tmp.renameTo(file);
	}

	private static Bitmap decode(String path, int reqWidth, int reqHeight)
	{
		BitmapFactory.Options opts = new BitmapFactory.Options();
		if (reqWidth > 0 && reqHeight > 0)
		{
			opts.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, opts);
			int sample = 1;
			while (opts.outWidth / (sample * 2) >= reqWidth && opts.outHeight / (sample * 2) >= reqHeight)
				sample *= 2;
			opts.inJustDecodeBounds = false;
			opts.inSampleSize = sample;
		}
		return BitmapFactory.decodeFile(path, opts);
	}
}
