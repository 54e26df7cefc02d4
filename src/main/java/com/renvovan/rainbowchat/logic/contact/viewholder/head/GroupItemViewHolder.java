/*
 * Header row linking to groups. Like the add-friend header, it carries no per-item data, so
 * binding does nothing.
 */
package com.renvovan.rainbowchat.logic.contact.viewholder.head;

import android.view.View;

import androidx.fragment.app.Fragment;

import com.renvovan.rainbowchat.logic.contact.FriendListAdapter;
import com.renvovan.rainbowchat.logic.contact.model.HeaderItemValue;

public class GroupItemViewHolder extends HeaderItemViewHolder<HeaderItemValue> {

    public GroupItemViewHolder(Fragment fragment, FriendListAdapter adapter, View itemView) {
        super(fragment, adapter, itemView);
    }

    /**
     * Intentionally empty. The row shows only its static layout.
     */
    @Override
    public void onBind(HeaderItemValue groupValue) {
    }
}
