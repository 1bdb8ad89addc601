/*
 * Hands the message, guest uid and nickname to GuestMessageSender.resendMessage, and passes the
 * observer on so it can learn the outcome.
 */
package sender;

import android.app.Activity;

import com.selsatec.chat.logic.chat_root.model.Message;

import guestchat.GuestMessageSender;

import java.util.Observer;

/**
 * Sends a forwarded message again to a guest (temporary chat).
 */
public class MessageForwarder {
    public static void forwardMessage(Activity activity, Message message, String uid, String nickname, Observer observer) {
        GuestMessageSender.resendMessage(activity, uid, nickname, message, observer);
    }
}
