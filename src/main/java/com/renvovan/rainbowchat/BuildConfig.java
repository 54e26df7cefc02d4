package com.renvovan.rainbowchat;

public final class BuildConfig {
	public static final boolean DEBUG = Boolean.parseBoolean("true");
	public static final String APPLICATION_ID = "com.zero.chat";
	public static final String BUILD_TYPE = "debug";
	public static final String VERSION_NAME = "8.2b0709r3p-tcp";
	public static final int VERSION_CODE = 427;
	public static final String BACKEND_HOST = "192.168.3.220";
	public static final int IM_PORT = 19903;
	public static final int HTTP_PORT = 18081;
	public static final boolean USE_ZEROCHAT_DOMAINS = true;
}
