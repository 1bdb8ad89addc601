/*
 * Shows a picture whose URI string arrives as the second parsed intent argument, and on the submit
 * button uploads it as a profile file of kind 0 for the locally stored user. The upload first
 * copies the picture's content into a cache file in the LoadingDialogTask's background step, then
 * sends that file's path to HttpRestHelper.submitUploadProfileFile. onPostExecute shows a generic
 * error for a null result, or sets RESULT_OK and closes. copyToCache is public and static because
 * PVoiceViewActivity reuses it for voice uploads.
 */
package com.selsatec.chat.logic.profile.photo;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.evaserver.chat.http.logic.dto.UserEntity;
import com.selsatec.android.widget.ActivityRoot;
import com.selsatec.android.widget.LoadingDialogTask;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.network.http.HttpRestHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import app.util.HomeIntentFactory;

/**
 * Shows a picked picture and uploads it as a profile photo of the logged-in user
 * (RESULT_OK once uploaded).
 */
public class PreviewAndUploadActivity extends ActivityRoot
{
	private Uri picture;

	/**
	 * Streams the content behind the URI into a cache file with the given name and returns that
	 * file; an earlier file of the same name is overwritten. Try-with-resources closes both
	 * streams even when a read or write throws.
	 */
	public static File copyToCache(Context context, Uri uri, String fileName) throws IOException
	{
		File file = new File(context.getCacheDir(), fileName);
		try (InputStream in = context.getContentResolver().openInputStream(uri);
			 OutputStream out = new FileOutputStream(file))
		{
			byte[] buf = new byte[8192];
			int n;
			// With a nonzero buffer length, read returns -1 only at the end of the stream, so the
			// loop stops there.
			while ((n = in.read(buf)) > 0)
				out.write(buf, 0, n);
		}
		return file;
	}

	@Override
	protected void onInitData(Bundle savedInstanceState)
	{
		titleBarId = R.id.preview_upload_titleBar;
		setContentView(R.layout.preview_upload_activity);
		setTitle(R.string.profile_photos_add);
		ArrayList args = HomeIntentFactory.parseArgs(getIntent());
		// Kept in a field because upload reads the same URI later, when the user taps submit.
		picture = Uri.parse((String) args.get(1));
		Glide.with(this).load(picture).into((ImageView) findViewById(R.id.preview_upload_imageView));
	}

	@Override
	protected void onPostInit()
	{
		findViewById(R.id.preview_upload_submitBtn).setOnClickListener(v -> upload());
	}

	private void upload()
	{
		final UserEntity user = MyApplication.getInstance().getAppContainer().getLocalUserInfo();
		// Without a local user there is no uid to upload under, so the tap does nothing.
		if (user == null)
			return;
		new LoadingDialogTask(this, getResString(R.string.general_submitting))
		{
			@Override
			protected Object doInBackground(Object... params)
			{
				try
				{
					// The fixed cache name means each upload overwrites the previous copy. Kind 0
					// is used here for photos, while PVoiceViewActivity sends kind 1 for voices.
					File file = copyToCache(PreviewAndUploadActivity.this, picture, "photo_upload.jpg");
					return HttpRestHelper.submitUploadProfileFile(user.getUser_uid(), 0, file.getAbsolutePath());
				}
				catch (IOException e)
				{
					// A failed copy becomes null, so onPostExecute shows the same error as a
					// failed upload.
					return null;
				}
			}

			@Override
			protected void onPostExecute(Object result)
			{
				if (result == null)
				{
					Toast.makeText(PreviewAndUploadActivity.this, R.string.general_error, Toast.LENGTH_SHORT).show();
					return;
				}
				setResult(RESULT_OK);
				finish();
			}
		}.execute();
	}
}
