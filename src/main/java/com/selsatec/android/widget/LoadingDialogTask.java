/*
 * Runs doInBackground on an AsyncTask2 with an optional blocking progress dialog. The result goes
 * to onPostExecute. Order: the dialog shows in onPreExecute, the work runs in the background, then
 * the dialog is dismissed before the result is delivered. A DataFromServer result is unwrapped to
 * its value on success and to null on failure. Callers therefore cannot tell a failure from a null
 * value.
 */
package com.selsatec.android.widget;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.evaserver.framework.dto.DataFromServer;
import com.selsatec.chat.R;

import app.util.AsyncTask2;

public abstract class LoadingDialogTask {

	private static final String TAG = "LoadingDialogTask";

	protected Context context;
	private final boolean showProgress;
	private final String message;
	private AProgressDialog dialog;

	/**
	 * This constructor always shows the dialog with the given message.
	 */
	public LoadingDialogTask(Context context, String message) {
		this.context = context;
		this.showProgress = true;
		this.message = message;
	}

	public LoadingDialogTask(Context context, boolean showProgress) {
		this.context = context;
		this.showProgress = showProgress;
		this.message = context.getString(R.string.general_loading);
	}

	public void execute(Object... params) {
		new AsyncTask2() {
			@Override
			protected void onPreExecute() {
				showDialog();
			}

			@Override
			protected Object doInBackground(Object... args) {
				try {
					return LoadingDialogTask.this.doInBackground(args);
				} catch (RuntimeException e) {
					Log.w(TAG, e);
					return null;
				}
			}

			@Override
			protected void onPostExecute(Object result) {
				dismissDialog();
				if (result instanceof DataFromServer) {
					DataFromServer dfs = (DataFromServer) result;
					result = dfs.isSuccess() ? dfs.getReturnValue() : null;
				}
				LoadingDialogTask.this.onPostExecute(result);
			}
		}.execute(params);
	}

	protected abstract Object doInBackground(Object... params);

	protected void onPostExecute(Object result) {
	}

	private void showDialog() {
		// No dialog is shown for non-Activity contexts or closing activities, and dismissDialog
		// then has nothing to do.
		if (!showProgress || !(context instanceof Activity) || ((Activity) context).isFinishing())
			return;
		dialog = new AProgressDialog(context, message);
		// Not cancelable, so the user cannot close it before the task finishes.
		dialog.setCancelable(false);
		dialog.show();
	}

	private void dismissDialog() {
		if (dialog != null && dialog.isShowing()) {
			try {
				dialog.dismiss();
			} catch (IllegalArgumentException ignored) {
			}
		}
		dialog = null;
	}
}
