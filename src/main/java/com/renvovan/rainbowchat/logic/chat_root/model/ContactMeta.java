/*
 * Holds the uid and nickname of a shared contact card. MessageExt stores it as Gson JSON in the
 * text of a type 7 message, and Message.getTextObject parses it back through fromJSON.
 */
package com.renvovan.rainbowchat.logic.chat_root.model;

import com.google.gson.Gson;

import java.io.Serializable;

/**
 * 名片分享消息元数据内容封装。
 * 
 */
public class ContactMeta implements Serializable
{
	// 信息分享的用户uid
	private String uid = null;
	// 信息分享的用户昵称
	private String nickName = null;

	/**
	 * 构造函数。
	 * 
	 * @param uid
	 * @param nickName
	 */
	public ContactMeta(String uid, String nickName)
	{
		this.uid = uid;
		this.nickName = nickName;
	}

	public void setUid(String uid)
	{
		this.uid = uid;
	}

	public void setNickName(String nickName)
	{
		this.nickName = nickName;
	}

	public String getUid()
	{
		return uid;
	}

	public String getNickName()
	{
		return nickName;
	}

	/**
	 * 从json字符串还原为本对象实例。
	 * 
	 * @param jsonOfContactMeta
	 * @return
	 */
	public static ContactMeta fromJSON(String jsonOfContactMeta)
	{
		// Each call builds a new Gson. A null or empty string gives null instead of an object, and
		// malformed JSON throws.
		return new Gson().fromJson(jsonOfContactMeta, ContactMeta.class);
	}
}
