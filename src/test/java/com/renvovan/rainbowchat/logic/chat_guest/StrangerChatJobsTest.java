/*
 * Drives the temporary chat with eve, a registered user who is never made a friend. openChat has
 * her ImPeer send a first message, which lands on the alarms tab, and clicking that row opens the
 * chat screen. Each test then acts in that screen and reads what eve's device receives, unpacking
 * the packet's data field as JSON with body(). Message bodies use short keys: cy, ty (0 for text,
 * 1 for a picture), m for content, and f and t for the sender and receiver ids. setUp and tearDown
 * give every test a fresh pair of users and close the peer's connection afterwards.
 */
package com.renvovan.rainbowchat.logic.chat_guest;

import static com.renvovan.rainbowchat.AppTestSupport.answerPick;
import static com.renvovan.rainbowchat.AppTestSupport.await;
import static com.renvovan.rainbowchat.AppTestSupport.awaitListRow;
import static com.renvovan.rainbowchat.AppTestSupport.awaitRow;
import static com.renvovan.rainbowchat.AppTestSupport.clickItem;
import static com.renvovan.rainbowchat.AppTestSupport.findText;
import static com.renvovan.rainbowchat.AppTestSupport.follow;
import static com.renvovan.rainbowchat.AppTestSupport.idle;
import static com.renvovan.rainbowchat.AppTestSupport.loginToPortal;
import static com.renvovan.rainbowchat.AppTestSupport.register;
import static com.renvovan.rainbowchat.AppTestSupport.releaseIm;
import static com.renvovan.rainbowchat.AppTestSupport.shownDialog;
import static com.renvovan.rainbowchat.AppTestSupport.tab;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;

import com.alibaba.fastjson.JSONObject;
import com.renvovan.rainbowchat.AppTestSupport.ImPeer;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.logic.alarm.AlarmsFragment;
import com.renvovan.rainbowchat.logic.chat_root.sendimg.PreviewAndSendActivity;
import com.renvovan.rainbowchat.logic.main.MainActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The stranger (temporary) chat with a user who is no friend, whose device is an ImPeer: its
 * messages go to the server as typeu 42 and reach the other side as typeu 43.
 */
@RunWith(RobolectricTestRunner.class)
public class StrangerChatJobsTest {
    private String[] me;
    private String[] eve;
    private ImPeer eveDevice;

    @Before
    public void setUp() throws Exception {
        me = register("sc");
        eve = register("sce");
        // There is no befriend call here, unlike the friend tests, and that keeps eve a stranger.
        eveDevice = new ImPeer(eve);
    }

    @After
    public void tearDown() {
        eveDevice.close();
        releaseIm();
    }

    @Test
    public void textGoesBothWays() {
        TempChattingActivity chat = openChat("hello stranger");

        ((EditText) chat.findViewById(R.id.temp_chatting_list_view_msgEdit)).setText("hello eve");
        chat.findViewById(R.id.temp_chatting_list_view_sendBtn).performClick();

        // Type 43 is what eve's device gets; its fields mirror those openChat builds for the
        // opposite direction, with f and t swapped.
        JSONObject body = body(eveDevice.awaitData(43, 10));
        assertEquals(1, body.getIntValue("cy"));
        assertEquals(0, body.getIntValue("ty"));
        assertEquals("hello eve", body.getString("m"));
        assertEquals(me[0], body.getString("f"));
        assertEquals(eve[0], body.getString("t"));
        // The sent text must also appear as a row in our own list.
        awaitListRow(list(chat), "hello eve");
    }

    @Test
    public void aPictureIsSentFromTheMorePanel() throws Exception {
        TempChattingActivity chat = openChat("show me");
        // A real 30x20 blue PNG on disk, handed to the chat as the picker's result.
        File picked = File.createTempFile("pick", ".png");
        Bitmap bm = Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888);
        bm.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(picked)) {
            bm.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        chat.findViewById(R.id.temp_chatting_list_view_plusBtn).performClick();
        idle();
        // Opens the photo item of the more panel; answerPick then returns the file's Uri as if it
        // had been picked.
        clickItem(chat.getWindow().getDecorView(), "照片");
        answerPick(chat, Uri.fromFile(picked));
        // The preview screen's first function button sends the picture.
        follow(PreviewAndSendActivity.class, 10).getFunctionButton1().performClick();

        JSONObject body = body(eveDevice.awaitData(43, 15));
        assertEquals(1, body.getIntValue("ty"));
        // For a picture, m holds a generated name of 32 hex digits ending in .jpg, not the picked
        // file's name pick….png.
        assertTrue(body.getString("m").matches("[0-9a-f]{32}\\.jpg"));
    }

    @Test
    public void theStrangerIsAskedToBeAFriend() throws Exception {
        TempChattingActivity chat = openChat("nice to meet you");

        // The add-friend button in the chat's hint bar opens a dialog for a note.
        chat.findViewById(R.id.temp_chatting_list_view_hint_addFriendBtn).performClick();
        idle();
        Dialog note = shownDialog();
        assertNotNull(note);
        ((EditText) note.findViewById(R.id.sns_friend_request_send_form_editSaySomthing)).setText("be my friend");
        findText(note.getWindow().getDecorView(), chat.getString(R.string.sns_friend_request_send_form_submit_btn_txt)).performClick();

        // Type 7 reaches eve as the friend request; its data is JSON of the requester, with the
        // typed note in ex1.
        JSONObject req = eveDevice.awaitData(7, 10);
        JSONObject reqUser = JSONObject.parseObject(req.getString("data"));
        assertEquals(me[0], reqUser.getString("user_uid"));
        assertEquals("be my friend", reqUser.getString("ex1"));
    }

    /** Logs in, and opens the temporary chat with eve from the message she sends. */
    private TempChattingActivity openChat(String firstText) {
        MainActivity main = loginToPortal(me);
        JSONObject body = new JSONObject();
        body.put("cy", 1);
        body.put("f", eve[0]);
        body.put("t", me[0]);
        body.put("ty", 0);
        body.put("m", firstText);
        body.put("nickName", eve[3]);
        // Sent with target "0" as typeu 42, the type the app itself uses for stranger messages, so
        // it reaches me as a normal incoming message.
        eveDevice.sendData("0", 42, body.toJSONString());
        // The message first shows on the alarms tab, and its row is the way into the chat.
        awaitRow(tab(main, AlarmsFragment.class), firstText).performClick();
        TempChattingActivity chat = follow(TempChattingActivity.class, 10);
        awaitListRow(list(chat), firstText);
        // The title must come from the nickName carried in the body above; it is waited on
        // separately.
        await("the title", () -> eve[3].contentEquals(((android.widget.TextView) chat.findViewById(R.id.temp_chatting_list_view_nickNameView)).getText()), 5);
        return chat;
    }

    private static ListView list(TempChattingActivity chat) {
        return chat.findViewById(R.id.temp_chatting_list_view_listView);
    }

    private static JSONObject body(JSONObject packet) {
        // A null packet means nothing arrived in time, and this fails with a readable message
        // instead of a NullPointerException.
        assertNotNull("eve got nothing", packet);
        return JSONObject.parseObject(packet.getString("data"));
    }
}
