/*
 * Checks that MainActivity binds exactly one service connection while it is open, and unbinds that
 * same connection when the user logs out and the activity is destroyed. Login runs through the
 * real LoginActivity form, so MainActivity is started with the intent the app itself builds.
 * Robolectric's lists of bound and unbound connections are compared before and after.
 */
package com.selsatec.chat.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.ServiceConnection;
import android.widget.EditText;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.main.LoginActivity;
import com.selsatec.chat.logic.main.MainActivity;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import support.Host;

@RunWith(RobolectricTestRunner.class)
public class GeniusServiceTest {

    @Test
    public void theMainScreenKeepsTheServiceBoundWhileItIsOpen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Host.start();
        Host.register("ada@example.com", "Ada", "secret1");
        MyApplication.startupState = 1;
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.login_form_uidEdit)).setText("ada@example.com");
        ((EditText) login.findViewById(R.id.login_form_passwordEdit)).setText("secret1");
        login.findViewById(R.id.login_form_submigBtn).performClick();
        // Peeking waits without consuming; the intent is taken only on the next line.
        Host.waitUntil("the main screen", () -> shadowOf(app).peekNextStartedActivity() != null);
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        // Built from the login's own intent so any extras it carries reach MainActivity.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, next).setup();
        List<ServiceConnection> bound = shadowOf(app).getBoundServiceConnections();
        assertEquals(1, bound.size());
        // Kept so the unbind check compares the very same connection object.
        ServiceConnection mainScreens = bound.get(0);
        assertTrue(shadowOf(app).getUnboundServiceConnections().isEmpty());

        main.get().findViewById(R.id.main_bottom_nav_my).performClick();
        // The exit button lives on the tab that the previous click shows, and it asks for
        // confirmation before logging out.
        main.get().findViewById(R.id.main_more_settings_exitSystemBtn).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.waitUntil("the main screen to close", () -> main.get().isFinishing());
        // A finishing activity is not destroyed automatically under a Robolectric controller, so
        // pause, stop and destroy are driven here to run the code that unbinds.
        main.pause().stop().destroy();
        // Exactly the connection bound on opening is unbound, and nothing stays bound.
        assertEquals(List.of(mainScreens), shadowOf(app).getUnboundServiceConnections());
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
    }
}
