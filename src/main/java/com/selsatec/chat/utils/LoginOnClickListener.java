/*
 * Dialog button listener that calls LoginActivity.logoutAndExit with its flag set to true and no
 * callback. Any exception is logged under the DialogToastUtils tag and does not escape the click
 * handler.
 */
package com.selsatec.chat.utils;

import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;

import com.selsatec.chat.logic.main.LoginActivity;

class LoginOnClickListener implements android.content.DialogInterface.OnClickListener {

    final Context context;
    LoginOnClickListener(Context context) {
        this.context = context;
    }

    @Override
    public void onClick(DialogInterface dialog, int i) {
        try {
            LoginActivity.logoutAndExit(context, true, null);
        } catch(Exception e) {
            Log.e(DialogToastUtils.TAG, e.getMessage(), e);
        }
    }
}
