/*
 * Fetches a user's profile from the server, by mail or by uid, behind a loading indicator, then
 * routes the result. doInBackground stores its three arguments in fields and calls the HTTP
 * helper. onPostExecuteImpl parses the reply and refreshes either the roster entry or the alert
 * entry for that user, then opens the profile screen, or shows a not-found dialog.
 * gotoWatchUserInfo decides whether a query is needed at all.
 */
package com.renvovan.rainbowchat.network.http.async;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import com.eva.android.widget.DataLoadingAsyncTask2;
import com.eva.android.widget.WidgetUtils;
import com.eva.android.widget.alert.AlertDialog;
import com.eva.framework.dto.DataFromServer;
import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.cache.AlarmsProvider;
import com.renvovan.rainbowchat.cache.FriendsListProvider;
import com.renvovan.rainbowchat.http.logic.dto.RosterElementEntity;
import com.renvovan.rainbowchat.logic.more.UserActivity;
import com.renvovan.rainbowchat.network.http.HttpRestHelper;
import com.renvovan.rainbowchat.utils.IntentFactory;

import net.x52im.mobileimsdk.android.ClientCoreSDK;

/**
 * 通过uid或者email查询用户信息的异步Task。
 */
public class QueryFriendInfo extends DataLoadingAsyncTask2<Object, Integer, DataFromServer> {
	// 是否使用邮箱来查找
	private boolean useMail = false;
	// 邮箱
	private String mailOfFriend = null;
	// uid
	private String uidOfFriend = null;
	
	public QueryFriendInfo(Activity context) {
		super((Activity)context, context.getString(R.string.general_loading));
	}
	
	@Override
	protected DataFromServer doInBackground(Object... parems) {
		// Arguments must come as Boolean, String, String in this order, as gotoWatchUserInfo
		// passes (false, null, uid). Another order fails the casts, and a null first argument
		// fails on unboxing.
		useMail = (Boolean)parems[0];
		mailOfFriend = (String)parems[1];
		uidOfFriend = (String)parems[2];
		
		return HttpRestHelper.submitGetFriendInfoToServer(useMail, mailOfFriend, uidOfFriend);
	}

	@Override
	protected void onPostExecuteImpl(Object jsonOfResult) {		
		// 就从返回的json中构造出一个用户信息对象
		RosterElementEntity friendInfo = null;
		// The result is read as a JSON string; a null result and a parse that yields null both
		// lead to the not-found branch below.
		if(jsonOfResult != null)
			friendInfo = HttpRestHelper.parseGetFriendInfoFromServer((String)jsonOfResult);

		// 获取friend信息成功 
		if(friendInfo != null) {
			// 获取通讯录实例
			FriendsListProvider flp = MyApplication.getInstance2().getIMClientManager().getFriendsListProvider();
			// 如果是好友
			if(flp != null && flp.isUserInRoster2(friendInfo.getUser_uid())) {
				// 则将本次服务器上获取到的最新数据更新到通讯录中（保证通讯录中的数据是最新的）
				flp.putFriend(friendInfo);
			}
			// 非好友
			else {
				// 提醒页面支持显示此项
				AlarmsProvider ap = MyApplication.getInstance2().getIMClientManager().getAlarmsProvider();
				// Non-friends are not added to the roster; only the alert item for this uid gets
				// the fresh nickname and avatar.
				if(ap != null) {
					// 更新提醒页面中好友项的用户名信息
					ap.updateAlarmTitleAndExtra1(8
								, friendInfo.getUser_uid(), friendInfo.getNickname(), friendInfo.getUserAvatarFileName(), true);
				}
			}
			
			if(context != null)
				context.startActivity(IntentFactory.createFriendInfoIntent(context, friendInfo));
		}
		else if(context != null) {
			// useMail and mailOfFriend were set in doInBackground, which runs before this
			// callback, so the dialog can offer an invite to the mail that was searched.
			if(useMail)
				new AlertDialog.Builder(context).setTitle(R.string.sns_find_firend_form_mail_not_exist).setMessage(R.string.sns_find_firend_form_mail_not_exist_tip)
					.setPositiveButton(R.string.sns_find_firend_form_invite_uid, new DialogInterface.OnClickListener() { 
						public void onClick(DialogInterface dialog, int whichButton) { 
							((Activity)context).startActivity(IntentFactory.createInviteFriendIntent((Activity)context, mailOfFriend));
						} })
					.setNegativeButton(R.string.general_back, null).show();
			else
				new AlertDialog.Builder(context).setTitle(R.string.general_tip).setMessage(R.string.sns_find_firend_form_uid_not_exist_tip)
					.setNegativeButton(R.string.general_ok, null).show();
		}
	}
	
	/**
	 * 发起请求到服务端，目的是获取用户信息，供查看用户信息界面使用。
	 */
	public static void gotoWatchUserInfo(Activity context, String uid, RosterElementEntity userInfo) {
		// The local user's own uid opens the account screen with request code 1 instead of the
		// friend profile screen.
		if(MyApplication.getInstance2().getIMClientManager().isLocalUser(uid)) {
			Intent intent = new Intent(context, UserActivity.class); 
			context.startActivityForResult(intent, 1);
		} else {
			// A passed-in entity is used even when online; only with no entity does connectivity
			// decide between a server query and the roster cache.
			if(userInfo != null) {
				context.startActivity(IntentFactory.createFriendInfoIntent(context, userInfo));
			} else {
				if(ClientCoreSDK.getInstance().isConnectedToServer()) {
					new QueryFriendInfo(context).execute(false, null, uid);
				}
				// 当前与服务器断开情况下
				else {
					// Offline, only friends can be shown, from their cached roster entry; anyone
					// else, or a friend with no cached entry, gets a warning toast.
					FriendsListProvider flp = MyApplication.getInstance2().getIMClientManager().getFriendsListProvider();
					// 看看是否是好友关系
					if(flp != null && flp.isUserInRoster2(uid)) {
						// 取缓存
						RosterElementEntity user = flp.getFriendInfoByUid2(uid);
						// 取到了缓存（正常情况下）
						if(user != null) {
							context.startActivity(IntentFactory.createFriendInfoIntent(context, user));
						}
						else {
							WidgetUtils.showToastLong(context, context.getResources().getString(R.string.chat_message_send_error), WidgetUtils.ToastType.WARN);
						}

					}
					// 不是好友关系
					else {
						WidgetUtils.showToastLong(context, context.getResources().getString(R.string.chat_message_send_error), WidgetUtils.ToastType.WARN);
					}
				}
			}
		}
	}
}
