/*
 * Tests the search screen reached from the alarms list. One keyword must match a friend, groups, a
 * group message and private messages, and the result rows must expand and open chats. Blank
 * keywords must find nothing. setUp registers two befriended users, logs one in, puts four groups
 * straight into the group cache and saves messages in the chat databases before the search is
 * opened. Rows are read only after a forced layout of the RecyclerView, because rows that were
 * never laid out have no child views.
 */
package com.selsatec.chat.logic.search;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import app.chatdb.GroupChatMsgDao;
import app.chatdb.PrivateChatMsgDao;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.dto.GroupEntityExtend;
import com.selsatec.chat.logic.alarm.AlarmsTest;
import com.selsatec.chat.logic.chat_root.model.Message;
import core.AppContainer;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import support.Host;

/**
 * The fixed 360dp by 640dp mdpi screen makes the 360-pixel width used in results() match the real
 * screen width.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class SearchTest {

    private String ada, bob;
    private Activity main;

    @Before
    public void setUp() throws Exception {
        Host.start();
        bob = Host.register("bob@example.com", "Bob", "secret2");
        ada = Host.register("ada@example.com", "Ada", "secret1");
        Host.befriend(ada, bob);
        main = AlarmsTest.logInAndLoadLists("ada@example.com", "secret1");
        AppContainer app = MyApplication.getInstance().getAppContainer();
        // Groups 901 to 904 all contain "Bo" in their names. Group 901 also gets one message
        // below.
        for (int i = 1; i <= 4; i++) {
            GroupEntityExtend g = new GroupEntityExtend();
            g.setG_id("90" + i);
            g.setG_name("Bobsleigh " + i);
            app.getGroupCache().addGroup(g);
        }
        // Two of the three private messages contain "bo": "bonjour Ada" and "bonne nuit". That is
        // the match count the friend's message row reports.
        PrivateChatMsgDao.getInstance(main).saveMessage(ada, bob, message(bob, "bonjour Ada", 1));
        PrivateChatMsgDao.getInstance(main).saveMessage(ada, bob, message(ada, "bonne nuit", 2));
        PrivateChatMsgDao.getInstance(main).saveMessage(ada, bob, message(bob, "see you", 3));
        GroupChatMsgDao.getInstance(main).saveGroupMessage(ada, "901", message(bob, "a boat trip", 4));
    }

    private static Message message(String sender, String text, int n) {
        Message m = new Message();
        m.setSenderId(sender);
        m.setText(text);
        m.setMsgType(0);
        // Dates fall one minute before now and rise with n, so message 3 is the newest. The
        // fingerprint fp-n lets a chat intent name which message to highlight.
        m.setDate(System.currentTimeMillis() - 60_000 + n);
        m.setFingerPrintOfProtocal("fp-" + n);
        return m;
    }

    private static Activity open(Intent intent) {
        return Robolectric.buildActivity(Host.classOf(intent), intent).setup().get();
    }

    private static Intent nextStarted() {
        // Waits with peek so the intent stays queued, then takes it off the queue.
        Host.waitUntil("the next screen", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** The result rows as "name|second line" (a "see more" row as its text), in order. */
    private static List<String> results(Activity search, List<View> views) {
        // Idling first delivers pending adapter updates. The list is then measured and laid out
        // 4000 pixels tall so every row gets a view, because a RecyclerView only creates children
        // for rows that fit.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = search.findViewById(R.id.search_listView);
        list.measure(View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 360, 4000);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView more = row.findViewById(R.id.search_result_item_see_more_descView);
            // A "see more" row has its own text view and no name, so it is recorded by its text
            // alone.
            rows.add(more != null ? more.getText().toString()
                    : ((TextView) row.findViewById(R.id.search_result_item_nameView)).getText() + "|"
                    + ((TextView) row.findViewById(R.id.search_result_item_nicknameView)).getText());
            views.add(row);
        }
        return rows;
    }

    @Test
    public void searchFindsFriendsGroupsAndMessagesAndOpensAResult() throws Exception {
        main.findViewById(R.id.main_alarms_searchView).performClick();
        Activity search = open(nextStarted());
        ((EditText) search.findViewById(R.id.search_keywordEdit)).setText("bo");
        shadowOf(Looper.getMainLooper()).idle();
        List<View> views = new ArrayList<>();
        List<String> rows = results(search, views);
        // For "bo", row 0 is the friend. Rows 1 to 3 are groups counting down from 904, and row 4
        // offers the one remaining group. Row 5 is the matched message in group 901, and row 6 is
        // the friend's row counting two matching messages.
        assertEquals("Bob|", rows.get(0));
        assertEquals("Bobsleigh 4|", rows.get(1));
        assertEquals(main.getString(R.string.view_more) + "1 Groups", rows.get(4));
        assertEquals("Bobsleigh 1|a boat trip", rows.get(5));
        assertEquals("Bob|2条相关的聊天记录", rows.get(6));

        // Expanding replaces row 4 with the last group, 901. The views are collected again because
        // the old row views no longer line up with positions.
        views.get(4).performClick();
        views.clear();
        assertEquals("Bobsleigh 1|", results(search, views).get(4));
        views.get(1).performClick();
        assertEquals("GroupChattingActivity", Host.classOf(nextStarted()).getSimpleName());

        // views now come from the expanded list, and row 6 is still the friend's message row. It
        // opens a detail list of the two matches.
        views.get(6).performClick();
        Activity detail = open(nextStarted());
        views.clear();
        assertEquals(2, results(detail, views).size());
        // The detail lists the newest match first, so row 1 is message 1 and the chat is asked to
        // highlight fp-1.
        views.get(1).performClick();
        Intent chat = nextStarted();
        assertEquals("FriendChattingActivity", Host.classOf(chat).getSimpleName());
        assertEquals("fp-1", chat.getStringExtra("__highlight_msg_fp__"));
    }

    @Test
    public void aBlankKeywordFindsNothingAndShowsNoHint() {
        // A keyword of only spaces yields no rows and keeps the empty hint hidden, while a keyword
        // that matches nothing shows the hint.
        Activity search = open(new Intent(main, SearchActivity.class));
        ((EditText) search.findViewById(R.id.search_keywordEdit)).setText("   ");
        assertEquals(0, results(search, new ArrayList<>()).size());
        assertEquals(View.GONE, search.findViewById(R.id.search_emptyView).getVisibility());
        ((EditText) search.findViewById(R.id.search_keywordEdit)).setText("zebra");
        assertEquals(View.VISIBLE, search.findViewById(R.id.search_emptyView).getVisibility());
    }
}
