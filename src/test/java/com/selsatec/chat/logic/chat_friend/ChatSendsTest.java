/*
 * Exercises the friend chat's sending paths end to end under Robolectric: pictures, voice, files,
 * short videos, cards, locations, gifts, quoted replies, revokes and forwards. Each test starts
 * from setUp, which reuses FriendChatTest's server and users, adds a third user, Cyd, as Ada's
 * friend, logs Ada in, connects Bob's own IM client and opens Ada's chat with Bob. Outgoing
 * messages are checked through the next packet that reaches Bob's client via arrives. Incoming
 * ones are injected by bobSends, which uploads any file first and then waits for the list to grow.
 * The helpers plus, tap, content and menu drive the chat screen and read the activities it starts.
 */
package com.selsatec.chat.logic.chat_friend;

import static com.selsatec.chat.logic.chat_friend.FriendChatTest.text;
import static com.selsatec.chat.logic.chat_friend.FriendChatTest.type;
import android.view.View;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import android.widget.ListView;
import android.widget.PopupWindow;
import com.selsatec.chat.logic.chat_friend.gift.GiftsHistoryActivity;
import static com.selsatec.chat.logic.chat_friend.FriendChatTest.ada;
import static com.selsatec.chat.logic.chat_friend.FriendChatTest.bob;
import static com.selsatec.chat.logic.chat_friend.FriendChatTest.body;
import static com.selsatec.chat.logic.chat_friend.FriendChatTest.list;
import static com.selsatec.chat.logic.chat_friend.FriendChatTest.message;
import static com.selsatec.chat.logic.chat_friend.FriendChatTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.Manifest;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.widget.EditText;
import com.selsatec.chat.logic.chat_root.location.LocationChooseActivity;
import android.graphics.Bitmap;
import android.view.SurfaceView;
import android.net.Uri;
import android.os.Looper;
import android.media.MediaRecorder;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import android.view.MotionEvent;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import com.google.gson.JsonObject;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.chat_root.sendfile.BigFileViewerActivity;
import com.selsatec.chat.logic.chat_root.sendimg.PreviewAndSendActivity;
import com.selsatec.chat.logic.chat_root.sendvoice.SendVoiceDialog;
import com.selsatec.chat.network.http.HttpRestHelper;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import chat.shortvideo.StorageDirs;
import com.selsatec.android.shortvideo.ShortVideoPlayerActivity;
import com.selsatec.android.shortvideo.ShortVideoRecordActivity;
import com.selsatec.chat.logic.chat_guest.TempChattingActivity;
import com.selsatec.chat.logic.chat_root.targetchoose.TargetChooseActivity;
import com.selsatec.chat.logic.chat_root.targetchoose.TargetEntity;
import com.selsatec.chat.logic.sns_group.JoinGroupActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView.FakeSurfaceHolder;
import org.robolectric.shadows.ShadowToast;
import support.Host;
import support.ImPeer;

@RunWith(RobolectricTestRunner.class)
public class ChatSendsTest {

    /**
     * The chat screen with Bob that every test drives; it is set in setUp and read by all the
     * helpers below.
     */
    FriendChattingActivity chat;
    /**
     * Bob's own IM connection: it receives what Ada sends from the screen and sends Bob's messages
     * to her.
     */
    ImPeer bobsPhone;
    /**
     * Cyd's user id. She is a second friend of Ada and the target of the forward test.
     */
    String cyd;

    @Before
    public void setUp() throws Exception {
        // Runs FriendChatTest's setup first so its static server, ada and bob fields are filled
        // before Host.befriend and logIn below read them.
        new FriendChatTest().setUp();
        cyd = Host.register("cyd@example.com", "Cyd", "secret1");
        // Done before logIn, so the friendship already exists on the server when Ada's session
        // starts.
        Host.befriend(cyd, ada);
        FriendChatTest.logIn();
        // Bob's client connects before the chat opens, so packets Ada sends from the screen have
        // somewhere to arrive.
        bobsPhone = new ImPeer(bob, "secret1");
        chat = FriendChatTest.openWith(bob);
    }

    /** Opens the plus menu and taps the item with this id; returns the screen it starts, if any. */
    Intent plus(int id) {
        chat.findViewById(R.id.chatting_list_view_plusBtn).performClick();
        // Idles 100 ms of main-looper time so the panel that the plus button opens is in place
        // before it is searched.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        android.view.ViewGroup bottom = chat.findViewById(R.id.chatting_list_view_bottomContentFL);
        // The menu grid is taken to be the last child of the bottom panel; if the layout puts
        // something else there, this cast throws.
        GridView grid = (GridView) bottom.getChildAt(bottom.getChildCount() - 1);
        // Cells are picked by item id, not position, so plus(2) clicks whichever cell has id 2. If
        // no id matches, nothing is clicked and the call returns whatever activity was started
        // before, usually null.
        for (int i = 0; i < grid.getAdapter().getCount(); i++)
            if (grid.getAdapter().getItemId(i) == id)
                grid.performItemClick(null, i, id);
        shadowOf(Looper.getMainLooper()).idle();
        // Pops the next started intent from the shadow, so each call consumes it; callers that
        // need the intent must use this return value.
        return shadowOf(chat).getNextStartedActivity();
    }

    /** The next packet to the peer, while the app's main thread runs on. */
    static JsonObject arrives(ImPeer peer) {
        // Defaults to packet kind 3, the same kind that bobSends and FriendChatTest use for chat
        // messages.
        return arrives(peer, 3);
    }

    public static JsonObject arrives(ImPeer peer, int typeu) {
        // The blocking nextData runs on a pool thread, so Host.waitUntil can keep the test thread
        // polling meanwhile.
        java.util.concurrent.CompletableFuture<JsonObject> next = java.util.concurrent.CompletableFuture.supplyAsync(() -> {
            try {
                return peer.nextData(typeu);
            } catch (Exception e) {
                // Wrapped because the lambda cannot throw checked exceptions; join below rethrows
                // this as a CompletionException with the original exception as its cause.
                throw new java.util.concurrent.CompletionException(e);
            }
        });
        // Ends when the future completes, whether with a packet or with an exception.
        Host.waitUntil("a packet", next::isDone);
        return next.join();
    }

    static File file(String name, byte[] content) throws Exception {
        // Written into the app's cache dir so the app can read it through a file Uri; an existing
        // file with the same name is overwritten.
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        Files.write(f.toPath(), content);
        return f;
    }

    public static File png(String name) throws Exception {
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            // An 8×8 blank ARGB bitmap compressed to PNG gives a small but decodable picture for
            // the preview to show.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return f;
    }

    /** Sends from Bob a message whose file Bob's app put on the server first. */
    void bobSends(int ty, String m, File content, String md5) throws Exception {
        // The row count before the message, so the wait below ends only once a new row has
        // appeared.
        int before = list(chat).getAdapter().getCount();
        // The bytes are uploaded under md5 before Bob's message goes out, so they are on the
        // server when the chat reacts to the message. Cards and text pass null and skip the
        // upload.
        if (content != null)
            HttpRestHelper.submitUploadChatFile(md5, Files.readAllBytes(content.toPath()));
        // The fingerprint is "fp-" plus the md5 argument; for example, "lunch" gives fp-lunch,
        // which the quote test expects back.
        bobsPhone.send(ada, 3, FriendChatTest.msg(ty, bob, ada, m), "fp-" + md5);
        Host.waitUntil("Bob's message", () -> list(chat).getAdapter().getCount() > before);
    }

    /** Taps message i; returns the class name of the screen it starts. */
    String tap(int i) {
        content(i).performClick();
        Intent next = shadowOf(chat).getNextStartedActivity();
        // Returns the target class name for an explicit intent and the data string for an implicit
        // one such as a geo Uri, or null when nothing was started.
        return next == null ? null : next.getComponent() != null ? next.getComponent().getClassName() : next.getDataString();
    }

    TextView content(int i) {
        // row builds a fresh view for position i from the adapter, so the TextView shows the
        // adapter's state at call time.
        return row(chat, i).findViewById(R.id.chatting_list_item_contentView);
    }

    /** Previews the picture the result of the picker or the camera gives and sends it. */
    JsonObject previewAndSend(int requestCode, Intent result) throws Exception {
        // Hands the picker or camera result straight to the chat, which must then start
        // PreviewAndSendActivity with the picture.
        chat.onActivityResult(requestCode, Activity.RESULT_OK, result);
        Intent preview = shadowOf(chat).getNextStartedActivity();
        // The preview screen is built from that intent; the drawable assertion shows that it could
        // load the picture.
        PreviewAndSendActivity screen = Robolectric.buildActivity(PreviewAndSendActivity.class, preview).setup().get();
        assertNotNull(((ImageView) screen.findViewById(R.id.preview_and_send_imageView)).getDrawable());
        screen.findViewById(R.id.preview_and_send_sendBtn).performClick();
        // The send button must lead to a packet at Bob whose body has ty 1.
        JsonObject got = body(arrives(bobsPhone));
        assertEquals(1, got.get("ty").getAsInt());
        return got;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void imagesFromTheGalleryAndTheCameraArePreviewedSentAndShown() throws Exception {
        // plus(2) must open a GET_CONTENT picker; the picker's result is then faked with a PNG
        // file Uri under request code 1001.
        assertEquals(Intent.ACTION_GET_CONTENT, plus(2).getAction());
        JsonObject sent = previewAndSend(1001, new Intent().setData(Uri.fromFile(png("pic.png"))));
        // Waits until the first message has send status 1, the value the waits here label as the
        // ack, before the camera send.
        Host.waitUntil("the ack", () -> message(chat, 0).getSendStatus() == 1);

        assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, plus(1).getAction());
        // The camera path returns a bitmap in the "data" extra instead of a Uri.
        Intent photo = new Intent().putExtra("data", Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        // The second picture's m must differ from the first's, so the two sends did not produce
        // the same value.
        assertTrue(!previewAndSend(1002, photo).get("m").getAsString().equals(sent.get("m").getAsString()));

        // The same md5 string serves as the upload key and as the file name of Bob's message,
        // which ties the two together.
        String md5 = "d41d8cd98f00b204e9800998ecf8427e";
        bobSends(1, md5 + ".png", png("bobs.png"), md5);
        // Row 2 is Bob's picture after Ada's two; its image view gets a drawable only once the
        // download completes.
        Host.waitUntil("the downloaded picture", () -> ((ImageView) row(chat, 2).findViewById(R.id.chatting_list_item_imageView)).getDrawable() != null);
    }

    @Test
    public void aVoiceMessageIsRecordedSentAndPlayed() throws Exception {
        chat.findViewById(R.id.chatting_list_view_voiceRecordBtn).performClick();
        // Idling lets the voice dialog show, so ShadowDialog can return it.
        shadowOf(Looper.getMainLooper()).idle();
        SendVoiceDialog dialog = (SendVoiceDialog) ShadowDialog.getLatestDialog();
        android.view.View record = dialog.findViewById(R.id.send_voice_dialog_recordBtn);
        // A press and a release on the record button, with all times and coordinates at zero, make
        // one recording; the test expects a packet at Bob right after the release.
        record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        JsonObject got = body(arrives(bobsPhone));
        assertEquals(2, got.get("ty").getAsInt());
        // The test expects voice messages as ty 2, with an m that ends in .amr.
        assertTrue(got.get("m").getAsString().endsWith(".amr"));

        String md5 = "0cc175b9c0f1b6a831c399e269772661";
        // The uploaded bytes begin with the AMR file header followed by a few text bytes.
        bobSends(2, md5 + ".amr", file("bob.amr", "#!AMR\nbob".getBytes()), md5);
        // Tapping Bob's voice row starts playback, which the row shows by switching its text to
        // the playing string.
        tap(1);
        Host.waitUntil("playing", () -> content(1).getText().toString().equals(chat.getString(R.string.chat_message_voice_playing)));
    }

    @Test
    public void aFileIsSentAndOpensInTheBigFileViewer() throws Exception {
        // The intent from plus(6) is ignored; the chooser's result is handed to the chat directly
        // under request code 1004.
        plus(6);
        chat.onActivityResult(1004, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file("notes.txt", "some notes".getBytes()))));
        JsonObject got = body(arrives(bobsPhone));
        assertEquals(5, got.get("ty").getAsInt());
        assertTrue(got.get("m").getAsString().contains("notes.txt"));

        String md5 = "92eb5ffee6ae2fec3ad71c777531578f";
        // A file message carries JSON with the name, md5 and length; fileLength 4 matches the four
        // bytes of "plan" that were uploaded.
        bobSends(5, "{\"fileName\":\"plan.txt\",\"fileMd5\":\"" + md5 + "\",\"fileLength\":4}", file("plan.txt", "plan".getBytes()), md5);
        content(1).performClick();
        BigFileViewerActivity viewer = Robolectric.buildActivity(BigFileViewerActivity.class, shadowOf(chat).getNextStartedActivity()).setup().get();
        assertEquals("plan.txt", ((TextView) viewer.findViewById(R.id.big_file_viewer_nameView)).getText().toString());
        viewer.findViewById(R.id.big_file_viewer_downloadBtn).performClick();
        // The viewer's download button must save the file under the app's files dir, in chatfiles,
        // with its original name.
        File saved = new File(new File(chat.getFilesDir(), "chatfiles"), "plan.txt");
        Host.waitUntil("the download", saved::isFile);
        assertEquals("plan", new String(Files.readAllBytes(saved.toPath())));
    }

    @Test
    public void aFileThatDoesNotExistIsNotSent() {
        // A file Uri whose path does not exist must show the file_does_not_exist toast and add no
        // row.
        chat.onActivityResult(1004, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File("/nowhere/gone.txt"))));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(chat.getString(R.string.file_does_not_exist), ShadowToast.getTextOfLatestToast());
        assertEquals(0, list(chat).getAdapter().getCount());
    }

    /** Opens the recorder from the plus menu, its surface made (which opens the camera), and starts a recording. */
    ShortVideoRecordActivity recording() {
        // plus(7) returns the recorder's intent, from which the record screen is built.
        ShortVideoRecordActivity record = Robolectric.buildActivity(ShortVideoRecordActivity.class, plus(7)).setup().get();
        // the screen's surface is created (Robolectric has no compositor), which opens the camera
        surface(record).getCallbacks().forEach(callback -> callback.surfaceCreated(surface(record)));
        // The first click on the control starts recording; two seconds of looper time let that
        // start complete.
        record.findViewById(R.id.common_short_video_record_ac_record_control).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        return record;
    }

    static FakeSurfaceHolder surface(Activity record) {
        return shadowOf((SurfaceView) record.findViewById(R.id.common_short_video_record_ac_record_surfaceView)).getFakeSurfaceHolder();
    }

    @Test
    public void aShortVideoIsRecordedSentAndPlayed() throws Exception {
        ShortVideoRecordActivity record = recording();
        Thread.sleep(1100); // the screen times the recording by the wall clock
        record.findViewById(R.id.common_short_video_record_ac_record_control).performClick();
        // The second click stops recording and finishes the screen; its result code and intent are
        // then handed to the chat under 1006.
        assertTrue(record.isFinishing());
        chat.onActivityResult(1006, shadowOf(record).getResultCode(), shadowOf(record).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        // The chat asks for confirmation in an alert, and its positive button sends the video.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        JsonObject got = body(arrives(bobsPhone));
        assertEquals(6, got.get("ty").getAsInt());
        // Ada's own video row must open the player.
        assertEquals(ShortVideoPlayerActivity.class.getName(), tap(0));

        String md5 = "c4ca4238a0b923820dcc509a6f75849b";
        // The file name is the md5, an underscore part and .mp4; the wait below looks the file up
        // by this exact name.
        String name = md5 + "_2000.mp4";
        bobSends(6, "{\"fileName\":\"" + name + "\",\"fileMd5\":\"" + md5 + "\",\"fileLength\":512}", file("b.mp4", new byte[512]), md5);
        content(1).performClick();
        Robolectric.buildActivity(ShortVideoPlayerActivity.class, shadowOf(chat).getNextStartedActivity()).setup();
        File downloaded = new File(StorageDirs.getShortVideoDir(), name);
        // The length 512 equals the uploaded content, so the wait ends only after the whole file
        // has been written.
        Host.waitUntil("the downloaded video", () -> downloaded.length() == 512);
    }

    @Test
    public void aRecordingThatFailsReturnsNoVideo() {
        ShortVideoRecordActivity record = recording();
        // The recorder is read from the screen's private field, so that its shadow's error
        // listener can be fired directly.
        MediaRecorder recorder = ReflectionHelpers.getField(record, "mediaRecorder");
        // An unknown error during recording must leave no result intent and show an alert whose
        // positive button closes the screen.
        shadowOf(recorder).getErrorListener().onError(recorder, MediaRecorder.MEDIA_RECORDER_ERROR_UNKNOWN, 0);
        assertNull(shadowOf(record).getResultIntent());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(record.isFinishing());
    }

    @Test
    public void goingToTheBackgroundEndsTheRecordingWithItsVideo() {
        ShortVideoRecordActivity record = recording();
        // Calling surfaceDestroyed, as going to the background does, must end the recording. The
        // screen then finishes with a result whose path points to a non-empty file.
        surface(record).getCallbacks().forEach(callback -> callback.surfaceDestroyed(surface(record)));
        assertTrue(record.isFinishing());
        assertTrue(new File(shadowOf(record).getResultIntent().getStringExtra("path")).length() > 0);
    }

    @Test
    public void aVideoRecordedInLandscapeIsTurnedAsItsPreview() {
        // Landscape is set before the record screen is built, so the screen has that orientation
        // from its first layout.
        RuntimeEnvironment.setQualifiers("+land");
        MediaRecorder recorder = ReflectionHelpers.getField(recording(), "mediaRecorder");
        // The MediaRecorder's shadow is cast to device.CameraAndMicrophone to read the orientation
        // hint the screen set; in landscape it must be 0.
        assertEquals(0, ((device.CameraAndMicrophone) Shadow.extract(recorder)).getOrientationHint());
    }

    @Test
    public void friendAndGroupCardsAreSentAndOpenTheirChats() throws Exception {
        // plus(9) must open TargetChooseActivity; its result is then faked with a TargetEntity
        // under request code 1011.
        Intent chooser = plus(9);
        assertEquals(TargetChooseActivity.class.getName(), chooser.getComponent().getClassName());
        // This local shadows the cyd field; only its target id, a fixed value, is set, and the
        // card must carry that id as uid.
        TargetEntity cyd = new TargetEntity();
        cyd.setTargetId("400009");
        chat.onActivityResult(1011, Activity.RESULT_OK, new Intent().putExtra("selected_user", cyd));
        JsonObject got = body(arrives(bobsPhone));
        assertEquals(7, got.get("ty").getAsInt());
        assertTrue(got.get("m").getAsString().contains("\"uid\":\"400009\""));
        // Ada's card of a user must open the guest chat.
        assertEquals(TempChattingActivity.class.getName(), tap(0));

        // Bob's card has type 2 and a group uid and must open JoinGroupActivity. Content is null,
        // so nothing is uploaded, and "card" only forms the fingerprint fp-card.
        bobSends(7, "{\"type\":2,\"uid\":\"500001\",\"nickName\":\"Climbers\"}", null, "card");
        assertTrue(content(1).getText().toString().contains("Climbers"));
        assertEquals(JoinGroupActivity.class.getName(), tap(1));
    }

    @Test
    public void aLocationIsSentAndOpensInTheMap() throws Exception {
        // The granted fine-location permission and a simulated GPS fix let the chooser get a
        // position without a prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(48.8584);
        here.setLongitude(2.2945);
        shadowOf(chat.getSystemService(LocationManager.class)).simulateLocation(here);
        // plus(8) gives the chooser's intent; the chooser's result is then passed to the chat
        // under request code 1015.
        LocationChooseActivity chooser = Robolectric.buildActivity(LocationChooseActivity.class, plus(8)).setup().get();
        ((EditText) chooser.findViewById(R.id.location_choose_nameEdit)).setText("The tower");
        chooser.findViewById(R.id.location_choose_sendBtn).performClick();
        chat.onActivityResult(1015, Activity.RESULT_OK, shadowOf(chooser).getResultIntent());
        JsonObject got = body(arrives(bobsPhone));
        assertEquals(8, got.get("ty").getAsInt());
        assertTrue(got.get("m").getAsString().contains("The tower"));
        // Tapping the location row starts an implicit intent whose data is a geo Uri starting with
        // the simulated latitude and longitude.
        assertTrue(tap(0).startsWith("geo:48.8584,2.2945"));
    }

    @Test
    public void giftsAreGivenReceivedAndListedInTheirHistory() throws Exception {
        plus(5);
        // The gift menu is a PopupWindow, found through the application's shadow.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        GridView gifts = popup.getContentView().findViewById(R.id.gift_popup_gridView);
        // The gift list loads asynchronously, so the test waits for three entries. Each entry
        // reads as the name, the price in coins and the count Ada holds.
        Host.waitUntil("the gifts", () -> gifts.getAdapter() != null && gifts.getAdapter().getCount() == 3);
        assertEquals("Rose (10 coins) ×0", gifts.getAdapter().getItem(0));
        gifts.performItemClick(null, 0, 0);
        JsonObject got = body(arrives(bobsPhone));
        assertEquals(3, got.get("ty").getAsInt());
        // A gift goes out with ty 3 and the gift's key, rose, as m; Ada's own row shows it as
        // "[Gift] Rose".
        assertEquals("rose", got.get("m").getAsString());
        assertEquals("[Gift] Rose", content(0).getText().toString());

        // Bob's gift is recorded on the server first. His ty 3 message naming cake then follows,
        // and the chat must toast the gift-received string with Cake.
        assertTrue(HttpRestHelper.submitGift(bob, ada, "cake").isSuccess());
        bobsPhone.send(ada, 3, FriendChatTest.msg(3, bob, ada, "cake"), "fp-cake");
        Host.waitUntil("the gift toast", () -> chat.getString(R.string.chat_gift_received, "Cake").equals(ShadowToast.getTextOfLatestToast()));

        // The popup is closed and opened again; the wait then expects the Cake entry to show a
        // count of 1.
        popup.getContentView().findViewById(R.id.gift_popup_closeBtn).performClick();
        plus(5);
        Host.waitUntil("the package", () -> "Cake (50 coins) ×1".equals(gifts.getAdapter().getItem(1)));
        // A long press on the Cake entry starts the history screen, which is built from the next
        // started intent.
        gifts.getOnItemLongClickListener().onItemLongClick(gifts, null, 1, 1);
        GiftsHistoryActivity history = Robolectric.buildActivity(GiftsHistoryActivity.class, shadowOf(chat).getNextStartedActivity()).setup().get();
        ListView lines = history.findViewById(R.id.gifts_history_listView);
        Host.waitUntil("the history", () -> lines.getAdapter() != null && lines.getAdapter().getCount() == 1);
        // The single history line ends with who gave which gift.
        assertTrue(((String) lines.getAdapter().getItem(0)).endsWith("Bob gave you Cake"));
    }

    /** Long-presses the message and picks the menu entry with this text. */
    void menu(int position, int entry) {
        // Calls the list's long-click listener directly, with position as both position and id, to
        // open the message menu dialog.
        list(chat).getOnItemLongClickListener().onItemLongClick(list(chat), null, position, position);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        String wanted = chat.getString(entry);
        // Entries are matched by their displayed text, so the adapter's items must equal the
        // string; if nothing matches, nothing is clicked.
        for (int i = 0; i < dialog.getListView().getAdapter().getCount(); i++)
            if (wanted.equals(dialog.getListView().getAdapter().getItem(i)))
                dialog.getListView().performItemClick(null, i, i);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aQuotedReplyCarriesTheQuoteAndShowsIt() throws Exception {
        // Bob's text arrives with fingerprint fp-lunch, which the quoted reply must reference.
        bobSends(0, "lunch at noon?", null, "lunch");
        menu(0, R.string.chat_message_menu_quote);
        type(chat, "yes");
        // The reply must carry the quoted fingerprint and content, and row 1 shows the quote as
        // the sender's name and text.
        JsonObject got = body(bobsPhone.nextData(3));
        assertEquals("fp-lunch", got.get("quote_fp").getAsString());
        assertEquals("lunch at noon?", got.get("quote_content").getAsString());
        assertEquals("Bob: lunch at noon?", ((TextView) row(chat, 1).findViewById(R.id.chatting_list_item_quoteView)).getText().toString());
    }

    @Test
    public void aRevokeReplacesTheMessageOnBothSides() throws Exception {
        type(chat, "oops");
        // The fp is read from the packet itself, not from its body; the revoke later refers to it.
        String fp = bobsPhone.nextData(3).get("fp").getAsString();
        // The revoke is tried only once the message is acked.
        Host.waitUntil("the ack", () -> message(chat, 0).getSendStatus() == 1);
        menu(0, R.string.chat_message_menu_revoke);
        JsonObject revoke = body(bobsPhone.nextData(3));
        // A revoke is a ty 91 message whose m is the fingerprint of the revoked message; Ada's row
        // then shows the revoked string.
        assertEquals(91, revoke.get("ty").getAsInt());
        assertEquals(fp, revoke.get("m").getAsString());
        assertEquals(chat.getString(R.string.chat_message_revoked),
                ((TextView) row(chat, 0).findViewById(R.id.chatting_list_item_contentView)).getText().toString());

        bobSends(0, "secret", null, "secret");
        // Bob revokes his own message by sending ty 91 with its fingerprint. The count stays at 2
        // because row 1 changes type instead of a new row being added.
        bobsPhone.send(ada, 3, FriendChatTest.msg(91, bob, ada, "fp-secret"), "fp-revoke");
        Host.waitUntil("Bob's revoke", () -> message(chat, 1).getMsgType() == 91);
        assertEquals(2, list(chat).getAdapter().getCount());
    }

    @Test
    public void aMessageIsForwardedToAnotherFriendThroughTheChooser() throws Exception {
        bobSends(0, "pass it on", null, "pass");
        menu(0, R.string.chat_message_menu_forward);
        // Forwarding starts the chooser for a result, so the intent is read with
        // getNextStartedActivityForResult.
        Intent intent = shadowOf(chat).getNextStartedActivityForResult().intent;
        TargetChooseActivity chooser = Robolectric.buildActivity(TargetChooseActivity.class, intent).setup().get();
        chooser.findViewById(R.id.target_choose_list_view_friendsRb).performClick();
        RecyclerView rows = chooser.findViewById(R.id.target_choose_list_listView);
        // Two friends, Bob and Cyd, are expected once the friends tab has loaded.
        Host.waitUntil("the friends", () -> rows.getAdapter().getItemCount() == 2);
        // RecyclerView creates its child views only on layout, so measuring and laying out at
        // 480×800 makes the rows exist for the loop.
        rows.measure(0, 0);
        rows.layout(0, 0, 480, 800);
        for (int i = 0; i < rows.getChildCount(); i++) {
            View item = rows.getChildAt(i);
            // Clicking the content area of Cyd's row selects her as the target.
            if (((TextView) item.findViewById(R.id.target_choose_list_item_nameView)).getText().toString().contains("Cyd"))
                item.findViewById(R.id.target_choose_list_item_contentLL).performClick();
        }
        // The title bar's right button confirms the choice, and the screen must then report
        // RESULT_OK.
        chooser.getTitleBar().getRightGeneralButton().performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
        // Cyd's client connects before the result is handed to the chat, so it is online when the
        // forward is sent; try-with-resources closes it afterwards.
        try (ImPeer cydsPhone = new ImPeer(cyd, "secret1")) {
            chat.onActivityResult(1012, Activity.RESULT_OK, shadowOf(chooser).getResultIntent());
            JsonObject got = body(arrives(cydsPhone));
            // The forwarded message keeps its text and names Ada as its sender, f.
            assertEquals("pass it on", got.get("m").getAsString());
            assertEquals(ada, got.get("f").getAsString());
        }
    }
}
