package com.renvovan.rainbowchat.logic.chat_root.impl;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.renvovan.rainbowchat.R;

/**
 * The "new messages" bubble of a chat screen: it counts the messages that arrived while the list
 * was not at its bottom. Clicking it calls {@link #fireOnClickBallon()}.
 */
public abstract class UnreadMessageBallonWrapper
{
	private Activity parentActivity = null;
	/** The bubble (a TextView or Button in the chat layout) */
	private TextView viewBallon = null;
	/** Messages counted since the last reset */
	private int unreadCount = 0;

	/**
	 * @param parentActivity the chat screen
	 * @param ballonViewId id of the bubble view in the screen's layout
	 */
	public UnreadMessageBallonWrapper(Activity parentActivity, int ballonViewId)
	{
		this.parentActivity = parentActivity;
		this.viewBallon = parentActivity.findViewById(ballonViewId);
		this.viewBallon.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				fireOnClickBallon();
			}
		});
		resetUnreadCount();
	}

	/**
	 * Adds to the count and shows the bubble.
	 */
	public void addUnreadCount(int count)
	{
		unreadCount += count;
		if(unreadCount > 0)
		{
			viewBallon.setText(parentActivity.getString(R.string.chat_unread_ballon_text, unreadCount));
			viewBallon.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Clears the count and hides the bubble.
	 */
	public void resetUnreadCount()
	{
		unreadCount = 0;
		viewBallon.setText("");
		viewBallon.setVisibility(View.GONE);
	}

	/**
	 * The bubble was clicked (the screen usually scrolls to its last message).
	 */
	protected abstract void fireOnClickBallon();
}
