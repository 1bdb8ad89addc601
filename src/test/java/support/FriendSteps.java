/*
 * Static steps that tests share for the friend screens, each taken through the app's own screens.
 * logIn wraps Host.logIn and also waits for the IM connection, which pushed friend events need.
 * find fills in the strict search of the find-friend form and presses search. started builds the
 * screen a given activity opened, and notification reads back a posted notification by its id.
 */
package support;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.widget.EditText;
import android.widget.RadioButton;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.sns_friend.FindFriendFormActivity;
import monitor.NetworkMonitor;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Steps of the friends screens that several tests take, as the user takes them. */
public final class FriendSteps {

    private FriendSteps() {
    }

    /** Logs in (password "secret1") and waits for the IM login. */
    public static Activity logIn(String mail) {
        Activity main = Host.logIn(mail, "secret1");
        Host.waitUntil("the IM login", () -> NetworkMonitor.getInstance().isConnected());
        return main;
    }

    /** Builds the screen that the given activity started last. */
    public static Activity started(Activity from) {
        // Unlike the application-wide queue used by Host.logIn, this polls the given activity's
        // own queue, so only a screen started by that activity counts.
        Host.waitUntil("a started screen", () -> shadowOf(from).peekNextStartedActivity() != null);
        Intent next = shadowOf(from).getNextStartedActivity();
        return Robolectric.buildActivity(Host.classOf(next), next).setup().get();
    }

    /** Searches a uid or mail in the find form; returns the form. */
    public static Activity find(String uidOrMail) {
        // The strict-search radio is checked first, so the search uses the uid or mail field that
        // is filled in next.
        FindFriendFormActivity form = Robolectric.buildActivity(FindFriendFormActivity.class).setup().get();
        ((RadioButton) form.findViewById(R.id.sns_add_friend_form_strict_search_radio)).setChecked(true);
        ((EditText) form.findViewById(R.id.sns_add_friend_form_strict_uidEdit)).setText(uidOrMail);
        form.findViewById(R.id.sns_add_friend_form_search_btn).performClick();
        return form;
    }

    public static Notification notification(int id) {
        NotificationManager nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        // The null tag looks up a notification that was posted without a tag under this id.
        return shadowOf(nm).getNotification(null, id);
    }
}
