/*
 * onActivityResult accepts only a successful pick for REQUEST_PICK_AVATAR. On a background thread
 * it crops the picture, writes it to a cache file and uploads it. The file name the server returns
 * goes back on the UI thread to onUploaded, which stores it on the local user and asks
 * UserActivity to redraw. Any failure along the way leaves the name null, and a toast is shown
 * instead.
 */
package avatar;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.evaserver.chat.http.logic.dto.UserEntity;
import com.evaserver.framework.dto.DataFromServer;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.more.UserActivity;
import com.selsatec.chat.network.http.HttpRestHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import app.concurrent.TaskRunner;

/**
 * Crops the picture picked through AvatarEditor to its centre square (at most AVATAR_SIZE px),
 * uploads it as the logged-in user's avatar, then redraws the profile screen.
 */
public class AvatarUploader
{
	private static final String TAG = "AvatarUploader";
	/**
	 * The largest side in px of the uploaded square. Smaller crops are sent at their own size.
	 */
	private static final int AVATAR_SIZE = 480;

	private final Activity activity;

	public AvatarUploader(Activity activity, View root)
	{
		this.activity = activity;
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode != AvatarEditor.REQUEST_PICK_AVATAR || resultCode != Activity.RESULT_OK
				|| data == null || data.getData() == null)
			return;
		// The user object is read on the UI thread, and this same instance is updated once the
		// upload ends.
		final UserEntity user = MyApplication.getInstance().getAppContainer().getLocalUserInfo();
		if (user == null)
			return;
		final Uri picked = data.getData();
		TaskRunner.runInBackground(() ->
		{
			String fileName = null;
			try
			{
				File file = cropToCache(picked);
				// Runs on the background thread because the upload call blocks until the server
				// answers.
				DataFromServer dfs = HttpRestHelper.submitUploadProfileFile(user.getUser_uid(), 2, file.getAbsolutePath());
				if (dfs != null && dfs.isSuccess())
					fileName = (String) dfs.getReturnValue();
			}
			catch (Exception e)
			{
				Log.w(TAG, e);
			}
			// The lambda needs an effectively final copy, because fileName is reassigned above.
			final String uploaded = fileName;
			// Back on the UI thread, because onUploaded shows a toast and touches views.
			TaskRunner.runOnUiThread(() -> onUploaded(user, uploaded));
		});
	}

	private File cropToCache(Uri picked) throws IOException
	{
		Bitmap source;
		try (InputStream in = activity.getContentResolver().openInputStream(picked))
		{
			source = BitmapFactory.decodeStream(in);
		}
		// decodeStream returns null for data it can't decode. That case becomes an IOException, so
		// the caller reports a failure.
		if (source == null)
			throw new IOException("not a picture: " + picked);
		int side = Math.min(source.getWidth(), source.getHeight());
		// Takes the centred square: for 1200x800 the side is 800 and the crop starts at x 200, y
		// 0.
		Bitmap square = Bitmap.createBitmap(source, (source.getWidth() - side) / 2, (source.getHeight() - side) / 2, side, side);
		// A 1200x800 picture ends as 480x480. A 300x200 one stays 200x200 and is never enlarged.
		Bitmap avatar = side > AVATAR_SIZE ? Bitmap.createScaledBitmap(square, AVATAR_SIZE, AVATAR_SIZE, true) : square;
		// The name is fixed, so each upload overwrites the previous temporary file.
		File file = new File(activity.getCacheDir(), "avatar_upload.jpg");
		try (OutputStream out = new FileOutputStream(file))
		{
			avatar.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return file;
	}

	private void onUploaded(UserEntity user, String fileName)
	{
		if (fileName == null)
		{
			Toast.makeText(activity, R.string.user_info_avatar_upload_failure, Toast.LENGTH_SHORT).show();
			return;
		}
		user.setUserAvatarFileName(fileName);
		if (activity instanceof UserActivity)
			((UserActivity) activity).refreshAvatar();
	}
}
