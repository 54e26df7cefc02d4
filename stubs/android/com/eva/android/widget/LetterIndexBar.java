/* Stand-in for the com.eva utility library's LetterIndexBar: written from the app's calls. */
package com.eva.android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Vertical bar of index letters ("↑", "☆", "#", A-Z). Touching or sliding over a letter reports
 * it once per change; lifting the finger reports the end of the selection.
 */
public class LetterIndexBar extends View
{
	public interface OnLetterIndexSlectionListener
	{
		void onLetterIndexSelected(String letter);

		void onLetterIndexUnselected();
	}

	private static final String[] LETTERS = {"↑", "☆", "#", "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M"
			, "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z"};

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int touchIndex = -1;
	private OnLetterIndexSlectionListener listener = null;

	public LetterIndexBar(Context context)
	{
		super(context);
		init();
	}

	public LetterIndexBar(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}

	private void init()
	{
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(WidgetUtils.dip2px(getContext(), 11f));
	}

	public void setOnLetterIndexSelectionListener(OnLetterIndexSlectionListener listener)
	{
		this.listener = listener;
	}

	/** Clears the highlighted letter. */
	public void resetTouchIndex()
	{
		touchIndex = -1;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		int h = getHeight() - getPaddingTop() - getPaddingBottom();
		if (h <= 0)
			return;
		float cell = h / (float) LETTERS.length;
		float x = getWidth() / 2f;
		for (int i = 0; i < LETTERS.length; i++)
		{
			paint.setColor(i == touchIndex ? Color.rgb(0xE0, 0x40, 0x40) : Color.GRAY);
			float y = getPaddingTop() + cell * i + cell / 2f - (paint.descent() + paint.ascent()) / 2f;
			canvas.drawText(LETTERS[i], x, y, paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		int h = getHeight() - getPaddingTop() - getPaddingBottom();
		int index = h <= 0 ? -1 : (int) ((event.getY() - getPaddingTop()) / (h / (float) LETTERS.length));
		if (index < 0)
			index = 0;
		if (index >= LETTERS.length)
			index = LETTERS.length - 1;

		switch (event.getAction())
		{
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_MOVE:
				if (h > 0 && index != touchIndex)
				{
					touchIndex = index;
					invalidate();
					if (listener != null)
						listener.onLetterIndexSelected(LETTERS[index]);
				}
				return true;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				resetTouchIndex();
				if (listener != null)
					listener.onLetterIndexUnselected();
				return true;
			default:
				return super.onTouchEvent(event);
		}
	}
}
