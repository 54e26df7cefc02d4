/* Stand-in for the app's backend REST service and its data: written from the app's calls. */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * Accounts, rosters, friend requests, groups, offline messages, gifts and albums, in memory.
 * REST: POST /rainbowchat_pro/rest with {"action": "...", ...}; reply {"success": bool,
 * "returnValue": String|null}. Every method that touches the data holds this object's lock.
 */
public final class Backend
{
	static final Pattern USERNAME = Pattern.compile("[A-Za-z][A-Za-z0-9_]{2,31}");
	static final String MAX_FRIEND = "200";
	static final String MAX_MEMBER = "500";
	static final String WORLD_GID = "-1";

	static final class User
	{
		String uid, username, psw, nickname, sex, whatsUp, userDesc, registerTime, avatarFileName, token;
		long latestLoginTime;
		String maxFriend = MAX_FRIEND;
	}

	static final class Remark
	{
		String remark, mobile, moreDesc;
	}

	static final class FriendReq
	{
		String srcUid, text;
		long time;
	}

	static final class Group
	{
		String gid, name, ownerUid, notice, noticeTime, noticeUid, noticeNick, createTime, creatorName;
		/** uid -> nickname in group ("" = none); owner first. */
		final LinkedHashMap<String, String> members = new LinkedHashMap<>();
	}

	/** One stored chat message; field names are those of the app's OfflineMsgDTO. */
	static final class OfflineMsg
	{
		String chat_type, user_uid, nickName, friend_user_uid, group_id, group_name, msg_content, msg_content2, parent_fp, history_time2;
		int msg_type;
	}

	/** An album entry (photo or profile voice). */
	static final class Res
	{
		String fileName;
		long size, time;
	}

	/** Failure: the reply's success is false and returnValue carries the text. */
	static final class Fail extends RuntimeException
	{
		private static final long serialVersionUID = 1L;

		Fail(String msg)
		{
			super(msg);
		}
	}

	private final Gson gson = new Gson();
	private ImHub hub;
	private FileStore files;
	private String root = "";
	private int nextUid = 400000;
	private int nextGid = 800000;
	private final Map<String, User> users = new LinkedHashMap<>();
	/** uid -> friend uid -> remark. */
	private final Map<String, LinkedHashMap<String, Remark>> rosters = new HashMap<>();
	/** target uid -> requester uid -> request. */
	private final Map<String, LinkedHashMap<String, FriendReq>> friendReqs = new HashMap<>();
	private final Map<String, Group> groups = new LinkedHashMap<>();
	private final Map<String, List<OfflineMsg>> offline = new HashMap<>();
	private final Map<String, LinkedHashMap<String, Integer>> giftBags = new HashMap<>();
	private final Map<String, List<Res>> photos = new HashMap<>();
	private final Map<String, List<Res>> pvoices = new HashMap<>();
	/** Recorded, never sent: [toMail, fromUid] and forgotten-password mails. */
	private final List<String[]> invites = new ArrayList<>();
	private final List<String> forgotPasswords = new ArrayList<>();
	private int latestVersionCode = 0;
	private byte[] latestApk = new byte[0];
	private String mustVersion = null, mustVersionDesc = null;

	/** The gift catalogue: ident, name, price, drawable name (one the app has), dialogue. */
	private static final String[][] GIFTS = {
			{"1", "玫瑰", "10", "gifts_1_default", "送你一朵玫瑰"},
			{"2", "蛋糕", "20", "gifts_1_default", "生日快乐"},
			{"3", "咖啡", "15", "gifts_1_default", "请你喝杯咖啡"},
			{"4", "钻戒", "500", "gifts_1_default", "嫁给我吧"},
			{"5", "跑车", "1000", "gifts_1_default", "带你去兜风"}};

	void setHub(ImHub hub)
	{
		this.hub = hub;
	}

	void setFiles(FileStore files)
	{
		this.files = files;
	}

	void setRoot(String root)
	{
		this.root = root;
	}

	// ------------------------------------------------------------------ settings for tests

	/** Makes the server offer a newer client: versionCode and the APK served at /rainbowchat_pro/apk/latest.apk. */
	public synchronized void setLatestVersion(int versionCode, byte[] apk)
	{
		latestVersionCode = versionCode;
		latestApk = apk.clone();
	}

	/** Makes the login answer name the version every client must have (none by default): versionCode and its text. */
	public synchronized void setMustVersion(String versionCode, String desc)
	{
		mustVersion = versionCode;
		mustVersionDesc = desc;
	}

	/** Sets the user's friend limit (default MAX_FRIEND), as given to the app and enforced here. */
	public synchronized void setMaxFriend(String uid, String maxFriend)
	{
		user(uid).maxFriend = maxFriend;
	}

	public synchronized List<String> getForgotPasswordRequests()
	{
		return new ArrayList<>(forgotPasswords);
	}

	public synchronized List<String[]> getInvites()
	{
		return new ArrayList<>(invites);
	}

	// ------------------------------------------------------------------ REST entry

	String handle(String body)
	{
		JsonObject reply = new JsonObject();
		try
		{
			JsonObject req = JsonParser.parseString(body).getAsJsonObject();
			String rv = dispatch(str(req, "action"), req);
			reply.addProperty("success", true);
			reply.addProperty("returnValue", rv);
		}
		catch (Fail e)
		{
			reply.addProperty("success", false);
			reply.addProperty("returnValue", e.getMessage());
		}
		catch (RuntimeException e)
		{
			reply.addProperty("success", false);
			reply.addProperty("returnValue", "bad request: " + e);
		}
		return gson.toJson(reply);
	}

	private String dispatch(String action, JsonObject q)
	{
		switch (String.valueOf(action))
		{
			case "login": return login(str(q, "loginName"), str(q, "loginPsw"), str(q, "clientVersion"));
			case "register": return register(str(q, "username"), str(q, "nickname"), str(q, "user_psw"), str(q, "user_sex"));
			case "forgot_password": return recordForgot(str(q, "mail"));
			case "check_update": return updateInfo(str(q, "clientVersion")).toString();
			case "user_password": return changePassword(str(q, "old_psw"), str(q, "new_psw"), str(q, "uid"));
			case "user_base_info": return changeUser(str(q, "uid"), "base", str(q, "nickname"), str(q, "user_sex"));
			case "user_whats_up": return changeUser(str(q, "uid"), "whatsUp", str(q, "whatsUp"), null);
			case "user_other_caption": return changeUser(str(q, "uid"), "userDesc", str(q, "userDesc"), null);
			case "user_info": return userInfo(q.has("useMail") && q.get("useMail").getAsBoolean(), str(q, "mail"), str(q, "uid"));
			case "random_find": return randomFind(str(q, "uid"), str(q, "male"), str(q, "online"));
			case "roster": return roster(str(q, "uid"));
			case "delete_friend": return deleteFriend(str(q, "uid"), str(q, "friend_uid"));
			case "roster_remark": return remark(str(q, "uid"), str(q, "friend_uid"), str(q, "remark"), str(q, "mobile"), str(q, "more_desc"));
			case "offline_friend_reqs": return offlineFriendReqs(str(q, "uid"));
			case "invite_mail": return recordInvite(str(q, "to_mail"), str(q, "uid"));
			case "offline_msgs": return takeOffline(str(q, "uid"), str(q, "from_uid"));
			case "photos_preview": return resList(photos, str(q, "uid"), 4);
			case "photos_list": return resList(photos, str(q, "uid"), Integer.MAX_VALUE);
			case "pvoices_list": return resList(pvoices, str(q, "uid"), Integer.MAX_VALUE);
			case "delete_photo": return deleteRes(photos, str(q, "uid"), str(q, "file_name"));
			case "delete_pvoice": return deleteRes(pvoices, str(q, "uid"), str(q, "file_name"));
			case "gifts": return gifts();
			case "user_gifts": return userGifts(str(q, "uid"));
			case "big_file_info": return files.bigFileInfo(str(q, "file_md5"), "1".equals(str(q, "kind")));
			case "group_info": return groupInfo(str(q, "gid"), str(q, "uid"));
			case "groups_list": return groupsList(str(q, "uid"));
			case "group_members": return groupMembers(str(q, "gid"));
			case "group_create": return createGroup(str(q, "uid"), str(q, "nickname"), rows(q));
			case "group_invite": return inviteToGroup(str(q, "invite_type"), str(q, "by_uid"), str(q, "by_nickname"), str(q, "gid"), rows(q));
			case "group_remove": return removeFromGroup(str(q, "uid"), str(q, "nickname"), str(q, "gid"), rows(q));
			case "group_dismiss": return dismissGroup(str(q, "uid"), str(q, "gid"));
			case "group_transfer": return transferGroup(str(q, "gid"), str(q, "uid"), str(q, "new_owner_uid"));
			case "group_name": return renameGroup(str(q, "name"), str(q, "gid"), str(q, "uid"), str(q, "nickname"));
			case "group_nickname": return groupNickname(str(q, "nickname"), str(q, "gid"), str(q, "uid"));
			case "group_notice": return groupNotice(str(q, "notice"), str(q, "uid"), str(q, "gid"));
			default: throw new Fail("unknown action " + action);
		}
	}

	private static String str(JsonObject o, String k)
	{
		JsonElement e = o.get(k);
		return e == null || e.isJsonNull() ? null : e.getAsString();
	}

	/** The "members" rows [gid, uid, nickname] -> uid -> nickname. */
	private static LinkedHashMap<String, String> rows(JsonObject q)
	{
		LinkedHashMap<String, String> m = new LinkedHashMap<>();
		JsonElement e = q.get("members");
		if (e != null && e.isJsonArray())
			for (JsonElement r : e.getAsJsonArray())
			{
				JsonArray a = r.getAsJsonArray();
				if (a.size() >= 2 && !a.get(1).isJsonNull())
					m.put(a.get(1).getAsString(), a.size() > 2 && !a.get(2).isJsonNull() ? a.get(2).getAsString() : null);
			}
		return m;
	}

	private static String now(String pattern)
	{
		return new SimpleDateFormat(pattern).format(new Date());
	}

	private User user(String uid)
	{
		User u = uid == null ? null : users.get(uid);
		if (u == null)
			throw new Fail("no such user: " + uid);
		return u;
	}

	// ------------------------------------------------------------------ accounts

	private synchronized String login(String name, String psw, String clientVersion)
	{
		JsonObject r = new JsonObject();
		r.add("update_info", updateInfo(clientVersion));
		User u = findByName(name);
		if (u == null && name != null)
			u = users.get(name);
		if (u != null && u.psw.equals(psw))
		{
			u.token = UUID.randomUUID().toString();
			u.latestLoginTime = System.currentTimeMillis();
			JsonObject a = userJson(u);
			a.addProperty("token", u.token);
			if (mustVersion != null)
			{
				a.addProperty("mustVersion4A", mustVersion);
				a.addProperty("mustVersionDesc4A", mustVersionDesc);
			}
			r.add("authed_info", a);
		}
		return r.toString();
	}

	private User findByName(String name)
	{
		for (User u : users.values())
			if (u.username.equalsIgnoreCase(String.valueOf(name)))
				return u;
		return null;
	}

	private synchronized String register(String username, String nickname, String psw, String sex)
	{
		if (username == null || !USERNAME.matcher(username).matches())
			throw new Fail("invalid username");
		if (psw == null || psw.isEmpty() || nickname == null || nickname.trim().isEmpty())
			throw new Fail("password and nickname are required");
		if (findByName(username) != null)
			return "0";
		User u = new User();
		u.uid = String.valueOf(++nextUid);
		u.username = username;
		u.psw = psw;
		u.nickname = nickname;
		u.sex = "1".equals(sex) ? "1" : "0";
		u.registerTime = now("yyyy-MM-dd");
		users.put(u.uid, u);
		return u.uid;
	}

	private synchronized String recordForgot(String mail)
	{
		forgotPasswords.add(mail);
		return "1";
	}

	synchronized JsonObject updateInfo(String clientVersion)
	{
		int v;
		try
		{
			v = Integer.parseInt(String.valueOf(clientVersion).trim());
		}
		catch (NumberFormatException e)
		{
			v = 0;
		}
		JsonObject o = new JsonObject();
		o.addProperty("needUpdate", latestVersionCode > v);
		o.addProperty("latestClientAPKVercionCode", latestVersionCode);
		o.addProperty("latestClientAPKFileSize", (long) latestApk.length);
		o.addProperty("latestClientAPKURL", root + "/rainbowchat_pro/apk/latest.apk");
		return o;
	}

	synchronized byte[] getLatestApk()
	{
		return latestApk;
	}

	private synchronized String changePassword(String oldPsw, String newPsw, String uid)
	{
		User u = user(uid);
		if (!u.psw.equals(oldPsw))
			return "2";
		if (newPsw == null || newPsw.isEmpty())
			throw new Fail("empty password");
		u.psw = newPsw;
		return "1";
	}

	private synchronized String changeUser(String uid, String what, String v1, String v2)
	{
		User u = user(uid);
		if ("base".equals(what))
		{
			if (v1 == null || v1.trim().isEmpty())
				throw new Fail("empty nickname");
			u.nickname = v1;
			u.sex = "1".equals(v2) ? "1" : "0";
		}
		else if ("whatsUp".equals(what))
			u.whatsUp = v1;
		else
			u.userDesc = v1;
		return "1";
	}

	synchronized void setAvatar(String uid, String fileName)
	{
		user(uid).avatarFileName = fileName;
	}

	/** True when token is the one the user's last REST login issued. */
	synchronized boolean checkToken(String uid, String token)
	{
		User u = uid == null ? null : users.get(uid);
		return u != null && u.token != null && u.token.equals(token);
	}

	synchronized boolean userExists(String uid)
	{
		return uid != null && users.containsKey(uid);
	}

	synchronized String nickname(String uid)
	{
		User u = users.get(uid);
		return u == null ? uid : u.nickname;
	}

	/** The user as the app's RosterElementEntity reads it (no token, no password). */
	synchronized JsonObject userJson(User u)
	{
		JsonObject o = new JsonObject();
		o.addProperty("user_uid", u.uid);
		o.addProperty("user_mail", u.username);
		o.addProperty("nickname", u.nickname);
		o.addProperty("user_sex", u.sex);
		o.addProperty("register_time", u.registerTime);
		o.addProperty("latest_login_time", u.latestLoginTime == 0 ? null : String.valueOf(u.latestLoginTime));
		o.addProperty("liveStatus", hub.isOnline(u.uid) ? 1 : 0);
		o.addProperty("userAvatarFileName", u.avatarFileName);
		o.addProperty("whatsUp", u.whatsUp);
		o.addProperty("userDesc", u.userDesc);
		o.addProperty("maxFriend", u.maxFriend);
		o.addProperty("userType", "0");
		return o;
	}

	synchronized JsonObject userJson(String uid)
	{
		return userJson(user(uid));
	}

	/** A friend as seen by owner: the user plus owner's remark on him. */
	synchronized JsonObject friendJson(String owner, String friend)
	{
		JsonObject o = userJson(user(friend));
		Remark r = roster(owner, false).get(friend);
		if (r != null)
		{
			o.addProperty("friendRemark", r.remark);
			o.addProperty("friendMobileNum", r.mobile);
			o.addProperty("friendMoreDesc", r.moreDesc);
		}
		return o;
	}

	private synchronized String userInfo(boolean useMail, String mail, String uid)
	{
		User u = useMail ? findByName(mail) : (uid == null ? null : users.get(uid));
		return u == null ? null : userJson(u).toString();
	}

	private synchronized String randomFind(String uid, String male, String online)
	{
		Map<String, Remark> mine = roster(uid, false);
		List<User> found = new ArrayList<>();
		for (User u : users.values())
		{
			if (u.uid.equals(uid) || mine.containsKey(u.uid))
				continue;
			if (("1".equals(male) || "0".equals(male)) && !male.equals(u.sex))
				continue;
			if ("1".equals(online) && !hub.isOnline(u.uid) || "0".equals(online) && hub.isOnline(u.uid))
				continue;
			found.add(u);
		}
		Collections.shuffle(found);
		JsonArray a = new JsonArray();
		for (User u : found.subList(0, Math.min(20, found.size())))
			a.add(userJson(u));
		return a.toString();
	}

	// ------------------------------------------------------------------ rosters and friend requests

	private LinkedHashMap<String, Remark> roster(String uid, boolean create)
	{
		LinkedHashMap<String, Remark> r = rosters.get(uid);
		if (r == null)
		{
			r = new LinkedHashMap<>();
			if (create)
				rosters.put(uid, r);
		}
		return r;
	}

	synchronized List<String> friendsOf(String uid)
	{
		return new ArrayList<>(roster(uid, false).keySet());
	}

	synchronized boolean areFriends(String a, String b)
	{
		return roster(a, false).containsKey(b);
	}

	synchronized boolean rosterFull(String uid)
	{
		User u = users.get(uid);
		return roster(uid, false).size() >= Integer.parseInt(u == null ? MAX_FRIEND : u.maxFriend);
	}

	private synchronized String roster(String uid)
	{
		user(uid);
		JsonArray a = new JsonArray();
		for (String f : roster(uid, false).keySet())
			a.add(friendJson(uid, f));
		return a.toString();
	}

	/** Makes a and b friends both ways and drops their requests to each other. */
	synchronized void makeFriends(String a, String b)
	{
		roster(a, true).putIfAbsent(b, new Remark());
		roster(b, true).putIfAbsent(a, new Remark());
		dropFriendReq(a, b);
		dropFriendReq(b, a);
	}

	private synchronized String deleteFriend(String uid, String friend)
	{
		user(uid);
		roster(uid, false).remove(friend);
		roster(friend, false).remove(uid);
		return "1";
	}

	private synchronized String remark(String uid, String friend, String remark, String mobile, String moreDesc)
	{
		Remark r = roster(uid, false).get(friend);
		if (r == null)
			throw new Fail("not a friend");
		r.remark = remark;
		r.mobile = mobile;
		r.moreDesc = moreDesc;
		return "1";
	}

	synchronized FriendReq addFriendReq(String src, String target, String text)
	{
		FriendReq r = new FriendReq();
		r.srcUid = src;
		r.text = text;
		r.time = System.currentTimeMillis();
		LinkedHashMap<String, FriendReq> m = friendReqs.computeIfAbsent(target, k -> new LinkedHashMap<>());
		m.remove(src);
		m.put(src, r);
		return r;
	}

	synchronized void dropFriendReq(String src, String target)
	{
		LinkedHashMap<String, FriendReq> m = friendReqs.get(target);
		if (m != null)
			m.remove(src);
	}

	/** The requester's user JSON with ex10 = request time (ms) and ex1 = request text. */
	synchronized JsonObject friendReqJson(FriendReq r)
	{
		JsonObject o = userJson(user(r.srcUid));
		o.addProperty("ex10", String.valueOf(r.time));
		o.addProperty("ex1", r.text);
		return o;
	}

	private synchronized String offlineFriendReqs(String uid)
	{
		List<FriendReq> l = new ArrayList<>(friendReqs.getOrDefault(uid, new LinkedHashMap<>()).values());
		l.sort((x, y) -> Long.compare(y.time, x.time));
		JsonArray a = new JsonArray();
		for (FriendReq r : l)
			if (users.containsKey(r.srcUid))
				a.add(friendReqJson(r));
		return a.toString();
	}

	private synchronized String recordInvite(String toMail, String uid)
	{
		invites.add(new String[]{toMail, uid});
		return "1";
	}

	// ------------------------------------------------------------------ offline chat messages

	synchronized void storeOffline(String toUid, OfflineMsg m)
	{
		if (users.containsKey(toUid))
			offline.computeIfAbsent(toUid, k -> new ArrayList<>()).add(m);
	}

	/** Returns and deletes the stored messages for uid (only those from fromUid when given). */
	private synchronized String takeOffline(String uid, String fromUid)
	{
		List<OfflineMsg> taken = new ArrayList<>();
		List<OfflineMsg> l = offline.get(uid);
		if (l != null)
			for (Iterator<OfflineMsg> it = l.iterator(); it.hasNext(); )
			{
				OfflineMsg m = it.next();
				if (fromUid == null || fromUid.equals(m.user_uid))
				{
					taken.add(m);
					it.remove();
				}
			}
		return gson.toJson(taken);
	}

	// ------------------------------------------------------------------ gifts and albums

	private String gifts()
	{
		JsonArray a = new JsonArray();
		for (String[] g : GIFTS)
			a.add(gson.toJsonTree(g));
		return a.toString();
	}

	/** A gift sent in a chat lands in the receiver's bag. */
	synchronized void addGift(String uid, String ident)
	{
		for (String[] g : GIFTS)
			if (g[0].equals(ident) && users.containsKey(uid))
				giftBags.computeIfAbsent(uid, k -> new LinkedHashMap<>()).merge(ident, 1, Integer::sum);
	}

	private synchronized String userGifts(String uid)
	{
		JsonArray a = new JsonArray();
		Map<String, Integer> bag = giftBags.getOrDefault(uid, new LinkedHashMap<>());
		for (String[] g : GIFTS)
			if (bag.containsKey(g[0]))
				a.add(gson.toJsonTree(new String[]{g[0], g[1], g[2], g[3], String.valueOf(bag.get(g[0]))}));
		return a.toString();
	}

	synchronized void addRes(boolean photo, String uid, String fileName, long size)
	{
		user(uid);
		List<Res> l = (photo ? photos : pvoices).computeIfAbsent(uid, k -> new ArrayList<>());
		l.removeIf(r -> r.fileName.equals(fileName));
		Res r = new Res();
		r.fileName = fileName;
		r.size = size;
		r.time = System.currentTimeMillis();
		l.add(0, r);
	}

	/** Rows [file_name, size, time ms], newest first. */
	private synchronized String resList(Map<String, List<Res>> m, String uid, int max)
	{
		JsonArray a = new JsonArray();
		for (Res r : m.getOrDefault(uid, new ArrayList<>()))
			if (a.size() < max)
				a.add(gson.toJsonTree(new String[]{r.fileName, String.valueOf(r.size), String.valueOf(r.time)}));
		return a.toString();
	}

	private synchronized String deleteRes(Map<String, List<Res>> m, String uid, String fileName)
	{
		List<Res> l = m.get(uid);
		if (l == null || !l.removeIf(r -> r.fileName.equals(fileName)))
			throw new Fail("no such file");
		files.deleteBinary(m == photos ? "photo" : "pvoice", fileName);
		return "1";
	}

	// ------------------------------------------------------------------ groups

	private Group group(String gid)
	{
		Group g = gid == null ? null : groups.get(gid);
		if (g == null)
			throw new Fail("no such group: " + gid);
		return g;
	}

	synchronized Group groupOrNull(String gid)
	{
		return gid == null ? null : groups.get(gid);
	}

	synchronized List<String> membersOf(String gid)
	{
		Group g = groups.get(gid);
		return g == null ? new ArrayList<>() : new ArrayList<>(g.members.keySet());
	}

	/** The group as the app's GroupEntity reads it, seen by myUid. */
	synchronized JsonObject groupJson(Group g, String myUid)
	{
		JsonObject o = new JsonObject();
		o.addProperty("g_id", g.gid);
		o.addProperty("g_status", "1");
		o.addProperty("g_name", g.name);
		o.addProperty("g_owner_user_uid", g.ownerUid);
		o.addProperty("g_owner_name", nickname(g.ownerUid));
		o.addProperty("g_notice", g.notice);
		o.addProperty("g_notice_updatetime", g.noticeTime);
		o.addProperty("g_notice_updateuid", g.noticeUid);
		o.addProperty("g_notice_updatenick", g.noticeNick);
		boolean in = myUid != null && g.members.containsKey(myUid);
		o.addProperty("nickname_ingroup", in ? g.members.get(myUid) : null);
		o.addProperty("imIsInGroup", in ? "1" : "0");
		o.addProperty("create_user_name", g.creatorName);
		o.addProperty("max_member_count", MAX_MEMBER);
		o.addProperty("g_member_count", String.valueOf(g.members.size()));
		o.addProperty("create_time", g.createTime);
		return o;
	}

	private synchronized String groupInfo(String gid, String uid)
	{
		Group g = groupOrNull(gid);
		return g == null ? null : groupJson(g, uid).toString();
	}

	private synchronized String groupsList(String uid)
	{
		JsonArray a = new JsonArray();
		for (Group g : groups.values())
			if (g.members.containsKey(uid))
				a.add(groupJson(g, uid));
		return a.toString();
	}

	private synchronized String groupMembers(String gid)
	{
		Group g = group(gid);
		JsonArray a = new JsonArray();
		for (Map.Entry<String, String> m : g.members.entrySet())
		{
			User u = users.get(m.getKey());
			JsonObject o = new JsonObject();
			o.addProperty("g_id", g.gid);
			o.addProperty("user_uid", m.getKey());
			o.addProperty("nickname", u == null ? null : u.nickname);
			o.addProperty("nickname_ingroup", m.getValue());
			o.addProperty("userAvatarFileName", u == null ? null : u.avatarFileName);
			o.addProperty("be_owner", m.getKey().equals(g.ownerUid) ? "1" : "0");
			a.add(o);
		}
		return a.toString();
	}

	private static String joinNames(Iterable<String> names)
	{
		StringBuilder sb = new StringBuilder();
		int n = 0;
		for (String s : names)
		{
			if (n++ == 3)
				return sb.append("...").toString();
			sb.append(n > 1 ? "、" : "").append(s);
		}
		return sb.toString();
	}

	private List<String> nicknames(Iterable<String> uids)
	{
		List<String> l = new ArrayList<>();
		for (String u : uids)
			l.add(nickname(u));
		return l;
	}

	private synchronized String createGroup(String uid, String nick, LinkedHashMap<String, String> rows)
	{
		User owner = user(uid);
		Group g = new Group();
		g.gid = String.valueOf(++nextGid);
		g.ownerUid = uid;
		g.creatorName = owner.nickname;
		g.createTime = now("yyyy-MM-dd HH:mm");
		g.members.put(uid, "");
		for (String m : rows.keySet())
			if (users.containsKey(m))
				g.members.putIfAbsent(m, "");
		if (g.members.size() < 2)
			throw new Fail("a group needs members");
		g.name = joinNames(nicknames(g.members.keySet()));
		groups.put(g.gid, g);
		files.makeGroupAvatar(g.gid, new ArrayList<>(g.members.keySet()));
		for (String m : g.members.keySet())
			if (!m.equals(uid))
				hub.pushInvited(groupJson(g, m), nick == null ? owner.nickname : nick, m);
		return groupJson(g, uid).toString();
	}

	/** invite_type "1": the users joined through by_uid's QR card; else by_uid invited them. */
	private synchronized String inviteToGroup(String type, String byUid, String byNick, String gid, LinkedHashMap<String, String> rows)
	{
		Group g = group(gid);
		boolean qr = "1".equals(type);
		if (!qr && !g.members.containsKey(byUid))
			throw new Fail("not a member");
		List<String> before = new ArrayList<>(g.members.keySet());
		List<String> added = new ArrayList<>();
		for (String m : rows.keySet())
			if (users.containsKey(m) && !g.members.containsKey(m))
			{
				if (g.members.size() >= Integer.parseInt(MAX_MEMBER))
					throw new Fail("the group is full");
				g.members.put(m, "");
				added.add(m);
			}
		if (added.isEmpty())
			return "1";
		files.makeGroupAvatar(g.gid, new ArrayList<>(g.members.keySet()));
		String by = byNick != null ? byNick : nickname(byUid);
		String names = joinNames(nicknames(added));
		for (String m : added)
			if (!qr)
				hub.pushInvited(groupJson(g, m), by, m);
		String text = qr ? "\"" + names + "\"通过扫描\"" + by + "\"分享的二维码加入了群聊" : "\"" + by + "\"邀请\"" + names + "\"加入了群聊";
		// The inviter wrote its own note; a QR card's sharer did not act, so it is told too.
		if (!qr)
			before.remove(byUid);
		hub.pushGroupNotice(before, 50, gid, text);
		return "1";
	}

	/** Rows naming only uid: uid quits. Otherwise the owner uid removes the listed members ("2" if not owner). */
	private synchronized String removeFromGroup(String uid, String nick, String gid, LinkedHashMap<String, String> rows)
	{
		Group g = group(gid);
		if (!g.members.containsKey(uid))
			throw new Fail("not a member");
		boolean quit = rows.size() == 1 && rows.containsKey(uid);
		if (quit)
		{
			if (uid.equals(g.ownerUid))
				throw new Fail("the owner cannot quit");
			g.members.remove(uid);
			files.makeGroupAvatar(g.gid, new ArrayList<>(g.members.keySet()));
			hub.pushGroupNotice(g.members.keySet(), 47, gid, "\"" + (nick != null ? nick : nickname(uid)) + "\"退出了群聊");
			return "1";
		}
		if (!uid.equals(g.ownerUid))
			return "2";
		List<String> removed = new ArrayList<>();
		for (String m : rows.keySet())
			if (!m.equals(uid) && g.members.remove(m) != null)
				removed.add(m);
		if (!removed.isEmpty())
		{
			files.makeGroupAvatar(g.gid, new ArrayList<>(g.members.keySet()));
			hub.pushGroupNotice(removed, 49, gid, "你已被群主移出了群聊");
			List<String> rest = new ArrayList<>(g.members.keySet());
			rest.remove(uid);
			hub.pushGroupNotice(rest, 47, gid, "\"" + joinNames(nicknames(removed)) + "\"被移出了群聊");
		}
		return "1";
	}

	private synchronized String dismissGroup(String uid, String gid)
	{
		Group g = group(gid);
		if (!uid.equals(g.ownerUid))
			return "2";
		groups.remove(gid);
		List<String> others = new ArrayList<>(g.members.keySet());
		others.remove(uid);
		hub.pushGroupNotice(others, 48, gid, "本群已被群主解散");
		return "1";
	}

	private synchronized String transferGroup(String gid, String uid, String newOwner)
	{
		Group g = group(gid);
		if (!String.valueOf(uid).equals(g.ownerUid) || !g.members.containsKey(newOwner) || newOwner.equals(uid))
			return "2";
		// The owner comes first in the member list.
		LinkedHashMap<String, String> m = new LinkedHashMap<>();
		m.put(newOwner, g.members.get(newOwner));
		m.putAll(g.members);
		g.members.clear();
		g.members.putAll(m);
		g.ownerUid = newOwner;
		List<String> others = new ArrayList<>(g.members.keySet());
		others.remove(uid);
		hub.pushGroupNotice(others, 45, gid, "\"" + nickname(newOwner) + "\"已成为新群主");
		return "1";
	}

	private synchronized String renameGroup(String name, String gid, String uid, String nick)
	{
		Group g = group(gid);
		if (!g.members.containsKey(uid))
			throw new Fail("not a member");
		if (name == null || name.trim().isEmpty())
			throw new Fail("empty name");
		g.name = name;
		List<String> others = new ArrayList<>(g.members.keySet());
		others.remove(uid);
		hub.pushGroupRenamed(others, gid, name, "\"" + (nick != null && !nick.isEmpty() ? nick : nickname(uid)) + "\"修改群名为\"" + name + "\"");
		return "1";
	}

	private synchronized String groupNickname(String nick, String gid, String uid)
	{
		Group g = group(gid);
		if (!g.members.containsKey(uid))
			throw new Fail("not a member");
		g.members.put(uid, nick == null ? "" : nick);
		return "1";
	}

	private synchronized String groupNotice(String notice, String uid, String gid)
	{
		Group g = group(gid);
		if (!String.valueOf(uid).equals(g.ownerUid))
			return "2";
		g.notice = notice;
		g.noticeTime = now("yyyy-MM-dd HH:mm");
		g.noticeUid = uid;
		String inGroup = g.members.get(uid);
		g.noticeNick = inGroup != null && !inGroup.isEmpty() ? inGroup : nickname(uid);
		return "1";
	}
}
