package sender;

import android.app.Activity;

import com.selsatec.chat.logic.chat_root.model.Message;

/**
 * Sends a chat message to a guest (temporary chat) again, by its type.
 */
public class MessageOpener {
    public static void openMessage(Activity activity, Message message, String uid, String nickname) {
        throw new UnsupportedOperationException();
    }
}
