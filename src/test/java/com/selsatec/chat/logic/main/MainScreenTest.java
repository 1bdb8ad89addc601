/*
 * Exercises the main screen after login. The bottom navigation and the view pager stay in step and
 * set the title bar, and tab badges show pending friend requests and unread messages. A lost
 * startup state sends the app back to the splash screen, and the title bar's scan button turns a
 * decoded QR code into a user's profile. A real QR image is generated and decoded with ZXing, so
 * the scan path gets the exact text the app itself encodes.
 */
package com.selsatec.chat.logic.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.viewpager.widget.ViewPager;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.king.zxing.CameraScan;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.cache.ChatMessageStore;
import com.selsatec.chat.logic.qrcode.QRCodeGenerateActivity;
import com.selsatec.chat.logic.sns_friend.FriendInfoActivity;
import com.selsatec.chat.network.http.HttpRestHelper;
import com.selsatec.chat.utils.ActivityIntents;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import support.FriendSteps;
import support.Host;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    private String ada;
    private String bob;

    @Before
    public void setUp() throws Exception {
        Host.start();
        ada = Host.register("ada@example.com", "Ada", "secret1");
        bob = Host.register("bob@example.com", "Bob", "secret1");
    }

    private static String title(Activity main) {
        return ((MainActivity) main).getTitleBar().getTitleView().getText().toString();
    }

    /** The text of the visible badge on the nav item, or null. */
    private static String badge(Activity main, int item) {
        // The navigation view's first child holds one view per menu item. The badge is taken to be
        // the item's last child, so it counts only if that child is a visible TextView.
        ViewGroup menu = (ViewGroup) ((BottomNavigationView) main.findViewById(R.id.bottomNavigationView)).getChildAt(0);
        ViewGroup itemView = (ViewGroup) menu.getChildAt(item);
        View last = itemView.getChildAt(itemView.getChildCount() - 1);
        return last instanceof TextView && last.getVisibility() == View.VISIBLE ? ((TextView) last).getText().toString() : null;
    }

    @Test
    public void tabsSwitchByTapAndSwipeWithTheirTitlesAndBadges() {
        Activity main = FriendSteps.logIn("ada@example.com");
        ViewPager pager = main.findViewById(R.id.contentViewPager);
        BottomNavigationView nav = main.findViewById(R.id.bottomNavigationView);
        ViewGroup menu = (ViewGroup) nav.getChildAt(0);

        // A tap on a tab moves the pager, and a pager move selects the matching tab, so both
        // directions are checked along with the title each one sets.
        menu.getChildAt(1).performClick();
        assertEquals(1, pager.getCurrentItem());
        assertEquals(main.getString(R.string.portal_activity_partner), title(main));
        pager.setCurrentItem(2);
        assertEquals(R.id.main_bottom_nav_groups, nav.getSelectedItemId());
        assertEquals(main.getString(R.string.portal_activity_group), title(main));
        menu.getChildAt(3).performClick();
        assertEquals(main.getString(R.string.portal_activity_more), title(main));

        // A friend request sent to ada over HTTP must raise the friends tab's badge to 1 without
        // reloading the screen.
        assertTrue(HttpRestHelper.submitAddFriendRequest(bob, ada).isSuccess());
        Host.waitUntil("the friends badge", () -> "1".equals(badge(main, 1)));
        menu.getChildAt(0).performClick();
        ChatMessageStore store = MyApplication.getInstance().getAppContainer().getChatMessageStore();
        // Waits until the unread count is positive and the messages badge shows the same number.
        // The title must then append it in parentheses, so a count of 1 gives the news title
        // followed by (1).
        Host.waitUntil("the messages badge", () -> store.getUnreadCount() > 0
                && String.valueOf(store.getUnreadCount()).equals(badge(main, 0)));
        assertEquals(main.getString(R.string.portal_activity_news) + " (" + store.getUnreadCount() + ")", title(main));
    }

    @Test
    public void aCrashRestartGoesBackToTheSplash() {
        FriendSteps.logIn("ada@example.com");
        // With a startup state of -1, a freshly built main screen must finish at once and hand
        // over to the splash screen.
        MyApplication.startupState = -1;
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(main.isFinishing());
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void aScannedUserCodeOpensThatUser() throws Exception {
        Activity main = FriendSteps.logIn("ada@example.com");
        // The scheme is read from the app's own add-user QR intent, so the generated code uses the
        // same scheme the scan handling expects.
        String scheme = (String) ActivityIntents.readQrCodeArgs(ActivityIntents.addUserQrIntent(main)).get(0);
        QRCodeGenerateActivity code = Robolectric.buildActivity(QRCodeGenerateActivity.class,
                ActivityIntents.qrCodeGenerateIntent(main, scheme, bob)).setup().get();
        Bitmap image = ((BitmapDrawable) ((ImageView) code.findViewById(R.id.qrcode_generate_imageView)).getDrawable()).getBitmap();
        // Copies the bitmap's ARGB pixels row by row, with the stride equal to the width, into the
        // luminance source that ZXing binarizes and decodes back to text.
        int[] pixels = new int[image.getWidth() * image.getHeight()];
        image.getPixels(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(image.getWidth(), image.getHeight(), pixels)))).getText();

        ((MainActivity) main).getTitleBar().getRightGeneralButton().performClick();
        Intent scan = shadowOf(main).getNextStartedActivity();
        // The decoded text is fed back as the scanner's result, so only the app's handling of that
        // result is under test, not the camera.
        shadowOf(main).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra(CameraScan.SCAN_RESULT, text));
        Activity profile = FriendSteps.started(main);
        assertTrue(profile.toString(), profile instanceof FriendInfoActivity);
        assertEquals(bob, ((TextView) profile.findViewById(R.id.sns_friend_info_form_uidView)).getText().toString());

        // A result the app cannot parse opens nothing and shows a toast quoting the scanned text.
        shadowOf(main).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra(CameraScan.SCAN_RESULT, "hello"));
        assertEquals(main.getString(R.string.qrcode_scan_unknown, "hello"), ShadowToast.getTextOfLatestToast());
    }
}
