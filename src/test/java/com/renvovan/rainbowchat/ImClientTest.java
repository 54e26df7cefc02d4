/*
 * Runs the MobileIMSDK client (ClientCoreSDK and LocalDataSender) against a ChatServer started
 * in-process for each test. The client reaches the server through ImWebSocketBridge, which setUp
 * starts on the server's IM URL; the port it returns becomes the SDK's server port. Users are
 * registered and logged in over the server's REST endpoint to get a uid and token. The SDK then
 * logs in with them, while ImPeer instances act as other devices. Every SDK callback is recorded
 * as a string in Events, and tests poll that record with await, which idles the Robolectric main
 * looper between checks so posted callbacks run.
 */
package com.renvovan.rainbowchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.alibaba.fastjson.JSONObject;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renvovan.rainbowchat.AppTestSupport.ImPeer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import net.x52im.mobileimsdk.android.ClientCoreSDK;
import net.x52im.mobileimsdk.android.conf.ConfigEntity;
import net.x52im.mobileimsdk.android.core.LocalDataSender;
import net.x52im.mobileimsdk.android.event.ChatBaseEvent;
import net.x52im.mobileimsdk.android.event.ChatMessageEvent;
import net.x52im.mobileimsdk.android.event.MessageQoSEvent;
import net.x52im.mobileimsdk.server.protocal.Protocal;
import net.x52im.mobileimsdk.server.protocal.c.PLoginInfo;
import net.x52im.mobileimsdk.server.protocal.s.PKickoutInfo;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubserver.ChatServer;

/**
 * The IM client replacement against the in-process server, through the app's ImWebSocketBridge:
 * chat with delivery acknowledgement, offline storage, and kick-out by a second login. The other
 * side of each conversation is a second device (AppTestSupport.ImPeer) speaking the wire format
 * straight to the server's /im.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ImClientTest {
    /**
     * One OkHttpClient is shared by every REST call in the class.
     */
    private static final OkHttpClient HTTP = new OkHttpClient();

    /**
     * The lost-link test replaces this with a new server on the same port; tearDown stops
     * whichever one is current.
     */
    private ChatServer server;

    /** The app's own server setting, put back afterwards. */

    private String appServer;
    /**
     * Set as all three SDK listeners in initSdk; only the kick-out test clears it.
     */
    private final Events events = new Events();
    /**
     * Every ImPeer made through peer() is kept here so tearDown closes it even when a test fails.
     */
    private final List<ImPeer> peers = new ArrayList<>();

    @Before
    public void setUp() {
        server = ChatServer.start(0);
        // setProperty returns the previous value, which is kept in appServer for tearDown to put
        // back.
        appServer = System.setProperty(SystemConfig.SERVER_PROPERTY, server.getRoot());
        // initialize runs only after the property points at the test server.
        SystemConfig.initialize(null);
        ConfigEntity.serverIP = "127.0.0.1";
        ConfigEntity.serverPort = ImWebSocketBridge.start(SystemConfig.getImServerURL());
        ConfigEntity.setSenseMode(ConfigEntity.SenseMode.MODE_5S);
        initSdk();
    }

    @After
    public void tearDown() {
        // release runs while the listeners are still set; they are nulled afterwards so the next
        // initSdk starts from none.
        ClientCoreSDK.getInstance().release();
        ClientCoreSDK.getInstance().setChatBaseEvent(null);
        ClientCoreSDK.getInstance().setChatMessageEvent(null);
        ClientCoreSDK.getInstance().setMessageQoSEvent(null);
        for (ImPeer p : peers) {
            p.close();
        }
        server.stop();
        System.setProperty(SystemConfig.SERVER_PROPERTY, appServer);
    }

    @Test
    public void loggedInUsersChatAndTheSenderHearsOfDelivery() throws Exception {
        // Both users log in over REST, but only a logs into the SDK; b connects as an ImPeer.
        String[] a = registerAndLogin("alice");
        String[] b = registerAndLogin("bobby");
        loginSdk(a[0], a[1]);
        assertTrue(ClientCoreSDK.getInstance().isConnectedToServer());
        assertEquals(a[0], ClientCoreSDK.getInstance().getCurrentLoginUserId());
        ImPeer peer = peer(b[0], b[1]);

        // The SDK user sends; the peer gets it with the sender's uid and fingerprint.
        String fp = Protocal.genFingerPrint();
        String body = friendMsg(a[0], b[0], "hello bob");
        // The send runs off the main thread, and the test expects 0 back from sendCommonData.
        assertEquals(0, sendInBackground(body, b[0], fp));
        // Waits for the next type-2 packet at the peer; typeu 3 is the value the sender passed to
        // sendCommonData.
        JSONObject got = peer.next(2, 10);
        assertEquals(fp, got.getString("fp"));
        assertEquals(a[0], got.getString("from"));
        assertEquals(3, got.getIntValue("typeu"));
        assertEquals(body, got.getString("data"));
        // The acknowledgement comes back to the SDK as messagesBeReceived with the same
        // fingerprint.
        await(() -> events.has("received " + fp), 10);

        // The peer sends twice with one fingerprint (a resend): delivered once, ACKed each time.
        String fp2 = Protocal.genFingerPrint();
        String body2 = friendMsg(b[0], a[0], "hi alice");
        // Both sends share fp2: the SDK must report the message once, yet each send gets its own
        // type-4 packet carrying fp2 back to the peer.
        peer.sendData(a[0], fp2, 3, body2);
        await(() -> events.has("message " + fp2 + " " + b[0] + " 3 " + body2), 10);
        peer.sendData(a[0], fp2, 3, body2);
        assertEquals(fp2, peer.next(4, 10).getString("data"));
        assertEquals(fp2, peer.next(4, 10).getString("data"));
        // The sleep and idle give a late duplicate time to be recorded before the count, so a
        // second delivery would be caught.
        Thread.sleep(500);
        idle();
        assertEquals(1, events.count("message " + fp2));
        // add sets offMain if any callback ran outside the main looper; this checks that none did.
        assertTrue(events.allOnMainThread());
    }

    @Test
    public void messageToAnOfflineUserIsAcknowledgedAndFetchedLaterOverRest() throws Exception {
        String[] a = registerAndLogin("carol");
        String[] b = registerAndLogin("davey");
        loginSdk(a[0], a[1]);

        String fp = Protocal.genFingerPrint();
        // b never logs into the SDK and never connects as a peer, so the server has to keep the
        // message.
        assertEquals(0, sendInBackground(friendMsg(a[0], b[0], "are you there"), b[0], fp));
        await(() -> events.has("received " + fp), 10);
        // has("lost") matches any messagesLost entry, so this shows no packet was given up on.
        assertFalse(events.has("lost"));

        JsonObject q = new JsonObject();
        q.addProperty("action", "offline_msgs");
        q.addProperty("uid", b[0]);
        // returnValue is itself a JSON array string and is parsed a second time here.
        JsonArray list = JsonParser.parseString(rest(q)).getAsJsonArray();
        assertEquals(1, list.size());
        JsonObject m = list.get(0).getAsJsonObject();
        // In the stored row the fingerprint sits in msg_content2 and only the text sits in
        // msg_content, not the full friendMsg JSON.
        assertEquals(fp, m.get("msg_content2").getAsString());
        assertEquals(a[0], m.get("user_uid").getAsString());
        assertEquals("are you there", m.get("msg_content").getAsString());
        assertTrue(events.allOnMainThread());
    }

    @Test
    public void aSecondLoginKicksTheFirstOutWithoutReconnecting() throws Exception {
        String[] a = registerAndLogin("erica");
        loginSdk(a[0], a[1]);

        // A peer logging in with the same uid and token is the second login.
        ImPeer second = peer(a[0], a[1]);
        await(() -> events.has("kickout 1"), 10);
        assertFalse(ClientCoreSDK.getInstance().isConnectedToServer());
        // No link-close report and no new login after a kick-out.
        Thread.sleep(4000);
        idle();
        assertEquals(1, events.count("login 0"));
        assertFalse(events.has("linkClose"));
        // A null poll means the second device got no type-52 packet, so the first session did not
        // kick it out in return.
        assertNull(second.poll(52, 0));

        // After release, init works again: a new login of the SDK kicks the peer out in turn.
        ClientCoreSDK.getInstance().release();
        // events is emptied before the fresh init, so counts from the first login play no part in
        // the rest of the test.
        events.clear();
        initSdk();
        loginSdk(a[0], a[1]);
        JSONObject kick = second.next(52, 10);
        // The kick packet's data is JSON whose code is 1, the same code the SDK itself reported
        // above.
        assertEquals(1, JSONObject.parseObject(kick.getString("data")).getIntValue("code"));
        assertTrue(ClientCoreSDK.getInstance().isConnectedToServer());
        assertTrue(events.allOnMainThread());
    }

    @Test
    public void aLostLinkIsReportedAndTheClientLogsInAgainByItself() throws Exception {
        String[] a = registerAndLogin("frank");
        loginSdk(a[0], a[1]);

        // The server goes away and comes back on the same port, with its memory (and tokens) gone.
        int port = server.getPort();
        server.stop();
        await(() -> events.has("linkClose -1"), 10);
        assertFalse(ClientCoreSDK.getInstance().isConnectedToServer());
        server = ChatServer.start(port);

        // The client reconnects and sends its stored login again; the new server refuses the old token.
        await(() -> events.has("login 1"), 15);
        // indexOf finds the first exact entry, so the link close must be recorded before the
        // refused re-login.
        assertTrue(events.indexOf("linkClose -1") < events.indexOf("login 1"));
        // "login 1" means the old token was refused, so the client stays disconnected.
        assertFalse(ClientCoreSDK.getInstance().isConnectedToServer());
        assertTrue(events.allOnMainThread());
    }

    // ------------------------------------------------------------------ helpers

    private void initSdk() {
        // Called in setUp and again after release in the kick-out test; the same Events object
        // serves as all three listeners.
        ClientCoreSDK sdk = ClientCoreSDK.getInstance();
        sdk.init(RuntimeEnvironment.getApplication());
        sdk.setChatBaseEvent(events);
        sdk.setChatMessageEvent(events);
        sdk.setMessageQoSEvent(events);
    }

    /** Logs the SDK in as the app does and waits for the server's answer. */
    private void loginSdk(String uid, String token) throws Exception {
        // Counts earlier successful logins, so the wait below ends only on a new one; this matters
        // when a test logs in twice.
        int logins = events.count("login 0");
        // The anonymous subclass records fireAfterSendLogin's code as "sent <code>".
        new LocalDataSender.SendLoginDataAsync(new PLoginInfo(uid, token)) {
            @Override
            protected void fireAfterSendLogin(int code) {
                events.add("sent " + code);
            }
        }.execute();
        await(() -> events.count("login 0") > logins, 10);
        // The "sent" callback comes first.
        assertTrue(events.indexOf("sent 0") < events.lastIndexOf("login 0"));
    }

    /** The app calls sendCommonData off the main thread. */
    private static int sendInBackground(String data, String to, String fp) throws Exception {
        // Each call makes a new single-thread executor to send off the main thread; get caps the
        // wait at 10 seconds and rethrows any failure from the send.
        Future<Integer> f = Executors.newSingleThreadExecutor()
                .submit(() -> LocalDataSender.getInstance().sendCommonData(data, to, true, fp, 3));
        return f.get(10, TimeUnit.SECONDS);
    }

    private static String friendMsg(String from, String to, String text) {
        // Builds the chat body with sender, receiver, text and two fields fixed at 0; the peer's
        // received data is compared against this exact string.
        JsonObject o = new JsonObject();
        o.addProperty("f", from);
        o.addProperty("t", to);
        o.addProperty("m", text);
        o.addProperty("ty", 0);
        o.addProperty("cy", 0);
        return o.toString();
    }

    private String rest(JsonObject q) throws Exception {
        // Every action goes to the single /rainbowchat_pro/rest endpoint as a JSON POST.
        Request r = new Request.Builder().url(server.getRoot() + "/rainbowchat_pro/rest")
                .post(RequestBody.create(q.toString(), MediaType.get("application/json; charset=UTF-8")))
                .build();
        try (Response resp = HTTP.newCall(r).execute()) {
            JsonObject reply = JsonParser.parseString(resp.body().string()).getAsJsonObject();
            // If success is false, the test fails with the whole reply as its message.
            assertTrue(reply.toString(), reply.get("success").getAsBoolean());
            // The value is returned as a raw string, and callers parse it further when it holds
            // JSON.
            return reply.get("returnValue").getAsString();
        }
    }

    /** Registers a user and logs him in over REST: {uid, token}. */
    private String[] registerAndLogin(String name) throws Exception {
        JsonObject reg = new JsonObject();
        reg.addProperty("action", "register");
        reg.addProperty("username", name);
        reg.addProperty("nickname", name);
        reg.addProperty("user_psw", "pw-" + name);
        reg.addProperty("user_sex", "1");
        String uid = rest(reg);
        JsonObject login = new JsonObject();
        login.addProperty("action", "login");
        login.addProperty("loginName", name);
        login.addProperty("loginPsw", "pw-" + name);
        login.addProperty("clientVersion", "1");
        // The login's returnValue is JSON whose authed_info carries the uid and the token.
        JsonObject authed = JsonParser.parseString(rest(login)).getAsJsonObject().getAsJsonObject("authed_info");
        // Checks that the login resolved to the user just registered.
        assertEquals(uid, authed.get("user_uid").getAsString());
        return new String[]{uid, authed.get("token").getAsString()};
    }

    private ImPeer peer(String uid, String token) throws Exception {
        ImPeer p = new ImPeer(uid, token);
        peers.add(p);
        return p;
    }

    private static void idle() {
        // Runs every task currently queued on the Robolectric main looper, which is where the
        // callbacks are expected to run.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs main-thread callbacks until the condition holds. */
    private static void await(BooleanSupplier condition, int seconds) throws InterruptedException {
        // With seconds = 10 the deadline is 10,000 ms ahead; the condition is checked after each
        // idle and before the deadline test, so a last check happens even close to the end.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                // fail throws, which ends the loop; otherwise the condition is checked again every
                // 20 ms.
                fail("timed out");
            }
            Thread.sleep(20);
        }
    }

    /** Records every SDK callback as text, noting whether it ran on the main thread. */
    private static final class Events implements ChatBaseEvent, ChatMessageEvent, MessageQoSEvent {
        /**
         * CopyOnWriteArrayList lets SDK threads add entries while the test thread iterates over
         * them in count.
         */
        private final List<String> list = new CopyOnWriteArrayList<>();
        /**
         * volatile, so a flag set on a callback thread is seen by allOnMainThread on the test
         * thread.
         */
        private volatile boolean offMain = false;

        void add(String e) {
            // Once set, the flag stays set; clear() empties only the list.
            if (Looper.myLooper() != Looper.getMainLooper()) {
                offMain = true;
            }
            list.add(e);
        }

        boolean has(String prefix) {
            return count(prefix) > 0;
        }

        /**
         * Prefix match: count("message " + fp2) counts every delivery of fp2, whatever its sender,
         * type or body.
         */
        int count(String prefix) {
            int n = 0;
            for (String e : list) {
                if (e.startsWith(prefix)) {
                    n++;
                }
            }
            return n;
        }

        /**
         * Unlike count, this and lastIndexOf need the exact entry text and return -1 when it is
         * absent.
         */
        int indexOf(String e) {
            return list.indexOf(e);
        }

        int lastIndexOf(String e) {
            return list.lastIndexOf(e);
        }

        void clear() {
            list.clear();
        }

        boolean allOnMainThread() {
            return !offMain;
        }

        @Override
        public void onLinkClose(int errorCode) {
            add("linkClose " + errorCode);
        }

        @Override
        public void onLoginResponse(int errorCode) {
            add("login " + errorCode);
        }

        @Override
        public void onKickout(PKickoutInfo kickoutInfo) {
            // Code comes before reason, so the kick-out test can match "kickout 1" by prefix.
            add("kickout " + kickoutInfo.getCode() + " " + kickoutInfo.getReason());
        }

        @Override
        public void onRecieveMessage(String fp, String userid, String dataContent, int typeu) {
            add("message " + fp + " " + userid + " " + typeu + " " + dataContent);
        }

        @Override
        public void onErrorResponse(int errorCode, String errorMsg) {
            add("error " + errorCode + " " + errorMsg);
        }

        @Override
        public void messagesLost(ArrayList<Protocal> lostMessages) {
            // Writes one entry per lost packet, holding its fingerprint and type.
            for (Protocal p : lostMessages) {
                add("lost " + p.getFp() + " " + p.getType());
            }
        }

        @Override
        public void messagesBeReceived(String theFingerPrint) {
            add("received " + theFingerPrint);
        }
    }
}
