package com.renvovan.rainbowchat.logic.chat_root.model;

import com.google.gson.Gson;

/**
 * 文件（及短视频）消息的元信息，以JSON格式作为消息内容（消息类型5、6）。
 */
public class FileMeta
{
	/** 文件名 */
	private String fileName = null;
	/** 文件内容的MD5码 */
	private String fileMd5 = null;
	/** 文件大小（字节） */
	private long fileLength = 0;
	/** 文件在本地的全路径（发给对方时为null） */
	private String filePath = null;

	public FileMeta(String fileName, String fileMd5, long fileLength, String filePath)
	{
		this.fileName = fileName;
		this.fileMd5 = fileMd5;
		this.fileLength = fileLength;
		this.filePath = filePath;
	}

	public String getFileName()
	{
		return fileName;
	}

	public String getFileMd5()
	{
		return fileMd5;
	}

	public long getFileLength()
	{
		return fileLength;
	}

	public String getFilePath()
	{
		return filePath;
	}

	/**
	 * @return this object, so the call can be chained
	 */
	public FileMeta setFilePath(String filePath)
	{
		this.filePath = filePath;
		return this;
	}

	/**
	 * Null for null or empty input, and for content that is not valid JSON.
	 */
	public static FileMeta fromJSON(String json)
	{
		if(json == null || json.length() == 0)
			return null;
		try
		{
			return new Gson().fromJson(json, FileMeta.class);
		}
		catch (Exception e)
		{
			return null;
		}
	}
}
