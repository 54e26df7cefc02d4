/*
 * Builds the six entries of the group chat's plus panel: photos, camera, files, short video,
 * contact card and location. Each entry is tied to one of the ids below through
 * createChatFunctionsAction, with a label and a selector drawable. What a tap does is left to the
 * subclass's fireChatFunctionsAction, which GroupChattingActivity fills with a switch on these
 * ids.
 */
package com.renvovan.rainbowchat.logic.chat_group.impl;

import android.app.Activity;
import android.widget.FrameLayout;

import com.eva.android.widget.SimpleGridView;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.logic.chat_root.impl.AbstractMoreUIWrapper;

import java.util.ArrayList;

/**
 * 群聊“更多”功能UI包装器（无实时音视频和礼物）。
 */
public abstract class GMoreUIWrapperX extends AbstractMoreUIWrapper
{
	/** 点击了“图片”功能按钮时的位置ID */
	public static final int MORE_ACTION_ID_IMAGE = 1;
	/** 点击了“拍照”功能按钮时的位置ID */
	public static final int MORE_ACTION_ID_PHOTO = 2;
	/** 点击了“文件”功能按钮时的位置ID */
	public static final int MORE_ACTION_ID_FILE = 3;
	/** 点击了“短视频”功能按钮时的位置ID */
	public static final int MORE_ACTION_ID_SHORTVIDEO = 4;
	/** 点击了“名片”功能按钮时的位置ID */
	public static final int MORE_ACTION_ID_CONTACT = 5;
	/** 点击了“位置”功能按钮时的位置ID */
	public static final int MORE_ACTION_ID_LOCATION = 6;

	public GMoreUIWrapperX(Activity context, FrameLayout layoutbottomContent)
	{
		super(context, layoutbottomContent);
	}

	@Override
	protected ArrayList<SimpleGridView.DefaultElementDTO> createChatFunctionsData()
	{
		ArrayList<SimpleGridView.DefaultElementDTO> chatFuntionsData = new ArrayList<SimpleGridView.DefaultElementDTO>();
		// The order of the add calls sets the panel order; each entry carries its id, so
		// reordering entries needs no change in the switch that handles the ids, while a new id
		// needs a new case there.
		chatFuntionsData.add(new SimpleGridView.DefaultElementDTO(createChatFunctionsAction(parentActivity, MORE_ACTION_ID_IMAGE), "照片", parentActivity.getResources().getDrawable(R.drawable.chat_plus_func_image_selector)));
		chatFuntionsData.add(new SimpleGridView.DefaultElementDTO(createChatFunctionsAction(parentActivity, MORE_ACTION_ID_PHOTO), "拍照", parentActivity.getResources().getDrawable(R.drawable.chat_plus_func_photo_selector)));
		chatFuntionsData.add(new SimpleGridView.DefaultElementDTO(createChatFunctionsAction(parentActivity, MORE_ACTION_ID_FILE), "大文件", parentActivity.getResources().getDrawable(R.drawable.chat_plus_func_file_selector)));
		chatFuntionsData.add(new SimpleGridView.DefaultElementDTO(createChatFunctionsAction(parentActivity, MORE_ACTION_ID_SHORTVIDEO), "短视频", parentActivity.getResources().getDrawable(R.drawable.chat_plus_func_shortvideo_selector)));
		chatFuntionsData.add(new SimpleGridView.DefaultElementDTO(createChatFunctionsAction(parentActivity, MORE_ACTION_ID_CONTACT), "名片", parentActivity.getResources().getDrawable(R.drawable.chat_plus_func_contact_selector)));
		chatFuntionsData.add(new SimpleGridView.DefaultElementDTO(createChatFunctionsAction(parentActivity, MORE_ACTION_ID_LOCATION), "位置", parentActivity.getResources().getDrawable(R.drawable.chat_plus_func_location_selector)));
		return chatFuntionsData;
	}
}
