/*
 * Runs a group member picker in one of four modes set by the launching intent: picking friends to
 * create a group, viewing members (the owner may remove them), inviting friends not yet in the
 * group, or choosing a new owner. Create mode builds its rows from the local friend list. The
 * other modes load the member list from the server through queryData and refreshToView. Row taps
 * toggle entries in selectedMembers, matched by uid, or in transfer mode confirm one member.
 * SubmitAsyncTask then sends the mode's request, updates the local group cache and chat notices,
 * and closes the screen with a result for the caller.
 */
package com.renvovan.rainbowchat.logic.sns_group;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.eva.android.widget.AListAdapter2;
import com.eva.android.widget.DataLoadableActivity;
import com.eva.android.widget.DataLoadingAsyncTask2;
import com.eva.android.widget.WidgetUtils;
import com.eva.epc.common.util.CommonUtils;
import com.eva.framework.dto.DataFromServer;
import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.cache.GroupsProvider;
import com.renvovan.rainbowchat.cache.ImageCacheLoader;
import com.renvovan.rainbowchat.http.logic.dto.GroupEntity;
import com.renvovan.rainbowchat.http.logic.dto.GroupMemberEntity;
import com.renvovan.rainbowchat.http.logic.dto.RosterElementEntity;
import com.renvovan.rainbowchat.logic.chat_group.utils.GChatDataHelper;
import com.renvovan.rainbowchat.network.http.HttpRestHelper;
import com.renvovan.rainbowchat.utils.IntentFactory;

import java.util.ArrayList;

/**
 * 群成员界面，按模式工作：0 选好友建群，1 查看群成员（群主可删除成员），2 邀请好友入群，3 转让群主。
 */
public class GroupMemberActivity extends DataLoadableActivity
{
	/**
	 * Mode values come from the launching intent and select the title, the button label, the row
	 * source and the submit request.
	 */
	public static final int MODE_CREATE_GROUP = 0;
	public static final int MODE_VIEW_MEMBERS = 1;
	public static final int MODE_INVITE_MEMBERS = 2;
	public static final int MODE_TRANSFER_OWNER = 3;

	private int mode = MODE_CREATE_GROUP;
	private String gid = null;
	private boolean isOwner = false;
	/**
	 * Only create mode uses this, to pre-tick one friend when the screen opens.
	 */
	private String defaultSelectedUid = null;

	private Button btnOK = null;
	private TextView viewHint = null;
	private ListView listView = null;
	private MemberListAdapter listAdapter = null;

	/** 已勾选的行（群成员或好友，统一用GroupMemberEntity表示） */
	private final ArrayList<GroupMemberEntity> selectedMembers = new ArrayList<>();

	@Override
	protected void initDataFromIntent()
	{
		// The list positions must match what IntentFactory packs: mode, gid, isOwner,
		// defaultSelectedUid.
		ArrayList datas = IntentFactory.parseGroupMemberActivityIntent(getIntent());
		this.mode = (Integer) datas.get(0);
		this.gid = (String) datas.get(1);
		this.isOwner = (Boolean) datas.get(2);
		this.defaultSelectedUid = (String) datas.get(3);
	}

	@Override
	protected void initViews(Bundle savedInstanceState)
	{
		customeTitleBarResId = R.id.groupchat_groupmember_titleBar;
		setContentView(R.layout.groupchat_groupmember_activity);

		this.viewHint = findViewById(R.id.groupchat_groupmember_hintView);
		this.listView = findViewById(R.id.groupchat_groupmember_listView);
		this.listAdapter = new MemberListAdapter(this);
		this.listView.setAdapter(listAdapter);

		// The title bar's right button acts as the submit button. It is styled and shown only in
		// selectable modes, and it stays disabled until at least one row is ticked.
		this.btnOK = getCustomeTitleBar().getRightGeneralButton();
		if(isSelectable())
		{
			setTextButtonStyleForTitle(this, btnOK);
			// Mode 1 only reaches this label when the user is the owner, because isSelectable is
			// false otherwise. So "删除" (delete) is the owner's remove action.
			btnOK.setText(mode == MODE_CREATE_GROUP ? "确定" : (mode == MODE_INVITE_MEMBERS ? "邀请" : "删除"));
			setTextButtonEnableForTitle(this, btnOK, false);
		}

		if(mode == MODE_CREATE_GROUP)
			setTitle("发起群聊");
		else if(mode == MODE_INVITE_MEMBERS)
			setTitle("邀请好友入群");
		else if(mode == MODE_TRANSFER_OWNER)
			setTitle("选择新群主");
		else
			setTitle(isOwner ? "管理群员" : "群成员");

		// 建群只需好友列表，其它模式先从服务端取群成员
		if(mode == MODE_CREATE_GROUP)
		{
			setLoadDataOnCreate(false);
			// Passing null means no one is excluded, so every friend becomes a row.
			showRows(friendsExcept(null));
		}
	}

	@Override
	protected void initListeners()
	{
		listView.setOnItemClickListener((parent, view, position, id) -> {
			// The row is re-read from the adapter, so it is the exact object the list displays.
			GroupMemberEntity row = listAdapter.getItem(position);
			if(row == null)
				return;

			if(mode == MODE_TRANSFER_OWNER)
			{
				// Transfer needs no multi-select: after confirmation, the tapped member is passed
				// to the task as its only parameter.
				WidgetUtils.areYouSure(self(), "确定将群主转让给\"" + displayName(row) + "\"吗？", $$(R.string.general_prompt)
						, obj -> new SubmitAsyncTask().execute(row), null);
			}
			// 群主一行不可选（不能移出自己）
			else if(isSelectable() && !"1".equals(row.getBe_owner()))
			{
				// Matching is by uid rather than by object, so tapping the same person again
				// unticks them. This holds even if the row object was rebuilt.
				GroupMemberEntity selected = findSelected(row.getUser_uid());
				if(selected != null)
					selectedMembers.remove(selected);
				else
					selectedMembers.add(row);
				// The button is enabled exactly when something is ticked. For example, ticking one
				// row enables it and unticking that row disables it again.
				setTextButtonEnableForTitle(this, btnOK, selectedMembers.size() > 0);
				// The list is redrawn so each checkbox reflects the new selection.
				listAdapter.notifyDataSetChanged();
			}
		});

		if(isSelectable())
		{
			btnOK.setOnClickListener(v -> {
				// This guards against a tap that lands while the button is still enabled but
				// nothing is ticked.
				if(selectedMembers.size() <= 0)
					return;
				if(mode == MODE_VIEW_MEMBERS)
					WidgetUtils.areYouSure(self(), "确定将选中的" + selectedMembers.size() + "人移出本群吗？", $$(R.string.general_prompt)
							, obj -> new SubmitAsyncTask().execute(), null);
				else
					new SubmitAsyncTask().execute();
			});
		}
	}

	/** 模式0、2以及群主的模式1可多选 */
	private boolean isSelectable()
	{
		// Transfer mode and a non-owner's mode 1 have no checkboxes and no submit button.
		return mode == MODE_CREATE_GROUP || mode == MODE_INVITE_MEMBERS || (mode == MODE_VIEW_MEMBERS && isOwner);
	}

	@Override
	protected DataFromServer queryData(String... params)
	{
		// This runs for every mode except create, fetching the group's current members, owner
		// first.
		return HttpRestHelper.submitGetGroupMembersListFromServer(gid);
	}

	@Override
	protected void refreshToView(Object jsonOfMembers)
	{
		// A missing reply or a reply that cannot be parsed gives an empty member list, which shows
		// the empty hint.
		ArrayList<GroupMemberEntity> members = jsonOfMembers == null ? null
				: HttpRestHelper.parseGetGroupMembersListFromServer((String) jsonOfMembers);
		if(members == null)
			members = new ArrayList<>();

		// With no logged-in user, myUid stays null and no member is skipped below.
		String myUid = lu() == null ? null : lu().getUser_uid();
		ArrayList<GroupMemberEntity> rows = new ArrayList<>();
		if(mode == MODE_INVITE_MEMBERS)
		{
			// 只列出还不在群里的好友
			rows = friendsExcept(members);
		}
		else
		{
			for(GroupMemberEntity m : members)
			{
				// 转让时不列自己
				if(mode == MODE_TRANSFER_OWNER && m.getUser_uid().equals(myUid))
					continue;
				rows.add(m);
			}
		}
		showRows(rows);
	}

	private void showRows(ArrayList<GroupMemberEntity> rows)
	{
		listAdapter.setListData(rows);
		// The hint explains the empty list: "no other members" in transfer mode, "no friends to
		// choose" otherwise.
		if(rows.size() <= 0)
		{
			viewHint.setText(mode == MODE_TRANSFER_OWNER ? "本群没有其他成员" : "没有可选择的好友");
			viewHint.setVisibility(View.VISIBLE);
		}
		else
			viewHint.setVisibility(View.GONE);
	}

	/** 好友列表中不在members里的人（members为null时为全部好友）；建群时默认选中defaultSelectedUid */
	private ArrayList<GroupMemberEntity> friendsExcept(ArrayList<GroupMemberEntity> members)
	{
		ArrayList<GroupMemberEntity> rows = new ArrayList<>();
		// This loops over friends times members, and each friend is dropped if any member has the
		// same uid.
		for(RosterElementEntity ree : imc().getFriendsListProvider().getRosterData(this, false).getDataList())
		{
			boolean isMember = false;
			if(members != null)
			{
				for(GroupMemberEntity m : members)
					if(ree.getUser_uid().equals(m.getUser_uid()))
						isMember = true;
			}
			if(isMember)
				continue;

			// Rows built from friends carry the group id and no owner flag, so their checkboxes
			// are always shown.
			GroupMemberEntity row = new GroupMemberEntity();
			row.setG_id(gid);
			row.setUser_uid(ree.getUser_uid());
			row.setNickname(ree.getNickNameWithRemark());
			row.setUserAvatarFileName(ree.getUserAvatarFileName());
			rows.add(row);

			// The findSelected check stops the default friend from being added twice if this
			// method runs again.
			if(mode == MODE_CREATE_GROUP && ree.getUser_uid().equals(defaultSelectedUid) && findSelected(defaultSelectedUid) == null)
				selectedMembers.add(row);
		}
		// The button is refreshed here because pre-ticking the default friend must enable it
		// before any tap.
		if(btnOK != null && isSelectable())
			setTextButtonEnableForTitle(this, btnOK, selectedMembers.size() > 0);
		return rows;
	}

	private GroupMemberEntity findSelected(String uid)
	{
		for(GroupMemberEntity m : selectedMembers)
			if(m.getUser_uid().equals(uid))
				return m;
		return null;
	}

	private static String displayName(GroupMemberEntity m)
	{
		// The name shown is resolved from the user's nickname together with their nickname in this
		// group.
		return GroupsProvider.getNickNameInGroup(m.getNickname(), m.getNickname_ingroup());
	}

	/** 成员行：[gid, uid, 昵称] */
	private ArrayList<ArrayList> toRows(ArrayList<GroupMemberEntity> members)
	{
		// The request payloads expect rows in this shape. Create mode also sends gid here, which
		// the server ignores.
		ArrayList<ArrayList> rows = new ArrayList<>();
		for(GroupMemberEntity m : members)
		{
			ArrayList row = new ArrayList();
			row.add(gid);
			row.add(m.getUser_uid());
			row.add(displayName(m));
			rows.add(row);
		}
		return rows;
	}

	/**
	 * 把本次结果带回调用界面并关闭：模式1、2带回最新群成员数（String），模式3带回更新后的群信息。
	 */
	private void finishWithResult(GroupEntity updatedGroup)
	{
		Intent data = new Intent();
		// Callers must update the cached member count before calling this, because the count is
		// read from the cache at this point.
		GroupEntity ge = imc().getGroupsProvider().getGroupInfoByGid(gid);
		// Transfer mode returns the whole updated group. Other modes return only the cached member
		// count, and only when the group is in the cache.
		if(mode == MODE_TRANSFER_OWNER)
			data.putExtra("__updatedGroupInfo__", updatedGroup);
		else if(ge != null)
			data.putExtra("__currentGroupMemberCount__", ge.getG_member_count());
		setResult(RESULT_OK, data);
		finish();
	}

	/**
	 * 按模式提交：建群、删除成员、邀请好友或转让群主（转让时execute的参数是新群主）。
	 */
	private class SubmitAsyncTask extends DataLoadingAsyncTask2<GroupMemberEntity, Integer, DataFromServer>
	{
		/**
		 * This is set in doInBackground and read again in onPostExecuteImpl to update the cache
		 * and the notice.
		 */
		private GroupMemberEntity newOwner = null;

		public SubmitAsyncTask()
		{
			super(GroupMemberActivity.this, $$(R.string.general_submitting));
		}

		@Override
		protected DataFromServer doInBackground(GroupMemberEntity... params)
		{
			RosterElementEntity localUser = imc().getLocalUserInfo();
			// Without a logged-in user nothing is sent and a default failed result is returned.
			if(localUser == null)
				return DataFromServer.createDefaultFailed();

			// Each selectable mode sends toRows(selectedMembers). Mode 1 sends it as the owner's
			// removal of those users, and mode 2 uses invite type "0", a direct invitation by the
			// current user.
			if(mode == MODE_CREATE_GROUP)
				return HttpRestHelper.submitCreateGroupToServer(localUser.getUser_uid(), localUser.getNickname(), toRows(selectedMembers));
			else if(mode == MODE_VIEW_MEMBERS)
				return HttpRestHelper.submitDeleteOrQuitGroupToServer(localUser.getUser_uid()
						, GroupsProvider.getMyNickNameInGroupEx(context, gid), gid, toRows(selectedMembers));
			else if(mode == MODE_INVITE_MEMBERS)
				return HttpRestHelper.submitInviteToGroupToServer("0", localUser.getUser_uid()
						, GroupsProvider.getMyNickNameInGroupEx(context, gid), gid, toRows(selectedMembers));
			else
			{
				// Only transfer mode calls execute with a parameter, so params[0] is always the
				// chosen member here.
				newOwner = params[0];
				return HttpRestHelper.submitTransferGroupToServer(gid, localUser.getUser_uid(), newOwner.getUser_uid());
			}
		}

		@Override
		protected void onPostExecuteImpl(Object result)
		{
			// 失败已由父类提示
			if(result == null)
				return;

			if(mode == MODE_CREATE_GROUP)
			{
				// Create mode's reply is the new group's JSON, not a status code. A reply that
				// cannot be parsed counts as failure.
				GroupEntity ge = HttpRestHelper.parseCreateGroupFromServer((String) result);
				if(ge == null)
				{
					WidgetUtils.showToast(self(), $$(R.string.general_faild), WidgetUtils.ToastType.WARN);
					return;
				}
				// The new group goes into the local cache before the chat notice is added and the
				// chat screen is opened.
				imc().getGroupsProvider().putGroup(ge);
				GChatDataHelper.addSystenInfo_inviteMembersSucessForLocalUser(self(), selectedMembers, ge.getG_id(), ge.getG_name());

				// 建好后直接进入群聊
				startActivity(IntentFactory.createGroupChatIntent(self(), ge.getG_id(), ge.getG_name()));
				// The chat screen is started first; then this picker reports success and closes
				// behind it.
				setResult(RESULT_OK);
				finish();
				return;
			}

			// Other modes reply "1" on success. "2" means the user is no longer the owner, and any
			// other value is a general failure.
			if(!"1".equals(result))
			{
				WidgetUtils.showToast(self(), "2".equals(result) ? "您已不是群主，操作失败！" : $$(R.string.general_faild), WidgetUtils.ToastType.WARN);
				return;
			}

			// The cached group may be missing, in which case the name passed to the notices is
			// null.
			GroupEntity ge = imc().getGroupsProvider().getGroupInfoByGid(gid);
			String gname = ge == null ? null : ge.getG_name();
			if(mode == MODE_VIEW_MEMBERS)
			{
				GChatDataHelper.addSystenInfo_removeMembersSucessForLocalUser(self(), selectedMembers, gid, gname);
				// This subtracts the number of removed members from the cached count before
				// finishWithResult reads it.
				updateCurrentGroupMemberGroupAfterSubmit(self(), gid, -selectedMembers.size());
				finishWithResult(null);
			}
			else if(mode == MODE_INVITE_MEMBERS)
			{
				GChatDataHelper.addSystenInfo_inviteMembersSucessForLocalUser(self(), selectedMembers, gid, gname);
				// This adds the number of invitees to the cached count before finishWithResult
				// reads it.
				updateCurrentGroupMemberGroupAfterSubmit(self(), gid, selectedMembers.size());
				// 成员变了，群头像会重新生成
				imc().getGroupsProvider().refreshGroupImageUpdateTimestamp(gid);
				finishWithResult(null);
			}
			else
			{
				if(ge != null)
				{
					// The cached entity is changed in place, and that same object is returned to
					// the caller. It is null when the group is not cached.
					ge.setG_owner_user_uid(newOwner.getUser_uid());
					ge.setG_owner_name(newOwner.getNickname());
				}
				GChatDataHelper.addSystenInfo_transferSucessForLocalUser(self(), displayName(newOwner), gid, gname);
				finishWithResult(ge);
			}
		}
	}

	/**
	 * 群成员列表的适配器。
	 */
	private class MemberListAdapter extends AListAdapter2<GroupMemberEntity>
	{
		public MemberListAdapter(Activity context)
		{
			super(context, R.layout.groupchat_groupmember_list_item);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// A recycled row view is reused when available, and every field is reset below for the
			// current row.
			if(convertView == null)
				convertView = layoutInflater.inflate(itemResId, parent, false);

			GroupMemberEntity row = getItem(position);
			CheckBox checkBox = convertView.findViewById(R.id.groupchat_groupmember_list_item_checkBox);
			ImageView viewAvatar = convertView.findViewById(R.id.groupchat_groupmember_list_item_avatarView);
			TextView viewName = convertView.findViewById(R.id.groupchat_groupmember_list_item_nameView);
			TextView viewOwner = convertView.findViewById(R.id.groupchat_groupmember_list_item_ownerView);

			boolean rowIsOwner = "1".equals(row.getBe_owner());
			viewName.setText(displayName(row));
			viewOwner.setVisibility(rowIsOwner ? View.VISIBLE : View.GONE);
			// 群主不能删除自己
			checkBox.setVisibility(isSelectable() && !rowIsOwner ? View.VISIBLE : View.GONE);
			// The tick state is looked up by uid in selectedMembers, not stored on the row.
			checkBox.setChecked(findSelected(row.getUser_uid()) != null);

			ImageCacheLoader.loadAvatarImgWithGlide(context, row.getUser_uid(), row.getUserAvatarFileName(), viewAvatar, 25, R.drawable.default_avatar_yuan_50_3x, false, false);
			return convertView;
		}
	}

	/**
	 * 把标题栏按钮设为文字按钮的样式（并显示它）。
	 */
	public static void setTextButtonStyleForTitle(Activity activity, Button btn)
	{
		// The button starts hidden, so this also makes it visible as well as giving it a plain
		// text look.
		btn.setVisibility(View.VISIBLE);
		btn.setBackgroundColor(Color.TRANSPARENT);
		btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		btn.setMinWidth(WidgetUtils.dip2px(activity, 50));
	}

	/**
	 * 标题栏文字按钮的可用状态（不可用时置灰）。
	 */
	public static void setTextButtonEnableForTitle(Activity activity, Button btn, boolean enable)
	{
		btn.setEnabled(enable);
		// When disabled, the text is drawn grey in addition to the button refusing taps.
		btn.setTextColor(enable ? activity.getResources().getColor(R.color.common_list_light_blue_for_text) : Color.GRAY);
	}

	/**
	 * 群成员增减成功后，把变化数n计入本地群缓存中该群的成员总数。
	 */
	public static void updateCurrentGroupMemberGroupAfterSubmit(Activity activity, String gid, int n)
	{
		// The member count is kept as a String in the cache, so it is parsed, changed and written
		// back as text.
		GroupEntity ge = MyApplication.getInstance(activity).getIMClientManager().getGroupsProvider().getGroupInfoByGid(gid);
		if(ge != null)
			ge.setG_member_count(String.valueOf(Math.max(0, CommonUtils.getIntValue(ge.getG_member_count(), 0) + n)));
	}
}
