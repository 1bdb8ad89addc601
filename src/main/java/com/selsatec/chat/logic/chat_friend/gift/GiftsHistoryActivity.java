/*
 * Reads the local uid and a gift ident from the intent, sets up the screen, then loads that gift's
 * history from the server and lists one line per entry. onPreInit fills the two fields that
 * onPostInit and showHistory read. If the held catalogue lacks the gift, the catalogue is loaded
 * first so the lines can use the gift's name; otherwise the history is shown at once.
 */
package com.selsatec.chat.logic.chat_friend.gift;

import android.os.Bundle;

import com.selsatec.android.widget.ActivityRoot;
import com.selsatec.chat.R;
import com.selsatec.chat.utils.ActivityIntents;

import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.evaserver.chat.http.logic.dto.UserEntity;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.selsatec.android.widget.LoadingDialogTask;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.logic.chat_friend.gift.model.Gift;
import com.selsatec.chat.logic.chat_friend.gift.model.GiftsMeta;
import com.selsatec.chat.network.http.HttpRestHelper;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Observer;

/**
 * The history of one gift (sent and received) of the local user, loaded from the server.
 */
public class GiftsHistoryActivity extends ActivityRoot {
    private String localUid = null;
    private String giftIdent = null;

    @Override
    protected void onPreInit() {
        // The intent arguments come as a list: the local uid at index 0 and the gift ident at
        // index 1.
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
        new LoadingDialogTask(this, true) {
            @Override
            protected Object doInBackground(Object... params) {
                return HttpRestHelper.queryGiftHistory(uid, ident);
            }

            @Override
            protected void onPostExecute(Object result) {
                // A null reply is shown as an empty history, which displays the empty view rather
                // than an error.
                JsonArray history = result == null ? new JsonArray() : JsonParser.parseString((String) result).getAsJsonArray();
                GiftsMeta gifts = GiftManager.getInstance().getGiftsMeta(false);
                // A known ident shows the history directly; otherwise the catalogue is loaded into
                // the held GiftsMeta and the parsed history, captured here, is shown from the
                // observer.
                if (gifts.getGift(ident) != null)
                    showHistory(history);
                else
                    new GiftManager.GiftLoadTask(GiftsHistoryActivity.this, false).execute(gifts, (Observer) (o, arg) -> showHistory(history));
            }
        }.execute();
    }

    /** One line per gift: when, what, and who gave it to whom. */
    private void showHistory(JsonArray history) {
        Gift gift = GiftManager.getInstance().getGiftsMeta(false).getGift(giftIdent);
        // Falls back to the raw ident if the gift is still unknown, for example after a failed
        // catalogue load.
        String giftName = gift == null ? giftIdent : gift.getName();
        ArrayList<String> lines = new ArrayList<>();
        for (JsonElement e : history) {
            JsonObject entry = e.getAsJsonObject();
            // An entry whose from field is the local uid counts as given and names the to party;
            // otherwise it counts as received and names the from party. For example, from=me,
            // to=u2 gives a given-line about u2.
            boolean given = localUid.equals(entry.get("from").getAsString());
            String other = entry.get(given ? "to" : "from").getAsString();
            // Friends are shown by nickname with remark; anyone not in the friend cache is shown
            // by raw uid.
            UserEntity friend = MyApplication.getInstance().getAppContainer().getFriendCache().getUserByUid(other);
            // The time field is read as epoch milliseconds and formatted with the default locale's
            // date-time format.
            lines.add(getString(given ? R.string.gifts_history_given : R.string.gifts_history_received,
                    DateFormat.getDateTimeInstance().format(new Date(entry.get("time").getAsLong())), giftName,
                    friend == null ? other : friend.getNickNameWithRemark()));
        }
        ListView list = findViewById(R.id.gifts_history_listView);
        // The empty view takes the list's place whenever there are no lines.
        list.setEmptyView(findViewById(R.id.gifts_history_emptyView));
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, lines));
    }
}
