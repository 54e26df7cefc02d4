/*
 * Searches the cached group list for group names that contain the keyword, ignoring case. It wraps
 * each match in a GroupSearchResult shown through GroupViewHolder. A tap opens that group's chat.
 * The "more" button opens SearchGroupsActivity with the same keyword and all results shown. Rows
 * are bound with currentKeyword, which SearchableContent.doSearch sets before calling
 * doSearchImpl.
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
import com.renvovan.rainbowchat.http.logic.dto.GroupEntity;
import com.renvovan.rainbowchat.logic.alarm.AlarmsFragment;
import com.renvovan.rainbowchat.logic.search.SearchGroupsActivity;
import com.renvovan.rainbowchat.logic.search.model.GroupSearchResult;
import com.renvovan.rainbowchat.logic.search.viewholder.GroupViewHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * 群组的搜索UI定义.
 * <p>
 * 本类对象中，用于纯属UI上的再次处理所需要的对象和全局方法。具体的可参考里面每个方法的说明.
 * <p>
 * 本实现是基于抽象类<code>SearchableContent</code>的具体实现类。其中，<code>R</code>的实际类型为：
 * GroupSearchResult，<code>V</code>的实际类型为：GroupViewHolder.
 *
 * @see GroupViewHolder
 */
public class GroupsContent extends SearchableContent<GroupSearchResult, GroupViewHolder> {

    /** 搜索列表项分组依据值：分组名称："群组" */
    public static final String CATLOG = "群组";

    /**
     * {@inheritDoc}
     */
    @Override
    public GroupViewHolder onCreateViewHolder(Fragment fragment, @NonNull ViewGroup parent, int viewType) {
        // Inflated without attaching to the parent. The RecyclerView adds the row itself.
        View itemView = LayoutInflater.from(fragment.getActivity()).inflate(R.layout.search_result_item_group, parent, false);

        return new GroupViewHolder(fragment, itemView);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onBind(Fragment fragment, final GroupViewHolder holder, final GroupSearchResult groupSearchResult, boolean showCatlog) {
        // Passes the stored keyword along with the result to the holder.
        holder.onBind(currentKeyword, groupSearchResult, showCatlog);
    }

    @Override
    public void doClickImpl(Fragment fragment, final GroupViewHolder holder, final View view, final GroupSearchResult groupSearchResult) {
        // The group entity wrapped in the search result supplies both the group id and the entity
        // handed to the group chat screen.
        GroupEntity g = groupSearchResult.getGroupInfo();
        AlarmsFragment.gotoGroupChattingActivity(fragment.getActivity(), g.getG_id(), g, null);
    }

    @Override
    public void doClickMoreImpl(Fragment fragment, View view) {
        // The new screen starts with the same keyword, all results shown and the input unfocused.
        Intent intent = new Intent(fragment.getActivity(), SearchGroupsActivity.class);
        intent.putExtra(SearchGroupsActivity.INTENT_KEY_KEYWORD, this.currentKeyword);
        intent.putExtra(SearchGroupsActivity.INTENT_KEY_SHOWALLRESULT, true);
        intent.putExtra(SearchGroupsActivity.INTENT_KEY_AUTOFOCUSSEARCHINPUTVIEW, false);
        fragment.startActivity(intent);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<GroupSearchResult> doSearchImpl(String keyword, boolean searchAll) {
        // A null keyword skips the lookup and returns this empty list.
        ArrayList<GroupSearchResult> result = new ArrayList<>();

        if(keyword != null) {
            ArrayListObservable<GroupEntity> groups = MyApplication.getInstance2().getIMClientManager().getGroupsProvider().getGroupsListData(null, false);
            if(groups != null && groups.getDataList() != null) {
                 for(GroupEntity g : groups.getDataList()) {
                    // Null groups and groups without a name are skipped. The remaining names are
                    // matched as lowercase substrings, so "Team" matches "dream team".
                    if(g != null && g.getG_name() != null && g.getG_name().toLowerCase().contains(keyword.toLowerCase())) {
                        GroupSearchResult gsr = new GroupSearchResult(g, 0);
                        result.add(gsr);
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
        // The layout id serves as the unique view type for group rows.
        return R.layout.search_result_item_group;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getCategory() {
        return CATLOG;
    }
}
