/*
 * Holds the count in memory only. Every change goes through show, which rewrites the text and the
 * visibility together so they always match.
 */
package chatui;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

/**
 * The balloon over a chat list that counts messages that arrived while the user was reading
 * older ones. It is hidden at 0; a tap on it calls onBalloonClick.
 */
public abstract class UnreadBalloon {
    private final TextView balloonView;
    private int unreadCount = 0;

    public UnreadBalloon(Activity activity, int viewId) {
        // The id must name a TextView in the activity's current layout. If findViewById returns
        // null, the next line throws.
        this.balloonView = activity.findViewById(viewId);
        this.balloonView.setOnClickListener(v -> onBalloonClick());
        show();
    }

    protected abstract void onBalloonClick();

    public void addUnreadCount(int count) {
        // Counts add up: 2 then 3 shows 5. A negative count can bring the total to 0 or below,
        // which hides the balloon.
        unreadCount += count;
        show();
    }

    public void clearUnread() {
        unreadCount = 0;
        show();
    }

    private void show() {
        balloonView.setText(String.valueOf(unreadCount));
        balloonView.setVisibility(unreadCount > 0 ? View.VISIBLE : View.GONE);
    }
}
