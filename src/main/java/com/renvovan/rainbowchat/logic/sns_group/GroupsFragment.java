/*
 * Lists the groups the local user has joined, using a RecyclerView fed by an activity-scoped
 * GroupsViewModel. Group data reloads on onResume and whenever the fragment becomes visible. The
 * LiveData observer pushes each result into the adapter and swaps between the list and the "add
 * group" view when the list is empty. Tapping a row opens that group's chat. Group creation is
 * started with request code 1014, and a successful result refreshes the visible rows.
 */
package com.renvovan.rainbowchat.logic.sns_group;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.eva.android.widget.ARecyclerViewAdapter;
import com.eva.android.widget.DataLoadableFragment;
import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.cache.GroupsProvider;
import com.renvovan.rainbowchat.cache.ImageCacheLoader;
import com.renvovan.rainbowchat.http.logic.dto.GroupEntity;
import com.renvovan.rainbowchat.logic.sns_group.viewmodel.GroupsViewModel;
import com.renvovan.rainbowchat.utils.IntentFactory;
import com.renvovan.rainbowchat.utils.PreferencesToolkits;

/**
 * 您已加入的群列表界面。
 *
 */
public class GroupsFragment extends DataLoadableFragment {
    private final static String TAG = GroupsFragment.class.getSimpleName();

    private GroupsViewModel viewModel4Groups;

    /** “自我添加群”按钮view */
    private ViewGroup addGroupLL = null;

    private RecyclerView groupListView;
    private GroupsListAdapter groupListAdapter;
    private LinearLayoutManager layoutManager = null;

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // The adapter null check skips the reload when this is called before initViews has built
        // the adapter and its observer.
        super.setUserVisibleHint(isVisibleToUser);
        // 本Fragment变为可见时重新加载群数据
        if(this.groupListAdapter != null && isVisibleToUser){
            Log.i(TAG,"@@@@2 AA-setUserVisibleHint已被调用，马上开始 loadGroupsData... "+System.currentTimeMillis());
            viewModel4Groups.loadGroupsData();
        }
    }

    @Override
    protected void onCreateAfter() {
        // Scoped to the hosting activity, so the same instance outlives this fragment's view and
        // is shared with anything else that asks the same activity for it.
        viewModel4Groups = ViewModelProviders.of(getActivity()).get(GroupsViewModel.class);
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i(TAG,"@@@@2 AA-onResume已被调用，马上开始 loadGroupsData... "+System.currentTimeMillis());
        // Reloads on every resume. Together with setUserVisibleHint, one appearance can trigger
        // two loads.
        viewModel4Groups.loadGroupsData();
    }


    @Override
    protected int contentLayout() {
        return R.layout.groupchat_groups_fragment;
    }

    /**
     * 根据项目实际需求定制实现本方法。
     * @param containerForFragment Fragment的布局
     * @return 本Fragment的布局View
     */
    @Override
    protected View initViews(LayoutInflater inflater, ViewGroup containerForFragment) {
        View rootView = super.initViews(inflater, containerForFragment);

        // 获取“添加群”按钮
        this.addGroupLL = rootView.findViewById(R.id.groupchat_groups_list_view_addGroupLL);

        // initRecyclerView must come first: the observer registered in initDatas writes into
        // groupListAdapter and would hit null otherwise.
        initRecyclerView(rootView);
        initDatas();

        return rootView;
    }

    @Override
    protected void initListeners() {
        // Relies on addGroupLL having been found in initViews before listeners are attached.
        addGroupLL.setOnClickListener(v -> gotoCreateGroup());
    }

    private void initRecyclerView(View rootView) {
        groupListView = rootView.findViewById(R.id.groupchat_groups_list_listView);
        groupListView.setHasFixedSize(true);

        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(c(), DividerItemDecoration.VERTICAL);
        dividerItemDecoration.setDrawable(ContextCompat.getDrawable(c(), R.drawable.groupchat_groups_listview_divider));
        groupListView.addItemDecoration(dividerItemDecoration);

        layoutManager = new LinearLayoutManager(c());
        groupListView.setLayoutManager(layoutManager);

        // The listener gets a position and reads the row from the adapter's current list. A null
        // entry is ignored instead of opening a chat.
        groupListAdapter = new GroupsListAdapter(a(), p -> {
            GroupEntity contentData = (GroupEntity)groupListAdapter.getListData().get(p);
            if (contentData != null) {
                startActivity(IntentFactory.createGroupChatIntent(getActivity(), contentData.getG_id(), contentData.getG_name()));
            }
        });
        groupListView.setAdapter(groupListAdapter);
    }

    private void initDatas() {
        // Observed with this fragment's view as lifecycle owner, so updates stop once the view is
        // destroyed.
        viewModel4Groups.getGroupsLiveData().observe(getViewLifecycleOwner(), groupEntities -> {
            // A null emission keeps the previous list, but the adapter is still notified and the
            // content view is still shown.
            if (groupEntities != null) groupListAdapter.setListData(groupEntities);
            groupListAdapter.notifyDataSetChanged();
            showContent();
            Log.i(TAG,"@@@@2【GroupsFragment】收到reload完成的postValue！");
        });
    }


    /**
     * Opens group creation from this fragment, so the 1014 result comes back to its onActivityResult.
     */
    public void gotoCreateGroup() {
        // Started from the fragment, so the 1014 result arrives in this fragment's
        // onActivityResult.
        startActivityForResult(IntentFactory.createGroupMemberActivityIntent(getActivity(), GroupMemberActivity.MODE_CREATE_GROUP,
                null, true, null), 1014);
    }

    public static void gotoCreateGroup(Activity act, String defaultSelectedUid) {
        Intent i = IntentFactory.createGroupMemberActivityIntent(act, GroupMemberActivity.MODE_CREATE_GROUP,
                null, true, defaultSelectedUid);
        // Started on the given activity, so the result goes to that activity's onActivityResult,
        // not to a fragment instance.
        act.startActivityForResult(i, 1014);
    }

    /**
     * 返回Activity的处理方法。
     *
     * 响应本类中通过startActivityForResult()启动的群成员界面的返回结果。
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only request 1014 with RESULT_OK refreshes the visible rows. A cancelled 1014 does
        // nothing, and any other request code is only logged.
        if (requestCode == 1014)
        {
            if (resultCode == Activity.RESULT_OK)
            {
                notifyVisibleDataSetChanged(layoutManager, groupListAdapter);
            }
        }
        else
        {
            // 未识别的请求返回码？
            Log.d(TAG, "!!! onActivityResult-> requestCode=" + requestCode);
        }
    }


    /** 群列表的适配器 */
    private class GroupsListAdapter extends ARecyclerViewAdapter<GroupEntity> {

        public GroupsListAdapter(Activity context, OnItemClickListener onItemClickListener) {
            super(context, R.layout.groupchat_groups_fragment_list_item, onItemClickListener);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // itemResId is the row layout handed to the base constructor.
            return new LinearViewHolder(layoutInflater.inflate(itemResId, parent,false));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            super.onBindViewHolder(viewHolder, position);
            LinearViewHolder holder = (LinearViewHolder) viewHolder;
            GroupEntity rowData = listData.get(position);
            holder.viewGroupName.setText(rowData.getG_name());
            // For example, a member count of 12 shows as "(12人)".
            holder.viewMemberCount.setText("(" + rowData.getG_member_count() + "人)");

            // INVISIBLE rather than GONE, so the row layout keeps its space whether or not the
            // owner badge shows.
            holder.viewOwnerIcon.setVisibility(GroupsProvider.isGroupOwner(rowData.getG_owner_user_uid()) ? View.VISIBLE : View.INVISIBLE);
            holder.viewCreateTime.setText("创建于：" + rowData.getCreate_time());
                // The mute icon is hidden when the message tone for this group id is on, and shown
                // when it is off.
                if (PreferencesToolkits.isChatMsgToneOpen(GroupsFragment.this.getActivity(), rowData.getG_id())) {
                    holder.viewSilentIcon.setVisibility(View.GONE);
                } else {
                    holder.viewSilentIcon.setVisibility(View.VISIBLE);
                }

                // 首先还原默认图片，防止由于list重用而出现图片错乱的问题
                Glide.with((Context) context).clear(holder.viewGroupIcon);
                holder.viewGroupIcon.setImageResource(R.drawable.groupchat_groups_icon_default);
                // A null group id skips the network load and leaves the default icon.
                if(rowData.getG_id() != null)
                    ImageCacheLoader.loadGroupImgWithGlide(Glide.with(getContext()), rowData.getG_id(), holder.viewGroupIcon, 7, false, -1);
        }

        @Override
        protected void dataSetChanged() {
            boolean isEmpty = getListData().size() <= 0;
            addGroupLL.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
            groupListView.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
        }
    }

    private class LinearViewHolder extends RecyclerView.ViewHolder {

        ViewGroup layoutOfGotochat = null;
        TextView viewGroupName = null;
        TextView viewCreateTime = null;
        TextView viewMemberCount = null;
        ImageView viewGroupIcon = null;
        ImageView viewOwnerIcon = null;
        ImageView viewSilentIcon = null;

        public LinearViewHolder(View itemView) {
            super(itemView);

            layoutOfGotochat = itemView.findViewById(R.id.groupchat_groups_list_item_contentLL);
            viewGroupName = itemView.findViewById(R.id.groupchat_groups_list_item_nameView);
            viewMemberCount = itemView.findViewById(R.id.groupchat_groups_list_item_membernumView);
            viewGroupIcon = itemView.findViewById(R.id.groupchat_groups_list_item_imageView);
            viewOwnerIcon = itemView.findViewById(R.id.groupchat_groups_list_item_ownerView);
            viewCreateTime = itemView.findViewById(R.id.groupchat_groups_list_item_createTimeView);
            viewSilentIcon = itemView.findViewById(R.id.groupchat_groups_list_item_silentIconView);
        }
    }


    /**
     * 获取群头像的下载URL。
     *
     * @param gid 目标群id
     */
    public static String getGroupAvatarDownloadURL(String gid) {
        // Returns null when no local user is logged in. For example, gid "42" produces a URL
        // ending in "&file_name=42.jpg" after the user_uid parameter.
        String fileURL = null;
        if(MyApplication.getInstance2().getIMClientManager().getLocalUserInfo() != null)
            fileURL = com.renvovan.rainbowchat.SystemConfig.getServerRoot() + "/rainbowchat_pro/BinaryDownloader?action=gavartar_d"
                    + "&user_uid=" + MyApplication.getInstance2().getIMClientManager().getLocalUserInfo().getUser_uid()
                    + "&file_name=" + gid + ".jpg";
        return fileURL;
    }
}
