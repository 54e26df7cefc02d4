/*
 * Captures device facts once at construction: maker, model, OS release and API level, screen size
 * in pixels and the default locale. It exposes them through read-only getters.
 */
package com.renvovan.rainbowchat.logic.chat_root.model;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;

import java.util.Locale;

/**
 * 客户端设备相关信息（登录时以JSON形式提交给服务端）。
 */
public class BusinessIntelligence
{
	/** 设备厂商 */
	private String deviceManufacturer = null;
	/** 设备型号 */
	private String deviceModel = null;
	/** 系统版本名 */
	private String osVersion = null;
	/** 系统API级别 */
	private int osSdkInt = 0;
	/** 屏幕宽（像素） */
	private int screenWidth = 0;
	/** 屏幕高（像素） */
	private int screenHeight = 0;
	/** 系统语言（如zh_CN） */
	private String language = null;

	public BusinessIntelligence(Context context)
	{
		this.deviceManufacturer = Build.MANUFACTURER;
		this.deviceModel = Build.MODEL;
		this.osVersion = Build.VERSION.RELEASE;
		this.osSdkInt = Build.VERSION.SDK_INT;
		// With a null context the screen size stays 0 by 0; the other fields need no context.
		if(context != null)
		{
			// The values are read once, so a later rotation or display change does not update
			// them.
			DisplayMetrics dm = context.getResources().getDisplayMetrics();
			this.screenWidth = dm.widthPixels;
			this.screenHeight = dm.heightPixels;
		}
		// Locale.toString joins language and country with an underscore, for example zh_CN, or
		// gives just the language when no country is set.
		this.language = Locale.getDefault().toString();
	}

	public String getDeviceManufacturer()
	{
		return deviceManufacturer;
	}

	public String getDeviceModel()
	{
		return deviceModel;
	}

	public String getOsVersion()
	{
		return osVersion;
	}

	public int getOsSdkInt()
	{
		return osSdkInt;
	}

	public int getScreenWidth()
	{
		return screenWidth;
	}

	public int getScreenHeight()
	{
		return screenHeight;
	}

	public String getLanguage()
	{
		return language;
	}
}
