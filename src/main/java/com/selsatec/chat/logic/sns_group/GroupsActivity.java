/*
 * Hosts GroupsFragment in its content layout under its own title bar and title.
 */
package com.selsatec.chat.logic.sns_group;

import android.os.Bundle;

import com.selsatec.android.widget.ActivityRoot;
import com.selsatec.chat.R;
import com.selsatec.chat.utils.ActivityIntents;

/**
 * The group list as a screen of its own; Back returns to the home screen when the intent asks so.
 */
public class GroupsActivity extends ActivityRoot {

    @Override
    protected void onPreInit() {
        // Unboxed to boolean, so the flag must be present and non-null in the intent args.
        returnToHome = (Boolean) ActivityIntents.readGoHomeFlagArgs(getIntent()).get(0);
    }

    @Override
    protected void onInitData(Bundle savedInstanceState) {
        titleBarId = R.id.groups_activity_titleBar;
        setContentView(R.layout.groups_activity);
        setTitle(R.string.groups_activity_title);
        // Adds the fragment only on a fresh start; after recreation the fragment manager restores
        // the existing one instead of a new one replacing it.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.groups_activity_contentLayout, new GroupsFragment()).commit();
        }
    }
}
