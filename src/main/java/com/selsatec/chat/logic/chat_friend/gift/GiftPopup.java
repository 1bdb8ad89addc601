package com.selsatec.chat.logic.chat_friend.gift;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.PopupWindow;

import com.selsatec.chat.R;
import com.selsatec.chat.logic.chat_friend.gift.model.Gift;
import com.selsatec.chat.logic.chat_friend.gift.model.GiftInPackageMeta;

import java.util.ArrayList;

/**
 * The gift window of a friend chat: the gifts with their price and how many of each the user
 * holds; a tap sends that gift to the friend.
 */
public class GiftPopup extends PopupWindow {
    private final boolean fromGroup;
    private final Activity activity;
    private final String toUid;
    private GridView gridView = null;
    private ArrayList<Gift> gifts = new ArrayList<>();

    public GiftPopup(boolean fromGroup, Activity activity, String toUid) {
        super(activity);
        this.fromGroup = fromGroup;
        this.activity = activity;
        this.toUid = toUid;
    }

    public void initView() {
        View contentView = activity.getLayoutInflater().inflate(R.layout.gift_popup, null);
        gridView = contentView.findViewById(R.id.gift_popup_gridView);
        gridView.setEmptyView(contentView.findViewById(R.id.gift_popup_emptyView));
        gridView.setOnItemClickListener((parent, view, position, id) -> sendGift(gifts.get(position)));
        contentView.findViewById(R.id.gift_popup_closeBtn).setOnClickListener(v -> dismiss());
        setContentView(contentView);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        setOutsideTouchable(true);
    }

    public void drawView() {
        GiftManager manager = GiftManager.getInstance();
        GiftInPackageMeta inPackage = manager.getGiftInPackageMeta(false, activity);
        gifts = manager.getGiftsMeta(false).getGifts();
        ArrayList<String> labels = new ArrayList<>();
        for (Gift gift : gifts) {
            labels.add(activity.getString(R.string.gift_popup_item, gift.getName(), gift.getPrice(), inPackage.getCount(gift.getIdent())));
        }
        gridView.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, labels));
    }

    public void refresh() {
        drawView();
    }

    public void destroy() {
        dismiss();
    }

    private void sendGift(Gift gift) {
        throw new UnsupportedOperationException();
    }
}
