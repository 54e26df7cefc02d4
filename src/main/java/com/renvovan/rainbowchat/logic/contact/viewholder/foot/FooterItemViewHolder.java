package com.renvovan.rainbowchat.logic.contact.viewholder.foot;

import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.renvovan.rainbowchat.logic.contact.FriendListAdapter;
import com.renvovan.rainbowchat.logic.contact.model.FooterItemValue;

/**
 * Base of the friend list's footer rows. FriendListAdapter creates subclasses by reflection
 * through their public (Fragment, FriendListAdapter, View) constructor; subclasses keep
 * what they need of its arguments.
 */
public abstract class FooterItemViewHolder<V extends FooterItemValue> extends RecyclerView.ViewHolder {

    public FooterItemViewHolder(Fragment fragment, FriendListAdapter adapter, View itemView) {
        super(itemView);
    }

    public abstract void onBind(V value);
}
