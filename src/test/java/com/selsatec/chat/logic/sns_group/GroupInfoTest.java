/*
 * Exercises the group info screen as seen by the group's owner, using the static helpers of
 * GroupSteps for users, groups, login, dialogs and reading views. Each test creates a group on the
 * host with Ada first, logs in, opens the info screen, and edits one field at a time through a
 * dialog filled by save. A live ImPeer for Bob checks what the other members receive, and the
 * cached group is compared with what the screen shows.
 */
package com.selsatec.chat.logic.sns_group;

import static com.selsatec.chat.logic.sns_group.GroupSteps.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import com.google.gson.JsonObject;
import com.selsatec.chat.R;
import com.selsatec.chat.utils.PreferenceStore;
import monitor.NetworkMonitor;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import support.Host;
import support.ImPeer;

@RunWith(RobolectricTestRunner.class)
public class GroupInfoTest {

    @Before
    public void setUp() throws Exception {
        threeUsers();
    }

    @Test
    public void theOwnerRenamesTheGroupAndTheMembersAreTold() throws Exception {
        String gid = groupBy(ada, "Ada", bob, cid);
        logIn(1);
        try (ImPeer bobsPhone = new ImPeer(bob, "secret1")) {
            GroupInfoActivity info = openInfo(gid);
            // A group with no name set shows its members' nicknames joined by "、".
            assertEquals("Ada、Bob、Cid", text(info, R.id.groupchat_groupinfo_groupName_text));
            info.findViewById(R.id.groupchat_groupinfo_groupNameBtn).performClick();
            // An empty name is refused with a toast, and Bob's peer receives nothing for it.
            save(R.id.groupchat_groupinfo_edit_gnameView, "");
            assertEquals(info.getString(R.string.group_info_name_not_null), toast());

            info.findViewById(R.id.groupchat_groupinfo_groupNameBtn).performClick();
            save(R.id.groupchat_groupinfo_edit_gnameView, "Team");
            // The pushed body carries the new name under the key "nnewGroupName", spelled exactly
            // as here.
            JsonObject renamed = body(bobsPhone.nextData(51));
            assertEquals("Team", renamed.get("nnewGroupName").getAsString());
            Host.waitUntil("the new name", () -> "Team".equals(text(info, R.id.groupchat_groupinfo_groupName_text)));
            assertEquals("Team", group(gid).getG_name());
        }
    }

    @Test
    public void offlineTheInfoOpensFromTheCachedGroup() throws Exception {
        String gid = groupBy(ada, "Ada", bob, cid);
        logIn(1);
        // With the network marked disconnected, the screen still opens and takes the name from the
        // cached group.
        NetworkMonitor.getInstance().setConnected(false);
        assertEquals("Ada、Bob、Cid", text(openInfo(gid), R.id.groupchat_groupinfo_groupName_text));
    }

    @Test
    public void noticeNicknameQrCodeSwitchesAndHistory() throws Exception {
        String gid = groupBy(ada, "Ada", bob, cid);
        logIn(1);
        try (ImPeer bobsPhone = new ImPeer(bob, "secret1")) {
            GroupInfoActivity info = openInfo(gid);
            info.findViewById(R.id.groupchat_groupinfo_nickNameInGroupBtn).performClick();
            save(R.id.groupchat_groupinfo_edit_nickname_in_groupView, "Ace");
            Host.waitUntil("my nickname", () -> "Ace".equals(text(info, R.id.groupchat_groupinfo_nickNameInGroup_text)));

            info.findViewById(R.id.groupchat_groupinfo_notice_LL).performClick();
            save(R.id.groupchat_groupinfo_edit_noticeView, "Be nice");
            // After the notice is saved, a dialog offers to announce it. The test waits until that
            // dialog's positive button carries the announcement label.
            Host.waitUntil("the offer to announce", () -> dialog().getButton(DialogInterface.BUTTON_POSITIVE) != null
                    && info.getString(R.string.announcement).contentEquals(dialog().getButton(DialogInterface.BUTTON_POSITIVE).getText()));
            assertEquals("Be nice", text(info, R.id.groupchat_groupinfo_noticeView));
            press();
            // The announcement sent to Bob is the announcement prefix plus the notice text, has
            // "0" as the first entry of "at", and uses the nickname Ace set just before.
            JsonObject announced = body(bobsPhone.nextData(45));
            assertEquals(info.getString(R.string.group_announcement) + "Be nice", announced.get("m").getAsString());
            assertEquals("0", announced.get("at").getAsJsonArray().get(0).getAsString());
            assertEquals("Ace", announced.get("nickName").getAsString());
            // Announcing closes the info screen, so a fresh one is opened for the switch checks.
            Host.waitUntil("the screen closed", info::isFinishing);

            GroupInfoActivity again = openInfo(gid);
            again.findViewById(R.id.groupchat_groupinfo_msgNoPromtBtn).performClick();
            assertFalse(PreferenceStore.isGroupMessageToneEnabled(again, gid));
            again.findViewById(R.id.groupchat_groupinfo_topBtn).performClick();
            assertTrue(container().getChatMessageStore().isChatTop(9, gid));
            again.findViewById(R.id.groupchat_groupinfo_showNickBtn).performClick();
            // The show-nickname button is the one that clears isGroupNotifySoundEnabled for this
            // group.
            assertFalse(PreferenceStore.isGroupNotifySoundEnabled(again, gid));
            again.findViewById(R.id.groupchat_groupinfo_qrcodeBtn).performClick();
            Intent qr = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertTrue(qr.getComponent().getClassName().endsWith("QRCodeGenerateActivity"));
            // The QR screen receives the group id under the "__id__" extra.
            assertEquals(gid, qr.getStringExtra("__id__"));

            // History must be non-empty first, so the wait after clearing proves that messages
            // were actually removed.
            assertFalse(container().getGroupMessageCache().getMessages(again, gid).getDataList().isEmpty());
            again.findViewById(R.id.groupchat_groupinfo_clearhHistoryBtn).performClick();
            press();
            Host.waitUntil("the history cleared", () -> container().getGroupMessageCache().getMessages(again, gid).getDataList().isEmpty());
            again.findViewById(R.id.groupchat_groupinfo_searhHistoryBtn).performClick();
            assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName().endsWith("SearchActivity"));
        }
    }
}
