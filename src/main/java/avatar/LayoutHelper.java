package avatar;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.evaserver.chat.http.logic.dto.UserEntity;
import com.evaserver.framework.dto.DataFromServer;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.more.UserActivity;
import com.selsatec.chat.logic.profile.photo.PreviewAndUploadActivity;
import com.selsatec.chat.network.http.HttpRestHelper;

import java.io.File;

import app.concurrent.TaskRunner;

/**
 * Uploads the picture picked through AvatarEditor as the logged-in user's avatar, then redraws
 * the profile screen.
 */
public class LayoutHelper
{
	private static final String TAG = "LayoutHelper";

	private final Activity activity;

	public LayoutHelper(Activity activity, View root)
	{
		this.activity = activity;
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode != AvatarEditor.REQUEST_PICK_AVATAR || resultCode != Activity.RESULT_OK
				|| data == null || data.getData() == null)
			return;
		final UserEntity user = MyApplication.getInstance().getAppContainer().getLocalUserInfo();
		if (user == null)
			return;
		final Uri picked = data.getData();
		TaskRunner.runInBackground(() ->
		{
			String fileName = null;
			try
			{
				File file = PreviewAndUploadActivity.copyToCache(activity, picked, "avatar_upload.jpg");
				DataFromServer dfs = HttpRestHelper.submitUploadProfileFile(user.getUser_uid(), 2, file.getAbsolutePath());
				if (dfs != null && dfs.isSuccess())
					fileName = (String) dfs.getReturnValue();
			}
			catch (Exception e)
			{
				Log.w(TAG, e);
			}
			final String uploaded = fileName;
			TaskRunner.runOnUiThread(() -> onUploaded(user, uploaded));
		});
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
