/*
 * Drives the logged-in portal screen through each bottom tab: messages, friends, groups, Me and
 * the mall. Other registered users act as separate IM devices created through online(), which
 * records each one in peers so tearDown can close them. Each test follows one shared pattern:
 * register users, befriend them if needed and log into MainActivity; then act as a peer or as the
 * local user and poll the UI with await until the expected view state appears. The register arrays
 * are read by position: index 0 is passed as the user id and index 3 is shown as the display name.
 */
package com.renvovan.rainbowchat.logic.main;

import static com.renvovan.rainbowchat.AppTestSupport.await;
import static com.renvovan.rainbowchat.AppTestSupport.awaitRow;
import static com.renvovan.rainbowchat.AppTestSupport.befriend;
import static com.renvovan.rainbowchat.AppTestSupport.findText;
import static com.renvovan.rainbowchat.AppTestSupport.follow;
import static com.renvovan.rainbowchat.AppTestSupport.idle;
import static com.renvovan.rainbowchat.AppTestSupport.loginToPortal;
import static com.renvovan.rainbowchat.AppTestSupport.register;
import static com.renvovan.rainbowchat.AppTestSupport.releaseIm;
import static com.renvovan.rainbowchat.AppTestSupport.rowWith;
import static com.renvovan.rainbowchat.AppTestSupport.rows;
import static com.renvovan.rainbowchat.AppTestSupport.start;
import static com.renvovan.rainbowchat.AppTestSupport.tab;
import static com.renvovan.rainbowchat.AppTestSupport.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONObject;
import com.eva.framework.dto.DataFromServer;
import com.renvovan.mall.MallGlobal;
import com.renvovan.mall.logic.shop.OrderManageActivity;
import com.renvovan.mall.logic.shop.ShopCarActivity;
import com.renvovan.rainbowchat.AppTestSupport.ImPeer;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.logic.alarm.AlarmsFragment;
import com.renvovan.rainbowchat.logic.chat_friend.FriendChattingActivity;
import com.renvovan.rainbowchat.logic.chat_group.GroupChattingActivity;
import com.renvovan.rainbowchat.logic.chat_guest.TempChattingActivity;
import com.renvovan.rainbowchat.logic.contact.FriendListFragment;
import com.renvovan.rainbowchat.logic.more.MyFragment;
import com.renvovan.rainbowchat.logic.sns_friend.FindFriendFormActivity;
import com.renvovan.rainbowchat.logic.sns_friend.FriendInfoActivity;
import com.renvovan.rainbowchat.logic.sns_friend.FriendsReqListActivity;
import com.renvovan.rainbowchat.logic.sns_group.GroupMemberActivity;
import com.renvovan.rainbowchat.logic.sns_group.GroupsActivity;
import com.renvovan.rainbowchat.logic.sns_group.GroupsFragment;
import com.renvovan.rainbowchat.network.http.HttpRestHelper;
import com.renvovan.rainbowchat.utils.IntentFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The portal's tabs from the launcher: messages (unread, read, pin, delete), friends (presence,
 * requests), groups, the message tone on the Me tab and the mall entries, with the other users
 * as devices on the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class PortalTabsTest {
    /**
     * Every peer opened during a test, kept so tearDown can close them all whether the test passed
     * or failed.
     */
    private final List<ImPeer> peers = new ArrayList<>();

    /**
     * Closes the peer devices first, then releases the local IM client, so that no connection or
     * listener lives on into the next test.
     */
    @After
    public void tearDown() {
        for (ImPeer p : peers) {
            p.close();
        }
        releaseIm();
    }

    /**
     * A received chat message is expected to mark its row and the messages tab with an unread
     * count of 1, and opening the chat clears both.
     */
    @Test
    public void aFriendsMessageShowsUnreadOnItsRowAndTabUntilRead() throws Exception {
        String[] me = register("msg");
        String[] bob = register("bob");
        befriend(me, bob);
        MainActivity main = loginToPortal(me);

        online(bob).sendChatText(me[0], "hello there");
        View list = tab(main, AlarmsFragment.class);
        View row = awaitRow(list, "hello there");
        // The row must show both the sender's display name (index 3) and the unread count 1 among
        // its texts.
        assertTrue(texts(row).containsAll(Arrays.asList(bob[3], "1")));
        assertFalse(((TextView) row.findViewById(R.id.main_alarms_list_item_dateView)).getText().toString().isEmpty());
        View badge = main.findViewById(R.id.main_activity_tab_alarms_badge);
        await("the tab badge", () -> texts(badge).contains("1"), 5);

        // Clicking the row opens the friend chat; finishing that chat returns to the portal, where
        // the row and the badge are then polled for the cleared count.
        row.performClick();
        FriendChattingActivity chat = follow(FriendChattingActivity.class, 5);
        chat.finish();
        await("the row read", () -> !texts(rowWith(list, "hello there")).contains("1"), 5);
        await("the tab badge gone", () -> !texts(badge).contains("1"), 5);
    }

    /**
     * Checks that newer messages sort first, that a pinned conversation moves above them and shows
     * the pin icon, and that deleting one row after confirmation leaves the others in place.
     */
    @Test
    public void aConversationIsPinnedToTheTopAndDeleted() throws Exception {
        String[] me = register("pin");
        String[] ann = register("ann");
        String[] bob = register("bob");
        befriend(me, ann);
        befriend(me, bob);
        MainActivity main = loginToPortal(me);
        View list = tab(main, AlarmsFragment.class);
        online(ann).sendChatText(me[0], "from ann");
        awaitRow(list, "from ann");
        // A short pause so the second message carries a later time than the first; the next
        // assertion expects the newest conversation in the first row.
        Thread.sleep(5);
        online(bob).sendChatText(me[0], "from bob");
        awaitRow(list, "from bob");
        assertTrue(texts(rows(list).get(0)).contains("from bob"));

        // The menu item is matched by its literal label, because this entry is looked up by text
        // and not through a string resource.
        pickFromMenu(rowWith(list, "from ann"), "置顶聊天");
        await("ann on top", () -> texts(rows(list).get(0)).contains("from ann"), 5);
        assertEquals(View.VISIBLE, rows(list).get(0).findViewById(R.id.main_alarms_list_item_alwayTopIconView).getVisibility());

        pickFromMenu(rowWith(list, "from ann"), main.getString(R.string.general_delete));
        // Deleting asks for confirmation first; the latest shown dialog is the confirm box, and
        // its OK button performs the delete.
        Dialog confirm = ShadowDialog.getLatestDialog();
        findText(confirm.getWindow().getDecorView(), main.getString(R.string.general_ok)).performClick();
        await("ann's row gone", () -> rowWith(list, "from ann") == null, 5);
        assertNotNull(rowWith(list, "from bob"));
    }

    /**
     * Two unread messages from two friends give a tab badge of 2; the title bar's left button and
     * a Yes in its dialog must clear both rows and the badge.
     */
    @Test
    public void allReadClearsEveryUnreadCount() throws Exception {
        String[] me = register("all");
        String[] ann = register("ann");
        String[] bob = register("bob");
        befriend(me, ann);
        befriend(me, bob);
        MainActivity main = loginToPortal(me);
        View list = tab(main, AlarmsFragment.class);
        online(ann).sendChatText(me[0], "from ann");
        online(bob).sendChatText(me[0], "from bob");
        awaitRow(list, "from ann");
        awaitRow(list, "from bob");
        View badge = main.findViewById(R.id.main_activity_tab_alarms_badge);
        await("the tab badge", () -> texts(badge).contains("2"), 5);

        main.getCustomeTitleBar().getLeftBackButton().performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        findText(confirm.getWindow().getDecorView(), main.getString(R.string.general_yes)).performClick();
        // A single condition for all three views, because a partial clear should keep the poll
        // waiting and fail only at the 5 s timeout.
        await("the counts cleared", () -> !texts(rowWith(list, "from ann")).contains("1")
                && !texts(rowWith(list, "from bob")).contains("1") && !texts(badge).contains("2"), 5);
    }

    /**
     * A sender who is not a friend shows up with the guest marker on its row, and clicking the row
     * opens the temporary chat addressed to that sender.
     */
    @Test
    public void aStrangersMessageOpensTheStrangerChat() throws Exception {
        String[] me = register("tmp");
        String[] dan = register("dan");
        MainActivity main = loginToPortal(me);

        // The message is built by hand as a JSON body with the short keys used here and is sent as
        // raw data with the given type code; the sender id goes in "f" and the recipient id in
        // "t".
        JSONObject body = new JSONObject();
        body.put("cy", 1);
        body.put("f", dan[0]);
        body.put("nickName", dan[3]);
        body.put("t", me[0]);
        body.put("ty", 0);
        body.put("m", "hi stranger");
        online(dan).sendData("0", 42, body.toJSONString());
        View row = awaitRow(tab(main, AlarmsFragment.class), "hi stranger");
        assertTrue(texts(row).containsAll(Arrays.asList(dan[3], main.getString(R.string.main_alarms_list_view_item_title_flag_guest))));

        row.performClick();
        TempChattingActivity chat = follow(TempChattingActivity.class, 5);
        // The first element that the intent parser returns is the peer's user id.
        assertEquals(dan[0], IntentFactory.parseTempChatIntent(chat.getIntent()).get(0));
    }

    /**
     * Checks that the messages tab reports no network failure, that the title bar's more-menu
     * opens add-friend and create-group, and that the header entry opens the group chat with id
     * "-1".
     */
    @Test
    public void theMessagesTabEntriesOpenTheirScreens() throws Exception {
        MainActivity main = loginToPortal(register("ent"));
        View list = tab(main, AlarmsFragment.class);
        assertEquals(View.GONE, list.findViewById(R.id.main_alarms_list_netFaildRL).getVisibility());

        // The more-menu is a popup window, so each item is found in the latest popup by its
        // resource string, and the menu is reopened before the second item.
        main.getCustomeTitleBar().getRightGeneralButton().performClick();
        findText(latestMenu(), main.getString(R.string.main_alarms_more_menuitem_add_friend)).performClick();
        follow(FindFriendFormActivity.class, 5);
        main.getCustomeTitleBar().getRightGeneralButton().performClick();
        findText(latestMenu(), main.getString(R.string.main_alarms_more_menuitem_create_group)).performClick();
        follow(GroupMemberActivity.class, 5);

        list.findViewById(R.id.main_alarms_bbs_layout).performClick();
        GroupChattingActivity world = follow(GroupChattingActivity.class, 5);
        assertEquals("-1", IntentFactory.parseGroupChatIntent(world.getIntent()).get(0));
    }

    /**
     * One friend has a live device and one has none, so their rows must show the online and the
     * offline flag; closing the live device must flip its row to offline.
     */
    @Test
    public void theFriendsTabShowsWhoIsOnline() throws Exception {
        String[] me = register("fr");
        String[] bob = register("bob");
        String[] cat = register("cat");
        befriend(me, bob);
        befriend(me, cat);
        ImPeer bobDevice = online(bob);
        MainActivity main = loginToPortal(me);

        main.findViewById(R.id.main_activity_tab_friends).performClick();
        View list = tab(main, FriendListFragment.class);
        View bobRow = awaitRow(list, bob[3]);
        assertTrue(shows(bobRow, R.id.contact_item_friend_statusOnlineFlagView));
        assertTrue(shows(rowWith(list, cat[3]), R.id.contact_item_friend_statusOfflineFlagView));
        // The RecyclerView binds only rows that are laid out, so the list is scrolled to its last
        // item before looking for the footer label, which sits after all the friends.
        RecyclerView rv = (RecyclerView) bobRow.getParent();
        rv.scrollToPosition(rv.getAdapter().getItemCount() - 1);
        awaitRow(list, "2个好友");

        // Disconnecting the device is what makes the server report the presence change, which can
        // take longer than the other polls, hence the 10 s timeout.
        bobDevice.close();
        await("bob offline", () -> shows(rowWith(list, bob[3]), R.id.contact_item_friend_statusOfflineFlagView), 10);

        rowWith(list, bob[3]).performClick();
        follow(FriendInfoActivity.class, 10);
    }

    /**
     * A friend request sent as raw data with its own type code must raise the friends tab badge
     * and the count on the first list row, and that row must open the requests screen.
     */
    @Test
    public void aFriendRequestIsCountedOnTheFriendsTab() throws Exception {
        String[] me = register("rq");
        String[] dan = register("dan");
        MainActivity main = loginToPortal(me);

        JSONObject req = new JSONObject();
        req.put("localUserUid", dan[0]);
        req.put("friendUserUid", me[0]);
        req.put("desc", "hi");
        online(dan).sendData("0", 5, req.toJSONString());

        View badge = main.findViewById(R.id.main_activity_tab_friends_badge);
        await("the tab badge", () -> texts(badge).contains("1"), 10);
        main.findViewById(R.id.main_activity_tab_friends).performClick();
        View list = tab(main, FriendListFragment.class);
        // The first row of the friend list is the requests entry, ahead of any friend rows.
        await("the request count", () -> texts(rows(list).get(0)).contains("1"), 5);
        rows(list).get(0).performClick();
        follow(FriendsReqListActivity.class, 5);
    }

    /**
     * A group created on the server by another user, with this user as the only listed member,
     * must appear on the groups tab with its member-count label and also on the screen reached
     * from the friend list's group entry.
     */
    @Test
    public void theGroupsTabListsMyGroup() throws Exception {
        String[] me = register("gr");
        String[] bob = register("bob");
        ArrayList<ArrayList> members = new ArrayList<>();
        // Each member entry is a list of [unused, user id, nickname]; the creator is not in this
        // list, which makes two people in the group together with the creator.
        members.add(new ArrayList<>(Arrays.asList(null, me[0], me[3])));
        DataFromServer dfs = HttpRestHelper.submitCreateGroupToServer(bob[0], bob[3], members);
        String name = HttpRestHelper.parseCreateGroupFromServer((String) dfs.getReturnValue()).getG_name();
        MainActivity main = loginToPortal(me);

        main.findViewById(R.id.main_activity_tab_groups).performClick();
        View row = awaitRow(tab(main, GroupsFragment.class), name);
        assertTrue(texts(row).contains("(2人)"));

        main.findViewById(R.id.main_activity_tab_friends).performClick();
        awaitRow(tab(main, FriendListFragment.class), "群聊").performClick();
        GroupsActivity groups = follow(GroupsActivity.class, 5);
        awaitRow(groups.getWindow().getDecorView(), name);
    }

    /**
     * The switch starts checked; one click unchecks it, and a freshly started MainActivity must
     * read back the unchecked state, which shows the choice was stored rather than held in the
     * view.
     */
    @Test
    public void theMessageToneSwitchIsKept() throws Exception {
        MainActivity main = loginToPortal(register("tone"));

        main.findViewById(R.id.main_activity_tab_more).performClick();
        idle();
        View my = tab(main, MyFragment.class);
        assertTrue(((CheckBox) my.findViewById(R.id.sms_block_info_switch)).isChecked());
        // The switch flips through this button's click handler, not by toggling the CheckBox
        // directly.
        my.findViewById(R.id.main_more_settings_recordLoginNameBtn).performClick();
        assertFalse(((CheckBox) my.findViewById(R.id.sms_block_info_switch)).isChecked());

        MainActivity again = start(MainActivity.class, new Intent());
        assertFalse(((CheckBox) tab(again, MyFragment.class).findViewById(R.id.sms_block_info_switch)).isChecked());
    }

    /**
     * An item put straight into the cart provider must show as a cart count of 1 on the mall tab,
     * and the title bar buttons must open the cart, which lists the item, and the order list.
     */
    @Test
    public void theMallTabOpensTheCartAndTheOrdersAndCountsTheCart() throws Exception {
        MainActivity main = loginToPortal(register("mall"));
        MallGlobal.getMallProviderInstance(main).getRobotimeMall().getShopCarProvider().getGoods().add("tea");

        main.findViewById(R.id.main_activity_tab_mall).performClick();
        idle();
        TextView count = main.findViewById(R.id.common_mall_main_layout_entrance_header_shop_car_countView);
        assertEquals(View.VISIBLE, count.getVisibility());
        assertEquals("1", count.getText().toString());

        main.getCustomeTitleBar().getRightGeneralButton().performClick();
        ShopCarActivity cart = follow(ShopCarActivity.class, 5);
        assertTrue(texts(cart.getWindow().getDecorView()).contains("tea"));
        main.getCustomeTitleBar().getLeftGeneralButton().performClick();
        follow(OrderManageActivity.class, 5);
    }

    /**
     * Opening a peer as the given user; it is recorded before it is returned, so tearDown closes
     * it even when a later step throws.
     */
    private ImPeer online(String[] user) throws InterruptedException {
        ImPeer p = new ImPeer(user);
        peers.add(p);
        return p;
    }

    /**
     * A null row counts as not shown, so polls can call this before the row exists and simply keep
     * waiting.
     */
    private static boolean shows(View row, int id) {
        return row != null && row.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Long-presses the row and picks the item of the menu that pops up. */
    private static void pickFromMenu(View row, String item) {
        // Idling after each click lets the popup appear and the chosen action run before the
        // caller checks the list.
        row.performLongClick();
        idle();
        findText(latestMenu(), item).performClick();
        idle();
    }

    /**
     * Returns the content of the most recently shown popup; idling first makes sure a popup opened
     * by the preceding click is already registered.
     */
    private static View latestMenu() {
        idle();
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        return menu.getContentView();
    }
}
