/*
 * Drives the app's IMClientManager end to end with registered test users. A second device
 * (AppTestSupport.ImPeer) sends chat to the logged-in user, and each test reads back what the
 * manager's messages and alarms providers hold. Every test registers fresh users, befriends them
 * and logs one in through AppTestSupport, and tearDown releases the IM session afterwards. The
 * restart test builds a second IMClientManager over the same Application to show that stored data
 * outlives the first manager. The delivery test calls the manager's QoS listener directly in place
 * of the SDK.
 */
package com.renvovan.rainbowchat;

import static com.renvovan.rainbowchat.AppTestSupport.await;
import static com.renvovan.rainbowchat.AppTestSupport.befriend;
import static com.renvovan.rainbowchat.AppTestSupport.launchAndLogin;
import static com.renvovan.rainbowchat.AppTestSupport.register;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;

import com.eva.framework.dto.DataFromServer;
import com.renvovan.rainbowchat.logic.alarm.model.AlarmDto;
import com.renvovan.rainbowchat.logic.chat_root.model.Message;
import com.renvovan.rainbowchat.logic.chat_root.model.MessageExt;
import com.renvovan.rainbowchat.network.http.HttpRestHelper;

import java.util.ArrayList;

import net.x52im.mobileimsdk.server.protocal.Protocal;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The core layer as IMClientManager joins it: storage, unread counts, delivery status, history. */
@RunWith(RobolectricTestRunner.class)
public class CoreLayerTest {
    @After
    public void tearDown() {
        // Runs after every test, passed or failed, so each test logs in starting from a released
        // IM state.
        AppTestSupport.releaseIm();
    }

    @Test
    public void anIncomingMessageIsStoredCountedAndKeptAcrossARestart() throws Exception {
        String[] me = register("core");
        String[] friend = register("pal");
        befriend(friend, me);
        launchAndLogin(me);
        // The friend's device connects on its own, so the message reaches the app over the IM path
        // rather than being written into storage by the test.
        AppTestSupport.ImPeer device = new AppTestSupport.ImPeer(friend);
        try {
            IMClientManager imc = MyApplication.getInstance2().getIMClientManager();
            device.sendChatText(me[0], "kept across restarts");
            // Polls until this friend's alarm shows one unread message; the same key (4 and the
            // friend's uid) is read again from the restarted manager below.
            await("the conversation's unread count", () -> {
                AlarmDto a = imc.getAlarmsProvider().getAlarmDto(4, friend[0]);
                return a != null && "1".equals(a.getFlagNum());
            }, 10);

            // A new manager, as after the app starts again, reads the chat and the conversation back.
            Application app = RuntimeEnvironment.getApplication();
            IMClientManager restarted = new IMClientManager(app);
            // The restarted manager is given the first manager's local user info before any
            // provider is read from it.
            restarted.setLocalUserInfo(imc.getLocalUserInfo());
            ArrayList<Message> chat = restarted.getMessagesProvider().getMessages(app, friend[0]).getDataList();
            // Only the last message in the chat is checked, so any earlier entries in the list do
            // not affect the result.
            assertEquals("kept across restarts", chat.get(chat.size() - 1).getText());
            AlarmDto alarm = restarted.getAlarmsProvider().getAlarmDto(4, friend[0]);
            assertNotNull(alarm);
            // The unread count comes back unchanged as "1"; reloading does not reset it.
            assertEquals("1", alarm.getFlagNum());
        } finally {
            device.close();
        }
    }

    @Test
    public void messagesSentWhileOfflineArriveAtTheNextLogin() throws Exception {
        String[] me = register("away");
        String[] friend = register("writer");
        befriend(friend, me);
        AppTestSupport.ImPeer device = new AppTestSupport.ImPeer(friend);
        try {
            device.sendChatText(me[0], "while you were away");
            // pollData runs on the sender before the recipient ever logs in, so the message is
            // handled while the recipient is offline.
            device.pollData(3, 1);
            launchAndLogin(me);
            IMClientManager imc = MyApplication.getInstance2().getIMClientManager();
            Application app = RuntimeEnvironment.getApplication();
            // Nothing is sent after login, so the message can only reach the chat by being fetched
            // during the login.
            await("the offline message", () -> {
                ArrayList<Message> chat = imc.getMessagesProvider().getMessages(app, friend[0]).getDataList();
                return !chat.isEmpty() && "while you were away".equals(chat.get(chat.size() - 1).getText());
            }, 10);
            // Fetched once: the server keeps no copy for the next login.
            DataFromServer left = HttpRestHelper.submitGetOfflineChatMessagesToServer(me[0], null);
            // The reply's return value is a string that parseGetOfflineChatMessagesFromServer
            // turns into a list; it must now be empty.
            assertEquals(0, HttpRestHelper.parseGetOfflineChatMessagesFromServer((String) left.getReturnValue()).size());
        } finally {
            device.close();
        }
    }

    @Test
    public void aSentMessageIsMarkedByItsAcknowledgementOrItsLoss() throws Exception {
        String[] me = register("qos");
        String[] friend = register("peer");
        befriend(friend, me);
        launchAndLogin(me);
        IMClientManager imc = MyApplication.getInstance2().getIMClientManager();
        Application app = RuntimeEnvironment.getApplication();

        Message delivered = MessageExt.createChatMsgEntity_OUTGO_TEXT("delivered", Protocal.genFingerPrint());
        Message lost = MessageExt.createChatMsgEntity_OUTGO_TEXT("lost", Protocal.genFingerPrint());
        // Both outgoing texts are stored with fresh fingerprints before any report, so the
        // listener has entries to update by fingerprint.
        imc.getMessagesProvider().putMessage(app, friend[0], delivered);
        imc.getMessagesProvider().putMessage(app, friend[0], lost);

        // As the IM SDK reports them: an acknowledgement, and a data packet (type 2) given up on.
        imc.getMessageQoSListener().messagesBeReceived(delivered.getFingerPrintOfProtocal());
        ArrayList<Protocal> gaveUp = new ArrayList<>();
        // The lost packet carries the stored message's fingerprint, which is what links the report
        // to that message.
        gaveUp.add(new Protocal(Protocal.TYPE_COMMON_DATA, me[0], friend[0], "lost", lost.getFingerPrintOfProtocal(), true, 3));
        imc.getMessageQoSListener().messagesLost(gaveUp);
        // Lets any work queued on the main looper run before the statuses are read.
        AppTestSupport.idle();

        assertEquals(Message.SendStatus.beReceived, delivered.getSendStatus());
        assertEquals(Message.SendStatus.sendFaild, lost.getSendStatus());

        // A fast acknowledgement can come before the sent message is put in the chat.
        Message early = MessageExt.createChatMsgEntity_OUTGO_TEXT("early", Protocal.genFingerPrint());
        // Here the acknowledgement comes first; the assertion below shows putMessage still ends
        // with beReceived, so an early acknowledgement is applied when the message is stored.
        imc.getMessageQoSListener().messagesBeReceived(early.getFingerPrintOfProtocal());
        imc.getMessagesProvider().putMessage(app, friend[0], early);
        assertEquals(Message.SendStatus.beReceived, early.getSendStatus());
    }
}
