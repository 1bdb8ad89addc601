/*
 * Hosts a single SearchFragment and hands it the launch extras unchanged, so callers pass the
 * keyword, chat type and data id under the EXTRA_ keys below. The fragment is added only on first
 * creation; after recreation, the fragment manager restores the existing fragment together with
 * its state.
 */
package com.selsatec.chat.logic.search;

import android.os.Bundle;

import com.selsatec.android.widget.ActivityRoot;
import com.selsatec.chat.R;

/**
 * Search screen: friends, groups and chat messages, or the messages of one conversation.
 */
public class SearchActivity extends ActivityRoot {

    public static final String EXTRA_KEYWORD = "__keyword__";
    public static final String EXTRA_CHAT_TYPE = "__chatType__";
    public static final String EXTRA_DATA_ID = "__dataId__";

    @Override
    protected void onInitData(Bundle savedInstanceState) {
        titleBarId = R.id.search_activity_titleBar;
        setContentView(R.layout.search_activity);
        setTitle(R.string.search_title);
        if (savedInstanceState == null) {
            SearchFragment fragment = new SearchFragment();
            fragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.search_activity_contentLayout, fragment).commit();
        }
    }
}
