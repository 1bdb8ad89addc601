/*
 * Covers the account lifecycle against a stub server. It checks splash routing with and without a
 * saved login, login form checks and failures, registration feeding the login form, password
 * recovery and logout. It also checks how the IM session reacts to a second login, a refused token
 * and a dropped connection. Screens are driven directly through Robolectric, started activities
 * are read from the application's shadow, and asynchronous outcomes are polled with
 * Host.waitUntil. Connection state comes from the NetworkMonitor singleton, and toasts and dialogs
 * from Robolectric's shadows.
 */
package com.selsatec.chat.logic.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import app.login.LoginHelper;
import com.evaserver.chat.http.logic.dto.UserRegisterDTO;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.main.loginimpl.LoginInfoToSave;
import com.selsatec.chat.logic.more.MyActivity;
import com.selsatec.chat.logic.register.ForgetPassWordActivity;
import com.selsatec.chat.logic.register.RegisterActivity;
import com.selsatec.chat.logic.register.RegisterSuccessActivity;
import com.selsatec.chat.network.http.HttpRestHelper;
import com.selsatec.chat.utils.PreferenceStore;
import java.time.Duration;
import messaging.TaskBase;
import monitor.NetworkMonitor;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import support.Host;
import support.ImPeer;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    private Application app;
    /**
     * Kept so a test can cut a user's IM connection from the server side.
     */
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = Host.start();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Polls with peek, which leaves the intent in place, and only then takes it with get, which
     * removes it, so each call consumes exactly one started screen.
     */
    private Intent nextStarted() {
        Host.waitUntil("a started screen", () -> shadowOf(app).peekNextStartedActivity() != null);
        return shadowOf(app).getNextStartedActivity();
    }

    private Intent launchSplash() {
        // Starts from the manifest's launch intent, so the test also proves the splash screen is
        // the launcher.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(SplashActivity.class.getName(), launch.getComponent().getClassName());
        Robolectric.buildActivity(SplashActivity.class, launch).setup();
        // Advances the main looper's clock by three seconds so any work the splash screen posted
        // with a delay up to that long runs before the next screen is looked for.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        return nextStarted();
    }

    private static void fill(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static void confirm() {
        // Presses the positive button of the most recent alert, then drains the main looper so
        // work the click posted runs before the caller asserts.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void splashWithoutSavedLoginOpensTheLoginForm() {
        assertEquals(LoginActivity.class.getName(), launchSplash().getComponent().getClassName());
    }

    @Test
    public void splashLogsInWithTheSavedLogin() {
        String uid = Host.register("ada@example.com", "Ada", "secret1");
        // Stores the credentials with the auto-login flag set, which is what lets the splash
        // screen skip the form and open the main screen.
        PreferenceStore.saveLoginInfo(app, new LoginInfoToSave("ada@example.com", "secret1", true));
        assertEquals(MainActivity.class.getName(), launchSplash().getComponent().getClassName());
        assertEquals(uid, MyApplication.getInstance().getAppContainer().getLocalUserInfo().getUser_uid());
    }

    @Test
    public void loginFormChecksNameAndPassword() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        EditText name = login.findViewById(R.id.login_form_uidEdit);
        EditText password = login.findViewById(R.id.login_form_passwordEdit);
        // A name of only spaces must fail as empty, and a two-space password then fails the
        // six-character minimum; neither attempt may start a screen.
        name.setText("   ");
        password.setText("secret1");
        login.findViewById(R.id.login_form_submigBtn).performClick();
        assertEquals(login.getString(R.string.login_form_validate_login_name_empty), String.valueOf(name.getError()));

        name.setText("ada@example.com");
        password.setText("  ");
        login.findViewById(R.id.login_form_submigBtn).performClick();
        assertEquals(login.getString(R.string.login_form_validate_login_psw_length_less_six), String.valueOf(password.getError()));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void wrongPasswordSaysSo() {
        Host.register("ada@example.com", "Ada", "secret1");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        fill(login, R.id.login_form_uidEdit, "ada@example.com");
        fill(login, R.id.login_form_passwordEdit, "secret2");
        login.findViewById(R.id.login_form_submigBtn).performClick();
        String failure = login.getString(R.string.login_form_login_failure);
        Host.waitUntil("the failure toast", () -> failure.equals(ShadowToast.getTextOfLatestToast()));
        // After the failure toast, the app must hold no local user and have opened no screen.
        assertNull(MyApplication.getInstance().getAppContainer().getLocalUserInfo());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void logInOpensTheMainScreenAndSavesTheLogin() {
        String uid = Host.register("ada@example.com", "Ada", "secret1");
        // The name is typed in mixed case but must be saved in lower case, and the IM connection
        // must follow the HTTP login on its own.
        assertTrue(Host.logIn("Ada@Example.com", "secret1") instanceof MainActivity);
        assertEquals(uid, MyApplication.getInstance().getAppContainer().getLocalUserInfo().getUser_uid());
        LoginInfoToSave saved = PreferenceStore.getSavedLoginInfo(app);
        assertEquals("ada@example.com", saved.getLoginName());
        assertTrue(saved.isAutoLogin());
        Host.waitUntil("the IM login", () -> NetworkMonitor.getInstance().isConnected());
    }

    @Test
    public void registerFillsTheLoginForm() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.login_form_registerBtn).performClick();
        // The register screen is started for a result, which is how the filled name and password
        // travel back to the login form.
        Intent toRegister = shadowOf(login).getNextStartedActivityForResult().intent;
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class, toRegister).setup().get();
        fill(register, R.id.register_mailEdit, "bob@example.com");
        fill(register, R.id.register_nicknameEdit, "Bob");
        fill(register, R.id.register_passwordEdit, "secret1");
        fill(register, R.id.register_repeatPasswordEdit, "secret1");
        register.findViewById(R.id.register_submitBtn).performClick();
        Host.waitUntil("the success screen", () -> shadowOf(register).peekNextStartedActivityForResult() != null);
        Intent toSuccess = shadowOf(register).getNextStartedActivityForResult().intent;
        assertEquals(RegisterSuccessActivity.class.getName(), toSuccess.getComponent().getClassName());

        // Cancelling the success screen makes the register screen finish. Because the two
        // activities were built separately, its result is then delivered to the login form by
        // hand.
        shadowOf(register).receiveResult(toSuccess, Activity.RESULT_CANCELED, null);
        assertTrue(register.isFinishing());
        shadowOf(login).receiveResult(toRegister, shadowOf(register).getResultCode(), shadowOf(register).getResultIntent());
        // The uid field now holds whatever identifier the login form received, and that value must
        // log in over HTTP with the chosen password.
        String uid = ((EditText) login.findViewById(R.id.login_form_uidEdit)).getText().toString();
        assertEquals("secret1", ((EditText) login.findViewById(R.id.login_form_passwordEdit)).getText().toString());
        assertTrue(HttpRestHelper.login(LoginHelper.buildLoginInfo(app, uid, "secret1")).isSuccess());

        // Registering the same mail again with a different capital letter must be refused, so mail
        // uniqueness ignores case.
        UserRegisterDTO again = new UserRegisterDTO();
        again.setUser_mail("Bob@example.com");
        again.setUser_psw("other11");
        assertFalse("the same mail twice", HttpRestHelper.submitRegister(again).isSuccess());
    }

    @Test
    public void forgotPasswordKnowsOnlyRegisteredMail() {
        Host.register("ada@example.com", "Ada", "secret1");
        ForgetPassWordActivity forgot = Robolectric.buildActivity(ForgetPassWordActivity.class).setup().get();
        // An unknown mail gets the failure toast and keeps the screen open, while a registered one
        // closes it.
        fill(forgot, R.id.forget_password_mailEdit, "nobody@example.com");
        forgot.findViewById(R.id.forget_password_submitBtn).performClick();
        String failure = forgot.getString(R.string.forget_password_failure);
        Host.waitUntil("the failure toast", () -> failure.equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(forgot.isFinishing());

        fill(forgot, R.id.forget_password_mailEdit, "ada@example.com");
        forgot.findViewById(R.id.forget_password_submitBtn).performClick();
        Host.waitUntil("the screen to close", forgot::isFinishing);
    }

    @Test
    public void logOutReturnsToTheLoginForm() throws Exception {
        Host.register("ada@example.com", "Ada", "secret1");
        Host.logIn("ada@example.com", "secret1");
        Host.waitUntil("the IM login", () -> NetworkMonitor.getInstance().isConnected());
        MyActivity me = Robolectric.buildActivity(MyActivity.class).setup().get();
        // Logging out asks for confirmation. After it, the login form opens, the local user is
        // cleared, auto-login is switched off and the IM connection is closed.
        me.findViewById(R.id.main_more_settings_exitSystemBtn).performClick();
        confirm();
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertNull(MyApplication.getInstance().getAppContainer().getLocalUserInfo());
        assertFalse(PreferenceStore.getSavedLoginInfo(app).isAutoLogin());
        assertFalse(NetworkMonitor.getInstance().isConnected());
        Thread.sleep(300); // the closed connection's reading thread ends
        // Draining the looper after that pause runs anything the ended reading thread posted, so a
        // stray connection-error toast would show up here.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse("no connection error", ShadowToast.showedToast("Could not connect to the chat server (code -1)."));
    }

    @Test
    public void backOnTheLoginFormExitsTheApp() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Back on the login form asks before exiting, and confirming finishes the activity.
        login.onBackPressed();
        assertEquals(login.getString(R.string.login_form_exit_app_tip),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        confirm();
        assertTrue(login.isFinishing());
    }

    @Test
    public void aSecondLoginKicksTheFirstOut() throws Exception {
        String uid = Host.register("ada@example.com", "Ada", "secret1");
        Host.logIn("ada@example.com", "secret1");
        Host.waitUntil("the IM login", () -> NetworkMonitor.getInstance().isConnected());
        // A peer opening a second session for the same uid pushes the app's session out, which
        // shows the duplicate-login alert.
        try (ImPeer other = new ImPeer(uid, "secret1")) {
            String text = app.getString(R.string.kickout_prompt_comtent_duplicate_login);
            Host.waitUntil("the kick-out alert", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                    && text.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
            assertFalse(NetworkMonitor.getInstance().isConnected());
            // Five seconds of looper time plus a real pause give any reconnect logic room to run,
            // and the app must still stay disconnected after a kick-out.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            Thread.sleep(300);
            assertFalse("no login again after a kick-out", NetworkMonitor.getInstance().isConnected());
        }
    }

    @Test
    public void aRefusedTokenStopsTheImSession() {
        String uid = Host.register("ada@example.com", "Ada", "secret1");
        Host.logIn("ada@example.com", "secret1");
        Host.waitUntil("the IM login", () -> NetworkMonitor.getInstance().isConnected());
        // Changing the password over HTTP makes the old one invalid, so the IM login that follows
        // with the old password is refused.
        assertTrue(HttpRestHelper.submitUpdatePassword("secret1", "secret9", uid).isSuccess());
        TaskBase.getInstance().login(uid, "secret1");
        String text = app.getString(R.string.token_invalid_content_for_socket);
        Host.waitUntil("the token alert", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && text.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        assertFalse(NetworkMonitor.getInstance().isConnected());
        // The refusal is reported once with its own code, while the connection it gives up must
        // not also report the generic failure code.
        assertTrue(ShadowToast.showedToast("Could not connect to the chat server (code 1025)."));
        assertFalse("the given-up connection ends quietly", ShadowToast.showedToast("Could not connect to the chat server (code -1)."));

        shadowOf(Looper.getMainLooper()).idle();
        confirm();
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
        // After confirming, no alert with the token text may still be showing, which fails if the
        // refusal raised a second copy of the dialog.
        assertTrue("one alert", ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof AlertDialog && d.isShowing()
                && text.equals(shadowOf((AlertDialog) d).getMessage().toString())));
    }

    @Test
    public void aDroppedImConnectionLogsInAgain() {
        String uid = Host.register("ada@example.com", "Ada", "secret1");
        Host.logIn("ada@example.com", "secret1");
        Host.waitUntil("the IM login", () -> NetworkMonitor.getInstance().isConnected());
        // Unlike a kick-out or a refused token, a connection cut by the server must be followed by
        // a fresh IM login without any user action.
        server.dropConnection(uid);
        Host.waitUntil("the drop", () -> !NetworkMonitor.getInstance().isConnected());
        Host.waitUntil("the IM login again", () -> NetworkMonitor.getInstance().isConnected());
    }
}
