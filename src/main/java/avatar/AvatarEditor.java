/*
 * openAvatar builds a dialog around a square image view and loads the avatar into it. It adds a
 * change button only when the uid is the local user's and the caller is a UserActivity. That
 * button starts a content picker, whose result comes back to the activity under
 * REQUEST_PICK_AVATAR. getAvatarUrl builds a server address from a string resource and the encoded
 * uid.
 */
package avatar;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.selsatec.android.widget.alert.AlertDialogs;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.cache.ImageLoader;
import com.selsatec.chat.logic.more.UserActivity;

/**
 * Shows a user's avatar large; on the profile screen of the logged-in user it also offers to pick
 * a new picture (UserActivity hands the result to AvatarUploader).
 */
public abstract class AvatarEditor
{
	/**
	 * Must equal the code checked in AvatarUploader.onActivityResult, which ignores every other
	 * request code.
	 */
	public static final int REQUEST_PICK_AVATAR = 1101;

	public static String getAvatarUrl(String uid)
	{
		// Uri.encode escapes the uid, so characters such as & or spaces can't break the query
		// string.
		return MyApplication.getInstance().getString(R.string.http_server_url) + "/avatar?uid=" + Uri.encode(uid);
	}

	public static void openAvatar(final Activity activity, String uid, String avatarFileName)
	{
		boolean mine = MyApplication.getInstance().getAppContainer().isLocalUser(uid);
		// When no file name is passed, the local user's stored avatar name is used. For another
		// user the name stays null.
		if (avatarFileName == null && mine)
			avatarFileName = MyApplication.getInstance().getAppContainer().getLocalUserInfo().getUserAvatarFileName();
		ImageView imageView = new ImageView(activity);
		// 240 dp in pixels: on a screen with density 3 this is 720 px.
		int size = (int) (240 * activity.getResources().getDisplayMetrics().density);
		imageView.setLayoutParams(new ViewGroup.LayoutParams(size, size));
		imageView.setAdjustViewBounds(true);
		ImageLoader.loadImageFromContext(activity, uid, avatarFileName, imageView, 0,
				R.drawable.default_avatar_yuan_60_3x, false, false);

		AlertDialogs.AlertDialogBuilder builder = new AlertDialogs.AlertDialogBuilder(activity).setView(imageView);
		if (mine && activity instanceof UserActivity)
		{
			builder.setPositiveButton(activity.getString(R.string.user_info_avatar_change), (dialog, which) ->
			{
				Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
				// The picked image is delivered to the activity's onActivityResult, not to this
				// class.
				activity.startActivityForResult(pick, REQUEST_PICK_AVATAR);
			});
		}
		builder.setNegativeButton(activity.getString(R.string.general_cancel), null).show();
	}
}
