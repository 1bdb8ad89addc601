/*
 * Drives the guide pages of HelpActivity under Robolectric and checks where the button on the last
 * page leads. toLastPage builds the screen from ActivityIntents.helpIntent with a mode and a
 * review flag, checks the pager and its row of indicator dots, and moves to the last page. The two
 * tests then press the start button. The reviewed guide only finishes, while the first-run guide
 * opens LoginActivity and clears the first-run flag in shared preferences.
 */
package com.selsatec.chat.logic.more;

import static com.selsatec.chat.logic.more.MeSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.view.ViewGroup;
import android.widget.ImageView;
import androidx.viewpager.widget.ViewPager;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.main.LoginActivity;
import com.selsatec.chat.utils.ActivityIntents;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HelpActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Expects four pages with one dot each, so page index 3 is the last. Idling after the page
     * change lets the page-change callback repaint dot 0 as unselected and dot 3 as selected
     * before the screen is returned.
     */
    private HelpActivity toLastPage(int mode, boolean review) {
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class, ActivityIntents.helpIntent(app, mode, review)).setup().get();
        ViewPager pager = help.findViewById(R.id.viewpager);
        ViewGroup dots = help.findViewById(R.id.ll);
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals(4, dots.getChildCount());
        assertEquals(R.drawable.chatting_morefunc_pager_medium_indicator_selected_icon, dot(dots, 0));
        pager.setCurrentItem(3);
        idle();
        assertEquals(R.drawable.chatting_morefunc_pager_medium_indicator_unselected_icon, dot(dots, 0));
        assertEquals(R.drawable.chatting_morefunc_pager_medium_indicator_selected_icon, dot(dots, 3));
        return help;
    }

    /**
     * A dot is identified by the drawable resource its image was inflated from, read through the
     * Robolectric shadow, because the drawable objects themselves cannot be compared.
     */
    private static int dot(ViewGroup dots, int i) {
        return shadowOf(((ImageView) dots.getChildAt(i)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void theGuideReviewedFromTheAppJustClosesOnItsLastPage() {
        HelpActivity help = toLastPage(0, true);
        click(help, R.id.iv_start_weibo);
        assertTrue(help.isFinishing());
        // getBoolean falls back to true, so a true result means the flag was either left unset or
        // still holds true.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(app.getSharedPreferences("first_pref", Context.MODE_PRIVATE).getBoolean("isFirstIn", true));
    }

    @Test
    public void theFirstRunGuideEndsAtTheLoginFormAndMarksTheFirstRunDone() {
        HelpActivity help = toLastPage(1, false);
        click(help, R.id.iv_start_weibo);
        assertTrue(help.isFinishing());
        assertEquals(LoginActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // Reading false with a default of true shows that the flag was actually written as false.
        assertFalse(app.getSharedPreferences("first_pref", Context.MODE_PRIVATE).getBoolean("isFirstIn", true));
    }
}
