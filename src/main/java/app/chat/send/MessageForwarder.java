/*
 * Forwards a stored message to a group by calling MessageForwardDispatcher.dispatchForward with
 * isForward true, so incoming messages can be forwarded too.
 */
package app.chat.send;

import android.app.Activity;

import com.selsatec.chat.logic.chat_root.model.Message;

import java.util.Observer;

public abstract class MessageForwarder {

    /**
     * 转发消息
     */
    public static void forwardMessage(Activity context,Message sourceMessage,String toGroupId, Observer o){
        MessageForwardDispatcher.dispatchForward(context,true,sourceMessage,toGroupId,o);
    }


}
