/*
 * Makes the same call as MessageForwarder but passes no observer, so the caller gets no report of
 * the outcome.
 */
package sender;

import android.app.Activity;

import com.selsatec.chat.logic.chat_root.model.Message;

import guestchat.GuestMessageSender;

/**
 * Sends a chat message to a guest (temporary chat) again, by its type.
 */
public class MessageResender {
    public static void resendMessage(Activity activity, Message message, String uid, String nickname) {
        GuestMessageSender.resendMessage(activity, uid, nickname, message, null);
    }
}
