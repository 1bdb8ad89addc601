/*
 * Covers group flows from Ada's side: creating a group from the groups tab, joining one through a
 * scanned link, and sending and receiving in the channel row of the groups list. Each test starts
 * with threeUsers and logs Ada in with the number of groups she should already have. Each also
 * opens an ImPeer connection for Bob, through which packets meant for him are read with nextData
 * and packets from him are injected with send.
 */
package com.selsatec.chat.logic.sns_group;

import static com.selsatec.chat.logic.sns_group.GroupSteps.*;
import static org.junit.Assert.*;

import android.widget.Button;
import android.widget.TextView;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import com.google.gson.JsonObject;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.chat_group.GroupChattingActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import support.Host;
import support.ImPeer;

@RunWith(RobolectricTestRunner.class)
public class GroupsTest {

    @Before
    public void setUp() throws Exception {
        threeUsers();
    }

    @Test
    public void createAGroupByPickingFriendsFromTheGroupsTab() throws Exception {
        // Ada belongs to no group yet, so login waits for an empty group cache.
        FragmentActivity main = logIn(0);
        try (ImPeer bobsPhone = new ImPeer(bob, "secret1")) {
            GroupsFragment tab = groupsTab(main);
            tab.getView().findViewById(R.id.main_groups_createGroupBtn).performClick();
            GroupMemberActivity pickFriends = open(GroupMemberActivity.class);
            Button ok = pickFriends.getTitleBar().getRightGeneralButton();
            // The confirm button is disabled while no friend is picked.
            assertFalse(ok.isEnabled());

            pick(pickFriends, "Bob", "Cid");
            // The button label ends with the number picked in parentheses: two friends give "(2)".
            assertTrue(ok.getText().toString().endsWith("(2)"));
            ok.performClick();
            // Creation finishes asynchronously. Once the cache holds the group, the app starts the
            // group chat, which open then consumes.
            Host.waitUntil("the new group", () -> container().getGroupCache().groupCount() == 1);
            GroupChattingActivity chat = open(GroupChattingActivity.class);
            // The chat title joins the members' nicknames with "、", with the owner first.
            assertEquals("Ada、Bob、Cid", ((TextView) chat.findViewById(R.id.multi_chatting_list_view_titileView)).getText().toString());

            // Bob receives an invitation packet whose initveBeNickName is Ada's nickname.
            JsonObject invited = body(bobsPhone.nextData(46));
            assertEquals("Ada", invited.get("initveBeNickName").getAsString());

            // Idles so the tab's list reflects the new group before its rows are counted.
            idle();
            RecyclerView list = tab.getView().findViewById(R.id.main_groups_listView);
            // Two rows with one group in the cache: the list also carries the channel row that
            // talkInTheWorldChannel clicks.
            assertEquals(2, list.getAdapter().getItemCount());
        }
    }

    @Test
    public void joinAGroupByItsQrCode() throws Exception {
        // The group is owned by Bob with Cid. Ada is not a member, so she logs in expecting no
        // groups.
        String gid = groupBy(bob, "Bob", cid);
        FragmentActivity main = logIn(0);
        try (ImPeer bobsPhone = new ImPeer(bob, "secret1")) {
            // Hands the scanned text straight to the scan handler; the link ends with the group
            // id.
            com.selsatec.chat.logic.qrcode.QRCodeScanActivity.processScanResult(main, "52im_rainbowchat://join_group/" + gid);
            JoinGroupActivity join = open(JoinGroupActivity.class);
            Button joinButton = join.findViewById(R.id.join_group_joinBtn);
            // The join button turns enabled once the group's details have loaded, which also fills
            // the name view.
            Host.waitUntil("the group shown", joinButton::isEnabled);
            assertEquals("Bob、Cid", text(join, R.id.join_group_nameView));
            joinButton.performClick();
            // group(gid) stays null until the cache learns of the group, so it is checked before
            // the member count is read.
            Host.waitUntil("the group joined", () -> group(gid) != null && "3".equals(group(gid).getG_member_count()));
            open(GroupChattingActivity.class);
            // Bob, as a member, is told in a message that names Ada.
            assertTrue(body(bobsPhone.nextData(47)).get("m").getAsString().contains("Ada"));
        }
    }

    @Test
    public void talkInTheWorldChannel() throws Exception {
        FragmentActivity main = logIn(0);
        try (ImPeer bobsPhone = new ImPeer(bob, "secret1")) {
            RecyclerView list = groupsTab(main).getView().findViewById(R.id.main_groups_listView);
            // The row is matched by the text of its name view.
            clickRow(list, R.id.main_groups_item_nameView, "世界频道", 0);
            GroupChattingActivity chat = open(GroupChattingActivity.class);
            ((android.widget.EditText) chat.findViewById(R.id.multi_chatting_list_view_msgEdit)).setText("hello world");
            chat.findViewById(R.id.multi_chatting_list_view_sendBtn).performClick();
            // Ada's message reaches Bob with t set to "-1" and her text in m.
            JsonObject got = body(bobsPhone.nextData(45));
            assertEquals("-1", got.get("t").getAsString());
            assertEquals("hello world", got.get("m").getAsString());

            // Bob's reply reuses the body of Ada's packet with a new sender and text. The chat
            // list then holds both messages, hence a count of 2.
            got.addProperty("f", bob);
            got.addProperty("m", "hi from Bob");
            bobsPhone.send("0", 44, got.toString(), "fp-world");
            android.widget.ListView messages = chat.findViewById(R.id.multi_chatting_list_view_listView);
            Host.waitUntil("Bob's world message", () -> messages.getAdapter().getCount() == 2);
        }
    }
}
