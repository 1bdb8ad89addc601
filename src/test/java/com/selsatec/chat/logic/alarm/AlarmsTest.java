/*
 * Robolectric tests that drive the main screen's conversation list end to end. Host starts a
 * server, registers users and logs Ada in, while ImPeer connections act as other users' phones
 * sending IM messages. Helpers lay the RecyclerView out at a fixed size so every row is bound,
 * then read each row as "title|message|unread", tap rows and pick long-press menu items. The tests
 * check how rows and unread counts appear as messages arrive, which screen each conversation kind
 * opens, and how pinning, read marks and deletion change the list and the title's count.
 */
package com.selsatec.chat.logic.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.ViewGroup;
import android.view.View;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.google.gson.JsonObject;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.cache.ChatMessageStore;
import com.selsatec.chat.dto.GroupEntityExtend;
import core.AppContainer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import monitor.NetworkMonitor;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.annotation.Config;
import support.Host;
import support.ImPeer;

/**
 * At mdpi one dp is one pixel, so the 360dp width matches the 360-pixel layout in rows().
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class AlarmsTest {

    private String ada, bob;
    private Activity main;
    private RecyclerView list;

    @Before
    public void setUp() throws Exception {
        // Every test starts with Ada logged in, Bob as her friend, and the conversation list found
        // on the main activity.
        Host.start();
        bob = Host.register("bob@example.com", "Bob", "secret2");
        ada = Host.register("ada@example.com", "Ada", "secret1");
        Host.befriend(ada, bob);
        main = logInAndLoadLists("ada@example.com", "secret1");
        list = main.findViewById(R.id.main_alarms_list_listView);
    }

    /** Logs in and waits for the group list the app loads then, which replaces any group a test puts in first. */
    public static Activity logInAndLoadLists(String mail, String password) {
        // before holds the list object itself, and the wait compares by reference, so any reload
        // that replaces the list ends the wait. After 3 seconds only the connection is still
        // required.
        List<?> before = app().getGroupCache().getGroups(null, false).getDataList();
        Activity main = Host.logIn(mail, password);
        long end = System.currentTimeMillis() + 3000;
        Host.waitUntil("the lists loaded at login", () -> NetworkMonitor.getInstance().isConnected()
                && (app().getGroupCache().getGroups(null, false).getDataList() != before || System.currentTimeMillis() > end));
        return main;
    }

    private static AppContainer app() {
        return MyApplication.getInstance().getAppContainer();
    }

    /** The shown row whose title or message is the text. */
    private View row(String text) {
        // rows() idles and lays the list out first, so the children searched here are current.
        rows();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView title = row.findViewById(R.id.main_alarms_list_item_titleView);
            // Children without a title view are skipped. Matching on the message text as well lets
            // tests pick a conversation whose title appears more than once.
            if (title != null && (text.equals(title.getText().toString())
                    || text.equals(((TextView) row.findViewById(R.id.main_alarms_list_item_msgView)).getText().toString())))
                return row;
        }
        throw new AssertionError("no row " + text);
    }

    /** A text message as the sender's app sends it. */
    private static JsonObject body(String from, String nickname, String text) {
        JsonObject body = new JsonObject();
        body.addProperty("ty", 0);
        body.addProperty("f", from);
        body.addProperty("nickName", nickname);
        body.addProperty("m", text);
        return body;
    }

    /** Bob's app tells Ada's that he accepted her request: a "now friends" row appears. */
    private void friendAcceptedNotice() throws Exception {
        JsonObject bobInfo = new JsonObject();
        bobInfo.addProperty("user_uid", bob);
        bobInfo.addProperty("nickname", "Bob");
        try (ImPeer peer = new ImPeer(bob, "secret2")) {
            // The wait checks the store rather than the view: it ends once an alarm of kind 2
            // exists for Bob.
            peer.send(ada, 10, bobInfo.toString(), "fp-10");
            Host.waitUntil("the notice", () -> app().getChatMessageStore().findAlarmIndex(2, bob) != -1);
        }
    }

    private String tap(String text) {
        row(text).performClick();
        // peekNextStartedActivity only looks at the queue; getNextStartedActivity then takes the
        // intent off it, so the next tap sees only its own start.
        Host.waitUntil("the next screen", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        return Host.classOf(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).getSimpleName();
    }

    private void menu(String text, int item) {
        row(text).performLongClick();
        // The long press shows a popup whose content view's children are the menu items. Each
        // child whose text equals the string resource is clicked.
        ViewGroup menu = (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        for (int i = 0; i < menu.getChildCount(); i++)
            if (main.getString(item).contentEquals(((TextView) menu.getChildAt(i)).getText()))
                menu.getChildAt(i).performClick();
        // Idling runs the work the click posted before the test reads the list again.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Each shown conversation as "title|message|unread" ("" when the badge is hidden). */
    private List<String> rows() {
        // Idling first applies posted adapter updates. The exact 4000-pixel-tall layout then binds
        // every row, because RecyclerView creates children only for the space it has.
        shadowOf(Looper.getMainLooper()).idle();
        list.measure(View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 360, 4000);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView title = row.findViewById(R.id.main_alarms_list_item_titleView);
            if (title == null)
                continue;
            TextView flag = row.findViewById(R.id.main_alarms_list_item_flagNumView);
            rows.add(title.getText() + "|" + ((TextView) row.findViewById(R.id.main_alarms_list_item_msgView)).getText()
                    + "|" + (flag.getVisibility() == View.VISIBLE ? flag.getText() : ""));
        }
        return rows;
    }

    @Test
    public void conversationsShowTheLatestMessageAndUnreadCountAsTheyArrive() throws Exception {
        // Carol is not Ada's friend; she sends a chat and a friend request, which together with
        // Bob's chat and group message make four new rows.
        String carol = Host.register("carol@example.com", "Carol", "secret3");
        GroupEntityExtend hikers = new GroupEntityExtend();
        hikers.setG_id("900");
        hikers.setG_name("Hikers");
        // The group is cached after login has loaded the lists, so that reload does not replace it
        // and the group message gets the title Hikers.
        app().getGroupCache().addGroup(hikers);
        JsonObject request = new JsonObject();
        request.addProperty("user_uid", carol);
        request.addProperty("nickname", "Carol");
        JsonObject groupMessage = body(bob, "Bob", "Trail at nine");
        groupMessage.addProperty("t", "900");
        try (ImPeer bobsPhone = new ImPeer(bob, "secret2"); ImPeer carolsPhone = new ImPeer(carol, "secret3")) {
            bobsPhone.send(ada, 3, body(bob, "Bob", "See you").toString(), "fp-1");
            bobsPhone.send(ada, 45, groupMessage.toString(), "fp-2");
            carolsPhone.send(ada, 43, body(carol, "Carol", "Hi stranger").toString(), "fp-3");
            carolsPhone.send(ada, 7, request.toString(), "fp-4");
            // The test waits for six rows, the four new conversations plus two others; one of
            // those is Help, which has no unread count.
            Host.waitUntil("four conversations", () -> rows().size() == 6);
        }
        assertTrue(rows().containsAll(Arrays.asList("Bob|See you|1", "Hikers|Bob: Trail at nine|1", "Carol|Hi stranger|1",
                "Friend requests|Carol wants to be your friend|1", "Help|How to use the app|")));
        // The title shows the total unread count, here 1 from each of the four new conversations.
        Host.waitUntil("the tab's count", () -> "Messages (4)".equals(main.getTitle().toString()));

        // A newly built AlarmsActivity must show the same six rows, so the list is rebuilt from
        // stored state and not only from live updates.
        main = Robolectric.buildActivity(AlarmsActivity.class).setup().get();
        list = main.findViewById(R.id.main_alarms_list_listView);
        assertEquals(6, rows().size());
    }

    @Test
    public void tappingARowOpensItsChatOrScreen() throws Exception {
        friendAcceptedNotice();
        ChatMessageStore store = app().getChatMessageStore();
        // The second argument selects the conversation kind. Each row below must open the screen
        // for its kind, and kind 3 is rejected with a toast.
        store.updateChatConversation(main, 4, bob, "Bob", "See you", 0, 1, false);
        store.updateChatConversation(main, 8, "123", "Carol", "Hi stranger", 0, 1, false);
        store.updateChatConversation(main, 8, bob, "Bob", "Before we were friends", 0, 1, false);
        store.updateChatConversation(main, 9, "900", "Hikers", "Trail at nine", 0, 0, false);
        store.updateFriendRequestItem("124", "Dan", 0, 1, true, false);
        store.updateChatConversation(main, 3, "125", "Old kind", "?", 0, 0, false);
        assertEquals("FriendChattingActivity", tap("See you"));
        assertEquals("TempChattingActivity", tap("Hi stranger"));
        assertEquals("GroupChattingActivity", tap("Hikers"));
        assertEquals("FriendsReqListActivity", tap("Friend requests"));
        assertEquals("HelpActivity", tap("Help"));
        assertEquals("CommonWebActivity2", tap("Questions and answers"));
        assertEquals("FriendInfoActivity", tap("You and Bob are now friends"));

        // Bob now has both a friend chat and an earlier stranger chat. Tapping the stranger chat
        // first asks the user; accepting removes it (index -1), and the See you row still opens
        // the friend chat.
        row("Before we were friends").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog asked = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(asked.getMessage().toString().startsWith("Bob is already your friend"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("FriendChattingActivity", tap("See you"));
        assertEquals(-1, store.findAlarmIndex(8, bob));

        row("Old kind").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("无效的会话类型！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void longPressPinsMarksAndDeletesAndTheBadgeFollows() throws Exception {
        ChatMessageStore store = app().getChatMessageStore();
        long now = System.currentTimeMillis();
        // The later times decide the order: Hikers is newer, so it sits above Carol when nothing
        // is pinned. Carol's 2 unread give the title count 2.
        store.updateChatConversation(main, 8, "123", "Carol", "Hi stranger", now + 30_000, 2, false);
        store.updateChatConversation(main, 9, "900", "Hikers", "Trail at nine", now + 60_000, 0, false);
        Host.waitUntil("the badge", () -> "Messages (2)".equals(main.getTitle().toString()));

        // Pinning moves Carol to the top and shows the pin icon; unpinning returns the rows to
        // time order.
        menu("Carol", R.string.top_chat);
        assertTrue(rows().get(0).startsWith("Carol|"));
        assertEquals(View.VISIBLE, row("Carol").findViewById(R.id.main_alarms_list_item_alwayTopIconView).getVisibility());
        menu("Carol", R.string.cancel_top);
        assertTrue(rows().get(0).startsWith("Hikers|"));

        // After marking Carol read she has no badge and stays second. The title loses its count
        // once the total reaches 0, and marking Hikers unread brings back a count of 1.
        menu("Carol", R.string.set_as_read);
        assertEquals("Carol|Hi stranger|", rows().get(1));
        Host.waitUntil("the badge cleared", () -> "Messages".equals(main.getTitle().toString()));
        menu("Hikers", R.string.set_as_unread);
        Host.waitUntil("the badge", () -> "Messages (1)".equals(main.getTitle().toString()));

        // A system row such as Help refuses deletion and shows a toast.
        menu("Help", R.string.general_delete);
        assertEquals(main.getString(R.string.main_alarms_list_view_cant_delete_systemdefine), ShadowToast.getTextOfLatestToast());
        menu("Carol", R.string.general_delete);
        // A newer conversation lands on top while the delete confirmation is still open.
        // Confirming must still remove Carol's conversation, and Dan's row must survive.
        store.updateChatConversation(main, 8, "124", "Dan", "A newer chat lands on top", now + 90_000, 0, false);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Reloading the alarms shows that the deletion was stored, not only removed from the view.
        store.loadAlarms(main);
        assertEquals(-1, store.findAlarmIndex(8, "123"));
        assertEquals("Dan|A newer chat lands on top|", rows().get(0));
        assertEquals("Hikers|Trail at nine|1", rows().get(1));
        assertEquals(4, rows().size());
    }
}
