/* Stand-in for the app's IM server (the MobileIMSDK server side): written from the app's calls and tools/IM_WIRE.md. */
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.undertow.websockets.WebSocketConnectionCallback;
import io.undertow.websockets.core.AbstractReceiveListener;
import io.undertow.websockets.core.BufferedBinaryMessage;
import io.undertow.websockets.core.WebSocketCallback;
import io.undertow.websockets.core.WebSocketChannel;
import io.undertow.websockets.core.WebSockets;
import io.undertow.websockets.spi.WebSocketHttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * The IM endpoint /im. Each connection is a byte stream of packets (4-byte big-endian length +
 * UTF-8 JSON) cut at arbitrary frame edges. Holds no lock of its own (sessions sit in concurrent
 * maps), so it may be called from inside the Backend's lock.
 */
final class ImHub implements WebSocketConnectionCallback
{
	/** A link with no packet for this long is taken as lost. */
	static final long IDLE_MS = 30_000;

	final class Session
	{
		final WebSocketChannel ch;
		final ByteArrayOutputStream in = new ByteArrayOutputStream();
		volatile String uid;
		volatile long lastSeen = System.currentTimeMillis();

		Session(WebSocketChannel ch)
		{
			this.ch = ch;
		}
	}

	private final Backend backend;
	private final Map<WebSocketChannel, Session> sessions = new ConcurrentHashMap<>();
	/** uid -> its logged-in session. */
	private final Map<String, Session> online = new ConcurrentHashMap<>();
	private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
		Thread t = new Thread(r, "im-idle-check");
		t.setDaemon(true);
		return t;
	});

	ImHub(Backend backend)
	{
		this.backend = backend;
		timer.scheduleWithFixedDelay(this::dropIdle, 5, 5, TimeUnit.SECONDS);
	}

	void stop()
	{
		timer.shutdownNow();
		for (Session s : sessions.values())
			close(s);
	}

	boolean isOnline(String uid)
	{
		return uid != null && online.containsKey(uid);
	}

	@Override
	public void onConnect(WebSocketHttpExchange exchange, WebSocketChannel channel)
	{
		Session s = new Session(channel);
		sessions.put(channel, s);
		channel.getReceiveSetter().set(new AbstractReceiveListener()
		{
			@Override
			protected void onFullBinaryMessage(WebSocketChannel ch, BufferedBinaryMessage message)
			{
				org.xnio.Pooled<ByteBuffer[]> data = message.getData();
				try
				{
					for (ByteBuffer b : data.getResource())
					{
						byte[] a = new byte[b.remaining()];
						b.get(a);
						s.in.write(a, 0, a.length);
					}
				}
				finally
				{
					data.free();
				}
				drain(s);
			}
		});
		channel.addCloseTask(ch -> closed(s));
		channel.resumeReceives();
	}

	/** Takes every whole packet off the session's byte stream. */
	private void drain(Session s)
	{
		byte[] buf = s.in.toByteArray();
		int pos = 0;
		while (buf.length - pos >= 4)
		{
			int len = ByteBuffer.wrap(buf, pos, 4).getInt();
			if (len < 0 || len > 16 * 1024 * 1024)
			{
				close(s);
				return;
			}
			if (buf.length - pos - 4 < len)
				break;
			String json = new String(buf, pos + 4, len, StandardCharsets.UTF_8);
			pos += 4 + len;
			s.lastSeen = System.currentTimeMillis();
			try
			{
				packet(s, JsonParser.parseString(json).getAsJsonObject());
			}
			catch (RuntimeException e)
			{
				error(s, 400, "bad packet: " + e.getMessage());
			}
		}
		s.in.reset();
		s.in.write(buf, pos, buf.length - pos);
	}

	private static String str(JsonObject o, String k)
	{
		JsonElement e = o.get(k);
		return e == null || e.isJsonNull() ? null : e.getAsString();
	}

	private void packet(Session s, JsonObject p)
	{
		int type = p.has("type") ? p.get("type").getAsInt() : -1;
		switch (type)
		{
			case 0:
				login(s, JsonParser.parseString(str(p, "data")).getAsJsonObject());
				break;
			case 1:
				send(s, sys(51, s.uid, null));
				break;
			case 3:
				logout(s);
				break;
			case 4:
				break;
			case 2:
				if (s.uid == null)
					error(s, 401, "not logged in");
				else if (data(s, p) && p.has("qos") && p.get("qos").getAsBoolean() && str(p, "fp") != null)
				{
					JsonObject ack = sys(4, s.uid, null);
					ack.addProperty("data", str(p, "fp"));
					send(s, ack);
				}
				break;
			default:
				error(s, 400, "unknown packet type " + type);
		}
	}

	// ------------------------------------------------------------------ login, logout, presence

	private void login(Session s, JsonObject d)
	{
		String uid = str(d, "uid");
		JsonObject res = sys(50, uid, null);
		if (!backend.checkToken(uid, str(d, "token")))
		{
			res.addProperty("data", "{\"code\":1}");
			send(s, res);
			return;
		}
		if (s.uid != null && !s.uid.equals(uid))
			logout(s);
		s.uid = uid;
		Session old = online.put(uid, s);
		res.addProperty("data", "{\"code\":0}");
		send(s, res);
		if (old != null && old != s)
		{
			// The older session is kicked out; the user stays online for his friends.
			old.uid = null;
			JsonObject k = sys(52, uid, null);
			JsonObject why = new JsonObject();
			why.addProperty("code", 1);
			why.addProperty("reason", "same account logged in elsewhere");
			k.addProperty("data", why.toString());
			send(old, k);
			close(old);
		}
		else if (old == null)
			presence(uid, 1);
	}

	private void logout(Session s)
	{
		String uid = s.uid;
		s.uid = null;
		if (uid != null && online.remove(uid, s))
			presence(uid, 2);
	}

	private void closed(Session s)
	{
		sessions.remove(s.ch);
		logout(s);
	}

	private void dropIdle()
	{
		long now = System.currentTimeMillis();
		for (Session s : sessions.values())
			if (now - s.lastSeen > IDLE_MS)
				close(s);
	}

	/** typeu 1 (online) or 2 (offline) with data = uid to the user's online friends. */
	private void presence(String uid, int typeu)
	{
		for (String f : backend.friendsOf(uid))
			push(f, typeu, uid);
	}

	// ------------------------------------------------------------------ app data (type 2)

	/** Handles one data packet; false when it is refused (no ACK). */
	private boolean data(Session s, JsonObject p)
	{
		String from = s.uid, to = str(p, "to"), fp = str(p, "fp"), d = str(p, "data");
		int typeu = p.has("typeu") ? p.get("typeu").getAsInt() : -1;
		if (typeu == 3)
		{
			JsonObject body = body(d);
			if (body != null && "3".equals(str(body, "ty")))
				backend.addGift(to, str(body, "m"));
			relay(from, to, 3, fp, d, offlineMsg("0", from, to, body, d, fp));
		}
		else if (typeu >= 13 && typeu <= 39)
			relay(from, to, typeu, fp, d, null);
		else if (typeu == 42)
		{
			JsonObject body = body(d);
			String t = body == null ? null : str(body, "t");
			relay(from, t, 43, fp, d, offlineMsg("1", from, t, body, d, fp));
		}
		else if (typeu == 44)
			return groupChat(s, fp, d);
		else if (typeu == 5)
			friendRequest(from, body(d));
		else if (typeu == 8 || typeu == 9)
			friendAnswer(from, body(d), typeu == 8);
		else
		{
			error(s, 400, "unknown typeu " + typeu);
			return false;
		}
		return true;
	}

	private static JsonObject body(String d)
	{
		try
		{
			return JsonParser.parseString(d).getAsJsonObject();
		}
		catch (RuntimeException e)
		{
			return null;
		}
	}

	private Backend.OfflineMsg offlineMsg(String chatType, String from, String to, JsonObject body, String d, String fp)
	{
		Backend.OfflineMsg m = new Backend.OfflineMsg();
		m.chat_type = chatType;
		m.user_uid = from;
		m.friend_user_uid = to;
		m.nickName = body != null && str(body, "nickName") != null ? str(body, "nickName") : backend.nickname(from);
		m.msg_type = body != null && body.has("ty") ? body.get("ty").getAsInt() : 0;
		m.msg_content = body != null ? str(body, "m") : d;
		m.msg_content2 = fp;
		m.history_time2 = String.valueOf(System.currentTimeMillis());
		return m;
	}

	/** Forwards to the online receiver keeping the sender's uid and fp, else stores it (if storable). */
	private void relay(String from, String to, int typeu, String fp, String d, Backend.OfflineMsg store)
	{
		JsonObject p = dataPacket(from, to, fp, typeu, d);
		Session t = to == null ? null : online.get(to);
		if (t != null)
			send(t, p, store == null ? null : () -> backend.storeOffline(to, store));
		else if (store != null)
			backend.storeOffline(to, store);
	}

	private boolean groupChat(Session s, String fp, String d)
	{
		JsonObject body = body(d);
		String gid = body == null ? null : str(body, "t");
		if (Backend.WORLD_GID.equals(gid))
		{
			for (String u : online.keySet())
				if (!u.equals(s.uid))
					relay(s.uid, u, 45, fp, d, null);
			return true;
		}
		Backend.Group g = backend.groupOrNull(gid);
		List<String> members = backend.membersOf(gid);
		if (g == null || !members.contains(s.uid))
		{
			error(s, 403, "not a member of group " + gid);
			return false;
		}
		for (String u : members)
			if (!u.equals(s.uid))
			{
				Backend.OfflineMsg m = offlineMsg("2", s.uid, u, body, d, fp);
				m.group_id = gid;
				m.group_name = g.name;
				m.parent_fp = str(body, "parentFp");
				relay(s.uid, u, 45, fp, d, m);
			}
		return true;
	}

	// ------------------------------------------------------------------ friend requests

	private void friendRequest(String from, JsonObject b)
	{
		String target = b == null ? null : str(b, "friendUserUid");
		String err = null;
		if (!backend.userExists(target))
			err = "该用户不存在";
		else if (target.equals(from))
			err = "不能添加自己为好友";
		else if (backend.areFriends(from, target))
			err = "对方已经是您的好友了";
		else if (backend.rosterFull(from))
			err = "您的好友数已达上限";
		if (err != null)
		{
			push(from, 6, err);
			return;
		}
		Backend.FriendReq r = backend.addFriendReq(from, target, str(b, "desc"));
		push(target, 7, backend.friendReqJson(r).toString());
	}

	/** 8 agree: friends both ways, 10 to both; 9 reject: 12 to the requester. */
	private void friendAnswer(String me, JsonObject b, boolean agree)
	{
		String src = b == null ? null : str(b, "srcUserUid");
		if (!backend.userExists(src))
		{
			push(me, 6, "该用户不存在");
			return;
		}
		if (!agree)
		{
			backend.dropFriendReq(src, me);
			push(src, 12, backend.userJson(me).toString());
			return;
		}
		if (backend.rosterFull(me) || backend.rosterFull(src))
		{
			push(me, 6, "好友数已达上限");
			return;
		}
		backend.makeFriends(me, src);
		push(me, 10, backend.friendJson(me, src).toString());
		push(src, 10, backend.friendJson(src, me).toString());
	}

	// ------------------------------------------------------------------ group notices (from REST)

	/** 46 to an invited user: the group JSON plus the inviter's nickname. */
	void pushInvited(JsonObject groupJson, String inviterNick, String uid)
	{
		groupJson.addProperty("initveBeNickName", inviterNick);
		push(uid, 46, groupJson.toString());
	}

	/** 45/47/48/49/50: a group system message (ty 90, from "0") to the given members. */
	void pushGroupNotice(Collection<String> uids, int typeu, String gid, String text)
	{
		JsonObject m = new JsonObject();
		m.addProperty("f", "0");
		m.addProperty("t", gid);
		m.addProperty("nickName", "");
		m.addProperty("m", text);
		m.addProperty("ty", 90);
		m.addProperty("cy", 2);
		for (String u : new ArrayList<>(uids))
			push(u, typeu, m.toString());
	}

	/** 51: the group got a new name. */
	void pushGroupRenamed(Collection<String> uids, String gid, String name, String text)
	{
		JsonObject m = new JsonObject();
		m.addProperty("gid", gid);
		m.addProperty("nnewGroupName", name);
		m.addProperty("notificationContent", text);
		for (String u : new ArrayList<>(uids))
			push(u, 51, m.toString());
	}

	// ------------------------------------------------------------------ sending

	/** A server-made data packet (from "0", own fp, QoS) to uid if online. */
	void push(String uid, int typeu, String d)
	{
		Session t = uid == null ? null : online.get(uid);
		if (t != null)
			send(t, dataPacket("0", uid, UUID.randomUUID().toString(), typeu, d));
	}

	private static JsonObject dataPacket(String from, String to, String fp, int typeu, String d)
	{
		JsonObject p = new JsonObject();
		p.addProperty("type", 2);
		p.addProperty("from", from);
		p.addProperty("to", to);
		p.addProperty("fp", fp);
		p.addProperty("qos", true);
		p.addProperty("typeu", typeu);
		p.addProperty("data", d);
		return p;
	}

	private static JsonObject sys(int type, String to, String d)
	{
		JsonObject p = new JsonObject();
		p.addProperty("type", type);
		p.addProperty("from", "0");
		p.addProperty("to", to);
		p.addProperty("qos", false);
		if (d != null)
			p.addProperty("data", d);
		return p;
	}

	private void error(Session s, int code, String msg)
	{
		JsonObject e = new JsonObject();
		e.addProperty("code", code);
		e.addProperty("msg", msg);
		send(s, sys(53, s.uid, e.toString()));
	}

	private void send(Session s, JsonObject p)
	{
		send(s, p, null);
	}

	/** Sends one packet in one binary frame; onFail runs if it cannot be sent. */
	private void send(Session s, JsonObject p, Runnable onFail)
	{
		byte[] b = p.toString().getBytes(StandardCharsets.UTF_8);
		ByteBuffer f = ByteBuffer.allocate(4 + b.length);
		f.putInt(b.length).put(b).flip();
		if (!s.ch.isOpen())
		{
			if (onFail != null)
				onFail.run();
			return;
		}
		WebSockets.sendBinary(f, s.ch, new WebSocketCallback<Void>()
		{
			@Override
			public void complete(WebSocketChannel channel, Void context)
			{
			}

			@Override
			public void onError(WebSocketChannel channel, Void context, Throwable throwable)
			{
				if (onFail != null)
					onFail.run();
			}
		});
	}

	private void close(Session s)
	{
		WebSockets.sendClose(1000, null, s.ch, new WebSocketCallback<Void>()
		{
			@Override
			public void complete(WebSocketChannel channel, Void context)
			{
				closeQuietly(channel);
			}

			@Override
			public void onError(WebSocketChannel channel, Void context, Throwable throwable)
			{
				closeQuietly(channel);
			}
		});
	}

	private static void closeQuietly(WebSocketChannel ch)
	{
		try
		{
			ch.close();
		}
		catch (IOException ignored)
		{
		}
	}
}
