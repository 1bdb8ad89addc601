/*
 * Writes one info-level Android log line per message, with its kind, fingerprint, target and full
 * content.
 */
package chatlog;

import android.util.Log;

public class ChatLogHelper {
	private static final String TAG = "ChatLog";

	public static void logMessage(int kind, String fingerPrint, String targetId, String content) {
		Log.i(TAG, "kind=" + kind + ", fp=" + fingerPrint + ", target=" + targetId + ", content=" + content);
	}
}
