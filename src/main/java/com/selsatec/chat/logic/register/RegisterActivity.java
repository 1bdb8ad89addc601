/*
 * Validates the sign-up form locally, sends it as a UserRegisterDTO through RegisterTask, and on
 * success stores that DTO, now holding the returned uid, in registered before opening the success
 * screen. When the success screen returns, onActivityResult answers this screen's own caller with
 * RESULT_OK and a login intent holding the new uid and password, then closes. The success screen's
 * result code is not checked.
 */
package com.selsatec.chat.logic.register;

import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Toast;

import com.evaserver.chat.http.logic.dto.UserRegisterDTO;
import com.selsatec.android.widget.ActivityRoot;
import com.selsatec.android.widget.LoadingDialogTask;
import com.selsatec.chat.R;
import com.selsatec.chat.network.http.HttpRestHelper;
import com.selsatec.chat.utils.ActivityIntents;

/**
 * Sign-up form. On success it shows the new account, then answers the login screen with the
 * account's uid and password (ActivityIntents.readLoginArgs).
 */
public class RegisterActivity extends ActivityRoot
{
	private static final int REQUEST_SUCCESS_SCREEN = 1;

	private EditText mailEdit;
	private EditText nicknameEdit;
	private EditText passwordEdit;
	private EditText repeatPasswordEdit;
	private RadioButton maleButton;
	/**
	 * Set only in RegisterTask.onPostExecute after a non-null result. onActivityResult acts only
	 * once it is non-null.
	 */
	private UserRegisterDTO registered;

	@Override
	protected void onInitData(Bundle savedInstanceState)
	{
		titleBarId = R.id.register_titleBar;
		setContentView(R.layout.register_activity);
		setTitle(R.string.register_title);
		mailEdit = (EditText) findViewById(R.id.register_mailEdit);
		nicknameEdit = (EditText) findViewById(R.id.register_nicknameEdit);
		passwordEdit = (EditText) findViewById(R.id.register_passwordEdit);
		repeatPasswordEdit = (EditText) findViewById(R.id.register_repeatPasswordEdit);
		maleButton = (RadioButton) findViewById(R.id.register_maleRadio);
	}

	@Override
	protected void onPostInit()
	{
		findViewById(R.id.register_submitBtn).setOnClickListener(v -> attemptRegister());
	}

	private void attemptRegister()
	{
		String mail = mailEdit.getText().toString().trim();
		String nickname = nicknameEdit.getText().toString().trim();
		String psw = passwordEdit.getText().toString();
		if (!mail.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
		{
			mailEdit.setError(getResString(R.string.register_validate_mail));
			return;
		}
		if (nickname.isEmpty())
		{
			nicknameEdit.setError(getResString(R.string.register_validate_nickname));
			return;
		}
		// The password is not trimmed, so spaces count toward the six-character minimum.
		if (psw.length() < 6)
		{
			passwordEdit.setError(getResString(R.string.user_info_update_user_psw_length));
			return;
		}
		if (!psw.equals(repeatPasswordEdit.getText().toString()))
		{
			repeatPasswordEdit.setError(getResString(R.string.user_info_update_user_psw_new_psw_not_equal));
			return;
		}
		UserRegisterDTO dto = new UserRegisterDTO();
		// The mail is lowercased before sending; the nickname is sent trimmed but otherwise as
		// typed.
		dto.setUser_mail(mail.toLowerCase());
		dto.setNickname(nickname);
		dto.setUser_psw(psw);
		// Sends "1" when the male radio is checked and "0" otherwise, including when neither radio
		// is checked.
		dto.setUser_sex(maleButton.isChecked() ? "1" : "0");
		new RegisterTask().execute(dto);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Both the back key and the success screen's button lead here, because only the request
		// code and registered are tested.
		if (requestCode == REQUEST_SUCCESS_SCREEN && registered != null)
		{
			setResult(RESULT_OK, ActivityIntents.loginIntent(this, registered.getUser_uid(), registered.getUser_psw()));
			finish();
		}
	}

	private class RegisterTask extends LoadingDialogTask
	{
		private UserRegisterDTO dto;

		RegisterTask()
		{
			super(RegisterActivity.this, RegisterActivity.this.getResString(R.string.general_submitting));
		}

		@Override
		protected Object doInBackground(Object... params)
		{
			// Keeps the DTO in the task so onPostExecute can store the uid on that same object.
			dto = (UserRegisterDTO) params[0];
			return HttpRestHelper.submitRegister(dto);
		}

		@Override
		protected void onPostExecute(Object result)
		{
			if (result == null)
			{
				Toast.makeText(RegisterActivity.this, R.string.register_failure, Toast.LENGTH_LONG).show();
				return;
			}
			// A non-null result is taken as the new uid string.
			dto.setUser_uid((String) result);
			registered = dto;
			startActivityForResult(ActivityIntents.registerSuccessIntent(RegisterActivity.this, dto), REQUEST_SUCCESS_SCREEN);
		}
	}
}
