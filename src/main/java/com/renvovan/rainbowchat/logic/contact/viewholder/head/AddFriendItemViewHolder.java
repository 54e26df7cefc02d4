/*
 * Header row for adding a friend. It has no per-item data, so binding leaves the inflated layout
 * as it is.
 */
package com.renvovan.rainbowchat.logic.contact.viewholder.head;

import android.view.View;

import androidx.fragment.app.Fragment;

import com.renvovan.rainbowchat.logic.contact.FriendListAdapter;
import com.renvovan.rainbowchat.logic.contact.model.HeaderItemValue;

public class AddFriendItemViewHolder extends HeaderItemViewHolder<HeaderItemValue> {

    public AddFriendItemViewHolder(Fragment fragment, FriendListAdapter adapter, View itemView) {
        super(fragment, adapter, itemView);
    }

    /**
     * Intentionally empty because the row's content is static.
     */
    @Override
    public void onBind(HeaderItemValue headerItemValue) {

    }
}
