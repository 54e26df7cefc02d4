/* Stand-in for the LFilePicker library's LFilePicker: written from the app's calls. */
package com.leon.lfilepickerlibrary;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts LFilePickerActivity for a result: RESULT_OK with the chosen file's path in the
 * string-list extra "paths".
 */
public class LFilePicker
{
	static final String EXTRA_START_DIR = "startDir";
	/** The result extra: ArrayList&lt;String&gt; of the chosen paths. */
	public static final String RESULT_PATHS = "paths";

	private Activity activity;
	private int requestCode;
	private String defaultDir;

	public LFilePicker withActivity(Activity activity)
	{
		this.activity = activity;
		return this;
	}

	public LFilePicker withRequestCode(int requestCode)
	{
		this.requestCode = requestCode;
		return this;
	}

	/**
	 * Accepted for the callers; this stand-in picks one file per start (the app asks for false).
	 */
	public LFilePicker withMutilyMode(boolean mutilyMode)
	{
		return this;
	}

	/**
	 * The folder the list opens in.
	 */
	public LFilePicker withMyDefualtDir(String dir)
	{
		this.defaultDir = dir;
		return this;
	}

	public void start()
	{
		Intent intent = new Intent(activity, LFilePickerActivity.class);
		intent.putExtra(EXTRA_START_DIR, defaultDir);
		activity.startActivityForResult(intent, requestCode);
	}
}
