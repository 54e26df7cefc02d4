/*
 * Footer row of the friend list that shows the total number of friends. The count is read from the
 * adapter at bind time, not from the bound footer value.
 */
package com.renvovan.rainbowchat.logic.contact.viewholder.foot;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.logic.contact.FriendListAdapter;
import com.renvovan.rainbowchat.logic.contact.model.FooterItemValue;

public class FriendCountItemViewHolder extends FooterItemViewHolder<FooterItemValue> {

    private TextView countTextView;
    private FriendListAdapter adapter;

    public FriendCountItemViewHolder(Fragment fragment, FriendListAdapter adapter, View itemView) {
        super(fragment, adapter, itemView);
        this.adapter = adapter;
        this.countTextView = itemView.findViewById(R.id.countTextView);
    }

    @Override
    public void onBind(FooterItemValue contactCountFooterItemValue) {
        //显示好友总数
        int count = this.adapter.getContactCount();
        // A count of zero shows a "no friends yet" text instead of "0个好友". For example, a count of
        // 12 produces "12个好友".
        if(count == 0) {
            countTextView.setText("暂无好友");
        } else {
            countTextView.setText(count+"个好友");
        }
    }

}
