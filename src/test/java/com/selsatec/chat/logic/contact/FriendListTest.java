/*
 * Checks the contacts list on the main screen. Friends are shown by name, with online and offline
 * flags that follow their peers' IM connections, and a footer row counts them. Rows open the
 * friend's profile or the find-friend form. Each test registers fresh users on a newly started
 * host.
 */
package com.selsatec.chat.logic.contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.sns_friend.FindFriendFormActivity;
import com.selsatec.chat.logic.sns_friend.FriendInfoActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import support.FriendSteps;
import support.Host;
import support.ImPeer;

@RunWith(RobolectricTestRunner.class)
public class FriendListTest {

    private String ada;
    private String bob;
    private String cyd;
    private RecyclerView list;

    @Before
    public void setUp() throws Exception {
        Host.start();
        ada = Host.register("ada@example.com", "Ada", "secret1");
        bob = Host.register("bob@example.com", "Bob", "secret1");
        cyd = Host.register("cyd@example.com", "Cyd", "secret1");
    }

    /**
     * RecyclerView has no holder for a position until that row is laid out, so this polls until
     * the row exists before returning its view.
     */
    private View row(int position) {
        Host.waitUntil("row " + position, () -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Both flags are checked so that a row showing both, or neither, does not count as online.
     */
    private boolean shownOnline(int position) {
        return row(position).findViewById(R.id.contact_item_friend_statusOnlineFlagView).getVisibility() == View.VISIBLE
                && row(position).findViewById(R.id.contact_item_friend_statusOfflineFlagView).getVisibility() != View.VISIBLE;
    }

    private String name(int position) {
        return ((TextView) row(position).findViewById(R.id.contact_item_nameView)).getText().toString();
    }

    @Test
    public void friendsAreListedWithTheirStateAndCount() throws Exception {
        Host.befriend(cyd, ada);
        Host.befriend(bob, ada);
        try (ImPeer bobsPhone = new ImPeer(bob, "secret1")) {
            Activity main = FriendSteps.logIn("ada@example.com");
            list = main.findViewById(R.id.main_friends_listView);
            // The adapter holds three fixed rows before the friends and one count row after them.
            // Two friends therefore give 3 + 2 + 1 = 6 items, with the friends at positions 3 and
            // 4 and the count at 5.
            Host.waitUntil("two friends", () -> list.getAdapter().getItemCount() == 3 + 2 + 1);
            assertEquals("Bob", name(3));
            assertEquals("Cyd", name(4));
            // Only bob has an open IM connection here, so only his row is flagged online.
            assertTrue(shownOnline(3));
            assertTrue(!shownOnline(4));
            assertEquals("2" + main.getString(R.string.friend_count),
                    ((TextView) row(5).findViewById(R.id.countTextView)).getText().toString());

            // Closing and opening the peers' connections must flip the flags live, without the
            // list being reloaded.
            bobsPhone.close();
            Host.waitUntil("Bob shown offline", () -> !shownOnline(3));
            try (ImPeer cydsPhone = new ImPeer(cyd, "secret1")) {
                Host.waitUntil("Cyd shown online", () -> shownOnline(4));
            }

            row(3).performClick();
            Activity profile = FriendSteps.started(main);
            assertTrue(profile instanceof FriendInfoActivity);
            assertEquals(bob, ((TextView) profile.findViewById(R.id.sns_friend_info_form_uidView)).getText().toString());
            // Position 0 is the first fixed row, which opens the find-friend form.
            row(0).performClick();
            assertTrue(FriendSteps.started(main) instanceof FindFriendFormActivity);
        }
    }

    @Test
    public void anEmptyListSaysSo() {
        Activity main = FriendSteps.logIn("ada@example.com");
        list = main.findViewById(R.id.main_friends_listView);
        assertEquals(main.getString(R.string.friend_list_empty),
                ((TextView) row(3).findViewById(R.id.countTextView)).getText().toString());
    }
}
