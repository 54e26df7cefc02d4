/* Stand-in for the com.eva utility library's AutoUpdateDaemon: written from the app's calls. */
package com.eva.android;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.renvovan.rainbowchat.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the new APK into the app's cache folder (with a progress dialog) and then opens the
 * system installer on it.
 */
public class AutoUpdateDaemon
{
	private static final String TAG = "AutoUpdateDaemon";

	private final Activity activity;
	private final int versionCode;
	private final long fileSize;
	private final String url;

	/**
	 * @param fileSize the APK size in bytes, used for the progress when the server sends none
	 */
	public AutoUpdateDaemon(Activity activity, int versionCode, long fileSize, String url)
	{
		this.activity = activity;
		this.versionCode = versionCode;
		this.fileSize = fileSize;
		this.url = url;
	}

	/**
	 * Starts the download in the background. Throws when the update cannot even be started.
	 */
	public void doUpdate() throws Exception
	{
		if(activity == null)
			throw new IllegalStateException("No activity to update from");
		if(url == null || url.trim().length() == 0)
			throw new IllegalArgumentException("No APK URL");
		final URL apkUrl = new URL(url.trim());
		final File apkFile = new File(activity.getCacheDir(), "update_" + versionCode + ".apk");
		final Handler main = new Handler(Looper.getMainLooper());

		final ProgressDialog pd = new ProgressDialog(activity);
		pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		pd.setMessage(activity.getString(R.string.general_loading));
		pd.setMax(100);
		pd.setCancelable(false);
		pd.show();

		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				boolean ok = false;
				try
				{
					download(apkUrl, apkFile, pd, main);
					ok = true;
				}
				catch (Exception e)
				{
					Log.w(TAG, "APK download failed: " + e.getMessage(), e);
				}
				final boolean success = ok;
				main.post(new Runnable()
				{
					@Override
					public void run()
					{
						try
						{
							pd.dismiss();
						}
						catch (Exception e)
						{
							// the activity is gone: nothing to dismiss
						}
						if(success)
							install(apkFile);
						else
							Toast.makeText(activity, R.string.login_form_version_error, Toast.LENGTH_LONG).show();
					}
				});
			}
		}, "AutoUpdateDaemon").start();
	}

	private void download(URL apkUrl, File apkFile, final ProgressDialog pd, Handler main) throws Exception
	{
		HttpURLConnection conn = (HttpURLConnection) apkUrl.openConnection();
		try
		{
			if(conn.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new Exception("HTTP " + conn.getResponseCode());
			long total = conn.getContentLength() > 0 ? conn.getContentLength() : fileSize;
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(apkFile);
			try
			{
				byte[] buf = new byte[16384];
				long done = 0;
				int n;
				while((n = in.read(buf)) > 0)
				{
					out.write(buf, 0, n);
					done += n;
					if(total > 0)
					{
						final int percent = (int) Math.min(100, done * 100 / total);
						main.post(new Runnable()
						{
							@Override
							public void run()
							{
								pd.setProgress(percent);
							}
						});
					}
				}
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
	}

	/**
	 * Opens the installer: through a FileProvider "<package>.fileprovider" when the app declares
	 * one, else with a file Uri.
	 */
	private void install(File apkFile)
	{
		Uri uri;
		try
		{
			uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", apkFile);
		}
		catch (Exception e)
		{
			uri = Uri.fromFile(apkFile);
		}
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(uri, "application/vnd.android.package-archive");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
		try
		{
			activity.startActivity(intent);
		}
		catch (Exception e)
		{
			Log.w(TAG, "Installer could not be opened: " + e.getMessage(), e);
			Toast.makeText(activity, R.string.login_form_version_error, Toast.LENGTH_LONG).show();
		}
	}
}
