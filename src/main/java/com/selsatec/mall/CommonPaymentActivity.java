/*
 * Lets the user pay for either a shop order (SO) or a score recharge (TokenRechangeHistory) handed
 * over in the launching intent, through the PayPal Android SDK or a web express-checkout form.
 * onPreInit unpacks the extras, onInitData builds the screen and starts the PayPal service, and
 * onPostInit wires one button per payment route. Results come back through onActivityResult and
 * are routed by request code. A confirmed SDK payment is first written to OrderStore and then
 * posted to the server by a ServerRequestTask; the activity then sets its own result and finishes
 * so the caller learns the outcome.
 */
package com.selsatec.mall;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.selsatec.android.widget.DataLoadableActivity;
import com.selsatec.chat.R;
import com.evaserver.framework.dto.DataFromClient;
import com.evaserver.framework.dto.DataFromServer;
import com.evaserver.mall.score.dto.TokenRechangeHistory;
import com.evaserver.mall.shop.dto.SO;
import com.paypal.android.sdk.payments.PaymentConfirmation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import util.StringUtils;
import helper.ActivityIntents;
import helper.PaypalIntents;
import helper.ViewUtils;
import store.OrderStore;

public class CommonPaymentActivity extends DataLoadableActivity {
	/**
	 * Pay-type markers travel in the payment extras and are compared with payType to decide
	 * whether order or rechargeHistory is the thing being paid.
	 */
	public static String payTypeDevice = "__device__";
	public static String payTypeIntegral = "__integral__";

	private Button paypalSdkButton = null;
	private Button expressCheckoutButton = null;
	/**
	 * Static but rebuilt before every use; each open is paired with a close in the same block.
	 */
	private static OrderStore orderStore;
	private SO order = null;
	private TokenRechangeHistory rechargeHistory = null;
	private String payType;

	@Override
	protected void onPreInit() {
		// Extras list positions: 0 is the order, 1 the recharge, 2 the pay type; either of the
		// first two may be null, and only the one matching payType is read later.
		ArrayList list = (ArrayList) ActivityIntents.parsePaymentExtras(getIntent());
		order = list.get(0) == null ? null : (SO) list.get(0);
		rechargeHistory = list
				.get(1) == null ? null : (TokenRechangeHistory) list.get(1);
		payType = (String) list.get(2);
	}

	@Override
	protected void onInitData(Bundle savedInstanceState) {
		titleBarId = R.id.common_payment_titleBar;
		setContentView(R.layout.common_payment_view);
		setTitle("Payment");
		paypalSdkButton = (Button) findViewById(R.id.common_payment_paypal_sdk);
		expressCheckoutButton = (Button) findViewById(
				R.id.common_payment_express_checkout);
		// The PayPal service has to be running before the SDK payment intent from the
		// paypalSdkButton is launched.
		startService(PaypalIntents.createServiceIntent(this));
	}

	@Override
	protected void onPostInit() {
		paypalSdkButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String itemName = null;
				String payCost = null;
				// payType must be non-null here; any value other than the two markers makes the
				// click do nothing.
				if (payType.equals(payTypeDevice)) {
					itemName = "Order num: " + order.getOrder_id();
					payCost = order.getOrder_total();
				} else if (payType.equals(payTypeIntegral)) {
					// For a recharge the item name is token, underscore, user id, so token "100"
					// and user "u1" give "100_u1".
					itemName = rechargeHistory.getHistory_token() + "_"
							+ SessionContext.get(CommonPaymentActivity.this)
							.getSession()
							.getUserId();
					payCost = rechargeHistory.getHistory_amount();
				} else {
					return;
				}

				// The amount string is passed through unchanged in USD; the outcome comes back
				// under request code 999.
				Intent intent = PaypalIntents.createPaymentIntent(CommonPaymentActivity.this, payCost, "USD",
						itemName);
				startActivityForResult(intent, 999);
			}
		});

		expressCheckoutButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String body = null;
				String url = null;
				// Form fields collected here are turned into the POST body by
				// ViewUtils.toPostData; seller account and both URLs come from the session config.
				Map data = new HashMap();
				if (payType.equals(payTypeDevice)) {
					// With a null order the map stays empty, yet the URL is still read and the
					// empty body still sent.
					if (order != null) {
						data.put("cmd", "_xclick");
						data.put("business",
								(String) SessionContext.get(CommonPaymentActivity.this)
								.getSession()
								.getConfig()
								.get("__seller_acount__"));
						data.put("item_name", "Acme - Shop");
						data.put("item_number", order.getOrder_id());
						data.put("amount", order.getOrder_total());
						data.put("currency_code", "USD");
						data.put("custom", payType);
						// Orders use their sign as the invoice, while recharges get a fresh random
						// 20-character string each attempt.
						data.put("invoice", order.getSign());
						data.put("return",
								(String) SessionContext.get(CommonPaymentActivity.this)
								.getSession()
								.getConfig()
								.get("__express_check_out_return_url__"));
					}

					url = (String) SessionContext.get(CommonPaymentActivity.this)
							.getSession().getConfig()
							.get("__express_check_out_url__");
					body = ViewUtils.toPostData(data);

					System.out.println("!!!!!!!!!!>>>>>>>url=" + url);
					System.out.println("!!!!!!!!!!>>>>>>>data=" + body);
				} else if (payType.equals(payTypeIntegral)) {
					if (rechargeHistory != null) {
						data.put("cmd", "_xclick");
						data.put("business",
								(String) SessionContext.get(CommonPaymentActivity.this)
								.getSession()
								.getConfig()
								.get("__seller_acount__"));
						data.put("item_name", "Acme - Shop");
						// The recharge item number joins user uid and token with an underscore.
						data.put("item_number",
								rechargeHistory.getUser_uid() + "_"
										+ rechargeHistory.getHistory_token());
						data.put("amount", rechargeHistory.getHistory_amount());
						data.put("currency_code", "USD");
						data.put("custom", payType);
						data.put("invoice", StringUtils.randomString(20));
						data.put("return",
								(String) SessionContext.get(CommonPaymentActivity.this)
								.getSession()
								.getConfig()
								.get("__express_check_out_return_url__"));
					}

					url = (String) SessionContext.get(CommonPaymentActivity.this)
							.getSession().getConfig()
							.get("__express_check_out_url__");
					body = ViewUtils.toPostData(data);

					System.out.println("!!!!!!!!!!>>>>>>>url=" + url);
					System.out.println("!!!!!!!!!!>>>>>>>data=" + body);
				} else {
					return;
				}

				// The outcome of the checkout form comes back under request code 998.
				Intent intent = ActivityIntents.createExpressCheckoutIntent(CommonPaymentActivity.this, url, body);
				startActivityForResult(intent, 998);
			}
		});
	}

	@Override
	protected DataFromServer queryData(String... params) {
		return null;
	}

	@Override
	protected void refreshToView(Object data) {
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any request code other than 998 or 999 is ignored after the superclass handles it.
		super.onActivityResult(requestCode, resultCode, data);
		// 998: express checkout, 999: PayPal SDK payment
		switch (requestCode) {
		case 998:
			handleExpressCheckoutResult(resultCode, data);
			break;
		case 999:
			handlePaypalResult(resultCode, data);
			break;
		default:
		}
	}

	private void handleExpressCheckoutResult(int resultCode, Intent data) {
		// Only Activity.RESULT_OK (-1) is forwarded to the caller and closes the screen; any other
		// code leaves it open for another try.
		if (resultCode == -1) {
			setResult(-1);
			finish();
		}
	}

	/**
	 * Reads proof_of_payment from the SDK confirmation and accepts it if either the
	 * adaptive_payment block reports "completed" or, failing that, the rest_api block reports
	 * "approved"; the accepted pay key and time are then stored on the paid object.
	 */
	private void handlePaypalResult(int resultCode, Intent data) {
		String payTime = "";
		String payKey = "";
		boolean valid = false;
		if (resultCode == -1) {
			PaymentConfirmation confirm = (PaymentConfirmation) data.getParcelableExtra(
					"com.paypal.android.sdk.paymentConfirmation");
			if (confirm != null) {
				try {
					Log.i("payment", confirm.toJSONObject().toString(4));
					System.out.println(confirm.toJSONObject().toString(4));

					JSONObject json = confirm.toJSONObject().getJSONObject(
							"proof_of_payment");
					JSONObject adaptive_payment = json
							.has("adaptive_payment") ? json
							.getJSONObject("adaptive_payment") : null;

					JSONObject rest_api = json
							.has("rest_api") ? json
							.getJSONObject("rest_api") : null;

					// Only the adaptive-payment route supplies a pay time; on the rest_api route
					// payTime stays the empty string.
					if ((adaptive_payment != null) && adaptive_payment
							.getString("payment_exec_status")
							.equalsIgnoreCase("completed")) {
						// Drops a trailing Z or zone offset and replaces the T, so
						// "yyyy-MM-ddTHH:mm:ss+hh:mm" becomes "yyyy-MM-dd HH:mm:ss".
						payTime = adaptive_payment
								.getString("timestamp")
								.replaceFirst("(Z|[+-]\\d\\d:?\\d\\d)$", "")
								.replace("T", " ");
						payKey = adaptive_payment.getString("pay_key");
						valid = true;
					}
					// Checked only when the adaptive block did not already validate, so its
					// payment_id never overwrites an adaptive pay_key.
					if ((!valid) && (rest_api != null) && rest_api
							.getString("state")
							.equalsIgnoreCase("approved")) {
						payKey = rest_api.getString("payment_id");
						valid = true;
					}

					if (valid) {
						if (payType.equals(payTypeDevice)) {
							order.setPay_time(payTime);
							order.setPay_key(payKey);
							// Status and pay fields are set before serialising so the stored copy
							// and the server copy match.
							order.setOrder_status("1");

							String request = JSON.toJSONString(order, true);

							// The record is stored before sending; the MainFragment timer resends
							// rows from this store, so a failed send here is retried later.
							orderStore = new OrderStore(getApplication());
							orderStore.open();
							String id = "" + orderStore.insert(
									request,
									com.evaserver.mall.shop.dto.SO.class.getCanonicalName());
							orderStore.close();

							// The activity stays open until the server answers, then reports -1 on
							// success or 0 on failure and finishes either way.
							new ServerRequestTask(this) {
								@Override
								protected DataFromClient buildRequest(String request, String className) {
									// The serialised order is parsed back into an SO for the
									// request; the className argument is not used.
									DataFromClient req = DataFromClient.n()
											.setProcessorId(8002)
											.setJobDispatchId(1)
											.setActionId(1)
											.setNewData(JSON.parseObject(request, com.evaserver.mall.shop.dto.SO.class));
									return req;
								}

								@Override
								protected void onResult(DataFromServer result, String req) {
									if ((result != null) && (result.isSuccess())) {
										orderStore = new OrderStore(CommonPaymentActivity.this.getApplication());
										orderStore.open();
										orderStore.save(req);
										orderStore.close();
										CommonPaymentActivity.this.setResult(-1);
									} else {
										CommonPaymentActivity.this.setResult(0);
									}
									CommonPaymentActivity.this.finish();
								}
							}.execute(new String[] { id, request });
						} else if (payType.equals(payTypeIntegral)) {
							// A recharge keeps the pay time in its appender field.
							rechargeHistory.setAppender(payTime);
							rechargeHistory.setPay_key(payKey);

							String request = JSON.toJSONString(rechargeHistory, true);

							orderStore = new OrderStore(getApplication());
							orderStore.open();
							String id = "" + orderStore.insert(
									request,
									TokenRechangeHistory.class.getCanonicalName());
							orderStore.close();

							new ServerRequestTask(this) {
								@Override
								protected DataFromClient buildRequest(String request, String className) {
									DataFromClient req = DataFromClient.n()
											.setProcessorId(8001)
											.setJobDispatchId(1)
											.setActionId(0)
											.setNewData(JSON.parseObject(request, TokenRechangeHistory.class));
									return req;
								}

								@Override
								protected void onResult(DataFromServer result, String req) {
									int infoResId;
									if ((result != null) && (result.isSuccess())) {
										orderStore = new OrderStore(CommonPaymentActivity.this.getApplication());
										orderStore.open();
										orderStore.save(req);
										orderStore.close();
										infoResId = R.string.common_mall_recharge_score_pay_success;
									} else {
										infoResId = R.string.common_mall_recharge_score_pay_failure;
									}
									// Duration 1 is Toast.LENGTH_LONG; since the activity has
									// already finished, the toast appears over whatever screen
									// follows.
									Toast.makeText(CommonPaymentActivity.this,
											infoResId,
											1).show();
								}
							}.execute(new String[] { id, request });
							// Unlike the order path, the recharge path returns OK and closes at
							// once without waiting for the server reply.
							setResult(-1);
							finish();
						}
					}
				} catch (JSONException e) {
					// A missing key (for example no pay_key) lands here, so nothing is stored or
					// sent and the activity stays open.
					Log.e("payment", "JSON数据转换发生故障: ", e);
				}
			}
		} else if (resultCode == 0) {
			// A cancelled payment (code 0) is only logged and leaves the screen open.
			Log.i("payment", "用户已取消付款");
		} else if (resultCode == 2) {
			Log.i("payment", "一个无效的支付被提交。请见文档。");
		}
	}
}
