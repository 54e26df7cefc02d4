package com.renvovan.rainbowchat.logic.chat_root;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * The views of one row of the chat message list (kept as the row view's tag). Views that a
 * row's layout lacks stay null.
 */
public class ChattingListViewHolder
{
	/** The message type the row was built for */
	public int isComMsg;

	/** Time header above the bubble */
	public TextView mvSendTime_v2020;
	/** Sender name (shown for others' messages when the screen asks for it) */
	public TextView mvUserName;
	/** The content view: a TextView or an ImageView, as the message type gives */
	public View mvContent;
	/** The bubble, clicked to open the content */
	public View mvContentMainLayout;
	/** Send status icon (sending / failed) of own messages */
	public ImageView mvChatSendFaild;
	/** Avatar */
	public ImageView mvUserHead;

	/** Upload state of own images, voices, files and videos */
	public View evSendstatusSencondaryLayout;
	public TextView evSendstatusSencondaryHintView;
	/** Play state icon of voice messages */
	public ImageView evContent_playStatus;
	/** Download progress of received voices, upload progress of own files */
	public ProgressBar evProgressBar;

	/** Gifts */
	public View evGiftRotateEfectView;
	public TextView evDialogueForGiftView;
	public TextView evPriceForSendView;

	/** Files */
	public ImageView ev_chatcontent_fileicon_forFile;
	public TextView ev_chatcontent_filesize_forFile;

	/** Short videos */
	public ImageView ev_chatcontent_previewimg_forShorVideo;

	/** Contact cards */
	public ImageView ev_chatcontent_headicon_forContact;
	public TextView ev_chatcontent_desc_forContact;

	/** Locations */
	public ImageView ev_chatcontent_previewimg_forLocation;
	public TextView ev_chatcontent_desc_forLocation;

	/** Click listeners made once per row view and moved to the bound position on each bind */
	public View.OnClickListener contentOnClickListener;
	public View.OnClickListener headIconOnClickListener;
	public View.OnClickListener sendFialedOnClickListener;
}
