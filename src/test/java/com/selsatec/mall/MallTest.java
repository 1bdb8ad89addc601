/*
 * Drives the mall the way a user would: the device list and header, a device's detail screen,
 * buying through the payment screen, and paying through the PayPal SDK's PaymentActivity. Helpers
 * chain the screens. openMall tracks each mall so tearDown can destroy it, and next builds
 * whichever activity was started last. confirm answers the payment request with a proof, and
 * queued counts the orders still kept locally. Each test checks the result on the server's order
 * or score and in the local order store, which holds paid orders until the server accepts them.
 */
package com.selsatec.mall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import com.alibaba.fastjson.JSON;
import com.evaserver.mall.shop.dto.SO;
import com.google.gson.JsonObject;
import com.paypal.android.sdk.payments.PaymentActivity;
import com.paypal.android.sdk.payments.PaymentConfirmation;
import com.selsatec.chat.R;
import com.selsatec.mall.logic.shop.GoodDetailActivity;
import com.selsatec.mall.logic.shop.IndicationDotList;
import helper.ActivityIntents;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import store.OrderStore;
import stubserver.StubServer;
import support.Host;

@RunWith(RobolectricTestRunner.class)
public class MallTest {

    /**
     * A proof of payment in the form the SDK returns for an adaptive payment: completed status, a
     * timestamp and a pay key. The server is expected to store that timestamp as pay_time, written
     * with a space instead of the T and without the Z.
     */
    private static final String PAID_AT_PAYPAL = "{\"proof_of_payment\":{\"adaptive_payment\":{\"payment_exec_status\":"
            + "\"completed\",\"timestamp\":\"2026-12-15T06:00:00Z\",\"pay_key\":\"AP-7\"}}}";

    private StubServer server;
    private Application app;
    /**
     * Every mall opened through openMall, kept so that tearDown can destroy it.
     */
    private final List<ActivityController<MainActivity>> malls = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = Host.start();
        app = RuntimeEnvironment.getApplication();
    }

    /** Closes the mall screens, which stops their resend timers. */
    @After
    public void tearDown() {
        malls.forEach(ActivityController::destroy);
    }

    /**
     * The intent is null when a test opens the mall directly, and is a started intent when next()
     * follows one to MainActivity.
     */
    private MainActivity openMall(Intent intent) {
        ActivityController<MainActivity> mall = Robolectric.buildActivity(MainActivity.class, intent).setup();
        malls.add(mall);
        return mall.get();
    }

    /** The activity started last, created as Android would. */
    private Activity next() {
        // Polls the application-wide queue of started activities, so a screen started from any
        // activity counts. A MainActivity goes through openMall so that it is destroyed after the
        // test.
        Host.waitUntil("the next screen", () -> shadowOf(app).peekNextStartedActivity() != null);
        Intent intent = shadowOf(app).getNextStartedActivity();
        return Host.classOf(intent) == MainActivity.class ? openMall(intent)
                : Robolectric.buildActivity(Host.classOf(intent), intent).setup().get();
    }

    private ListView deviceList(Activity mall) {
        ListView list = mall.findViewById(R.id.common_mall_main_layout_entrance_device_devicesGridView);
        // The adapter fills in the background from the server's answer. The wait ends once the
        // three devices the server offers are listed.
        Host.waitUntil("the devices", () -> list.getAdapter().getCount() == 3);
        return list;
    }

    private GoodDetailActivity openDetail(int position) {
        ListView list = deviceList(openMall(null));
        // Passes the position as the item id too, the same values a user's tap on that row gives.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        return (GoodDetailActivity) next();
    }

    /** Buy on the detail screen, then the payment screen's PayPal button: returns the payment screen. */
    private CommonPaymentActivity buy(GoodDetailActivity detail) {
        detail.findViewById(R.id.common_mall_good_detail_buyBtn).performClick();
        CommonPaymentActivity pay = (CommonPaymentActivity) next();
        // The PayPal button starts the SDK's PaymentActivity for a result, which confirm or the
        // cancel test then answers.
        pay.findViewById(R.id.common_payment_paypal_sdk).performClick();
        return pay;
    }

    private void confirm(CommonPaymentActivity pay, String proof) {
        // Takes the request the payment screen started and answers it with RESULT_OK and a
        // confirmation built from the proof JSON, as the SDK does after the user pays. It then
        // waits until the payment screen finishes, which happens once the server has answered.
        Intent paypal = shadowOf(pay).getNextStartedActivityForResult().intent;
        shadowOf(pay).receiveResult(paypal, Activity.RESULT_OK,
                new Intent().putExtra(PaymentActivity.EXTRA_RESULT_CONFIRMATION, new PaymentConfirmation(proof)));
        Host.waitUntil("the server's answer", pay::isFinishing);
    }

    /**
     * Opens the app's order store, counts its rows and closes it again, so each call sees whatever
     * the app has written or deleted since the last one.
     */
    private int queued() {
        OrderStore store = new OrderStore(app);
        store.open();
        int n = store.query().getCount();
        store.close();
        return n;
    }

    @Test
    public void theMallFromTheMeTabShowsDevicesPicturesAndADetail() {
        Host.register("ada@example.com", "Ada", "secret1");
        Activity main = Host.logIn("ada@example.com", "secret1");
        main.findViewById(R.id.main_more_settings_mallBtn).performClick();
        Activity mall = next();
        ListView list = deviceList(mall);
        // Row 1 is the second device, expected to be named W2 and priced 79.00.
        android.view.View row = list.getAdapter().getView(1, null, list);
        assertEquals("W2", ((TextView) row.findViewById(R.id.common_mall_main_layout_entrance_gridview_item_textView)).getText());
        assertEquals("79.00", ((TextView) row.findViewById(R.id.common_mall_shop_layout_shopcar_good_item_goodPriceView)).getText());
        assertEquals(3, ((IndicationDotList) mall.findViewById(R.id.common_mall_main_layout_entrance_header_index_indication)).getChildCount());
        Gallery header = mall.findViewById(R.id.common_mall_main_layout_entrance_header_picsGalery);
        // Polled because the header pictures download in the background. The wait ends once the
        // first picture's bitmap is 480 pixels wide.
        Host.waitUntil("a header picture from the server", () -> {
            ImageView pic = header.getAdapter().getView(0, null, header).findViewById(R.id.common_mall_main_layout_entrance_pic_item_imageView);
            return ((BitmapDrawable) pic.getDrawable()).getBitmap().getWidth() == 480;
        });

        list.performItemClick(row, 1, 1);
        Activity detail = next();
        assertEquals("W2", detail.getTitle().toString());
        assertEquals("USD 79.00", ((TextView) detail.findViewById(R.id.common_mall_good_detail_priceView)).getText().toString());
    }

    @Test
    public void aPaymentCancelledAtPayPalLeavesTheOrderUnpaid() {
        CommonPaymentActivity pay = buy(openDetail(0));
        Intent paypal = shadowOf(pay).getNextStartedActivityForResult().intent;
        // Builds the SDK activity without any user input and hands its result code and intent
        // back. This is the user leaving the payment screen without paying.
        Activity stand_in = Robolectric.buildActivity(PaymentActivity.class, paypal).setup().get();
        shadowOf(pay).receiveResult(paypal, shadowOf(stand_in).getResultCode(), shadowOf(stand_in).getResultIntent());
        // A cancelled payment leaves the payment screen open, queues nothing locally and keeps the
        // server's order at status "0".
        assertFalse(pay.isFinishing());
        assertEquals(0, queued());
        assertEquals("0", server.mall.order("SO1").get("order_status").getAsString());
    }

    @Test
    public void aConfirmedDeviceOrderIsStoredSentAndClearedOnceTheServerAccepts() {
        GoodDetailActivity detail = openDetail(0);
        CommonPaymentActivity pay = buy(detail);
        confirm(pay, PAID_AT_PAYPAL);
        // Once the server accepts the order, the payer returns RESULT_OK, the order turns to
        // status "1" with the proof's time as pay_time, and the local queue is empty again.
        assertEquals(Activity.RESULT_OK, shadowOf(pay).getResultCode());
        JsonObject order = server.mall.order("SO1");
        assertEquals("1", order.get("order_status").getAsString());
        assertEquals("2026-12-15 06:00:00", order.get("pay_time").getAsString());
        assertEquals(0, queued());
        // Delivering RESULT_OK to the detail screen's pending request is what makes it show the
        // order-paid toast.
        shadowOf(detail).receiveResult(shadowOf(detail).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        assertEquals(app.getString(R.string.common_mall_order_paid), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anOrderTheServerRefusesStaysQueuedAndThePayerGetsCancelled() {
        // The order is issued on the server and the payment screen is built straight from an
        // intent, skipping the mall and detail screens. The total is changed locally to 0.01
        // before paying, and the test expects the server to refuse that payment.
        JsonObject issued = server.mall.createOrder("T1");
        SO order = JSON.parseObject(issued.toString(), SO.class);
        order.setOrder_total("0.01");
        Intent intent = ActivityIntents.createPaymentIntent(app, order, null, CommonPaymentActivity.payTypeDevice);
        CommonPaymentActivity pay = Robolectric.buildActivity(CommonPaymentActivity.class, intent).setup().get();
        pay.findViewById(R.id.common_payment_paypal_sdk).performClick();
        confirm(pay, PAID_AT_PAYPAL);
        // After a refusal the payer gets RESULT_CANCELED. The paid order stays in the local store
        // (count 1) so it can be sent again, and the server still shows status "0".
        assertEquals(Activity.RESULT_CANCELED, shadowOf(pay).getResultCode());
        assertEquals(1, queued());
        assertEquals("0", server.mall.order("SO1").get("order_status").getAsString());
    }

    @Test
    public void anUnsentOrderIsSentAgainWhenTheMallOpens() {
        // Recreates an order that was paid but never delivered: status "1" and a pay key are set
        // locally. It is stored as pretty-printed JSON, with SO's canonical class name as its
        // type.
        SO order = JSON.parseObject(server.mall.createOrder("P3").toString(), SO.class);
        order.setOrder_status("1");
        order.setPay_key("AP-9");
        OrderStore store = new OrderStore(app);
        store.open();
        store.insert(JSON.toJSONString(order, true), SO.class.getCanonicalName());
        store.close();
        // Opening the mall is enough to send queued orders again. The wait ends when the store is
        // empty, and the server then shows the order as paid.
        openMall(null);
        Host.waitUntil("the order resent", () -> queued() == 0);
        assertEquals("1", server.mall.order("SO1").get("order_status").getAsString());
    }

    @Test
    public void aPointsRechargeFromTheMallCreditsTheUser() {
        String uid = Host.register("bob@example.com", "Bob", "secret1");
        Host.logIn("bob@example.com", "secret1");
        // Drops the screens started by the login, so that next() returns the payment screen the
        // recharge button starts.
        shadowOf(app).clearNextStartedActivities();
        Activity mall = openMall(null);
        mall.findViewById(R.id.common_mall_main_rechargeBtn).performClick();
        CommonPaymentActivity pay = (CommonPaymentActivity) next();
        pay.findViewById(R.id.common_payment_paypal_sdk).performClick();
        // A rest_api proof with state "approved" and a payment id, the second proof form besides
        // the adaptive payment.
        confirm(pay, "{\"proof_of_payment\":{\"rest_api\":{\"state\":\"approved\",\"payment_id\":\"PAY-3\"}}}");
        Host.waitUntil("the recharge answer", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(app.getString(R.string.common_mall_recharge_score_pay_success), ShadowToast.getTextOfLatestToast());
        // The recharge is expected to credit Bob with 100 points on the server and to leave
        // nothing in the order store.
        assertEquals(100, server.mall.score(uid));
        assertEquals(0, queued());
    }
}
