/* Stand-in for the IM client SDK's link engine (socket, login, keep-alive, QoS): written from the app's calls. */
package net.x52im.mobileimsdk.android.core;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.x52im.mobileimsdk.android.ClientCoreSDK;
import net.x52im.mobileimsdk.android.conf.ConfigEntity;
import net.x52im.mobileimsdk.android.event.ChatBaseEvent;
import net.x52im.mobileimsdk.android.event.ChatMessageEvent;
import net.x52im.mobileimsdk.android.event.MessageQoSEvent;
import net.x52im.mobileimsdk.android.utils.MBThreadPoolExecutor;
import net.x52im.mobileimsdk.server.protocal.Protocal;
import net.x52im.mobileimsdk.server.protocal.c.PLoginInfo;
import net.x52im.mobileimsdk.server.protocal.s.PKickoutInfo;

/**
 * The one IM link behind ClientCoreSDK and LocalDataSender (internal). A packet on the TCP stream
 * is a 4-byte big-endian length and that many bytes of UTF-8 JSON (see Protocal). One socket at a
 * time: the old one is closed before a new one opens. A reader thread per socket, and one timer
 * thread for keep-alive, QoS resends and reconnects. Listeners are called on the main thread only,
 * and only while the start() that posted them is still in force.
 */
public final class ImLink
{
	private static final String TAG = "IMLink";

	/** Return codes: 0 = sent. */
	public static final int CODE_OK = 0;
	public static final int CODE_NOT_STARTED = 1;
	public static final int CODE_NOT_LOGGED_IN = 2;
	public static final int CODE_SEND_FAILED = 3;
	public static final int CODE_BAD_ARGS = 4;

	private static final int CONNECT_TIMEOUT = 5000;
	private static final int TICK = 500;
	/** A QoS packet is resent after this long without its ACK ... */
	private static final int QOS_RESEND_AFTER = 3000;
	/** ... this many times, then it is reported lost. */
	private static final int QOS_MAX_RESENDS = 2;
	private static final int RECONNECT_FIRST = 2000;
	private static final int RECONNECT_AGAIN = 3000;
	/** Incoming fingerprints remembered for dropping duplicates. */
	private static final int RECEIVED_MEMORY = 2000;
	private static final int MAX_PACKET = 16 * 1024 * 1024;

	private static final ImLink INSTANCE = new ImLink();

	public static ImLink getInstance()
	{
		return INSTANCE;
	}

	public volatile ChatBaseEvent chatBaseEvent = null;
	public volatile ChatMessageEvent chatMessageEvent = null;
	public volatile MessageQoSEvent messageQoSEvent = null;

	private final Gson gson = new Gson();
	private final Object lock = new Object();

	/** Bumped by start() and stop(); a posted callback runs only if it is unchanged. */
	private volatile int generation = 0;
	private boolean started = false;
	private ScheduledExecutorService timer = null;

	private PLoginInfo loginInfo = null;
	/** Reconnect and log in again after a link loss (off before login, after kick-out/logout). */
	private boolean autoRelogin = false;
	private boolean reconnectScheduled = false;

	private Socket socket = null;
	private DataOutputStream out = null;
	private volatile boolean loggedIn = false;
	private long lastReceived = 0;
	private long lastKeepAlive = 0;

	/** Sent QoS packets waiting for their ACK, by fingerprint. */
	private final LinkedHashMap<String, Pending> pending = new LinkedHashMap<String, Pending>();
	/** Fingerprints already delivered, oldest first. */
	private final LinkedHashMap<String, Boolean> received = new LinkedHashMap<String, Boolean>()
	{
		@Override
		protected boolean removeEldestEntry(Map.Entry<String, Boolean> eldest)
		{
			return size() > RECEIVED_MEMORY;
		}
	};

	private static class Pending
	{
		final Protocal p;
		long lastSent;
		int resends = 0;

		Pending(Protocal p, long lastSent)
		{
			this.p = p;
			this.lastSent = lastSent;
		}
	}

	private ImLink()
	{
	}

	// ------------------------------------------------------------------ life cycle

	public void start()
	{
		synchronized(lock)
		{
			if(started)
				return;
			started = true;
			generation++;
			timer = Executors.newSingleThreadScheduledExecutor(r -> {
				Thread t = new Thread(r, "IMLink-timer");
				t.setDaemon(true);
				return t;
			});
			timer.scheduleWithFixedDelay(this::tick, TICK, TICK, TimeUnit.MILLISECONDS);
		}
	}

	public void stop()
	{
		synchronized(lock)
		{
			if(!started)
				return;
			started = false;
			generation++;
			autoRelogin = false;
			reconnectScheduled = false;
			closeSocket();
			timer.shutdownNow();
			timer = null;
			pending.clear();
			received.clear();
			loginInfo = null;
		}
	}

	public boolean isLoggedIn()
	{
		return loggedIn;
	}

	public String getLoginUserId()
	{
		synchronized(lock)
		{
			return loginInfo != null ? loginInfo.getLoginUserId() : null;
		}
	}

	// ------------------------------------------------------------------ sending

	/** Runs in the background: connects, sends the login and posts fireAfterSendLogin(code). */
	void sendLogin(PLoginInfo info, final LocalDataSender.SendLoginDataAsync task)
	{
		synchronized(lock)
		{
			final int code;
			if(!started)
				code = CODE_NOT_STARTED;
			else if(info == null || info.getLoginUserId() == null)
				code = CODE_BAD_ARGS;
			else
			{
				loginInfo = info;
				autoRelogin = false;
				code = connectAndLogin();
			}
			// Posted before the reader starts, so it runs before onLoginResponse.
			postToMain(() -> task.fireAfterSendLogin(code));
			if(code == CODE_OK)
			{
				autoRelogin = true;
				startReader();
			}
		}
	}

	public int sendCommonData(String data, String toUserId, boolean qos, String fp, int typeu)
	{
		synchronized(lock)
		{
			if(!started || loginInfo == null)
				return CODE_NOT_STARTED;
			if(!loggedIn || socket == null)
				return CODE_NOT_LOGGED_IN;
			if(toUserId == null)
				return CODE_BAD_ARGS;
			if(qos && fp == null)
				fp = Protocal.genFingerPrint();
			Protocal p = new Protocal(Protocal.TYPE_COMMON_DATA, loginInfo.getLoginUserId(), toUserId, data, fp, qos, typeu);
			if(qos)
				pending.put(fp, new Pending(p, System.currentTimeMillis()));
			if(!write(p))
			{
				if(qos)
					pending.remove(fp);
				return CODE_SEND_FAILED;
			}
			return CODE_OK;
		}
	}

	public int sendLoginout()
	{
		synchronized(lock)
		{
			autoRelogin = false;
			int code = CODE_NOT_LOGGED_IN;
			if(socket != null && loginInfo != null)
			{
				Protocal p = new Protocal(Protocal.TYPE_LOGOUT, loginInfo.getLoginUserId(), "0", null, null, false, -1);
				code = write(p) ? CODE_OK : CODE_SEND_FAILED;
			}
			loggedIn = false;
			closeSocket();
			return code;
		}
	}

	// ------------------------------------------------------------------ link (all under lock)

	/** Closes any old socket, opens a new one and writes the login. The reader is not started. */
	private int connectAndLogin()
	{
		closeSocket();
		Socket s = new Socket();
		try
		{
			s.connect(new InetSocketAddress(ConfigEntity.serverIP, ConfigEntity.serverPort), CONNECT_TIMEOUT);
			s.setTcpNoDelay(true);
			socket = s;
			out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
			long now = System.currentTimeMillis();
			lastReceived = now;
			lastKeepAlive = now;
			JsonObject login = new JsonObject();
			login.addProperty("uid", loginInfo.getLoginUserId());
			login.addProperty("token", loginInfo.getLoginToken());
			Protocal p = new Protocal(Protocal.TYPE_LOGIN, loginInfo.getLoginUserId(), "0", login.toString(), null, false, -1);
			return write(p) ? CODE_OK : CODE_SEND_FAILED;
		}
		catch(IOException e)
		{
			Log.w(TAG, "connect to " + ConfigEntity.serverIP + ":" + ConfigEntity.serverPort + " failed: " + e);
			try
			{
				s.close();
			}
			catch(IOException ignored)
			{
			}
			closeSocket();
			return CODE_SEND_FAILED;
		}
	}

	/** Forgets and closes the current socket; its reader then ends without reporting. */
	private void closeSocket()
	{
		loggedIn = false;
		Socket s = socket;
		socket = null;
		out = null;
		if(s != null)
		{
			try
			{
				s.close();
			}
			catch(IOException ignored)
			{
			}
		}
	}

	private boolean write(Protocal p)
	{
		if(out == null)
			return false;
		try
		{
			byte[] b = gson.toJson(p).getBytes(StandardCharsets.UTF_8);
			out.writeInt(b.length);
			out.write(b);
			out.flush();
			if(ClientCoreSDK.DEBUG)
				Log.d(TAG, ">> " + new String(b, StandardCharsets.UTF_8));
			return true;
		}
		catch(IOException e)
		{
			linkLost(socket);
			return false;
		}
	}

	private void startReader()
	{
		final Socket s = socket;
		if(s == null)
			return;
		Thread t = new Thread(() -> readLoop(s), "IMLink-reader");
		t.setDaemon(true);
		t.start();
	}

	private void readLoop(Socket s)
	{
		try
		{
			DataInputStream in = new DataInputStream(s.getInputStream());
			while(true)
			{
				int n = in.readInt();
				if(n < 0 || n > MAX_PACKET)
					throw new IOException("bad packet length " + n);
				byte[] b = new byte[n];
				in.readFully(b);
				String json = new String(b, StandardCharsets.UTF_8);
				if(ClientCoreSDK.DEBUG)
					Log.d(TAG, "<< " + json);
				Protocal p;
				try
				{
					p = gson.fromJson(json, Protocal.class);
				}
				catch(RuntimeException e)
				{
					Log.w(TAG, "unreadable packet dropped: " + json);
					continue;
				}
				if(p != null && !handle(s, p))
					return;
			}
		}
		catch(IOException e)
		{
			synchronized(lock)
			{
				linkLost(s);
			}
		}
	}

	/** Handles one packet of socket s; false when s is no longer the link. */
	private boolean handle(Socket s, final Protocal p)
	{
		synchronized(lock)
		{
			if(s != socket)
				return false;
			lastReceived = System.currentTimeMillis();
			switch(p.getType())
			{
				case Protocal.TYPE_LOGIN_RESPONSE:
				{
					final int code = intOf(p.getDataContent(), "code", -1);
					if(code == 0)
					{
						loggedIn = true;
						lastKeepAlive = lastReceived;
					}
					else
					{
						// A refused login is not retried by the SDK.
						autoRelogin = false;
						closeSocket();
					}
					postToMain(() -> {
						ChatBaseEvent l = chatBaseEvent;
						if(l != null)
							l.onLoginResponse(code);
					});
					break;
				}
				case Protocal.TYPE_COMMON_DATA:
				{
					final String fp = p.getFp();
					if(p.isQoS() && fp != null)
						write(new Protocal(Protocal.TYPE_RECEIVED, loginInfo.getLoginUserId(), "0", fp, null, false, -1));
					if(fp != null)
					{
						if(received.containsKey(fp))
							break;
						received.put(fp, Boolean.TRUE);
					}
					postToMain(() -> {
						ChatMessageEvent l = chatMessageEvent;
						if(l != null)
							l.onRecieveMessage(fp, p.getFrom(), p.getDataContent(), p.getTypeu());
					});
					break;
				}
				case Protocal.TYPE_RECEIVED:
				{
					final String fp = p.getDataContent();
					// A late ACK of a resent packet finds nothing and is ignored.
					if(fp != null && pending.remove(fp) != null)
					{
						postToMain(() -> {
							MessageQoSEvent l = messageQoSEvent;
							if(l != null)
								l.messagesBeReceived(fp);
						});
					}
					break;
				}
				case Protocal.TYPE_KICKOUT:
				{
					final PKickoutInfo info = new PKickoutInfo(intOf(p.getDataContent(), "code", 1), stringOf(p.getDataContent(), "reason"));
					autoRelogin = false;
					closeSocket();
					postToMain(() -> {
						ChatBaseEvent l = chatBaseEvent;
						if(l != null)
							l.onKickout(info);
					});
					return false;
				}
				case Protocal.TYPE_ERROR:
				{
					final int code = intOf(p.getDataContent(), "code", -1);
					final String msg = stringOf(p.getDataContent(), "msg");
					postToMain(() -> {
						ChatMessageEvent l = chatMessageEvent;
						if(l != null)
							l.onErrorResponse(code, msg);
					});
					break;
				}
				default:
					// Keep-alive answers only refresh lastReceived.
					break;
			}
			return true;
		}
	}

	/** The link s broke (under lock). Reports it once and reconnects unless that is off. */
	private void linkLost(Socket s)
	{
		if(s == null || s != socket)
			return;
		boolean wasUp = loggedIn;
		closeSocket();
		if(started && autoRelogin)
		{
			if(wasUp)
			{
				postToMain(() -> {
					ChatBaseEvent l = chatBaseEvent;
					if(l != null)
						l.onLinkClose(-1);
				});
			}
			scheduleReconnect(RECONNECT_FIRST);
		}
	}

	private void scheduleReconnect(int delay)
	{
		if(reconnectScheduled || timer == null)
			return;
		reconnectScheduled = true;
		timer.schedule(this::reconnect, delay, TimeUnit.MILLISECONDS);
	}

	private void reconnect()
	{
		synchronized(lock)
		{
			reconnectScheduled = false;
			if(!started || !autoRelogin || loginInfo == null || socket != null)
				return;
			if(connectAndLogin() == CODE_OK)
				startReader();
			else
				scheduleReconnect(RECONNECT_AGAIN);
		}
	}

	/** Timer: keep-alive, dead-link check and QoS resends. */
	private void tick()
	{
		try
		{
			tickImpl();
		}
		catch(RuntimeException e)
		{
			Log.w(TAG, "tick failed", e);
		}
	}

	private void tickImpl()
	{
		synchronized(lock)
		{
			if(!started)
				return;
			long now = System.currentTimeMillis();
			int period = ConfigEntity.getSenseMode().getKeepAliveInterval();
			if(socket != null)
			{
				if(now - lastReceived > 3L * period)
				{
					Log.w(TAG, "no packet for " + (now - lastReceived) + " ms: link lost");
					linkLost(socket);
				}
				else if(loggedIn && now - lastKeepAlive >= period)
				{
					lastKeepAlive = now;
					write(new Protocal(Protocal.TYPE_KEEP_ALIVE, loginInfo.getLoginUserId(), "0", null, null, false, -1));
				}
			}

			final ArrayList<Protocal> lost = new ArrayList<Protocal>();
			Iterator<Pending> it = pending.values().iterator();
			ArrayList<Protocal> resend = new ArrayList<Protocal>();
			while(it.hasNext())
			{
				Pending e = it.next();
				if(now - e.lastSent < QOS_RESEND_AFTER)
					continue;
				if(e.resends >= QOS_MAX_RESENDS)
				{
					lost.add(e.p);
					it.remove();
				}
				else
				{
					e.resends++;
					e.lastSent = now;
					resend.add(e.p);
				}
			}
			for(Protocal p : resend)
			{
				if(loggedIn)
					write(p);
			}
			if(!lost.isEmpty())
			{
				postToMain(() -> {
					MessageQoSEvent l = messageQoSEvent;
					if(l != null)
						l.messagesLost(lost);
				});
			}
		}
	}

	// ------------------------------------------------------------------ helpers

	/** Posts r to the main thread; it is dropped if stop() or start() runs in between. */
	private void postToMain(final Runnable r)
	{
		final int gen = generation;
		MBThreadPoolExecutor.mainHandler().post(() -> {
			if(gen == generation)
				r.run();
		});
	}

	private static int intOf(String json, String key, int dflt)
	{
		try
		{
			JsonObject o = JsonParser.parseString(json).getAsJsonObject();
			return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsInt() : dflt;
		}
		catch(RuntimeException e)
		{
			return dflt;
		}
	}

	private static String stringOf(String json, String key)
	{
		try
		{
			JsonObject o = JsonParser.parseString(json).getAsJsonObject();
			return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
		}
		catch(RuntimeException e)
		{
			return null;
		}
	}
}
