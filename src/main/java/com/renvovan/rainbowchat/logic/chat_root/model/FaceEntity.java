package com.renvovan.rainbowchat.logic.chat_root.model;

import android.graphics.drawable.Drawable;

/**
 * One emoji of the face board: its text form in messages (e.g. "[/smile]") and its image.
 */
public class FaceEntity
{
	/** The text that stands for the emoji in a message, "[/name]". */
	private String desc = null;
	private Drawable image = null;

	public FaceEntity(String desc, Drawable image)
	{
		this.desc = desc;
		this.image = image;
	}

	public String getDesc()
	{
		return desc;
	}

	public Drawable getImage()
	{
		return image;
	}
}
