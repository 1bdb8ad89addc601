/*
 * Shared user steps for the "me" screen tests. Each step ends in idle(), so work queued on the
 * main looper has run before the caller asserts. logInToMe and openProfile reach the profile
 * through the main screen, and open turns the intent the app last started into a live activity.
 * The dialog helpers always act on the most recent AlertDialog, so they assume the dialog meant is
 * the one shown last. toast() reads toasts built on a custom layout as well as plain text toasts.
 */
package com.selsatec.chat.logic.more;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import com.selsatec.chat.R;
import java.io.File;
import java.io.FileOutputStream;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import support.Host;

/** Steps of a user on the "me" screens, shared by this part's tests. */
public final class MeSteps {

    private MeSteps() {
    }

    public static void idle() {
        // Runs the tasks already due on the main looper, such as fragment commits and work posted
        // by click handlers.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Registers and logs in; opens the "me" tab of the main screen. */
    public static MyFragment logInToMe(String mail, String nick, String psw) {
        Host.register(mail, nick, psw);
        FragmentActivity main = (FragmentActivity) Host.logIn(mail, psw);
        // The bottom tab click commits a fragment transaction, so the looper must idle before the
        // fragment manager lists the me fragment.
        main.findViewById(R.id.main_bottom_nav_my).performClick();
        idle();
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (f instanceof MyFragment)
                return (MyFragment) f;
        // Reached only when no attached fragment is a MyFragment.
        throw new AssertionError("no me tab");
    }

    /** Opens my profile from the "me" tab. */
    public static UserActivity openProfile(MyFragment me) {
        me.getView().findViewById(R.id.main_more_settings_currentUserBtn).performClick();
        return open(UserActivity.class);
    }

    /** The screen the app started last, created as Android would. */
    public static <T extends Activity> T open(Class<T> expected) {
        // getNextStartedActivity removes the intent from the application's queue, so a second call
        // sees the following start, or null.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("a started screen", next);
        assertEquals(expected.getName(), next.getComponent().getClassName());
        // setup() drives the activity through create, start and resume with the intent the app
        // built, so its extras reach the screen as in a real launch.
        return Robolectric.buildActivity(expected, next).setup().get();
    }

    public static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        idle();
    }

    public static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    public static void type(int id, String text) {
        ((EditText) dialog().findViewById(id)).setText(text);
    }

    public static void press(int which) {
        dialog().getButton(which).performClick();
        idle();
    }

    /** Presses a button of the dialog on top and returns the toast the app answers with. */
    public static String pressForToast(int which) {
        // The count is taken before the press because the reply can come from background work.
        // Waiting for the count to grow keeps an older toast from being read as the answer.
        int before = ShadowToast.shownToastCount();
        press(which);
        Host.waitUntil("a toast", () -> ShadowToast.shownToastCount() > before);
        return toast();
    }

    public static String text(Activity a, int id) {
        return String.valueOf(((TextView) a.findViewById(id)).getText());
    }

    public static String toast() {
        Toast t = ShadowToast.getLatestToast();
        if (t == null)
            return null;
        // Toasts built on a custom view carry their text in common_toast_text. Plain toasts fall
        // back to the text the shadow recorded.
        TextView custom = t.getView() == null ? null : t.getView().findViewById(R.id.common_toast_text);
        return custom != null ? String.valueOf(custom.getText()) : ShadowToast.getTextOfLatestToast();
    }

    /** A picture of the given size in a file, as a picker hands it over. */
    public static Intent picked(int width, int height) throws Exception {
        // Writes a real PNG of width by height pixels into the cache directory, so the app decodes
        // it from the file URI as it would a picked image. For example, picked(800, 600) gives an
        // 800 by 600 picture.
        File file = File.createTempFile("picked", ".png", RuntimeEnvironment.getApplication().getCacheDir());
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return new Intent().setData(Uri.fromFile(file));
    }
}
