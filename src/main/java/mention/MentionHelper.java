/*
 * Keeps @-mentions in step with a text field whose TextWatcher callbacks the caller forwards here.
 * onTextChanged spots a typed '@' and opens the chooser, and handleChooseResult inserts the chosen
 * name through the Listener. beforeTextChanged finds a deletion that touches an inserted mention,
 * and afterTextChanged widens it to the whole mention. mentionTexts and mentionedUids are parallel
 * lists kept in the same order.
 */
package mention;

import android.app.Activity;
import android.content.Intent;
import android.text.Editable;

import com.selsatec.chat.logic.chat_root.targetchoose.TargetEntity;
import com.selsatec.chat.utils.ActivityIntents;

import java.util.ArrayList;
import java.util.List;

import adapter.ChatMessageAdapter;

/**
 * @-mentions in a group chat input. Typing "@" (or the panel's @ item) opens the member chooser
 * (request 1013); the chosen member is inserted as "@name " and its uid is sent with the text.
 * Deleting into an inserted "@name " deletes all of it.
 */
public class MentionHelper {
    private final Activity activity;
    private final String gid;
    private final ArrayList<String> mentionedUids = new ArrayList<>();
    private final ArrayList<String> mentionTexts = new ArrayList<>();
    private Listener listener = null;
    /**
     * Whether the current mention began with a typed '@', which must then not be inserted a second
     * time.
     */
    private boolean atTyped = false;
    /**
     * Where the chosen name goes: just after the typed '@', or at the text end when started from
     * the panel.
     */
    private int insertAt = 0;
    /**
     * Length of the text after the last change, kept because startMention(true) and
     * handleChooseResult have no text at hand.
     */
    private int textLength = 0;
    /**
     * True while the Listener edits the text, so the watcher calls that this edit causes are
     * ignored.
     */
    private boolean editing = false;
    /**
     * Range to remove, found in beforeTextChanged and applied in afterTextChanged; -1 means none
     * is pending.
     */
    private int deleteStart = -1;
    private int deleteEnd = -1;

    public MentionHelper(Activity activity, String gid) {
        this.activity = activity;
        this.gid = gid;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // Only pure deletions count: count characters removed and nothing inserted (after == 0).
        if (editing || count == 0 || after != 0) {
            return;
        }
        String text = s.toString();
        for (int i = 0; i < mentionTexts.size(); i++) {
            String mention = mentionTexts.get(i);
            // Checks every occurrence, since the same "@name " text can appear more than once.
            for (int from = text.indexOf(mention); from >= 0; from = text.indexOf(mention, from + 1)) {
                int end = from + mention.length();
                // Overlap test of the half-open ranges [start, start+count) and [from, end).
                if (start < end && start + count > from) {
                    // Only the first overlapping mention is dropped from both lists; the return
                    // ends the scan.
                    mentionTexts.remove(i);
                    mentionedUids.remove(i);
                    deleteStart = Math.min(from, start);
                    // Subtracting count gives the end in the text after the deletion. For "hi @Ann
                    // x", with the mention at 3..8, a backspace at 7 gives deleteStart 3 and
                    // deleteEnd 8-1 = 7, so "@Ann" is removed and "hi x" is left.
                    deleteEnd = Math.max(end, start + count) - count;
                    return;
                }
            }
        }
    }

    public void onTextChanged(CharSequence s, int start, int before, int count) {
        textLength = s.length();
        // Opens the chooser only when exactly one character, an '@', was inserted and the Listener
        // was not the one editing.
        if (!editing && count == 1 && s.charAt(start) == '@') {
            insertAt = start + 1;
            startMention(false);
        }
    }

    public void afterTextChanged(Editable s) {
        // The range is applied only here, after the text change is complete. With no listener the
        // range stays pending.
        if (deleteStart >= 0 && listener != null) {
            int start = deleteStart;
            int end = deleteEnd;
            deleteStart = -1;
            editing = true;
            listener.onDeleteMention(start, end);
            editing = false;
        }
    }

    /**
     * @param fromPanel true when no "@" was typed, so the inserted name starts with one
     */
    public void startMention(boolean fromPanel) {
        // A typed '@' is already in the text, so only a start from the panel needs an '@' prefix
        // and places the name at the end.
        atTyped = !fromPanel;
        if (fromPanel) {
            insertAt = textLength;
        }
        // The chooser's result comes back with request code 1013 and must be passed to
        // handleChooseResult.
        activity.startActivityForResult(ActivityIntents.targetChooseIntent(activity, 8
                , null, null, null, null, null, gid, false), 1013);
    }

    public void handleChooseResult(Activity activity, ChatMessageAdapter adapter, String gid, Intent data) {
        if (data == null || listener == null) {
            return;
        }
        TargetEntity target = (TargetEntity) data.getSerializableExtra("selected_user");
        // A member who is already mentioned is not inserted again, which also keeps both lists
        // free of duplicates.
        if (target == null || mentionedUids.contains(target.getTargetId())) {
            return;
        }
        // After a typed '@' this inserts "Ann "; from the panel it inserts "@Ann ". The stored
        // text is "@Ann " either way, matching what ends up in the field.
        String atName = (atTyped ? "" : "@") + target.getTargetName() + " ";
        mentionedUids.add(target.getTargetId());
        mentionTexts.add("@" + target.getTargetName() + " ");
        // Clamped so the position stays within the text if the text shrank since the chooser
        // opened.
        int at = Math.min(insertAt, textLength);
        editing = true;
        listener.onInsertMention(atName, at, at + atName.length());
        editing = false;
    }

    public List<String> getMentionedUsers() {
        // Returns the live list, not a copy, so clear() also empties what callers hold.
        return mentionedUids;
    }

    /**
     * Forgets all mentions; the text itself is not touched.
     */
    public void clear() {
        mentionedUids.clear();
        mentionTexts.clear();
    }

    public interface Listener {
        /**
         * Deletes the characters from startAtIndex up to (not including) endAtIndex.
         */
        void onDeleteMention(int startAtIndex, int endAtIndex);

        /**
         * Inserts atName at startAtIndex; endAtIndex is startAtIndex plus the length of atName.
         */
        void onInsertMention(String atName, int startAtIndex, int endAtIndex);
    }
}
