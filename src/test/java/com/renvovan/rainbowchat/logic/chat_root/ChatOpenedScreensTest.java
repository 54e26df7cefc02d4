/*
 * Checks the screens the friend chat opens for received files, locations and short videos. Bob's
 * ImPeer sends the chat messages, and plain HTTP calls put files on the server the app talks to or
 * fetch them back. A file is uploaded with post() under its MD5 before bob announces it, so the
 * app's download finds it; md5() gives the lowercase hex digest that both sides use as the key.
 * Chat bodies carry ty 5 for a file, 6 for a short video and 8 for a location, with m holding a
 * JSON description. Downloads land in the directories the helper classes give, and the tests read
 * them back byte for byte.
 */
package com.renvovan.rainbowchat.logic.chat_root;

import static com.renvovan.rainbowchat.AppTestSupport.await;
import static com.renvovan.rainbowchat.AppTestSupport.awaitListRow;
import static com.renvovan.rainbowchat.AppTestSupport.befriend;
import static com.renvovan.rainbowchat.AppTestSupport.clickText;
import static com.renvovan.rainbowchat.AppTestSupport.follow;
import static com.renvovan.rainbowchat.AppTestSupport.more;
import static com.renvovan.rainbowchat.AppTestSupport.openFriendChat;
import static com.renvovan.rainbowchat.AppTestSupport.register;
import static com.renvovan.rainbowchat.AppTestSupport.releaseIm;
import static com.renvovan.rainbowchat.AppTestSupport.returnResult;
import static com.renvovan.rainbowchat.AppTestSupport.shownDialog;
import static com.renvovan.rainbowchat.AppTestSupport.start;
import static com.renvovan.rainbowchat.AppTestSupport.texts;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.VideoView;

import com.alibaba.fastjson.JSONObject;
import com.renvovan.rainbowchat.AppTestSupport.ImPeer;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.SystemConfig;
import com.renvovan.rainbowchat.logic.chat_friend.FriendChattingActivity;
import com.renvovan.rainbowchat.logic.chat_root.sendfile.BigFileViewerActivity;
import com.renvovan.rainbowchat.logic.chat_root.sendfile.ReceivedFileHelper;
import com.renvovan.rainbowchat.logic.chat_root.sendlocation.GetLocationActivity;
import com.renvovan.rainbowchat.logic.chat_root.sendlocation.ViewLocationActivity;
import com.renvovan.rainbowchat.logic.chat_root.sendshortvideo.ReceivedShortVideoHelper;
import com.renvovan.rainbowchat.logic.chat_root.sendshortvideo.ShortVideoPlayerActivity;
import com.renvovan.rainbowchat.logic.chat_root.sendshortvideo.ShortVideoRecordActivity;
import com.renvovan.rainbowchat.utils.IntentFactory;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The screens the friend chat opens for files, locations and short videos, driven from the chat
 * with the friend's device as an ImPeer.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatOpenedScreensTest {
    private String[] me;
    private String[] bob;
    private ImPeer bobDevice;

    @Before
    public void setUp() throws Exception {
        me = register("cs");
        bob = register("csb");
        // bob is a friend, so his messages open the ordinary friend chat.
        befriend(me, bob);
        bobDevice = new ImPeer(bob);
    }

    @After
    public void tearDown() {
        bobDevice.close();
        releaseIm();
    }

    @Test
    public void aReceivedFileIsDownloadedInTheViewerResumingAPartOnDiskAndOpened() throws Exception {
        // 300000 random bytes from a fixed seed: the same data every run, and far more than the
        // 1000-byte part written below, so resuming has most of the file left to fetch.
        byte[] data = new byte[300000];
        new Random(7).nextBytes(data);
        String md5 = md5(data);
        // nanoTime keeps the name unique, so a file already on disk under that name cannot collide
        // with this one.
        String name = "plan" + System.nanoTime() + ".pdf";
        // Sent as a single chunk (chunk=1 of chunks=1), so the whole file is on the server before
        // bob announces it.
        post("BigFileUploader?file_md5=" + md5 + "&file_name=" + name + "&chunk=1&chunks=1", data);
        FriendChattingActivity chat = openFriendChat(me, bobDevice, "a file for you");
        // A part fetched before: the viewer goes on after it.
        File local = new File(ReceivedFileHelper.getReceivedFileSavedDirHasSlash() + name);
        local.getParentFile().mkdirs();
        // Exactly the first 1000 bytes of data, so the finished file equals data only if the rest
        // is appended, not written over.
        Files.write(local.toPath(), Arrays.copyOf(data, 1000));

        // Type 5 body with the name, MD5 and full length; the screen must offer to continue the
        // download rather than start it.
        bobDevice.sendChat(me[0], 5, "{\"fileName\":\"" + name + "\",\"fileMd5\":\"" + md5 + "\",\"fileLength\":" + data.length + "}");
        awaitListRow(chat.getWindow().getDecorView(), name).findViewById(R.id.mv_chatcontent_main_layout).performClick();
        BigFileViewerActivity viewer = follow(BigFileViewerActivity.class, 5);
        assertTrue(texts(viewer.getWindow().getDecorView()).containsAll(Arrays.asList(name, "继续下载")));

        Button action = viewer.findViewById(R.id.big_file_viewer_activity_actionBtn);
        action.performClick();
        // The action label switches once the download is done, and the local file must then equal
        // data exactly.
        await("the download", () -> "打开".contentEquals(action.getText()), 15);
        assertArrayEquals(data, Files.readAllBytes(local.toPath()));

        // A second click opens the file with an ACTION_VIEW intent whose MIME type follows from
        // the .pdf name.
        action.performClick();
        Intent open = shadowOf(viewer).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("application/pdf", open.getType());
        assertTrue(open.getData().getPath().endsWith(name));
    }

    @Test
    public void aSentFileNoLongerOnDiskCannotBeFetchedInTheViewer() {
        File gone = new File(RuntimeEnvironment.getApplication().getCacheDir(), "gone.txt");
        // Opened directly with a path whose file was never written, so the viewer shows its
        // not-found text and hides the action button.
        Activity viewer = start(BigFileViewerActivity.class, IntentFactory.createBigFileViewerIntent(
                RuntimeEnvironment.getApplication(), gone.getName(), gone.getParent(), "0123456789abcdef0123456789abcdef", 10, false));

        assertTrue(texts(viewer.getWindow().getDecorView()).contains("文件不存在或已被删除"));
        assertEquals(View.GONE, viewer.findViewById(R.id.big_file_viewer_activity_actionBtn).getVisibility());
    }

    @Test
    public void theLastKnownLocationIsSentWithTheTypedAddressAndViewed() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(31.5);
        fix.setLongitude(121.25);
        fix.setTime(System.currentTimeMillis());
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // A GPS fix at 31.5, 121.25 set as the last known location, so the picker has coordinates
        // without waiting for an update.
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        FriendChattingActivity chat = openFriendChat(me, bobDevice, "where are you?");

        more(chat, "位置");
        GetLocationActivity picker = follow(GetLocationActivity.class, 5);
        assertTrue(texts(picker.getWindow().getDecorView()).contains("坐标：31.5, 121.25"));
        ((EditText) picker.findViewById(R.id.get_location_activity_addressView)).setText("Harbour Gate 3");
        picker.findViewById(R.id.get_location_activity_sendBtn).performClick();
        assertTrue(picker.isFinishing());
        // The picker finished with a result; returnResult delivers it to the chat, which then
        // sends the type 8 message.
        returnResult(picker, chat);

        JSONObject body = bobDevice.pollChat(10);
        assertEquals(8, body.getIntValue("ty"));
        JSONObject lmJson = JSONObject.parseObject(body.getString("m"));
        assertEquals("Harbour Gate 3", lmJson.getString("locationTitle"));
        // The coordinates come back from JSON as doubles, so they are compared with a 1e-9
        // tolerance.
        assertEquals(31.5, lmJson.getDoubleValue("latitude"), 1e-9);
        assertEquals(121.25, lmJson.getDoubleValue("longitude"), 1e-9);

        awaitListRow(chat.getWindow().getDecorView(), "Harbour Gate 3").findViewById(R.id.mv_chatcontent_main_layout).performClick();
        ViewLocationActivity view = follow(ViewLocationActivity.class, 5);
        assertTrue(texts(view.getWindow().getDecorView()).containsAll(Arrays.asList("Harbour Gate 3", "坐标：31.5, 121.25")));
    }

    @Test
    public void aShortVideoIsMadeInTheRecorderAndSent() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        FriendChattingActivity chat = openFriendChat(me, bobDevice, "show me");

        more(chat, "短视频");
        ShortVideoRecordActivity recorder = follow(ShortVideoRecordActivity.class, 5);
        // One click on record; the recorder finishes by itself, so the test waits for isFinishing.
        recorder.findViewById(R.id.short_video_record_activity_recordBtn).performClick();
        await("the video", recorder::isFinishing, 15);
        returnResult(recorder, chat);
        await("the send prompt", () -> shownDialog() != null, 5);
        // The chat asks before sending, and confirming with OK sends the type 6 message.
        clickText(shownDialog().getWindow().getDecorView(), chat.getString(R.string.general_ok));

        JSONObject body = bobDevice.pollChat(20);
        assertEquals(6, body.getIntValue("ty"));
        JSONObject meta = JSONObject.parseObject(body.getString("m"));
        // The number before the underscore is shown as the duration, then 32 hex digits follow;
        // the next test shows 3000_ as 0:03.
        assertTrue(meta.getString("fileName"), meta.getString("fileName").matches("2000_[0-9a-f]{32}\\.mp4"));
        File sent = new File(ReceivedShortVideoHelper.getReceivedShortVideoSavedDirHasSlash() + meta.getString("fileName"));
        // What the server serves for fileMd5 must equal the recorded file kept in the
        // received-video directory.
        assertArrayEquals(Files.readAllBytes(sent.toPath()), get("ShortVideoDownloader?file_md5=" + meta.getString("fileMd5")));
    }

    @Test
    public void aReceivedShortVideoIsDownloadedAndPlayed() throws Exception {
        byte[] data = new byte[5000];
        new Random(3).nextBytes(data);
        String md5 = md5(data);
        // Named 3000_ plus the MD5, so the chat row reads 0:03 and the test finds it by that text.
        String name = "3000_" + md5 + ".mp4";
        post("ShortVideoUploader?file_md5=" + md5 + "&file_name=" + name + "&chunk=1&chunks=1", data);
        FriendChattingActivity chat = openFriendChat(me, bobDevice, "watch this");

        bobDevice.sendChat(me[0], 6, "{\"fileName\":\"" + name + "\",\"fileMd5\":\"" + md5 + "\",\"fileLength\":" + data.length + "}");
        awaitListRow(chat.getWindow().getDecorView(), "0:03").findViewById(R.id.mv_chatcontent_main_layout).performClick();
        ShortVideoPlayerActivity player = follow(ShortVideoPlayerActivity.class, 5);

        File local = new File(ReceivedShortVideoHelper.getReceivedShortVideoSavedDirHasSlash() + name);
        VideoView video = player.findViewById(R.id.short_video_player_activity_videoView);
        // Playback starts with the final local path, not a temporary one, so a matching path means
        // the download is complete.
        await("the video plays", () -> local.getAbsolutePath().equals(shadowOf(video).getVideoPath()), 10);
        assertArrayEquals(data, Files.readAllBytes(local.toPath()));
        // No .tmp file may be left beside the finished video.
        assertFalse(new File(local.getPath() + ".tmp").exists());
    }

    // ------------------------------------------------------------------ helpers

    private static String md5(byte[] b) throws Exception {
        StringBuilder sb = new StringBuilder();
        // Each digest byte becomes two lowercase hex digits, zero padded, so 0x0a gives 0a and the
        // result is always 32 characters.
        for (byte x : MessageDigest.getInstance("MD5").digest(b)) {
            sb.append(String.format("%02x", x));
        }
        return sb.toString();
    }

    /** Bob's device posts a file endpoint of the server. */
    private static void post(String endpoint, byte[] body) throws Exception {
        // The same server root that the app reads from SystemConfig, with the endpoint and its
        // query appended.
        HttpURLConnection c = (HttpURLConnection) new URL(SystemConfig.getServerRoot() + "/rainbowchat_pro/" + endpoint).openConnection();
        c.setDoOutput(true);
        try (OutputStream o = c.getOutputStream()) {
            o.write(body);
        }
        // Any reply other than 200 fails the test, and closing the input stream finishes the
        // exchange.
        assertEquals(200, c.getResponseCode());
        c.getInputStream().close();
    }

    private static byte[] get(String endpoint) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(SystemConfig.getServerRoot() + "/rainbowchat_pro/" + endpoint).openConnection();
        // Only a 200 reply is read, and its whole body is returned as the file.
        assertEquals(200, c.getResponseCode());
        try (InputStream in = c.getInputStream()) {
            return in.readAllBytes();
        }
    }
}
