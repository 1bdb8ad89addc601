/*
 * Drives a temporary chat with a user who is not yet a friend, end to end. The local user sends
 * text to a peer's live IM connection, gets a reply, sends a picture through the preview screen
 * and finally sends a friend request. Each outgoing packet is read straight off the peer's socket.
 */
package com.selsatec.chat.logic.chat_guest;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.chat_friend.FriendChatTest;
import com.selsatec.chat.logic.chat_friend.ChatSendsTest;
import com.selsatec.chat.logic.chat_root.model.Message;
import com.selsatec.chat.logic.chat_root.sendimg.PreviewAndSendActivity;
import com.selsatec.chat.utils.ActivityIntents;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import support.Host;
import support.ImPeer;

@RunWith(RobolectricTestRunner.class)
public class GuestChatTest {

    /**
     * Outgoing chat packets carry their payload as a JSON string in the data field, so it is
     * parsed a second time to reach fields such as m, nickName and ty.
     */
    static JsonObject body(JsonObject packet) {
        return JsonParser.parseString(packet.get("data").getAsString()).getAsJsonObject();
    }

    @Test
    public void aGuestGetsTextAndPicturesAndCanBeAskedToBeAFriend() throws Exception {
        // Reuses the friend-chat fixture to start the host and register ada; the extra peer is
        // registered before logging in.
        new FriendChatTest().setUp();
        String ada = FriendChatTest.ada;
        String dan = Host.register("dan@example.com", "Dan", "secret1");
        FriendChatTest.logIn();
        try (ImPeer dansPhone = new ImPeer(dan, "secret1")) {
            TempChattingActivity chat = Robolectric.buildActivity(TempChattingActivity.class,
                    ActivityIntents.tempChattingIntent(RuntimeEnvironment.getApplication(), dan, "Dan")).setup().get();
            ListView list = chat.findViewById(R.id.temp_chatting_list_view_listView);
            ((EditText) chat.findViewById(R.id.temp_chatting_list_view_msgEdit)).setText("hello stranger");
            chat.findViewById(R.id.temp_chatting_list_view_sendBtn).performClick();
            JsonObject got = body(dansPhone.nextData(43));
            assertEquals("hello stranger", got.get("m").getAsString());
            assertEquals("Ada", got.get("nickName").getAsString());
            // Waits for the first row's send status to reach 1, the state the test treats as
            // acknowledged, rather than asserting it at once.
            Host.waitUntil("the ack", () -> ((Message) list.getAdapter().getItem(0)).getSendStatus() == 1);

            dansPhone.send(ada, 43, FriendChatTest.msg(0, dan, ada, "hi Ada"), "fp-dan");
            Host.waitUntil("Dan's message", () -> list.getAdapter().getCount() == 2);
            assertEquals("hi Ada", ((Message) list.getAdapter().getItem(1)).getText());
            // The reply lands in the chat that is open, so the store's unread count must stay at
            // zero.
            assertEquals(0, MyApplication.getInstance().getAppContainer().getChatMessageStore().getUnreadCount());

            // Feeds a picked image file back as if returned for request code 1001. The activity
            // answers by starting the preview screen, whose send button ships the picture as a
            // packet with ty 1.
            chat.onActivityResult(1001, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(ChatSendsTest.png("g.png"))));
            Intent preview = shadowOf(chat).getNextStartedActivity();
            Robolectric.buildActivity(PreviewAndSendActivity.class, preview).setup().get()
                    .findViewById(R.id.preview_and_send_sendBtn).performClick();
            assertEquals(1, body(ChatSendsTest.arrives(dansPhone, 43)).get("ty").getAsInt());

            // Tapping the hint's add-friend button sends the peer a type 7 packet whose from field
            // is the local uid.
            chat.findViewById(R.id.temp_chatting_list_view_hint_addFriendBtn).performClick();
            assertEquals(ada, ChatSendsTest.arrives(dansPhone, 7).get("from").getAsString());
        }
    }
}
