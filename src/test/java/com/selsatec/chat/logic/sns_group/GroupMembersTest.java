/*
 * Drives the group member screens under Robolectric. Ada's group is opened on its info screen, and
 * each member list is opened from one of its buttons. Rows are picked and confirmed, and each
 * result is checked both on the other users' ImPeer connections and in the app's group cache. For
 * every list, members and confirm must run in that order. members opens the list the button
 * started and waits for its rows. confirm presses the title-bar button, waits for the list to
 * finish and hands its result back to the info screen by hand, because activities built by
 * Robolectric controllers do not route results to each other.
 */
package com.selsatec.chat.logic.sns_group;

import static com.selsatec.chat.logic.sns_group.GroupSteps.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import com.google.gson.JsonObject;
import com.selsatec.chat.R;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import support.Host;
import support.ImPeer;

@RunWith(RobolectricTestRunner.class)
public class GroupMembersTest {

    @Before
    public void setUp() throws Exception {
        // Every test starts from the same server state: three registered users, with Bob and Cid
        // as Ada's friends.
        threeUsers();
    }

    static GroupMemberActivity members(GroupInfoActivity info, int button) {
        info.findViewById(button).performClick();
        GroupMemberActivity list = open(GroupMemberActivity.class);
        ListView rows = list.findViewById(R.id.groupchat_groupmember_list_listView);
        // The rows load asynchronously, so waiting for a non-empty adapter keeps a later pick from
        // scanning an empty list.
        Host.waitUntil("the members", () -> rows.getAdapter().getCount() > 0);
        return list;
    }

    static void confirm(GroupInfoActivity info, GroupMemberActivity list) {
        Button ok = list.getTitleBar().getRightGeneralButton();
        ok.performClick();
        // The list closes only once the change it submitted has gone through, so isFinishing marks
        // the point at which its result is ready.
        Host.waitUntil("the change", list::isFinishing);
        // Pairs the intent the info screen started for a result with the list's result code and
        // intent, delivering them as onActivityResult would.
        shadowOf(info).receiveResult(shadowOf(info).getNextStartedActivityForResult().intent,
                shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
    }

    @Test
    public void theOwnerInvitesRemovesAndHandsTheGroupOver() throws Exception {
        // The group is created on the server before login, so logIn(1) can wait for exactly this
        // one group to reach Ada's cache.
        String gid = groupBy(ada, "Ada", bob);
        logIn(1);
        try (ImPeer bobsPhone = new ImPeer(bob, "secret1"); ImPeer cidsPhone = new ImPeer(cid, "secret1")) {
            GroupInfoActivity info = openInfo(gid);
            GroupMemberActivity invite = members(info, R.id.groupchat_groupinfo_inviteBtn);
            // Only one row is offered for inviting, and pick then finds it by the nickname Cid.
            assertEquals(1, ((ListView) invite.findViewById(R.id.groupchat_groupmember_list_listView)).getAdapter().getCount());
            pick(invite, "Cid");
            confirm(info, invite);
            // nextData takes the expected packet number and returns the next such packet on that
            // connection; body unwraps its data string, which must carry this group's id.
            assertEquals(gid, body(cidsPhone.nextData(46)).get("g_id").getAsString());
            assertTrue(body(bobsPhone.nextData(47)).get("m").getAsString().contains("Cid"));
            // The cache keeps the member count as a string: two members plus Cid gives "3".
            assertEquals("3", group(gid).getG_member_count());

            GroupMemberActivity manage = members(info, R.id.groupchat_groupinfo_membersBtn);
            pick(manage, "Ada", "Cid");
            // Two rows were clicked but the button counts one selection, so Ada's own row does not
            // add to the count.
            assertTrue(manage.getTitleBar().getRightGeneralButton().getText().toString().endsWith("(1)"));
            confirm(info, manage);
            // Consumes Cid's packet for this step, so the member count is read only after the
            // removal has reached him.
            cidsPhone.nextData(48);
            // The count label begins with the number followed by a space; split(" ")[0] takes "2"
            // from it.
            assertEquals("2", text(info, R.id.groupchat_groupinfo_members_count).split(" ")[0]);

            GroupMemberActivity transfer = members(info, R.id.groupchat_groupinfo_invite_transferBtn);
            pick(transfer, "Bob");
            confirm(info, transfer);
            JsonObject told = body(bobsPhone.nextData(50));
            assertTrue(told.get("m").getAsString().contains("Bob"));
            assertEquals(bob, group(gid).getG_owner_user_uid());
            // After the hand-over Bob owns the group, so the info screen hides the block of
            // owner-only buttons from Ada.
            assertEquals(View.GONE, info.findViewById(R.id.groupchat_groupinfo_ownerBtns_ll).getVisibility());
        }
    }

    @Test
    public void theOwnerMutesAllAndLetsOneMemberSpeak() throws Exception {
        String gid = groupBy(ada, "Ada", bob, cid);
        logIn(1);
        try (ImPeer bobsPhone = new ImPeer(bob, "secret1")) {
            GroupInfoActivity info = openInfo(gid);
            info.findViewById(R.id.groupchat_groupinfo_msgForbiddenSpeechBtn).performClick();
            GroupForbiddenSpeechActivity mute = open(GroupForbiddenSpeechActivity.class);
            ListView rows = mute.findViewById(R.id.group_forbidden_speech_membersView);
            // The adapter is null until the members arrive. Two rows are expected out of a group
            // of three.
            Host.waitUntil("the members", () -> rows.getAdapter() != null && rows.getAdapter().getCount() == 2);
            mute.findViewById(R.id.group_forbidden_speech_muteAll_switch).performClick();
            // Bob is told the new flag value 1 in the packet's shared_preferences field, and the
            // test then waits for the same value in Ada's cache.
            assertEquals(1, body(bobsPhone.nextData(52)).get("shared_preferences").getAsInt());
            Host.waitUntil("the mute-all flag", () -> group(gid).getShared_preferences() == 1);

            // Clicks position 1 with a view the adapter builds for it. The speechable list Bob
            // then receives holds Cid's uid at index 1.
            rows.performItemClick(rows.getAdapter().getView(1, null, rows), 1, 1);
            assertEquals(cid, body(bobsPhone.nextData(53)).get("speechableUserList").getAsJsonArray().get(1).getAsString());
            Host.waitUntil("Cid may speak", () -> group(gid).getSpeechableUserList().contains(cid));
            // The clicked row stays checked in the list, which is what the screen shows for a
            // member allowed to speak.
            assertTrue(rows.isItemChecked(1));
        }
    }
}
