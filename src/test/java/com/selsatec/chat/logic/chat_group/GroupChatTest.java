/*
 * Exercises group chat in Robolectric around a group that setUp creates for three registered
 * users. Ada's app sends and receives through GroupChattingActivity. ImPeer phones for Bob and Cid
 * read the typeu 45 packets her sends produce and push typeu 44 messages to her. Helpers read the
 * chat's ListView, type and send text, build group message JSON and tap plus-panel items by id.
 * The tests check sent packet bodies, the rows and send status shown, stored conversation records,
 * mute and speech rules, and delivery of messages sent while Ada was offline.
 */
package com.selsatec.chat.logic.chat_group;

import static com.selsatec.chat.logic.sns_group.GroupSteps.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.EditText;
import android.widget.ListView;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import com.google.gson.JsonObject;
import com.selsatec.android.widget.ActivityRoot;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.chat_friend.ChatSendsTest;
import com.selsatec.chat.logic.chat_root.sendimg.PreviewAndSendActivity;
import com.selsatec.chat.logic.chat_root.targetchoose.TargetEntity;
import com.selsatec.chat.logic.chat_root.model.Message;
import com.selsatec.chat.logic.sns_group.GroupsFragment;
import com.selsatec.chat.network.http.HttpRestHelper;
import com.selsatec.chat.utils.ActivityIntents;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import support.Host;
import support.ImPeer;

@RunWith(RobolectricTestRunner.class)
public class GroupChatTest {

    /**
     * The group id from groupBy, called in setUp with Bob, his name, Ada and Cid after threeUsers;
     * openChat and text both use it.
     */
    String gid;

    @Before
    public void setUp() throws Exception {
        threeUsers();
        gid = groupBy(bob, "Bob", ada, cid);
    }

    static ListView list(Activity chat) {
        return chat.findViewById(R.id.multi_chatting_list_view_listView);
    }

    static Message message(Activity chat, int i) {
        return (Message) list(chat).getAdapter().getItem(i);
    }

    static Message last(Activity chat) {
        // Reads the newest item at count - 1; tests call it only after something has arrived.
        return message(chat, list(chat).getAdapter().getCount() - 1);
    }

    /**
     * Sets the text and taps send; a refused send leaves the text in the input, which the mute
     * test relies on.
     */
    static void type(Activity chat, String text) {
        ((EditText) chat.findViewById(R.id.multi_chatting_list_view_msgEdit)).setText(text);
        chat.findViewById(R.id.multi_chatting_list_view_sendBtn).performClick();
    }

    static String text(String from, String gid, String text, String... at) {
        // Builds a group text message as JSON with nickName always Bob; at ids become a quoted,
        // comma-joined array, e.g. one id x gives "at":["x"] and none gives "at":[]; values go in
        // as they are, so text must hold no quotes or backslashes.
        return String.format("{\"ty\":0,\"f\":\"%s\",\"t\":\"%s\",\"m\":\"%s\",\"nickName\":\"Bob\",\"at\":[%s]}",
                from, gid, text, at.length == 0 ? "" : "\"" + String.join("\",\"", at) + "\"");
    }

    ActivityController<GroupChattingActivity> openChat() {
        // Opens the group chat directly, without the groups tab, under the same name that the
        // groups list row shows.
        return Robolectric.buildActivity(GroupChattingActivity.class,
                ActivityIntents.groupChattingIntent(RuntimeEnvironment.getApplication(), gid, "Bob、Ada、Cid")).setup();
    }

    @Test
    public void textGoesToAllMembersAndTheHistoryStaysOnReopen() throws Exception {
        FragmentActivity main = logIn(1);
        try (ImPeer bobsPhone = new ImPeer(bob, "secret1"); ImPeer cidsPhone = new ImPeer(cid, "secret1")) {
            GroupsFragment tab = groupsTab(main);
            RecyclerView groups = tab.getView().findViewById(R.id.main_groups_listView);
            clickRow(groups, R.id.main_groups_item_nameView, "Bob、Ada、Cid", 0);
            GroupChattingActivity chat = open(GroupChattingActivity.class);

            // The group already shows notice items, so this count is the index the first sent
            // message will get.
            int invitedNotice = list(chat).getAdapter().getCount();
            type(chat, "Hello all");
            // Each member's phone must get a typeu 45 packet with the same text.
            for (ImPeer phone : new ImPeer[] {bobsPhone, cidsPhone})
                assertEquals("Hello all", body(phone.nextData(45)).get("m").getAsString());
            // Send status 1 is what the test waits for as the server's ack.
            Host.waitUntil("the ack", () -> last(chat).getSendStatus() == 1);

            bobsPhone.send("0", 44, text(bob, gid, "Hi Ada"), "fp-bob-1");
            Host.waitUntil("Bob's message", () -> "Hi Ada".equals(last(chat).getText()));
            assertFalse(last(chat).isOutgoing());
            // Bob's message sits at invitedNotice + 1, right after Ada's own, and its row must
            // show his name visibly.
            View bobsRow = list(chat).getAdapter().getView(invitedNotice + 1, null, list(chat));
            assertEquals("Bob", ((TextView) bobsRow.findViewById(R.id.chatting_list_item_nameView)).getText().toString());
            assertEquals(View.VISIBLE, bobsRow.findViewById(R.id.chatting_list_item_nameView).getVisibility());
            // Cid's phone also gets Bob's message as typeu 45.
            assertEquals("Hi Ada", body(cidsPhone.nextData(45)).get("m").getAsString());

            chat.finish();
            // Clearing the cached messages before reopening makes the new screen rebuild its list;
            // with invitedNotice 2, the count must then be 4, with Hello all at index 2.
            container().getGroupMessageCache().resetMessages(chat, gid);
            GroupChattingActivity again = openChat().get();
            assertEquals(invitedNotice + 2, list(again).getAdapter().getCount());
            assertEquals("Hello all", message(again, invitedNotice).getText());
        }
    }

    @Test
    public void mentionAMemberAndSeeTheAtMeMark() throws Exception {
        logIn(1);
        try (ImPeer bobsPhone = new ImPeer(bob, "secret1")) {
            ActivityController<GroupChattingActivity> c = openChat();
            GroupChattingActivity chat = c.get();
            EditText input = chat.findViewById(R.id.multi_chatting_list_view_msgEdit);
            // Typing @ starts the member chooser; Robolectric only records that start, so the
            // chooser is built from the recorded intent.
            input.setText("@");
            Intent pickIntent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            Activity chooser = Robolectric.buildActivity(Host.classOf(pickIntent), pickIntent).setup().get();
            RecyclerView members = chooser.findViewById(R.id.target_choose_list_listView);
            Host.waitUntil("the members", () -> members.getAdapter() != null && members.getAdapter().getItemCount() == 3);
            // Picks Bob's row through its content layout; the title bar's right button then
            // confirms and sets the chooser's result.
            clickRow(members, R.id.target_choose_list_item_nameView, "Bob", R.id.target_choose_list_item_contentLL);
            ((ActivityRoot) chooser).getTitleBar().getRightGeneralButton().performClick();
            // The chooser's result is fed back to the chat, which inserts "@Bob " with a trailing
            // space, ready for the typed text.
            shadowOf(chat).receiveResult(pickIntent, Activity.RESULT_OK, shadowOf(chooser).getResultIntent());
            assertEquals("@Bob ", input.getText().toString());
            input.append("look");
            chat.findViewById(R.id.multi_chatting_list_view_sendBtn).performClick();
            JsonObject sent = body(bobsPhone.nextData(45));
            assertEquals("@Bob look", sent.get("m").getAsString());
            // The sent packet's at array carries Bob's id.
            assertEquals(bob, sent.get("at").getAsJsonArray().get(0).getAsString());

            // The chat is destroyed before Bob mentions Ada, so the mention reaches only the
            // conversation record, which must then report isAtMe.
            c.pause().stop().destroy();
            bobsPhone.send("0", 44, text(bob, gid, "@Ada see this", ada), "fp-bob-2");
            Host.waitUntil("the @me mark", () -> container().getChatMessageStore().getRecord(9, gid) != null
                    && container().getChatMessageStore().getRecord(9, gid).isAtMe());
        }
    }

    @Test
    public void threeQuickSendsStartTheMuteCountdown() throws Exception {
        logIn(1);
        try (ImPeer bobsPhone = new ImPeer(bob, "secret1")) {
            GroupChattingActivity chat = openChat().get();
            EditText input = chat.findViewById(R.id.multi_chatting_list_view_msgEdit);
            for (String text : new String[] {"one", "two", "three"}) {
                // Three sends in a row, each waited on until the input clears and Bob receives it,
                // are what make the countdown view visible.
                type(chat, text);
                Host.waitUntil("the send of " + text, () -> input.getText().length() == 0);
                assertEquals(text, body(bobsPhone.nextData(45)).get("m").getAsString());
            }
            View countdown = chat.findViewById(R.id.multi_chatting_list_view_prohibitText);
            assertEquals(View.VISIBLE, countdown.getVisibility());
            // A fourth send during the countdown shows the prohibit toast and keeps its text;
            // after 32 seconds of looper time the countdown is gone and the same text goes
            // through.
            type(chat, "four");
            assertEquals(chat.getString(R.string.bbs_send_message_prohibit_hint), toast());
            assertEquals("four", input.getText().toString());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(32));
            assertEquals(View.GONE, countdown.getVisibility());
            type(chat, "four");
            assertEquals("four", body(bobsPhone.nextData(45)).get("m").getAsString());
        }
    }

    @Test
    public void aMemberWhoMayNotSpeakCannotSendAndTheScreenFollowsChanges() throws Exception {
        logIn(1);
        // The mute call returns "1" on success, and group(gid) must then report shared_preferences
        // 1.
        assertEquals("1", HttpRestHelper.submitGroupMuteToServer(1, bob, gid, "g").getReturnValue());
        // the screen's own speech status query, not this push, is then what disables the input
        Host.waitUntil("the mute", () -> group(gid).getShared_preferences() == 1);
        GroupChattingActivity chat = openChat().get();
        EditText input = chat.findViewById(R.id.multi_chatting_list_view_msgEdit);
        Host.waitUntil("the input disabled", () -> !input.isEnabled());
        // A disabled input also shows the forbidden-speech hint.
        assertEquals(chat.getString(R.string.chat_message_input_hint_forbidden_speech), input.getHint().toString());

        // Per-member speech rights switch the input on and off while the group is muted; unmuting
        // with 0 re-enables it and resets shared_preferences to 0.
        HttpRestHelper.submitMemberSpeechable(bob, gid, ada, true);
        Host.waitUntil("Ada may speak", input::isEnabled);
        HttpRestHelper.submitMemberSpeechable(bob, gid, ada, false);
        Host.waitUntil("Ada may not speak", () -> !input.isEnabled());
        HttpRestHelper.submitGroupMuteToServer(0, bob, gid, "g");
        Host.waitUntil("all may speak", input::isEnabled);
        assertEquals(0, group(gid).getShared_preferences());
    }

    @Test
    public void groupMessagesSentWhileOfflineArriveAtLogin() throws Exception {
        try (ImPeer bobsPhone = new ImPeer(bob, "secret1")) {
            // Bob sends while Ada is logged out and waits for the ack before his phone closes, so
            // the message is on the server before Ada logs in.
            bobsPhone.send("0", 44, text(bob, gid, "while you were away"), "fp-bob-3");
            bobsPhone.next("ack");
        }
        logIn(1);
        // the invitation (over IM) and the message (fetched) may be handled in either order
        Host.waitUntil("the offline message", () -> container().getChatMessageStore().getRecord(9, gid) != null
                && container().getChatMessageStore().getRecord(9, gid).getAlarmContent().matches(".*(while you were away|invited you.*)"));
        GroupChattingActivity chat = openChat().get();
        // The chat must list the offline message at some index, since the invitation may come
        // before or after it.
        Host.waitUntil("the message in the chat", () -> java.util.stream.IntStream.range(0, list(chat).getAdapter().getCount())
                .anyMatch(i -> "while you were away".equals(message(chat, i).getText())));
    }

    static void plus(Activity chat, int id) {
        chat.findViewById(R.id.multi_chatting_list_view_plusBtn).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        ViewGroup bottom = chat.findViewById(R.id.multi_chatting_list_view_bottomContentFL);
        // Takes the panel's last child as the grid and clicks every item whose id matches, so the
        // item's place in the grid does not matter.
        GridView grid = (GridView) bottom.getChildAt(bottom.getChildCount() - 1);
        for (int i = 0; i < grid.getAdapter().getCount(); i++)
            if (grid.getAdapter().getItemId(i) == id)
                grid.performItemClick(null, i, id);
        idle();
    }

    @Test
    public void aFailedVoiceMessageIsResentAsVoice() throws Exception {
        logIn(1);
        try (ImPeer bobsPhone = new ImPeer(bob, "secret1")) {
            GroupChattingActivity chat = openChat().get();
            chat.findViewById(R.id.multi_chatting_list_view_sendVoiceBtn).performClick();
            idle();
            View record = ShadowDialog.getLatestDialog().findViewById(R.id.send_voice_dialog_recordBtn);
            // A press and release on the record button produce a voice message, and Bob must
            // receive it with ty 2.
            record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
            record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
            assertEquals(2, body(ChatSendsTest.arrives(bobsPhone, 45)).get("ty").getAsInt());
            Host.waitUntil("the ack", () -> last(chat).getSendStatus() == 1);

            // Forces the newest message to status 2 and builds its row anew so the resend button
            // acts on it; the resent packet must again carry ty 2.
            last(chat).setSendStatus(2);
            list(chat).getAdapter().getView(list(chat).getAdapter().getCount() - 1, null, list(chat))
                    .findViewById(R.id.chatting_list_item_resendBtn).performClick();
            assertEquals(2, body(ChatSendsTest.arrives(bobsPhone, 45)).get("ty").getAsInt());
        }
    }

    @Test
    public void aPictureAndACardFromThePlusPanelReachAllMembers() throws Exception {
        logIn(1);
        try (ImPeer bobsPhone = new ImPeer(bob, "secret1"); ImPeer cidsPhone = new ImPeer(cid, "secret1")) {
            GroupChattingActivity chat = openChat().get();
            plus(chat, 1);
            // Item 1 starts a content picker; the picked file comes back straight through
            // onActivityResult with request code 1001 and a file URI.
            assertEquals(Intent.ACTION_GET_CONTENT, shadowOf(chat).getNextStartedActivity().getAction());
            File png = new File(chat.getCacheDir(), "pic.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                // An 8×8 PNG gives the preview a real image to decode.
                Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            chat.onActivityResult(1001, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
            Activity preview = Robolectric.buildActivity(PreviewAndSendActivity.class, shadowOf(chat).getNextStartedActivity()).setup().get();
            preview.findViewById(R.id.preview_and_send_sendBtn).performClick();
            // After the preview's send, the picture must show as msgType 1 with status 1 and reach
            // both phones as ty 1.
            Host.waitUntil("the picture sent", () -> last(chat).getMsgType() == 1 && last(chat).getSendStatus() == 1);
            for (ImPeer phone : new ImPeer[] {bobsPhone, cidsPhone})
                assertEquals(1, body(phone.nextData(45)).get("ty").getAsInt());

            // Item 7 starts a target picker; returning a TargetEntity under selected_user sends a
            // ty 7 card whose m contains Bob's id.
            plus(chat, 7);
            Intent pick = shadowOf(chat).getNextStartedActivity();
            TargetEntity bobsCard = new TargetEntity();
            bobsCard.setTargetId(bob);
            bobsCard.setTargetName("Bob");
            bobsCard.setTargetChatType(0);
            shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("selected_user", bobsCard));
            JsonObject card = body(cidsPhone.nextData(45));
            assertEquals(7, card.get("ty").getAsInt());
            assertTrue(card.get("m").getAsString().contains(bob));
        }
    }
}
