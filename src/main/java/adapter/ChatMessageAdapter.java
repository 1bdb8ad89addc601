package adapter;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.selsatec.android.ArrayListObservable;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.chat_root.model.ContactMeta;
import com.selsatec.chat.logic.chat_root.model.Message;
import com.selsatec.chat.logic.chat_root.model.VoipRecordMeta;

import java.util.ArrayList;
import java.util.List;

import emoji.EmojiSpanBuilder;

/**
 * The message list of a chat screen: one row per message, own messages on the right, a resend
 * button on own messages that failed (send status 2).
 */
public abstract class ChatMessageAdapter extends BaseAdapter {
    protected Context context;
    private final ListView listView;
    private final LayoutInflater inflater;
    private final int chatType;
    private final boolean readOnly;
    private List listData = new ArrayList();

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
        return position;
    }

    @Override
    public boolean isEnabled(int position) {
        return !readOnly;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView : inflater.inflate(R.layout.chatting_list_item, parent, false);
        Message message = (Message) getItem(position);
        LinearLayout bubbleLayout = row.findViewById(R.id.chatting_list_item_bubbleLL);
        TextView nameView = row.findViewById(R.id.chatting_list_item_nameView);
        TextView contentView = row.findViewById(R.id.chatting_list_item_contentView);
        Button resendButton = row.findViewById(R.id.chatting_list_item_resendBtn);

        boolean outgoing = message.isOutgoing();
        bubbleLayout.setGravity(outgoing ? Gravity.END : Gravity.START);
        contentView.setBackgroundResource(outgoing ? R.drawable.chatting_list_item_bubble_out : R.drawable.chatting_list_item_bubble_in);
        nameView.setVisibility(!outgoing && chatType == 2 ? View.VISIBLE : View.GONE);
        nameView.setText(message.getSenderDisplayName());
        if (message.getMsgType() == 0) {
            contentView.setText(EmojiSpanBuilder.getEmojiSpannable(context, message.getText(), 50, 50, 0));
        } else if (message.getMsgType() == 91) {
            contentView.setText(R.string.chat_message_revoked);
        } else {
            contentView.setText(context.getString(R.string.chat_message_type_not_shown, message.getMsgType()));
        }
        contentView.setOnClickListener(v -> onMessageClicked(message));

        resendButton.setVisibility(outgoing && message.getSendStatus() == 2 ? View.VISIBLE : View.GONE);
        resendButton.setOnClickListener(v -> resendMessage(message));
        return row;
    }

    private void onMessageClicked(Message message) {
        Object content = message.getTextObject();
        if (content instanceof VoipRecordMeta) {
            onVoipRecordClicked((VoipRecordMeta) content);
        } else if (content instanceof ContactMeta) {
            onContactCardClicked(((ContactMeta) content).getType(), message.isOutgoing(), message.getSenderId(), message.getText());
        }
    }

    public void scrollToBottom() {
        if (getCount() > 0) {
            listView.setSelection(getCount() - 1);
        }
    }

    public boolean isAtBottom() {
        return listView.getLastVisiblePosition() >= getCount() - 1;
    }

    public void release() {
        listView.setOnScrollListener(null);
    }
}
