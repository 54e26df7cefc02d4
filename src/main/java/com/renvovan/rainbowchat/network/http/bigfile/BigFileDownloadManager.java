package com.renvovan.rainbowchat.network.http.bigfile;

import android.content.Context;

/**
 * Holder for big-file downloads; the app only creates it (files are fetched from
 * ReceivedFileHelper.getBigFileDownloadURL, which resumes with skip_length).
 */
public class BigFileDownloadManager
{
	private Context context = null;

	public BigFileDownloadManager(Context context)
	{
		this.context = context;
	}
}
