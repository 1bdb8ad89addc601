/*
 * Follows friend requests in both directions between the logged-in Ada and other users on the
 * host. ImPeer opens a live connection as another user, and nextData lets the test read what was
 * pushed to that user. Requests are sent either through the UI or directly with HttpRestHelper.
 * Their effects are checked on notifications, message-store records, the unread-request count and
 * FriendCache. Peers are opened in try-with-resources, so their connections close even when an
 * assertion fails.
 */
package com.selsatec.chat.logic.sns_friend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.network.http.HttpRestHelper;
import core.AppContainer;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import support.FriendSteps;
import support.Host;
import support.ImPeer;

@RunWith(RobolectricTestRunner.class)
public class FriendRequestTest {

    private String ada;
    private String bob;

    @Before
    public void setUp() throws Exception {
        Host.start();
        ada = Host.register("ada@example.com", "Ada", "secret1");
        bob = Host.register("bob@example.com", "Bob", "secret1");
    }

    private static AppContainer container() {
        return MyApplication.getInstance().getAppContainer();
    }

    /**
     * Every test logs in as Ada, but through this helper the test decides when login happens,
     * which the offline case depends on.
     */
    private static Activity logIn() {
        return FriendSteps.logIn("ada@example.com");
    }

    @Test
    public void aRequestFromTheProfileIsAnsweredBothWays() throws Exception {
        // Cyd is registered inside this test, so only this test has three users.
        String cyd = Host.register("cyd@example.com", "Cyd", "secret1");
        logIn();
        try (ImPeer bobsPhone = new ImPeer(bob, "secret1"); ImPeer cydsPhone = new ImPeer(cyd, "secret1")) {
            // Both peers are reached the same way: find by uid, open the profile, click add, then
            // wait for the sent toast.
            for (String uid : new String[]{bob, cyd}) {
                Activity profile = FriendSteps.started(FriendSteps.find(uid));
                assertTrue(profile.toString(), profile instanceof FriendInfoActivity);
                profile.findViewById(R.id.sns_friend_info_form_addFriendBtn).performClick();
                Host.waitUntil("the sent toast", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Friend request sent"));
            }
            // Bob's pushed message holds the request as a JSON string under "data", so it is
            // parsed a second time. The request names Ada by uid and by nickname.
            JsonObject request = JsonParser.parseString(bobsPhone.nextData(7).get("data").getAsString()).getAsJsonObject();
            assertEquals(ada, request.get("user_uid").getAsString());
            assertEquals("Ada", request.get("nickname").getAsString());
            // Cyd's push is read as well, which confirms her request arrived before the answers
            // below.
            cydsPhone.nextData(7);

            // Bob rejects through the host. Ada gets a notification and a message record for Bob,
            // and Bob stays out of her FriendCache.
            assertTrue(HttpRestHelper.submitProcessFriendRequest(bob, ada, false).isSuccess());
            Host.waitUntil("the rejected notice", () -> FriendSteps.notification(4) != null);
            assertNotNull(container().getChatMessageStore().getRecord(2, bob));
            assertFalse(container().getFriendCache().isFriend(bob));

            // Cyd accepts, so she joins the cache and a notification is raised. She is shown
            // online while her peer connection is still open.
            assertTrue(HttpRestHelper.submitProcessFriendRequest(cyd, ada, true).isSuccess());
            Host.waitUntil("the new friend", () -> container().getFriendCache().isFriend(cyd));
            assertNotNull(FriendSteps.notification(3));
            assertTrue(container().getFriendCache().getUserByUid(cyd).isOnline());
        }
    }

    @Test
    public void aRequestReceivedIsAcceptedFromTheList() throws Exception {
        Activity main = logIn();
        try (ImPeer bobsPhone = new ImPeer(bob, "secret1")) {
            // This request is made after Ada has logged in, so it arrives live and raises the
            // unread count to exactly 1.
            assertTrue(HttpRestHelper.submitAddFriendRequest(bob, ada).isSuccess());
            Host.waitUntil("the request badge", () -> Integer.valueOf(1).equals(container().getFriendRequestUnreadCount().getValue()));
            assertNotNull(FriendSteps.notification(1));

            RecyclerView friends = main.findViewById(R.id.main_friends_listView);
            // Row 1 of the Friends list is the entry that opens the request list.
            Host.waitUntil("the header rows", () -> friends.findViewHolderForAdapterPosition(1) != null);
            friends.findViewHolderForAdapterPosition(1).itemView.performClick();
            Activity list = FriendSteps.started(main);
            assertTrue(list instanceof FriendsReqListActivity);
            RecyclerView rows = list.findViewById(R.id.friends_req_list_listView);
            Host.waitUntil("the request row", () -> rows.findViewHolderForAdapterPosition(0) != null);
            rows.findViewHolderForAdapterPosition(0).itemView.performClick();
            Activity process = FriendSteps.started(list);
            process.findViewById(R.id.friend_req_process_acceptBtn).performClick();
            Host.waitUntil("the screen to close", process::isFinishing);
            // Robolectric does not resume the list when the process screen finishes, so onResume
            // is called directly. The list must then drop the answered request and show its empty
            // view.
            InstrumentationRegistry.getInstrumentation().callActivityOnResume(list);
            Host.waitUntil("the answered request to leave the list", () -> rows.getAdapter().getItemCount() == 0
                    && list.findViewById(R.id.friends_req_list_emptyView).getVisibility() == View.VISIBLE);

            // Bob's peer receives the acceptance, with Ada's uid under "from".
            JsonObject accepted = bobsPhone.nextData(10);
            assertEquals(ada, accepted.get("from").getAsString());
            Host.waitUntil("Bob in the list", () -> container().getFriendCache().isFriend(bob));
            assertTrue(HttpRestHelper.queryFriendList(bob).getReturnValue().toString().contains(ada));
            // Once the two are friends, a repeated request from Bob is refused by the host.
            assertFalse("asking a friend again", HttpRestHelper.submitAddFriendRequest(bob, ada).isSuccess());
        }
    }

    @Test
    public void requestsMadeWhileOfflineAreCountedAtLoginAndLiveOnesAddUp() {
        // The request is sent before login, so it must be picked up when Ada logs in: both the
        // badge and the request record have to appear.
        assertTrue(HttpRestHelper.submitAddFriendRequest(bob, ada).isSuccess());
        logIn();
        Host.waitUntil("the request badge and row", () -> Integer.valueOf(1).equals(container().getFriendRequestUnreadCount().getValue())
                && container().getChatMessageStore().getRecord(1, null) != null);

        String cyd = Host.register("cyd@example.com", "Cyd", "secret1");
        assertTrue(HttpRestHelper.submitAddFriendRequest(cyd, ada).isSuccess());
        // A second, live request adds to the same record, so its flag number becomes "2" and the
        // badge then follows it to 2.
        Host.waitUntil("both on the row", () -> "2".equals(container().getChatMessageStore().getRecord(1, null).getFlagNum()));
        Host.waitUntil("the badge as the row", () -> Integer.valueOf(2).equals(container().getFriendRequestUnreadCount().getValue()));
    }
}
