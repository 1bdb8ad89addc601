/*
 * Checks how a group leaves Ada's lists: she quits as a plain member, she dismisses a group she
 * owns, or other users rename the group, remove her from it or dismiss it. The first argument of
 * groupBy is the owner, and that decides which actions the info screen allows. Changes made by
 * others go straight to the host through HttpRestHelper, and the test waits for them to reach the
 * open chat screen, GroupCache and the message store.
 */
package com.selsatec.chat.logic.sns_group;

import static com.selsatec.chat.logic.sns_group.GroupSteps.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.chat_group.GroupChattingActivity;
import com.selsatec.chat.logic.chat_root.model.Message;
import com.selsatec.chat.network.http.HttpRestHelper;
import com.selsatec.chat.utils.ActivityIntents;
import java.util.ArrayList;
import java.util.Arrays;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import support.Host;
import support.ImPeer;

@RunWith(RobolectricTestRunner.class)
public class GroupLeaveTest {

    @Before
    public void setUp() throws Exception {
        threeUsers();
    }

    @Test
    public void aMemberMayNotRenameOrDismissSeesTheMembersAndQuits() throws Exception {
        // Bob owns this group, so Ada is only a member here.
        String gid = groupBy(bob, "Bob", ada, cid);
        logIn(1);
        try (ImPeer bobsPhone = new ImPeer(bob, "secret1")) {
            GroupInfoActivity info = openInfo(gid);
            info.findViewById(R.id.groupchat_groupinfo_groupNameBtn).performClick();
            // A member trying to rename or dismiss gets a warning toast instead of an edit dialog.
            assertEquals(info.getString(R.string.group_info_edit_group_name_wran), toast());
            info.findViewById(R.id.groupchat_groupinfo_invite_dismissBtn).performClick();
            assertEquals(info.getString(R.string.group_info_group_sismiss_wran), toast());

            GroupMemberActivity list = GroupMembersTest.members(info, R.id.groupchat_groupinfo_membersBtn);
            ListView rows = list.findViewById(R.id.groupchat_groupmember_list_listView);
            // All three members are listed. The owner's row 0 shows the owner flag and no
            // checkbox, and a member gets no title-bar action button.
            assertEquals(3, rows.getAdapter().getCount());
            View bobsRow = rows.getAdapter().getView(0, null, rows);
            assertEquals(View.VISIBLE, bobsRow.findViewById(R.id.groupchat_groupmember_list_item_ownerFlagView).getVisibility());
            assertEquals(View.GONE, bobsRow.findViewById(R.id.groupchat_groupmember_list_item_selectCb).getVisibility());
            assertEquals(View.GONE, list.getTitleBar().getRightGeneralButton().getVisibility());

            info.findViewById(R.id.groupchat_groupinfo_invite_exitGroupBtn).performClick();
            press();
            // Quitting tells Bob with a message that contains Ada's name.
            assertTrue(body(bobsPhone.nextData(49)).get("m").getAsString().contains("Ada"));
            Host.waitUntil("the group gone", () -> group(gid) == null);
            // Quitting finishes the screen with result code 2002. Dismissing below gives 2001.
            assertEquals(2002, shadowOf(info).getResultCode());
        }
    }

    @Test
    public void theOwnerDismissesTheGroup() throws Exception {
        String gid = groupBy(ada, "Ada", bob, cid);
        logIn(1);
        try (ImPeer bobsPhone = new ImPeer(bob, "secret1")) {
            GroupInfoActivity info = openInfo(gid);
            info.findViewById(R.id.groupchat_groupinfo_invite_dismissBtn).performClick();
            press();
            bobsPhone.nextData(49);
            Host.waitUntil("the group gone", () -> group(gid) == null);
            assertEquals(2001, shadowOf(info).getResultCode());
            // Dismissing also removes the group's record from the message store.
            assertNull(container().getChatMessageStore().getRecord(9, gid));
        }
    }

    @Test
    public void renamedKickedAndDismissedByOthersChangeTheListsAndScreens() throws Exception {
        String kept = groupBy(bob, "Bob", ada);
        String kicked = groupBy(bob, "Bob", ada, cid);
        String dismissed = groupBy(cid, "Cid", ada);
        logIn(3);
        // The chat screen for the kept group stays open, so the rename can be seen in its title as
        // it happens.
        GroupChattingActivity chat = Robolectric.buildActivity(GroupChattingActivity.class,
                ActivityIntents.groupChattingIntent(RuntimeEnvironment.getApplication(), kept, "Bob、Ada")).setup().get();

        HttpRestHelper.submitGroupNameModifyToServer("Club", kept, bob, "Bob");
        TextView title = chat.findViewById(R.id.multi_chatting_list_view_titileView);
        Host.waitUntil("the new title", () -> "Club".equals(title.getText().toString()));
        assertEquals("Club", group(kept).getG_name());
        // The rename also reaches the group's message record, whose alarm content quotes the new
        // name.
        Host.waitUntil("the notice in the Messages tab", () -> container().getChatMessageStore().getRecord(9, kept).getAlarmContent().contains("\"Club\""));

        ArrayList<ArrayList<String>> rows = new ArrayList<>();
        // Each inner list describes one removed member as group id, uid and nickname.
        rows.add(new ArrayList<>(Arrays.asList(kicked, ada, "Ada")));
        HttpRestHelper.submitRemoveMembers(bob, "Bob", kicked, rows);
        Host.waitUntil("the group Ada was removed from gone", () -> group(kicked) == null);

        HttpRestHelper.submitDismissGroupToServer(cid, "Cid", dismissed);
        Host.waitUntil("the dismissed group gone", () -> group(dismissed) == null);
        // Only the kept group remains in the cache after the removal and the dismissal.
        assertEquals(1, container().getGroupCache().groupCount());
        ArrayList<Message> notices = container().getGroupMessageCache().getMessages(chat, dismissed).getDataList();
        // The dismissed group's history ends with a notice that mentions "dismissed", read through
        // the chat screen as context.
        assertTrue(notices.get(notices.size() - 1).getText().contains("dismissed"));
    }
}
