/*
 * Fills a list with the local friend roster, one row per friend, showing the display name with
 * remark. Tapping a row returns that friend's uid and own nickname. initViews copies the roster
 * into two parallel lists, friends and the names the adapter shows. Because of that, a clicked
 * position indexes friends directly.
 */
package com.renvovan.rainbowchat.logic.chat_root;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.eva.android.ArrayListObservable;
import com.eva.android.widget.ActivityRoot;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.http.logic.dto.RosterElementEntity;
import com.renvovan.rainbowchat.logic.chat_root.model.ContactMeta;

import java.util.ArrayList;

/**
 * 名片选择界面：列出好友，点选一个后以RESULT_OK返回.
 * <p>
 * The result's extra "selected_user" is a ContactMeta (uid and nickname of the chosen friend):
 * the chat screens read it that way for request code 1011. Back returns no data, so nothing is sent.
 */
public class UserChooseActivity extends ActivityRoot
{
	private ListView listView = null;
	// 列表中的好友（与列表项一一对应）
	private final ArrayList<RosterElementEntity> friends = new ArrayList<RosterElementEntity>();

	@Override
	protected void initViews(Bundle savedInstanceState)
	{
		this.customeTitleBarResId = R.id.user_choose_activity_titleBar;
		setContentView(R.layout.user_choose_activity);
		setTitle(R.string.user_choose_title);

		listView = findViewById(R.id.user_choose_activity_listView);

		// 好友列表直接取自本地缓存
		ArrayListObservable<RosterElementEntity> roster = imc().getFriendsListProvider().getRosterData(this, false);
		ArrayList<String> names = new ArrayList<String>();
		// The shared roster is locked while being copied. Working from the copy means later roster
		// changes cannot shift positions on this screen.
		synchronized (roster)
		{
			for(RosterElementEntity ree : roster.getDataList())
			{
				friends.add(ree);
				names.add(ree.getNickNameWithRemark());
			}
		}
		listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
		// With no friends the list is hidden, so no row can be tapped and only Back leaves, which
		// returns no result.
		if(friends.isEmpty())
		{
			listView.setVisibility(View.GONE);
			findViewById(R.id.user_choose_activity_emptyView).setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void initListeners()
	{
		listView.setOnItemClickListener((parent, view, position, id) -> {
			// friends and names were filled in the same loop, so position N here is the row
			// labelled with names[N].
			RosterElementEntity ree = friends.get(position);
			// 名片里是对方自己的昵称（备注只在本地有效）
			Intent data = new Intent();
			data.putExtra("selected_user", new ContactMeta(ree.getUser_uid(), ree.getNickname()));
			setResult(RESULT_OK, data);
			finish();
		});
	}
}
