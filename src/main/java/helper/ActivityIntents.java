/*
 * Builds and reads the Intents of the mall's payment, PayPal web checkout and device detail
 * screens, passing values under fixed extra keys that writer and reader must share.
 */
package helper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.evaserver.mall.score.dto.TokenRechangeHistory;
import com.evaserver.mall.shop.dto.Device;
import com.evaserver.mall.shop.dto.SO;
import com.selsatec.mall.CommonPaymentActivity;
import com.selsatec.mall.logic.shop.GoodDetailActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Intents of the mall screens; the payment screen reads [SO, TokenRechangeHistory, payType].
 */
public abstract class ActivityIntents {
	public static List parsePaymentExtras(Intent i) {
		// The list order is fixed: order, recharge record, pay type; an absent extra leaves null
		// at its index.
		ArrayList al = new ArrayList();
		al.add(i.getSerializableExtra("__order__"));
		al.add(i.getSerializableExtra("__recharge_history__"));
		al.add(i.getStringExtra("__pay_type__"));
		return al;
	}

	public static Intent createPaymentIntent(Context from, SO order, TokenRechangeHistory recharge, String payType) {
		Intent i = new Intent(from, CommonPaymentActivity.class);
		i.putExtra("__order__", order);
		i.putExtra("__recharge_history__", recharge);
		i.putExtra("__pay_type__", payType);
		return i;
	}

	public static Intent createExpressCheckoutIntent(Activity from, String url, String postBody) {
		// Reuses the chat module's common web intent, titled PayPal, and adds the body to post to
		// the URL.
		Intent i = com.selsatec.chat.utils.ActivityIntents.commonWebIntent(from, url, "PayPal", false);
		i.putExtra("__post_data__", postBody);
		return i;
	}

	public static Intent createDeviceDetailIntent(Activity from, Device device) {
		Intent i = new Intent(from, GoodDetailActivity.class);
		i.putExtra("__device__", device);
		return i;
	}

	public static Device readDeviceDetailArgs(Intent i) {
		// Null when no device extra is present; a value of another type throws ClassCastException.
		return (Device) i.getSerializableExtra("__device__");
	}
}
