/*
 * Moves chat message files to and from the server, keyed by their MD5. startUpload reads and
 * uploads the file on a background thread, then on the main thread updates the message and the
 * upload task list. download fetches a file from the address chatFileUrl builds into a local
 * directory, and chatFileDir gives the directory received files are kept in.
 */
package app.filesend;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.cache.BaseMessageCache;
import com.selsatec.chat.logic.chat_root.model.Message;
import com.selsatec.chat.network.http.HttpRestHelper;

import java.io.File;
import java.nio.file.Files;
import java.util.Observer;

import app.concurrent.TaskRunner;
import core.AppContainer;
import upload.UploadTaskManager;
import util.VideoDownloader;

/**
 * Puts the files of chat messages (images, voice, files, short videos) on the server under their MD5, and
 * fetches them back.
 */
public class FileUploader {
	private static final String TAG = "FileUploader";

	/**
	 * Uploads the file to the file server; onUploaded is told (with the MD5) when it is there. A failed upload
	 * marks the message failed.
	 */
	public static void startUpload(Context context, String fileName, String filePath, String md5, Message message, Observer onUploaded) {
		AppContainer container = MyApplication.getInstance().getAppContainer();
		UploadTaskManager tasks = container.getUploadTaskManager();
		// The MD5 is registered before the upload starts and removed on the main thread when it
		// ends, whether or not it succeeded.
		tasks.addTask(md5);
		TaskRunner.runInBackground(() -> {
			boolean ok;
			try {
				// The whole file is read into memory and sent in one request; any exception,
				// including a missing file, counts as a failure.
				ok = HttpRestHelper.submitUploadChatFile(md5, Files.readAllBytes(new File(filePath).toPath())).isSuccess();
			} catch (Exception e) {
				Log.w(TAG, "upload of " + fileName + " failed", e);
				ok = false;
			}
			// Copied into a final local so the lambda below can read it.
			boolean uploaded = ok;
			TaskRunner.runOnUiThread(() -> {
				tasks.removeTask(md5);
				if (uploaded) {
					// On success onUploaded gets the MD5; on failure it is never called.
					message.setSendStatusSecondary(3);
					onUploaded.update(null, md5);
					return;
				}
				// Status 2 is what the chat list reads as failed; both caches are told the packet
				// was lost and redrawn, since the message may sit in either.
				message.setSendStatus(2);
				for (BaseMessageCache cache : new BaseMessageCache[] { container.getChatMessageCache(), container.getGroupMessageCache() }) {
					cache.onPacketLost(message.getFingerPrintOfProtocal());
					cache.notifyDataChanged();
				}
			});
		});
	}

	/** The address the server gives the chat file with this MD5 at, under the file's name. */
	public static String chatFileUrl(String md5, String fileName) {
		// Uri.encode escapes the name, e.g. MD5 ab12 and "a b.pdf" give the server URL plus
		// "/chatfile/ab12/a%20b.pdf".
		return MyApplication.getInstance().getString(R.string.http_server_url) + "/chatfile/" + md5 + "/" + Uri.encode(fileName);
	}

	/** The directory received chat files are kept in. */
	public static File chatFileDir(Context context) {
		File dir = new File(context.getFilesDir(), "chatfiles");
		// Made on each call if it is missing; the result of mkdirs is not checked.
		dir.mkdirs();
		return dir;
	}

	/** Fetches the chat file into dir under its name; done gets the local path, or null when it failed. */
	public static void download(Context context, String md5, String fileName, File dir, Observer done) {
		new VideoDownloader.DownloadTask(context, chatFileUrl(md5, fileName), dir.getAbsolutePath()) {
			@Override
			protected void onSuccess(String path) {
				// done is called once, with the path here or with null on error.
				done.update(null, path);
			}

			@Override
			protected void onError(Exception e) {
				Log.w(TAG, "download of " + fileName + " failed", e);
				done.update(null, null);
			}
		}.execute();
	}
}
