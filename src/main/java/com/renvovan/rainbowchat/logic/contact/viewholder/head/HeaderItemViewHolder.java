package com.renvovan.rainbowchat.logic.contact.viewholder.head;

import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.renvovan.rainbowchat.logic.contact.FriendListAdapter;
import com.renvovan.rainbowchat.logic.contact.model.HeaderItemValue;

/**
 * Base of the friend list's header rows. FriendListAdapter creates subclasses by reflection
 * through their public (Fragment, FriendListAdapter, View) constructor; subclasses keep
 * what they need of its arguments.
 */
public abstract class HeaderItemViewHolder<V extends HeaderItemValue> extends RecyclerView.ViewHolder {

    public HeaderItemViewHolder(Fragment fragment, FriendListAdapter adapter, View itemView) {
        super(itemView);
    }

    public abstract void onBind(V value);
}
