/*
 * Turns a local media file into an outgoing chat message. A forwarded file is saved and sent at
 * once. A new file is hashed and copied under its MD5 name on a background thread. It is then
 * saved and uploaded on the UI thread and sent when the upload's observer is called. The chat type
 * picks both the store (group or friend) and the sender (friend, temporary chat, or group image or
 * voice).
 */
package mediasend;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.evaserver.chat.im.dto.MsgType;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.chat_root.model.Message;
import com.selsatec.chat.logic.chat_root.model.MessageExt;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Observer;

import app.chat.send.GroupMessageSender;
import app.chat.send.GroupNoticeSender;
import app.concurrent.TaskRunner;
import app.filesend.FileUploader;
import app.util.ArrayUtils;
import constants.ChatTypes;
import friendchat.ContactPayloadParser;
import friendchat.FriendMessageSender;
import guestchat.GuestMessageSender;
import net.x52im.mobileimsdk.server.protocal.Protocal;

/**
 * Sends an image, or a voice message (an .amr file), into a chat. The message's text is the file's name on the
 * server and on the device: its MD5 and extension.
 */
public class ImageSender {
	private static final String TAG = "ImageSender";

	/**
	 * Uploads the media file (unless forwarded) and sends its message to toId in the given chat type.
	 */
	public static void send(Context context, boolean isForward, String toId, String toNickname, String chatType, String fileName, Observer sentObserver) {
		File source = new File(fileName);
		// Only the .amr extension marks voice; any other name, for example "a.png", is sent as an
		// image.
		int msgType = source.getName().endsWith(".amr") ? MsgType.TYPE_VOICE : MsgType.TYPE_IMAGE;
		// A forward skips the existence check, hashing and upload, and uses the given file name as
		// the message text.
		if (isForward) {
			Message message = newMessage(msgType, source.getName());
			message.setForwardOutgoing(true);
			save(context, chatType, toId, message);
			sendStored(context, chatType, toId, toNickname, message, sentObserver);
			return;
		}
		// isFile is false both for a missing path and for a directory.
		if (!source.isFile()) {
			WidgetUtils.showToast(context, context.getString(R.string.file_does_not_exist), WidgetUtils.ToastType.WARN);
			return;
		}
		TaskRunner.runInBackground(() -> {
			File stored = null;
			String md5 = null;
			try {
				// Hashing and copying run off the UI thread because they read the whole file.
				md5 = ArrayUtils.computeFileMd5(source.getAbsolutePath());
				String name = source.getName();
				int dot = name.lastIndexOf('.');
				// The stored name keeps the source's last extension: "voice.01.amr" with MD5 m
				// becomes m + ".amr", and a name with no dot gets none.
				stored = new File(FileUploader.chatFileDir(context), md5 + (dot >= 0 ? name.substring(dot) : ""));
				Files.copy(source.toPath(), stored.toPath(), StandardCopyOption.REPLACE_EXISTING);
			} catch (Exception e) {
				// A failure while hashing leaves stored null, which the UI step below reports as a
				// failed send.
				Log.w(TAG, e);
			}
			// Copies that can be captured by the lambda, which runs later on the UI thread.
			File file = stored;
			String key = md5;
			TaskRunner.runOnUiThread(() -> {
				if (file == null) {
					WidgetUtils.showToast(context, context.getString(R.string.file_sending_failed), WidgetUtils.ToastType.WARN);
					return;
				}
				// The message is saved before the upload starts and is sent only from the upload's
				// observer callback.
				Message message = newMessage(msgType, file.getName());
				save(context, chatType, toId, message);
				FileUploader.startUpload(context, file.getName(), file.getAbsolutePath(), key, message,
						(o, arg) -> sendStored(context, chatType, toId, toNickname, message, sentObserver));
			});
		});
	}

	private static Message newMessage(int msgType, String name) {
		// The media file name travels as the text of an outgoing text message with a fresh
		// protocol fingerprint, and the type is then overwritten.
		Message message = MessageExt.createChatMsgEntity_OUTGO_TEXT(name, Protocal.genFingerPrint());
		message.setMsgType(msgType);
		return message;
	}

	private static void save(Context context, String chatType, String toId, Message message) {
		// Group chats store through GroupNoticeSender; every other chat type, temporary chat
		// included, stores through FriendMessageSender.
		if (ChatTypes.GROUP_CHAT.equals(chatType))
			GroupNoticeSender.saveChatMessage(context, toId, message);
		else
			FriendMessageSender.saveChatMessage(context, toId, message);
	}

	private static void sendStored(Context context, String chatType, String toId, String toNickname, Message message, Observer sentObserver) {
		// Friend and temporary chats send the stored message itself. Group chats send its text and
		// fingerprint, choose image or voice by its type, and need the context to be an Activity.
		// Any other chat type sends nothing.
		if (ChatTypes.FRIEND.equals(chatType))
			ContactPayloadParser.sendStoredMessage(context, toId, message, sentObserver);
		else if (ChatTypes.TEMP_CHAT.equals(chatType))
			GuestMessageSender.sendStoredMessage(context, toId, toNickname, message, sentObserver);
		else if (ChatTypes.GROUP_CHAT.equals(chatType) && message.getMsgType() == MsgType.TYPE_IMAGE)
			GroupMessageSender.sendImageMessage((Activity) context, toId, message.getText(), message.getFingerPrintOfProtocal(), sentObserver);
		else if (ChatTypes.GROUP_CHAT.equals(chatType))
			GroupMessageSender.sendVoiceMessage((Activity) context, toId, message.getText(), message.getFingerPrintOfProtocal(), sentObserver);
	}
}
