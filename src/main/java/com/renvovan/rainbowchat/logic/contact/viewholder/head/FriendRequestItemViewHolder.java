/*
 * Header row for new friend requests. It shows the unread request count as a badge and hides the
 * badge when there is nothing unread.
 */
package com.renvovan.rainbowchat.logic.contact.viewholder.head;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.eva.android.ToolKits;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.logic.contact.FriendListAdapter;
import com.renvovan.rainbowchat.logic.contact.model.FriendRequestHeaderItemValue;

public class FriendRequestItemViewHolder extends HeaderItemViewHolder<FriendRequestHeaderItemValue> {

    private FriendRequestHeaderItemValue value;

    //新的朋友请求未读数红点显示
    private TextView unreadRequestCountTextView;


    public FriendRequestItemViewHolder(Fragment fragment, FriendListAdapter adapter, View itemView) {
        super(fragment, adapter, itemView);

        this.unreadRequestCountTextView = itemView.findViewById(R.id.unreadFriendRequestCountTextView);
    }

    @Override
    public void onBind(FriendRequestHeaderItemValue friendRequestHeaderItemValue) {
        value = friendRequestHeaderItemValue;

        //显示新添加的好友请求未读数
        int count = friendRequestHeaderItemValue.getUnreadRequestCount();

        //List item 元素里面注意用ToolKits.getBadgeViewString()
        String mBadgeText = ToolKits.getBadgeViewString(count);
        // The badge text is set regardless of the count. Visibility alone decides whether the
        // badge appears, so the formatted text for zero is never visible.
        this.unreadRequestCountTextView.setText(mBadgeText);

        // For example, a count of 3 shows the badge, while a count of 0 or less hides it. A
        // recycled row therefore never shows an old badge.
        if (count > 0) {
            this.unreadRequestCountTextView.setVisibility(View.VISIBLE);
        } else {
            this.unreadRequestCountTextView.setVisibility(View.GONE);
        }
    }
}
