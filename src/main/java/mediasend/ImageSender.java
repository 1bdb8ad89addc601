package mediasend;

import android.content.Context;

import java.util.Observer;

public class ImageSender {
	/**
	 * Uploads the media file (unless forwarded) and sends its message to toId in the given chat type.
	 */
	public static void send(Context context, boolean isForward, String toId, String toNickname, String chatType, String fileName, Observer sentObserver) {
		throw new UnsupportedOperationException();
	}
}
