/*
 * Covers the notifications the app posts for Ada: friend requests and their answers, calls while
 * the app is in the background, system messages, group invitations and chat messages. It also
 * checks that the message tone setting silences them and that logging out clears them. Events come
 * from the server through HttpRestHelper, from Bob's ImPeer connection, or from direct
 * NotificationShower calls. Each test finds the notification by id in the shadow
 * NotificationManager, checks its title and text, and taps it to see which screen opens. setUp
 * logs Ada in and waits for her IM connection so pushed events can reach her.
 */
package com.selsatec.chat.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import app.util.ActivityTracker;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import com.evaserver.chat.http.logic.dto.UserEntity;
import com.google.gson.JsonObject;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.chat_friend.FriendChattingActivity;
import com.selsatec.chat.logic.chat_group.GroupChattingActivity;
import com.selsatec.chat.logic.chat_guest.TempChattingActivity;
import com.selsatec.chat.logic.more.MyFragment;
import com.selsatec.chat.logic.sns_friend.FriendInfoActivity;
import com.selsatec.chat.logic.sns_friend.FriendReqProcessActivity;
import com.selsatec.chat.network.http.HttpRestHelper;
import monitor.NetworkMonitor;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import support.Host;
import support.ImPeer;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private String ada;
    private String bob;
    /**
     * The main screen from login, used to reach the me tab and to simulate leaving the app.
     */
    private FragmentActivity main;

    @Before
    public void setUp() throws Exception {
        Host.start();
        ada = Host.register("ada@example.com", "Ada", "secret1");
        bob = Host.register("bob@example.com", "Bob", "secret1");
        main = (FragmentActivity) Host.logIn("ada@example.com", "secret1");
        Host.waitUntil("the IM login", () -> NetworkMonitor.getInstance().isConnected());
    }

    private Notification shown(int id) {
        // A null tag looks the notification up by id alone; the result is null when none is posted
        // under that id.
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(null, id);
    }

    private Notification awaitShown(int id) {
        // Notifications triggered by the server or by a peer arrive asynchronously, so the id is
        // polled for.
        Host.waitUntil("notification " + id, () -> shown(id) != null);
        return shown(id);
    }

    /** Taps the notification; returns the screen request it sends. */
    private Intent tap(Notification n) throws Exception {
        // Firing the PendingIntent makes Robolectric record the activity start, which the next
        // line consumes.
        n.contentIntent.send();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertNotNull("a started screen", next);
        return next;
    }

    private static void assertOpens(Class<? extends Activity> screen, Intent intent) {
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        Activity opened = Robolectric.buildActivity(screen, intent).setup().get();
        // Building the activity from the tap intent catches a screen that closes itself at once,
        // for example for lack of an extra it needs.
        assertFalse(screen.getSimpleName() + " closed at once", opened.isFinishing());
    }

    private static String text(Notification n) {
        // Joins title and text with " | ", for example "Hikers | Bob: Trail is open". The text is
        // read as a CharSequence because it need not be a plain String.
        return n.extras.getString(Notification.EXTRA_TITLE) + " | " + n.extras.getCharSequence(Notification.EXTRA_TEXT);
    }

    @Test
    public void friendRequestsAndTheirAnswersNotifyAndOpenTheirScreens() throws Exception {
        String cyd = Host.register("cyd@example.com", "Cyd", "secret1");
        assertTrue(HttpRestHelper.submitAddFriendRequest(bob, ada).isSuccess());
        // Bob's request to Ada shows up under id 1.
        Notification request = awaitShown(1);
        assertEquals("New friend request | Bob sent you a friend request.", text(request));
        Intent process = tap(request);
        assertOpens(FriendReqProcessActivity.class, process);
        // The request screen receives Bob's UserEntity under "__friendInfo__".
        assertEquals(bob, ((UserEntity) process.getSerializableExtra("__friendInfo__")).getUser_uid());

        assertTrue(HttpRestHelper.submitAddFriendRequest(ada, bob).isSuccess());
        assertTrue(HttpRestHelper.submitAddFriendRequest(ada, cyd).isSuccess());
        // Cyd declines Ada's request, which shows under id 4 and opens Cyd's info when tapped.
        assertTrue(HttpRestHelper.submitProcessFriendRequest(cyd, ada, false).isSuccess());
        Notification rejected = awaitShown(4);
        assertEquals("Friend request declined | Cyd declined your friend request.", text(rejected));
        assertOpens(FriendInfoActivity.class, tap(rejected));

        // Bob accepts, which shows under id 3 and opens a chat with Bob.
        assertTrue(HttpRestHelper.submitProcessFriendRequest(bob, ada, true).isSuccess());
        Notification accepted = awaitShown(3);
        assertEquals("New friend | Bob accepted your friend request. Say hello!", text(accepted));
        Intent chat = tap(accepted);
        assertOpens(FriendChattingActivity.class, chat);
        assertEquals(bob, chat.getStringExtra("__selected$friend__"));
    }

    /** The user goes to the home screen: Android stops the app's screens. */
    private void leaveTheApp() {
        // Calls the stop callback for main until the application reports it is no longer in the
        // foreground, without running the real activity lifecycle.
        while (MyApplication.getInstance().isAppInForeground())
            ActivityTracker.getInstance().onActivityStopped(main);
    }

    @Test
    public void callRequestsNotifyWhileTheAppIsInTheBackground() throws Exception {
        leaveTheApp();
        try (ImPeer bobsPhone = new ImPeer(bob, "secret1")) {
            // Bob's connection sends packets numbered 17 and 31 with his uid as content; they show
            // under ids 5 and 9.
            bobsPhone.send(ada, 17, bob, "v1");
            Notification video = awaitShown(5);
            bobsPhone.send(ada, 31, bob, "a1");
            Notification voice = awaitShown(9);
            assertEquals("Incoming video call | null(" + bob + ") is video calling you. Tap to answer.", text(video));
            assertEquals("Incoming voice call | null(" + bob + ") is calling you. Tap to answer.", text(voice));
            assertEquals(Notification.CATEGORY_CALL, voice.category);

            Intent chat = tap(video);
            assertOpens(FriendChattingActivity.class, chat);
            // The default passed here is true, so the check passes only if the video tap carries
            // the flag explicitly as false.
            assertFalse(chat.getBooleanExtra("__startupRealTimeVoiceBeCallingForInit__", true));
            Intent answer = tap(voice);
            assertEquals(bob, answer.getStringExtra("__selected$friend__"));
            // The default here is false, so the voice tap must carry the flag set to true.
            assertTrue(answer.getBooleanExtra("__startupRealTimeVoiceBeCallingForInit__", false));
            assertOpens(FriendChattingActivity.class, answer);
        }
    }

    @Test
    public void aSystemMessageNotifies() throws Exception {
        try (ImPeer bobsPhone = new ImPeer(bob, "secret1")) {
            bobsPhone.send(ada, 6, "Maintenance at noon", "s1");
            assertTrue(text(awaitShown(2)).contains("Maintenance at noon"));
        }
    }

    @Test
    public void aGroupInvitationNotifiesAndOpensTheGroup() throws Exception {
        // The group id is never created on the server; the notification and the opened chat rely
        // only on the fields of this packet.
        JsonObject invited = new JsonObject();
        invited.addProperty("g_id", "900001");
        invited.addProperty("g_name", "Hikers");
        invited.addProperty("initveBeNickName", "Bob");
        try (ImPeer bobsPhone = new ImPeer(bob, "secret1")) {
            bobsPhone.send(ada, 46, invited.toString(), "g1");
            Notification n = awaitShown(12);
            assertEquals("New group | You joined the group Hikers.", text(n));
            Intent group = tap(n);
            assertOpens(GroupChattingActivity.class, group);
            assertEquals("900001", group.getStringExtra("__gid__"));
        }
    }

    @Test
    public void messagesNotifyAndOpenTheirChats() throws Exception {
        // Direct calls post synchronously, so shown is read without waiting.
        NotificationShower.showTextChatNotification(app, bob, "Bob", "Lunch at one?");
        Notification friend = shown(7);
        // The title is the name followed by ": ", so joining it with " | " gives "Bob:  | " with
        // two spaces.
        assertEquals("Bob:  | Lunch at one?", text(friend));
        assertEquals(bob, tap(friend).getStringExtra("__selected$friend__"));

        NotificationShower.showTempChatNotification(app, 0, "Are you selling the bike?", "400099", "Dan");
        Notification guest = shown(10);
        assertEquals("Stranger message | Dan: Are you selling the bike?", text(guest));
        assertOpens(TempChattingActivity.class, tap(guest));

        NotificationShower.showChatMessageNotification(app, false, 0, "Trail is open", "Bob", "900001", "Hikers");
        Notification group = shown(11);
        assertEquals("Hikers | Bob: Trail is open", text(group));
        Intent chat = tap(group);
        assertOpens(GroupChattingActivity.class, chat);
        assertEquals("Hikers", chat.getStringExtra("__gname__"));
    }

    private MyFragment meTab() {
        // More than one MyFragment may be attached; only one with a created view can be searched
        // for the settings buttons.
        main.findViewById(R.id.main_bottom_nav_my).performClick();
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (f instanceof MyFragment && f.getView() != null)
                return (MyFragment) f;
        throw new AssertionError("no me tab");
    }

    @Test
    public void turningTheMessageToneOffSilencesNotifications() throws Exception {
        // The button with this id turns the message tone off, as PreferenceStore then confirms.
        meTab().getView().findViewById(R.id.main_more_settings_recordLoginNameBtn).performClick();
        assertFalse(PreferenceStore.isAppMessageToneEnabled(app));

        assertTrue(HttpRestHelper.submitAddFriendRequest(bob, ada).isSuccess());
        // Waiting for the unread count to reach 1 proves the request was handled, so the absence
        // of notification 1 is not just a matter of timing.
        Host.waitUntil("the request", () -> Integer.valueOf(1).equals(
                MyApplication.getInstance().getAppContainer().getFriendRequestUnreadCount().getValue()));
        NotificationShower.showTextChatNotification(app, bob, "Bob", "hi");
        assertNull(shown(1));
        assertNull(shown(7));
    }

    @Test
    public void loggingOutClearsTheNotifications() {
        assertTrue(HttpRestHelper.submitAddFriendRequest(bob, ada).isSuccess());
        awaitShown(1);
        // A group chat notification is added, so two notifications are active before logout.
        NotificationShower.showChatMessageNotification(app, false, 0, "Trail is open", "Bob", "900001", "Hikers");

        meTab().getView().findViewById(R.id.main_more_settings_exitSystemBtn).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Logging out starts the login screen; once that start is seen, the clearing has run.
        Host.waitUntil("the login screen", () -> shadowOf(app).peekNextStartedActivity() != null);

        // No notification is left for any id.
        assertEquals(0, shadowOf(app.getSystemService(NotificationManager.class)).size());
    }
}
