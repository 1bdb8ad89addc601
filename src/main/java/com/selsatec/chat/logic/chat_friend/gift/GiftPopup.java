/*
 * Shows a popup grid of gift labels and redraws it from GiftManager whenever it is shown or
 * refreshed. initView must run before drawView, because drawView sets the adapter on the grid that
 * initView creates. When the catalogue is empty or the counts are not yet loaded, drawView starts
 * the catalogue load, chains the package load from its observer and redraws when that ends,
 * drawing whatever is held meanwhile. A tap first records the gift on the server and, only on a
 * reply, sends a gift message.
 */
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
import java.util.Observer;

import com.evaserver.chat.im.dto.MsgType;
import com.selsatec.android.widget.LoadingDialogTask;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.logic.chat_root.model.Message;
import com.selsatec.chat.logic.chat_root.model.MessageExt;
import com.selsatec.chat.network.http.HttpRestHelper;
import com.selsatec.chat.utils.ActivityIntents;

import friendchat.ContactPayloadParser;
import net.x52im.mobileimsdk.server.protocal.Protocal;

/**
 * The gift window of a friend chat: the gifts with their price and how many of each the user
 * holds; a tap sends that gift to the friend, a long press opens its history.
 */
public class GiftPopup extends PopupWindow {
    private final Activity activity;
    private final String toUid;
    private GridView gridView = null;
    /**
     * Must stay in the same order as the adapter's labels, because both click handlers index it by
     * grid position; it is reassigned on every draw.
     */
    private ArrayList<Gift> gifts = new ArrayList<>();

    public GiftPopup(Activity activity, String toUid) {
        super(activity);
        this.activity = activity;
        this.toUid = toUid;
    }

    public void initView() {
        View contentView = activity.getLayoutInflater().inflate(R.layout.gift_popup, null);
        gridView = contentView.findViewById(R.id.gift_popup_gridView);
        gridView.setEmptyView(contentView.findViewById(R.id.gift_popup_emptyView));
        gridView.setOnItemClickListener((parent, view, position, id) -> sendGift(gifts.get(position)));
        gridView.setOnItemLongClickListener((parent, view, position, id) -> {
            openHistory(gifts.get(position));
            // Returning true consumes the long press, so no click follows it.
            return true;
        });
        contentView.findViewById(R.id.gift_popup_closeBtn).setOnClickListener(v -> dismiss());
        setContentView(contentView);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        // Focusable and outside-touchable, so the popup takes key input and also receives touches
        // outside its bounds.
        setOutsideTouchable(true);
    }

    public void drawView() {
        GiftManager manager = GiftManager.getInstance();
        // The catalogue is loaded first and its observer then starts the package load, whose
        // observer redraws; that redraw checks both conditions again.
        if (manager.getGiftsMeta(false).getGifts().isEmpty() || !manager.getGiftInPackageMeta(false, activity).isHasLoaded()) {
            new GiftManager.GiftLoadTask(activity, false).execute(manager.getGiftsMeta(false), (Observer) (o, arg) ->
                    new GiftManager.GiftPreloadTask(activity, false).execute(manager.getGiftInPackageMeta(false, activity),
                            (Observer) (o2, arg2) -> refresh()));
        }
        GiftInPackageMeta inPackage = manager.getGiftInPackageMeta(false, activity);
        // The gifts list is taken after the check, so a first draw may show an empty grid until
        // the chained loads call refresh.
        gifts = manager.getGiftsMeta(false).getGifts();
        ArrayList<String> labels = new ArrayList<>();
        for (Gift gift : gifts) {
            // Each label is formatted from the string resource with the gift's name, its price and
            // the count held for its ident.
            labels.add(activity.getString(R.string.gift_popup_item, gift.getName(), gift.getPrice(), inPackage.getCount(gift.getIdent())));
        }
        gridView.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, labels));
    }

    /** Shows the counts as they are now (gifts come in while the window is closed). */
    @Override
    public void showAtLocation(View parent, int gravity, int x, int y) {
        // Redraws before showing, so counts changed while the window was closed are current.
        drawView();
        super.showAtLocation(parent, gravity, x, y);
    }

    public void refresh() {
        drawView();
    }

    public void destroy() {
        dismiss();
    }

    /** Records the gift on the server, then sends it into the chat as a gift message (its ident). */
    private void sendGift(Gift gift) {
        // The local uid is read on the calling thread before the task starts and is captured by
        // the anonymous task.
        String me = MyApplication.getInstance().getAppContainer().getLocalUserInfo().getUser_uid();
        new LoadingDialogTask(activity, true) {
            @Override
            protected Object doInBackground(Object... params) {
                return HttpRestHelper.submitGift(me, toUid, gift.getIdent());
            }

            @Override
            protected void onPostExecute(Object result) {
                // A null reply shows a failure toast and keeps the popup open; no message is sent.
                if (result == null) {
                    WidgetUtils.showToast(activity, activity.getString(R.string.general_faild), WidgetUtils.ToastType.WARN);
                    return;
                }
                // The message text is the gift ident with a newly generated fingerprint, and its
                // type is then changed from text to gift-send.
                Message message = MessageExt.createChatMsgEntity_OUTGO_TEXT(gift.getIdent(), Protocal.genFingerPrint());
                message.setMsgType(MsgType.TYPE_GIFT_SEND);
                ContactPayloadParser.sendMessage(activity, toUid, message, null);
                // The popup closes only after the gift has been recorded and the message sent.
                dismiss();
            }
        }.execute();
    }

    private void openHistory(Gift gift) {
        // Opens the history of this gift for the local user, passing the uid and the gift ident.
        activity.startActivity(ActivityIntents.giftsHistoryIntent(activity,
                MyApplication.getInstance().getAppContainer().getLocalUserInfo().getUser_uid(), gift.getIdent()));
    }
}
