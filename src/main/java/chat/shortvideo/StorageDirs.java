/*
 * Builds paths under the app's external files directory for short videos and their previews. Every
 * directory string ends with a separator, so a file name can be appended directly. It is null when
 * external storage is unavailable.
 */
package chat.shortvideo;

import com.selsatec.chat.MyApplication;

import java.io.File;

public class StorageDirs {
	public static String getShortVideoDir() {
		return getDir("shortvideo");
	}

	public static String getPreviewDir() {
		return getDir("shortvideo_preview");
	}

	public static String getPreviewFileName(String videoFileName) {
		int dot = videoFileName.lastIndexOf('.');
		// Drops the last extension: "abc_3000.mp4" gives "abc_3000". A name without a dot, or
		// whose only dot comes first, is kept whole.
		return dot > 0 ? videoFileName.substring(0, dot) : videoFileName;
	}

	public static String buildVideoFileName(long durationMs, String md5) {
		return md5 + "_" + durationMs + ".mp4";
	}

	private static String getDir(String name) {
		File root = MyApplication.getInstance().getExternalFilesDir(null);
		return root == null ? null : root.getAbsolutePath() + File.separator + name + File.separator;
	}
}
