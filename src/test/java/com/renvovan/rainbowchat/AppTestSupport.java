package com.renvovan.rainbowchat;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.eva.framework.dto.DataFromServer;
import com.eva.framework.dto.LoginInfo2;
import com.renvovan.rainbowchat.http.logic.dto.UsernameRegistration;
import com.renvovan.rainbowchat.logic.main.LoginActivity;
import com.renvovan.rainbowchat.logic.main.MainActivity;
import com.renvovan.rainbowchat.logic.main.SplashActivity;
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
import org.robolectric.shadows.ShadowDialog;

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
    /** The controllers of the activities start() made, for backTo(). */
    private static final java.util.Map<Activity, ActivityController<?>> CONTROLLERS = new java.util.HashMap<>();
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
        serveGeniusService();
        ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
        CONTROLLERS.put(c.get(), c);
        idle();
        return c.get();
    }

    /** Robolectric binds no service by itself: bindService gets the app's GeniusService binder, as on a device. */
    private static void serveGeniusService() {
        android.app.Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindService(new android.content.ComponentName(app, com.renvovan.rainbowchat.service.GeniusService.class),
                Robolectric.buildService(com.renvovan.rainbowchat.service.GeniusService.class).create().get().onBind(null));
    }

    /** Starts the app from its launcher: the splash screen, its fade, then the login screen. */
    public static LoginActivity launchToLogin() {
        server();
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Robolectric.buildActivity(SplashActivity.class, launcher).setup();
        idleFor(2500);
        return follow(LoginActivity.class, 10);
    }

    /** Types the user's name and password into the login screen and submits. */
    public static void submitLogin(LoginActivity login, String name, String psw) {
        ((EditText) login.findViewById(R.id.login_form_nameEdit)).setText(name);
        ((EditText) login.findViewById(R.id.login_form_pswEdit)).setText(psw);
        login.findViewById(R.id.login_form_loginBtn).performClick();
    }

    /** Logs the user in from the login screen up to the portal. */
    public static MainActivity login(LoginActivity login, String[] user) {
        submitLogin(login, user[1], user[2]);
        return follow(MainActivity.class, 20);
    }

    /** From the launcher to the portal, logged in as the user. */
    public static MainActivity launchAndLogin(String[] user) {
        return login(launchToLogin(), user);
    }

    /** The view of the portal's fragment of this class (its tab need not be selected). */
    public static View tab(MainActivity main, Class<? extends androidx.fragment.app.Fragment> cls) {
        for (androidx.fragment.app.Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (cls.isInstance(f)) {
                return f.getView();
            }
        }
        throw new AssertionError(cls.getSimpleName() + " is not in the portal");
    }

    /** The dialog shown last, if it is still showing. */
    public static Dialog shownDialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }

    /** Clicks the view in the tree that shows this text. */
    public static void clickText(View root, String text) {
        View v = findByText(root, text);
        assertNotNull("no view shows " + text, v);
        v.performClick();
        idle();
    }

    /** Clicks the item of a list or grid (e.g. the chat's "more" panel) that shows this text; lets a frame pass first. */
    public static void clickItem(View root, String text) {
        idleFor(20);
        View v = findByText(root, text);
        assertNotNull("no view shows " + text, v);
        while (v.getParent() instanceof View && !(v.getParent() instanceof android.widget.AdapterView)) {
            v = (View) v.getParent();
        }
        assertTrue(text + " is no list item", v.getParent() instanceof android.widget.AdapterView);
        android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) v.getParent();
        int pos = list.getPositionForView(v);
        list.performItemClick(v, pos, list.getItemIdAtPosition(pos));
        idle();
    }

    private static View findByText(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = findByText(((ViewGroup) v).getChildAt(i), text);
                if (f != null) {
                    return f;
                }
            }
        }
        return null;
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

    /** Logs the user in from the launcher (splash, then the login screen); the portal that opens. */
    public static MainActivity loginToPortal(String[] user) {
        return launchAndLogin(user);
    }

    /** Makes the users friends on the server: a device of a agrees to b, as after b's request. */
    public static void befriend(String[] a, String[] b) throws InterruptedException {
        ImPeer p = new ImPeer(a);
        JSONObject body = new JSONObject();
        body.put("localUserUid", a[0]);
        body.put("srcUserUid", b[0]);
        body.put("localUserNickName", a[3]);
        p.sendData("0", 8, body.toJSONString());
        assertNotNull("not made friends", p.pollData(10, 10));
        p.close();
    }

    /** The visible view in the tree whose text is this one, or null. */
    public static View findText(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View v = findText(((ViewGroup) root).getChildAt(i), text);
                if (v != null) {
                    return v;
                }
            }
        }
        return null;
    }

    /** The laid-out rows of the first RecyclerView in the tree, in adapter order (rows on their way out left out). */
    public static List<View> rows(View root) {
        androidx.recyclerview.widget.RecyclerView rv = recycler(root);
        List<View> out = new ArrayList<>();
        for (int i = 0; rv != null && i < rv.getChildCount(); i++) {
            if (rv.getChildAdapterPosition(rv.getChildAt(i)) != androidx.recyclerview.widget.RecyclerView.NO_POSITION) {
                out.add(rv.getChildAt(i));
            }
        }
        if (rv != null) {
            out.sort(java.util.Comparator.comparingInt(rv::getChildAdapterPosition));
        }
        return out;
    }

    private static androidx.recyclerview.widget.RecyclerView recycler(View v) {
        if (v instanceof androidx.recyclerview.widget.RecyclerView) {
            return (androidx.recyclerview.widget.RecyclerView) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                androidx.recyclerview.widget.RecyclerView rv = recycler(((ViewGroup) v).getChildAt(i));
                if (rv != null) {
                    return rv;
                }
            }
        }
        return null;
    }

    /** The row (of the first RecyclerView in the tree) showing this text, or null; lets a frame pass first. */
    public static View rowWith(View root, String text) {
        idleFor(20);
        for (View row : rows(root)) {
            if (texts(row).contains(text)) {
                return row;
            }
        }
        return null;
    }

    /** Waits for a row showing this text. */
    public static View awaitRow(View root, String text) {
        View[] found = new View[1];
        await("a row with " + text, () -> (found[0] = rowWith(root, text)) != null, 10);
        return found[0];
    }

    /** The row of the first ListView in the tree that shows this text, or null; lets a frame pass first. */
    public static View listRowWith(View root, String text) {
        idleFor(20);
        android.widget.ListView list = listView(root);
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    private static android.widget.ListView listView(View v) {
        if (v instanceof android.widget.ListView) {
            return (android.widget.ListView) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                android.widget.ListView l = listView(((ViewGroup) v).getChildAt(i));
                if (l != null) {
                    return l;
                }
            }
        }
        return null;
    }

    /** Waits for a ListView row showing this text. */
    public static View awaitListRow(View root, String text) {
        View[] found = new View[1];
        await("a list row with " + text, () -> (found[0] = listRowWith(root, text)) != null, 10);
        return found[0];
    }

    /** Logs the user in and opens the chat with the friend from the message the friend's device sends. */
    public static com.renvovan.rainbowchat.logic.chat_friend.FriendChattingActivity openFriendChat(String[] user, ImPeer friend, String firstText) {
        MainActivity main = loginToPortal(user);
        friend.sendChatText(user[0], firstText);
        awaitRow(tab(main, com.renvovan.rainbowchat.logic.alarm.AlarmsFragment.class), firstText).performClick();
        com.renvovan.rainbowchat.logic.chat_friend.FriendChattingActivity chat = follow(com.renvovan.rainbowchat.logic.chat_friend.FriendChattingActivity.class, 10);
        awaitListRow(chat.getWindow().getDecorView(), firstText);
        return chat;
    }

    /** Picks an item of the friend chat's "more" panel. */
    public static void more(Activity chat, String item) {
        chat.findViewById(R.id.chatting_list_view_plusBtn).performClick();
        idle();
        clickItem(chat.getWindow().getDecorView(), item);
    }

    /** Hands the result the finished activity set to the one that started it for a result. */
    public static void returnResult(Activity finished, Activity caller) {
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        idle();
    }

    /** Brings a screen back to the front as when the user returns to it: paused, then resumed. */
    public static void backTo(Activity a) {
        CONTROLLERS.get(a).pause().resume();
        idle();
    }

    /** Answers the picture pick (gallery or documents) the activity started, as if this picture was chosen. */
    public static void answerPick(Activity starter, android.net.Uri picture) {
        org.robolectric.shadows.ShadowActivity.IntentForResult r;
        while ((r = shadowOf(starter).getNextStartedActivityForResult()) != null) {
            if (Intent.ACTION_PICK.equals(r.intent.getAction()) || Intent.ACTION_GET_CONTENT.equals(r.intent.getAction())) {
                shadowOf(starter).receiveResult(r.intent, Activity.RESULT_OK, new Intent().setData(picture));
                idle();
                return;
            }
        }
        fail("no picture pick was started");
    }

    /** The text of the latest toast, also of one that shows its own view; null if none. */
    public static String toastText() {
        android.widget.Toast t = org.robolectric.shadows.ShadowToast.getLatestToast();
        if (t == null) {
            return null;
        }
        return t.getView() != null ? String.join(" ", texts(t.getView())) : org.robolectric.shadows.ShadowToast.getTextOfLatestToast();
    }

    /** Ends the IM link of this test's app, so the next test starts clean. */
    public static void releaseIm() {
        closeActivities();
        ClientCoreSDK.getInstance().release();
        CONTROLLERS.clear();
        idle();
        forgetTables();
    }

    /** Closes the screens the test left open, so their windows draw no frame into the next test. */
    private static void closeActivities() {
        for (ActivityController<?> c : CONTROLLERS.values()) {
            if (c.get().isDestroyed()) {
                continue;
            }
            try {
                c.pause().stop().destroy();
            } catch (RuntimeException e) {
                // a screen the app already closed half-way; nothing more to do
            }
        }
        idle();
    }

    /**
     * The local tables are per-process singletons keeping the Context they were first made with; in
     * one JVM each test has a new Application, so they are dropped after each test (else the next
     * test reads and writes as the first test's user).
     */
    private static void forgetTables() {
        Class<?>[] tables = {com.renvovan.rainbowchat.sqlite.AlarmsHistoryTable.class,
                com.renvovan.rainbowchat.sqlite.ChatHistoryTable.class, com.renvovan.rainbowchat.sqlite.GroupChatHistoryTable.class};
        for (Class<?> c : tables) {
            try {
                java.lang.reflect.Field f = c.getDeclaredField("instance");
                f.setAccessible(true);
                f.set(null, null);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Another user's device: the IM wire format straight over a WebSocket to the server. */
    public static final class ImPeer extends WebSocketListener {
        private final WebSocket ws;
        private final ByteArrayOutputStream in = new ByteArrayOutputStream();
        private final BlockingQueue<JSONObject> packets = new LinkedBlockingQueue<>();
        public final String uid;

        /** Connects and logs the user in; fails unless the server accepts. */
        public ImPeer(String[] user) throws InterruptedException {
            this(user[0], token(user));
        }

        /** Connects and logs in with this IM token; fails unless the server accepts. */
        public ImPeer(String uid, String token) throws InterruptedException {
            this.uid = uid;
            ws = HTTP.newWebSocket(new Request.Builder().url(SystemConfig.getImServerURL()).build(), this);
            JSONObject data = new JSONObject();
            data.put("uid", uid);
            data.put("token", token);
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
            sendData(to, fp, typeu, data);
            return fp;
        }

        /** Sends app data (typeu, body) with this fingerprint (again for a resend). */
        public void sendData(String to, String fp, int typeu, String data) {
            JSONObject p = new JSONObject();
            p.put("type", 2);
            p.put("from", uid);
            p.put("to", to);
            p.put("fp", fp);
            p.put("qos", true);
            p.put("typeu", typeu);
            p.put("data", data);
            send(p);
        }

        /** Sends a friend chat text (typeu 3) to a uid; returns its fingerprint. */
        public String sendChatText(String to, String text) {
            JSONObject body = new JSONObject();
            body.put("cy", 0);
            body.put("f", uid);
            body.put("t", to);
            body.put("m", text);
            body.put("ty", 0);
            return sendData(to, 3, body.toJSONString());
        }

        /** Sends a friend chat message of this kind (ty) and content (m) to a uid; returns its fingerprint. */
        public String sendChat(String to, int ty, String m) {
            JSONObject body = new JSONObject();
            body.put("cy", 0);
            body.put("f", uid);
            body.put("t", to);
            body.put("m", m);
            body.put("ty", ty);
            return sendData(to, 3, body.toJSONString());
        }

        /**
         * The body {cy,f,t,ty,m} of the next friend chat message (typeu 3) this device gets; fails after the
         * timeout. The app's main looper runs meanwhile (its sends finish there).
         */
        public JSONObject pollChat(int seconds) {
            JSONObject[] got = new JSONObject[1];
            await(uid + " getting a chat message", () -> {
                try {
                    return (got[0] = pollData(3, 0)) != null;
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }, seconds);
            return JSONObject.parseObject(got[0].getString("data"));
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

        /** Like pollData, but runs the app's main looper meanwhile (for sends that wait on UI work, e.g. an upload started by a list row); fails after the timeout. */
        public JSONObject awaitData(int typeu, int seconds) {
            JSONObject[] got = new JSONObject[1];
            await("a packet of typeu " + typeu + " for " + uid, () -> {
                idleFor(20);
                JSONObject p;
                while ((p = packets.poll()) != null) {
                    if (p.getIntValue("type") == 2 && p.getIntValue("typeu") == typeu) {
                        got[0] = p;
                        return true;
                    }
                }
                return false;
            }, seconds);
            return got[0];
        }

        /** The next packet of this type (others skipped), or null after the timeout. */
        public JSONObject poll(int type, int seconds) throws InterruptedException {
            long end = System.currentTimeMillis() + seconds * 1000L;
            while (true) {
                JSONObject p = packets.poll(Math.max(0, end - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
                if (p == null || p.getIntValue("type") == type) {
                    return p;
                }
            }
        }

        /** The next packet of this type (others skipped); fails after the timeout. */
        public JSONObject next(int type, int seconds) throws InterruptedException {
            JSONObject p = poll(type, seconds);
            assertNotNull("no packet of type " + type, p);
            return p;
        }

        public void close() {
            ws.cancel();
        }
    }
}
