package com.renvovan.rainbowchat;

import android.content.Context;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

/**
 * 系统配置。
 * <p>
 * The one server setting: the Java system property {@link #SERVER_PROPERTY} (for example
 * {@code http://127.0.0.1:18081}) is the root of every backend address the app uses: REST calls,
 * file up- and downloads and the IM WebSocket ({@code ws://.../im}).
 */
public class SystemConfig
{
	public static final String SERVER_PROPERTY = "rainbowchat.server";

	private static String serverRoot = null;

	/** Reads the settings at the app's start. */
	public static void initialize(Context context)
	{
		serverRoot = System.getProperty(SERVER_PROPERTY, "http://127.0.0.1:" + BuildConfig.HTTP_PORT);
	}

	/** The backend's root, without a trailing slash, e.g. "http://127.0.0.1:18081". */
	public static String getServerRoot()
	{
		if(serverRoot == null)
			initialize(null);
		return serverRoot;
	}

	/** The IM WebSocket address made from the server root: "ws://host:port/im". */
	public static String getImServerURL()
	{
		return getServerRoot().replaceFirst("^http", "ws") + "/im";
	}

	/** The world channel entry is offered: its state, as the Messages tab observes it. */
	private static final MutableLiveData<Boolean> channelEnabled = new MutableLiveData<>(true);

	/** Whether the world channel (BBS) entry is enabled. */
	public static LiveData<Boolean> channelEnabled()
	{
		return channelEnabled;
	}
}
