/*
 * Supplies the entries of the single-chat "more" panel as grid items. The click handling is left
 * to whatever createChatFunctionsAction returns for each action ID. Each entry pairs that action
 * with a Chinese label and a selector drawable loaded through parentActivity's resources. Nine
 * action IDs are defined and all nine are added, but the list order is not the ID order, so
 * handlers must match on the ID carried by the action, not on the grid position. The class is
 * abstract, so only a concrete subclass can be created, given the activity and the bottom
 * FrameLayout that go to the parent constructor.
 */
package com.renvovan.rainbowchat.logic.chat_friend.impl;

import android.app.Activity;
import android.widget.FrameLayout;

import com.eva.android.widget.SimpleGridView;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.logic.chat_root.impl.AbstractMoreUIWrapper;

import java.util.ArrayList;

/**
 * 单聊“更多”功能UI包装器。
 *
 */
public abstract class MoreUIWrapperX extends AbstractMoreUIWrapper
{
	/** 点击了“图片”功能按钮时的位置ID */
	public static final int MORE_ACTION_ID_IMAGE = 1;
	/** 点击了“拍照”功能按钮时的位置ID */
	public static final int MORE_ACTION_ID_PHOTO = 2;
	/** 点击了“语音聊天”功能按钮时的位置ID */
	public static final int MORE_ACTION_ID_REALTIME_VOICE_CHAT = 3;
	/** 点击了“视频聊天”功能按钮时的位置ID */
	public static final int MORE_ACTION_ID_REALTIME_VIDEO_CHAT = 4;
	/** 点击了“发送礼物”功能按钮时的位置ID */
	public static final int MORE_ACTION_ID_GIFT = 5;
	/** 点击了“文件”功能按钮时的位置ID */
	public static final int MORE_ACTION_ID_FILE = 6;
	/** 点击了“短视频”功能按钮时的位置ID */
	public static final int MORE_ACTION_ID_SHORTVIDEO = 7;
	/** 点击了“名片”功能按钮时的位置ID */
	public static final int MORE_ACTION_ID_CONTACT = 8;
	/** 点击了“位置”功能按钮时的位置ID */
	public static final int MORE_ACTION_ID_LOCATION = 9;

	/**
	 * 构造函数。
	 *
	 * @param context
	 * @param layoutbottomContent
	 */
	public MoreUIWrapperX(Activity context, FrameLayout layoutbottomContent)
	{
		// Both arguments are passed straight to the parent constructor, with no further setup
		// here.
		super(context, layoutbottomContent);
	}

	/**
	 * 为“更多”功能生成可用的列表项预置数据.
	 *
	 * @return 功能列表项数据
	 */
	@Override
	protected ArrayList<SimpleGridView.DefaultElementDTO> createChatFunctionsData()
	{
		// Entries are added in display order: photo, camera, voice chat, video chat, file, short
		// video, contact card, location, and gift last.
		ArrayList<SimpleGridView.DefaultElementDTO> chatFuntionsData = new ArrayList<SimpleGridView.DefaultElementDTO>();
		chatFuntionsData.add(new SimpleGridView.DefaultElementDTO(createChatFunctionsAction(parentActivity, MORE_ACTION_ID_IMAGE), "照片", parentActivity.getResources().getDrawable(R.drawable.chat_plus_func_image_selector)));
		chatFuntionsData.add(new SimpleGridView.DefaultElementDTO(createChatFunctionsAction(parentActivity, MORE_ACTION_ID_PHOTO), "拍照", parentActivity.getResources().getDrawable(R.drawable.chat_plus_func_photo_selector)));

		chatFuntionsData.add(new SimpleGridView.DefaultElementDTO(createChatFunctionsAction(parentActivity, MORE_ACTION_ID_REALTIME_VOICE_CHAT), "语音聊天", parentActivity.getResources().getDrawable(R.drawable.chat_plus_func_audio_selector)));
		chatFuntionsData.add(new SimpleGridView.DefaultElementDTO(createChatFunctionsAction(parentActivity, MORE_ACTION_ID_REALTIME_VIDEO_CHAT), "视频聊天", parentActivity.getResources().getDrawable(R.drawable.chat_plus_func_video_selector)));

		// ID 6 is added before ID 5; for example, the file entry is the fifth grid cell but
		// carries MORE_ACTION_ID_FILE, which is 6.
		chatFuntionsData.add(new SimpleGridView.DefaultElementDTO(createChatFunctionsAction(parentActivity, MORE_ACTION_ID_FILE), "大文件", parentActivity.getResources().getDrawable(R.drawable.chat_plus_func_file_selector)));
		chatFuntionsData.add(new SimpleGridView.DefaultElementDTO(createChatFunctionsAction(parentActivity, MORE_ACTION_ID_SHORTVIDEO), "短视频", parentActivity.getResources().getDrawable(R.drawable.chat_plus_func_shortvideo_selector)));

		// Contact card (8) and location (9) follow in ID order, taking the seventh and eighth
		// cells.
		chatFuntionsData.add(new SimpleGridView.DefaultElementDTO(createChatFunctionsAction(parentActivity, MORE_ACTION_ID_CONTACT), "名片", parentActivity.getResources().getDrawable(R.drawable.chat_plus_func_contact_selector)));
		chatFuntionsData.add(new SimpleGridView.DefaultElementDTO(createChatFunctionsAction(parentActivity, MORE_ACTION_ID_LOCATION), "位置", parentActivity.getResources().getDrawable(R.drawable.chat_plus_func_location_selector)));

		// The gift entry, ID 5, is appended last and so fills the ninth cell.
		chatFuntionsData.add(new SimpleGridView.DefaultElementDTO(createChatFunctionsAction(parentActivity, MORE_ACTION_ID_GIFT), "发送礼物", parentActivity.getResources().getDrawable(R.drawable.chat_plus_func_gift_selector)));

		return chatFuntionsData;
	}
}
