package com.renvovan.rainbowchat.utils;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

import java.util.LinkedList;
import java.util.List;

/**
 * Tells when the soft keyboard opens or closes, by watching how much of the given root view
 * (usually the window's decor view) stays visible.
 */
public class SoftKeyboardStateHelper implements ViewTreeObserver.OnGlobalLayoutListener
{
	public interface SoftKeyboardStateListener
	{
		void onSoftKeyboardOpened(int keyboardHeightInPx);

		void onSoftKeyboardClosed();
	}

	/** A covered height above this part of the root counts as a keyboard (not a bar) */
	private static final float KEYBOARD_MIN_RATIO = 0.15f;

	private final List<SoftKeyboardStateListener> listeners = new LinkedList<SoftKeyboardStateListener>();
	private final View activityRootView;
	private boolean isSoftKeyboardOpened = false;

	public SoftKeyboardStateHelper(View activityRootView)
	{
		this.activityRootView = activityRootView;
		activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(this);
	}

	@Override
	public void onGlobalLayout()
	{
		Rect r = new Rect();
		activityRootView.getWindowVisibleDisplayFrame(r);
		int rootHeight = activityRootView.getRootView().getHeight();
		int heightDiff = rootHeight - (r.bottom - r.top);
		boolean opened = rootHeight > 0 && heightDiff > rootHeight * KEYBOARD_MIN_RATIO;
		if(opened && !isSoftKeyboardOpened)
		{
			isSoftKeyboardOpened = true;
			for(SoftKeyboardStateListener l : listeners)
				l.onSoftKeyboardOpened(heightDiff);
		}
		else if(!opened && isSoftKeyboardOpened)
		{
			isSoftKeyboardOpened = false;
			for(SoftKeyboardStateListener l : listeners)
				l.onSoftKeyboardClosed();
		}
	}

	public void addSoftKeyboardStateListener(SoftKeyboardStateListener listener)
	{
		listeners.add(listener);
	}
}
