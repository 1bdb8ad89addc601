/*
 * An AsyncObserver that shows a success toast naming the gift that was received.
 */
package messaging;

import android.app.Activity;

import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.chat_friend.gift.GiftManager;
import com.selsatec.chat.logic.chat_friend.gift.model.Gift;

import java.util.Observable;

import app.util.AsyncObserver;

/**
 * Told of a gift received in a chat ({giftId, the gift package}): tells the user which gift came.
 */
public class ChatEventObserver extends AsyncObserver {

	private final Activity activity;

	public ChatEventObserver(Activity activity) {
		this.activity = activity;
	}

	@Override
	protected void onObservableChanged(Observable observable, Object data) {
		// data must be an Object[] whose first element is the gift id as a String; any other shape
		// throws ClassCastException.
		String giftId = (String) ((Object[]) data)[0];
		// Looks the id up in GiftManager's gift metadata; when no gift matches, the toast shows
		// the id itself.
		Gift gift = GiftManager.getInstance().getGiftsMeta(false).getGift(giftId);
		WidgetUtils.showToast(activity, activity.getString(R.string.chat_gift_received
				, gift == null ? giftId : gift.getName()), WidgetUtils.ToastType.OK);
	}
}
