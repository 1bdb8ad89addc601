package com.selsatec.chat.logic.chat_friend.gift;

import android.os.Bundle;

import com.selsatec.android.widget.ActivityRoot;
import com.selsatec.chat.R;
import com.selsatec.chat.utils.ActivityIntents;

import java.util.ArrayList;

/**
 * The history of one gift (sent and received) of the local user, loaded from the server.
 */
public class GiftsHistoryActivity extends ActivityRoot {
    private String localUid = null;
    private String giftIdent = null;

    @Override
    protected void onPreInit() {
        ArrayList args = ActivityIntents.readGiftsHistoryArgs(getIntent());
        localUid = (String) args.get(0);
        giftIdent = (String) args.get(1);
    }

    @Override
    protected void onInitData(Bundle savedInstanceState) {
        setContentView(R.layout.gifts_history);
        findViewById(R.id.gifts_history_backBtn).setOnClickListener(v -> finish());
    }

    @Override
    protected void onPostInit() {
        loadHistory(localUid, giftIdent);
    }

    private void loadHistory(String uid, String ident) {
        throw new UnsupportedOperationException();
    }
}
