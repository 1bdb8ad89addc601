/*
 * DownloadTask fetches a file over HTTP on AsyncTask's background thread and reports on the main
 * thread through onSuccess or onError, which subclasses implement. doInBackground returns either
 * the saved path or the Exception it caught, and onPostExecute picks the callback by the result's
 * type. Data is written to a .part file and renamed only after the stream ends, so the final name
 * exists only for a complete download.
 */
package util;

import android.content.Context;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class VideoDownloader {

	/**
	 * Downloads url into savedDir (kept there under the url's last path segment; an existing
	 * non-empty copy is used as is). Progress is published as an Integer percentage.
	 */
	public static abstract class DownloadTask extends AsyncTask {
		protected final Context context;
		private final String url;
		private final String savedDir;

		public DownloadTask(Context context, String url, String savedDir) {
			this.context = context;
			this.url = url;
			this.savedDir = savedDir;
		}

		protected abstract void onSuccess(String path);

		protected abstract void onError(Exception e);

		@Override
		protected Object doInBackground(Object[] params) {
			try {
				File dir = new File(savedDir);
				// exists() is checked first because mkdirs() returns false when the directory is
				// already there.
				if (!dir.exists() && !dir.mkdirs())
					throw new java.io.IOException("Cannot create " + savedDir);
				// The name is the text after the last slash, cut at any query string. For example,
				// a url ending in /v/clip.mp4?t=1 is saved as clip.mp4.
				String name = url.substring(url.lastIndexOf('/') + 1);
				int query = name.indexOf('?');
				File target = new File(dir, query >= 0 ? name.substring(0, query) : name);
				// length() is 0 for a missing file, so any non-empty file counts as a cached copy
				// and no connection is made.
				if (target.length() > 0)
					return target.getAbsolutePath();

				HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
				try {
					// Any status other than 200, such as 206 or 304, fails the task.
					if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
						throw new java.io.IOException("HTTP " + conn.getResponseCode() + " for " + url);
					// The content length is -1 when the server does not send one; then no progress
					// is published.
					long total = conn.getContentLengthLong();
					File part = new File(dir, target.getName() + ".part");
					try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(part)) {
						byte[] buf = new byte[8192];
						long done = 0;
						int n;
						while ((n = in.read(buf)) != -1) {
							out.write(buf, 0, n);
							done += n;
							// The multiplication is done in long, so large files do not overflow.
							// For example, 4 MB done of 8 MB publishes 50.
							if (total > 0)
								publishProgress(new Integer[] { (int) (done * 100 / total) });
						}
					}
					if (!part.renameTo(target))
						throw new java.io.IOException("Cannot rename " + part);
				} finally {
					conn.disconnect();
				}
				return target.getAbsolutePath();
			} catch (Exception e) {
				return e;
			}
		}

		@Override
		protected void onPostExecute(Object result) {
			if (result instanceof Exception)
				onError((Exception) result);
			else
				onSuccess((String) result);
		}
	}
}
