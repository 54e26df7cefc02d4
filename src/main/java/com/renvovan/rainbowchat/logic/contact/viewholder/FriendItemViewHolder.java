/*
 * Binds one friend entry of the contact list to its row: an optional category header, the nickname
 * with remark, an online or offline marker, and the avatar. The constructor looks up each child
 * view once. onBind then resets and refills those views for every item, because RecyclerView rows
 * are reused.
 */
package com.renvovan.rainbowchat.logic.contact.viewholder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.eva.epc.common.util.CommonUtils;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.cache.ImageCacheLoader;
import com.renvovan.rainbowchat.logic.contact.FriendListAdapter;
import com.renvovan.rainbowchat.logic.contact.model.FriendItemValue;

public class FriendItemViewHolder extends RecyclerView.ViewHolder {

    //每项分组标题分类
    private TextView tvCatlog = null;
    //每个好友头像
    private ImageView ivAvatar = null;
    //每个好友昵称
    private TextView tvNickname = null;
    //每个好友在线状态的标记显示
    private TextView tvOnlineFlag = null;
    //每个好友离线状态的标记显示
    private TextView tvOfflineFlag = null;

    /**
     * Used as the Glide lifecycle scope both when clearing a pending avatar load and when starting
     * a new one.
     */
    private Fragment fragment;
    private FriendListAdapter adapter;

    public FriendItemViewHolder(Fragment fragment, FriendListAdapter adapter, View itemView) {
        super(itemView);
        this.fragment = fragment;
        this.adapter = adapter;

        ivAvatar = itemView.findViewById(R.id.contact_item_avatarView);
        tvNickname = itemView.findViewById(R.id.contact_item_nameView);
        tvCatlog = itemView.findViewById(R.id.contact_item_categoryTextView);
        tvOnlineFlag = itemView.findViewById(R.id.contact_item_friend_statusOnlineFlagView);
        tvOfflineFlag = itemView.findViewById(R.id.contact_item_friend_statusOfflineFlagView);
    }

    /**
     * Every branch sets visibility or content explicitly, so a reused row does not keep values
     * from the friend it showed before.
     */
    public void onBind(FriendItemValue userInfo) {
        //是否需要显示好友分组标题
        if (userInfo.isShowCategory()) {
            tvCatlog.setVisibility(View.VISIBLE);
            tvCatlog.setText(userInfo.getCategory());
        } else {
            tvCatlog.setVisibility(View.GONE);
        }

        //显示好友昵称
        tvNickname.setText(userInfo.getUserInfo().getNickNameWithRemark());

        //显示好友在线状态标记（0：离线，1：在线）
        if (userInfo.getUserInfo().getLiveStatus() == 0) {
            tvOnlineFlag.setVisibility(View.GONE);
            tvOfflineFlag.setVisibility(View.VISIBLE);
        } else if (1 == userInfo.getUserInfo().getLiveStatus()) {
            tvOnlineFlag.setVisibility(View.VISIBLE);
            tvOfflineFlag.setVisibility(View.GONE);
        }

        //列表项会被复用，先清除该头像ImageView上可能仍在进行的Glide加载，以免显示成其它用户的头像
        Glide.with(fragment).clear(ivAvatar);
        //加载默认头像图
        this.ivAvatar.setImageResource(R.drawable.default_avatar_for_contact_40dp_21pxround);
        String userAvatarFileName = userInfo.getUserInfo().getUserAvatarFileName();
        // When the avatar file name is empty, no remote load starts and the default image set
        // above stays in place.
        if(!CommonUtils.isStringEmpty(userAvatarFileName, true)) {
            // Loads the avatar for this user's uid and file name into ivAvatar, with the same
            // default drawable passed as the fallback image.
            ImageCacheLoader.loadAvatarImgWithGlide(fragment, userInfo.getUserInfo().getUser_uid(), userAvatarFileName, ivAvatar,
                7, R.drawable.default_avatar_for_contact_40dp_21pxround,
                    false, false);
        }
    }
}
