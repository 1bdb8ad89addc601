/*
 * Asks for runtime permissions and reports the outcome to Observer callbacks, always with a null
 * Observable. requestPermissions picks a set of permissions: notifications, or microphone and
 * camera when forCall is true. It keeps only those not yet granted, then either calls granted at
 * once or adds a headless RequestFragment that makes the system request. The fragment collects the
 * refused permissions, removes itself and passes them to denied as a List. buildDeniedMessage
 * turns such a list into user text, using the same display names.
 */
package permission;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.selsatec.chat.R;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

public class PermissionHelper {

	private static final String FRAGMENT_TAG = "__permission_request__";

	/**
	 * Only Android 13 (TIRAMISU) and later ask for notifications at runtime, so on older versions
	 * the map is empty and requestPermissions reports granted at once.
	 */
	public static Map<String, String> getPermissionNames(Context context) {
		Map<String, String> names = new LinkedHashMap<>();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			names.put(Manifest.permission.POST_NOTIFICATIONS, context.getString(R.string.permission_name_notifications));
		return names;
	}

	/**
	 * The LinkedHashMap keeps insertion order, so the microphone is asked for and named before the
	 * camera.
	 */
	private static Map<String, String> getCallPermissionNames(Context context) {
		Map<String, String> names = new LinkedHashMap<>();
		names.put(Manifest.permission.RECORD_AUDIO, context.getString(R.string.permission_name_microphone));
		names.put(Manifest.permission.CAMERA, context.getString(R.string.permission_name_camera));
		return names;
	}

	/**
	 * A permission missing from names falls back to its raw string. For example, denied
	 * [RECORD_AUDIO, CAMERA] fills argument 0 of the MessageFormat template with the two display
	 * names joined by ", ". A single quote in the template must therefore be doubled.
	 */
	public static String buildDeniedMessage(Context context, int templateResId, Map<String, String> names, List<String> denied) {
		List<String> deniedNames = new ArrayList<>();
		for (String permission : denied) {
			String name = names.get(permission);
			deniedNames.add(name != null ? name : permission);
		}
		return MessageFormat.format(context.getString(templateResId), String.join(", ", deniedNames));
	}

	public static void requestPermissions(Activity activity, Observer granted, Observer denied, boolean forCall) {
		Map<String, String> names = forCall ? getCallPermissionNames(activity) : getPermissionNames(activity);
		List<String> missing = new ArrayList<>();
		for (String permission : names.keySet()) {
			if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED)
				missing.add(permission);
		}
		// With nothing missing, granted runs synchronously on the caller's thread and no request
		// is made.
		if (missing.isEmpty()) {
			if (granted != null)
				granted.update(null, null);
			return;
		}
		String[] permissions = missing.toArray(new String[0]);
		// Without a FragmentActivity there is no fragment to receive the result, so the request
		// goes to the activity with request code 0 and neither observer is called here.
		if (!(activity instanceof FragmentActivity)) {
			ActivityCompat.requestPermissions(activity, permissions, 0);
			return;
		}
		// The fields are set directly on the instance before it is added. commitAllowingStateLoss
		// lets the add go through even after the activity has saved its state.
		RequestFragment fragment = new RequestFragment();
		fragment.permissions = permissions;
		fragment.granted = granted;
		fragment.denied = denied;
		((FragmentActivity) activity).getSupportFragmentManager().beginTransaction()
				.add(fragment, FRAGMENT_TAG).commitAllowingStateLoss();
	}

	public static class RequestFragment extends Fragment {
		private String[] permissions;
		private Observer granted;
		private Observer denied;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// A fragment that the system recreates gets none of these fields, so permissions is
			// null and it only removes itself.
			if (permissions == null) {
				getParentFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
				return;
			}
			requestPermissions(permissions, 1);
		}

		@Override
		public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
			List<String> deniedList = new ArrayList<>();
			// An index past the end of grantResults counts as denied, which covers an interrupted
			// request that returns an empty results array.
			for (int i = 0; i < permissions.length; i++) {
				if (i >= grantResults.length || grantResults[i] != PackageManager.PERMISSION_GRANTED)
					deniedList.add(permissions[i]);
			}
			// The fragment removes itself before calling back, so it does not stay attached to the
			// activity whatever the observer does.
			getParentFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
			// denied receives the refused permissions as data; granted receives null.
			Observer observer = deniedList.isEmpty() ? granted : denied;
			if (observer != null)
				observer.update(null, deniedList.isEmpty() ? null : deniedList);
		}
	}
}
