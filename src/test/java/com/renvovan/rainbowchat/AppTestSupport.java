package com.renvovan.rainbowchat;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.eva.framework.dto.DataFromServer;
import com.eva.framework.dto.LoginInfo2;
import com.renvovan.rainbowchat.http.logic.dto.UsernameRegistration;
import com.renvovan.rainbowchat.network.http.HttpRestHelper;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import net.x52im.mobileimsdk.android.ClientCoreSDK;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okio.ByteString;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubserver.ChatServer;

/**
 * What the app's job tests share: the stand-in server (one per JVM, on the port that surefire's
 * rainbowchat.server setting names, since the app reads it when Robolectric creates MyApplication),
 * users made over the app's own HttpRestHelper, the main looper driven while waiting, activities
 * followed as the app starts them, and a second device speaking the IM wire format.
 */
public final class AppTestSupport {
    private static final OkHttpClient HTTP = new OkHttpClient();
    private static final AtomicInteger COUNTER = new AtomicInteger();
    private static ChatServer server;

    private AppTestSupport() {
    }

    /** The server the app's setting points at, started on first use. */
    public static synchronized ChatServer server() {
        if (server == null) {
            int port = URI.create(System.getProperty(SystemConfig.SERVER_PROPERTY)).getPort();
            server = ChatServer.start(port);
        }
        return server;
    }

    /** Registers a new user: [uid, username, password, nickname]. */
    public static String[] register(String prefix) {
        server();
        String name = prefix + COUNTER.incrementAndGet() + System.nanoTime() % 100000;
        UsernameRegistration u = new UsernameRegistration();
        u.username = name;
        u.setNickname(prefix + "Nick");
        u.setUser_psw("pass" + name);
        u.setUser_sex("1");
        DataFromServer dfs = HttpRestHelper.submitRegisterToServer(u);
        assertTrue(dfs.isSuccess());
        String uid = HttpRestHelper.parseRegisterFromServer((String) dfs.getReturnValue());
        assertNotNull(uid);
        return new String[]{uid, name, "pass" + name, prefix + "Nick"};
    }

    /** Logs a user in over REST: the IM token. */
    public static String token(String[] user) {
        LoginInfo2 li = new LoginInfo2();
        li.setLoginName(user[1]);
        li.setLoginPsw(user[2]);
        li.setClientVersion("427");
        li.setOsType("0");
        DataFromServer dfs = HttpRestHelper.submitLoginToServer(li);
        JSONObject authed = JSONObject.parseObject(JSONObject.parseObject((String) dfs.getReturnValue()).getString("authed_info"));
        return authed.getString("token");
    }

    /** Runs the main looper (also its delayed tasks up to now) once. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs main-thread work until the condition holds, or fails after the timeout. */
    public static void await(String what, BooleanSupplier condition, int seconds) {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Lets time pass on the main looper (animations, delayed handlers). */
    public static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
    }

    /** Waits for the app to start an activity of this class (from any context) and starts it. */
    public static <T extends Activity> T follow(Class<T> cls, int seconds) {
        Intent[] found = new Intent[1];
        await("start of " + cls.getSimpleName(), () -> {
            Intent i;
            while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) {
                    found[0] = i;
                    return true;
                }
            }
            return false;
        }, seconds);
        return start(cls, found[0]);
    }

    /** Starts an activity with the intent through its whole create/resume cycle. */
    public static <T extends Activity> T start(Class<T> cls, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
        idle();
        return c.get();
    }

    /** All texts shown in a view tree. */
    public static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    /** Ends the IM link of this test's app, so the next test starts clean. */
    public static void releaseIm() {
        ClientCoreSDK.getInstance().release();
        idle();
    }

    /** Another user's device: the IM wire format straight over a WebSocket to the server. */
    public static final class ImPeer extends WebSocketListener {
        private final WebSocket ws;
        private final ByteArrayOutputStream in = new ByteArrayOutputStream();
        private final BlockingQueue<JSONObject> packets = new LinkedBlockingQueue<>();
        public final String uid;

        /** Connects and logs the user in; fails unless the server accepts. */
        public ImPeer(String[] user) throws InterruptedException {
            this.uid = user[0];
            ws = HTTP.newWebSocket(new Request.Builder().url(SystemConfig.getImServerURL()).build(), this);
            JSONObject data = new JSONObject();
            data.put("uid", uid);
            data.put("token", token(user));
            JSONObject login = new JSONObject();
            login.put("type", 0);
            login.put("from", uid);
            login.put("to", "0");
            login.put("data", data.toJSONString());
            send(login);
            JSONObject res = next(50, 10);
            assertEquals(0, JSONObject.parseObject(res.getString("data")).getIntValue("code"));
        }

        @Override
        public synchronized void onMessage(WebSocket webSocket, ByteString bytes) {
            in.write(bytes.toByteArray(), 0, bytes.size());
            byte[] buf = in.toByteArray();
            int pos = 0;
            while (buf.length - pos >= 4) {
                int len = ByteBuffer.wrap(buf, pos, 4).getInt();
                if (buf.length - pos - 4 < len) {
                    break;
                }
                JSONObject p = JSONObject.parseObject(new String(buf, pos + 4, len, UTF_8));
                packets.add(p);
                // Acknowledge what needs it, as a device does.
                if (p.getIntValue("type") == 2 && p.getBooleanValue("qos")) {
                    JSONObject ack = new JSONObject();
                    ack.put("type", 4);
                    ack.put("from", uid);
                    ack.put("to", "0");
                    ack.put("data", p.getString("fp"));
                    send(ack);
                }
                pos += 4 + len;
            }
            in.reset();
            in.write(buf, pos, buf.length - pos);
        }

        public void send(JSONObject p) {
            byte[] b = p.toJSONString().getBytes(UTF_8);
            ByteBuffer f = ByteBuffer.allocate(4 + b.length);
            f.putInt(b.length).put(b).flip();
            assertTrue(ws.send(ByteString.of(f)));
        }

        /** Sends app data (typeu, body) to a uid or "0"; returns its fingerprint. */
        public String sendData(String to, int typeu, String data) {
            String fp = java.util.UUID.randomUUID().toString();
            JSONObject p = new JSONObject();
            p.put("type", 2);
            p.put("from", uid);
            p.put("to", to);
            p.put("fp", fp);
            p.put("qos", true);
            p.put("typeu", typeu);
            p.put("data", data);
            send(p);
            return fp;
        }

        /** The next data packet with this typeu (others skipped), or null after the timeout. */
        public JSONObject pollData(int typeu, int seconds) throws InterruptedException {
            long end = System.currentTimeMillis() + seconds * 1000L;
            while (true) {
                JSONObject p = packets.poll(Math.max(0, end - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
                if (p == null || (p.getIntValue("type") == 2 && p.getIntValue("typeu") == typeu)) {
                    return p;
                }
            }
        }

        /** The next packet of this type (others skipped); fails after the timeout. */
        public JSONObject next(int type, int seconds) throws InterruptedException {
            long end = System.currentTimeMillis() + seconds * 1000L;
            while (true) {
                JSONObject p = packets.poll(Math.max(0, end - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
                assertNotNull("no packet of type " + type, p);
                if (p.getIntValue("type") == type) {
                    return p;
                }
            }
        }

        public void close() {
            ws.cancel();
        }
    }
}
