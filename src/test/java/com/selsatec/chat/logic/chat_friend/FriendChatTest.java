/*
 * Starts a stub server with two friends, Ada and Bob, and checks the core text chat with Ada's app
 * on one side and Bob's IM client on the other. Its static fields and helpers (logIn, open, list,
 * message, row, type, msg, body) are shared with ChatSendsTest, which runs this class's setUp
 * first. The tests cover sending and receiving, acks and resends, offline delivery, end-to-end
 * encryption, the different ways into a chat and the unread balloon. Each setUp reassigns the
 * static server and user ids, so every test works against fresh ones.
 */
package com.selsatec.chat.logic.chat_friend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.chat_root.model.Message;
import com.selsatec.chat.network.http.HttpRestHelper;
import com.selsatec.chat.utils.ActivityIntents;
import core.AppContainer;
import app.util.KeyPairUtils;
import com.selsatec.chat.utils.EncryptedPrefs;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.spec.ECGenParameterSpec;
import java.time.Duration;
import java.util.Base64;
import javax.crypto.SecretKey;
import monitor.NetworkMonitor;
import androidx.recyclerview.widget.RecyclerView;
import com.selsatec.chat.logic.alarm.AlarmsFragment;
import com.selsatec.chat.logic.chat_guest.TempChattingActivity;
import org.junit.Before;
import org.robolectric.shadows.ShadowAlertDialog;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import stubserver.StubServer;
import support.Host;
import support.ImPeer;

@RunWith(RobolectricTestRunner.class)
public class FriendChatTest {

    /**
     * The current test's stub server. aLostPacketIsMarkedFailedAndResent also uses it as a
     * monitor, holding it while a message is sent.
     */
    static StubServer server;
    /**
     * User ids set by every setUp; they are static so that ChatSendsTest and the helpers here can
     * read them.
     */
    public static String ada;
    public static String bob;

    @Before
    public void setUp() throws Exception {
        // The server starts first, so the registrations below go to it.
        server = Host.start();
        ada = Host.register("ada@example.com", "Ada", "secret1");
        bob = Host.register("bob@example.com", "Bob", "secret1");
        // Only Bob and Ada are friends from the start; other users in these tests are not unless
        // befriended.
        Host.befriend(bob, ada);
    }

    static AppContainer container() {
        return MyApplication.getInstance().getAppContainer();
    }

    /** Logs Ada in and waits for the IM session and her friend list. */
    public static Activity logIn() {
        Activity main = Host.logIn("ada@example.com", "secret1");
        // Sending needs the IM connection; waiting for Bob in the friend cache means the friend
        // list has loaded before any chat opens.
        Host.waitUntil("the IM login", () -> NetworkMonitor.getInstance().isConnected());
        Host.waitUntil("the friend list", () -> container().getFriendCache().isFriend(bob));
        return main;
    }

    static ActivityController<FriendChattingActivity> open(Intent intent) {
        // Robolectric's setup drives the activity through create, start, resume and visible, so
        // the returned screen is ready for clicks.
        return Robolectric.buildActivity(FriendChattingActivity.class, intent).setup();
    }

    static FriendChattingActivity openWith(String uid) {
        return open(ActivityIntents.friendChattingIntent(RuntimeEnvironment.getApplication(), uid)).get();
    }

    static ListView list(Activity chat) {
        return chat.findViewById(R.id.chatting_list_view_listView);
    }

    static Message message(Activity chat, int i) {
        return (Message) list(chat).getAdapter().getItem(i);
    }

    static View row(Activity chat, int i) {
        ListView list = list(chat);
        // Passing null as the recycled view builds a new row each time, showing the adapter's
        // state at that moment.
        return list.getAdapter().getView(i, null, list);
    }

    static void type(Activity chat, String text) {
        ((EditText) chat.findViewById(R.id.chatting_list_view_msgEdit)).setText(text);
        chat.findViewById(R.id.chatting_list_view_sendBtn).performClick();
    }

    /** The body of a one-to-one message as the other side's app sends it. */
    public static String msg(int ty, String from, String to, String m) {
        JsonObject o = new JsonObject();
        o.addProperty("ty", ty);
        o.addProperty("f", from);
        o.addProperty("t", to);
        o.addProperty("m", m);
        // The nickname is Bob for bob and Dan for anyone else, which covers every user these tests
        // send from.
        o.addProperty("nickName", from.equals(bob) ? "Bob" : "Dan");
        return o.toString();
    }

    static String text(String from, String to, String text) {
        return msg(0, from, to, text);
    }

    static JsonObject body(JsonObject packet) {
        // The packet's data field holds the message body as a JSON string, which is parsed here
        // into an object.
        return JsonParser.parseString(packet.get("data").getAsString()).getAsJsonObject();
    }

    @Test
    public void textGoesBothWaysIsAckedStoredAndReloaded() throws Exception {
        logIn();
        try (ImPeer bobsPhone = new ImPeer(bob, "secret1")) {
            ActivityController<FriendChattingActivity> c = open(ActivityIntents.friendChattingIntent(RuntimeEnvironment.getApplication(), bob));
            FriendChattingActivity chat = c.get();
            assertEquals("Bob", ((TextView) chat.findViewById(R.id.chatting_list_view_nickNameView)).getText().toString());
            // Blank text must not be sent, so the list stays empty.
            type(chat, "   ");
            assertEquals(0, list(chat).getAdapter().getCount());
            // An emoji written as a surrogate pair must reach Bob unchanged as ty 0, and the input
            // must be cleared afterwards.
            type(chat, "Hi \uD83D\uDE00");
            JsonObject got = body(bobsPhone.nextData(3));
            assertEquals("Hi \uD83D\uDE00", got.get("m").getAsString());
            assertEquals(0, got.get("ty").getAsInt());
            assertEquals("", ((EditText) chat.findViewById(R.id.chatting_list_view_msgEdit)).getText().toString());
            // Status 1 is what the waits call the ack; the failure tests expect status 2.
            Host.waitUntil("the ack", () -> message(chat, 0).getSendStatus() == 1);

            bobsPhone.send(ada, 3, text(bob, ada, "Hello Ada"), "fp-bob-1");
            Host.waitUntil("Bob's message", () -> list(chat).getAdapter().getCount() == 2);
            assertEquals("Hello Ada", ((TextView) row(chat, 1).findViewById(R.id.chatting_list_item_contentView)).getText().toString());

            // The screen is destroyed and the message cache reset, so the reopened chat must show
            // both messages in order.
            c.pause().stop().destroy();
            container().getChatMessageCache().resetMessages(chat, bob);
            FriendChattingActivity again = open(ActivityIntents.friendChattingIntent(chat, bob)).get();
            assertEquals(2, list(again).getAdapter().getCount());
            assertEquals("Hi \uD83D\uDE00", message(again, 0).getText());
            assertEquals("Hello Ada", message(again, 1).getText());
        }
    }

    @Test
    public void aLostPacketIsMarkedFailedAndResent() throws Exception {
        logIn();
        try (ImPeer bobsPhone = new ImPeer(bob, "secret1")) {
            FriendChattingActivity chat = openWith(bob);
            // The message is typed while the server's monitor is held, and six seconds of looper
            // time pass; the test then expects status 2.
            synchronized (server) {
                type(chat, "are you there?");
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
            }
            assertEquals(2, message(chat, 0).getSendStatus());
            View resend = row(chat, 0).findViewById(R.id.chatting_list_item_resendBtn);
            // Bob still receives the packet after the monitor is released, and the resend must
            // reuse the same fp before it is acked.
            String fp = bobsPhone.nextData(3).get("fp").getAsString();

            resend.performClick();
            assertEquals(fp, bobsPhone.nextData(3).get("fp").getAsString());
            Host.waitUntil("the ack of the resent message", () -> message(chat, 0).getSendStatus() == 1);
        }
    }

    @Test
    public void messagesSentWhileOfflineArriveAtLogin() throws Exception {
        try (ImPeer bobsPhone = new ImPeer(bob, "secret1")) {
            // Bob sends while Ada is offline and waits for the server's ack before disconnecting,
            // so the message must be delivered at her login.
            bobsPhone.send(ada, 3, text(bob, ada, "while you were away"), "fp-bob-2");
            bobsPhone.next("ack");
        }
        logIn();
        // After login the message counts as unread; opening the chat must bring the count back to
        // 0.
        Host.waitUntil("the offline message", () -> container().getChatMessageStore().getUnreadCount() == 1);
        FriendChattingActivity chat = openWith(bob);
        assertEquals("while you were away", message(chat, 0).getText());
        assertEquals(0, container().getChatMessageStore().getUnreadCount());
    }

    @Test
    public void textIsEncryptedForAFriendWhoseKeyIsKnownAndDecryptedOnReceipt() throws Exception {
        // Bob's keys are a secp256r1 EC pair; the public half goes to the server, Base64-encoded,
        // before Ada logs in.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        KeyPair bobsKeys = generator.generateKeyPair();
        String bobsPublic = Base64.getEncoder().encodeToString(bobsKeys.getPublic().getEncoded());
        HttpRestHelper.submitPublicKey(bob, bobsPublic);
        logIn();
        // At login Ada's app must publish its own public key and store Bob's; the test waits for
        // both.
        Host.waitUntil("Ada's public key on the server", () -> HttpRestHelper.queryPublicKey(ada).isSuccess());
        Host.waitUntil("Bob's key kept", () -> bobsPublic.equals(EncryptedPrefs.getLocalUserToFriendPublicKey(RuntimeEnvironment.getApplication(), bob)));
        // The test derives the shared secret from Bob's private key and Ada's public key, so it
        // can check both directions.
        SecretKey shared = KeyPairUtils.generateSharedSecret(bobsKeys.getPrivate(),
                KeyPairUtils.decodePublicKey((String) HttpRestHelper.queryPublicKey(ada).getReturnValue(), "secp256r1"));
        try (ImPeer bobsPhone = new ImPeer(bob, "secret1")) {
            FriendChattingActivity chat = openWith(bob);
            type(chat, "the plan");
            String sent = body(bobsPhone.nextData(3)).get("m").getAsString();
            // Encrypted text goes out as "e2e:" followed by the ciphertext, which must not contain
            // the plaintext. substring(4) drops that four-character prefix before decrypting.
            assertTrue(sent, sent.startsWith("e2e:") && !sent.contains("plan"));
            assertEquals("the plan", KeyPairUtils.decrypt(sent.substring(4), shared));
            // Ada's own row keeps the plaintext.
            assertEquals("the plan", message(chat, 0).getText());

            // Bob's reply is encrypted with the shared secret and must show decrypted in row 1.
            bobsPhone.send(ada, 3, text(bob, ada, "e2e:" + KeyPairUtils.encrypt("agreed", shared)), "fp-bob-4");
            Host.waitUntil("Bob's answer", () -> list(chat).getAdapter().getCount() == 2);
            assertEquals("agreed", message(chat, 1).getText());
        }
    }

    @Test
    public void textIsNotSentInPlainWhenTheFriendsKeyCannotBeUsed() throws Exception {
        // Bob's stored public key is a value the test expects to be unusable. The send must then
        // end in status 2 instead of going out in plain text.
        HttpRestHelper.submitPublicKey(bob, "bm90IGEga2V5");
        logIn();
        Host.waitUntil("Ada's public key on the server", () -> HttpRestHelper.queryPublicKey(ada).isSuccess());
        Host.waitUntil("Bob's key kept", () -> "bm90IGEga2V5".equals(EncryptedPrefs.getLocalUserToFriendPublicKey(RuntimeEnvironment.getApplication(), bob)));
        FriendChattingActivity chat = openWith(bob);
        type(chat, "the plan");
        Host.waitUntil("the message failed", () -> message(chat, 0).getSendStatus() == 2);
    }

    /** The screen the activity started last, created. */
    static Activity started(Activity from) {
        // peek waits without consuming the intent; it is then popped and built as the activity
        // class that Host.classOf reads from it.
        Host.waitUntil("a started screen", () -> shadowOf(from).peekNextStartedActivity() != null);
        Intent next = shadowOf(from).getNextStartedActivity();
        return Robolectric.buildActivity(Host.classOf(next), next).setup().get();
    }

    @Test
    public void chatsOpenFromTheFriendListConversationsAndNotificationsAndAGuestGetsTheGuestChat() throws Exception {
        String dan = Host.register("dan@example.com", "Dan", "secret1");
        Activity main = logIn();
        RecyclerView friends = main.findViewById(R.id.main_friends_listView);
        // Bob's row is expected at adapter position 3; the wait also needs its name view to exist
        // before the click.
        Host.waitUntil("Bob's row", () -> friends.findViewHolderForAdapterPosition(3) != null && friends.findViewHolderForAdapterPosition(3)
                .itemView.findViewById(R.id.contact_item_nameView) != null);
        friends.findViewHolderForAdapterPosition(3).itemView.performClick();
        Activity profile = started(main);
        // From Bob's profile, the chat button must lead to FriendChattingActivity.
        profile.findViewById(R.id.sns_friend_info_form_temporay_chat_ex_btn).performClick();
        assertTrue(started(profile) instanceof FriendChattingActivity);

        try (ImPeer dansPhone = new ImPeer(dan, "secret1")) {
            // Dan, who is not Ada's friend, sends with packet kind 43 instead of 3; the wait looks
            // for his conversation with findAlarmIndex(8, dan).
            dansPhone.send(ada, 43, text(dan, ada, "hi"), "fp-dan-1");
            Host.waitUntil("Dan's conversation", () -> container().getChatMessageStore().findAlarmIndex(8, dan) >= 0);
        }
        // Opening Dan's conversation must give the guest chat, not the friend chat.
        AlarmsFragment.startChat(main, dan, "Dan", null);
        assertTrue(started(main) instanceof TempChattingActivity);

        try (ImPeer bobsPhone = new ImPeer(bob, "secret1")) {
            bobsPhone.send(ada, 3, text(bob, ada, "ping"), "fp-bob-3");
            NotificationManager nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
            // Bob's message must raise notification 7. Its content intent, unwrapped from the
            // PendingIntent, opens the chat showing the message.
            Host.waitUntil("the notification", () -> shadowOf(nm).getNotification(null, 7) != null);
            FriendChattingActivity chat = open(shadowOf(shadowOf(nm).getNotification(null, 7).contentIntent).getSavedIntent()).get();
            assertEquals("ping", message(chat, 0).getText());
        }
    }

    @Test
    public void aChatWithSomeoneNoLongerAFriendSaysSoAndCloses() throws Exception {
        String dan = Host.register("dan@example.com", "Dan", "secret1");
        logIn();
        FriendChattingActivity chat = openWith(dan);
        android.app.AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        // Opening a chat with Dan, who is not a friend, shows an alert naming him; its positive
        // button must finish the screen.
        assertEquals(app.util.ArrayUtils.formatString(chat, R.string.chat_has_been_not_lover_hint, dan), shadowOf(alert).getMessage().toString());
        alert.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(chat.isFinishing());
    }

    @Test
    public void messagesArrivingWhileOlderOnesAreReadCountInTheUnreadBalloon() throws Exception {
        logIn();
        try (ImPeer bobsPhone = new ImPeer(bob, "secret1")) {
            // Thirty unread lines are sent, and selecting row 0 moves the view to the top; a new
            // message then shows in the balloon with count 1.
            for (int i = 0; i < 30; i++)
                bobsPhone.send(ada, 3, text(bob, ada, "line " + i), "fp-line" + i);
            Host.waitUntil("30 lines", () -> container().getChatMessageStore().getUnreadCount() == 30);
            FriendChattingActivity chat = openWith(bob);
            TextView balloon = chat.findViewById(R.id.chatting_list_view_unreadBallonBtn);
            list(chat).setSelection(0);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            bobsPhone.send(ada, 3, text(bob, ada, "news"), "fp-news");
            Host.waitUntil("the balloon", () -> balloon.getVisibility() == View.VISIBLE);
            assertEquals("1", balloon.getText().toString());
            // Clicking the balloon hides it. A later message must keep it hidden while the list
            // shows its last row, position 31: 30 lines plus "news" plus "more" make 32 rows.
            balloon.performClick();
            Host.waitUntil("the balloon gone", () -> balloon.getVisibility() == View.GONE);
            bobsPhone.send(ada, 3, text(bob, ada, "more"), "fp-more");
            Host.waitUntil("the last line in sight", () -> list(chat).getLastVisiblePosition() == 31);
            assertEquals(View.GONE, balloon.getVisibility());
        }
    }
}
