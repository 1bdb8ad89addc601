/*
 * Walks the app screen by screen, starting from the manifest's launch intent, for at most the
 * number of screens set by the "screens" system property. For each intent it builds and sets up
 * the activity. It then advances the main looper until the activity starts one of the app's own
 * activities, granting any permission prompt along the way. Finally it draws the decor view into a
 * PNG and takes the next started intent for the next round. The loop ends when no activity was
 * started.
 */
package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

/**
 * The start: starts the stand-in server, then launches the app as Android would (the Application, then the manifest's launcher activity), lets the
 * main looper run, and follows each activity that a screen starts. Each screen it reaches is written as a PNG to
 * target/screens/ and its activity's name is printed. Run by the README's start command; not part of the tests.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class StartApp {

    /**
     * True only for an explicit intent naming a component in the app's own package. Anything else,
     * such as the system's permission prompt, is not a screen to follow.
     */
    private static boolean startsScreen(String pkg, Intent intent) {
        return intent != null && intent.getComponent() != null && pkg.equals(intent.getComponent().getPackageName());
    }

    @Test
    public void start() throws Exception {
        support.Host.startServer();
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("application: " + app.getClass().getName());
        File dir = new File("target/screens");
        dir.mkdirs();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Defaults to 6 screens; -Dscreens=N changes it.
        int max = Integer.getInteger("screens", 6);
        for (int n = 1; intent != null && n <= max; n++) {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
            Activity activity = controller.get();
            // Up to 20 rounds of 500 ms of looper time, ten simulated seconds in all. The loop
            // stops early once an intent for one of the app's own screens is queued.
            for (int i = 0; i < 20 && !startsScreen(app.getPackageName(), shadowOf(app).peekNextStartedActivity()); i++) {
                Intent prompt = shadowOf(app).peekNextStartedActivity();
                if (prompt != null) {
                    // the system's permission prompt: the user allows what is asked
                    shadowOf(app).getNextStartedActivity();
                    // Only the last permission request is answered. A new int array is all zeros,
                    // which is PERMISSION_GRANTED for every permission asked.
                    ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
                    if (request != null) {
                        shadowOf(app).grantPermissions(request.requestedPermissions);
                        int[] granted = new int[request.requestedPermissions.length];
                        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
                    }
                }
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            }
            File png = new File(dir, n + "-" + type.getSimpleName() + ".png");
            View root = activity.getWindow().getDecorView();
            // Math.max keeps both sides at least 1, because a bitmap cannot be created with a zero
            // width or height, as for a view that was never laid out.
            Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screen " + n + ": " + type.getName() + " -> " + png);
            // A null intent here means the screen started nothing, which ends the loop.
            intent = shadowOf(app).getNextStartedActivity();
        }
    }
}
