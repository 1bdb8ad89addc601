/*
 * Prefills the mail field from an optional intent argument and checks the typed address with
 * ArrayUtils.isEmail. It then hands a mailto: intent with a fixed subject and body to the system
 * chooser. The app itself sends nothing; the chosen mail app does.
 */
package com.selsatec.chat.logic.sns_friend;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;

import com.selsatec.android.widget.ActivityRoot;
import com.selsatec.chat.R;
import com.selsatec.chat.utils.ActivityIntents;

import app.util.ArrayUtils;

/**
 * Invite someone by mail: opens the mail app with an invitation addressed to them.
 */
public class InviteFriendActivity extends ActivityRoot {

    private EditText mailEdit;
    private Button sendButton;

    @Override
    protected void onInitData(Bundle savedInstanceState) {
        titleBarId = R.id.invite_friend_titleBar;
        setContentView(R.layout.invite_friend_activity);
        setTitle(R.string.invite_friend_title);
        mailEdit = findViewById(R.id.invite_friend_mailEdit);
        sendButton = findViewById(R.id.invite_friend_sendBtn);
        String mail = ActivityIntents.readSendToMailArg(getIntent());
        // With no argument the field keeps whatever the layout gives it.
        if (mail != null) {
            mailEdit.setText(mail);
        }
    }

    @Override
    protected void onPostInit() {
        sendButton.setOnClickListener(v -> sendInvitation());
    }

    private void sendInvitation() {
        String mail = mailEdit.getText().toString().trim();
        // An invalid address puts an error on the field and returns before any intent is built.
        if (!ArrayUtils.isEmail(mail)) {
            mailEdit.setError(getResString(R.string.sns_find_firend_form_check_mail_format));
            return;
        }
        // ACTION_SENDTO with a mailto URI limits the choice to apps that handle that scheme; the
        // address is the trimmed text that passed the check.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + mail));
        intent.putExtra(Intent.EXTRA_SUBJECT, getResString(R.string.invite_friend_mail_subject));
        intent.putExtra(Intent.EXTRA_TEXT, getResString(R.string.invite_friend_mail_text));
        // Wraps the intent in a chooser titled with this screen's title, so the user picks the
        // mail app every time.
        startActivity(Intent.createChooser(intent, getResString(R.string.invite_friend_title)));
    }
}
