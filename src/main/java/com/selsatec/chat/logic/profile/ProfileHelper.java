package com.selsatec.chat.logic.profile;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.evaserver.framework.dto.DataFromServer;
import com.selsatec.chat.network.http.HttpRestHelper;

public abstract class ProfileHelper
{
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
				DataFromServer dfs = HttpRestHelper.queryPhotosAndVoicesCount(uid);
				if (dfs != null && dfs.isSuccess())
					return (int[]) dfs.getReturnValue();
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
			if (counts != null)
			{
				onPhotosCountLoaded(counts[0]);
				onVoicesCountLoaded(counts[1]);
			}
		}
	}
}
