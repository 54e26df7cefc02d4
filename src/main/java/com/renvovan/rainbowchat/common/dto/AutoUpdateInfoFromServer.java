package com.renvovan.rainbowchat.common.dto;

/**
 * The server's update offer (sent at login and on the version check).
 */
public class AutoUpdateInfoFromServer
{
	/** true when the server has a client newer than the one that asked */
	private boolean needUpdate = false;
	private int latestClientAPKVercionCode = 0;
	/** Bytes */
	private long latestClientAPKFileSize = 0;
	private String latestClientAPKURL = null;

	public boolean isNeedUpdate()
	{
		return needUpdate;
	}

	public int getLatestClientAPKVercionCode()
	{
		return latestClientAPKVercionCode;
	}

	public long getLatestClientAPKFileSize()
	{
		return latestClientAPKFileSize;
	}

	public String getLatestClientAPKURL()
	{
		return latestClientAPKURL;
	}
}
