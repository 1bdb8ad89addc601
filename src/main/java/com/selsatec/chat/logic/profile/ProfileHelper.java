/*
 * Profile-file helpers that run their server calls off the UI thread. confirmDelete chains a
 * confirmation dialog into a LoadingDialogTask that deletes the file.
 * QueryPhotosAndPVoiceCountAsyncTask fetches both counts in one request and hands them to its
 * subclass.
 */
package com.selsatec.chat.logic.profile;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.evaserver.framework.dto.DataFromServer;
import com.google.gson.Gson;
import com.selsatec.android.widget.LoadingDialogTask;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.chat.R;
import com.selsatec.chat.network.http.HttpRestHelper;

public abstract class ProfileHelper
{
	/**
	 * Asks, then deletes one of the user's profile files (type 0 photo, 1 voice); onDeleted runs
	 * once the server has deleted it.
	 */
	public static void confirmDelete(Activity activity, String uid, int type, String fileName, Runnable onDeleted)
	{
		WidgetUtils.showConfirm(activity, activity.getString(R.string.profile_files_delete_confirm),
				activity.getString(R.string.general_are_u_sure), dialog -> new LoadingDialogTask(activity,
						activity.getString(R.string.general_submitting))
				{
					@Override
					protected Object doInBackground(Object... params)
					{
						// Runs off the UI thread; any non-null result counts as success.
						return HttpRestHelper.submitDeleteProfileFile(uid, type, fileName);
					}

					@Override
					protected void onPostExecute(Object result)
					{
						// onDeleted runs only after success, which callers use to reload their
						// lists.
						if (result != null)
							onDeleted.run();
						else
							Toast.makeText(activity, R.string.general_error, Toast.LENGTH_SHORT).show();
					}
				}.execute(), null);
	}

	/**
	 * Counts a user's profile photos and voice introductions; both callbacks run on the UI thread.
	 */
	public abstract static class QueryPhotosAndPVoiceCountAsyncTask extends AsyncTask<Void, Void, int[]>
	{
		private final String uid;

		public QueryPhotosAndPVoiceCountAsyncTask(Activity activity, String uid)
		{
			this.uid = uid;
		}

		protected abstract void onPhotosCountLoaded(int count);

		protected abstract void onVoicesCountLoaded(int count);

		@Override
		protected int[] doInBackground(Void... params)
		{
			try
			{
				// Exceptions from the request or from JSON parsing are logged and turned into
				// null, so onPostExecute calls neither callback.
				DataFromServer dfs = HttpRestHelper.queryPhotosAndVoicesCount(uid);
				if (dfs != null && dfs.isSuccess())
					return new Gson().fromJson((String) dfs.getReturnValue(), int[].class);
			}
			catch (Exception e)
			{
				Log.w(ProfileHelper.class.getSimpleName(), e);
			}
			return null;
		}

		@Override
		protected void onPostExecute(int[] counts)
		{
			// The array is read by position, with the photo count at index 0 and the voice count
			// at index 1; for example, [4,1] reports 4 photos and 1 voice.
			if (counts != null)
			{
				onPhotosCountLoaded(counts[0]);
				onVoicesCountLoaded(counts[1]);
			}
		}
	}
}
