package com.renvovan.rainbowchat.logic.chat_root;

/**
 * Maps a message (type and direction) to a row view type of the chat list, so that a recycled
 * row always has the layout of its kind: types 0 to 8 on the left and on the right, then the
 * system info (90) and revoked (91) rows.
 */
public class ChattingListItemTypeManager
{
	/** Message types 0..8 each have a left and a right layout */
	private static final int SIDED_TYPE_COUNT = 9;
	/** View type of system info messages (90) */
	private static final int VIEW_TYPE_SYSTEM_INFO = SIDED_TYPE_COUNT * 2;
	/** View type of revoked messages (91) */
	private static final int VIEW_TYPE_REVOKED = VIEW_TYPE_SYSTEM_INFO + 1;
	/** View type of messages of an unknown type (getView shows nothing for them) */
	private static final int VIEW_TYPE_UNKNOWN = VIEW_TYPE_REVOKED + 1;

	private static ChattingListItemTypeManager instance = null;

	public static ChattingListItemTypeManager getInstance()
	{
		if(instance == null)
			instance = new ChattingListItemTypeManager();
		return instance;
	}

	private ChattingListItemTypeManager()
	{
	}

	/**
	 * @param msgType the message type
	 * @param isOutgoing true for own (right side) messages
	 * @return a view type in [0, getViewTypeCount())
	 */
	public int getItemViewType(int msgType, boolean isOutgoing)
	{
		if(msgType >= 0 && msgType < SIDED_TYPE_COUNT)
			return msgType * 2 + (isOutgoing ? 1 : 0);
		if(msgType == 90)
			return VIEW_TYPE_SYSTEM_INFO;
		if(msgType == 91)
			return VIEW_TYPE_REVOKED;
		return VIEW_TYPE_UNKNOWN;
	}

	public int getViewTypeCount()
	{
		return VIEW_TYPE_UNKNOWN + 1;
	}
}
