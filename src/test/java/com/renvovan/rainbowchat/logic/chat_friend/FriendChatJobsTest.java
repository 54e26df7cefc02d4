/*
 * Drives the app under Robolectric through a chat with a friend and checks every message kind, on
 * the wire and in the chat list. setUp registers two fresh users, makes them friends and connects
 * an ImPeer as bob's device. Most tests open the chat with openChat, act through the chat's views,
 * then take bob's next packet with body and check its ty and m fields. Files go through the
 * server's upload and download URLs and are compared byte for byte. Most sending tests end with
 * awaitLastSent, so that no send is still running when tearDown closes the peers and releases the
 * IM.
 */
package com.renvovan.rainbowchat.logic.chat_friend;

import static com.renvovan.rainbowchat.AppTestSupport.answerPick;
import static com.renvovan.rainbowchat.AppTestSupport.await;
import static com.renvovan.rainbowchat.AppTestSupport.awaitListRow;
import static com.renvovan.rainbowchat.AppTestSupport.awaitRow;
import static com.renvovan.rainbowchat.AppTestSupport.befriend;
import static com.renvovan.rainbowchat.AppTestSupport.clickItem;
import static com.renvovan.rainbowchat.AppTestSupport.findText;
import static com.renvovan.rainbowchat.AppTestSupport.follow;
import static com.renvovan.rainbowchat.AppTestSupport.idle;
import static com.renvovan.rainbowchat.AppTestSupport.idleFor;
import static com.renvovan.rainbowchat.AppTestSupport.listRowWith;
import static com.renvovan.rainbowchat.AppTestSupport.loginToPortal;
import static com.renvovan.rainbowchat.AppTestSupport.register;
import static com.renvovan.rainbowchat.AppTestSupport.releaseIm;
import static com.renvovan.rainbowchat.AppTestSupport.returnResult;
import static com.renvovan.rainbowchat.AppTestSupport.shownDialog;
import static com.renvovan.rainbowchat.AppTestSupport.tab;
import static com.renvovan.rainbowchat.AppTestSupport.texts;
import static com.renvovan.rainbowchat.AppTestSupport.toastText;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.eva.android.widget.ImageViewActivity;
import com.leon.lfilepickerlibrary.LFilePickerActivity;
import com.renvovan.rainbowchat.AppTestSupport.ImPeer;
import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.SystemConfig;
import com.renvovan.rainbowchat.logic.alarm.AlarmsFragment;
import com.renvovan.rainbowchat.logic.chat_friend.gift.GiftsToolsPopupWindow;
import com.renvovan.rainbowchat.logic.chat_root.AbstractChattingActivity;
import com.renvovan.rainbowchat.logic.chat_root.model.Message;
import com.renvovan.rainbowchat.logic.chat_root.sendfile.ReceivedFileHelper;
import com.renvovan.rainbowchat.logic.chat_root.sendimg.PreviewAndSendActivity;
import com.renvovan.rainbowchat.logic.chat_root.sendimg.SendImageHelper;
import com.renvovan.rainbowchat.logic.chat_root.sendvoice.SendVoiceDialog;
import com.renvovan.rainbowchat.logic.chat_root.sendvoice.SendVoiceHelper;
import com.renvovan.rainbowchat.logic.main.MainActivity;
import com.renvovan.rainbowchat.network.http.HttpFileUploadHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The friend chat with each message kind, between the app's user and a friend whose device is an
 * ImPeer (friend chat messages are IM typeu 3 with a MsgBody4Friend JSON body {cy,f,t,ty,m}).
 */
@RunWith(RobolectricTestRunner.class)
public class FriendChatJobsTest {
    /**
     * Every ImPeer a test opens, so that tearDown can close them all.
     */
    private final List<ImPeer> peers = new ArrayList<>();
    /**
     * Account fields as register returns them: index 0 is used as the uid in bodies, and index 3
     * as the name shown in rows and notices.
     */
    private String[] me;
    private String[] bob;
    /**
     * Bob's own IM connection: sendData and sendChatText send as bob, while awaitData and pollData
     * read what the app sent him.
     */
    private ImPeer bobDevice;

    @Before
    public void setUp() throws Exception {
        me = register("fc");
        bob = register("fcb");
        befriend(me, bob);
        bobDevice = new ImPeer(bob);
        peers.add(bobDevice);
        // Grants the camera and microphone permissions, which the photo, video and voice tests
        // use.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
    }

    @After
    public void tearDown() {
        for (ImPeer p : peers) {
            p.close();
        }
        // Re-reads the configuration, because aPictureWhoseUploadFailedIsResent changes the server
        // property while it runs.
        SystemConfig.initialize(null);
        releaseIm();
    }

    @Test
    public void textWithEmojiGoesBothWays() throws Exception {
        FriendChattingActivity chat = openChat("hi [/smile]");
        View row = awaitListRow(list(chat), "hi [/smile]");
        CharSequence shown = ((TextView) row.findViewById(R.id.mv_chatcontent)).getText();
        // The "[/smile]" token in the received text is drawn as exactly one ImageSpan.
        assertEquals(1, ((Spanned) shown).getSpans(0, shown.length(), ImageSpan.class).length);

        EditText edit = chat.findViewById(R.id.chatting_list_view_msgEdit);
        edit.setText("back ");
        // Puts the cursor at the end, so the emoji goes after "back " and the text becomes "back
        // [/smile]".
        edit.setSelection(edit.length());
        chat.findViewById(R.id.chatting_list_view_openFaceBtn).performClick();
        // Lets the face panel appear before its grid is searched.
        idleFor(100);
        clickFirstEmoji(chat);
        assertEquals("back [/smile]", edit.getText().toString());
        chat.findViewById(R.id.chatting_list_view_sendBtn).performClick();

        // Bob's next typeu-3 packet; body fails the test if none came.
        JSONObject body = body(bobDevice.awaitData(3, 10));
        // ty 0 is plain text: the emoji goes out as its text token, not as a picture.
        assertEquals(0, body.getIntValue("ty"));
        assertEquals("back [/smile]", body.getString("m"));
        assertEquals(me[0], body.getString("f"));
        assertEquals(bob[0], body.getString("t"));
        awaitListRow(list(chat), "back [/smile]");
        // Sending empties the input box.
        await("the input cleared", () -> edit.length() == 0, 5);
        awaitLastSent();
    }

    @Test
    public void aPictureFromTheGalleryIsUploadedAndSent() throws Exception {
        FriendChattingActivity chat = openChat("send a photo");
        File picked = picture(File.createTempFile("pick", ".png"));
        // The photo item opens a picker; answerPick hands back the picked file's URI.
        more(chat, "照片");
        answerPick(chat, Uri.fromFile(picked));
        PreviewAndSendActivity preview = follow(PreviewAndSendActivity.class, 10);
        // Function button 1 sends the picture and closes the preview.
        preview.getFunctionButton1().performClick();
        assertTrue(preview.isFinishing());

        JSONObject body = body(bobDevice.awaitData(3, 15));
        assertEquals(1, body.getIntValue("ty"));
        String name = body.getString("m");
        // The sent name is 32 lowercase hex digits plus ".jpg", whatever the picked file was
        // called (here pick….png).
        assertTrue(name, name.matches("[0-9a-f]{32}\\.jpg"));
        File sent = new File(SendImageHelper.getSendPicSavedDirHasSlash(chat) + name);
        assertTrue(sent.isFile());
        // The copy kept in the send folder is byte for byte what the server returns for action
        // image_d.
        assertArrayEquals(Files.readAllBytes(sent.toPath()), download("image_d", name));
        assertTrue("the picked file is left untouched", picked.isFile());
        awaitLastSent();
    }

    @Test
    public void aPhotoTakenWithTheCameraIsSent() throws Exception {
        FriendChattingActivity chat = openChat("take a photo");
        more(chat, "拍照");
        // The camera writes its photo where the app asked it to (EXTRA_OUTPUT).
        org.robolectric.shadows.ShadowActivity.IntentForResult camera = shadowOf(chat).getNextStartedActivityForResult();
        // Choosing take-photo starts a capture intent for a result.
        assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri output = camera.intent.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
        byte[] photo = Files.readAllBytes(picture(File.createTempFile("camera", ".png")).toPath());
        // Stands in for the camera by writing the PNG bytes to the EXTRA_OUTPUT URI through the
        // content resolver.
        try (java.io.OutputStream out = chat.getContentResolver().openOutputStream(output)) {
            out.write(photo);
        }
        // The result carries no data intent, so the photo can only be found at the URI the app
        // chose.
        shadowOf(chat).receiveResult(camera.intent, Activity.RESULT_OK, null);
        idle();

        PreviewAndSendActivity preview = follow(PreviewAndSendActivity.class, 10);
        preview.getFunctionButton1().performClick();
        JSONObject body = body(bobDevice.awaitData(3, 15));
        assertEquals(1, body.getIntValue("ty"));
        assertTrue(new File(SendImageHelper.getSendPicSavedDirHasSlash(chat) + body.getString("m")).isFile());
        awaitLastSent();
    }

    @Test
    public void aPictureFromTheFriendShowsItsThumbnailAndOpensTheFullPicture() throws Exception {
        FriendChattingActivity chat = openChat("a photo follows");
        // Bob's device uploads the picture under a fixed name with action "image", then sends a ty
        // 1 message naming it.
        String name = upload("image", picture(File.createTempFile("bob", ".jpg")), "0123456789abcdef0123456789abcdef.jpg");
        bobDevice.sendData(me[0], 3, friendBody(1, name));

        // The thumbnail is saved in the picture folder as "th_" plus the name.
        File thumb = new File(SendImageHelper.getSendPicSavedDirHasSlash(chat) + "th_" + name);
        await("the thumbnail is fetched", thumb::isFile, 10);
        View row = lastRow(chat);
        assertEquals(1, lastMessage().getMsgType());
        row.findViewById(R.id.mv_chatcontent_main_layout).performClick();
        ImageViewActivity viewer = follow(ImageViewActivity.class, 5);
        // On the first click the full picture is not local yet, so the viewer gets a source with
        // "file_name=" and the name.
        assertTrue(viewer.getIntent().getStringExtra(com.eva.android.IntentFactory.EXTRA_IMAGE_DATA_SRC).contains("file_name=" + name));
        File full = new File(SendImageHelper.getSendPicSavedDirHasSlash(chat) + name);
        await("the full picture is fetched into the picture folder", full::isFile, 10);
        lastRow(chat).findViewById(R.id.mv_chatcontent_main_layout).performClick();
        ImageViewActivity again = follow(ImageViewActivity.class, 5);
        // Once the full picture is in the picture folder, a second click opens the local file path
        // instead.
        assertEquals(full.getAbsolutePath(), again.getIntent().getStringExtra(com.eva.android.IntentFactory.EXTRA_IMAGE_DATA_SRC));
    }

    @Test
    public void aVoiceIsRecordedUploadedAndSent() throws Exception {
        FriendChattingActivity chat = openChat("say something");
        chat.findViewById(R.id.chatting_list_view_voiceRecordBtn).performClick();
        idle();
        Dialog dialog = shownDialog();
        assertTrue(dialog instanceof SendVoiceDialog);
        View record = dialog.findViewById(R.id.chatting_send_voice_dialog_recordBtn);

        // ACTION_DOWN on the record button starts recording and shows the recording layout.
        touch(record, MotionEvent.ACTION_DOWN);
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.chatting_send_voice_dialog_recordingLL).getVisibility());
        // Real sleep, so that more than a second passes between press and release.
        Thread.sleep(1300);
        // Releasing the button closes the dialog and sends the recording.
        touch(record, MotionEvent.ACTION_UP);
        assertFalse(dialog.isShowing());

        JSONObject body = body(bobDevice.awaitData(3, 15));
        assertEquals(2, body.getIntValue("ty"));
        String name = body.getString("m");
        // Voice names are digits, an underscore, 32 hex digits and ".amr"; the duration read from
        // the name is at least 1.
        assertTrue(name, name.matches("\\d+_[0-9a-f]{32}\\.amr"));
        assertTrue(SendVoiceHelper.getDurationFromVoiceFileName(name) >= 1);
        File sent = new File(SendVoiceHelper.getSendVoiceSavedDirHasSlash(chat) + name);
        assertArrayEquals(Files.readAllBytes(sent.toPath()), download("voice_d", name));
        // The row shows the duration followed by two apostrophes, for example 1''.
        assertEquals(SendVoiceHelper.getDurationFromVoiceFileName(name) + "''", ((TextView) lastRow(chat).findViewById(R.id.mv_chatcontent)).getText().toString());
        awaitLastSent();
    }

    @Test
    public void aVoiceShorterThanASecondIsNotSent() throws Exception {
        FriendChattingActivity chat = openChat("too short");
        chat.findViewById(R.id.chatting_list_view_voiceRecordBtn).performClick();
        idle();
        View record = shownDialog().findViewById(R.id.chatting_send_voice_dialog_recordBtn);
        touch(record, MotionEvent.ACTION_DOWN);
        // Pressing and releasing at once is below one second, so a toast reports that sending was
        // cancelled.
        touch(record, MotionEvent.ACTION_UP);

        assertEquals("录音时间太短，发送已取消！", toastText());
        assertBobGetsNothing();
        // The last message is still the opening text (type 0), so no voice was added.
        assertEquals(0, lastMessage().getMsgType());
    }

    @Test
    public void aVoiceFromTheFriendIsFetchedAndPlayedOnClick() throws Exception {
        FriendChattingActivity chat = openChat("listen");
        File amr = File.createTempFile("bob", ".amr");
        // A small file that begins with the AMR header.
        Files.write(amr.toPath(), "#!AMR\n|||||||||||||||||||||||||".getBytes("US-ASCII"));
        // The "3000_" prefix makes the row show 3'' (3000 / 1000 = 3).
        String name = upload("voice", amr, "3000_0123456789abcdef0123456789abcdef.amr");
        File local = new File(SendVoiceHelper.getSendVoiceSavedDirHasSlash(chat) + name);
        // Tells ShadowMediaPlayer that the local path holds 3000 ms of media with no preparation
        // delay, so playback can start and end.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(local.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(3000, 0));
        bobDevice.sendData(me[0], 3, friendBody(2, name));

        // The received voice row appears before its file is downloaded; the click starts the
        // download.
        View row = awaitListRow(list(chat), "3''");
        row.findViewById(R.id.mv_chatcontent_main_layout).performClick();
        await("the voice is fetched", local::isFile, 10);
        assertArrayEquals(Files.readAllBytes(amr.toPath()), Files.readAllBytes(local.toPath()));
        await("the voice plays", () -> playing(lastRow(chat)), 5);

        // Runs 3500 ms of looper time, past the 3000 ms length, so playback ends and the animation
        // stops.
        idleFor(3500);
        assertFalse("the voice has ended", playing(lastRow(chat)));
    }

    @Test
    public void aFilePickedInTheFilePickerIsUploadedAndSent() throws Exception {
        FriendChattingActivity chat = openChat("send the report");
        // The picker is pointed at the received-files folder, so the report is created there;
        // nanoTime keeps its name unique.
        File dir = new File(ReceivedFileHelper.getReceivedFileSavedDir());
        dir.mkdirs();
        File report = new File(dir, "report" + System.nanoTime() + ".txt");
        Files.write(report.toPath(), "quarterly numbers".getBytes("UTF-8"));

        // The big-file item opens LFilePickerActivity.
        more(chat, "大文件");
        pick(chat, report.getName());

        JSONObject body = body(bobDevice.awaitData(3, 15));
        assertEquals(5, body.getIntValue("ty"));
        // For ty 5, m is JSON metadata with fileName, fileLength and fileMd5.
        JSONObject meta = JSONObject.parseObject(body.getString("m"));
        assertEquals(report.getName(), meta.getString("fileName"));
        assertEquals(report.length(), meta.getLongValue("fileLength"));
        assertNull("no local path goes out", meta.getString("filePath"));
        // The server returns the whole file by its md5 when skip_length is 0.
        assertArrayEquals(Files.readAllBytes(report.toPath()), get(SystemConfig.getServerRoot()
                + "/rainbowchat_pro/BigFileDownloader?file_md5=" + meta.getString("fileMd5") + "&skip_length=0"));
        View row = awaitListRow(list(chat), report.getName());
        // The row shows the size in bytes: "quarterly numbers" is 17 bytes, so "17B".
        assertTrue(texts(row).contains(report.length() + "B"));
        awaitLastSent();
    }

    @Test
    public void aFileOverTheSizeLimitIsRefused() throws Exception {
        FriendChattingActivity chat = openChat("too big");
        File dir = new File(ReceivedFileHelper.getReceivedFileSavedDir());
        dir.mkdirs();
        File big = new File(dir, "big" + System.nanoTime() + ".bin");
        try (RandomAccessFile raf = new RandomAccessFile(big, "rw")) {
            // Makes a file one byte over 26214400 (25 × 1024 × 1024) without writing its contents.
            raf.setLength(26214400L + 1);
        }

        more(chat, "大文件");
        pick(chat, big.getName());

        // Waits for the size-limit dialog, recognised by its title text.
        await("the size dialog", () -> shownDialog() != null
                && texts(shownDialog().getWindow().getDecorView()).contains("文件超限提示"), 5);
        assertBobGetsNothing();
        big.delete();
    }

    @Test
    public void anOwnMessageIsRevokedWithinTwoMinutes() throws Exception {
        FriendChattingActivity chat = openChat("before revoke");
        // Keeps the fingerprint the text went out with, because the revoke must name it.
        String fp = sendText(chat, "oops");

        longPress(chat, "oops");
        clickPopupItem("撤回消息");
        JSONObject body = body(bobDevice.awaitData(3, 10));
        // ty 91 is a revoke; its m is JSON giving the revoked message's fingerprint and the
        // revoker's uid.
        assertEquals(91, body.getIntValue("ty"));
        JSONObject revoked = JSONObject.parseObject(body.getString("m"));
        assertEquals(fp, revoked.getString("fpForMessage"));
        assertEquals(me[0], revoked.getString("uid"));

        // The revoked text's row is replaced by a notice that you revoked a message.
        awaitListRow(list(chat), "你撤回了一条消息");
        assertNull(listRowWith(list(chat), "oops"));
    }

    @Test
    public void aRevokeIsRefusedOnceTheMessageIsTwoMinutesOld() throws Exception {
        FriendChattingActivity chat = openChat("before revoke");
        sendText(chat, "old news");

        longPress(chat, "old news");
        // The menu was opened in time; the message is older than two minutes when it is picked.
        lastMessage().setDate(System.currentTimeMillis() - 121000);
        // The age is checked again when the item is picked, so the refusal dialog appears and
        // nothing is sent.
        clickPopupItem("撤回消息");

        Dialog d = shownDialog();
        assertNotNull(d);
        assertTrue(texts(d.getWindow().getDecorView()).contains("发送时间超过 2 分钟的消息不能撤回。"));
        assertBobGetsNothing();
        assertNotNull(listRowWith(list(chat), "old news"));

        // A menu opened now, after the two minutes, has no revoke item at all.
        longPress(chat, "old news");
        assertNull("no revoke item for an old message", findText(popup().getContentView(), "撤回消息"));
    }

    @Test
    public void theRevokeWindowIsTwoMinutes() {
        Message m = new Message();
        m.setDate(System.currentTimeMillis() - 110000);
        // 110 s old is still inside the window.
        assertTrue(AbstractChattingActivity.messageIsNotTimeoutForRevoke(m));
        m.setDate(System.currentTimeMillis() - 120000);
        // Exactly 120 s old is already outside it, so the limit is strict.
        assertFalse(AbstractChattingActivity.messageIsNotTimeoutForRevoke(m));
        m.setDate(0);
        // A date of 0 lies far in the past, so it counts as timed out.
        assertFalse(AbstractChattingActivity.messageIsNotTimeoutForRevoke(m));
    }

    @Test
    public void theFriendRevokesAMessage() throws Exception {
        FriendChattingActivity chat = openChat("hello");
        // sendChatText returns the fingerprint of bob's message, which the revoke below refers to.
        String fp = bobDevice.sendChatText(me[0], "regret this");
        awaitListRow(list(chat), "regret this");

        JSONObject revoked = new JSONObject();
        revoked.put("uid", bob[0]);
        revoked.put("nickName", bob[3]);
        revoked.put("fpForMessage", fp);
        bobDevice.sendData(me[0], 3, friendBody(91, revoked.toJSONString()));

        // A revoke from the friend replaces the row with a notice that quotes his nickname.
        awaitListRow(list(chat), "\"" + bob[3] + "\" 撤回了一条消息");
        assertNull(listRowWith(list(chat), "regret this"));
    }

    @Test
    public void aPictureWhoseUploadFailedIsResent() throws Exception {
        FriendChattingActivity chat = openChat("retry");
        // The file server is unreachable while the picture is sent.
        String root = SystemConfig.getServerRoot();
        // Points the server root at a local port that is expected to refuse; initialize makes the
        // app read the new value.
        System.setProperty(SystemConfig.SERVER_PROPERTY, "http://127.0.0.1:9");
        SystemConfig.initialize(null);
        more(chat, "照片");
        answerPick(chat, Uri.fromFile(picture(File.createTempFile("pick", ".png"))));
        follow(PreviewAndSendActivity.class, 10).getFunctionButton1().performClick();
        // The upload fails, so the message is marked sendFaild instead of being sent.
        await("the upload failed", () -> lastMessage().getSendStatus() == Message.SendStatus.sendFaild, 15);
        // Restores the real server before the retry, so the retry can upload.
        System.setProperty(SystemConfig.SERVER_PROPERTY, root);
        SystemConfig.initialize(null);
        assertBobGetsNothing();

        ((android.widget.BaseAdapter) list(chat).getAdapter()).notifyDataSetChanged();
        // The adapter was told its data changed; a short idle lets the row show the failed-send
        // icon.
        idleFor(20);
        View failedIcon = lastRow(chat).findViewById(R.id.mv_chat_send_faild);
        assertEquals(View.VISIBLE, failedIcon.getVisibility());
        failedIcon.performClick();
        idle();
        // Confirms the resend dialog; the picture is then uploaded and sent as ty 1.
        findText(shownDialog().getWindow().getDecorView(), "确定").performClick();

        JSONObject body = body(bobDevice.awaitData(3, 15));
        assertEquals(1, body.getIntValue("ty"));
        assertArrayEquals(Files.readAllBytes(new File(SendImageHelper.getSendPicSavedDirHasSlash(chat) + body.getString("m")).toPath()),
                download("image_d", body.getString("m")));
        awaitLastSent();
    }

    @Test
    public void aGiftIsSentFromTheGiftWindow() throws Exception {
        FriendChattingActivity chat = openChat("a gift?");
        more(chat, "发送礼物");
        PopupWindow w = popup();
        assertTrue(w instanceof GiftsToolsPopupWindow);
        // The gift list loads from the server, so the test waits for the item to appear.
        await("the gifts", () -> findText(w.getContentView(), "玫瑰 10") != null, 10);
        clickItem(w.getContentView(), "玫瑰 10");
        w.getContentView().findViewById(R.id.gifts_tools_popup_window_sendBtn).performClick();

        JSONObject body = body(bobDevice.awaitData(3, 10));
        assertEquals(3, body.getIntValue("ty"));
        // Picking that gift sends ty 3 with m "1".
        assertEquals("1", body.getString("m"));
        await("the window closed", () -> !w.isShowing(), 5);
        assertEquals(3, lastMessage().getMsgType());
        awaitLastSent();
    }

    @Test
    public void aGiftFromTheFriendIsInTheBagShownFromTheFriendsTab() throws Exception {
        MainActivity main = loginToPortal(me);
        // A gift from bob (ty 3, m "2") arrives while the main screen is shown and gets a row
        // named after bob.
        bobDevice.sendData(me[0], 3, friendBody(3, "2"));
        awaitRow(tab(main, AlarmsFragment.class), bob[3]);

        main.findViewById(R.id.main_activity_tab_friends).performClick();
        idle();
        // On the friends tab the title bar's left button opens the gift window.
        main.getCustomeTitleBar().getLeftGeneralButton().performClick();
        idle();
        PopupWindow w = popup();
        assertTrue(w instanceof GiftsToolsPopupWindow);
        TextView bag = w.getContentView().findViewById(R.id.gifts_tools_popup_window_packageView);
        // The received gift shows in the bag text with a count of 1.
        await("the bag", () -> "我的礼物：蛋糕×1".contentEquals(bag.getText()), 10);
        // Opened this way the window only shows the bag, so its send area is hidden.
        assertEquals(View.GONE, w.getContentView().findViewById(R.id.gifts_tools_popup_window_sendLL).getVisibility());
    }

    @Test
    public void aContactCardIsSentWithANote() throws Exception {
        // A third user, befriended so that the card chooser lists them.
        String[] cat = register("fcc");
        befriend(me, cat);
        FriendChattingActivity chat = openChat("who is cat?");
        more(chat, "名片");
        Activity chooser = follow(com.renvovan.rainbowchat.logic.chat_root.UserChooseActivity.class, 10);
        await("cat in the list", () -> findText(chooser.getWindow().getDecorView(), cat[3]) != null, 5);
        clickItem(chooser.getWindow().getDecorView(), cat[3]);
        // Passes the chooser's result back to the chat, which then shows a confirm dialog naming
        // cat's uid.
        returnResult(chooser, chat);

        Dialog confirm = shownDialog();
        assertNotNull(confirm);
        assertTrue(texts(confirm.getWindow().getDecorView()).toString().contains(cat[0]));
        ((EditText) confirm.findViewById(R.id.chatting_user_choose_result_confirm_sayEdit)).setText("meet cat");
        confirm.findViewById(R.id.chatting_user_choose_result_confirm_okBtn).performClick();

        // A card with a note reaches bob as two packets in this order: the card (ty 7, m JSON with
        // the uid), then the note as text (ty 0).
        JSONObject card = body(bobDevice.awaitData(3, 10));
        assertEquals(7, card.getIntValue("ty"));
        assertEquals(cat[0], JSONObject.parseObject(card.getString("m")).getString("uid"));
        JSONObject note = body(bobDevice.awaitData(3, 10));
        assertEquals(0, note.getIntValue("ty"));
        assertEquals("meet cat", note.getString("m"));
        awaitLastSent();
    }

    @Test
    public void aLocationIsSent() throws Exception {
        FriendChattingActivity chat = openChat("where are you?");
        more(chat, "位置");
        Activity picker = follow(com.renvovan.rainbowchat.logic.chat_root.sendlocation.GetLocationActivity.class, 10);
        ((EditText) picker.findViewById(R.id.get_location_activity_addressView)).setText("Main Street 1");
        // The address typed in the picker becomes the location title that is sent and shown.
        picker.findViewById(R.id.get_location_activity_sendBtn).performClick();
        returnResult(picker, chat);

        JSONObject body = body(bobDevice.awaitData(3, 10));
        assertEquals(8, body.getIntValue("ty"));
        assertEquals("Main Street 1", JSONObject.parseObject(body.getString("m")).getString("locationTitle"));
        awaitListRow(list(chat), "Main Street 1");
        awaitLastSent();
    }

    @Test
    public void aShortVideoIsRecordedUploadedAndSent() throws Exception {
        FriendChattingActivity chat = openChat("film it");
        more(chat, "短视频");
        Activity recorder = follow(com.renvovan.rainbowchat.logic.chat_root.sendshortvideo.ShortVideoRecordActivity.class, 10);
        recorder.findViewById(R.id.short_video_record_activity_recordBtn).performClick();
        // The recorder finishes by itself once recording is done; its result then goes back to the
        // chat, which asks for confirmation.
        await("the recording", recorder::isFinishing, 20);
        returnResult(recorder, chat);
        findText(shownDialog().getWindow().getDecorView(), "确定").performClick();

        JSONObject body = body(bobDevice.awaitData(3, 20));
        assertEquals(6, body.getIntValue("ty"));
        JSONObject meta = JSONObject.parseObject(body.getString("m"));
        // The "2000_" prefix gives the row "0:02".
        assertTrue(meta.getString("fileName"), meta.getString("fileName").matches("2000_[0-9a-f]{32}\\.mp4"));
        // The fileLength sent matches the number of bytes the server returns for that md5.
        assertEquals(meta.getLongValue("fileLength"), get(SystemConfig.getServerRoot()
                + "/rainbowchat_pro/ShortVideoDownloader?file_md5=" + meta.getString("fileMd5")).length);
        awaitListRow(list(chat), "0:02");
        awaitLastSent();
    }

    // ------------------------------------------------------------------ helpers

    /** Logs in, and opens the chat with bob from the message he sends. */
    private FriendChattingActivity openChat(String firstText) {
        MainActivity main = loginToPortal(me);
        // Bob's first text gives the alarms tab a row, and clicking that row opens the chat.
        bobDevice.sendChatText(me[0], firstText);
        awaitRow(tab(main, AlarmsFragment.class), firstText).performClick();
        FriendChattingActivity chat = follow(FriendChattingActivity.class, 10);
        awaitListRow(list(chat), firstText);
        return chat;
    }

    /** Types and sends a text; the fingerprint bob got it with. */
    private String sendText(FriendChattingActivity chat, String text) throws InterruptedException {
        ((EditText) chat.findViewById(R.id.chatting_list_view_msgEdit)).setText(text);
        chat.findViewById(R.id.chatting_list_view_sendBtn).performClick();
        // The fingerprint is read from the packet itself, not from its body.
        JSONObject p = bobDevice.awaitData(3, 10);
        assertEquals(text, body(p).getString("m"));
        awaitListRow(list(chat), text);
        return p.getString("fp");
    }

    /** Nothing reaches bob for two seconds while the app runs. */
    private void assertBobGetsNothing() throws InterruptedException {
        // Polls for two seconds; each round runs 20 ms of looper time, checks bob's queue without
        // waiting, then sleeps 20 ms of real time.
        long end = System.currentTimeMillis() + 2000;
        while (System.currentTimeMillis() < end) {
            idleFor(20);
            assertNull(bobDevice.pollData(3, 0));
            Thread.sleep(20);
        }
    }

    private static ListView list(FriendChattingActivity chat) {
        return chat.findViewById(R.id.chatting_list_view_listView);
    }

    /** The last row of the chat list, once laid out. */
    private static View lastRow(FriendChattingActivity chat) {
        ListView l = list(chat);
        // Waits until the list is scrolled to its end, so the last child is the newest message.
        await("the list shows its last row", () -> l.getChildCount() > 0
                && l.getLastVisiblePosition() == l.getCount() - 1, 5);
        return l.getChildAt(l.getChildCount() - 1);
    }

    /** Waits for the server's receipt of the chat's last message (so nothing of it is left running). */
    private void awaitLastSent() {
        // beReceived means the server acknowledged the message.
        await("the last message is sent", () -> lastMessage().getSendStatus() == Message.SendStatus.beReceived, 10);
    }

    /** The last message of the chat with bob. */
    private Message lastMessage() {
        // Messages of the chat with bob's uid; at least one exists once openChat has run.
        ArrayList<Message> msgs = MyApplication.getInstance2().getIMClientManager().getMessagesProvider()
                .getMessages(RuntimeEnvironment.getApplication(), bob[0]).getDataList();
        return msgs.get(msgs.size() - 1);
    }

    /** Picks an item of the chat's "more" panel. */
    private static void more(FriendChattingActivity chat, String item) {
        // Opens the "more" panel; idle lets it show before the item is clicked by its text.
        chat.findViewById(R.id.chatting_list_view_plusBtn).performClick();
        idle();
        clickItem(chat.getWindow().getDecorView(), item);
    }

    /** Picks the file of this name in the file picker the chat opened, and hands the result back. */
    private static void pick(FriendChattingActivity chat, String fileName) {
        LFilePickerActivity picker = follow(LFilePickerActivity.class, 5);
        clickItem(picker.getWindow().getDecorView(), fileName);
        // Clicking a file closes the picker at once; returnResult then hands its result to the
        // chat.
        assertTrue(picker.isFinishing());
        returnResult(picker, chat);
    }

    private static void longPress(FriendChattingActivity chat, String text) {
        ListView l = list(chat);
        View row = awaitListRow(l, text);
        int pos = l.getPositionForView(row);
        // Calls the list's long-click listener directly with the row's position and id, without a
        // real touch.
        l.getOnItemLongClickListener().onItemLongClick(l, row, pos, l.getItemIdAtPosition(pos));
        idle();
    }

    private static PopupWindow popup() {
        // The popup most recently shown by the app; the test fails if there is none.
        PopupWindow w = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertNotNull("no popup", w);
        return w;
    }

    private static void clickPopupItem(String text) {
        View v = findText(popup().getContentView(), text);
        assertNotNull("no menu item " + text, v);
        v.performClick();
        idle();
    }

    private static void clickFirstEmoji(FriendChattingActivity chat) {
        android.widget.GridView grid = find(chat.findViewById(R.id.toolbox_layout_face), android.widget.GridView.class);
        assertNotNull("no emoji board", grid);
        // Lays the grid out at 720×600 by hand so that it creates its item views; getChildAt(0)
        // needs one.
        grid.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 720, 600);
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        idle();
    }

    private static <T extends View> T find(View v, Class<T> cls) {
        // Depth first: the first match in a pre-order walk of the tree, or null.
        if (cls.isInstance(v)) {
            return cls.cast(v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T f = find(((ViewGroup) v).getChildAt(i), cls);
                if (f != null) {
                    return f;
                }
            }
        }
        return null;
    }

    private static void touch(View v, int action) {
        long now = SystemClock.uptimeMillis();
        // A touch at (10, 10) with no meta state; idle afterwards runs whatever the touch posted.
        MotionEvent e = MotionEvent.obtain(now, now, action, 10, 10, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
        idle();
    }

    /** Whether the row's voice icon shows the playing animation. */
    private static boolean playing(View row) {
        // The icon shows an AnimationDrawable only while the voice is playing.
        return ((android.widget.ImageView) row.findViewById(R.id.ev_chatcontent_playStatus_for_voice)).getDrawable()
                instanceof android.graphics.drawable.AnimationDrawable;
    }

    /** Writes a small picture into the file. */
    private static File picture(File f) throws Exception {
        Bitmap bm = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        // The blue part comes from nanoTime modulo 255, so pictures made one after another usually
        // differ in content.
        bm.eraseColor(Color.rgb(200, 40, (int) (System.nanoTime() % 255)));
        try (FileOutputStream out = new FileOutputStream(f)) {
            bm.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return f;
    }

    /** Bob's device uploads a file as a chat binary of this kind; the name it has there. */
    private String upload(String action, File f, String name) {
        HashMap<String, String> props = new HashMap<>();
        props.put("user_uid", bob[0]);
        props.put("file_name", name);
        // Uploads as bob with user_uid and file_name properties; the name is returned unchanged.
        assertTrue(HttpFileUploadHelper.uploadFile(f.getAbsolutePath(), name,
                SystemConfig.getServerRoot() + "/rainbowchat_pro/BinaryUploader?action=" + action, props));
        return name;
    }

    private static byte[] download(String action, String name) throws Exception {
        // Downloads a chat binary by action and file name from the server root.
        return get(SystemConfig.getServerRoot() + "/rainbowchat_pro/BinaryDownloader?action=" + action + "&file_name=" + name);
    }

    private static byte[] get(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // Fails on any status other than 200 before reading the body.
        assertEquals(200, c.getResponseCode());
        try (InputStream in = c.getInputStream()) {
            return in.readAllBytes();
        }
    }

    /** A friend chat body from bob to me. */
    private String friendBody(int ty, String m) {
        JSONObject body = new JSONObject();
        // The same fields the app sends, with from and to swapped so the message comes from bob.
        body.put("cy", 0);
        body.put("f", bob[0]);
        body.put("t", me[0]);
        body.put("ty", ty);
        body.put("m", m);
        return body.toJSONString();
    }

    private static JSONObject body(JSONObject packet) {
        assertNotNull("bob got nothing", packet);
        // The packet's data field holds the chat body as a JSON string.
        return JSONObject.parseObject(packet.getString("data"));
    }
}
