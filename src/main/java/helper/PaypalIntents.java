/*
 * Builds the Intents that start the PayPal SDK's service and its payment screen, both carrying one
 * shared configuration.
 */
package helper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.paypal.android.sdk.payments.PayPalConfiguration;
import com.paypal.android.sdk.payments.PayPalPayment;
import com.paypal.android.sdk.payments.PayPalService;
import com.paypal.android.sdk.payments.PaymentActivity;

import java.math.BigDecimal;

public abstract class PaypalIntents {
	/**
	 * In the no-network environment the SDK runs without contacting PayPal's servers; the service
	 * and the payment screen get this same instance.
	 */
	private static final PayPalConfiguration CONFIG = new PayPalConfiguration()
			.environment(PayPalConfiguration.ENVIRONMENT_NO_NETWORK);

	public static Intent createServiceIntent(Context context) {
		Intent intent = new Intent(context, PayPalService.class);
		intent.putExtra(PayPalService.EXTRA_PAYPAL_CONFIGURATION, CONFIG);
		return intent;
	}

	public static Intent createPaymentIntent(Activity activity, String amount, String currency, String itemName) {
		// amount must be a decimal string such as "9.99"; null or non-numeric text throws before
		// the intent is built. The payment intent is a sale, so payment is taken immediately.
		PayPalPayment payment = new PayPalPayment(new BigDecimal(amount), currency, itemName,
				PayPalPayment.PAYMENT_INTENT_SALE);
		Intent intent = new Intent(activity, PaymentActivity.class);
		intent.putExtra(PayPalService.EXTRA_PAYPAL_CONFIGURATION, CONFIG);
		intent.putExtra(PaymentActivity.EXTRA_PAYMENT, payment);
		return intent;
	}
}
