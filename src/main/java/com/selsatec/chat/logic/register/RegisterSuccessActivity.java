/*
 * Displays the uid, mail and nickname of the UserRegisterDTO carried by the intent, and leaves the
 * text views untouched when none was passed. Its button only finishes the screen.
 * RegisterActivity, which started it for a result, reacts to that return by passing the new login
 * back to its own caller.
 */
package com.selsatec.chat.logic.register;

import android.os.Bundle;
import android.widget.TextView;

import com.evaserver.chat.http.logic.dto.UserRegisterDTO;
import com.selsatec.android.widget.ActivityRoot;
import com.selsatec.chat.R;
import com.selsatec.chat.utils.ActivityIntents;

/**
 * Shows the new account's uid, mail and nickname; "log in" goes back to the sign-up flow.
 */
public class RegisterSuccessActivity extends ActivityRoot
{
	@Override
	protected void onInitData(Bundle savedInstanceState)
	{
		titleBarId = R.id.register_success_titleBar;
		setContentView(R.layout.register_success_activity);
		setTitle(R.string.register_success_title);
		UserRegisterDTO dto = ActivityIntents.readUserRegisterDto(getIntent());
		if (dto != null)
		{
			((TextView) findViewById(R.id.register_success_uidView)).setText(dto.getUser_uid());
			((TextView) findViewById(R.id.register_success_mailView)).setText(dto.getUser_mail());
			((TextView) findViewById(R.id.register_success_nicknameView)).setText(dto.getNickname());
		}
	}

	@Override
	protected void onPostInit()
	{
		findViewById(R.id.register_success_loginBtn).setOnClickListener(v -> finish());
	}
}
