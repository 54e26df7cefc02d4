/*
 * Wraps a badge view inflated from a layout and remembers the number it shows. setNumber turns the
 * number into text through ToolKits.getBadgeViewString and hides the badge when that text is null
 * or empty. The inflated view is not attached to the parent, so the caller must add
 * getBadgeLayoutView to a container itself.
 */
package com.renvovan.rainbowchat.logic.main.mainimpl;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.eva.android.ToolKits;
import com.renvovan.rainbowchat.R;

public class NavigationBageViewWrapper {
    private View mBadgeLayoutView = null;
    private TextView mBadgeNumView = null;
    /**
     * Holds the raw number last passed to setNumber, even when the badge is hidden, and getNumber
     * returns this value.
     */
    protected int mBadgeNumber;

    public NavigationBageViewWrapper(Context c, ViewGroup parent) {
        // Inflated with attachToRoot false, so parent only supplies layout params.
        mBadgeLayoutView = LayoutInflater.from(c).inflate(R.layout.main_navigation_msg_num, parent, false);
        mBadgeNumView = mBadgeLayoutView.findViewById(R.id.tv_main_navigation_msg_count);
    }

    public View getBadgeLayoutView()
    {
        return mBadgeLayoutView;
    }

    /**
     * Set the number shown on the badge; the badge is hidden when there is no text to show.
     *
     * @param number
     * @return this wrapper
     */
    public NavigationBageViewWrapper setNumber(int number) {
        mBadgeNumber = number;

        String mBadgeText = ToolKits.getBadgeViewString(number);
        // Null and empty text are both treated as nothing to show, and both hide the whole badge
        // layout.
        if (mBadgeText != null && mBadgeText.length() > 0) {
            mBadgeLayoutView.setVisibility(View.VISIBLE);
            mBadgeNumView.setText(mBadgeText);
        } else {
            //隐藏
            mBadgeLayoutView.setVisibility(View.GONE);
            mBadgeNumView.setText("");
        }

        mBadgeLayoutView.invalidate();
        // Returning the wrapper allows calls to be chained after setNumber.
        return this;
    }

    public int getNumber(){
        return mBadgeNumber;
    }
}
