package com.selsatec.chat.logic.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import com.selsatec.chat.R;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest {

    @Test
    public void splashWithoutSavedLoginOpensTheLoginForm() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.POST_NOTIFICATIONS);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(SplashActivity.class.getName(), launch.getComponent().getClassName());

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void loginFormRefusesAnEmptyName() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        EditText name = login.findViewById(R.id.login_form_uidEdit);
        EditText password = login.findViewById(R.id.login_form_passwordEdit);
        name.setText("   ");
        password.setText("secret1");
        login.findViewById(R.id.login_form_submigBtn).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(login.getString(R.string.login_form_validate_login_name_empty), String.valueOf(name.getError()));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
