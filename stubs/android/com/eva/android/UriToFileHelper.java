/* Stand-in for the com.eva utility library's UriToFileHelper: written from the app's calls. */
package com.eva.android;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Log;

import java.io.File;

/**
 * Resolves a Uri to a local File.
 */
public class UriToFileHelper
{
	private static final String TAG = "UriToFileHelper";

	/**
	 * A file Uri gives its path; a content Uri gives the file it names when readable, else a copy
	 * of its content in the app's cache folder. Null when nothing can be read.
	 */
	public static File uri2File(Context context, Uri uri)
	{
		if(uri == null)
			return null;
		if(uri.getScheme() == null || ContentResolver.SCHEME_FILE.equals(uri.getScheme()))
			return uri.getPath() == null ? null : new File(uri.getPath());
		if(!ContentResolver.SCHEME_CONTENT.equals(uri.getScheme()) || context == null)
			return null;

		String dataPath = null;
		String displayName = null;
		Cursor c = null;
		try
		{
			c = context.getContentResolver().query(uri, null, null, null, null);
			if(c != null && c.moveToFirst())
			{
				int i = c.getColumnIndex(MediaStore.MediaColumns.DATA);
				if(i >= 0)
					dataPath = c.getString(i);
				i = c.getColumnIndex(OpenableColumns.DISPLAY_NAME);
				if(i >= 0)
					displayName = c.getString(i);
			}
		}
		catch (Exception e)
		{
			Log.w(TAG, e);
		}
		finally
		{
			if(c != null)
				c.close();
		}

		if(dataPath != null)
		{
			File f = new File(dataPath);
			if(f.canRead() && f.canWrite())
				return f;
		}

		// No usable path: copy the content into the cache folder
		String name = displayName != null ? new File(displayName).getName() : ("uri_" + System.currentTimeMillis());
		File copy = new File(context.getCacheDir(), name);
		return FileHelperQ.copyFile(context, uri, copy) ? copy : null;
	}
}
