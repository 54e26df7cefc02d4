/*
 * Downloads the local user's offline chat messages and files each one into the matching local chat
 * store. doInBackground sends the request, optionally for a single sender uid. onPostExecute
 * parses the reply into message records and, for each record, picks group, friend or temporary
 * chat handling. A run without a local user returns a default failure instead of querying.
 */
package com.renvovan.rainbowchat.network.http.async;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.eva.epc.common.util.CommonUtils;
import com.eva.framework.dto.DataFromServer;
import com.renvovan.rainbowchat.IMClientManager;
import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.cache.FriendsListProvider;
import com.renvovan.rainbowchat.http.logic.dto.OfflineMsgDTO;
import com.renvovan.rainbowchat.im.dto.MsgBody4Group;
import com.renvovan.rainbowchat.im.dto.MsgBody4Guest;
import com.renvovan.rainbowchat.logic.chat_friend.utils.ChatDataHelper;
import com.renvovan.rainbowchat.logic.chat_group.utils.GChatDataHelper;
import com.renvovan.rainbowchat.logic.chat_guest.utils.TChatDataHelper;
import com.renvovan.rainbowchat.logic.chat_guest.utils.TMessageHelper;
import com.renvovan.rainbowchat.network.http.HttpRestHelper;
import com.renvovan.rainbowchat.utils.ToolKits;

import java.util.ArrayList;

public class QueryOfflineChatMsgAsync extends AsyncTask<String, Integer, DataFromServer> {
	private final static String TAG = QueryOfflineChatMsgAsync.class.getSimpleName();

	private Context context = null;
	
	public QueryOfflineChatMsgAsync(Context context) {
		super();
		this.context = context;
	}
	
	@Override
	protected DataFromServer doInBackground(String... params) {
		IMClientManager imc = MyApplication.getInstance2().getIMClientManager();

		String fromUserUid = null;

		// The sender uid is optional: with no arguments it stays null, and null is sent to the
		// server.
		if (params != null && params.length > 0) {
			fromUserUid = params[0];
		}

		// With no local user there is no uid to query for, so an error alert is raised and a
		// default failure is returned.
		if(imc.getLocalUserInfo() == null) {
			ToolKits.fetalErrorAlert(context);
			return DataFromServer.createDefaultFailed();
		}
		
		return HttpRestHelper.submitGetOfflineChatMessagesToServer(imc.getLocalUserInfo().getUser_uid(), fromUserUid == null ? null : fromUserUid);
	}

	@Override
	protected void onPostExecute(DataFromServer result) {
		if(result != null) {
			DataFromServer dfs = (DataFromServer) result;
			// A null result skips everything silently, while an unsuccessful one is logged below.
			if(dfs != null && dfs.isSuccess()) {
				
				IMClientManager imc = MyApplication.getInstance2().getIMClientManager();
				ArrayList<OfflineMsgDTO> srcTempChatMsg = HttpRestHelper
						.parseGetOfflineChatMessagesFromServer((String) dfs.getReturnValue());
				
				if(srcTempChatMsg != null && srcTempChatMsg.size() > 0) {
					Log.d(TAG, "离线消息读取成功，共有消息条数：" + srcTempChatMsg.size());
					
					for(OfflineMsgDTO tcmd : srcTempChatMsg) {
						Log.i(TAG, "正在处理离线消息数据DTO->"+ tcmd);

						// 群聊消息（chat_type为2）
						if(CommonUtils.getIntValue(tcmd.getChat_type(), -1) == 2) {
							// 以便添加到最近聊天列表中
							MsgBody4Group dd = MsgBody4Group.constructGroupChatMsgBody(tcmd.getMsg_type(), tcmd.getUser_uid(), tcmd.getNickName(), tcmd.getGroup_id(), tcmd.getMsg_content(), tcmd.getParent_fp());

							GChatDataHelper.addChatMessageData_incoming(context, tcmd.getMsg_content2()
									, tcmd.getGroup_id(), tcmd.getGroup_name(), dd
									, CommonUtils.getLongValue(tcmd.getHistory_time2()), false, false);
						}
						// 好友消息
						else {
							FriendsListProvider rp = imc.getFriendsListProvider();
							// A non-group message counts as a friend message only if its sender is
							// in the roster at processing time; otherwise it goes to temporary
							// chat.
							if(rp != null && rp.isUserInRoster2(tcmd.getUser_uid())) {
								ChatDataHelper.addChatMessageData_incoming(context, tcmd.getMsg_content2()
										, rp.getFriendInfoByUid2(tcmd.getUser_uid()), tcmd.getMsg_content()
										, CommonUtils.getLongValue(tcmd.getHistory_time2()), false, false, tcmd.getMsg_type());
							}
							// 临时聊天消息
							else {
								// The temporary-chat body is built from the record's sender and
								// its friend_user_uid, which the group and friend branches do not
								// use.
								MsgBody4Guest dd = TMessageHelper.constructTempChatMsgDTO(tcmd.getMsg_type(), tcmd.getUser_uid(), tcmd.getNickName(), tcmd.getFriend_user_uid(), tcmd.getMsg_content());

								TChatDataHelper.addChatMessageData_incoming(context, tcmd.getMsg_content2()
										, dd, CommonUtils.getLongValue(tcmd.getHistory_time2()), false, false);
							}
						}
					}
				}
			} else {
				Log.e(TAG, "离线消息从服务端获取失败.");
			}
		}
	}
}
