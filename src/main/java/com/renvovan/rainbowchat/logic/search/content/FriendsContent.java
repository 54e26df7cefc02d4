/*
 * Searches the cached friend roster for nicknames or remark names that contain the keyword,
 * ignoring case. It binds each match through FriendViewHolder. A tap on a row opens a one-to-one
 * chat with that friend. The "more" button opens SearchFriendsActivity with the same keyword and
 * all results shown. The keyword used for highlighting and for the "more" link is currentKeyword,
 * which SearchableContent.doSearch stores before doSearchImpl runs.
 */
package com.renvovan.rainbowchat.logic.search.content;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.eva.android.ArrayListObservable;
import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.http.logic.dto.RosterElementEntity;
import com.renvovan.rainbowchat.logic.alarm.AlarmsFragment;
import com.renvovan.rainbowchat.logic.search.SearchFriendsActivity;
import com.renvovan.rainbowchat.logic.search.viewholder.FriendViewHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * 好友的搜索UI定义.
 * <p>
 * 本类对象中，用于纯属UI上的再次处理所需要的对象和全局方法。具体的可参考里面每个方法的说明.
 * <p>
 * 本实现是基于抽象类<code>SearchableContent</code>的具体实现类。其中，<code>R</code>的实际类型为：
 * RosterElementEntity，<code>V</code>的实际类型为：FriendViewHolder.
 *
 * @see FriendViewHolder
 */
public class FriendsContent extends SearchableContent<RosterElementEntity, FriendViewHolder> {

    /** 搜索列表项分组依据值：分组名称："好友" */
    public static final String CATLOG = "好友";

    /**
     * {@inheritDoc}
     */
    @Override
    public FriendViewHolder onCreateViewHolder(Fragment fragment, @NonNull ViewGroup parent, int viewType) {
        // The parent is passed with attachToRoot false, so the RecyclerView can attach the row
        // itself.
        View itemView = LayoutInflater.from(fragment.getActivity()).inflate(R.layout.search_result_item_friend, parent, false);

        return new FriendViewHolder(fragment, itemView);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onBind(Fragment fragment, final FriendViewHolder holder, final RosterElementEntity userInfo, boolean showCatlog) {
        // currentKeyword is whatever the last doSearch stored, so the holder sees the keyword that
        // produced this result.
        holder.onBind(currentKeyword, userInfo, showCatlog);
    }

    @Override
    public void doClickImpl(Fragment fragment, final FriendViewHolder holder, final View view, final RosterElementEntity userInfo) {
        // Opens the chat using the friend's uid and the name that includes the remark.
        AlarmsFragment.gotoChattingActivity(fragment.getActivity(), userInfo.getUser_uid(), userInfo.getNickNameWithRemark(), null);
    }

    @Override
    public void doClickMoreImpl(Fragment fragment, View view) {
        // The new screen gets the current keyword, all results shown and no input focus. It then
        // runs the keyword through its own deferred auto-search.
        Intent intent = new Intent(fragment.getActivity(), SearchFriendsActivity.class);
        intent.putExtra(SearchFriendsActivity.INTENT_KEY_KEYWORD, this.currentKeyword);
        intent.putExtra(SearchFriendsActivity.INTENT_KEY_SHOWALLRESULT, true);
        intent.putExtra(SearchFriendsActivity.INTENT_KEY_AUTOFOCUSSEARCHINPUTVIEW, false);
        fragment.startActivity(intent);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<RosterElementEntity> doSearchImpl(String keyword, boolean searchAll) {
        // A null keyword returns this empty list without reading the roster.
        ArrayList<RosterElementEntity> result = new ArrayList<>();

        if(keyword != null) {
            ArrayListObservable<RosterElementEntity> myFriends = MyApplication.getInstance2().getIMClientManager().getFriendsListProvider().getRosterData(null, false);
            if(myFriends != null && myFriends.getDataList() != null) {
                 for(RosterElementEntity f : myFriends.getDataList()) {
                    // Both sides are lowercased before contains(). For example, the keyword "Ann"
                    // matches the nickname "joanna" because "joanna" contains "ann".
                    boolean isMatchedNickName = f != null && f.getNickname() != null
                            && f.getNickname().toLowerCase().contains(keyword.toLowerCase());
                    boolean isMatchedFriendRemark = f != null && f.getNickNameWithRemark() != null
                            && f.getNickNameWithRemark().toLowerCase().contains(keyword.toLowerCase());

                    // A friend is added at most once even when both the nickname and the remark
                    // name match, because the two tests are joined into one condition.
                    if(isMatchedNickName || isMatchedFriendRemark) {
                        result.add(f);
                    }
                }
            }
        }

        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getViewType() {
        // The layout id doubles as the view type, giving each content kind its own type for
        // mapping to the holder.
        return R.layout.search_result_item_friend;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getCategory() {
        return CATLOG;
    }
}
