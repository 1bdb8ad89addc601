/*
 * Shows a loading dialog, submits the add-friend request on a background thread using the local
 * user's uid and the target uid, then shows a toast that names the nickname.
 */
package tempchat;

import android.app.Activity;

import com.selsatec.android.widget.LoadingDialogTask;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.network.http.HttpRestHelper;

import java.text.MessageFormat;

/**
 * "Add friend" for a user who is not a friend yet: sends the friend request; the server hands it to that user.
 */
public class FriendRequestSender {
    public static void send(Activity activity, String uid, String nickname, int maxFriend) {
        new LoadingDialogTask(activity, activity.getString(R.string.general_submitting)) {
            @Override
            protected Object doInBackground(Object... params) {
                return HttpRestHelper.submitAddFriendRequest(
                        MyApplication.getInstance().getAppContainer().getLocalUserInfo().getUser_uid(), uid);
            }

            @Override
            protected void onPostExecute(Object result) {
                // Only a result equal to the string "1" counts as sent. Any other value, including
                // null or a non-string, brings up the warning toast.
                boolean sent = "1".equals(result);
                // The nickname is argument 0 of the chosen MessageFormat resource text.
                WidgetUtils.showToast(activity, MessageFormat.format(activity.getString(sent ? R.string.friend_request_sent
                        : R.string.friend_request_send_failed), nickname), sent ? WidgetUtils.ToastType.OK : WidgetUtils.ToastType.WARN);
            }
        }.execute();
    }
}
