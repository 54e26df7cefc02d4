/*
 * Drives the app's voice and video call screens end to end under Robolectric and checks what bob's
 * ImPeer receives at each step. Each test either reaches bob from the friends tab and clicks a
 * call item, or logs in and waits for bob's signal to open an incoming screen. It then clicks call
 * buttons and asserts both the screen state and the signal types that arrive. setUp registers both
 * users, makes them friends and connects bob before any test runs. Every signal carries the
 * sender's element 0 as its data, so the asserts compare that field with me[0]. Several tests end
 * with a short poll that must come back null, proving one side does not echo the other's end,
 * reject or cancel.
 */
package com.renvovan.rainbowchat.logic.chat_friend.vv;

import static com.renvovan.rainbowchat.AppTestSupport.await;
import static com.renvovan.rainbowchat.AppTestSupport.awaitRow;
import static com.renvovan.rainbowchat.AppTestSupport.befriend;
import static com.renvovan.rainbowchat.AppTestSupport.clickItem;
import static com.renvovan.rainbowchat.AppTestSupport.follow;
import static com.renvovan.rainbowchat.AppTestSupport.idle;
import static com.renvovan.rainbowchat.AppTestSupport.loginToPortal;
import static com.renvovan.rainbowchat.AppTestSupport.register;
import static com.renvovan.rainbowchat.AppTestSupport.releaseIm;
import static com.renvovan.rainbowchat.AppTestSupport.shownDialog;
import static com.renvovan.rainbowchat.AppTestSupport.tab;
import static com.renvovan.rainbowchat.AppTestSupport.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.renvovan.rainbowchat.AppTestSupport.ImPeer;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.logic.chat_friend.FriendChattingActivity;
import com.renvovan.rainbowchat.logic.contact.FriendListFragment;
import com.renvovan.rainbowchat.logic.main.MainActivity;
import com.renvovan.rainbowchat.logic.sns_friend.FriendInfoActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/**
 * Voice and video calls between the app's user and a friend whose device is an ImPeer: the
 * signalling (video 14-20, voice 31-35) runs over the stand-in IM server.
 */
@RunWith(RobolectricTestRunner.class)
public class CallJobsTest {
    /**
     * Every ImPeer made through online(), so that tearDown closes them all, including a second
     * device a test adds next to bob's.
     */
    private final List<ImPeer> peers = new ArrayList<>();
    /**
     * Results of register: element 0 is what travels as signal data, and element 3 is the name the
     * screens show.
     */
    private String[] me;
    private String[] bob;
    private ImPeer bobDevice;

    @Before
    public void setUp() throws Exception {
        me = register("call");
        bob = register("bob");
        befriend(me, bob);
        // Made through online() so that tearDown also closes this peer.
        bobDevice = online(bob);
        // Granted up front so that the permission checks in the call code succeed without a
        // prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        // The ring tones play on Robolectric's media player, which needs to know their length.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    @After
    public void tearDown() {
        for (ImPeer p : peers) {
            p.close();
        }
        releaseIm();
    }

    @Test
    public void aVideoCallIsAcceptedSwitchedToVoiceOnlyAndEndedByTheFriend() throws Exception {
        // Type 17 is the video invite bob receives once the calling screen opens, and its data
        // names the caller.
        VideoCallOutActivity out = callByVideo();
        assertEquals(me[0], bobDevice.pollData(17, 10).getString("data"));

        // A 19 from bob accepts the call: the calling screen must finish and the chatting screen
        // open with bob's name.
        bobDevice.sendData(me[0], 19, bob[0]);
        VideoChattingActivity call = follow(VideoChattingActivity.class, 10);
        assertTrue(out.isFinishing());
        assertTrue(texts(decor(call)).contains(bob[3]));

        // Voice-only sends 15 to bob and brings up the button that switches back to video.
        call.findViewById(R.id.video_chatting_voiceOnlyBtn).performClick();
        assertEquals(me[0], bobDevice.pollData(15, 10).getString("data"));
        assertEquals(View.VISIBLE, call.findViewById(R.id.video_chatting_voiceAndVideoBtn).getVisibility());

        // A 14 from bob ends the call: the screen shows the partner-left hint and must not answer
        // with its own 14.
        bobDevice.sendData(me[0], 14, bob[0]);
        await("the call ended", call::isFinishing, 10);
        assertEquals(call.getString(R.string.partnet_exit_talk), hint(call));
        assertNull(bobDevice.pollData(14, 1));
    }

    @Test
    public void aRejectedVideoCallClosesTheCallingScreen() throws Exception {
        VideoCallOutActivity out = callByVideo();
        // Waits for the invite, so that bob's reject answers a call that actually reached him.
        bobDevice.pollData(17, 10);

        // A 20 from bob is a reject: a toast appears and the screen closes, without the caller
        // also sending its abort, 18.
        bobDevice.sendData(me[0], 20, bob[0]);
        await("the calling screen closed", out::isFinishing, 10);
        assertTrue(ShadowToast.showedToast(out.getString(R.string.video_call_out_invite_refused)));
        assertNull(bobDevice.pollData(18, 1));
    }

    @Test
    public void theCallerAbortsAVideoCall() throws Exception {
        VideoCallOutActivity out = callByVideo();
        bobDevice.pollData(17, 10);

        // The end button on the calling screen sends 18 and finishes at once, so isFinishing is
        // checked without waiting.
        out.findViewById(R.id.video_call_out_endBtn).performClick();
        assertEquals(me[0], bobDevice.pollData(18, 10).getString("data"));
        assertTrue(out.isFinishing());
    }

    @Test
    public void anIncomingVideoCallIsAcceptedAndEndedHere() throws Exception {
        // Only logs in; the incoming screen is opened by bob's 17, not by any click.
        loginToPortal(me);
        bobDevice.sendData(me[0], 17, bob[0]);
        VideoCallComeActivity come = follow(VideoCallComeActivity.class, 10);
        assertTrue(texts(decor(come)).contains(bob[3]));

        // Accepting replies with 19 and moves on to the chatting screen; the incoming screen
        // closes asynchronously, hence the await.
        come.findViewById(R.id.video_call_come_acceptBtn).performClick();
        assertEquals(me[0], bobDevice.pollData(19, 10).getString("data"));
        VideoChattingActivity call = follow(VideoChattingActivity.class, 10);
        await("the incoming call screen closed", come::isFinishing, 10);

        // Ending here sends 14 and finishes at once, and no reject (20) may follow an accepted
        // call.
        call.findViewById(R.id.video_chatting_endBtn).performClick();
        assertEquals(me[0], bobDevice.pollData(14, 10).getString("data"));
        assertTrue(call.isFinishing());
        assertNull(bobDevice.pollData(20, 1));
    }

    @Test
    public void anIncomingVideoCallIsRejected() throws Exception {
        loginToPortal(me);
        bobDevice.sendData(me[0], 17, bob[0]);
        VideoCallComeActivity come = follow(VideoCallComeActivity.class, 10);

        // Rejecting sends 20 back to the caller and closes the screen at once.
        come.findViewById(R.id.video_call_come_rejectBtn).performClick();
        assertEquals(me[0], bobDevice.pollData(20, 10).getString("data"));
        assertTrue(come.isFinishing());
    }

    @Test
    public void aVideoCallFromSomeoneWhoIsNoFriendCanBeRejected() throws Exception {
        // eve is never befriended, so this shows that an invite from a non-friend still opens the
        // incoming screen and can be refused.
        String[] eve = register("eve");
        ImPeer eveDevice = online(eve);
        loginToPortal(me);
        eveDevice.sendData(me[0], 17, eve[0]);
        VideoCallComeActivity come = follow(VideoCallComeActivity.class, 10);

        come.findViewById(R.id.video_call_come_rejectBtn).performClick();
        assertEquals(me[0], eveDevice.pollData(20, 10).getString("data"));
    }

    @Test
    public void aVoiceCallIsAcceptedAndEndedHere() throws Exception {
        // callByVoice has already checked that bob got request 31, so the dialog now on screen is
        // the calling one.
        FriendChattingActivity chat = callByVoice();
        Dialog calling = shownDialog();
        assertTrue(calling instanceof VoiceCallOutDialog);

        // A 33 from bob accepts: the call bar in the chat appears with his name and the calling
        // dialog goes away.
        bobDevice.sendData(me[0], 33, bob[0]);
        View bar = chat.findViewById(R.id.chatting_list_view_realTimeVoiceOprLL);
        await("the voice call bar", () -> bar.getVisibility() == View.VISIBLE, 10);
        assertFalse(calling.isShowing());
        assertTrue(texts(bar).get(0).contains(bob[3]));

        // Ending from the bar sends 35 and hides the bar at once; no cancel (32) may follow the
        // accepted call.
        chat.findViewById(R.id.chatting_list_view_realTimeVoiceEndBtn).performClick();
        assertEquals(me[0], bobDevice.pollData(35, 10).getString("data"));
        assertEquals(View.GONE, bar.getVisibility());
        assertNull(bobDevice.pollData(32, 1));
    }

    @Test
    public void aVoiceCallEndedByTheFriendClosesTheBar() throws Exception {
        FriendChattingActivity chat = callByVoice();
        bobDevice.sendData(me[0], 33, bob[0]);
        View bar = chat.findViewById(R.id.chatting_list_view_realTimeVoiceOprLL);
        await("the voice call bar", () -> bar.getVisibility() == View.VISIBLE, 10);

        // A 35 from bob ends the call: the bar hides, a partner-left toast shows, and no 35 goes
        // back.
        bobDevice.sendData(me[0], 35, bob[0]);
        await("the bar closed", () -> bar.getVisibility() == View.GONE, 10);
        assertTrue(ShadowToast.showedToast(chat.getString(R.string.partnet_exit_talk)));
        assertNull(bobDevice.pollData(35, 1));
    }

    @Test
    public void aRejectedVoiceCallClosesTheCallingDialog() throws Exception {
        FriendChattingActivity chat = callByVoice();
        Dialog calling = shownDialog();

        // A 34 from bob is a reject: the dialog closes with a refused toast, the bar stays hidden,
        // and no cancel (32) follows.
        bobDevice.sendData(me[0], 34, bob[0]);
        await("the calling dialog closed", () -> !calling.isShowing(), 10);
        assertTrue(ShadowToast.showedToast(chat.getString(R.string.real_time_chat_request_be_refused)));
        assertEquals(View.GONE, chat.findViewById(R.id.chatting_list_view_realTimeVoiceOprLL).getVisibility());
        assertNull(bobDevice.pollData(32, 1));
    }

    @Test
    public void anIncomingVoiceCallIsAcceptedInTheChat() throws Exception {
        FriendChattingActivity chat = openChat();
        // A 31 from bob is an incoming voice request; it shows as a dialog inside the open chat,
        // not as a new screen.
        bobDevice.sendData(me[0], 31, bob[0]);
        await("the incoming call dialog", () -> shownDialog() instanceof VoiceCallComeDialog, 10);

        // Accepting answers 33, shows the bar and dismisses the dialog; no reject (34) may follow.
        shownDialog().findViewById(R.id.chatting_real_time_voice_request_come_dialog_acceptBtn).performClick();
        assertEquals(me[0], bobDevice.pollData(33, 10).getString("data"));
        View bar = chat.findViewById(R.id.chatting_list_view_realTimeVoiceOprLL);
        await("the voice call bar", () -> bar.getVisibility() == View.VISIBLE, 10);
        await("the dialog closed", () -> shownDialog() == null, 10);
        assertNull(bobDevice.pollData(34, 1));
    }

    @Test
    public void anIncomingVoiceCallCancelledByTheCallerIsNotAnsweredWithAReject() throws Exception {
        openChat();
        bobDevice.sendData(me[0], 31, bob[0]);
        await("the incoming call dialog", () -> shownDialog() instanceof VoiceCallComeDialog, 10);

        // A 32 is the caller's cancel: the dialog closes, the static calling flag clears, and no
        // reject (34) is sent back.
        bobDevice.sendData(me[0], 32, bob[0]);
        await("the dialog closed", () -> shownDialog() == null, 10);
        assertFalse(VoiceCallComeDialog.isBeCalling());
        assertNull(bobDevice.pollData(34, 2));
    }

    /**
     * Connects the user as an ImPeer and records it for tearDown; the peer then sends and polls
     * signals on that user's behalf.
     */
    private ImPeer online(String[] user) throws InterruptedException {
        ImPeer p = new ImPeer(user);
        peers.add(p);
        return p;
    }

    /** Logs in, and opens the chat with bob from his entry on the friends tab. */
    private FriendChattingActivity openChat() {
        // Each step opens the screen the next one needs: login, the friends tab, bob's row, his
        // info page, and then its chat button.
        MainActivity main = loginToPortal(me);
        main.findViewById(R.id.main_activity_tab_friends).performClick();
        awaitRow(tab(main, FriendListFragment.class), bob[3]).performClick();
        FriendInfoActivity info = follow(FriendInfoActivity.class, 10);
        info.findViewById(R.id.sns_friend_info_form_temporay_chat_ex_btn).performClick();
        return follow(FriendChattingActivity.class, 10);
    }

    /** Picks an item of the chat's "more" panel. */
    private static void more(FriendChattingActivity chat, String item) {
        chat.findViewById(R.id.chatting_list_view_plusBtn).performClick();
        // idle lets the panel's views appear before clickItem searches the window for the label.
        idle();
        clickItem(decor(chat), item);
    }

    private VideoCallOutActivity callByVideo() {
        // The label is matched exactly as the more panel shows it.
        more(openChat(), "视频聊天");
        return follow(VideoCallOutActivity.class, 10);
    }

    /** Calls bob from the chat; he has got the request (31) when this returns. */
    private FriendChattingActivity callByVoice() throws InterruptedException {
        FriendChattingActivity chat = openChat();
        more(chat, "语音聊天");
        assertEquals(me[0], bobDevice.pollData(31, 10).getString("data"));
        return chat;
    }

    /**
     * The whole window's view tree, so that text searches also reach views outside the content
     * area.
     */
    private static View decor(Activity a) {
        return a.getWindow().getDecorView();
    }

    private static String hint(VideoChattingActivity call) {
        return ((TextView) call.findViewById(R.id.video_chatting_hintView)).getText().toString();
    }
}
