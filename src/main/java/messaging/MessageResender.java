/*
 * Takes the same path as the forwarder through ContactPayloadParser, but passes no observer, so
 * the caller gets no callback from here.
 */
package messaging;

import android.app.Activity;

import com.selsatec.chat.logic.chat_root.model.Message;

import friendchat.ContactPayloadParser;

/**
 * Sends a chat message to a friend again, by its type (cf. app.chat.send.MessageForwardDispatcher
 * for groups).
 */
public class MessageResender {
    public static void resendMessage(Activity activity, Message message, String friendUid) {
        ContactPayloadParser.resendMessage(activity, friendUid, message, null);
    }
}
