/*
 * Reports microphone permission for voice messages through two Observers, always passing a null
 * Observable.
 */
package request;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.Collections;
import java.util.Observer;

/**
 * The microphone gate of voice messages (calls and short videos use
 * permission.PermissionHelper.requestPermissions(..., true)). With the permission granted,
 * granted is told at once; otherwise the system asks the user and denied (if any) gets the
 * missing permission, so the user records again after allowing it.
 */
public class ChatRequests {
    private static final int REQUEST_CODE = 1020;

    public static void requestRecordPermissions(Activity activity, Observer granted, Observer denied) {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            if (granted != null) {
                granted.update(null, null);
            }
        } else {
            // Request code 1020 identifies the result in the activity's
            // onRequestPermissionsResult. This method does not wait for that result, and denied
            // gets a one-element immutable list naming RECORD_AUDIO.
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_CODE);
            if (denied != null) {
                denied.update(null, Collections.singletonList(Manifest.permission.RECORD_AUDIO));
            }
        }
    }
}
