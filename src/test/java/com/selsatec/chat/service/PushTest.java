/*
 * Feeds Firebase Cloud Messaging intents straight into MyFirebaseMessagingService.handleIntent,
 * the entry point the messaging library delivers them through. Each test then inspects what the
 * shadow NotificationManager recorded. Messages carrying notification keys (gcm.n.*) must become a
 * notification on the app's default channel with high importance. Data-only messages show nothing,
 * and a new-token intent only leaves a log line.
 */
package com.selsatec.chat.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.main.MainActivity;
import com.selsatec.chat.logic.main.SplashActivity;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import support.Host;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private MyFirebaseMessagingService service;

    @Before
    public void setUp() throws Exception {
        Host.start();
        // A fresh service is created and its onCreate run for every test.
        service = Robolectric.setupService(MyFirebaseMessagingService.class);
    }

    /** A message as Google Play services hands it to the app's messaging service. */
    private void push(String... extras) {
        // Extras come as key, value pairs; an odd count makes extras[i + 1] run past the end of
        // the array.
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
        for (int i = 0; i < extras.length; i += 2)
            intent.putExtra(extras[i], extras[i + 1]);
        service.handleIntent(intent);
    }

    private List<Notification> shown() {
        // Lists every notification posted so far, in posting order.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void aPushWithANotificationShowsIt() {
        // gcm.n.e set to "1" marks the message as carrying a notification. The click action names
        // an action rather than a class.
        push("google.message_id", "m1", "gcm.n.e", "1", "gcm.n.title", "Sale", "gcm.n.body", "Half price today",
                "gcm.n.click_action", "com.selsatec.chat.main");

        assertEquals(1, shown().size());
        Notification n = shown().get(0);
        assertEquals(app.getString(R.string.default_notification_channel_id), n.getChannelId());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, app.getSystemService(NotificationManager.class)
                .getNotificationChannel(n.getChannelId()).getImportance());
        assertEquals(R.drawable.icon, n.getSmallIcon().getResId());
        assertEquals("Sale", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Half price today", n.extras.getString(Notification.EXTRA_TEXT));
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        // The tap intent carries the click action, and the package manager resolves it to
        // MainActivity, so the manifest's intent filter is part of what is tested.
        assertEquals(MainActivity.class.getName(), app.getPackageManager().resolveActivity(tap, 0).activityInfo.name);
    }

    @Test
    public void anUntitledPushShowsTheAppNameAndOpensTheApp() {
        // Neither a title nor a click action is given.
        push("google.message_id", "m2", "gcm.n.e", "1", "gcm.n.body", "Welcome back");

        Notification n = shown().get(0);
        assertEquals(app.getString(R.string.app_name), n.extras.getString(Notification.EXTRA_TITLE));
        // Without a click action, the tap intent names SplashActivity explicitly.
        assertEquals(SplashActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void aDataOnlyPushShowsNothingAndANewTokenIsLogged() {
        // No gcm.n keys are present, so the message counts as data only.
        push("google.message_id", "m3", "score", "5");
        service.handleIntent(new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "t-123"));

        assertEquals(0, shown().size());
        // The new token's log line is written under GeniusService's simple class name as tag.
        assertTrue(ShadowLog.getLogsForTag(GeniusService.class.getSimpleName()).stream()
                .anyMatch(l -> l.msg.equals("new token received")));
    }
}
