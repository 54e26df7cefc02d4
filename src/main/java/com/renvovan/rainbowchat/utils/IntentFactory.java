/*
 * Builds the intent that opens each screen and reads its extras back. Every create method pairs
 * with a parse method that uses the same "__name__" keys. Most parse methods return their values
 * as an ArrayList in the order given in their comment, so callers pick entries by position and
 * cast them. The defaults applied when an extra is absent live in the parse methods, not in the
 * create methods. Three methods also consult the logged-in user held by the application's IM
 * client manager.
 */
package com.renvovan.rainbowchat.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.http.logic.dto.GroupEntity;
import com.renvovan.rainbowchat.http.logic.dto.RosterElementEntity;
import com.renvovan.rainbowchat.http.logic.dto.UsernameRegistration;
import com.renvovan.rainbowchat.logic.chat_friend.FriendChattingActivity;
import com.renvovan.rainbowchat.logic.chat_friend.vv.VideoCallComeActivity;
import com.renvovan.rainbowchat.logic.chat_friend.vv.VideoCallOutActivity;
import com.renvovan.rainbowchat.logic.chat_group.GroupChattingActivity;
import com.renvovan.rainbowchat.logic.chat_guest.TempChattingActivity;
import com.renvovan.rainbowchat.logic.chat_root.UserChooseActivity;
import com.renvovan.rainbowchat.logic.chat_root.model.LocationMeta;
import com.renvovan.rainbowchat.logic.chat_root.sendfile.BigFileViewerActivity;
import com.renvovan.rainbowchat.logic.chat_root.sendlocation.GetLocationActivity;
import com.renvovan.rainbowchat.logic.chat_root.sendlocation.ViewLocationActivity;
import com.renvovan.rainbowchat.logic.chat_root.sendshortvideo.ShortVideoRecordActivity;
import com.renvovan.rainbowchat.logic.more.HelpActivity;
import com.renvovan.rainbowchat.logic.profile.photo.PhotosViewActivity;
import com.renvovan.rainbowchat.logic.profile.voice.PVoiceViewActivity;
import com.renvovan.rainbowchat.logic.qrcode.QRCodeGenerateActivity;
import com.renvovan.rainbowchat.logic.qrcode.QRCodeScanActivity;
import com.renvovan.rainbowchat.logic.qrcode.utils.QRCodeScheme;
import com.renvovan.rainbowchat.logic.sns_friend.ChatInfoActivity;
import com.renvovan.rainbowchat.logic.sns_friend.FindFriendFormActivity;
import com.renvovan.rainbowchat.logic.sns_friend.FindFriendResultActivity2;
import com.renvovan.rainbowchat.logic.sns_friend.FriendInfoActivity;
import com.renvovan.rainbowchat.logic.sns_friend.FriendRemarkEditActivity;
import com.renvovan.rainbowchat.logic.sns_friend.FriendReqProcessActivity;
import com.renvovan.rainbowchat.logic.sns_friend.FriendsReqListActivity;
import com.renvovan.rainbowchat.logic.sns_friend.InviteFriendActivity;
import com.renvovan.rainbowchat.logic.sns_group.GroupInfoActivity;
import com.renvovan.rainbowchat.logic.sns_group.GroupMemberActivity;
import com.renvovan.rainbowchat.logic.sns_group.GroupsActivity;
import com.renvovan.rainbowchat.logic.sns_group.JoinGroupActivity;
import com.renvovan.rainbowchat.logic.main.LoginActivity;
import com.renvovan.rainbowchat.logic.main.MainActivity;
import com.renvovan.rainbowchat.logic.more.CommonWebActivity2;
import com.renvovan.rainbowchat.logic.register.RegisterSuccessActivity;

import com.eva.epc.common.util.CommonUtils;

import java.util.ArrayList;

/**
 * 构造各界面跳转Intent（及解析其参数）的工厂类.
 */
public class IntentFactory
{
	/**
	 * 打开登录界面.
	 */
	public static Intent createLoginIntent(Context context)
	{
		// Both extras are put as null, so parseLoginIntent then yields [null, null] and the login
		// screen starts with empty fields.
		return createLoginIntent(context, null, null);
	}

	/**
	 * 打开登录界面，并带上要填入的用户名和密码（也用作注册成功后返回给登录界面的数据）.
	 */
	public static Intent createLoginIntent(Context context, String loginName, String loginPsw)
	{
		Intent intent = new Intent(context, LoginActivity.class);
		intent.putExtra("__loginName__", loginName);
		intent.putExtra("__loginPsw__", loginPsw);
		return intent;
	}

	/**
	 * @return [用户名, 密码]，未带时为null
	 */
	public static ArrayList<String> parseLoginIntent(Intent intent)
	{
		// The result always has two entries, name then password; callers test each entry for null
		// rather than testing the list's size.
		ArrayList<String> datas = new ArrayList<String>();
		datas.add(intent.getStringExtra("__loginName__"));
		datas.add(intent.getStringExtra("__loginPsw__"));
		return datas;
	}

	/**
	 * 打开登录后的主界面.
	 */
	public static Intent createPortalIntent(Activity activity)
	{
		return new Intent(activity, MainActivity.class);
	}

	public static Intent createRegisterSuccessIntent(Activity activity, UsernameRegistration u)
	{
		Intent intent = new Intent(activity, RegisterSuccessActivity.class);
		intent.putExtra("__registration__", u);
		return intent;
	}

	public static UsernameRegistration parseRegisterSuccessIntent(Intent intent)
	{
		// A missing extra gives null; a present one must have been put as a UsernameRegistration,
		// or the cast fails.
		return (UsernameRegistration) intent.getSerializableExtra("__registration__");
	}

	/**
	 * 打开网页浏览界面.
	 *
	 * @param forSafe true表示只允许浏览该网址（页面内链接不在本界面中打开）
	 */
	public static Intent createCommonWebActivity2Intent(Activity activity, String url, String title, boolean forSafe)
	{
		Intent intent = new Intent(activity, CommonWebActivity2.class);
		intent.putExtra("__url__", url);
		intent.putExtra("__title__", title);
		intent.putExtra("__forSafe__", forSafe);
		return intent;
	}

	/**
	 * @return [网址, 标题, 是否只允许该网址(Boolean)]
	 */
	public static ArrayList<Object> parseCommonWebActivity2Intent(Intent intent)
	{
		ArrayList<Object> datas = new ArrayList<Object>();
		datas.add(intent.getStringExtra("__url__"));
		datas.add(intent.getStringExtra("__title__"));
		// An absent "__forSafe__" reads as true, so an intent that lacks this extra opens in the
		// restricted mode; the create method above always puts it.
		datas.add(intent.getBooleanExtra("__forSafe__", true));
		return datas;
	}

	/* ------------------------------------------------------------ 好友、陌生人 */

	public static Intent createFindFriendIntent(Activity activity)
	{
		return new Intent(activity, FindFriendFormActivity.class);
	}

	/**
	 * @param onlineStatus 在线状态条件
	 * @param gender 性别条件
	 */
	public static Intent createFriendInfoListIntent(Activity activity, String onlineStatus, String gender)
	{
		Intent intent = new Intent(activity, FindFriendResultActivity2.class);
		intent.putExtra("__onlineStatus__", onlineStatus);
		intent.putExtra("__gender__", gender);
		return intent;
	}

	/** @return [在线状态条件, 性别条件] */
	public static ArrayList parseFriendInfoListIntent(Intent intent)
	{
		// A raw list: each entry is a String or null, and the caller casts by position.
		ArrayList datas = new ArrayList();
		datas.add(intent.getStringExtra("__onlineStatus__"));
		datas.add(intent.getStringExtra("__gender__"));
		return datas;
	}

	public static Intent createFriendInfoIntent(Context context, RosterElementEntity friendInfo)
	{
		Intent intent = new Intent(context, FriendInfoActivity.class);
		intent.putExtra("__friendInfo__", friendInfo);
		return intent;
	}

	/** @return [RosterElementEntity] */
	public static ArrayList parseFriendInfoIntent(Intent intent)
	{
		ArrayList datas = new ArrayList();
		// getSerializableExtra returns Object, so the single entry is the RosterElementEntity or
		// null and the caller casts it.
		datas.add(intent.getSerializableExtra("__friendInfo__"));
		return datas;
	}

	public static Intent createFriendRemarkEditIntent(Activity activity, String friendUid)
	{
		Intent intent = new Intent(activity, FriendRemarkEditActivity.class);
		// Several screens use the key "__friendUid__"; each parse method reads only its own
		// intent, so the shared key does not clash.
		intent.putExtra("__friendUid__", friendUid);
		return intent;
	}

	/** @return [好友uid] */
	public static ArrayList parseFriendRemarkEditIntent(Intent intent)
	{
		ArrayList datas = new ArrayList();
		datas.add(intent.getStringExtra("__friendUid__"));
		return datas;
	}

	public static Intent createVerificationRemindersActivityIntent(Activity activity)
	{
		// Carries no extras; the request list screen has nothing to parse.
		return new Intent(activity, FriendsReqListActivity.class);
	}

	public static Intent createFriendReqProcessIntent(Activity activity, RosterElementEntity reqUser)
	{
		Intent intent = new Intent(activity, FriendReqProcessActivity.class);
		intent.putExtra("__reqUser__", reqUser);
		return intent;
	}

	/** @return [RosterElementEntity] */
	public static ArrayList parseFriendReqProcessIntent(Intent intent)
	{
		ArrayList datas = new ArrayList();
		datas.add(intent.getSerializableExtra("__reqUser__"));
		return datas;
	}

	public static Intent createInviteFriendIntent(Activity activity)
	{
		// Delegates with a null address, so parseInviteFriendIntent returns null and nothing is
		// prefilled.
		return createInviteFriendIntent(activity, null);
	}

	/** @param toMail 预先填入的被邀请者邮箱，可为null */
	public static Intent createInviteFriendIntent(Activity activity, String toMail)
	{
		Intent intent = new Intent(activity, InviteFriendActivity.class);
		intent.putExtra("__toMail__", toMail);
		return intent;
	}

	public static String parseInviteFriendIntent(Intent intent)
	{
		// Returns the String itself, not a list.
		return intent.getStringExtra("__toMail__");
	}

	public static Intent createChatInfoIntent(Activity activity, String friendUid, String friendNickName)
	{
		Intent intent = new Intent(activity, ChatInfoActivity.class);
		intent.putExtra("__friendUid__", friendUid);
		intent.putExtra("__friendNickName__", friendNickName);
		return intent;
	}

	/** @return [uid, 昵称] */
	public static ArrayList<String> parseChatInfoIntent(Intent intent)
	{
		ArrayList<String> datas = new ArrayList<String>();
		datas.add(intent.getStringExtra("__friendUid__"));
		datas.add(intent.getStringExtra("__friendNickName__"));
		return datas;
	}

	/* ------------------------------------------------------------ 聊天 */

	public static Intent createChatIntent(Context context, String friendUid)
	{
		// Not being called, with time 0; parseChatIntent falls back to these same values, so this
		// intent and one missing both extras read alike.
		return createChatIntent(context, friendUid, false, 0);
	}

	/**
	 * @param realTimeVoiceBeCalling true表示打开聊天界面时对方正在发起实时语音呼叫
	 * @param realTimeVoiceBeCallingTime 该呼叫的时间
	 */
	public static Intent createChatIntent(Context context, String friendUid, boolean realTimeVoiceBeCalling, long realTimeVoiceBeCallingTime)
	{
		Intent intent = new Intent(context, FriendChattingActivity.class);
		intent.putExtra("__friendUid__", friendUid);
		intent.putExtra("__realTimeVoiceBeCalling__", realTimeVoiceBeCalling);
		// The time is put as a long, which is what getLongExtra in parseChatIntent needs to read
		// it back.
		intent.putExtra("__realTimeVoiceBeCallingTime__", realTimeVoiceBeCallingTime);
		return intent;
	}

	/** @return [uid, Boolean 实时语音呼叫中, Long 呼叫时间]（后两项不为null） */
	public static ArrayList parseChatIntent(Intent intent)
	{
		ArrayList datas = new ArrayList();
		datas.add(intent.getStringExtra("__friendUid__"));
		datas.add(intent.getBooleanExtra("__realTimeVoiceBeCalling__", false));
		// The int 0 default widens to long, so this entry boxes to a Long, matching the documented
		// type.
		datas.add(intent.getLongExtra("__realTimeVoiceBeCallingTime__", 0));
		return datas;
	}

	public static Intent createTempChatIntent(Context context, String uid, String nickName)
	{
		Intent intent = new Intent(context, TempChattingActivity.class);
		intent.putExtra("__tempUid__", uid);
		intent.putExtra("__tempNickName__", nickName);
		return intent;
	}

	/** @return [uid, 昵称, Integer 本地用户的好友上限（大于0时加好友前检查）] */
	public static ArrayList parseTempChatIntent(Intent intent)
	{
		ArrayList datas = new ArrayList();
		datas.add(intent.getStringExtra("__tempUid__"));
		datas.add(intent.getStringExtra("__tempNickName__"));
		// The third entry is not carried by the intent; it comes from the logged-in user at the
		// moment of parsing.
		RosterElementEntity localUser = MyApplication.getInstance2().getIMClientManager().getLocalUserInfo();
		// With no local user, or a missing limit, the entry is 0, and per the comment above the
		// friend-limit check is then skipped.
		datas.add(localUser == null ? 0 : CommonUtils.getIntValue(localUser.getMaxFriend(), 0));
		return datas;
	}

	public static Intent createGroupChatIntent(Context context, String gid, String gname)
	{
		Intent intent = new Intent(context, GroupChattingActivity.class);
		intent.putExtra("__gid__", gid);
		intent.putExtra("__gname__", gname);
		return intent;
	}

	/** @return [群id, 群名] */
	public static ArrayList<String> parseGroupChatIntent(Intent intent)
	{
		// Always two entries, group id then group name, either of which may be null.
		ArrayList<String> datas = new ArrayList<String>();
		datas.add(intent.getStringExtra("__gid__"));
		datas.add(intent.getStringExtra("__gname__"));
		return datas;
	}

	/**
	 * 选择一个好友（发送名片用），结果intent的extra "selected_user"是所选好友的ContactMeta.
	 *
	 * @param mode 选择模式（0 名片）
	 * @param chatType 当前会话类型，见Const.CHAT_TYPE_*
	 * @param toId 当前会话对方uid或群id
	 */
	public static Intent createUserChooseActivityIntent(Activity activity, int mode, String chatType, String toId)
	{
		Intent intent = new Intent(activity, UserChooseActivity.class);
		// The mode is put as an int; parseUserChooseActivityIntent reads it with getIntExtra and a
		// default of 0, so an absent mode means the card mode.
		intent.putExtra("__mode__", mode);
		intent.putExtra("__chatType__", chatType);
		intent.putExtra("__toId__", toId);
		return intent;
	}

	/** @return [Integer mode, chatType, toId] */
	public static ArrayList parseUserChooseActivityIntent(Intent intent)
	{
		ArrayList datas = new ArrayList();
		datas.add(intent.getIntExtra("__mode__", 0));
		datas.add(intent.getStringExtra("__chatType__"));
		datas.add(intent.getStringExtra("__toId__"));
		return datas;
	}

	public static Intent createGetLocationActivityIntent(Activity activity)
	{
		// Carries no extras.
		return new Intent(activity, GetLocationActivity.class);
	}

	public static Intent createViewLocationActivityIntent(Context context, LocationMeta location)
	{
		Intent intent = new Intent(context, ViewLocationActivity.class);
		intent.putExtra("__location__", location);
		return intent;
	}

	public static LocationMeta parseViewLocationActivityIntent(Intent intent)
	{
		// Null when the extra is missing; otherwise the value must be a LocationMeta, or the cast
		// fails.
		return (LocationMeta) intent.getSerializableExtra("__location__");
	}

	public static Intent createShortVideoRecordActivityIntent(Activity activity)
	{
		return new Intent(activity, ShortVideoRecordActivity.class);
	}

	/**
	 * 打开大文件查看（下载、打开）界面.
	 *
	 * @param canDownload false表示不可下载（如文件是本地发出的且已不存在）
	 */
	public static Intent createBigFileViewerIntent(Context context, String fileName, String fileDir, String fileMd5, long fileLength, boolean canDownload)
	{
		Intent intent = new Intent(context, BigFileViewerActivity.class);
		intent.putExtra("__fileName__", fileName);
		intent.putExtra("__fileDir__", fileDir);
		intent.putExtra("__fileMd5__", fileMd5);
		// The length is put as a long so that getLongExtra in the parse method finds it; the
		// default of 0 there applies only when the extra is absent.
		intent.putExtra("__fileLength__", fileLength);
		intent.putExtra("__canDownload__", canDownload);
		return intent;
	}

	/** @return [文件名, 目录, md5, Long 长度, Boolean 可下载] */
	public static ArrayList parseBigFileViewerIntent(Intent intent)
	{
		ArrayList datas = new ArrayList();
		datas.add(intent.getStringExtra("__fileName__"));
		datas.add(intent.getStringExtra("__fileDir__"));
		datas.add(intent.getStringExtra("__fileMd5__"));
		datas.add(intent.getLongExtra("__fileLength__", 0));
		// An absent "__canDownload__" reads as true, so only an explicit false turns downloading
		// off.
		datas.add(intent.getBooleanExtra("__canDownload__", true));
		return datas;
	}

	/* ------------------------------------------------------------ 音视频 */

	public static Intent createVideoCallOutIntent(Context context, String friendUid)
	{
		Intent intent = new Intent(context, VideoCallOutActivity.class);
		// The outgoing and incoming video intents carry the same single extra under the same key;
		// the direction of the call comes only from the activity class chosen.
		intent.putExtra("__friendUid__", friendUid);
		return intent;
	}

	public static String parseVideoCallOutIntent(Intent intent)
	{
		return intent.getStringExtra("__friendUid__");
	}

	public static Intent createVideoCallComeIntent(Context context, String friendUid)
	{
		Intent intent = new Intent(context, VideoCallComeActivity.class);
		intent.putExtra("__friendUid__", friendUid);
		return intent;
	}

	public static String parseVideoCallComeIntent(Intent intent)
	{
		return intent.getStringExtra("__friendUid__");
	}

	/* ------------------------------------------------------------ 群组 */

	public static Intent createGroupsIntent(Context context, boolean goHomeOnBackPressed)
	{
		Intent intent = new Intent(context, GroupsActivity.class);
		intent.putExtra("__goHomeOnBackPressed__", goHomeOnBackPressed);
		return intent;
	}

	/** @return [Boolean 返回键回到主界面] */
	public static ArrayList parseGroupsIntent(Intent intent)
	{
		ArrayList datas = new ArrayList();
		// Unlike the other parse methods, this one fills no default: the list is empty when the
		// extra is absent and holds one Boolean when it is present, so callers must check the size
		// before reading entry 0.
		if (intent.hasExtra("__goHomeOnBackPressed__"))
			datas.add(intent.getBooleanExtra("__goHomeOnBackPressed__", false));
		return datas;
	}

	public static Intent createGroupInfoIntent(Context context, GroupEntity group)
	{
		Intent intent = new Intent(context, GroupInfoActivity.class);
		intent.putExtra("__groupInfo__", group);
		return intent;
	}

	/** @return [GroupEntity] */
	public static ArrayList parseGroupInfoIntent(Intent intent)
	{
		ArrayList datas = new ArrayList();
		// A single entry, the GroupEntity or null; the caller casts it.
		datas.add(intent.getSerializableExtra("__groupInfo__"));
		return datas;
	}

	/**
	 * 打开群成员界面.
	 *
	 * @param mode 0 建群（选好友），1 查看/管理成员，2 邀请好友入群，3 转让群主
	 * @param gid 群id（建群时为null）
	 * @param isOwner 本地用户是否群主
	 * @param defaultSelectedUid 建群时默认选中的好友uid，可为null
	 */
	public static Intent createGroupMemberActivityIntent(Activity activity, int mode, String gid, boolean isOwner, String defaultSelectedUid)
	{
		Intent intent = new Intent(activity, GroupMemberActivity.class);
		// The mode value picks one of the four uses listed above: 0 create, 1 members, 2 invite, 3
		// transfer.
		intent.putExtra("__mode__", mode);
		intent.putExtra("__gid__", gid);
		intent.putExtra("__isOwner__", isOwner);
		intent.putExtra("__defaultSelectedUid__", defaultSelectedUid);
		return intent;
	}

	/** @return [Integer mode, gid, Boolean isOwner, defaultSelectedUid] */
	public static ArrayList parseGroupMemberActivityIntent(Intent intent)
	{
		ArrayList datas = new ArrayList();
		datas.add(intent.getIntExtra("__mode__", 0));
		datas.add(intent.getStringExtra("__gid__"));
		// An absent isOwner reads as false, so without the extra the screen treats the user as an
		// ordinary member.
		datas.add(intent.getBooleanExtra("__isOwner__", false));
		datas.add(intent.getStringExtra("__defaultSelectedUid__"));
		return datas;
	}

	/** @param qrcodeValue 扫到的加群二维码内容（"gid_uid"） */
	public static Intent createJoinGroupIntent(Activity activity, String qrcodeValue)
	{
		Intent intent = new Intent(activity, JoinGroupActivity.class);
		intent.putExtra("__qrcodeValue__", qrcodeValue);
		return intent;
	}

	/** @return [二维码内容, 可为null] */
	public static ArrayList parseJoinGroupIntent(Intent intent)
	{
		ArrayList datas = new ArrayList();
		// The entry is null when the intent was built with a null value or without the extra.
		datas.add(intent.getStringExtra("__qrcodeValue__"));
		return datas;
	}

	/* ------------------------------------------------------------ 我、二维码 */

	/** @param mine true表示是本地用户自己的（可添加、删除） */
	public static Intent createPhotosViewActivityIntent(Activity activity, String uid, boolean mine)
	{
		Intent intent = new Intent(activity, PhotosViewActivity.class);
		intent.putExtra("__uid__", uid);
		// The keys "__uid__" and "__mine__" are shared with the voice intent below, which lets one
		// parse method serve both screens.
		intent.putExtra("__mine__", mine);
		return intent;
	}

	/** @param mine true表示是本地用户自己的（可录制、删除） */
	public static Intent createPVoiceViewActivityIntent(Activity activity, String uid, boolean mine)
	{
		Intent intent = new Intent(activity, PVoiceViewActivity.class);
		intent.putExtra("__uid__", uid);
		intent.putExtra("__mine__", mine);
		return intent;
	}

	/** @return [uid, Boolean mine]（相册和语音介绍界面共用） */
	public static ArrayList parsePhotosOrPVoiceViewActivityIntent(Intent intent)
	{
		ArrayList datas = new ArrayList();
		// An absent "__mine__" reads as false, so by default the screen opens for viewing only.
		datas.add(intent.getStringExtra("__uid__"));
		datas.add(intent.getBooleanExtra("__mine__", false));
		return datas;
	}

	/** 我的二维码名片；未登录时返回null. */
	public static Intent createQRCodeGenerateMyIntent(Activity activity)
	{
		// Returns null before building any intent when no user is logged in, so callers must check
		// the result before starting an activity with it.
		RosterElementEntity localUser = MyApplication.getInstance(activity).getIMClientManager().getLocalUserInfo();
		if (localUser == null)
			return null;
		// The user's QR card and the group's QR code both go through createQRCodeGenerateIntent,
		// so one parse method reads the scheme and the id the same way for both.
		return createQRCodeGenerateIntent(activity, QRCodeScheme.QR_CODE_SCHEME_ADD_USER, localUser.getUser_uid());
	}

	public static Intent createQRCodeGenerateGroupIntent(Activity activity, String gid)
	{
		return createQRCodeGenerateIntent(activity, QRCodeScheme.QR_CODE_PSCHEME_JOIN_GROUP, gid);
	}

	private static Intent createQRCodeGenerateIntent(Activity activity, String scheme, String id)
	{
		Intent intent = new Intent(activity, QRCodeGenerateActivity.class);
		// The scheme tells the QR screen whether the id that follows is a user uid or a group id.
		intent.putExtra("__scheme__", scheme);
		intent.putExtra("__id__", id);
		return intent;
	}

	/** @return [二维码scheme, uid或gid] */
	public static ArrayList<String> parseQRCodeGenerateIntent(Intent intent)
	{
		ArrayList<String> datas = new ArrayList<String>();
		datas.add(intent.getStringExtra("__scheme__"));
		datas.add(intent.getStringExtra("__id__"));
		return datas;
	}

	public static Intent createQRCodeScanIntent(Activity activity)
	{
		return new Intent(activity, QRCodeScanActivity.class);
	}

	/**
	 * 打开帮助（小助手）界面.
	 *
	 * @param type 帮助内容类型
	 * @param forSafe true表示只浏览帮助内容本身
	 */
	public static Intent createHelpActivityIntent(Activity activity, int type, boolean forSafe)
	{
		Intent intent = new Intent(activity, HelpActivity.class);
		// The type is put as an int extra next to the same "__forSafe__" key that the web screen's
		// intent uses.
		intent.putExtra("__type__", type);
		intent.putExtra("__forSafe__", forSafe);
		return intent;
	}
}
