package com.renvovan.rainbowchat.network.http;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.eva.framework.dto.DataFromServer;
import com.eva.framework.dto.LoginInfo2;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.renvovan.rainbowchat.SystemConfig;
import com.renvovan.rainbowchat.common.dto.AutoUpdateInfoFromServer;
import com.renvovan.rainbowchat.http.logic.dto.GroupEntity;
import com.renvovan.rainbowchat.http.logic.dto.GroupMemberEntity;
import com.renvovan.rainbowchat.http.logic.dto.OfflineMsgDTO;
import com.renvovan.rainbowchat.http.logic.dto.RosterElementEntity;
import com.renvovan.rainbowchat.http.logic.dto.UsernameRegistration;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * The app's REST calls. Each submit/query method blocks (call it off the UI thread) and posts
 * {"action": "...", ...} as JSON to SERVER_ROOT/rainbowchat_pro/rest; the reply
 * {"success": bool, "returnValue": String} becomes the DataFromServer. returnValue is "1" for
 * done, "2" for not owner / old password wrong, or JSON that the parseXxx methods read.
 */
public class HttpRestHelper
{
	private static final int CONNECT_TIMEOUT = 10000;
	private static final int READ_TIMEOUT = 30000;

	/** The REST address made from the server setting. */
	public static String getRestURL()
	{
		return SystemConfig.getServerRoot() + "/rainbowchat_pro/rest";
	}

	/** Where AvatarHelper.AvatarUploadAsync sends the user's new avatar (multipart, user_uid). */
	public static String getUserAvatarUploadURL()
	{
		return SystemConfig.getServerRoot() + "/rainbowchat_pro/UserAvatarUploader";
	}

	/**
	 * Posts one action with its parameters (name, value, name, value...); never throws: a
	 * network or server error gives a failed result whose returnValue is the error text.
	 */
	private static DataFromServer post(String action, Object... params)
	{
		DataFromServer dfs = new DataFromServer();
		JSONObject body = new JSONObject();
		body.put("action", action);
		for (int i = 0; i + 1 < params.length; i += 2)
			body.put((String) params[i], params[i + 1]);

		HttpURLConnection c = null;
		try
		{
			c = (HttpURLConnection) new URL(getRestURL()).openConnection();
			c.setConnectTimeout(CONNECT_TIMEOUT);
			c.setReadTimeout(READ_TIMEOUT);
			c.setRequestMethod("POST");
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
			OutputStream out = c.getOutputStream();
			out.write(body.toJSONString().getBytes("UTF-8"));
			out.close();

			int code = c.getResponseCode();
			InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int n;
			while (in != null && (n = in.read(buf)) != -1)
				bytes.write(buf, 0, n);
			if (in != null)
				in.close();
			String text = bytes.toString("UTF-8");
			if (code != HttpURLConnection.HTTP_OK)
			{
				dfs.setSuccess(false);
				dfs.setReturnValue("HTTP " + code + ": " + text);
				return dfs;
			}
			JSONObject reply = JSON.parseObject(text);
			dfs.setSuccess(reply.getBooleanValue("success"));
			dfs.setReturnValue(reply.getString("returnValue"));
		}
		catch (Exception e)
		{
			dfs.setSuccess(false);
			dfs.setReturnValue(e.toString());
		}
		finally
		{
			if (c != null)
				c.disconnect();
		}
		return dfs;
	}

	private static <T> T fromJson(String json, Type type)
	{
		if (json == null)
			return null;
		try
		{
			return new Gson().fromJson(json, type);
		}
		catch (RuntimeException e)
		{
			return null;
		}
	}

	private static ArrayList<RosterElementEntity> parseUserList(String json)
	{
		return fromJson(json, new TypeToken<ArrayList<RosterElementEntity>>(){}.getType());
	}

	/*********************************************************** accounts */

	/** Reply JSON {update_info, authed_info}; authed_info is absent when name or password is wrong. */
	public static DataFromServer submitLoginToServer(LoginInfo2 ai)
	{
		return post("login", "loginName", ai.getLoginName(), "loginPsw", ai.getLoginPsw()
				, "clientVersion", ai.getClientVersion(), "deviceInfo", ai.getDeviceInfo(), "osType", ai.getOsType());
	}

	public static RosterElementEntity parseLoginFromServer(String authedInfoJson)
	{
		return fromJson(authedInfoJson, RosterElementEntity.class);
	}

	/** Reply: the new uid, or "0" when the username is taken. */
	public static DataFromServer submitRegisterToServer(UsernameRegistration u)
	{
		return post("register", "username", u.username, "nickname", u.getNickname()
				, "user_psw", u.getUser_psw(), "user_sex", u.getUser_sex());
	}

	public static String parseRegisterFromServer(String retVal)
	{
		return retVal == null ? null : retVal.trim();
	}

	public static DataFromServer submitForgotPasswordToServer(String mail)
	{
		return post("forgot_password", "mail", mail);
	}

	public static DataFromServer submitCheckUpdateToServer(String clientVersionCode)
	{
		return post("check_update", "clientVersion", clientVersionCode);
	}

	public static AutoUpdateInfoFromServer parseCheckUpdateFromServer(String json)
	{
		return fromJson(json, AutoUpdateInfoFromServer.class);
	}

	/** "1" done, "2" the old password is wrong. */
	public static DataFromServer submitUserPasswordModifiyToServer(String oldPsw, String newPsw, String uid)
	{
		return post("user_password", "old_psw", oldPsw, "new_psw", newPsw, "uid", uid);
	}

	public static DataFromServer submitUserBaseInfoModifiyToServer(String nickName, String sex, String uid)
	{
		return post("user_base_info", "nickname", nickName, "user_sex", sex, "uid", uid);
	}

	public static DataFromServer submitUserWhatsUpModifiyToServer(String whatsUp, String uid)
	{
		return post("user_whats_up", "whatsUp", whatsUp, "uid", uid);
	}

	public static DataFromServer submitUserOtherCaptionModifiyToServer(String otherCaption, String uid)
	{
		return post("user_other_caption", "userDesc", otherCaption, "uid", uid);
	}

	/*********************************************************** users and friends */

	/** Reply: the user's JSON, or null when there is none (by login name when useMail). */
	public static DataFromServer submitGetFriendInfoToServer(boolean useMail, String mail, String uid)
	{
		return post("user_info", "useMail", useMail, "mail", mail, "uid", uid);
	}

	public static RosterElementEntity parseGetFriendInfoFromServer(String json)
	{
		return fromJson(json, RosterElementEntity.class);
	}

	/** male and onlineStatus: "-1" any, "1" male / online, "0" female / offline. */
	public static DataFromServer submitGetRandomFindFriendsToServer(String myUid, String male, String onlineStatus)
	{
		return post("random_find", "uid", myUid, "male", male, "online", onlineStatus);
	}

	public static ArrayList<RosterElementEntity> parseGetRandomFindFriendsFromServer(String json)
	{
		return parseUserList(json);
	}

	/** Reply: the friends (with remarks and liveStatus 1 online / 0 offline). */
	public static DataFromServer submitGetRosterToServer(String uid)
	{
		return post("roster", "uid", uid);
	}

	public static ArrayList<RosterElementEntity> parseGetRosterFromServer(String json)
	{
		return parseUserList(json);
	}

	public static DataFromServer submitDeleteFriendToServer(String myUid, String friendUid)
	{
		return post("delete_friend", "uid", myUid, "friend_uid", friendUid);
	}

	public static DataFromServer submitRosterRemarkModifiyToServer(String remark, String mobileNum, String moreDesc, String myUid, String friendUid)
	{
		return post("roster_remark", "remark", remark, "mobile", mobileNum, "more_desc", moreDesc, "uid", myUid, "friend_uid", friendUid);
	}

	/** Reply: the pending requests to uid, newest first (ex10 = time ms, ex1 = request text). */
	public static DataFromServer submitGetOfflineAddFriendsReqToServer(String uid)
	{
		return post("offline_friend_reqs", "uid", uid);
	}

	public static ArrayList<RosterElementEntity> parseGetOfflineAddFriendsReqFromServer(String json)
	{
		ArrayList<RosterElementEntity> l = parseUserList(json);
		return l == null ? new ArrayList<RosterElementEntity>() : l;
	}

	public static DataFromServer submitInviteFriendToServer(String toMail, String myNickName, String myMail, String myUid)
	{
		return post("invite_mail", "to_mail", toMail, "nickname", myNickName, "mail", myMail, "uid", myUid);
	}

	/** Reply: the chat messages stored for myUid while offline (only fromUid's when given); the server then drops them. */
	public static DataFromServer submitGetOfflineChatMessagesToServer(String myUid, String fromUid)
	{
		return post("offline_msgs", "uid", myUid, "from_uid", fromUid);
	}

	public static ArrayList<OfflineMsgDTO> parseGetOfflineChatMessagesFromServer(String json)
	{
		return fromJson(json, new TypeToken<ArrayList<OfflineMsgDTO>>(){}.getType());
	}

	/*********************************************************** photos, profile voices, gifts */

	/** Reply rows [file_name, size, time ms], newest first, at most 4. */
	public static DataFromServer queryPhotosPreviewListFromServer(String uid)
	{
		return post("photos_preview", "uid", uid);
	}

	/** Reply rows [file_name, size, time ms], newest first. */
	public static DataFromServer queryPhotosListFromServer(String uid)
	{
		return post("photos_list", "uid", uid);
	}

	/** Reply rows [file_name, size, time ms], newest first. */
	public static DataFromServer queryPVoicesListFromServer(String uid)
	{
		return post("pvoices_list", "uid", uid);
	}

	public static DataFromServer submitDeletePhotoToServer(String uid, String fileName)
	{
		return post("delete_photo", "uid", uid, "file_name", fileName);
	}

	public static DataFromServer submitDeletePVoiceToServer(String uid, String fileName)
	{
		return post("delete_pvoice", "uid", uid, "file_name", fileName);
	}

	/** Reply rows [ident, name, price, drawable name, dialogue]. */
	public static DataFromServer queryGifsFromServer()
	{
		return post("gifts");
	}

	/** Reply rows [ident, name, price, drawable name, quantity]. */
	public static DataFromServer queryUserGifsFromServer(String uid)
	{
		return post("user_gifts", "uid", uid);
	}

	/*********************************************************** big files */

	/** fileType: 0 file, 1 short video. Reply {retCode: "1" all here, "2" chunks 1..chunkCount here, else none}. */
	public static DataFromServer queryBigFileInfoFromServer(String fileMd5, String uid, int fileType)
	{
		return post("big_file_info", "file_md5", fileMd5, "uid", uid, "kind", String.valueOf(fileType));
	}

	public static JSONObject parseBigFileInfoFromServer(String json)
	{
		return JSON.parseObject(json);
	}

	/*********************************************************** groups (member rows: [gid, uid, nickname]) */

	/** Reply: the group's JSON as seen by myUid (imIsInGroup "1" if a member), or null when gone. */
	public static DataFromServer submitGetGroupInfoToServer(String gid, String myUid)
	{
		return post("group_info", "gid", gid, "uid", myUid);
	}

	public static GroupEntity parseGetGroupInfoFromServer(String json)
	{
		return fromJson(json, GroupEntity.class);
	}

	public static DataFromServer submitGetGroupsListFromServer(String uid)
	{
		return post("groups_list", "uid", uid);
	}

	public static ArrayList<GroupEntity> parseGetGroupsListFromServer(String json)
	{
		return fromJson(json, new TypeToken<ArrayList<GroupEntity>>(){}.getType());
	}

	/** Creates a group owned by ownerUid with the members of the rows (their gid is ignored); reply: the group's JSON. */
	public static DataFromServer submitCreateGroupToServer(String ownerUid, String ownerNickName, ArrayList<ArrayList> members)
	{
		return post("group_create", "uid", ownerUid, "nickname", ownerNickName, "members", members);
	}

	public static GroupEntity parseCreateGroupFromServer(String json)
	{
		return fromJson(json, GroupEntity.class);
	}

	/** Reply: the members, owner first. */
	public static DataFromServer submitGetGroupMembersListFromServer(String gid)
	{
		return post("group_members", "gid", gid);
	}

	public static ArrayList<GroupMemberEntity> parseGetGroupMembersListFromServer(String json)
	{
		return fromJson(json, new TypeToken<ArrayList<GroupMemberEntity>>(){}.getType());
	}

	/** inviteType "1": the users of the rows join through sharedByUid's QR card; else sharedByUid invites them. "1" done. */
	public static DataFromServer submitInviteToGroupToServer(String inviteType, String sharedByUid, String sharedByNickName, String gid, ArrayList<ArrayList> members)
	{
		return post("group_invite", "invite_type", inviteType, "by_uid", sharedByUid, "by_nickname", sharedByNickName, "gid", gid, "members", members);
	}

	/** Rows naming only uid: uid quits. Else the owner uid removes the rows' users ("2": not owner). */
	public static DataFromServer submitDeleteOrQuitGroupToServer(String uid, String nickName, String gid, ArrayList<ArrayList> members)
	{
		return post("group_remove", "uid", uid, "nickname", nickName, "gid", gid, "members", members);
	}

	/** "1" done, "2" not the owner. */
	public static DataFromServer submitDismissGroupToServer(String uid, String nickName, String gid)
	{
		return post("group_dismiss", "uid", uid, "nickname", nickName, "gid", gid);
	}

	/** The owner hands the group to newOwnerUid, a member. "1" done, "2" not possible (not owner / not member). */
	public static DataFromServer submitTransferGroupToServer(String gid, String ownerUid, String newOwnerUid)
	{
		return post("group_transfer", "gid", gid, "uid", ownerUid, "new_owner_uid", newOwnerUid);
	}

	public static DataFromServer submitGroupNameModifiyToServer(String newName, String gid, String uid, String myNickNameInGroup)
	{
		return post("group_name", "name", newName, "gid", gid, "uid", uid, "nickname", myNickNameInGroup);
	}

	public static DataFromServer submitGroupNickNameModifiyToServer(String nickName, String gid, String uid)
	{
		return post("group_nickname", "nickname", nickName, "gid", gid, "uid", uid);
	}

	/** "1" done, "2" not the owner. */
	public static DataFromServer submitGroupNoticeModifiyToServer(String notice, String uid, String gid)
	{
		return post("group_notice", "notice", notice, "uid", uid, "gid", gid);
	}
}
