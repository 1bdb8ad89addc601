/*
 * Base activity with shortcuts that return itself as an Activity and read plain or formatted
 * string resources.
 */
package com.selsatec.android.widget;

import android.app.Activity;

import androidx.annotation.StringRes;
import androidx.appcompat.app.AppCompatActivity;

import app.util.ArrayUtils;

public abstract class BaseActivity extends AppCompatActivity {

	public Activity getActivity() {
		return this;
	}

	public String getResString(@StringRes int resId) {
		return getResources().getString(resId);
	}

	public String getFormattedString(@StringRes int resId, Object... args) {
		// Formatting goes through ArrayUtils.formatString with this activity as the context.
		return ArrayUtils.formatString(this, resId, args);
	}
}
