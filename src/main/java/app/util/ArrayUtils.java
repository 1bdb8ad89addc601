/*
 * Static helpers with no shared state: array lookup, string formatting, keyboard hiding, email
 * check, count text, first video frame and file MD5.
 */
package app.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.MessageFormat;

public class ArrayUtils {

	public static boolean contains(String[] array, String value) {
		if (array == null)
			return false;
		for (String s : array) {
			// A null entry matches a null value; otherwise equals decides.
			if (s == null ? value == null : s.equals(value))
				return true;
		}
		return false;
	}

	public static String formatString(Context context, int resId, Object... args) {
		String pattern = context.getString(resId);
		if (args == null || args.length == 0)
			return pattern;
		// MessageFormat fills {0}, {1} and so on, e.g. "{0} new" with 5 gives "5 new"; single
		// quotes in the pattern act as quoting, and numbers are formatted by locale, e.g. 1234 as
		// "1,234".
		return MessageFormat.format(pattern, args);
	}

	public static void hideKeyboard(Context context, View view) {
		if (view == null)
			return;
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null)
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	public static boolean isEmail(String text) {
		// Null gives false; the whole text must match the email pattern.
		return text != null && Patterns.EMAIL_ADDRESS.matcher(text).matches();
	}

	public static String toCountText(int count) {
		// 100 or more shows "99+", e.g. 150; 99 shows "99".
		return count > 99 ? "99+" : String.valueOf(count);
	}

	public static Bitmap getVideoFirstFrame(String videoPath) throws IOException {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(videoPath);
			// Takes the frame at time 0; the retriever is released in finally even when
			// setDataSource throws.
			return retriever.getFrameAtTime(0);
		} finally {
			retriever.release();
		}
	}

	public static String computeFileMd5(String filePath) throws IOException, NoSuchAlgorithmException {
		MessageDigest digest = MessageDigest.getInstance("MD5");
		try (InputStream in = new FileInputStream(filePath)) {
			byte[] buffer = new byte[8192];
			int n;
			// read returns -1 at the end of the stream, which ends the loop.
			while ((n = in.read(buffer)) > 0)
				digest.update(buffer, 0, n);
		}
		StringBuilder sb = new StringBuilder();
		for (byte b : digest.digest())
			sb.append(String.format("%02x", b));
		return sb.toString();
	}
}
