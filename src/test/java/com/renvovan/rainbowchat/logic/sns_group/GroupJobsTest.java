/*
 * Exercises the app's group features under Robolectric by registering fresh accounts, bringing the
 * other members online as ImPeer devices, logging in through the launcher and clicking through the
 * real screens. Each result is checked from both sides: packets that the peer devices poll by
 * type, list rows and text views on screen, the local GroupsProvider cache, and answers from the
 * server's REST calls. Setup that isn't being tested, such as making a group, goes straight over
 * REST in createGroup, so the test starts from a known group. The peers list gathers every device
 * opened through online, so that tearDown can close them and release the IM client after each
 * test.
 */
package com.renvovan.rainbowchat.logic.sns_group;

import static com.renvovan.rainbowchat.AppTestSupport.await;
import static com.renvovan.rainbowchat.AppTestSupport.awaitListRow;
import static com.renvovan.rainbowchat.AppTestSupport.awaitRow;
import static com.renvovan.rainbowchat.AppTestSupport.befriend;
import static com.renvovan.rainbowchat.AppTestSupport.findText;
import static com.renvovan.rainbowchat.AppTestSupport.follow;
import static com.renvovan.rainbowchat.AppTestSupport.idle;
import static com.renvovan.rainbowchat.AppTestSupport.launchAndLogin;
import static com.renvovan.rainbowchat.AppTestSupport.clickItem;
import static com.renvovan.rainbowchat.AppTestSupport.tab;
import static com.renvovan.rainbowchat.AppTestSupport.register;
import static com.renvovan.rainbowchat.AppTestSupport.releaseIm;
import static com.renvovan.rainbowchat.AppTestSupport.returnResult;
import static com.renvovan.rainbowchat.AppTestSupport.shownDialog;
import static com.renvovan.rainbowchat.AppTestSupport.texts;
import static com.renvovan.rainbowchat.AppTestSupport.toastText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.gson.Gson;
import com.renvovan.rainbowchat.AppTestSupport.ImPeer;
import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.cache.GroupsProvider;
import com.renvovan.rainbowchat.http.logic.dto.GroupEntity;
import com.renvovan.rainbowchat.im.dto.MsgBody4Group;
import com.renvovan.rainbowchat.logic.alarm.AlarmsFragment;
import com.renvovan.rainbowchat.logic.chat_group.GroupChattingActivity;
import com.renvovan.rainbowchat.logic.main.MainActivity;
import com.renvovan.rainbowchat.logic.qrcode.QRCodeScanActivity;
import com.renvovan.rainbowchat.logic.qrcode.utils.QRCodeScheme;
import com.renvovan.rainbowchat.network.http.HttpRestHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Groups and group chat from the launcher: create a group, chat in it both ways, rename, nickname and
 * notice, invite, remove, transfer, quit, dismiss, the world channel and joining by a QR card, with the
 * other members as devices on the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupJobsTest {
    /**
     * Every ImPeer made by online is kept here for tearDown; a device made any other way won't be
     * closed after the test.
     */
    private final List<ImPeer> peers = new ArrayList<>();

    @After
    public void tearDown() {
        for (ImPeer p : peers) {
            p.close();
        }
        // The devices are closed first, then the app's IM client is released, so the next test
        // starts with no client left over.
        releaseIm();
    }

    @Test
    public void aGroupCreatedFromTheGroupsTabInvitesItsMembers() throws Exception {
        // register returns one String[] per account. In these tests index 0 is what packets carry
        // as the sender (getF) and groups as owner uid, and index 3 is the name that rows and
        // notices show.
        String[] me = register("own");
        String[] bob = register("bob");
        String[] cat = register("cat");
        befriend(me, bob);
        befriend(me, cat);
        // Both invitees get devices so that the invitations sent when the group is made can be
        // polled from them.
        ImPeer bobDevice = online(bob);
        ImPeer catDevice = online(cat);
        MainActivity main = launchAndLogin(me);
        // The picker offers friends from the roster, so the test waits until both befriended users
        // are in the friends provider; clickRow needs their rows.
        await("the roster", () -> MyApplication.getInstance2().getIMClientManager().getFriendsListProvider().size() == 2, 10);

        main.findViewById(R.id.main_activity_tab_groups).performClick();
        idle();
        // On the Groups tab the title bar's right button starts making a group by opening the
        // member picker.
        main.getCustomeTitleBar().getRightGeneralButton().performClick();
        GroupMemberActivity pick = follow(GroupMemberActivity.class, 5);
        clickRow(pick, bob[3]);
        clickRow(pick, cat[3]);
        // The picker's right button confirms the two ticked friends, and the flow ends in the new
        // group's chat.
        pick.getCustomeTitleBar().getRightGeneralButton().performClick();
        GroupChattingActivity chat = follow(GroupChattingActivity.class, 10);

        // Each invitee receives a type 46 packet whose data field is itself JSON text, hence the
        // second parse. Both must name the same g_id, and the inviter's name, me[3], is under
        // initveBeNickName.
        JSONObject invited = JSON.parseObject(bobDevice.pollData(46, 10).getString("data"));
        assertEquals(me[3], invited.getString("initveBeNickName"));
        assertEquals(invited.getString("g_id"), JSON.parseObject(catDevice.pollData(46, 10).getString("data")).getString("g_id"));
        assertEquals(invited.getString("g_name"), title(chat));
        // The chat shows its own notice of the invitation, naming the first picked friend and the
        // count 2 for both invitees.
        awaitListRow(decor(chat), "你邀请\"" + bob[3] + " 等\" 2人加入了群聊");
    }

    @Test
    public void anInvitedMemberChatsInTheGroupBothWays() throws Exception {
        String[] me = register("mem");
        String[] bob = register("bob");
        String[] cat = register("cat");
        ImPeer bobDevice = online(bob);
        ImPeer catDevice = online(cat);
        MainActivity main = launchAndLogin(me);

        // bob owns this group, so me is only a member and learns of the group through bob's
        // invitation rather than by its own action.
        GroupEntity g = createGroup(bob, me, cat);
        View messages = tab(main, AlarmsFragment.class);
        View row = awaitRow(messages, g.getG_name());
        // The Messages tab row for the new group shows bob's invitation as its last text, with an
        // unread badge of 1.
        assertTrue(String.join(" ", texts(row)).contains("\"" + bob[3] + "\"邀请您加入了群聊"));
        assertTrue(texts(row).contains("1"));
        row.performClick();
        GroupChattingActivity chat = follow(GroupChattingActivity.class, 5);
        // Opening the chat must clear the badge. The row is fetched again on each check instead of
        // reusing row.
        await("the unread count reset", () -> !texts(awaitRow(messages, g.getG_name())).contains("1"), 5);

        send(chat, "hello group");
        // One send reaches every other member: both bob and cat receive a type 45 packet with the
        // text, and getF is me's id.
        MsgBody4Group out = body(bobDevice.pollData(45, 10));
        assertEquals("hello group", out.getM());
        assertEquals(me[0], out.getF());
        assertEquals("hello group", body(catDevice.pollData(45, 10)).getM());

        // A message sent from bob's device must appear in me's open chat, with bob's name on its
        // row.
        sendToGroup(bobDevice, bob, g.getG_id(), "hi from bob");
        View bobsRow = awaitListRow(decor(chat), "hi from bob");
        assertTrue(texts(bobsRow).contains(bob[3]));
    }

    @Test
    public void theOwnerRenamesTheGroupSetsANicknameAndANotice() throws Exception {
        String[] me = register("ren");
        String[] bob = register("bob");
        String[] cat = register("cat");
        ImPeer bobDevice = online(bob);
        online(cat);
        GroupEntity g = createGroup(me, bob, cat);
        // openGroupInfo goes from the Groups tab to the chat and then to the more button, so the
        // dialogs below open on this live info screen.
        GroupInfoActivity info = openGroupInfo(launchAndLogin(me), g);

        // A name of spaces alone is refused before anything is sent, so the first rename told is Tea club.
        info.findViewById(R.id.groupchat_groupinfo_groupNameBtn).performClick();
        // fillDialog fills whatever dialog is showing, so the button click just before it must
        // have opened the matching edit dialog.
        fillDialog(R.id.groupchat_groupinfo_edit_gnameView, "   ", info.getString(R.string.general_save));
        assertEquals("群名称不能为空!", toastText());
        info.findViewById(R.id.groupchat_groupinfo_groupNameBtn).performClick();
        fillDialog(R.id.groupchat_groupinfo_edit_gnameView, "Tea club", info.getString(R.string.general_save));
        // Only the second rename reaches bob, as a type 51 packet with the new name in
        // nnewGroupName. Had the blank name been sent, this first poll would have seen it instead.
        assertEquals("Tea club", JSON.parseObject(bobDevice.pollData(51, 10).getString("data")).getString("nnewGroupName"));
        await("the new name", () -> "Tea club".equals(text(info, R.id.groupchat_groupinfo_groupName_text)), 5);

        info.findViewById(R.id.groupchat_groupinfo_nickNameInGroupBtn).performClick();
        fillDialog(R.id.groupchat_groupinfo_edit_nickname_in_groupView, "Boss", info.getString(R.string.general_save));
        // The nickname is checked on screen here, and later as the notice's nickName and in the
        // server's copy of the group.
        await("the nickname", () -> "Boss".equals(text(info, R.id.groupchat_groupinfo_nickNameInGroup_text)), 5);

        // The server has no notice yet (null): the first one is saved and told to the members.
        info.findViewById(R.id.groupchat_groupinfo_notice_LL).performClick();
        fillDialog(R.id.groupchat_groupinfo_edit_noticeView, "Meet at eight", info.getString(R.string.general_save));
        // After the notice is saved, the app asks whether to tell the members. The test waits
        // until the shown dialog is that question, found by its 通知 button, rather than the edit
        // dialog just used.
        await("the notify question", () -> shownDialog() != null && findText(decor(shownDialog()), "通知") != null, 5);
        findText(decor(shownDialog()), "通知").performClick();
        MsgBody4Group notice = body(bobDevice.pollData(45, 10));
        // The notice goes out as an ordinary type 45 chat message, prefixed with @所有人 and 【群公告】,
        // and its nickName is the nickname set just before, Boss.
        assertEquals("@所有人\n【群公告】Meet at eight", notice.getM());
        assertEquals("Boss", notice.getNickName());
        // Telling the members also closes the info screen.
        await("the info screen closed", info::isFinishing, 5);
        // The server is asked for the group directly, as me, to show that the notice and the
        // nickname were stored and not only displayed.
        GroupEntity onServer = HttpRestHelper.parseGetGroupInfoFromServer((String) HttpRestHelper.submitGetGroupInfoToServer(g.getG_id(), me[0]).getReturnValue());
        assertEquals("Meet at eight", onServer.getG_notice());
        assertEquals("Boss", onServer.getNickname_ingroup());
    }

    @Test
    public void theOwnerInvitesAFriendAndRemovesAMember() throws Exception {
        String[] me = register("inv");
        String[] bob = register("bob");
        String[] cat = register("cat");
        // Only cat is befriended, because the invite picker offers friends; bob is put in the
        // group over REST without being a friend.
        befriend(me, cat);
        ImPeer bobDevice = online(bob);
        ImPeer catDevice = online(cat);
        GroupEntity g = createGroup(me, bob);
        GroupInfoActivity info = openGroupInfo(launchAndLogin(me), g);

        info.findViewById(R.id.groupchat_groupinfo_inviteBtn).performClick();
        GroupMemberActivity invite = follow(GroupMemberActivity.class, 5);
        clickRow(invite, cat[3]);
        invite.getCustomeTitleBar().getRightGeneralButton().performClick();
        await("the invite done", invite::isFinishing, 10);
        // cat, newly invited, gets the same type 46 invitation as on creation. bob, already a
        // member, gets a type 50 message that names cat.
        assertEquals(me[3], JSON.parseObject(catDevice.pollData(46, 10).getString("data")).getString("initveBeNickName"));
        assertTrue(body(bobDevice.pollData(50, 10)).getM().contains(cat[3]));
        // returnResult hands the picker's result back to the info screen, which then refreshes its
        // member count.
        returnResult(invite, info);
        // The two members from createGroup plus cat make 3.
        assertEquals("3人", text(info, R.id.groupchat_groupinfo_members_count));

        info.findViewById(R.id.groupchat_groupinfo_membersBtn).performClick();
        GroupMemberActivity members = follow(GroupMemberActivity.class, 5);
        clickRow(members, cat[3]);
        // When opened from the members button, the picker's right button removes the ticked member
        // once OK is pressed in the confirm dialog.
        members.getCustomeTitleBar().getRightGeneralButton().performClick();
        findText(decor(shownDialog()), info.getString(R.string.general_ok)).performClick();
        await("the removal done", members::isFinishing, 10);
        // The removed member and the remaining one are told by different packet types, 49 and 47,
        // each with its own text.
        assertEquals("你已被群主移出了群聊", body(catDevice.pollData(49, 10)).getM());
        assertEquals("\"" + cat[3] + "\"被移出了群聊", body(bobDevice.pollData(47, 10)).getM());
        returnResult(members, info);
        // 3 members less cat leave 2.
        assertEquals("2人", text(info, R.id.groupchat_groupinfo_members_count));
    }

    @Test
    public void theOwnerTransfersTheGroup() throws Exception {
        String[] me = register("tra");
        String[] bob = register("bob");
        ImPeer bobDevice = online(bob);
        GroupEntity g = createGroup(me, bob);
        GroupInfoActivity info = openGroupInfo(launchAndLogin(me), g);

        info.findViewById(R.id.groupchat_groupinfo_invite_transferBtn).performClick();
        GroupMemberActivity pick = follow(GroupMemberActivity.class, 5);
        clickRow(pick, bob[3]);
        // Transfer has no confirm step in the title bar: ticking bob opens the confirm dialog
        // directly.
        findText(decor(shownDialog()), info.getString(R.string.general_ok)).performClick();
        await("the transfer done", pick::isFinishing, 10);
        // bob hears of the hand-over as a type 45 message that mentions 新群主.
        assertTrue(body(bobDevice.pollData(45, 10)).getM().contains("新群主"));
        returnResult(pick, info);

        // With ownership gone, the info screen swaps the owner buttons for the member buttons, and
        // the cached group now names bob's id as owner.
        assertEquals(View.GONE, info.findViewById(R.id.groupchat_groupinfo_ownerBtns_ll).getVisibility());
        assertEquals(View.VISIBLE, info.findViewById(R.id.groupchat_groupinfo_memberBtns_ll).getVisibility());
        assertEquals(bob[0], gp().getGroupInfoByGid(g.getG_id()).getG_owner_user_uid());
    }

    @Test
    public void aMemberQuitsAndTheGroupChatCloses() throws Exception {
        String[] me = register("qui");
        String[] bob = register("bob");
        String[] cat = register("cat");
        ImPeer bobDevice = online(bob);
        ImPeer catDevice = online(cat);
        GroupEntity g = createGroup(bob, me, cat);
        MainActivity main = launchAndLogin(me);
        // The info screen is opened from a chat that stays open, so that its result can be handed
        // back to the chat at the end.
        GroupChattingActivity chat = openGroupChat(main, g);
        GroupInfoActivity info = openGroupInfo(chat);

        info.findViewById(R.id.groupchat_groupinfo_invite_exitGroupBtn).performClick();
        findText(decor(shownDialog()), info.getString(R.string.general_ok)).performClick();
        await("the quit done", info::isFinishing, 10);
        // Both remaining members receive a type 47 packet, and bob's names me as the one who left.
        assertEquals("\"" + me[3] + "\"退出了群聊", body(bobDevice.pollData(47, 10)).getM());
        assertNotNull(catDevice.pollData(47, 10));
        // Quitting removes the group from the local cache.
        assertNull(gp().getGroupInfoByGid(g.getG_id()));

        returnResult(info, chat);
        // The chat is only checked for closing after the info screen's result has been handed to
        // it.
        assertTrue(chat.isFinishing());
    }

    @Test
    public void theOwnerDismissesTheGroupAndTheGroupChatCloses() throws Exception {
        String[] me = register("dis");
        String[] bob = register("bob");
        String[] cat = register("cat");
        ImPeer bobDevice = online(bob);
        ImPeer catDevice = online(cat);
        GroupEntity g = createGroup(me, bob, cat);
        GroupChattingActivity chat = openGroupChat(launchAndLogin(me), g);
        GroupInfoActivity info = openGroupInfo(chat);

        info.findViewById(R.id.groupchat_groupinfo_invite_dismissBtn).performClick();
        findText(decor(shownDialog()), info.getString(R.string.general_ok)).performClick();
        await("the dismissal done", info::isFinishing, 10);
        // Dismissal reaches every member as type 48 and also drops the group from the cache.
        assertEquals("本群已被群主解散", body(bobDevice.pollData(48, 10)).getM());
        assertNotNull(catDevice.pollData(48, 10));
        assertNull(gp().getGroupInfoByGid(g.getG_id()));

        returnResult(info, chat);
        assertTrue(chat.isFinishing());
    }

    @Test
    public void theWorldChannelReachesEveryOnlineUser() throws Exception {
        String[] me = register("wor");
        String[] bob = register("bob");
        String[] cat = register("cat");
        ImPeer bobDevice = online(bob);
        ImPeer catDevice = online(cat);
        MainActivity main = launchAndLogin(me);

        // The world channel opens from a layout on the launcher's messages page, not from the
        // Groups tab.
        main.findViewById(R.id.main_alarms_bbs_layout).performClick();
        GroupChattingActivity chat = follow(GroupChattingActivity.class, 5);
        // The more button is hidden for this channel, so it has no info screen to open.
        assertEquals(View.GONE, chat.findViewById(R.id.groupchat_chatting_list_view_seeMoreBtn).getVisibility());

        send(chat, "hello world");
        MsgBody4Group toBob = body(bobDevice.pollData(45, 10));
        // The world channel uses the group id "-1": sent messages carry it as getT, and
        // sendToGroup below passes it as gid.
        assertEquals("-1", toBob.getT());
        assertEquals("hello world", toBob.getM());
        assertEquals("hello world", body(catDevice.pollData(45, 10)).getM());

        sendToGroup(catDevice, cat, "-1", "hi world");
        // cat shares no group with me, yet its world message shows in me's chat with cat's name.
        assertTrue(texts(awaitListRow(decor(chat), "hi world")).contains(cat[3]));
    }

    @Test
    public void aUserJoinsAGroupFromItsQrCard() throws Exception {
        String[] me = register("joi");
        String[] bob = register("bob");
        String[] cat = register("cat");
        ImPeer bobDevice = online(bob);
        ImPeer catDevice = online(cat);
        GroupEntity g = createGroup(bob, cat);
        MainActivity main = launchAndLogin(me);

        // Giving the scan handler a join code built for g and shared by bob opens the join screen
        // without a camera.
        QRCodeScanActivity.processQRCodeScanResult(main, QRCodeScheme.constructJoinGroupCodeStr(g.getG_id(), bob[0]));
        JoinGroupActivity join = follow(JoinGroupActivity.class, 5);
        // The group's name fills in after the screen opens, hence the wait.
        await("the group shown", () -> g.getG_name().equals(text(join, R.id.groupchat_join_group_nameView)), 10);
        // The button shows the text for a user who isn't yet in the group, and pressing it joins
        // the group and opens the chat.
        assertEquals(join.getString(R.string.join_group_activity_btn_text2), text(join, R.id.groupchat_join_group_okBtn));
        join.findViewById(R.id.groupchat_join_group_okBtn).performClick();
        GroupChattingActivity chat = follow(GroupChattingActivity.class, 10);

        // The joiner sees a notice naming bob as the sharer and the new total of 3: bob, cat and
        // me.
        awaitListRow(decor(chat), "你通过扫描\"" + bob[3] + "\"分享的二维码加入群聊，当前群聊参与者共3人。");
        // Both existing members get a type 50 notice of the join, and cat's names the joiner.
        assertTrue(body(bobDevice.pollData(50, 10)).getM().contains("通过扫描"));
        assertTrue(body(catDevice.pollData(50, 10)).getM().contains(me[3]));
        send(chat, "hello all");
        assertEquals("hello all", body(catDevice.pollData(45, 10)).getM());
    }

    @Test
    public void theOwnerRevokesAMembersMessage() throws Exception {
        String[] me = register("rev");
        String[] bob = register("bob");
        ImPeer bobDevice = online(bob);
        GroupEntity g = createGroup(me, bob);
        GroupChattingActivity chat = openGroupChat(launchAndLogin(me), g);

        // The parent fingerprint is kept because the revoke must refer back to it.
        String parentFp = sendToGroup(bobDevice, bob, g.getG_id(), "oops");
        View row = awaitListRow(decor(chat), "oops");
        ListView list = chat.findViewById(R.id.groupchat_chatting_list_view_listView);
        // What the list does on a long press of the row.
        list.getOnItemLongClickListener().onItemLongClick(list, row, list.getPositionForView(row), 0);
        idle();
        // The row's menu is a PopupWindow, which the Robolectric shadow of the application returns
        // as its latest popup.
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        findText(menu.getContentView(), "撤回消息").performClick();
        MsgBody4Group revoke = body(bobDevice.pollData(45, 10));
        // The revoke reaches bob as a type 45 packet whose body has type 91 and whose text
        // contains the fingerprint of bob's message.
        assertEquals(91, revoke.getTy());
        assertTrue(revoke.getM().contains(parentFp));
    }

    @Test
    public void floodingTheGroupGetsTheSenderBannedForAWhile() throws Exception {
        String[] me = register("flo");
        String[] bob = register("bob");
        ImPeer bobDevice = online(bob);
        GroupEntity g = createGroup(me, bob);
        GroupChattingActivity chat = openGroupChat(launchAndLogin(me), g);

        // The test expects the first three quick sends to go through in full, each polled before
        // the next.
        for (int i = 1; i <= 3; i++) {
            send(chat, "m" + i);
            assertEquals("m" + i, body(bobDevice.pollData(45, 10)).getM());
        }
        // After those three, the chat shows its ban hint.
        await("the ban shown", () -> chat.findViewById(R.id.groupchat_chatting_list_view_prohibitHintView).getVisibility() == View.VISIBLE, 5);
        ((EditText) chat.findViewById(R.id.groupchat_chatting_list_view_msgEdit)).setText("m4");
        chat.findViewById(R.id.groupchat_chatting_list_view_sendBtn).performClick();
        // The fourth send delivers nothing within the shorter wait. This uses a direct click
        // rather than send, because send waits for the box to clear; the box still holding m4
        // shows that the app refused it.
        assertNull(bobDevice.pollData(45, 2));
        assertEquals("m4", text(chat, R.id.groupchat_chatting_list_view_msgEdit));
    }

    // ------------------------------------------------------------------ helpers

    private ImPeer online(String[] user) throws InterruptedException {
        // Registering the device in peers is what lets tearDown close it.
        ImPeer p = new ImPeer(user);
        peers.add(p);
        return p;
    }

    /**
     * This reads the app's group cache, the same one that the screens update, so the tests can
     * check what quitting, dismissing and transfer leave behind.
     */
    private static GroupsProvider gp() {
        return MyApplication.getInstance2().getIMClientManager().getGroupsProvider();
    }

    /** The owner makes a group of the others over REST. */
    private static GroupEntity createGroup(String[] owner, String[]... others) {
        // Each row has the list shape that submitCreateGroupToServer takes: null, then the user's
        // id and name.
        ArrayList<ArrayList> rows = new ArrayList<>();
        for (String[] u : others) {
            rows.add(new ArrayList<>(Arrays.asList(null, u[0], u[3])));
        }
        // The server's reply string is parsed into the GroupEntity whose id and name the tests
        // use.
        return HttpRestHelper.parseCreateGroupFromServer((String) HttpRestHelper.submitCreateGroupToServer(owner[0], owner[3], rows).getReturnValue());
    }

    /** Opens the group's chat from the Groups tab. */
    private static GroupChattingActivity openGroupChat(MainActivity main, GroupEntity g) {
        main.findViewById(R.id.main_activity_tab_groups).performClick();
        idle();
        // awaitRow waits for the group's row in the Groups fragment, since the list may not be
        // filled yet when the tab shows.
        awaitRow(tab(main, GroupsFragment.class), g.getG_name()).performClick();
        return follow(GroupChattingActivity.class, 5);
    }

    private static GroupInfoActivity openGroupInfo(MainActivity main, GroupEntity g) {
        // The path goes through the chat, so the chat stays open under the info screen.
        return openGroupInfo(openGroupChat(main, g));
    }

    /** The chat's "more" button asks the server for the group and opens its info. */
    private static GroupInfoActivity openGroupInfo(GroupChattingActivity chat) {
        chat.findViewById(R.id.groupchat_chatting_list_view_seeMoreBtn).performClick();
        // The longer wait covers the server round trip made before the info screen opens.
        return follow(GroupInfoActivity.class, 10);
    }

    private static void send(GroupChattingActivity chat, String text) {
        ((EditText) chat.findViewById(R.id.groupchat_chatting_list_view_msgEdit)).setText(text);
        chat.findViewById(R.id.groupchat_chatting_list_view_sendBtn).performClick();
        // A cleared box marks a send that the app accepted. A refused send never clears it, so
        // this helper would time out in the flood test.
        await("the input cleared", () -> text(chat, R.id.groupchat_chatting_list_view_msgEdit).isEmpty(), 10);
    }

    /** A member's device sends a text to the group; returns the message's parent fingerprint. */
    private static String sendToGroup(ImPeer device, String[] user, String gid, String text) {
        // Each call uses a new random fingerprint and returns it, for tests that later refer to
        // the message.
        String parentFp = UUID.randomUUID().toString();
        // The body is built by the app's own constructGroupChatMsgBody and serialised with Gson,
        // the same library that body uses to read packets back.
        device.sendData("0", 44, new Gson().toJson(MsgBody4Group.constructGroupChatMsgBody(0, user[0], user[3], gid, text, parentFp)));
        return parentFp;
    }

    private static MsgBody4Group body(JSONObject packet) {
        // A null packet means nothing arrived in time; asserting here gives a clear message
        // instead of a NullPointerException in the parse.
        assertNotNull("no packet", packet);
        return new Gson().fromJson(packet.getString("data"), MsgBody4Group.class);
    }

    /** Ticks the row that shows this text in the member list. */
    private static void clickRow(GroupMemberActivity screen, String text) {
        // The row is awaited before the click, since the member list may still be loading.
        awaitListRow(decor(screen), text);
        clickItem(decor(screen), text);
    }

    /** Types into the edit box of the dialog shown and presses its button. */
    private static void fillDialog(int editId, String text, String button) {
        // Only the dialog most recently shown is filled.
        Dialog d = shownDialog();
        ((EditText) d.findViewById(editId)).setText(text);
        findText(decor(d), button).performClick();
        // idle lets the save's toast or follow-up dialog appear before the caller checks for it.
        idle();
    }

    private static String title(GroupChattingActivity chat) {
        // The chat's title view holds the group name, which the creation test compares with the
        // invited g_name.
        return text(chat, R.id.groupchat_chatting_list_view_groupNameView);
    }

    private static String text(Activity a, int id) {
        // Every id passed here must be a TextView or a subclass such as EditText, or the cast
        // fails.
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static View decor(Activity a) {
        // Searching the window's decor view covers the whole screen, including the title bar, for
        // findText and the list lookups.
        return a.getWindow().getDecorView();
    }

    private static View decor(Dialog d) {
        // Dialogs have their own window, so their views aren't found from the activity's decor
        // view.
        return d.getWindow().getDecorView();
    }
}
