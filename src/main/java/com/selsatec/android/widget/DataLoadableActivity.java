/*
 * Base activity that loads its data in the background once it is initialized. Subclasses supply
 * queryData, which runs off the UI thread, and refreshToView, which gets the result on the UI
 * thread.
 */
package com.selsatec.android.widget;

import android.os.Bundle;

import com.evaserver.framework.dto.DataFromServer;

public abstract class DataLoadableActivity extends ActivityRoot {

	private boolean loadDataOnCreate = true;

	protected void setLoadDataOnCreate(boolean loadDataOnCreate) {
		// This must be called before initialize runs to stop the first load.
		this.loadDataOnCreate = loadDataOnCreate;
	}

	@Override
	protected void initialize(Bundle savedInstanceState) {
		super.initialize(savedInstanceState);
		if (loadDataOnCreate)
			loadData(true);
	}

	protected void loadData(boolean showProgress, String... params) {
		// The varargs go through LoadingDialogTask as Object[] and are cast back to String in
		// doInBackground.
		new DataLoadingTask(showProgress).execute((Object[]) params);
	}

	protected abstract DataFromServer queryData(String... params);

	protected abstract void refreshToView(Object returnValue);

	private class DataLoadingTask extends LoadingDialogTask {

		DataLoadingTask(boolean showProgress) {
			super(DataLoadableActivity.this, showProgress);
		}

		@Override
		protected Object doInBackground(Object... params) {
			String[] args = new String[params.length];
			for (int i = 0; i < params.length; i++)
				args[i] = (String) params[i];
			return queryData(args);
		}

		@Override
		protected void onPostExecute(Object result) {
			// Here result is already unwrapped: a failed DataFromServer arrives as null. Nothing
			// is refreshed if the activity is closing.
			if (!isFinishing())
				refreshToView(result);
		}
	}
}
