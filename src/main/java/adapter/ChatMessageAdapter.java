/*
 * Binds chat messages to the rows of a ListView. getView lays out each row from a Message, chooses
 * the bubble side and the text by message type, and loads images from the chat file directory,
 * downloading them through fetch when they are missing. A tap goes to onMessageClicked, which
 * hands the message to a subclass hook, opens a viewer or plays audio. The fetching set and the
 * player and playing fields are shared by drawing, downloading and playback, and each change to
 * them redraws the list so the labels follow. Subclasses supply the hooks and call release when
 * the screen ends.
 */
package adapter;

import android.app.Activity;
import android.content.Context;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.selsatec.android.ArrayListObservable;
import com.selsatec.chat.R;
import com.evaserver.chat.im.dto.MsgType;
import com.selsatec.android.shortvideo.ShortVideoPlayerActivity;
import com.selsatec.chat.logic.chat_friend.gift.GiftManager;
import com.selsatec.chat.logic.chat_friend.gift.model.Gift;
import com.selsatec.chat.logic.chat_root.model.ContactMeta;
import com.selsatec.chat.logic.chat_root.model.FileMeta;
import com.selsatec.chat.logic.chat_root.model.LocationMeta;
import com.selsatec.chat.logic.chat_root.model.Message;
import com.selsatec.chat.logic.chat_root.model.MessageExt;
import com.selsatec.chat.logic.chat_root.model.VoipRecordMeta;

import com.selsatec.chat.utils.ActivityIntents;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Observer;
import java.util.Set;

import app.filesend.FileUploader;
import chat.shortvideo.StorageDirs;

import emoji.EmojiSpanBuilder;

/**
 * The message list of a chat screen: one row per message, own messages on the right, a resend
 * button on own messages that failed (send status 2).
 */
public abstract class ChatMessageAdapter extends BaseAdapter {
    protected Context context;
    /**
     * The list the adapter draws into, kept so scrollToBottom, isAtBottom and release can act on
     * it.
     */
    private final ListView listView;
    private final LayoutInflater inflater;
    private final int chatType;
    /**
     * When true, isEnabled reports every row as disabled.
     */
    private final boolean readOnly;
    /**
     * A raw list of Message objects; getView casts each item to Message, so any other element
     * fails there.
     */
    private List listData = new ArrayList();
    /**
     * Names of chat files whose download is running, so fetch does not start the same download
     * again while rows are redrawn.
     */
    private final Set<String> fetching = new HashSet<>();
    /**
     * The player of the voice message in progress, or null; only play creates it and only
     * stopPlaying releases it.
     */
    private MediaPlayer player = null;
    /**
     * Text (the file name) of the voice message now playing, or null; getView compares each voice
     * message's text with it to choose the label.
     */
    private String playing = null;

    public ChatMessageAdapter(Activity context, ListView listView, int chatType, String id, boolean readOnly) {
        this.context = context;
        this.listView = listView;
        this.inflater = LayoutInflater.from(context);
        this.chatType = chatType;
        this.readOnly = readOnly;
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // visibleItemCount > 0 keeps an empty or unlaid list from counting as at the
                // bottom; e.g. first 5 with 6 visible of 11 gives 11 >= 11, so the hook runs, and
                // again on each later scroll callback while that holds.
                if (visibleItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount) {
                    onReachBottom();
                }
            }
        });
    }

    protected abstract ArrayListObservable getMessagesObservable();

    protected boolean isSoundOn() {
        return true;
    }

    protected void resendMessage(Message message) {
    }

    protected void onReachBottom() {
    }

    protected void onFileUploaded(int msgType, boolean success, String fileName, String filePath) {
    }

    protected void onVoipRecordClicked(VoipRecordMeta meta) {
    }

    protected void onContactCardClicked(int type, boolean isMySendToChat, String fromUid, String payload) {
    }

    /**
     * Replaces the list without notifying; callers call notifyDataSetChanged afterwards for the
     * rows to change.
     */
    public void setListData(List listData) {
        this.listData = listData;
    }

    @Override
    public int getCount() {
        return listData.size();
    }

    @Override
    public Object getItem(int position) {
        return listData.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids shift when messages are inserted above.
        return position;
    }

    @Override
    public boolean isEnabled(int position) {
        return !readOnly;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row keeps whatever the previous message set, so every visibility, text and
        // listener below is set both ways on each call.
        View row = convertView != null ? convertView : inflater.inflate(R.layout.chatting_list_item, parent, false);
        Message message = (Message) getItem(position);
        LinearLayout bubbleLayout = row.findViewById(R.id.chatting_list_item_bubbleLL);
        TextView nameView = row.findViewById(R.id.chatting_list_item_nameView);
        TextView quoteView = row.findViewById(R.id.chatting_list_item_quoteView);
        TextView contentView = row.findViewById(R.id.chatting_list_item_contentView);
        ImageView imageView = row.findViewById(R.id.chatting_list_item_imageView);
        Button resendButton = row.findViewById(R.id.chatting_list_item_resendBtn);

        boolean outgoing = message.isOutgoing();
        bubbleLayout.setGravity(outgoing ? Gravity.END : Gravity.START);
        contentView.setBackgroundResource(outgoing ? R.drawable.chatting_list_item_bubble_out : R.drawable.chatting_list_item_bubble_in);
        nameView.setVisibility(!outgoing && chatType == 2 && isSoundOn() ? View.VISIBLE : View.GONE);
        nameView.setText(message.getSenderDisplayName());
        quoteView.setVisibility(message.getQuote_fp() == null ? View.GONE : View.VISIBLE);
        // A quote with status 1 shows the revoked text; otherwise it shows "nick: preview", built
        // from the quoted content and type.
        quoteView.setText(message.getQuote_status() == 1 ? context.getString(R.string.chat_message_revoked)
                : message.getQuote_sender_nick() + ": " + MessageExt.parseMessageContentPreview(context, message.getQuote_content(), message.getQuote_type()));
        Object content = message.getTextObject();
        int type = message.getMsgType();
        if (type == MsgType.TYPE_TEXT) {
            contentView.setText(EmojiSpanBuilder.getEmojiSpannable(context, message.getText(), 50, 50, 0));
        } else if (type == MsgType.TYPE_REVOKE) {
            contentView.setText(R.string.chat_message_revoked);
        } else if (type == MsgType.TYPE_VOICE) {
            // The label switches to the playing text when this message's file name equals playing;
            // play and stopPlaying redraw the list so it switches back.
            contentView.setText(context.getString(message.getText().equals(playing) ? R.string.chat_message_voice_playing : R.string.chat_message_voice));
        } else {
            String preview = MessageExt.parseMessageContentPreview(context, message.getText(), type);
            // Tried in order: file name, contact nickname, location name, gift name by ident, else
            // null.
            String detail = content instanceof FileMeta ? ((FileMeta) content).getFileName()
                    : content instanceof ContactMeta ? ((ContactMeta) content).getNickName()
                    : content instanceof LocationMeta ? ((LocationMeta) content).getName()
                    : type == MsgType.TYPE_GIFT_SEND ? giftName(message.getText()) : null;
            // A type with no preview shows the not-shown string with the type number; otherwise
            // the preview alone, or preview, a space and detail, e.g. preview P and file a.pdf
            // give "P a.pdf".
            contentView.setText(preview == null ? context.getString(R.string.chat_message_type_not_shown, type)
                    : detail == null ? preview : preview + " " + detail);
        }
        imageView.setVisibility(type == MsgType.TYPE_IMAGE ? View.VISIBLE : View.GONE);
        if (type == MsgType.TYPE_IMAGE) {
            // An image message holds the file name in its text; the file is looked for in
            // chatFileDir, and when it is absent a download starts whose callback redraws the
            // list.
            File image = new File(FileUploader.chatFileDir(context), message.getText());
            imageView.setImageBitmap(image.isFile() ? BitmapFactory.decodeFile(image.getAbsolutePath()) : null);
            if (!image.isFile())
                fetch(message.getText(), null);
        }
        // The text is hidden only when a bitmap was actually set; a missing or undecodable image
        // sets null, getDrawable returns null, and the preview text stays as a placeholder.
        contentView.setVisibility(type == MsgType.TYPE_IMAGE && imageView.getDrawable() != null ? View.GONE : View.VISIBLE);
        contentView.setOnClickListener(v -> onMessageClicked(message));
        imageView.setOnClickListener(v -> onMessageClicked(message));

        // Send status 2 is the value FileUploader sets when an upload fails; only own messages in
        // that state get the button.
        resendButton.setVisibility(outgoing && message.getSendStatus() == 2 ? View.VISIBLE : View.GONE);
        resendButton.setOnClickListener(v -> resendMessage(message));
        return row;
    }

    private static String giftName(String ident) {
        // Looks the ident up in the gift metadata; when no gift matches, the raw ident is shown.
        Gift gift = GiftManager.getInstance().getGiftsMeta(false).getGift(ident);
        return gift == null ? ident : gift.getName();
    }

    /** Fetches the chat file named md5.ext once, then redraws the list and hands its path on. */
    private void fetch(String name, Observer then) {
        // Set.add returns false for a name already present, so at most one download per file runs
        // at a time.
        if (!fetching.add(name))
            return;
        // The MD5 is the name up to its last dot, e.g. "ab12.amr" gives "ab12"; a name without a
        // dot is used whole.
        FileUploader.download(context, name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name, name,
                FileUploader.chatFileDir(context), (o, path) -> {
                    // Removed whether the download worked or not, so a later draw of the row can
                    // request it again; then is called only with a non-null path.
                    fetching.remove(name);
                    notifyDataSetChanged();
                    if (then != null && path != null)
                        then.update(null, path);
                });
    }

    private void onMessageClicked(Message message) {
        // Content types are tested before message types, so a voip record or contact card goes to
        // its hook whatever its type.
        Object content = message.getTextObject();
        if (content instanceof VoipRecordMeta) {
            onVoipRecordClicked((VoipRecordMeta) content);
        } else if (content instanceof ContactMeta) {
            onContactCardClicked(((ContactMeta) content).getType(), message.isOutgoing(), message.getSenderId(), message.getText());
        } else if (message.getMsgType() == MsgType.TYPE_VOICE) {
            File voice = new File(FileUploader.chatFileDir(context), message.getText());
            // A local file plays at once; otherwise it is fetched and played when the path
            // arrives, and a tap while that download runs does nothing because fetch returns
            // early.
            if (voice.isFile())
                play(message.getText(), voice.getAbsolutePath());
            else
                fetch(message.getText(), (o, path) -> play(message.getText(), (String) path));
        } else if (message.getMsgType() == MsgType.TYPE_FILE) {
            FileMeta meta = (FileMeta) content;
            // A stored local path wins; otherwise the file is expected under its name in
            // chatFileDir.
            File file = meta.getFilePath() != null ? new File(meta.getFilePath()) : new File(FileUploader.chatFileDir(context), meta.getFileName());
            context.startActivity(ActivityIntents.bigFileViewerIntent(context, file.getName(), file.getParent(), meta.getFileMd5(),
                    meta.getFileLength(), true));
        } else if (content instanceof LocationMeta) {
            try {
                // When no app can show the location, ActivityNotFoundException is thrown and
                // becomes a short toast.
                context.startActivity(ActivityIntents.locationIntent(context, (LocationMeta) content));
            } catch (ActivityNotFoundException e) {
                Toast.makeText(context, R.string.location_no_map, Toast.LENGTH_SHORT).show();
            }
        } else if (message.getMsgType() == MsgType.TYPE_SHORTVIDEO) {
            FileMeta meta = (FileMeta) content;
            ArrayList args = new ArrayList();
            // The player reads this list under "__args__": first 0 with a local path or 2 with the
            // server address, then that path or address, then the short video directory.
            args.add(meta.getFilePath() != null ? 0 : 2);
            args.add(meta.getFilePath() != null ? meta.getFilePath() : FileUploader.chatFileUrl(meta.getFileMd5(), meta.getFileName()));
            args.add(StorageDirs.getShortVideoDir());
            context.startActivity(new Intent(context, ShortVideoPlayerActivity.class).putExtra("__args__", args));
        }
    }

    /** Plays the voice message, or stops it when it is playing already. */
    private void play(String name, String path) {
        // Read before stopPlaying, which clears playing, so a tap on the message already playing
        // only stops it.
        boolean again = name.equals(playing);
        stopPlaying();
        if (again)
            return;
        try {
            player = new MediaPlayer();
            player.setDataSource(path);
            // At the end of playback the player is released and the label reset.
            player.setOnCompletionListener(mp -> stopPlaying());
            player.prepare();
            player.start();
            playing = name;
        } catch (Exception e) {
            // Any failure while setting up or starting releases what was made and leaves playing
            // null, so no row shows the playing label.
            stopPlaying();
        }
        notifyDataSetChanged();
    }

    private void stopPlaying() {
        // The field is set to null after release, so a second call does not touch the old player.
        if (player != null)
            player.release();
        player = null;
        playing = null;
        notifyDataSetChanged();
    }

    public void scrollToBottom() {
        if (getCount() > 0) {
            // Selects the last index, e.g. 20 messages select position 19; with none, nothing
            // happens.
            listView.setSelection(getCount() - 1);
        }
    }

    /** Called when a message was just added: true when the row before it was in sight, i.e. the user was at the bottom. */
    public boolean isAtBottom() {
        // e.g. 10 rows after the new message with the last visible at 8 gives 8 >= 8, true.
        return listView.getLastVisiblePosition() >= getCount() - 2;
    }

    public void release() {
        // Frees any player and detaches the scroll listener, so onReachBottom stops firing.
        stopPlaying();
        listView.setOnScrollListener(null);
    }
}
