/*
 * Takes a mail address and sends it to HttpRestHelper.submitForgotPassword inside a
 * LoadingDialogTask. Locally, only the presence of "@" is checked. A non-null result counts as
 * success: it shows a confirmation and closes the screen. A null result shows a failure toast and
 * leaves the form open for another try.
 */
package com.selsatec.chat.logic.register;

import android.os.Bundle;
import android.widget.EditText;
import android.widget.Toast;

import com.selsatec.android.widget.ActivityRoot;
import com.selsatec.android.widget.LoadingDialogTask;
import com.selsatec.chat.R;
import com.selsatec.chat.network.http.HttpRestHelper;

/**
 * Asks the server to mail a new password to the account's mail address.
 */
public class ForgetPassWordActivity extends ActivityRoot
{
	private EditText mailEdit;

	@Override
	protected void onInitData(Bundle savedInstanceState)
	{
		titleBarId = R.id.forget_password_titleBar;
		setContentView(R.layout.forget_password_activity);
		setTitle(R.string.forget_password_title);
		mailEdit = (EditText) findViewById(R.id.forget_password_mailEdit);
	}

	@Override
	protected void onPostInit()
	{
		findViewById(R.id.forget_password_submitBtn).setOnClickListener(v -> submit());
	}

	private void submit()
	{
		String mail = mailEdit.getText().toString().trim();
		// This check is looser than RegisterActivity's pattern: "a@b" passes here but fails at
		// sign-up.
		if (!mail.contains("@"))
		{
			mailEdit.setError(getResString(R.string.register_validate_mail));
			return;
		}
		new LoadingDialogTask(this, getResString(R.string.general_submitting))
		{
			@Override
			protected Object doInBackground(Object... params)
			{
				// The address arrives as params[0] from execute(mail), so the background thread
				// never reads the EditText.
				return HttpRestHelper.submitForgotPassword((String) params[0]);
			}

			@Override
			protected void onPostExecute(Object result)
			{
				Toast.makeText(ForgetPassWordActivity.this, result != null
						? R.string.forget_password_sent : R.string.forget_password_failure, Toast.LENGTH_LONG).show();
				if (result != null)
					finish();
			}
		}.execute(mail);
	}
}
