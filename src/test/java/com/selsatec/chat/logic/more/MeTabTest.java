/*
 * Exercises the me tab after a fresh login: the user summary, the message-tone switch, the
 * standalone MyActivity that hosts the same tab, the two web pages of the about screen, and the
 * language list in settings. setUp starts the test host and logs in once per test. It keeps both
 * the fragment and its host activity, so each test can click on the activity's views.
 */
package com.selsatec.chat.logic.more;

import static com.selsatec.chat.logic.more.MeSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ListView;
import app.login.LoginHelper;
import com.selsatec.android.widget.CommonWebActivity2;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.utils.PreferenceStore;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import support.Host;

@RunWith(RobolectricTestRunner.class)
public class MeTabTest {

    private MyFragment me;
    private Activity main;

    @Before
    public void setUp() throws Exception {
        Host.start();
        me = logInToMe("ada@example.com", "Ada", "secret1");
        main = me.getActivity();
    }

    @Test
    public void meTabShowsTheUserAndSwitchesTheMessageTone() {
        // The expected chat ID comes from the app's local user record, which login filled with the
        // uid assigned on registration.
        String uid = MyApplication.getInstance().getAppContainer().getLocalUserInfo().getUser_uid();
        assertEquals("Ada", text(main, R.id.main_more_settings_currentUserInfoView));
        assertEquals("Chat ID: " + uid, text(main, R.id.main_more_settings_kchatIdView));
        assertEquals(LoginHelper.getVersionName() + "(" + LoginHelper.getVersionCode() + ")",
                text(main, R.id.main_more_settings_currentVersionInfoView));
        CheckBox tone = main.findViewById(R.id.sms_block_info_switch);
        // The tone switch starts checked after a fresh login. Each click on its row flips the
        // switch, the stored preference and the toast text.
        assertTrue(tone.isChecked());

        click(main, R.id.main_more_settings_recordLoginNameBtn);
        assertFalse(tone.isChecked());
        assertFalse(PreferenceStore.isAppMessageToneEnabled(main));
        assertEquals(main.getString(R.string.main_more_msg_tone_closed_hint), ShadowToast.getTextOfLatestToast());
        click(main, R.id.main_more_settings_recordLoginNameBtn);
        assertTrue(PreferenceStore.isAppMessageToneEnabled(main));
        assertEquals(main.getString(R.string.main_more_msg_tone_opend_hint), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theStandaloneMeScreenShowsTheSameTab() {
        // MyActivity runs in the same logged-in process, so it shows the same nickname without a
        // new login. Idling lets its content load before the text is read.
        MyActivity my = Robolectric.buildActivity(MyActivity.class).setup().get();
        idle();
        assertEquals("Ada", text(my, R.id.main_more_settings_currentUserInfoView));
        assertEquals(my.getString(R.string.portal_activity_more), String.valueOf(my.getTitleBar().getTitleView().getText()));
    }

    @Test
    public void aboutOpensTheTermsAndThePrivacyPages() {
        click(main, R.id.main_more_settings_aboutBtn);
        AboutActivity about = open(AboutActivity.class);
        // Both buttons are checked the same way. Each must start a CommonWebActivity2 titled with
        // the button's own string, and its WebView must load the page with JavaScript turned off.
        for (int button : new int[] {R.id.main_about_terms_conditions, R.id.main_about_privacy_policy}) {
            click(about, button);
            CommonWebActivity2 web = open(CommonWebActivity2.class);
            assertEquals(about.getString(button == R.id.main_about_terms_conditions ? R.string.main_about_terms_conditions
                    : R.string.main_about_privacy_policy), String.valueOf(web.getTitleBar().getTitleView().getText()));
            WebView page = web.findViewById(R.id.common_web_webView);
            assertEquals("https://app.example/clause/agreement_hk.html", shadowOf(page).getLastLoadedUrl());
            assertFalse(page.getSettings().getJavaScriptEnabled());
        }
    }

    @Test
    public void settingsListTheLanguages() {
        click(main, R.id.main_more_settings_settingBtn);
        SettingActivity settings = open(SettingActivity.class);
        click(settings, R.id.main_more_settings_languageBtn);
        SettingLanguageActivity languages = open(SettingLanguageActivity.class);
        ListView list = languages.findViewById(R.id.main_setting_languageLv);
        // Four languages are listed, with English last at index 3. Clicking that row answers with
        // a fixed toast text.
        assertEquals(4, list.getAdapter().getCount());
        assertEquals("English", list.getAdapter().getItem(3));
        shadowOf(list).performItemClick(3);
        assertEquals("你点击了3", ShadowToast.getTextOfLatestToast());
    }
}
