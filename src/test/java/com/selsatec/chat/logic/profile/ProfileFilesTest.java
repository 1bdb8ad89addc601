/*
 * Tests the profile's photo and voice-introduction screens: adding files through a picker,
 * viewing, counting and deleting them, and opening another user's files read-only. These screens
 * are started for a result, so the tests build each one from the intent the app started and pass
 * its result back by hand. The request field holds the last such intent, and code that needs an
 * older one copies it first. Waits go through Host.waitUntil because lists fill and uploads finish
 * asynchronously.
 */
package com.selsatec.chat.logic.profile;

import static com.selsatec.chat.logic.more.MeSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;
import app.util.HomeIntentFactory;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.more.MyFragment;
import com.selsatec.chat.logic.more.UserActivity;
import com.selsatec.chat.logic.profile.photo.PhotoPathHelper;
import com.selsatec.chat.logic.profile.photo.PhotosViewActivity;
import com.selsatec.chat.logic.profile.photo.PreviewAndUploadActivity;
import com.selsatec.chat.logic.profile.photo.ViewPhotoActivity;
import com.selsatec.chat.logic.profile.voice.PVoiceViewActivity;
import com.selsatec.chat.network.http.HttpRestHelper;
import com.selsatec.chat.utils.ActivityIntents;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import support.Host;

@RunWith(RobolectricTestRunner.class)
public class ProfileFilesTest {

    private UserActivity profile;

    @Before
    public void setUp() throws Exception {
        Host.start();
        MyFragment me = logInToMe("ada@example.com", "Ada", "secret1");
        profile = openProfile(me);
    }

    private Intent request;

    /** Creates the screen the app started for a result last; its request is kept for the answer. */
    private <T extends Activity> T openForResult(Activity from, Class<T> expected) {
        // Each call overwrites request, so opening a later screen replaces the request of an
        // earlier one.
        request = shadowOf(from).getNextStartedActivityForResult().intent;
        assertEquals(expected.getName(), request.getComponent().getClassName());
        return Robolectric.buildActivity(expected, request).setup().get();
    }

    private static void pickInto(Activity a, Intent picked) {
        // Consumes the picker request the screen started and answers it with the given data as a
        // successful result.
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, picked);
    }

    private static void waitForCount(AdapterView<?> list, int count) {
        Host.waitUntil(count + " entries", () -> list.getAdapter().getCount() == count);
    }

    private static void deleteFirst(AdapterView<?> list) {
        // Deletes by calling the long-click listener for position 0 and confirming, then waits for
        // an empty list. It therefore only fits a list holding exactly one entry.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        press(DialogInterface.BUTTON_POSITIVE);
        waitForCount(list, 0);
    }

    /** Ends a screen and hands its result to the profile, as going back does. */
    private void backToProfile(Activity from, Intent request) {
        // The screen is finished, and the result code and intent it set are delivered to the
        // profile along with the given request.
        from.finish();
        shadowOf(profile).receiveResult(request, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
    }

    @Test
    public void myPhotosAreAddedThroughThePreviewViewedCountedAndDeleted() throws Exception {
        click(profile, R.id.user_info_photosBtn);
        PhotosViewActivity photos = openForResult(profile, PhotosViewActivity.class);
        // The photos request is copied here because opening the preview below replaces request.
        Intent photosRequest = request;
        AdapterView<?> grid = photos.findViewById(R.id.profile_files_gridView);
        waitForCount(grid, 0);
        click(photos, R.id.profile_files_addBtn);
        pickInto(photos, picked(300, 200));
        PreviewAndUploadActivity preview = openForResult(photos, PreviewAndUploadActivity.class);
        click(preview, R.id.preview_upload_submitBtn);
        // The preview finishes once its upload ends, so its finishing marks the upload as done.
        Host.waitUntil("the upload", preview::isFinishing);
        // Here request is the preview's, and only its result code is passed back. The photo screen
        // then reloads and reaches one entry.
        shadowOf(photos).receiveResult(request, shadowOf(preview).getResultCode(), null);
        waitForCount(grid, 1);

        String name = (String) grid.getAdapter().getItem(0);
        grid.performItemClick(null, 0, 0);
        ViewPhotoActivity view = open(ViewPhotoActivity.class);
        // The viewer gets the photo's full path as its second argument. The thumbnail stored under
        // "th_" plus the name must be served with some content.
        assertEquals(PhotoPathHelper.getPath(view, name), HomeIntentFactory.parseArgs(view.getIntent()).get(1));
        assertTrue(new URL(PhotoPathHelper.getPath(view, "th_" + name)).openStream().readAllBytes().length > 0);

        backToProfile(photos, photosRequest);
        // The profile's count reads "1" after one photo was added.
        assertEquals("1", text(profile, R.id.user_info_photos_count));
        click(profile, R.id.user_info_photosBtn);
        photos = openForResult(profile, PhotosViewActivity.class);
        grid = photos.findViewById(R.id.profile_files_gridView);
        waitForCount(grid, 1);
        deleteFirst(grid);
        // request now holds the second photos request, made when the screen was reopened above,
        // which is the one to answer.
        backToProfile(photos, request);
        // With no photos left, the profile hides the count instead of showing zero.
        assertEquals(View.GONE, profile.findViewById(R.id.user_info_photos_count).getVisibility());
    }

    @Test
    public void myVoiceIntroductionsAreAddedAndDeleted() throws Exception {
        click(profile, R.id.user_info_profilevoicesBtn);
        PVoiceViewActivity voices = openForResult(profile, PVoiceViewActivity.class);
        AdapterView<?> list = voices.findViewById(R.id.profile_voices_listView);
        File sound = File.createTempFile("intro", ".amr", RuntimeEnvironment.getApplication().getCacheDir());
        // The voice file is written with fixed bytes, so the copy the server returns can be
        // compared byte for byte.
        Files.write(sound.toPath(), "#!AMR\n voice".getBytes());
        click(voices, R.id.profile_voices_addBtn);
        pickInto(voices, new Intent().setData(Uri.fromFile(sound)));
        waitForCount(list, 1);
        // The first row is labelled with the voice item text formatted with 1, the entry's number.
        assertEquals(voices.getString(R.string.profile_voice_item, 1),
                String.valueOf(((TextView) list.getAdapter().getView(0, null, list)).getText()));
        // The list item is a file name, turned into a download path by PhotoPathHelper in the same
        // way as photos.
        byte[] served = new URL(PhotoPathHelper.getPath(voices, (String) list.getAdapter().getItem(0))).openStream().readAllBytes();
        assertEquals("#!AMR\n voice", new String(served));
        deleteFirst(list);
    }

    @Test
    public void aFriendsPhotosAndVoicesAreReadOnly() throws Exception {
        // The other user's files are uploaded straight through HttpRestHelper, one under type 0
        // and one under type 1, so each screen below expects exactly one entry.
        String bob = Host.register("bob@example.com", "Bob", "secret2");
        for (int type = 0; type < 2; type++) {
            File file = File.createTempFile("bob", ".bin", RuntimeEnvironment.getApplication().getCacheDir());
            Files.write(file.toPath(), new byte[] {1, 2, 3});
            HttpRestHelper.submitUploadProfileFile(bob, type, file.getAbsolutePath());
        }
        // Both screens are built for the other user with false as the last intent argument. In
        // that mode the add button is gone and no long-click delete is set.
        Activity photos = Robolectric.buildActivity(PhotosViewActivity.class,
                ActivityIntents.photosViewIntent(profile, bob, false)).setup().get();
        Activity voices = Robolectric.buildActivity(PVoiceViewActivity.class,
                ActivityIntents.pVoiceViewIntent(profile, bob, false)).setup().get();
        int[][] ids = {{R.id.profile_files_gridView, R.id.profile_files_addBtn}, {R.id.profile_voices_listView, R.id.profile_voices_addBtn}};
        Activity[] screens = {photos, voices};
        for (int i = 0; i < 2; i++) {
            AdapterView<?> list = screens[i].findViewById(ids[i][0]);
            waitForCount(list, 1);
            assertEquals(View.GONE, screens[i].findViewById(ids[i][1]).getVisibility());
            assertNull(list.getOnItemLongClickListener());
        }
    }
}
