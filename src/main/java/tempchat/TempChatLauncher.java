package tempchat;

import android.app.Activity;

import com.selsatec.chat.utils.ActivityIntents;

/**
 * Opens a temporary (guest) chat with a user who is not a friend.
 */
public class TempChatLauncher {
    public static void launch(Activity activity, String uid, String nickname, int maxFriend) {
        activity.startActivity(ActivityIntents.tempChattingWithMaxIntent(activity, uid, nickname, maxFriend));
    }
}
