/*
 * Holds a shared location's title, content text, coordinates and preview image file name.
 * MessageExt stores it as Gson JSON in the text of a type 8 message. getTextObject and the preview
 * builder parse it back, and the preview appends the title only when it is not blank.
 */
package com.renvovan.rainbowchat.logic.chat_root.model;

import com.google.gson.Gson;

import java.io.Serializable;

/**
 * 位置分享消息元数据内容封装。
 * 
 */
public class LocationMeta implements Serializable
{
	private String locationTitle = null;
	private String locationContent = null;
	/**
	 * The coordinates are primitive doubles, so when they are unset or absent from the JSON they
	 * read as 0.0. A missing location cannot be told apart from 0,0.
	 */
	private double latitude;
	private double longitude;
	// 位置预览图的文件名
	private String prewviewImgFileName = null;

	/**
	 * 构造函数。
	 */
	public LocationMeta()
	{
	}

	public void setLocationTitle(String locationTitle)
	{
		this.locationTitle = locationTitle;
	}

	public void setLocationContent(String locationContent)
	{
		this.locationContent = locationContent;
	}

	public void setLatitude(double latitude)
	{
		this.latitude = latitude;
	}

	public void setLongitude(double longitude)
	{
		this.longitude = longitude;
	}

	public String getLocationTitle()
	{
		return locationTitle;
	}

	public String getLocationContent()
	{
		return locationContent;
	}

	public double getLatitude()
	{
		return latitude;
	}

	public double getLongitude()
	{
		return longitude;
	}

	public void setPrewviewImgFileName(String prewviewImgFileName)
	{
		this.prewviewImgFileName = prewviewImgFileName;
	}

	public String getPrewviewImgFileName()
	{
		return prewviewImgFileName;
	}

	/**
	 * 从json字符串还原为本对象实例。
	 * 
	 * @param jsonOfLocationMeta
	 * @return
	 */
	public static LocationMeta fromJSON(String jsonOfLocationMeta)
	{
		return new Gson().fromJson(jsonOfLocationMeta, LocationMeta.class);
	}
}
