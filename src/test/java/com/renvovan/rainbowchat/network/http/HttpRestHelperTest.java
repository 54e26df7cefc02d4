/*
 * Exercises the HTTP request helpers against one local chat server that serves every test in the
 * class, checking the string codes each call returns. Users are registered and logged in through
 * the same helpers, and profile, password and update-check calls are verified. A group is walked
 * through creation, owner-only actions, membership changes, transfer and dismissal. Because the
 * server lives for the whole class, each test registers its own user names and undoes any
 * server-wide setting it changes.
 */
package com.renvovan.rainbowchat.network.http;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.eva.framework.dto.DataFromServer;
import com.eva.framework.dto.LoginInfo2;
import com.renvovan.rainbowchat.SystemConfig;
import com.renvovan.rainbowchat.common.dto.AutoUpdateInfoFromServer;
import com.renvovan.rainbowchat.http.logic.dto.GroupEntity;
import com.renvovan.rainbowchat.http.logic.dto.GroupMemberEntity;
import com.renvovan.rainbowchat.http.logic.dto.RosterElementEntity;
import com.renvovan.rainbowchat.http.logic.dto.UsernameRegistration;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubserver.ChatServer;

/** The REST jobs through HttpRestHelper against the stand-in server. */
public class HttpRestHelperTest {
    /**
     * Lives for the whole class, so accounts and groups made by one test remain while the others
     * run.
     */
    private static ChatServer server;
    /** The app's own server setting, put back afterwards. */
    private static String appServer;

    @BeforeClass
    public static void startServer() {
        server = ChatServer.start(0);
        appServer = System.setProperty(SystemConfig.SERVER_PROPERTY, server.getRoot());
        SystemConfig.initialize(null);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
        System.setProperty(SystemConfig.SERVER_PROPERTY, appServer);
    }

    /**
     * Returns the parsed reply of a successful request, or null when the request itself fails; the
     * test below expects a uid for a new name, "0" for a name differing only in case, and null for
     * a name starting with a digit.
     */
    static String register(String name, String psw) {
        UsernameRegistration u = new UsernameRegistration();
        u.username = name;
        u.setNickname(name + "Nick");
        u.setUser_psw(psw);
        u.setUser_sex("1");
        DataFromServer dfs = HttpRestHelper.submitRegisterToServer(u);
        return dfs.isSuccess() ? HttpRestHelper.parseRegisterFromServer((String) dfs.getReturnValue()) : null;
    }

    /**
     * Fails the test if the request fails; otherwise returns the raw reply, which holds
     * update_info and, for a correct password only, authed_info.
     */
    static JSONObject login(String name, String psw) {
        LoginInfo2 li = new LoginInfo2();
        li.setLoginName(name);
        li.setLoginPsw(psw);
        li.setClientVersion("1");
        DataFromServer dfs = HttpRestHelper.submitLoginToServer(li);
        assertTrue(dfs.isSuccess());
        return JSONObject.parseObject((String) dfs.getReturnValue());
    }

    static String value(DataFromServer dfs) {
        // The return value serves as the assertion message, so a failing call shows what came
        // back.
        assertTrue(String.valueOf(dfs.getReturnValue()), dfs.isSuccess());
        return (String) dfs.getReturnValue();
    }

    /**
     * One row per uid of [group id, uid, uid + "Nick"]; gid is null when the group does not exist
     * yet, as when creating it.
     */
    static ArrayList<ArrayList> rows(String gid, String... uids) {
        ArrayList<ArrayList> rows = new ArrayList<>();
        for (String uid : uids)
            rows.add(new ArrayList<>(Arrays.asList(gid, uid, uid + "Nick")));
        return rows;
    }

    @Test
    public void registerAndLogin() {
        String uid = register("carol_1", "secret");
        assertTrue(uid.matches("\\d+"));
        assertEquals("0", register("CAROL_1", "other"));
        assertNull(register("1carol", "secret"));

        JSONObject ok = login("carol_1", "secret");
        AutoUpdateInfoFromServer aui = HttpRestHelper.parseCheckUpdateFromServer(ok.getString("update_info"));
        assertFalse(aui.isNeedUpdate());
        RosterElementEntity me = HttpRestHelper.parseLoginFromServer(ok.getString("authed_info"));
        assertEquals(uid, me.getUser_uid());
        assertEquals("carol_1Nick", me.getNickname());
        assertNotNull(me.getToken());

        // A wrong password still gets a reply carrying update_info; only authed_info is missing.
        assertNull(login("carol_1", "wrong").getString("authed_info"));
        assertNotNull(login("carol_1", "wrong").getString("update_info"));
    }

    @Test
    public void profileChangesAndUpdateOffer() throws Exception {
        String uid = register("dave_1", "pw1");
        // A password change returns "2" when the old password does not match and "1" when it does;
        // the login after it proves the new one took effect.
        assertEquals("2", value(HttpRestHelper.submitUserPasswordModifiyToServer("nope", "pw2", uid)));
        assertEquals("1", value(HttpRestHelper.submitUserPasswordModifiyToServer("pw1", "pw2", uid)));
        assertNotNull(login("dave_1", "pw2").getString("authed_info"));
        assertEquals("1", value(HttpRestHelper.submitUserBaseInfoModifiyToServer("Davy", "0", uid)));
        assertEquals("1", value(HttpRestHelper.submitUserWhatsUpModifiyToServer("busy", uid)));
        RosterElementEntity d = HttpRestHelper.parseGetFriendInfoFromServer(value(HttpRestHelper.submitGetFriendInfoToServer(true, "dave_1", null)));
        assertEquals("Davy", d.getNickname());
        assertEquals("busy", d.getWhatsUp());
        // Looking up uid "1" instead of a name is expected to yield no entity.
        assertNull(HttpRestHelper.parseGetFriendInfoFromServer((String) HttpRestHelper.submitGetFriendInfoToServer(false, null, "1").getReturnValue()));

        assertTrue(HttpRestHelper.submitForgotPasswordToServer("dave@x.org").isSuccess());
        assertTrue(server.getBackend().getForgotPasswordRequests().contains("dave@x.org"));
        assertTrue(HttpRestHelper.submitInviteFriendToServer("eve@x.org", "Davy", "dave_1", uid).isSuccess());
        assertEquals("eve@x.org", server.getBackend().getInvites().get(0)[0]);

        // Offers version 99 whose download is the three given bytes, and the URL in the reply must
        // serve exactly those bytes.
        server.getBackend().setLatestVersion(99, new byte[]{1, 2, 3});
        AutoUpdateInfoFromServer aui = HttpRestHelper.parseCheckUpdateFromServer(value(HttpRestHelper.submitCheckUpdateToServer("1")));
        try (InputStream in = new URL(aui.getLatestClientAPKURL()).openStream()) {
            assertArrayEquals(new byte[]{1, 2, 3}, in.readAllBytes());
        }
        // Resets the offer before the asserts because the server is shared and registerAndLogin
        // expects no update; aui was already parsed, so its values stay as they were.
        server.getBackend().setLatestVersion(0, new byte[0]);
        assertTrue(aui.isNeedUpdate());
        assertEquals(99, aui.getLatestClientAPKVercionCode());
        assertEquals(3, aui.getLatestClientAPKFileSize());
    }

    @Test
    public void groupOwnerRules() {
        String owner = register("gina_1", "pw"), member = register("hank_1", "pw"), third = register("ivan_1", "pw");
        // The owner plus one member row gives a member count of 2.
        GroupEntity g = HttpRestHelper.parseCreateGroupFromServer(value(HttpRestHelper.submitCreateGroupToServer(owner, "gina", rows(null, member))));
        String gid = g.getG_id();
        assertEquals(owner, g.getG_owner_user_uid());
        assertEquals("2", g.getG_member_count());
        assertTrue(g.myselfIsInGroup());

        // A non-owner who changes the notice, dismisses the group or removes the owner gets "2",
        // while the owner's own change gets "1".
        assertEquals("2", value(HttpRestHelper.submitGroupNoticeModifiyToServer("hi", member, gid)));
        assertEquals("1", value(HttpRestHelper.submitGroupNoticeModifiyToServer("hi", owner, gid)));
        assertEquals("2", value(HttpRestHelper.submitDismissGroupToServer(member, "hank", gid)));
        assertEquals("2", value(HttpRestHelper.submitDeleteOrQuitGroupToServer(member, "hank", gid, rows(gid, owner))));
        assertEquals("1", value(HttpRestHelper.submitInviteToGroupToServer("0", owner, "gina", gid, rows(gid, third))));
        ArrayList<GroupMemberEntity> ms = HttpRestHelper.parseGetGroupMembersListFromServer(value(HttpRestHelper.submitGetGroupMembersListFromServer(gid)));
        // Owner, first member and the invited third user make 3, with the owner listed first and
        // marked be_owner "1".
        assertEquals(3, ms.size());
        assertEquals("1", ms.get(0).getBe_owner());

        // A non-owner may remove itself, unlike removing the owner above.
        assertEquals("1", value(HttpRestHelper.submitDeleteOrQuitGroupToServer(member, "hank", gid, rows(gid, member))));
        // A former member can still read the group info, which says it is not in the group and
        // still shows the notice set earlier.
        GroupEntity seen = HttpRestHelper.parseGetGroupInfoFromServer(value(HttpRestHelper.submitGetGroupInfoToServer(gid, member)));
        assertFalse(seen.myselfIsInGroup());
        assertEquals("hi", seen.getG_notice());
        // After the transfer, the new owner can dismiss the group; then the info query returns
        // nothing and the former owner's group list is empty.
        assertEquals("1", value(HttpRestHelper.submitTransferGroupToServer(gid, owner, third)));
        assertEquals("1", value(HttpRestHelper.submitDismissGroupToServer(third, "ivan", gid)));
        assertNull(HttpRestHelper.submitGetGroupInfoToServer(gid, owner).getReturnValue());
        assertEquals(0, HttpRestHelper.parseGetGroupsListFromServer(value(HttpRestHelper.submitGetGroupsListFromServer(owner))).size());
    }
}
