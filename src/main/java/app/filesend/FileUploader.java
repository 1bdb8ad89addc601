package app.filesend;

import android.content.Context;

import com.selsatec.chat.logic.chat_root.model.Message;

import java.util.Observer;

public class FileUploader {
	/**
	 * Uploads the file to the file server; onUploaded is told when it is there.
	 */
	public static void startUpload(Context context, String fileName, String filePath, String md5, Message message, Observer onUploaded) {
		throw new UnsupportedOperationException();
	}
}
