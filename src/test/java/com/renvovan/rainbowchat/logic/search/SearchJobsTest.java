/*
 * Drives the search screen end to end under Robolectric. Each test registers fresh users, logs one
 * of them in to the portal and opens search from the Messages title bar. It then types keywords
 * through type(), which sets the input text and idles the main looper so the results are drawn.
 * Rows are located by their text with awaitRow or rowWith and clicked, and follow() hands back the
 * activity the click started. Devices made by online() go into the shared peers list, so tearDown
 * closes every one of them and releases the IM connection after each test.
 */
package com.renvovan.rainbowchat.logic.search;

import static com.renvovan.rainbowchat.AppTestSupport.await;
import static com.renvovan.rainbowchat.AppTestSupport.awaitRow;
import static com.renvovan.rainbowchat.AppTestSupport.befriend;
import static com.renvovan.rainbowchat.AppTestSupport.follow;
import static com.renvovan.rainbowchat.AppTestSupport.idle;
import static com.renvovan.rainbowchat.AppTestSupport.loginToPortal;
import static com.renvovan.rainbowchat.AppTestSupport.register;
import static com.renvovan.rainbowchat.AppTestSupport.releaseIm;
import static com.renvovan.rainbowchat.AppTestSupport.rowWith;
import static com.renvovan.rainbowchat.AppTestSupport.rows;
import static com.renvovan.rainbowchat.AppTestSupport.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.eva.android.widget.SearchInputView;
import com.renvovan.rainbowchat.AppTestSupport.ImPeer;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.http.logic.dto.GroupEntity;
import com.renvovan.rainbowchat.logic.chat_friend.FriendChattingActivity;
import com.renvovan.rainbowchat.logic.chat_group.GroupChattingActivity;
import com.renvovan.rainbowchat.logic.main.MainActivity;
import com.renvovan.rainbowchat.network.http.HttpRestHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Search from the Messages tab's search button: friends, groups and chat records, "see more",
 * the search inside one conversation, and the chats the hits open.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchJobsTest {
    /**
     * Devices opened by online() during the current test; tearDown closes them, so a test never
     * closes its own.
     */
    private final List<ImPeer> peers = new ArrayList<>();

    @After
    public void tearDown() {
        for (ImPeer p : peers) {
            p.close();
        }
        // Runs after the peers are closed, so the app's IM connection is the last thing released.
        releaseIm();
    }

    @Test
    public void aFriendAGroupAndASentMessageAreFoundAndOpened() throws Exception {
        String[] me = register("srch");
        String[] kiwi = register("kiwi");
        befriend(me, kiwi);
        ArrayList<ArrayList> members = new ArrayList<>();
        // Kiwi joins as the only other member, given as one inner list of null, uid and name;
        // index 0 of a registered user is the uid and index 3 the name rows show.
        members.add(new ArrayList<>(Arrays.asList(null, kiwi[0], kiwi[3])));
        // Creating the group and then renaming it to a name containing the keyword gives the group
        // section a hit next to the friend.
        GroupEntity g = HttpRestHelper.parseCreateGroupFromServer((String) HttpRestHelper.submitCreateGroupToServer(me[0], me[3], members).getReturnValue());
        assertTrue(HttpRestHelper.submitGroupNameModifiyToServer("kiwi club", g.getG_id(), me[0], me[3]).isSuccess());
        // Kiwi's device must be online before the message is sent, so the message can be polled
        // from it below.
        ImPeer kiwiDevice = online(kiwi);
        SearchMainActivity search = openSearch(loginToPortal(me));

        type(search, "kiwi");
        View root = search.getWindow().getDecorView();
        // Waiting for the group row means the results have been drawn; the friend row is then read
        // with rowWith, without a second wait.
        awaitRow(root, "kiwi club");
        rowWith(root, kiwi[3]).performClick();
        FriendChattingActivity chat = follow(FriendChattingActivity.class, 5);
        ((TextView) chat.findViewById(R.id.chatting_list_view_msgEdit)).setText("kiwi pie");
        chat.findViewById(R.id.chatting_list_view_sendBtn).performClick();
        // Null here means nothing reached kiwi's device within the limit; the "fp" field of what
        // did arrive is checked against the highlight extra later.
        JSONObject sent = kiwiDevice.pollData(3, 10);
        assertNotNull("the message did not arrive", sent);
        // Finishing the chat returns control to the same search screen, whose root view is still
        // used below.
        chat.finish();

        // Clearing and then typing the keyword again runs a new search, which now also finds the
        // message just sent.
        type(search, "");
        type(search, "kiwi");
        awaitRow(root, "kiwi pie").performClick();
        Activity atMessage = follow(FriendChattingActivity.class, 5);
        // Tapping a chat-record hit opens the chat with that message's fingerprint as the
        // highlight extra, so it must equal the "fp" kiwi received.
        assertEquals(sent.getString("fp"), atMessage.getIntent().getStringExtra("__highlight_msg_fp__"));

        // The group row comes from the same search as the message hit, so no wait is needed before
        // clicking it.
        rowWith(root, "kiwi club").performClick();
        follow(GroupChattingActivity.class, 5);
    }

    @Test
    public void anEmptyKeywordShowsNoResults() throws Exception {
        String[] me = register("empty");
        String[] kiwi = register("kiwi");
        befriend(me, kiwi);
        SearchMainActivity search = openSearch(loginToPortal(me));
        View root = search.getWindow().getDecorView();

        type(search, "kiwi");
        // Seeing kiwi's row first proves a result list was shown, so the checks below test the
        // clearing and not a screen that never searched.
        awaitRow(root, kiwi[3]);
        type(search, "");
        idle();
        // An empty keyword hides both the result list and the no-data view and shows only the
        // description area.
        assertEquals(View.GONE, search.findViewById(R.id.search_result_fragment_recyclerView).getVisibility());
        assertEquals(View.GONE, search.findViewById(R.id.search_result_fragment_nodataLL).getVisibility());
        assertEquals(View.VISIBLE, search.findViewById(R.id.search_result_fragment_descLL).getVisibility());
    }

    @Test
    public void seeMoreListsEveryHit() throws Exception {
        String[] me = register("more");
        // Four matching friends, one more than the three rows counted on the main result screen
        // below, so the section must offer "see more".
        for (int i = 0; i < 4; i++) {
            befriend(me, register("plum"));
        }
        SearchMainActivity search = openSearch(loginToPortal(me));

        // key by key: the hits of "p" are on their way when "plum" clears the list, and are dropped
        ((SearchInputView) search.findViewById(R.id.search_input_toolbar_search_input_view)).getEditView().setText("p");
        // A real sleep, since idle() only runs the main looper; it gives the search for "p" time
        // to start before the keyword changes.
        Thread.sleep(500);
        type(search, "plum");
        View more = awaitRow(search.getWindow().getDecorView(), "查看更多好友");
        // A second pause and idle let any late results for "p" land; a count of exactly 3 then
        // shows they were dropped, not added to the "plum" list.
        Thread.sleep(500);
        idle();
        assertEquals(3, count(search, "plumNick"));
        more.performClick();
        SearchFriendsActivity all = follow(SearchFriendsActivity.class, 5);
        await("every friend", () -> count(all, "plumNick") == 4, 10);
        // The full list shows every hit, so it carries no "see more" row of its own.
        assertNull(rowWith(all.getWindow().getDecorView(), "查看更多好友"));
    }

    @Test
    public void aConversationIsSearchedAndOpenedAtTheHit() throws Exception {
        String[] me = register("conv");
        String[] kiwi = register("kiwi");
        befriend(me, kiwi);
        MainActivity main = loginToPortal(me);
        ImPeer kiwiDevice = online(kiwi);
        // sendChatText returns the fingerprint of the sent message, which the opened chat must
        // carry as its highlight extra.
        String first = kiwiDevice.sendChatText(me[0], "kiwi one");
        kiwiDevice.sendChatText(me[0], "kiwi two");
        // Waiting for the second message on the Messages tab ensures both are stored before the
        // search runs.
        awaitRow(main.getWindow().getDecorView(), "kiwi two");
        SearchMainActivity search = openSearch(main);

        type(search, "kiwi");
        // Both messages match, so the conversation appears as one summary row with a count of 2
        // that opens the detail screen.
        awaitRow(search.getWindow().getDecorView(), "2条相关的聊天记录").performClick();
        SearchMsgsDetailActivity detail = follow(SearchMsgsDetailActivity.class, 5);
        View hit = awaitRow(detail.getWindow().getDecorView(), "kiwi one");
        // The detail screen lists every matching message, not only the first.
        assertTrue(texts(detail.getWindow().getDecorView()).contains("kiwi two"));
        hit.performClick();
        Activity chat = follow(FriendChattingActivity.class, 5);
        assertEquals(first, chat.getIntent().getStringExtra("__highlight_msg_fp__"));
    }

    /**
     * Connects the user's device and records it for tearDown.
     */
    private ImPeer online(String[] user) throws InterruptedException {
        ImPeer p = new ImPeer(user);
        peers.add(p);
        return p;
    }

    /** The search screen the Messages tab's title button opens. */
    private static SearchMainActivity openSearch(MainActivity main) {
        // The left title-bar button of the portal is the search entry.
        main.getCustomeTitleBar().getLeftGeneralButton().performClick();
        return follow(SearchMainActivity.class, 5);
    }

    /**
     * Sets the keyword and idles, so the input's listeners and the refresh they post run before
     * the caller inspects rows.
     */
    private static void type(Activity search, String keyword) {
        ((SearchInputView) search.findViewById(R.id.search_input_toolbar_search_input_view)).getEditView().setText(keyword);
        idle();
    }

    /**
     * Counts rows whose texts include the given text; a row containing it twice still counts once,
     * so three matching rows give 3.
     */
    private static int count(Activity search, String text) {
        int n = 0;
        for (View row : rows(search.getWindow().getDecorView())) {
            if (texts(row).contains(text)) {
                n++;
            }
        }
        return n;
    }
}
