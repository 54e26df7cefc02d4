/*
 * Exercises the friend jobs through the app's own screens. Each test registers fresh users, logs
 * one of them in and walks the screens by clicking views, with follow() returning each started
 * activity. The other side is played by ImPeer devices that send raw data (request, agree) and by
 * direct HttpRestHelper calls. Outcomes are checked three ways: in the IMClientManager providers
 * reached through imc(), on the server through rosterOf, photosOf and the backend, and in the
 * visible rows, dialogs and notifications. Devices made by online() go into peers, so tearDown
 * closes them and releases IM after every test.
 */
package com.renvovan.rainbowchat.logic.sns_friend;

import static com.renvovan.rainbowchat.AppTestSupport.answerPick;
import static com.renvovan.rainbowchat.AppTestSupport.await;
import static com.renvovan.rainbowchat.AppTestSupport.awaitListRow;
import static com.renvovan.rainbowchat.AppTestSupport.awaitRow;
import static com.renvovan.rainbowchat.AppTestSupport.backTo;
import static com.renvovan.rainbowchat.AppTestSupport.befriend;
import static com.renvovan.rainbowchat.AppTestSupport.findText;
import static com.renvovan.rainbowchat.AppTestSupport.follow;
import static com.renvovan.rainbowchat.AppTestSupport.idle;
import static com.renvovan.rainbowchat.AppTestSupport.loginToPortal;
import static com.renvovan.rainbowchat.AppTestSupport.register;
import static com.renvovan.rainbowchat.AppTestSupport.releaseIm;
import static com.renvovan.rainbowchat.AppTestSupport.returnResult;
import static com.renvovan.rainbowchat.AppTestSupport.server;
import static com.renvovan.rainbowchat.AppTestSupport.shownDialog;
import static com.renvovan.rainbowchat.AppTestSupport.tab;
import static com.renvovan.rainbowchat.AppTestSupport.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.renvovan.rainbowchat.AppTestSupport;
import com.renvovan.rainbowchat.AppTestSupport.ImPeer;
import com.renvovan.rainbowchat.IMClientManager;
import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.http.logic.dto.RosterElementEntity;
import com.renvovan.rainbowchat.logic.alarm.AlarmsFragment;
import com.renvovan.rainbowchat.logic.alarm.model.AlarmDto;
import com.renvovan.rainbowchat.logic.chat_friend.FriendChattingActivity;
import com.renvovan.rainbowchat.logic.contact.FriendListFragment;
import com.renvovan.rainbowchat.logic.main.MainActivity;
import com.renvovan.rainbowchat.logic.more.UserActivity;
import com.renvovan.rainbowchat.logic.profile.photo.PhotosViewActivity;
import com.renvovan.rainbowchat.logic.profile.photo.UploadPhotoHelper;
import com.renvovan.rainbowchat.logic.profile.voice.PVoiceViewActivity;
import com.renvovan.rainbowchat.logic.profile.voice.UploadPVoiceHelper;
import com.renvovan.rainbowchat.network.http.HttpFileUploadHelper;
import com.renvovan.rainbowchat.network.http.HttpRestHelper;
import com.renvovan.rainbowchat.sqlite.ChatHistoryTable;
import com.renvovan.rainbowchat.utils.PreferencesToolkits;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The friend jobs from the portal, against the stand-in server: find (random and exact), the
 * profile, add-friend requests both ways, invite, remark, delete and the chat info switches; the
 * other users are devices (ImPeer) and REST calls.
 */
@RunWith(RobolectricTestRunner.class)
public class FriendJobsTest
{
    /**
     * Devices opened by online() in the current test; each is closed in tearDown.
     */
    private final List<ImPeer> peers = new ArrayList<>();

    @After
    public void tearDown()
    {
        for (ImPeer p : peers) {
            p.close();
        }
        // Runs only after every device is closed, so the app's own IM connection is released last.
        releaseIm();
    }

    @Test
    public void aRandomFindListsOnlineUsersAndOpensAProfile() throws Exception
    {
        String[] me = register("rf");
        String[] bob = register("rfb");
        // Bob's device must be connected, since the random find lists online users only.
        online(bob);
        FindFriendFormActivity form = openFindFriend(loginToPortal(me));

        form.findViewById(R.id.sns_add_friend_form_random_search_online_radio).performClick();
        form.findViewById(R.id.sns_add_friend_form_search_btn).performClick();
        FindFriendResultActivity2 result = follow(FindFriendResultActivity2.class, 5);
        // The row is found by bob's uid; it must also show his name and the online flag, which is
        // VISIBLE only for a connected user.
        View row = awaitRow(root(result), bob[0]);
        assertTrue(texts(row).contains(bob[3]));
        assertEquals(View.VISIBLE, row.findViewById(R.id.sns_friend_list_form_item_statusOnlineFlagView).getVisibility());

        row.performClick();
        FriendInfoActivity profile = follow(FriendInfoActivity.class, 5);
        assertTrue(texts(root(profile)).contains(bob[0]));
        // A profile of a user who is not yet a friend offers the add-friend label.
        assertTrue(texts(root(profile)).contains(profile.getString(R.string.sns_friend_info_form_info_add_friend)));
    }

    @Test
    public void anExactFindByUidOpensTheProfileOrSaysNotFound() throws Exception
    {
        String[] me = register("ef");
        String[] bob = register("efb");
        FindFriendFormActivity form = openFindFriend(loginToPortal(me));

        // A matching uid opens the profile directly, marked with the guest flag because bob is not
        // a friend.
        FriendInfoActivity profile = exactFind(form, bob[0], FriendInfoActivity.class);
        assertTrue(texts(root(profile)).contains(bob[3]));
        assertTrue(texts(root(profile)).contains(profile.getString(R.string.sns_friend_info_form_info_guest_flag)));

        // A uid of no registered user opens no screen; only the not-exist dialog appears.
        exactFind(form, "999999999", null);
        awaitDialog(form.getString(R.string.sns_find_firend_form_uid_not_exist_tip));
    }

    @Test
    public void anUnknownMailOffersTheInviteWhichReachesTheServer() throws Exception
    {
        String[] me = register("iv");
        FindFriendFormActivity form = openFindFriend(loginToPortal(me));
        // nanoTime makes the address differ on every run, so the find reports it as unknown.
        String mail = "friend" + System.nanoTime() + "@example.com";
        exactFind(form, mail, null);
        Dialog notFound = awaitDialog(form.getString(R.string.sns_find_firend_form_mail_not_exist));
        // The not-found dialog for a mail carries an invite button that opens the invite form.
        findText(notFound.getWindow().getDecorView(), form.getString(R.string.sns_find_firend_form_invite_uid)).performClick();
        InviteFriendActivity invite = follow(InviteFriendActivity.class, 5);

        // The invite form is filled with the address that was searched.
        assertEquals(mail, ((EditText) invite.findViewById(R.id.invite_friend_form_sendToMailEdit)).getText().toString());
        invite.findViewById(R.id.invite_friend_form_sendBtn).performClick();
        awaitDialog(invite.getString(R.string.sns_invite_friend_form_send_invite_success_message));
        // Each backend invite entry holds the invited address first and the inviter's uid second.
        assertTrue(server().getBackend().getInvites().stream().anyMatch(i -> i[0].equals(mail) && i[1].equals(me[0])));
    }

    @Test
    public void anAddFriendRequestWithANoteIsAgreedByTheOtherUser() throws Exception
    {
        String[] me = register("af");
        String[] bob = register("afb");
        // Bob's device is connected before the request is sent, so it is delivered live and can be
        // polled.
        ImPeer bobDevice = online(bob);
        MainActivity main = loginToPortal(me);
        FriendInfoActivity profile = exactFind(openFindFriend(main), bob[0], FriendInfoActivity.class);

        profile.findViewById(R.id.sns_friend_info_form_addFriendBtn).performClick();
        // Tapping add friend shows a note dialog before anything is sent.
        Dialog note = shownDialog();
        ((EditText) note.findViewById(R.id.sns_friend_request_send_form_editSaySomthing)).setText("I am me");
        findText(note.getWindow().getDecorView(), profile.getString(R.string.sns_friend_request_send_form_submit_btn_txt)).performClick();
        // The request's "data" field is itself JSON of the sender, with the note carried in "ex1".
        JSONObject req = bobDevice.pollData(7, 10);
        assertNotNull("bob got no request", req);
        JSONObject reqUser = JSONObject.parseObject(req.getString("data"));
        assertEquals(me[0], reqUser.getString("user_uid"));
        assertEquals("I am me", reqUser.getString("ex1"));

        // Bob agrees by sending raw data from his device rather than through a screen of this app.
        agree(bobDevice, bob, me);
        // Bob's device also receives a reply to its agree message.
        assertNotNull(bobDevice.pollData(10, 10));
        // The roster and conversation change only after the server's notice arrives, so both are
        // awaited rather than asserted at once.
        await("bob in my roster", () -> imc().getFriendsListProvider().isUserInRoster2(bob[0]), 10);
        await("bob's conversation", () -> imc().getAlarmsProvider().getAlarmDto(4, bob[0]) != null, 5);
        // The app posts a notification that names the new friend.
        assertTrue(notified(main, bob[3]));
        // The server roster is checked both ways, so the friendship is stored for each side and
        // not only in the app.
        assertTrue(rosterOf(me).contains(bob[0]));
        assertTrue(rosterOf(bob).contains(me[0]));
        main.findViewById(R.id.main_activity_tab_friends).performClick();
        // The friends tab draws the new friend by name once opened.
        awaitRow(tab(main, FriendListFragment.class), bob[3]);
    }

    @Test
    public void aRequestFromAnotherUserIsListedCountedAndAgreed() throws Exception
    {
        String[] me = register("rq");
        String[] dan = register("rqd");
        MainActivity main = loginToPortal(me);
        ImPeer danDevice = online(dan);
        // Dan's device sends the request as raw data; it reaches the logged-in app live.
        request(danDevice, dan, me, "let us talk");
        await("the request counted", () -> imc().getFriendsReqProvider().getUnreadCount() == 1, 10);
        // The request also raises the count shown on the request entry of the conversation list,
        // as the string "1".
        assertEquals("1", imc().getAlarmsProvider().getAlarmDto(1, null).getFlagNum());
        assertTrue(notified(main, "let us talk"));

        FriendsReqListActivity list = openRequests(main);
        ListView lv = list.findViewById(R.id.main_verification_reminders_list_listView);
        assertTrue(texts(lv.getAdapter().getView(0, null, lv)).containsAll(java.util.Arrays.asList(dan[3], "let us talk")));
        // Opening the list marks the requests read, so the unread count falls to 0 while the row
        // stays listed.
        assertEquals(0, imc().getFriendsReqProvider().getUnreadCount());

        FriendReqProcessActivity process = openRequest(list, lv);
        assertTrue(texts(root(process)).contains("let us talk"));
        process.findViewById(R.id.sns_friend_request_process_form_agreeBtn).performClick();
        // Agreeing closes the process screen, which is awaited before the device and roster
        // checks.
        await("the screen closes", process::isFinishing, 10);
        assertNotNull(danDevice.pollData(10, 10));
        await("dan in my roster", () -> imc().getFriendsListProvider().isUserInRoster2(dan[0]), 10);
        // The server roster of the requester now holds me too.
        assertTrue(rosterOf(dan).contains(me[0]));

        // The processed request leaves the list; the counts stay at 0
        returnResult(process, list);
        assertEquals(0, lv.getAdapter().getCount());
        assertEquals(0, imc().getFriendsReqProvider().getUnreadCount());
        assertEquals("0", imc().getAlarmsProvider().getAlarmDto(1, null).getFlagNum());
    }

    @Test
    public void aRequestFromAnotherUserIsRejected() throws Exception
    {
        String[] me = register("rj");
        String[] eve = register("rje");
        MainActivity main = loginToPortal(me);
        ImPeer eveDevice = online(eve);
        request(eveDevice, eve, me, "hi");
        await("the request counted", () -> imc().getFriendsReqProvider().getUnreadCount() == 1, 10);

        FriendsReqListActivity list = openRequests(main);
        // Opens the same first row as in the agree test, this time to reject it.
        FriendReqProcessActivity process = openRequest(list, list.findViewById(R.id.main_verification_reminders_list_listView));
        process.findViewById(R.id.sns_friend_request_process_form_rejectBtn).performClick();
        await("the screen closes", process::isFinishing, 10);
        // Eve's device gets the rejection, whose "data" JSON names me as the sender.
        JSONObject rejected = eveDevice.pollData(12, 10);
        assertEquals(me[0], JSONObject.parseObject(rejected.getString("data")).getString("user_uid"));
        assertFalse(imc().getFriendsListProvider().isUserInRoster2(eve[0]));
        // After the rejection the server keeps no stored request for me, so none would reappear at
        // the next login.
        assertTrue(HttpRestHelper.parseGetOfflineAddFriendsReqFromServer(
                (String) HttpRestHelper.submitGetOfflineAddFriendsReqToServer(me[0]).getReturnValue()).isEmpty());
    }

    @Test
    public void aRemarkRenamesTheFriendInTheListAndTheConversation() throws Exception
    {
        String[] me = register("rm");
        String[] bob = register("rmb");
        // The friendship exists before login, so the friend list and profile of bob are there at
        // once.
        befriend(me, bob);
        MainActivity main = loginToPortal(me);
        // A message from bob creates his conversation, whose title must also take the remark.
        online(bob).sendChatText(me[0], "hello");
        awaitRow(tab(main, AlarmsFragment.class), "hello");

        FriendInfoActivity profile = openFriendProfile(main, bob);
        profile.findViewById(R.id.sns_friend_list_form_item_setRemarkBtn).performClick();
        FriendRemarkEditActivity edit = follow(FriendRemarkEditActivity.class, 5);
        ((EditText) edit.findViewById(R.id.sns_friend_remark_edit_form_remarkView)).setText("Bobby");
        // The right title-bar button saves the remark and closes the editor.
        edit.getCustomeTitleBar().getRightGeneralButton().performClick();
        await("the editor closes", edit::isFinishing, 10);

        // The remark replaces the shown name in both the roster provider and bob's conversation
        // entry.
        assertEquals("Bobby", imc().getFriendsListProvider().getFriendInfoByUid(bob[0]).getFriendRemark());
        assertEquals("Bobby", imc().getAlarmsProvider().getAlarmDto(4, bob[0]).getTitle());
        awaitRow(tab(main, AlarmsFragment.class), "Bobby");
        // The editor's result goes back to the profile, which then shows the remark in its name
        // view.
        returnResult(edit, profile);
        assertEquals("Bobby", ((TextView) profile.findViewById(R.id.sns_friend_info_form_nickNameView)).getText().toString());
        profile.finish();
        backTo(main);
        awaitRow(tab(main, FriendListFragment.class), "Bobby");
        // Bob is my only friend, so the first roster entry from the server is his.
        RosterElementEntity onServer = HttpRestHelper.parseGetRosterFromServer(
                (String) HttpRestHelper.submitGetRosterToServer(me[0]).getReturnValue()).get(0);
        assertEquals("Bobby", onServer.getFriendRemark());
    }

    @Test
    public void aFriendIsDeletedFromTheProfile() throws Exception
    {
        String[] me = register("dl");
        String[] bob = register("dlb");
        befriend(me, bob);
        MainActivity main = loginToPortal(me);
        online(bob).sendChatText(me[0], "bye");
        awaitRow(tab(main, AlarmsFragment.class), "bye");

        FriendInfoActivity profile = openFriendProfile(main, bob);
        // The right title-bar button opens a popup menu; idle lets it show before Robolectric's
        // latest popup is read.
        profile.getCustomeTitleBar().getRightGeneralButton().performClick();
        idle();
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        menu.getContentView().findViewById(R.id.sns_friend_info_popmenu_dialog_btn_delete).performClick();
        Dialog confirm = shownDialog();
        // Deleting needs a confirm; the yes button is found by its label.
        findText(confirm.getWindow().getDecorView(), profile.getString(R.string.general_yes)).performClick();

        await("bob gone from my roster", () -> !imc().getFriendsListProvider().isUserInRoster2(bob[0]), 10);
        // Deleting the friend also removes his conversation from the list.
        assertNull(imc().getAlarmsProvider().getAlarmDto(4, bob[0]));
        assertTrue(rosterOf(me).isEmpty());
        // The server roster is empty for both sides, so the deletion reached the server for each
        // user.
        assertTrue(rosterOf(bob).isEmpty());
        // After the deletion the app starts the activity for the package's ".main" action,
        // returning to the portal.
        Intent home = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(main.getPackageName() + ".main", home.getAction());
    }

    @Test
    public void theChatInfoSwitchesDoNotDisturbAndPinAndClearsTheHistory() throws Exception
    {
        String[] me = register("ci");
        String[] bob = register("cib");
        befriend(me, bob);
        MainActivity main = loginToPortal(me);
        // A message from bob gives a conversation row to open the chat from.
        online(bob).sendChatText(me[0], "remember me");
        View row = awaitRow(tab(main, AlarmsFragment.class), "remember me");
        row.performClick();
        FriendChattingActivity chat = follow(FriendChattingActivity.class, 5);
        // The name in the chat's title opens the chat info screen.
        chat.findViewById(R.id.chatting_list_view_nickNameView).performClick();
        ChatInfoActivity info = follow(ChatInfoActivity.class, 5);

        // The no-disturb switch turns off the message tone stored for bob's chat.
        info.findViewById(R.id.sns_chat_info_activity_msgNoPromtBtn).performClick();
        assertFalse(PreferencesToolkits.isChatMsgToneOpen(info, bob[0]));
        info.findViewById(R.id.sns_chat_info_activity_topBtn).performClick();
        // Pinning is written to the conversation provider, so it is awaited there.
        await("pinned", () -> imc().getAlarmsProvider().isAlwaysTop4Single(bob[0]), 5);

        info.findViewById(R.id.sns_chat_info_activity_clearMsgHistoryBtn).performClick();
        findText(shownDialog().getWindow().getDecorView(), info.getString(R.string.general_clear)).performClick();
        // Clearing must empty both the local history table and the content of bob's conversation
        // entry; isEmpty also counts a missing entry as empty.
        await("history cleared", () -> ChatHistoryTable.getInstance(info).findHistory(me[0], bob[0]).isEmpty()
                && isEmpty(imc().getAlarmsProvider().getAlarmDto(4, bob[0])), 10);
    }

    @Test
    public void aProfileCountsTheFriendsPhotosAndVoicesAndOpensBothAlbums() throws Exception
    {
        String[] me = register("al");
        String[] bob = register("alb");
        // One photo and one voice are put into bob's albums through the upload URLs before the
        // profile is opened, so each count should be 1.
        upload("photo", bob, "p1.png");
        upload("pvoice", bob, "v1.amr");
        FriendInfoActivity profile = exactFind(openFindFriend(loginToPortal(me)), bob[0], FriendInfoActivity.class);
        TextView photos = profile.findViewById(R.id.sns_friend_list_form_item_photos_count);
        // Counts load after the profile opens, so both are polled until each reads "1".
        await("the counts", () -> "1".contentEquals(photos.getText())
                && "1".contentEquals(((TextView) profile.findViewById(R.id.sns_friend_list_form_item_pvoices_count)).getText()), 10);
        await("the preview", () -> profile.findViewById(R.id.sns_friend_list_form_item_photos_preview1View).getVisibility() == View.VISIBLE, 10);

        profile.findViewById(R.id.sns_friend_list_form_item_photos_LL).performClick();
        PhotosViewActivity album = follow(PhotosViewActivity.class, 5);
        View photo = firstRow(album.findViewById(R.id.profile_photos_view_listView));
        // On a friend's album the delete button is hidden.
        assertEquals(View.GONE, photo.findViewById(R.id.profile_photos_view_item_deleteBtn).getVisibility());
        ((ListView) album.findViewById(R.id.profile_photos_view_listView)).performItemClick(photo, 0, 0);
        // Tapping a photo opens the image viewer.
        follow(com.eva.android.widget.ImageViewActivity.class, 5);

        List<DataSource> played = new ArrayList<>();
        // Each source handed to the media player is recorded and answered with media of 1000 ms
        // duration and no preparation delay, so playback can start.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> {
            played.add(ds);
            return new ShadowMediaPlayer.MediaInfo(1000, 0);
        });
        profile.findViewById(R.id.sns_friend_list_form_item_profilevoices_LL).performClick();
        PVoiceViewActivity voices = follow(PVoiceViewActivity.class, 5);
        // The row name comes from the string template with its {0} replaced by 1, the first voice.
        View row = awaitListRow(root(voices), voices.getString(R.string.profile_pvoice_view_item_name).replace("{0}", "1"));
        ((ListView) voices.findViewById(R.id.profile_pvoice_view_listView)).performItemClick(row, 0, 0);
        // The first played source must be the download URL of the uploaded voice.
        assertEquals(DataSource.toDataSource(UploadPVoiceHelper.getPVoiceDownloadURL(voices, "v1.amr")), played.get(0));
    }

    @Test
    public void theOwnAlbumAddsAPhotoFromTheGalleryAndDeletesIt() throws Exception
    {
        String[] me = register("oa");
        // Finding one's own uid opens the own profile screen instead of the friend profile.
        UserActivity own = exactFind(openFindFriend(loginToPortal(me)), me[0], UserActivity.class);
        own.findViewById(R.id.user_info_photosBtn).performClick();
        PhotosViewActivity album = follow(PhotosViewActivity.class, 5);
        album.getCustomeTitleBar().getRightGeneralButton().performClick();
        // answerPick returns a small PNG as the gallery's pick result, which the album uploads.
        answerPick(album, android.net.Uri.fromFile(picture()));
        // The upload is confirmed on the server, not only in the list.
        await("the photo uploaded", () -> photosOf(me).size() == 1, 10);
        View row = firstRow(album.findViewById(R.id.profile_photos_view_listView));

        // On the own album each photo has a delete button.
        row.findViewById(R.id.profile_photos_view_item_deleteBtn).performClick();
        findText(shownDialog().getWindow().getDecorView(), album.getString(R.string.general_ok)).performClick();
        await("the photo deleted", () -> photosOf(me).isEmpty(), 10);
        await("the list empty", () -> album.findViewById(R.id.profile_photos_view_emptyView).getVisibility() == View.VISIBLE, 10);
        album.finish();
        // On finishing, the album returns RESULT_OK with the remaining photo count, here 0.
        assertEquals(Activity.RESULT_OK, shadowOf(album).getResultCode());
        assertEquals(0, shadowOf(album).getResultIntent().getIntExtra("__current_count_", -1));
    }

    // ------------------------------------------------------------------ rules

    @Test
    public void theFriendLimitStopsAnAddFriendRequest() throws Exception
    {
        String[] me = register("lm");
        String[] bob = register("lmb");
        String[] cat = register("lmc");
        // A limit of one friend is set for me on the backend, and befriending bob then reaches it.
        server().getBackend().setMaxFriend(me[0], "1");
        befriend(me, bob);
        ImPeer catDevice = online(cat);
        FriendInfoActivity profile = exactFind(openFindFriend(loginToPortal(me)), cat[0], FriendInfoActivity.class);

        profile.findViewById(R.id.sns_friend_info_form_addFriendBtn).performClick();
        Dialog note = shownDialog();
        findText(note.getWindow().getDecorView(), profile.getString(R.string.sns_friend_request_send_form_submit_btn_txt)).performClick();
        // The send is refused with a dialog whose title is formatted with the limit, 1.
        awaitDialog(java.text.MessageFormat.format(profile.getString(R.string.sns_friend_info_form_info_more_than_one_hint_title), 1));
        // Cat's device gets no request within the shorter wait, so nothing reached it.
        assertNull(catDevice.pollData(7, 2));
    }

    @Test
    public void theOwnUidOpensTheOwnProfile() throws Exception
    {
        String[] me = register("ou");
        FindFriendFormActivity form = openFindFriend(loginToPortal(me));
        // follow() fails unless the own profile screen is started, which is the whole check here.
        exactFind(form, me[0], UserActivity.class);
    }

    // ------------------------------------------------------------------ helpers

    private ImPeer online(String[] user) throws InterruptedException
    {
        ImPeer p = new ImPeer(user);
        peers.add(p);
        return p;
    }

    private static IMClientManager imc()
    {
        // The app's IM manager, whose providers hold the roster, requests and conversations the
        // tests inspect.
        return MyApplication.getInstance2().getIMClientManager();
    }

    private static View root(Activity a)
    {
        // Root view of the activity's window, where rows and texts are searched.
        return a.getWindow().getDecorView();
    }

    /** From the friends tab's "add friend" entry. */
    private static FindFriendFormActivity openFindFriend(MainActivity main)
    {
        // The friends tab must be selected first so its list, with the add-friend row, is drawn.
        main.findViewById(R.id.main_activity_tab_friends).performClick();
        awaitRow(tab(main, FriendListFragment.class), "添加好友").performClick();
        return follow(FindFriendFormActivity.class, 5);
    }

    /** From the friends tab's "new friends" entry. */
    private static FriendsReqListActivity openRequests(MainActivity main)
    {
        main.findViewById(R.id.main_activity_tab_friends).performClick();
        awaitRow(tab(main, FriendListFragment.class), "新的朋友").performClick();
        FriendsReqListActivity list = follow(FriendsReqListActivity.class, 5);
        ListView lv = list.findViewById(R.id.main_verification_reminders_list_listView);
        // Waits until at least one request row exists, so callers can open row 0 at once.
        await("the requests", () -> lv.getAdapter().getCount() > 0, 10);
        return list;
    }

    private static FriendReqProcessActivity openRequest(FriendsReqListActivity list, ListView lv)
    {
        // getView with a null convert view builds row 0 directly from the adapter, so the click
        // does not depend on layout.
        lv.performItemClick(lv.getAdapter().getView(0, null, lv), 0, 0);
        return follow(FriendReqProcessActivity.class, 5);
    }

    /** A friend's profile from the friends tab. */
    private static FriendInfoActivity openFriendProfile(MainActivity main, String[] friend)
    {
        main.findViewById(R.id.main_activity_tab_friends).performClick();
        awaitRow(tab(main, FriendListFragment.class), friend[3]).performClick();
        return follow(FriendInfoActivity.class, 10);
    }

    /** An exact search for the text; the screen of the class it opens (none when null). */
    private static <T extends Activity> T exactFind(FindFriendFormActivity form, String text, Class<T> opens)
    {
        // The strict radio switches the form to exact search before the text is entered.
        form.findViewById(R.id.sns_add_friend_form_strict_search_radio).performClick();
        ((EditText) form.findViewById(R.id.sns_add_friend_form_strict_uidEdit)).setText(text);
        form.findViewById(R.id.sns_add_friend_form_search_btn).performClick();
        // When no class is given nothing is followed, leaving the caller to check for a dialog.
        return opens == null ? null : follow(opens, 10);
    }

    private static Dialog awaitDialog(String text)
    {
        // shownDialog() is read again on each poll, so a dialog that appears late or replaces
        // another is still found.
        await("a dialog showing " + text, () -> shownDialog() != null
                && texts(shownDialog().getWindow().getDecorView()).contains(text), 10);
        return shownDialog();
    }

    private static void request(ImPeer device, String[] from, String[] to, String note)
    {
        JSONObject req = new JSONObject();
        req.put("localUserUid", from[0]);
        req.put("friendUserUid", to[0]);
        req.put("desc", note);
        // The device sends the request fields as one JSON string of raw data.
        device.sendData("0", 5, req.toJSONString());
    }

    private static void agree(ImPeer device, String[] me, String[] requester)
    {
        JSONObject body = new JSONObject();
        body.put("localUserUid", me[0]);
        body.put("srcUserUid", requester[0]);
        // The agree carries the agreeing user's name along with both uids.
        body.put("localUserNickName", me[3]);
        device.sendData("0", 8, body.toJSONString());
    }

    private static List<String> rosterOf(String[] user)
    {
        List<String> uids = new ArrayList<>();
        // Reads the user's roster from the server, not the app's provider, and keeps only the
        // uids.
        for (RosterElementEntity r : HttpRestHelper.parseGetRosterFromServer(
                (String) HttpRestHelper.submitGetRosterToServer(user[0]).getReturnValue())) {
            uids.add(r.getUser_uid());
        }
        return uids;
    }

    /** A small PNG file. */
    private static java.io.File picture() throws java.io.IOException
    {
        // An 8 by 8 bitmap compressed to a temporary PNG, used both as a gallery pick and as
        // upload content.
        android.graphics.Bitmap b = android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888);
        java.io.File f = java.io.File.createTempFile("pic", ".png");
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(f)) {
            b.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        return f;
    }

    /** Puts a file into the user's photo or voice album, as the user's device does. */
    private static void upload(String kind, String[] user, String name) throws java.io.IOException
    {
        java.util.HashMap<String, String> props = new java.util.HashMap<>();
        props.put("user_uid", user[0]);
        props.put("file_name", name);
        // The kind chooses the upload URL; the uploaded content is always the small PNG, with the
        // file name given by the caller.
        String url = "photo".equals(kind) ? UploadPhotoHelper.getPhotoUploadURL(null) : UploadPVoiceHelper.getPVoiceUploadURL(null);
        // Asserting the upload's result makes a failed upload stop the test here rather than at a
        // later count.
        assertTrue(HttpFileUploadHelper.uploadFile(picture().getAbsolutePath(), name, url, props));
    }

    private static List<Object> photosOf(String[] user)
    {
        // The photo list from the server, parsed as a JSON array; its size is the photo count.
        return com.alibaba.fastjson.JSON.parseArray((String) HttpRestHelper.queryPhotosListFromServer(user[0]).getReturnValue());
    }

    /** The first laid-out row of the list, once there is one. */
    private static View firstRow(ListView list)
    {
        await("a row", () -> {
            // Each poll advances the looper by a short step, so the list gets the layout passes
            // that create its children.
            AppTestSupport.idleFor(20);
            return list.getChildCount() > 0;
        }, 10);
        // After the wait the list has at least one child, so this is never null.
        return list.getChildAt(0);
    }

    /** Whether a notification of the app shows this text. */
    private static boolean notified(Context c, String text)
    {
        for (android.app.Notification n : shadowOf((NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            // Only the notification's main text is matched; a title holding the text does not
            // count.
            CharSequence t = n.extras.getCharSequence(android.app.Notification.EXTRA_TEXT);
            if (t != null && t.toString().contains(text)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isEmpty(AlarmDto d)
    {
        // A missing conversation, or one without content, counts as empty.
        return d == null || d.getAlarmContent() == null || d.getAlarmContent().isEmpty();
    }
}
