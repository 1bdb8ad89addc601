/*
 * Forwarding to a friend is a plain resend through ContactPayloadParser, with the caller's
 * observer passed along.
 */
package messaging;

import android.app.Activity;

import com.selsatec.chat.logic.chat_root.model.Message;

import friendchat.ContactPayloadParser;

import java.util.Observer;

/**
 * Sends a forwarded message again to a friend (cf. app.chat.send.MessageForwarder for groups).
 */
public class MessageForwarder {
    public static void forwardMessage(Activity activity, Message message, String friendUid, Observer observer) {
        ContactPayloadParser.resendMessage(activity, friendUid, message, observer);
    }
}
