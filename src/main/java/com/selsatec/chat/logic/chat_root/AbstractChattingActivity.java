/*
 * Shared behaviour of the friend, guest and group chat screens. Most actions branch on chatType
 * the same way: 2 goes through GroupMessageSender, 0 through ContactPayloadParser, and any other
 * value through GuestMessageSender. A long press opens the message menu, whose choices copy the
 * text, set the quote in QuoteProvider, open the target chooser or revoke the message. The
 * handle*Result methods turn chooser results into outgoing messages for the current chat.
 * Subclasses supply the adapter, the input field and the list refresh, and they must set chatType,
 * dataId and chatTitle before these helpers run.
 */
package com.selsatec.chat.logic.chat_root;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.evaserver.chat.http.logic.dto.GroupEntity;
import com.evaserver.chat.im.dto.QuoteMeta;
import com.selsatec.android.widget.ActivityRoot;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.chat_root.face.FaceBoardView;
import com.selsatec.chat.logic.chat_root.model.Message;
import com.selsatec.chat.utils.ActivityIntents;

import com.evaserver.chat.im.dto.MsgBodyRoot;
import com.evaserver.chat.im.dto.MsgType;
import com.evaserver.chat.im.dto.RevokedMeta;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.logic.chat_root.model.ContactMeta;
import com.selsatec.chat.logic.chat_root.model.LocationMeta;
import com.selsatec.chat.logic.chat_root.model.MessageExt;
import com.selsatec.chat.logic.chat_root.targetchoose.TargetEntity;

import java.util.ArrayList;

import adapter.ChatMessageAdapter;
import app.chat.send.GroupMessageSender;
import app.chat.send.MessageForwarder;
import chat.shortvideo.ShortVideoSender;
import friendchat.ContactPayloadParser;
import friendchat.FriendMessageSender;
import guestchat.GuestMessageSender;
import net.x52im.mobileimsdk.server.protocal.Protocal;

/**
 * Base of the friend, guest and group chat screens: the chat target, the quote being replied to,
 * the message menu (copy, quote, forward, revoke) and the results of the choosers the screens open.
 */
public abstract class AbstractChattingActivity extends ActivityRoot {
    /**
     * Two minutes in milliseconds (120000), measured against the message date by
     * isWithinRevokeTime.
     */
    private static final long REVOKE_TIME_LIMIT = 2 * 60 * 1000;

    /** 0 friend, 1 guest, 2 group. */
    protected int chatType = -1;
    /** Uid of the friend or guest, or the group id. */
    protected String dataId = null;
    /**
     * Name of the friend or guest; passed as the peer name to the guest and short-video senders
     * and with friend revokes.
     */
    protected String chatTitle = null;
    protected QuoteProvider quoteProvider = new QuoteProvider();

    protected abstract ChatMessageAdapter getMessageAdapter();

    protected abstract EditText getInputEditText();

    protected abstract void refreshMessageList();

    protected void initBroadcastReceivers() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Called from onCreate, so subclasses register their receivers once per creation; the
        // default does nothing.
        initBroadcastReceivers();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // With no adapter yet there is nothing to refresh, so refreshMessageList is skipped.
        if (getMessageAdapter() != null) {
            refreshMessageList();
        }
    }

    /**
     * Own messages that were sent may be revoked within the revoke window.
     */
    protected boolean canRevoke(Message message) {
        // sendStatus 1 means acked. A message that is still sending or was lost cannot be revoked,
        // however recent it is.
        return message != null && message.isOutgoing() && message.getSendStatus() == 1 && isWithinRevokeTime(message);
    }

    public static boolean isWithinRevokeTime(Message message) {
        // Compares wall-clock now with the message date: a message 90000 ms old passes and one
        // 121000 ms old fails. A date in the future gives a negative age and also passes.
        return System.currentTimeMillis() - message.getDate() <= REVOKE_TIME_LIMIT;
    }

    /**
     * The world chat (gid "-1") is shown as a BBS.
     */
    protected boolean isBbsMode() {
        return GroupEntity.isWorldChat(dataId);
    }

    /**
     * A long press on a message opens its menu.
     */
    protected void bindMessageList(Activity activity, ListView listView, ChatMessageAdapter adapter) {
        listView.setOnItemLongClickListener((parent, view, position, id) -> {
            Object item = adapter.getItem(position);
            if (item instanceof Message) {
                showMessageMenu(activity, (Message) item);
            }
            // The press is always consumed, also on rows that are not messages.
            return true;
        });
    }

    private void showMessageMenu(Activity activity, Message message) {
        final boolean revocable = canRevoke(message);
        // Copy, quote and forward always sit at indices 0 to 2 and revoke is appended last, so in
        // the click handler any index past 2 means revoke.
        ArrayList<String> items = new ArrayList<>();
        items.add(getResString(R.string.chat_message_menu_copy));
        items.add(getResString(R.string.chat_message_menu_quote));
        items.add(getResString(R.string.chat_message_menu_forward));
        if (revocable) {
            items.add(getResString(R.string.chat_message_menu_revoke));
        }
        new AlertDialog.Builder(activity)
                .setItems(items.toArray(new String[0]), (dialog, which) -> {
                    if (which == 0) {
                        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                        // Copies the raw text; for typed messages this is the JSON that Message
                        // keeps.
                        clipboard.setPrimaryClip(ClipData.newPlainText(null, message.getText()));
                    } else if (which == 1) {
                        // The quote stays in quoteProvider until it is cleared. The input gets
                        // focus and the keyboard so the reply can be typed.
                        quoteProvider.setQuote(message);
                        restoreInputFocus(null);
                    } else if (which == 2) {
                        // Opens the target chooser with the message attached, under request code
                        // 1012.
                        startActivityForResult(ActivityIntents.targetChooseIntent(activity, 1 | 2 | 4
                                , null, null, null, null, message, null, false), 1012);
                    } else {
                        revokeMessage(message);
                    }
                })
                .show();
    }

    /**
     * Replaces the message by a revoke notice on both sides: the peer gets a revoke (type 91) naming its fingerprint.
     */
    private void revokeMessage(Message message) {
        String fingerPrint = message.getFingerPrintOfProtocal();
        // Group revokes go through the group sender; the local cache is not marked here for
        // groups.
        if (chatType == 2) {
            GroupMessageSender.sendRevokeMessage(this, fingerPrint, dataId, new RevokedMeta(), null);
            return;
        }
        // For friends and guests the revoke is an ordinary message body whose m holds the
        // fingerprint of the message to revoke. It is sent under a new fingerprint of its own.
        MsgBodyRoot body = new MsgBodyRoot();
        body.setTy(MsgType.TYPE_REVOKE);
        body.setM(fingerPrint);
        FriendMessageSender.sendBody(this, chatType == 1 ? 43 : 3, dataId, chatTitle, body, Protocal.genFingerPrint(), null);
        // Marks the local copy right after sending, without waiting for an ack.
        MyApplication.getInstance().getAppContainer().getChatMessageCache().markRevoked(this, dataId, fingerPrint);
    }

    /**
     * Sends a copy of the message (its file already on the server) to a chat of the given type (0 friend, 1 guest,
     * 2 group).
     */
    protected static void forwardTo(Activity activity, Message source, int toChatType, String toId, String toName) {
        // Groups get the whole source message through MessageForwarder.
        if (toChatType == 2) {
            MessageForwarder.forwardMessage(activity, source, toId, null);
            return;
        }
        // Builds a new outgoing message with the same text and type under a fresh fingerprint, so
        // it is not taken for the original.
        Message copy = MessageExt.createChatMsgEntity_OUTGO_TEXT(source.getText(), Protocal.genFingerPrint());
        copy.setMsgType(source.getMsgType());
        copy.setForwardOutgoing(true);
        if (toChatType == 0)
            ContactPayloadParser.sendMessage(activity, toId, copy, null);
        else
            GuestMessageSender.sendMessage(activity, toId, toName, copy, null);
    }

    /**
     * Emoji chosen on the face board are typed into the input at the cursor.
     */
    protected void bindFaceBoard(Activity activity, FaceBoardView faceBoard, EditText input) {
        // Selection ends are -1 when there is no cursor, and clamping them to 0 then inserts at
        // the start. A selected range is replaced by the face.
        faceBoard.setOnFaceClickListener(face -> input.getEditableText().replace(
                Math.max(input.getSelectionStart(), 0), Math.max(input.getSelectionEnd(), 0), face));
    }

    /**
     * True when the list is laid out and its last row is out of sight, i.e. the user is reading
     * older messages.
     */
    protected boolean hasUserScrolled(ListView listView) {
        int last = listView.getLastVisiblePosition();
        // -1 means the list is not laid out yet, and it counts as not scrolled. With 50 rows, a
        // last visible row of 49 gives false and 40 gives true.
        return last >= 0 && last < listView.getCount() - 1;
    }

    protected void restoreInputFocus(Object unused) {
        EditText input = getInputEditText();
        // Focus is requested before the keyboard is shown, since showSoftInput acts on the view
        // passed to it.
        input.requestFocus();
        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(input, 0);
    }

    protected void handleShortVideoResult(Intent data) {
        if (data == null) {
            return;
        }
        // The chat type reaches ShortVideoSender as a string, for example "2" for a group. A
        // missing duration is 0 and a missing max-time flag is false.
        new ShortVideoSender(this, String.valueOf(chatType), dataId, chatTitle, data.getStringExtra("path"),
                data.getLongExtra("duration", 0), data.getBooleanExtra("reachedMaxRecordTime", false)).send();
    }

    /**
     * Sends the chosen friend or group as a card into this chat.
     */
    protected void handleTargetChooseResult(Activity activity, ChatMessageAdapter adapter, Intent data) {
        if (data == null) {
            return;
        }
        // The chooser returns its pick as a TargetEntity in "selected_user".
        TargetEntity target = (TargetEntity) data.getSerializableExtra("selected_user");
        // Group targets become group cards (2); any other target type becomes a friend card (1).
        ContactMeta card = new ContactMeta(target.getTargetChatType() == 2 ? 2 : 1, target.getTargetId(), target.getTargetName());
        if (chatType == 2) {
            GroupMessageSender.sendContactMessage(activity, dataId, card, null);
            return;
        }
        Message message = MessageExt.createChatMsgEntity_OUTGO_CONTACT(card, Protocal.genFingerPrint());
        if (chatType == 0)
            ContactPayloadParser.sendMessage(activity, dataId, message, null);
        else
            GuestMessageSender.sendMessage(activity, dataId, chatTitle, message, null);
    }

    /**
     * Forwards the message (extra "extra_obj") to the chosen target.
     */
    protected void handleForwardChooseResult(Activity activity, ChatMessageAdapter adapter, Intent data) {
        if (data == null) {
            return;
        }
        TargetEntity target = (TargetEntity) data.getSerializableExtra("selected_user");
        // The message comes back in "extra_obj", and the target's chat type picks the route inside
        // forwardTo.
        forwardTo(activity, (Message) data.getSerializableExtra("extra_obj"), target.getTargetChatType(), target.getTargetId(),
                target.getTargetName());
    }

    /**
     * Sends the place the location chooser returned.
     */
    protected void handleLocationChooseResult(Activity activity, Intent data) {
        if (data == null) {
            return;
        }
        LocationMeta place = (LocationMeta) data.getSerializableExtra("location");
        // Routed like the other results: group senders for 2, ContactPayloadParser for 0 and the
        // guest sender otherwise.
        if (chatType == 2) {
            GroupMessageSender.sendLocationMessage(activity, dataId, place, null);
            return;
        }
        Message message = MessageExt.createChatMsgEntity_OUTGO_LOCATION(place, Protocal.genFingerPrint());
        if (chatType == 0)
            ContactPayloadParser.sendMessage(activity, dataId, message, null);
        else
            GuestMessageSender.sendMessage(activity, dataId, chatTitle, message, null);
    }

    /**
     * The message being replied to, if any.
     */
    public static class QuoteProvider {
        /**
         * Null while no reply is pending.
         */
        private Message quote = null;

        void setQuote(Message message) {
            this.quote = message;
        }

        /**
         * Returns null when nothing is quoted. Otherwise each call copies the quoted message's
         * fingerprint, sender, text and type into a new QuoteMeta.
         */
        public QuoteMeta getQuoteMeta(int chatType, String id) {
            if (quote == null) {
                return null;
            }
            QuoteMeta meta = new QuoteMeta();
            meta.setQuote_fp(quote.getFingerPrintOfProtocal());
            meta.setQuote_sender_uid(quote.getSenderId());
            meta.setQuote_sender_nick(quote.getSenderDisplayName());
            meta.setQuote_content(quote.getText());
            meta.setQuote_type(quote.getMsgType());
            return meta;
        }

        public void clear() {
            this.quote = null;
        }
    }
}
