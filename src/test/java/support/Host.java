/*
 * Sets up, for tests and the start run, what the device and the user supply around the app.
 * startServer resets the app's static singletons and installs the key store, camera and media
 * info. It then starts the server on the ports named in the app's resources, clears its state and
 * binds GeniusService. start adds the granted permissions. waitUntil drives the main looper until
 * a condition holds, and the account and login helpers go through the HTTP helper or the login
 * form.
 */
package support;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import com.evaserver.chat.http.logic.dto.UserRegisterDTO;
import com.evaserver.framework.dto.DataFromServer;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.main.LoginActivity;
import com.selsatec.chat.network.http.HttpRestHelper;
import com.selsatec.chat.service.GeniusService;
import device.AndroidKeyStore;
import device.CameraAndMicrophone;
import java.lang.reflect.Field;
import messaging.TaskBase;
import java.net.URI;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import org.junit.Assert;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import stubserver.StubServer;

/**
 * What Android and the user's device do around the app in tests and the start: the stand-in server on the ports
 * the app's settings name, granted permissions, the bound background service, and waiting for the app's threads.
 */
public final class Host {

    private Host() {
    }

    /** Starts the stand-in server (once) with empty state, grants the permissions and binds the service. */
    public static StubServer start() throws Exception {
        // Camera, microphone and notification permissions are granted up front, so the app finds
        // them already allowed.
        StubServer server = startServer();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS);
        return server;
    }

    /**
     * Starts the stand-in server (once) with empty state, and binds the background service as Android would; installs
     * the device's key store (AndroidKeyStore), its camera and a sound output that plays each sound for a second.
     */
    public static StubServer startServer() throws Exception {
        // a new app process: the database helpers and the encrypted store the app keeps in statics start anew
        for (String c : new String[] {"app.chatdb.BaseMsgDao$DBHelper", "app.chatdb.PrivateChatMsgDao",
                "app.chatdb.GroupChatMsgDao", "com.selsatec.chat.sqlite.AlarmsHistoryTable",
                "com.selsatec.chat.utils.EncryptedPrefs"}) {
            // Reflection clears each class's static "instance" field, so that the next access
            // builds a new one. A renamed class or field makes forName or getDeclaredField throw
            // here.
            Field instance = Class.forName(c).getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        AndroidKeyStore.install();
        CameraAndMicrophone.install();
        // Each media source reports a duration of 1000 ms and a preparation delay of 0.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        Application app = RuntimeEnvironment.getApplication();
        // Both ports come from the app's own resource strings, so the app reaches this server with
        // its usual settings. The IM address has the form host:port, and the part after the colon
        // is the port.
        URI http = URI.create(app.getString(R.string.http_server_url));
        String[] im = app.getString(R.string.im_server_address).split(":");
        StubServer server = StubServer.start(http.getPort(), Integer.parseInt(im[1]));
        TaskBase.getInstance().release(); // the last process's IM client ends with it and logs in no more
        // Clearing the server after the start means a test begins with empty server state even
        // when the server is already running.
        server.reset();
        // Binding GeniusService hands back the binder of a service that Robolectric has created.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, GeniusService.class),
                Robolectric.setupService(GeniusService.class).onBind(new Intent()));
        return server;
    }

    /** Runs the main looper (and lets time pass) until the condition holds; fails after ten seconds. */
    public static void waitUntil(String what, BooleanSupplier condition) {
        // The deadline counts real time. Each round advances the main looper by 50 ms and then
        // sleeps 20 ms, letting the app's own threads run between checks.
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline)
                Assert.fail("timed out waiting for " + what);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt becomes an AssertionError, so the test fails instead of ending the
                // wait silently.
                throw new AssertionError(e);
            }
        }
    }

    /** Registers an account on the server the way the register screen does; returns its uid. */
    public static String register(String mail, String nickname, String password) {
        UserRegisterDTO dto = new UserRegisterDTO();
        dto.setUser_mail(mail);
        dto.setNickname(nickname);
        dto.setUser_psw(password);
        // Every account made here gets sex "1".
        dto.setUser_sex("1");
        DataFromServer answer = HttpRestHelper.submitRegister(dto);
        Assert.assertTrue("registered " + mail, answer.isSuccess());
        // The uid comes back as the answer's return value, which is cast to String.
        return (String) answer.getReturnValue();
    }

    /** Makes two registered users friends as their apps would: one asks, the other accepts. */
    public static void befriend(String asker, String accepter) {
        Assert.assertTrue(HttpRestHelper.submitAddFriendRequest(asker, accepter).isSuccess());
        Assert.assertTrue(HttpRestHelper.submitProcessFriendRequest(accepter, asker, true).isSuccess());
    }

    /** Logs in from the login form as a user types it, and waits for the screen it opens. */
    public static Activity logIn(String name, String password) {
        MyApplication.startupState = 1; // the user reached the login form through the splash, which marks a normal start
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.login_form_uidEdit)).setText(name);
        ((EditText) login.findViewById(R.id.login_form_passwordEdit)).setText(password);
        login.findViewById(R.id.login_form_submigBtn).performClick();
        Application app = RuntimeEnvironment.getApplication();
        // Polls the application-wide queue, because the screen after login is started by the login
        // form.
        waitUntil("the screen after login", () -> shadowOf(app).peekNextStartedActivity() != null);
        Intent next = shadowOf(app).getNextStartedActivity();
        return Robolectric.buildActivity(classOf(next), next).setup().get();
    }

    /**
     * Resolves the class an explicit intent names; the intent must carry a component. A missing
     * class is turned into an AssertionError, so the calling test fails.
     */
    public static Class<? extends Activity> classOf(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }
}
