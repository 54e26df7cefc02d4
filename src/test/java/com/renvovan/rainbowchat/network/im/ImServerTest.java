/*
 * Talks to the local server's WebSocket IM endpoint as clients would, after registering and
 * logging in users over HTTP. Each Link opens its own socket and frames outgoing packets with a
 * 4-byte length before the JSON body. It also rebuilds incoming bytes into packets and queues them
 * for the test thread. Tests log in with the HTTP-issued token, send typed data packets and wait
 * for given type and typeu pairs. They mix in HTTP queries to check what the server kept for users
 * without a connection. Both tests share one server, so each uses its own user names.
 */
package com.renvovan.rainbowchat.network.im;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.eva.framework.dto.LoginInfo2;
import com.renvovan.rainbowchat.SystemConfig;
import com.renvovan.rainbowchat.http.logic.dto.UsernameRegistration;
import com.renvovan.rainbowchat.network.http.HttpRestHelper;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okio.ByteString;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubserver.ChatServer;

/** The server's IM endpoint (tools/IM_WIRE.md): login, ACKs, relays, offline storage, friend requests, group chat. */
public class ImServerTest {
    /**
     * One OkHttp client shared by every Link.
     */
    private static final OkHttpClient CLIENT = new OkHttpClient();
    private static ChatServer server;
    /** The app's own server setting, put back afterwards. */
    private static String appServer;

    @BeforeClass
    public static void startServer() {
        server = ChatServer.start(0);
        appServer = System.setProperty(SystemConfig.SERVER_PROPERTY, server.getRoot());
        SystemConfig.initialize(null);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
        System.setProperty(SystemConfig.SERVER_PROPERTY, appServer);
    }

    /** One IM connection: packets are 4-byte length + JSON, read back from any frame edges. */
    static final class Link extends WebSocketListener {
        /**
         * Filled from OkHttp's callback thread and drained by await on the test thread.
         */
        final BlockingQueue<JSONObject> in = new LinkedBlockingQueue<>();
        /**
         * Holds the bytes of a packet that is not yet complete, between frames.
         */
        private final ByteArrayOutputStream buf = new ByteArrayOutputStream();
        final WebSocket ws;
        final String uid;

        Link(String uid) {
            this.uid = uid;
            // replace turns the http scheme into ws (https into wss) on the same root.
            ws = CLIENT.newWebSocket(new Request.Builder().url(server.getRoot().replace("http", "ws") + "/im").build(), this);
        }

        @Override
        public synchronized void onMessage(WebSocket w, ByteString bytes) {
            buf.write(bytes.toByteArray(), 0, bytes.size());
            byte[] b = buf.toByteArray();
            int pos = 0;
            while (b.length - pos >= 4 && b.length - pos - 4 >= ByteBuffer.wrap(b, pos, 4).getInt()) {
                int len = ByteBuffer.wrap(b, pos, 4).getInt();
                in.add(JSONObject.parseObject(new String(b, pos + 4, len, UTF_8)));
                pos += 4 + len;
            }
            // Keeps only the unparsed tail, moved to the front for the next frame.
            buf.reset();
            buf.write(b, pos, b.length - pos);
        }

        static byte[] frame(JSONObject p) {
            byte[] j = p.toJSONString().getBytes(UTF_8);
            return ByteBuffer.allocate(4 + j.length).putInt(j.length).put(j).array();
        }

        void send(JSONObject p) {
            ws.send(ByteString.of(frame(p)));
        }

        /**
         * Returns the code from the next type-50 packet's data; the tests below expect 0 for a
         * valid token and 1 for a bad one.
         */
        int login(String token) throws InterruptedException {
            JSONObject d = new JSONObject();
            d.put("uid", uid);
            d.put("token", token);
            JSONObject p = new JSONObject();
            p.put("type", 0);
            p.put("from", uid);
            p.put("to", "0");
            p.put("data", d.toJSONString());
            send(p);
            return JSONObject.parseObject(await(50, -1).getString("data")).getIntValue("code");
        }

        /**
         * Builds a type 2 packet with qos set; typeu picks the message kind, and the server echoes
         * fp back as the data of a type-4 packet.
         */
        static JSONObject data(String from, String to, int typeu, String data, String fp) {
            JSONObject p = new JSONObject();
            p.put("type", 2);
            p.put("from", from);
            p.put("to", to);
            p.put("fp", fp);
            p.put("qos", true);
            p.put("typeu", typeu);
            p.put("data", data);
            return p;
        }

        /** The next packet of this type (and typeu unless -1); others are skipped. */
        JSONObject await(int type, int typeu) throws InterruptedException {
            // One 5-second deadline covers the whole wait; each poll gets only the time left, so
            // skipping many packets cannot stretch it. Skipped packets are dropped, so a later
            // await never sees them.
            long end = System.currentTimeMillis() + 5000;
            for (JSONObject p; (p = in.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null; )
                if (p.getIntValue("type") == type && (typeu < 0 || p.getIntValue("typeu") == typeu))
                    return p;
            throw new AssertionError(uid + " got no packet type " + type + "/" + typeu);
        }
    }

    /**
     * Returns {uid, token}; the token is what login needs on the socket.
     */
    static String[] user(String name) {
        UsernameRegistration u = new UsernameRegistration();
        u.username = name;
        u.setNickname(name + "Nick");
        u.setUser_psw("pw");
        u.setUser_sex("0");
        String uid = (String) HttpRestHelper.submitRegisterToServer(u).getReturnValue();
        LoginInfo2 li = new LoginInfo2();
        li.setLoginName(name);
        li.setLoginPsw("pw");
        String authed = JSONObject.parseObject((String) HttpRestHelper.submitLoginToServer(li).getReturnValue()).getString("authed_info");
        return new String[]{uid, JSONObject.parseObject(authed).getString("token")};
    }

    /**
     * Fetching also clears them: a second call for the same user returns an empty array.
     */
    static JSONArray offlineMsgs(String uid) {
        return JSONArray.parseArray((String) HttpRestHelper.submitGetOfflineChatMessagesToServer(uid, null).getReturnValue());
    }

    @Test
    public void friendRequestOfflineMessagesAndRelay() throws Exception {
        String[] a = user("anna_im"), b = user("bert_im");
        Link la = new Link(a[0]);
        // A separate connection takes the bad token, so la is still fresh for its real login.
        assertEquals(1, new Link(a[0]).login("bad-token"));
        assertEquals(0, la.login(a[1]));

        // A asks B (offline) to be friends: stored for B's offline query
        la.send(Link.data(a[0], "0", 5, "{\"localUserUid\":\"" + a[0] + "\",\"friendUserUid\":\"" + b[0] + "\",\"desc\":\"hi\"}", "fp-req"));
        assertEquals("fp-req", la.await(4, -1).getString("data"));
        JSONObject req = JSONArray.parseArray((String) HttpRestHelper.submitGetOfflineAddFriendsReqToServer(b[0]).getReturnValue()).getJSONObject(0);
        assertEquals(a[0], req.getString("user_uid"));
        assertEquals("hi", req.getString("ex1"));

        // a chat message to offline B is acknowledged, kept, and gone once fetched
        la.send(Link.data(a[0], b[0], 3, "{\"f\":\"" + a[0] + "\",\"t\":\"" + b[0] + "\",\"m\":\"hello\",\"ty\":0,\"cy\":0}", "fp-1"));
        assertEquals("fp-1", la.await(4, -1).getString("data"));
        JSONObject stored = offlineMsgs(b[0]).getJSONObject(0);
        assertEquals("fp-1", stored.getString("msg_content2"));
        assertEquals("hello", stored.getString("msg_content"));
        assertEquals(a[0], stored.getString("user_uid"));
        assertEquals(0, offlineMsgs(b[0]).size());

        // B comes online and agrees: both get the other's user (typeu 10)
        Link lb = new Link(b[0]);
        assertEquals(0, lb.login(b[1]));
        // typeu 8 answers the earlier request; the regex pulls user_uid out of each notice's data.
        lb.send(Link.data(b[0], "0", 8, "{\"localUserUid\":\"" + b[0] + "\",\"srcUserUid\":\"" + a[0] + "\",\"localUserNickName\":\"bert\"}", "fp-ok"));
        assertEquals(b[0], la.await(2, 10).getString("data").replaceAll(".*\"user_uid\":\"(\\d+)\".*", "$1"));
        assertEquals(a[0], lb.await(2, 10).getString("data").replaceAll(".*\"user_uid\":\"(\\d+)\".*", "$1"));

        // a packet cut across frames (and two in one frame) is relayed keeping the sender and fp
        byte[] one = Link.frame(Link.data(a[0], b[0], 3, "{\"m\":\"x\",\"ty\":0}", "fp-2"));
        byte[] two = Link.frame(Link.data(a[0], b[0], 3, "{\"m\":\"y\",\"ty\":0}", "fp-3"));
        byte[] both = Arrays.copyOf(one, one.length + two.length);
        System.arraycopy(two, 0, both, one.length, two.length);
        // The first send is 7 bytes, the length prefix plus 3 bytes of JSON. The second holds the
        // rest of the first packet and all of the second, so the server must both buffer and
        // split.
        la.ws.send(ByteString.of(both, 0, 7));
        la.ws.send(ByteString.of(both, 7, both.length - 7));
        JSONObject got = lb.await(2, 3);
        assertEquals(a[0], got.getString("from"));
        assertEquals("fp-2", got.getString("fp"));
        assertEquals("fp-3", lb.await(2, 3).getString("fp"));

        // B leaves: A, a friend, hears it (typeu 2, data = uid)
        lb.ws.close(1000, null);
        assertEquals(b[0], la.await(2, 2).getString("data"));
        la.ws.close(1000, null);
    }

    @Test
    public void groupMessagesReachMembersOrWait() throws Exception {
        String[] a = user("cora_im"), b = user("dirk_im");
        ArrayList<ArrayList> rows = new ArrayList<>();
        // Creation row for B with no group id yet.
        rows.add(new ArrayList<>(Arrays.asList(null, b[0], "dirk")));
        String gid = JSONObject.parseObject((String) HttpRestHelper.submitCreateGroupToServer(a[0], "cora", rows).getReturnValue()).getString("g_id");
        Link la = new Link(a[0]);
        assertEquals(0, la.login(a[1]));
        String body = "{\"f\":\"" + a[0] + "\",\"t\":\"" + gid + "\",\"nickName\":\"cora\",\"m\":\"all\",\"ty\":0,\"cy\":2,\"parentFp\":\"fp-g\"}";
        // A typeu 44 group message goes to "0" with the group id in t; B has no connection, so it
        // is stored with chat_type 2, the group id and parentFp.
        la.send(Link.data(a[0], "0", 44, body, "fp-g"));
        assertEquals("fp-g", la.await(4, -1).getString("data"));
        JSONObject stored = offlineMsgs(b[0]).getJSONObject(0);
        assertEquals("2", stored.getString("chat_type"));
        assertEquals(gid, stored.getString("group_id"));
        assertEquals("fp-g", stored.getString("parent_fp"));

        Link lb = new Link(b[0]);
        assertEquals(0, lb.login(b[1]));
        // With B online, the same message arrives as typeu 45, and dismissing the group over HTTP
        // sends B a typeu 48, both naming the group in t.
        la.send(Link.data(a[0], "0", 44, body, "fp-h"));
        assertEquals(gid, JSONObject.parseObject(lb.await(2, 45).getString("data")).getString("t"));
        assertTrue(HttpRestHelper.submitDismissGroupToServer(a[0], "cora", gid).isSuccess());
        assertEquals(gid, JSONObject.parseObject(lb.await(2, 48).getString("data")).getString("t"));
        la.ws.close(1000, null);
        lb.ws.close(1000, null);
    }
}
