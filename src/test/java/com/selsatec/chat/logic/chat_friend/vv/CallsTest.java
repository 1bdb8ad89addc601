/*
 * Drives voice and video calls end to end in Robolectric. Ada's app runs on the test's main
 * looper, and an ImPeer logged in as the friend sends typeu packets to Ada and reads the ones her
 * app sends back. Each test logs Ada in, opens a screen and clicks through the call UI. It then
 * checks dialogs, the call panel, toasts, started activities and the call-record packets. The
 * helpers share the application, the two user ids and the chat controller, which @After needs to
 * tear the screen down. Main-looper time moves only through idle, so the 30-second wait for an
 * answer is reached by idling rather than sleeping.
 */
package com.selsatec.chat.logic.chat_friend.vv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import app.call.P2PManager;
import app.call.RealTimeVoiceWrapper;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.chat_friend.FriendChattingActivity;
import com.selsatec.chat.logic.chat_root.model.Message;
import com.selsatec.chat.network.http.HttpRestHelper;
import com.selsatec.chat.utils.ActivityIntents;
import java.text.MessageFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import monitor.NetworkMonitor;
import net.x52im.rainbowav.sdk.AccountManager;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import support.Host;
import support.ImPeer;

@RunWith(RobolectricTestRunner.class)
public class CallsTest {

    /**
     * The Robolectric application: its shadow is polled for activities the app starts, and its
     * strings give the texts that dialogs and toasts must match.
     */
    private Application app;
    /**
     * User ids returned by Host.register; tests compare them with packet data and pass them to
     * ImPeer.send, and Long.parseLong later relies on ada being numeric.
     */
    private String ada;
    private String bob;
    private ActivityController<FriendChattingActivity> chat;

    @Before
    public void setUp() throws Exception {
        // Host.start comes before the register and befriend calls, which go through Host;
        // befriending puts Bob on Ada's friend list before any test logs her in.
        Host.start();
        // Rings that last longer than the 30 seconds a call waits for an answer.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600_000, 0));
        app = RuntimeEnvironment.getApplication();
        ada = Host.register("ada@example.com", "Ada", "secret1");
        bob = Host.register("bob@example.com", "Bob", "secret1");
        Host.befriend(bob, ada);
    }

    @After
    public void endCalls() {
        // A test can end with a calling or incoming dialog still up; it is dismissed before the
        // activity is destroyed, and idle(0) then runs whatever teardown posted to the main
        // looper.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing())
            dialog.dismiss();
        if (chat != null)
            chat.pause().stop().destroy();
        idle(0);
    }

    private void logIn() {
        Host.logIn("ada@example.com", "secret1");
        // Waits for both the IM connection and Bob's entry in Ada's friend cache, so later steps
        // start from a logged-in app that already knows him.
        Host.waitUntil("the IM login", () -> NetworkMonitor.getInstance().isConnected());
        Host.waitUntil("the friend list", () -> MyApplication.getInstance().getAppContainer().getFriendCache().isFriend(bob));
        // Drains every activity the login started, so started() later sees only activities that
        // the test's own steps cause.
        while (shadowOf(app).getNextStartedActivity() != null)
            ;
    }

    private FriendChattingActivity open(Intent intent) {
        // setup() runs create, start, resume and visible, so the chat is on screen when returned,
        // and the controller is kept for teardown.
        chat = Robolectric.buildActivity(FriendChattingActivity.class, intent).setup();
        return chat.get();
    }

    /** Ada logs in and opens her chat with Bob. */
    private FriendChattingActivity chatWithBob() {
        logIn();
        return open(ActivityIntents.friendChattingIntent(app, bob));
    }

    /** The next packet of this typeu Bob's phone gets, while Ada's app runs. */
    private static JsonObject got(ImPeer phone, int typeu) throws Exception {
        // nextData blocks until a matching packet arrives, so it runs on a common-pool thread
        // while the test thread waits in Host.waitUntil; a checked failure is wrapped in
        // CompletionException and comes back out of get() as an ExecutionException.
        CompletableFuture<JsonObject> packet = CompletableFuture.supplyAsync(() -> {
            try {
                return phone.nextData(typeu);
            } catch (Exception e) {
                throw new CompletionException(e);
            }
        });
        Host.waitUntil("a packet of typeu " + typeu, packet::isDone);
        return packet.get();
    }

    private static void idle(int seconds) {
        // Moves the paused main looper's clock forward by the given seconds and runs every task
        // due by then; idle(0) runs only tasks that are already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** Taps an item of the chat's "+" panel (2 voice call, 3 video call). */
    private static void plusItem(Activity chat, int position) {
        // The first click shows the panel; 100 ms of looper time runs what that click posted
        // before the panel's children are searched.
        chat.findViewById(R.id.chatting_list_view_plusBtn).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        FrameLayout panel = chat.findViewById(R.id.chatting_list_view_bottomContentFL);
        GridView grid = null;
        // If several children are GridViews the last one wins, and if none is, grid stays null and
        // the item click throws; position is an adapter position, not a view index.
        for (int i = 0; i < panel.getChildCount(); i++)
            if (panel.getChildAt(i) instanceof GridView)
                grid = (GridView) panel.getChildAt(i);
        grid.performItemClick(null, position, grid.getAdapter().getItemId(position));
        idle(0);
    }

    private static Dialog dialogShowing(String what) {
        // Polls until the newest dialog Robolectric tracked is showing and returns that one; an
        // older dialog still open does not count.
        Host.waitUntil(what, () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    private static void confirm() {
        // Presses the positive button of the newest AlertDialog; the voice test uses it for the
        // confirmation that the end button brings up before the call is hung up.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
    }

    private void waitForToast(int resId) {
        String text = app.getString(resId);
        Host.waitUntil("the toast " + text, () -> ShadowToast.showedToast(text));
    }

    private static boolean panelShown(Activity chat) {
        // The real-time voice layout counts as the call panel only when VISIBLE; GONE and
        // INVISIBLE both read as no call.
        return chat.findViewById(R.id.chatting_list_view_realtime_voice_opr_sublayout).getVisibility() == View.VISIBLE;
    }

    /** The call record a packet of typeu 3 carries: {voipType, recordType, duration}. */
    private static JsonObject record(JsonObject packet) {
        // The record is JSON inside JSON: the packet's data string holds a message whose ty must
        // be 9, and that message's m string holds the record fields.
        JsonObject body = JsonParser.parseString(packet.get("data").getAsString()).getAsJsonObject();
        assertEquals(9, body.get("ty").getAsInt());
        return JsonParser.parseString(body.get("m").getAsString()).getAsJsonObject();
    }

    private static void assertRecord(JsonObject packet, int voipType, int recordType) {
        // Checks only voipType and recordType; duration is checked only in the one test that can
        // predict it.
        JsonObject r = record(packet);
        assertEquals(voipType, r.get("voipType").getAsInt());
        assertEquals(recordType, r.get("recordType").getAsInt());
    }

    private <T extends Activity> T started(Class<T> type) {
        // Robolectric only records startActivity calls, so this waits for one to be queued, pops
        // it, checks that it targets the given class and builds that activity by hand with
        // setup().
        Host.waitUntil("the " + type.getSimpleName(), () -> shadowOf(app).peekNextStartedActivity() != null);
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(type, next).setup().get();
    }

    @Test
    public void voiceCallOutIsAnsweredTimedAndHungUpWithARecord() throws Exception {
        try (ImPeer bobsPhone = new ImPeer(bob, "secret1")) {
            FriendChattingActivity chat = chatWithBob();
            plusItem(chat, 2);
            Dialog ringing = dialogShowing("the calling dialog");
            assertEquals("Bob", ((TextView) ringing.findViewById(R.id.chatting_real_time_voice_request_out_dialog_nickNameView)).getText().toString());
            // The typeu 31 packet reaching Bob's phone carries Ada's id as its data string.
            assertEquals(ada, got(bobsPhone, 31).get("data").getAsString());

            // Bob's typeu 33 reply is what switches Ada's app from the calling dialog to the call
            // panel, as the next waits show.
            bobsPhone.send(ada, 33, bob, "fp-accept");
            Host.waitUntil("the call panel", () -> panelShown(chat));
            assertFalse(ringing.isShowing());
            assertTrue(RealTimeVoiceWrapper.isRunning());
            // Two seconds of looper time advance the call timer, shown as mm:ss, to 00:02.
            idle(2);
            assertEquals("00:02", ((TextView) chat.findViewById(R.id.chatting_list_view_realtime_voice_timerView)).getText().toString());

            ListView list = chat.findViewById(R.id.chatting_list_view_listView);
            // The item count is taken before hang-up, so the call record must appear at index
            // before, as the single new item.
            int before = list.getAdapter().getCount();
            chat.findViewById(R.id.chatting_list_view_realtime_voice_endBtn).performClick();
            // After the confirmation, the hang-up sends typeu 35 and then a typeu 3 record to Bob.
            confirm();
            assertEquals(ada, got(bobsPhone, 35).get("data").getAsString());
            JsonObject r = record(got(bobsPhone, 3));
            // recordType 3 is what this answered call records, and a duration of at least 2000
            // covers the two seconds idled above.
            assertEquals(3, r.get("recordType").getAsInt());
            assertTrue(r.get("duration").getAsLong() >= 2000);
            Host.waitUntil("the record in the chat", () -> list.getAdapter().getCount() == before + 1);
            // The new list item has msgType 9, the same ty that record() requires of the packet.
            assertEquals(9, ((Message) list.getAdapter().getItem(before)).getMsgType());
            assertFalse(panelShown(chat));
            assertFalse(RealTimeVoiceWrapper.isRunning());

            // Zeroes AccountManager.myAccount and logs Ada into P2PManager again, to check that
            // after the call is torn down a new P2P login still sets her numeric id.
            AccountManager.myAccount = 0;
            P2PManager.getInstance(app).login(ada);
            idle(0);
            assertEquals(Long.parseLong(ada), AccountManager.myAccount);
        }
    }

    @Test
    public void voiceCallInRingsAsANotificationIsAcceptedAndEndsWhenThePeerHangsUp() throws Exception {
        try (ImPeer bobsPhone = new ImPeer(bob, "secret1")) {
            logIn();
            bobsPhone.send(ada, 31, bob, "fp-call");
            NotificationManager notifications = app.getSystemService(NotificationManager.class);
            // With no chat open, the incoming call shows as notification 9; its content intent,
            // read back through the PendingIntent's shadow, opens the chat that then shows the
            // incoming dialog.
            Host.waitUntil("the call notification", () -> shadowOf(notifications).getNotification(9) != null);
            FriendChattingActivity chat = open(shadowOf(shadowOf(notifications).getNotification(9).contentIntent).getSavedIntent());
            Dialog ringing = dialogShowing("the incoming call dialog");
            ringing.findViewById(R.id.chatting_real_time_voice_request_come_dialog_acceptBtn).performClick();
            // Accepting from the dialog sends typeu 33 back to Bob, with Ada's id as its data.
            assertEquals(ada, got(bobsPhone, 33).get("data").getAsString());
            Host.waitUntil("the call panel", () -> panelShown(chat));
            assertFalse(ringing.isShowing());

            // Bob's typeu 35 ends the call on Ada's side: the panel hides, the partnet_exit_talk
            // toast shows and the voice wrapper stops.
            bobsPhone.send(ada, 35, bob, "fp-end");
            Host.waitUntil("the end of the call", () -> !panelShown(chat));
            waitForToast(R.string.partnet_exit_talk);
            assertFalse(RealTimeVoiceWrapper.isRunning());
        }
    }

    @Test
    public void voiceCallsRefusedCancelledOrUnansweredEndOnBothSidesWithARecord() throws Exception {
        try (ImPeer bobsPhone = new ImPeer(bob, "secret1")) {
            FriendChattingActivity chat = chatWithBob();
            // Bob declines Ada's call.
            plusItem(chat, 2);
            Dialog ringing = dialogShowing("the calling dialog");
            // Waits for the invite to reach Bob before he refuses, so his typeu 34 reply meets a
            // call that Ada's app is still making.
            got(bobsPhone, 31);
            bobsPhone.send(ada, 34, bob, "fp-no");
            Host.waitUntil("the refusal", () -> !ringing.isShowing());
            waitForToast(R.string.real_time_chat_request_be_refused);
            assertFalse(panelShown(chat));

            // Ada hangs up before Bob answers.
            plusItem(chat, 2);
            dialogShowing("the calling dialog").findViewById(R.id.chatting_real_time_voice_request_out_dialog_end_btn).performClick();
            assertEquals(ada, got(bobsPhone, 32).get("data").getAsString());
            // Cancelling before any answer records voipType 0 with recordType 0; the branches
            // below expect recordType 2 after the timeout and 1 after Ada declines.
            assertRecord(got(bobsPhone, 3), 0, 0);

            // Nobody answers in 30 seconds.
            plusItem(chat, 2);
            Dialog unanswered = dialogShowing("the calling dialog");
            // 31 seconds of looper time go one second past the wait for an answer, so the timeout
            // fires without any real waiting.
            idle(31);
            assertFalse(unanswered.isShowing());
            assertRecord(got(bobsPhone, 3), 0, 2);
            got(bobsPhone, 32);
            waitForToast(R.string.real_time_chat_request_timeout);

            // Ada declines Bob's call.
            bobsPhone.send(ada, 31, bob, "fp-call");
            dialogShowing("the incoming call dialog").findViewById(R.id.chatting_real_time_voice_request_come_dialog_rejectBtn).performClick();
            assertEquals(ada, got(bobsPhone, 34).get("data").getAsString());
            assertRecord(got(bobsPhone, 3), 0, 1);

            // Bob cancels his call: Ada's dialog closes and sends nothing back.
            bobsPhone.send(ada, 31, bob, "fp-call2");
            Dialog incoming = dialogShowing("the incoming call dialog");
            bobsPhone.send(ada, 32, bob, "fp-cancel");
            Host.waitUntil("the cancel", () -> !incoming.isShowing());
            waitForToast(R.string.real_time_chat_be_request_cancel);
            // Besides the dialog being hidden, VoiceCallComeDialog's static flag must be cleared,
            // or it would still report an incoming call.
            assertFalse(VoiceCallComeDialog.isDialogShowing());
        }
    }

    @Test
    public void aSecondCallIsRefusedWhileAVoiceCallIsOn() throws Exception {
        try (ImPeer bobsPhone = new ImPeer(bob, "secret1")) {
            FriendChattingActivity chat = chatWithBob();
            bobsPhone.send(ada, 31, bob, "fp-call");
            dialogShowing("the incoming call dialog").findViewById(R.id.chatting_real_time_voice_request_come_dialog_acceptBtn).performClick();
            Host.waitUntil("the call panel", () -> panelShown(chat));

            plusItem(chat, 2);
            // While a voice call runs, the voice item shows an alert with the
            // real_time_chat_request_at_real_time_voice_chating_for_source message instead of
            // calling.
            AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(alert.isShowing());
            assertEquals(app.getString(R.string.real_time_chat_request_at_real_time_voice_chating_for_source),
                    shadowOf(alert).getMessage().toString());
            alert.dismiss();
            // The video item is refused the same way: an alert shows and no activity is started.
            plusItem(chat, 3);
            assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
            assertEquals(null, shadowOf(app).getNextStartedActivity());

            // A video call from Bob meanwhile does not ring.
            bobsPhone.send(ada, 17, bob, "fp-video");
            // One second of looper time lets the typeu 17 packet be handled, yet no screen may
            // start and the voice panel must stay up.
            idle(1);
            assertEquals(null, shadowOf(app).getNextStartedActivity());
            assertTrue(panelShown(chat));
        }
    }

    @Test
    public void aCallToAFriendWhoIsOfflineEndsUnansweredAndTheRecordWaitsForHim() {
        // No ImPeer logs in as Bob here, so the call reaches nobody and only the timeout can end
        // it.
        plusItem(chatWithBob(), 2);
        Dialog ringing = dialogShowing("the calling dialog");
        idle(31);
        assertFalse(ringing.isShowing());
        waitForToast(R.string.real_time_chat_request_timeout);

        JsonArray kept = new JsonArray();
        // queryOfflineMessages is polled until something comes back, and kept collects every poll,
        // so a result holding two records would fail the size check below.
        Host.waitUntil("the record kept for Bob", () -> {
            kept.addAll(JsonParser.parseString((String) HttpRestHelper.queryOfflineMessages(bob, ada).getReturnValue()).getAsJsonArray());
            return kept.size() > 0;
        });
        assertEquals(1, kept.size());
        assertEquals(9, kept.get(0).getAsJsonObject().get("msg_type").getAsInt());
    }

    @Test
    public void acceptingACallerWhoWentOfflineOnlyTellsSoAndDecliningCloses() throws Exception {
        FriendChattingActivity chat;
        // The try closes Bob's phone only after the incoming dialog shows, so Bob goes offline
        // while Ada's dialog is still ringing.
        try (ImPeer bobsPhone = new ImPeer(bob, "secret1")) {
            chat = chatWithBob();
            bobsPhone.send(ada, 31, bob, "fp-call");
            dialogShowing("the incoming call dialog");
        }
        // Waits until the friend cache marks Bob offline, so the accept below takes the offline
        // branch.
        Host.waitUntil("Bob offline", () -> !MyApplication.getInstance().getAppContainer().getFriendCache().getUserByUid(bob).isOnline());
        Dialog ringing = ShadowDialog.getLatestDialog();
        ringing.findViewById(R.id.chatting_real_time_voice_request_come_dialog_acceptBtn).performClick();
        idle(0);
        // Accepting a caller who is offline only shows a toast: the dialog stays open and no call
        // panel appears.
        assertTrue(ShadowToast.showedToast("Bob is offline."));
        assertTrue(ringing.isShowing());
        assertFalse(panelShown(chat));
        ringing.findViewById(R.id.chatting_real_time_voice_request_come_dialog_rejectBtn).performClick();
        assertFalse(ringing.isShowing());
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void videoCallOutIsAnsweredSwitchedToVoiceAndBackAndClosedByThePeer() throws Exception {
        try (ImPeer bobsPhone = new ImPeer(bob, "secret1")) {
            plusItem(chatWithBob(), 3);
            // Item 3 starts VideoCallOutActivity, which sends typeu 17 to Bob and then shows the
            // waiting hint.
            VideoCallOutActivity out = started(VideoCallOutActivity.class);
            assertEquals("Bob", text(out, R.id.video_call_out_friendNickNameView));
            assertEquals(ada, got(bobsPhone, 17).get("data").getAsString());
            String waiting = app.getString(R.string.video_call_out_wait_respone);
            Host.waitUntil("the waiting hint", () -> text(out, R.id.video_call_out_hintView).equals(waiting));

            // Bob's typeu 19 starts VideoActivityNew and finishes the outgoing screen.
            bobsPhone.send(ada, 19, bob, "fp-yes");
            VideoActivityNew call = started(VideoActivityNew.class);
            assertTrue(out.isFinishing());
            String connected = app.getString(R.string.video_call_connected);
            String voiceOnly = app.getString(R.string.video_call_audio_only);
            Host.waitUntil("the connection", () -> text(call, R.id.video_call_statusView).equals(connected));
            // The switch button toggles: the first press sends typeu 15 and shows the audio-only
            // status, the second sends 16 and brings back the connected status.
            call.findViewById(R.id.video_call_switchBtn).performClick();
            assertEquals(ada, got(bobsPhone, 15).get("data").getAsString());
            assertEquals(voiceOnly, text(call, R.id.video_call_statusView));
            call.findViewById(R.id.video_call_switchBtn).performClick();
            got(bobsPhone, 16);
            assertEquals(connected, text(call, R.id.video_call_statusView));

            // Bob's own typeu 15 and 16 toggle Ada's status the same way, and his typeu 14
            // finishes her call screen with the partner-exit toast.
            bobsPhone.send(ada, 15, bob, "fp-voice");
            Host.waitUntil("voice only", () -> text(call, R.id.video_call_statusView).equals(voiceOnly));
            bobsPhone.send(ada, 16, bob, "fp-video");
            Host.waitUntil("video again", () -> text(call, R.id.video_call_statusView).equals(connected));
            bobsPhone.send(ada, 14, bob, "fp-bye");
            Host.waitUntil("the end of the call", call::isFinishing);
            waitForToast(R.string.partnet_exit_talk);
        }
    }

    @Test
    public void videoCallInIsAcceptedAndHungUpWithARecord() throws Exception {
        try (ImPeer bobsPhone = new ImPeer(bob, "secret1")) {
            chatWithBob();
            bobsPhone.send(ada, 17, bob, "fp-video");
            VideoCallComeActivity come = started(VideoCallComeActivity.class);
            assertEquals("Bob", text(come, R.id.video_call_come_friendNickNameView));
            come.findViewById(R.id.video_call_come_acceptBtn).performClick();
            assertEquals(ada, got(bobsPhone, 19).get("data").getAsString());
            VideoActivityNew call = started(VideoActivityNew.class);
            assertTrue(come.isFinishing());

            call.findViewById(R.id.video_call_endBtn).performClick();
            assertEquals(ada, got(bobsPhone, 14).get("data").getAsString());
            // A video call answered and hung up records voipType 1 with recordType 3, matching the
            // answered voice call.
            assertRecord(got(bobsPhone, 3), 1, 3);
            assertTrue(call.isFinishing());
        }
    }

    @Test
    public void videoCallsRefusedCancelledOrUnansweredEndOnBothSidesWithARecord() throws Exception {
        try (ImPeer bobsPhone = new ImPeer(bob, "secret1")) {
            FriendChattingActivity chat = chatWithBob();
            plusItem(chat, 3);
            VideoCallOutActivity refused = started(VideoCallOutActivity.class);
            got(bobsPhone, 17);
            // The video branches mirror the voice ones with their own typeu values: 20 refuses and
            // 18 cancels, and the records carry voipType 1 with recordType 0, 2 or 1.
            bobsPhone.send(ada, 20, bob, "fp-no");
            Host.waitUntil("the refusal", refused::isFinishing);
            waitForToast(R.string.video_call_out_invite_refused);

            plusItem(chat, 3);
            VideoCallOutActivity cancelled = started(VideoCallOutActivity.class);
            cancelled.findViewById(R.id.video_call_out_endBtn).performClick();
            assertEquals(ada, got(bobsPhone, 18).get("data").getAsString());
            assertRecord(got(bobsPhone, 3), 1, 0);

            plusItem(chat, 3);
            VideoCallOutActivity unanswered = started(VideoCallOutActivity.class);
            // As in the voice test, 31 seconds of looper time pass the 30-second wait, so the
            // outgoing screen finishes and a timeout record is sent.
            idle(31);
            assertTrue(unanswered.isFinishing());
            assertRecord(got(bobsPhone, 3), 1, 2);
            waitForToast(R.string.video_call_out_invite_time_out);

            bobsPhone.send(ada, 17, bob, "fp-call");
            started(VideoCallComeActivity.class).findViewById(R.id.video_call_come_rejectBtn).performClick();
            assertEquals(ada, got(bobsPhone, 20).get("data").getAsString());
            assertRecord(got(bobsPhone, 3), 1, 1);

            bobsPhone.send(ada, 17, bob, "fp-call2");
            VideoCallComeActivity come = started(VideoCallComeActivity.class);
            bobsPhone.send(ada, 18, bob, "fp-cancel");
            // A typeu 18 from Bob finishes Ada's incoming screen.
            Host.waitUntil("the cancel", come::isFinishing);
        }
    }

    @Test
    public void callsFromSomeoneNotAFriendCanBeDeclinedOrAccepted() throws Exception {
        // Cy is registered but never befriended, so these calls come from someone outside Ada's
        // friend list.
        String cy = Host.register("cy@example.com", "Cy", "secret1");
        try (ImPeer cysPhone = new ImPeer(cy, "secret1")) {
            FriendChattingActivity chat = chatWithBob();
            cysPhone.send(ada, 17, cy, "fp-video");
            started(VideoCallComeActivity.class).findViewById(R.id.video_call_come_rejectBtn).performClick();
            assertEquals(ada, got(cysPhone, 20).get("data").getAsString());
            cysPhone.send(ada, 31, cy, "fp-voice");
            dialogShowing("the incoming call dialog").findViewById(R.id.chatting_real_time_voice_request_come_dialog_rejectBtn).performClick();
            assertEquals(ada, got(cysPhone, 34).get("data").getAsString());

            cysPhone.send(ada, 17, cy, "fp-video2");
            started(VideoCallComeActivity.class).findViewById(R.id.video_call_come_acceptBtn).performClick();
            assertEquals(ada, got(cysPhone, 19).get("data").getAsString());
            // Accepting starts VideoActivityNew with the boolean extra receive set to true.
            assertTrue(started(VideoActivityNew.class).getIntent().getBooleanExtra("receive", false));
            cysPhone.send(ada, 31, cy, "fp-voice2");
            // A voice call from Cy accepted next still opens the voice panel, in the chat with Bob
            // that is open.
            dialogShowing("the incoming call dialog").findViewById(R.id.chatting_real_time_voice_request_come_dialog_acceptBtn).performClick();
            assertEquals(ada, got(cysPhone, 33).get("data").getAsString());
            Host.waitUntil("the call panel", () -> panelShown(chat));
        }
    }

    /** Answers the pending permission request of the screen as a user who refuses it. */
    private static void refusePermissions(Activity screen) {
        // Robolectric records a permission request but never answers it, so this waits for the
        // request, denies every permission in it and calls onRequestPermissionsResult with the
        // same request code and names.
        Host.waitUntil("the permission request", () -> shadowOf(screen).getLastRequestedPermission() != null);
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        idle(0);
    }

    /** A toast told that the call is declined for the refused microphone and camera (in either order). */
    private boolean refusalShown() {
        String refused = app.getString(R.string.rb_permission_fail_to_cancel);
        // The list itself is argument {0}, so the expected text holds its toString, e.g.
        // [android.permission.RECORD_AUDIO, android.permission.CAMERA].
        return ShadowToast.showedToast(MessageFormat.format(refused, Arrays.asList(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)))
                || ShadowToast.showedToast(MessageFormat.format(refused, Arrays.asList(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)));
    }

    @Test
    public void refusedPermissionsDeclineTheIncomingCallWithAMessage() throws Exception {
        try (ImPeer bobsPhone = new ImPeer(bob, "secret1")) {
            FriendChattingActivity chat = chatWithBob();
            // Denying both permissions on the application makes each call screen ask for them
            // before it answers.
            shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);

            bobsPhone.send(ada, 17, bob, "fp-video");
            // The video invite starts VideoCallComeActivity; refusing its request shows the
            // refusal toast and declines the call with typeu 20.
            refusePermissions(started(VideoCallComeActivity.class));
            assertTrue(refusalShown());
            got(bobsPhone, 20);

            bobsPhone.send(ada, 31, bob, "fp-voice");
            Dialog ringing = dialogShowing("the incoming call dialog");
            // For a voice call the request is made by the chat activity that shows the dialog;
            // refusing it declines with typeu 34 and closes the dialog.
            refusePermissions(chat);
            assertTrue(refusalShown());
            got(bobsPhone, 34);
            assertFalse(ringing.isShowing());
        }
    }
}
