/*
 * Tests the profile screen of the logged-in user against the test host's server: editing nickname,
 * gender, status and caption, changing the password, replacing the avatar, and cancelling the
 * account. Every test starts from a freshly registered user whose profile is opened through the me
 * tab. Edits go through dialogs driven by MeSteps. Results are checked on screen and also by
 * logging in again with HttpRestHelper, whose login reply carries the stored user record. Answers
 * that depend on the server are awaited through their toasts.
 */
package com.selsatec.chat.logic.more;

import static com.selsatec.chat.logic.more.MeSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.TransitionDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import app.login.LoginHelper;
import avatar.AvatarEditor;
import com.evaserver.chat.http.logic.dto.UserEntity;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.main.LoginActivity;
import com.selsatec.chat.network.http.HttpRestHelper;
import java.awt.image.BufferedImage;
import java.net.URL;
import javax.imageio.ImageIO;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import support.Host;

@RunWith(RobolectricTestRunner.class)
public class UserActivityTest {

    private MyFragment me;
    private UserActivity profile;

    @Before
    public void setUp() throws Exception {
        Host.start();
        me = logInToMe("ada@example.com", "Ada", "secret1");
        profile = openProfile(me);
    }

    /**
     * Opens the edit dialog behind button, fills field and confirms. It returns the toast the app
     * answers with, so success and validation messages can be compared.
     */
    private String edit(int button, int field, String value) {
        click(profile, button);
        type(field, value);
        return pressForToast(DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void profileChangesAreSavedOnTheServerAndShownAgain() {
        String saved = profile.getString(R.string.user_info_update_success);
        assertEquals(saved, edit(R.id.user_info_nick_nameBtn, R.id.user_info_update_user_nicknameView, "Ada L"));
        assertEquals("Ada L", text(profile, R.id.user_info_name_text));
        click(profile, R.id.user_info_sexBtn);
        // The gender dialog has no text field, so the female option is clicked directly before
        // confirming.
        dialog().findViewById(R.id.user_info_update_gender_female).performClick();
        assertEquals(saved, pressForToast(DialogInterface.BUTTON_POSITIVE));
        assertEquals(saved, edit(R.id.user_info_what_s_up_btn, R.id.user_info_update_whatsupView, "Out sailing"));
        assertEquals(saved, edit(R.id.user_info_other_captionBtn, R.id.user_info_update_othercaptionView, "Likes maps"));

        // A fresh login returns the stored user as a string, which is parsed here. This checks the
        // server copy independently of the app's local record.
        UserEntity onServer = HttpRestHelper.parseUserEntityExtend((String) HttpRestHelper.login(
                LoginHelper.buildLoginInfo(profile, "ada@example.com", "secret1")).getReturnValue());
        assertEquals("Ada L", onServer.getNickname());
        assertFalse(onServer.isMan());
        assertEquals("Out sailing", onServer.getWhatsUp());
        assertEquals("Likes maps", onServer.getUserDesc());

        // A newly opened profile screen must show all four edits too, not only the screen where
        // they were made.
        UserActivity again = openProfile(me);
        assertEquals("Ada L", text(again, R.id.user_info_name_text));
        assertEquals(again.getString(R.string.user_info_sex_female), text(again, R.id.user_info_sex_text));
        assertEquals("Out sailing", text(again, R.id.user_info_update_whatsup_text));
        assertEquals("Likes maps", text(again, R.id.user_info_update_othercaption_text));
    }

    @Test
    public void anEmptyNicknameIsRefused() {
        // An empty nickname gets the validation toast, and the name on screen stays as registered.
        assertEquals(profile.getString(R.string.user_info_update_nick_name_validate),
                edit(R.id.user_info_nick_nameBtn, R.id.user_info_update_user_nicknameView, ""));
        assertEquals("Ada", text(profile, R.id.user_info_name_text));
    }

    @Test
    public void passwordChangeChecksEachInputThenTheOldPasswordOnTheServer() {
        click(profile, R.id.user_info_update_psw_btn);
        // Each row holds the old, new and repeated password, the field expected to carry the
        // error, and the error text. Each row is valid in every respect except one rule, so it
        // fails on that rule only. For example, the five-character "abc12" is refused for its
        // length, and a new password equal to the old one gets its own error.
        Object[][] cases = {
                {"", "abcdef", "abcdef", R.id.user_info_update_user_psw_old_psw, R.string.user_info_update_user_psw_invalid_hint1},
                {"secret1", "", "abcdef", R.id.user_info_update_user_psw_new_psw, R.string.user_info_update_user_psw_invalid_hint2},
                {"secret1", "abcdef", "", R.id.user_info_update_user_psw_repeat_new_psw, R.string.user_info_update_user_psw_invalid_hint3},
                {"secret1", "abcdef", "abcdeg", R.id.user_info_update_user_psw_repeat_new_psw, R.string.user_info_update_user_psw_new_psw_not_equal},
                {"secret1", "abc12", "abc12", R.id.user_info_update_user_psw_new_psw, R.string.user_info_update_user_psw_length},
                {"secret1", "secret1", "secret1", R.id.user_info_update_user_psw_new_psw, R.string.user_info_update_user_psw_old_equal_new},
        };
        for (Object[] c : cases) {
            typePasswords((String) c[0], (String) c[1], (String) c[2]);
            press(DialogInterface.BUTTON_POSITIVE);
            // A failed check keeps the dialog open and marks the field with an error, so the same
            // dialog takes the next row.
            assertTrue(dialog().isShowing());
            assertEquals(profile.getString((Integer) c[4]), String.valueOf(((EditText) dialog().findViewById((Integer) c[3])).getError()));
        }
        // These inputs pass every local check, so only the server can refuse the wrong old
        // password, and it answers with a toast.
        typePasswords("wrong1", "abcdef", "abcdef");
        assertEquals(profile.getString(R.string.user_info_update_user_psw_old_psw_false), pressForToast(DialogInterface.BUTTON_POSITIVE));

        // The password dialog is opened again before the successful change.
        click(profile, R.id.user_info_update_psw_btn);
        typePasswords("secret1", "abcdef", "abcdef");
        assertEquals(profile.getString(R.string.user_info_update_success), pressForToast(DialogInterface.BUTTON_POSITIVE));
        assertFalse(dialog().isShowing());
        // After the change, the old password no longer logs in and the new one does.
        assertFalse(HttpRestHelper.login(LoginHelper.buildLoginInfo(profile, "ada@example.com", "secret1")).isSuccess());
        assertTrue(HttpRestHelper.login(LoginHelper.buildLoginInfo(profile, "ada@example.com", "abcdef")).isSuccess());
    }

    private static void typePasswords(String old, String fresh, String repeat) {
        type(R.id.user_info_update_user_psw_old_psw, old);
        type(R.id.user_info_update_user_psw_new_psw, fresh);
        type(R.id.user_info_update_user_psw_repeat_new_psw, repeat);
    }

    @Test
    public void aNewAvatarIsPickedCroppedUploadedAndShown() throws Exception {
        click(profile, R.id.main_more_settings_avatarView);
        // The positive button of the avatar dialog starts a content picker for a result.
        press(DialogInterface.BUTTON_POSITIVE);
        Intent pick = shadowOf(profile).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // The 800 by 600 picture is handed back to the profile as the picker's successful result.
        shadowOf(profile).receiveResult(pick, Activity.RESULT_OK, picked(800, 600));
        UserEntity user = MyApplication.getInstance().getAppContainer().getLocalUserInfo();
        // The upload completes asynchronously. The test therefore waits until the local user
        // record gets an avatar file name, and then until the image view holds a
        // TransitionDrawable from the new picture being shown.
        Host.waitUntil("the upload", () -> user.getUserAvatarFileName() != null);
        ImageView shown = profile.findViewById(R.id.main_more_settings_avatarView);
        Host.waitUntil("the new avatar shown", () -> shown.getDrawable() instanceof TransitionDrawable);

        // The server holds a 480 by 480 avatar for the 800 by 600 input, so the picture was
        // cropped square and scaled before upload. The server's user record names the same file as
        // the local one.
        BufferedImage served = ImageIO.read(new URL(AvatarEditor.getAvatarUrl(user.getUser_uid())));
        assertEquals(480, served.getWidth());
        assertEquals(480, served.getHeight());
        assertEquals(user.getUserAvatarFileName(), HttpRestHelper.parseUserEntityExtend((String) HttpRestHelper.login(
                LoginHelper.buildLoginInfo(profile, "ada@example.com", "secret1")).getReturnValue()).getUserAvatarFileName());

        // With the profile closed, tapping the avatar on the me tab opens a dialog whose positive
        // button is hidden.
        profile.finish();
        me.getView().findViewById(R.id.main_more_settings_avatarView).performClick();
        idle();
        assertEquals(View.GONE, dialog().getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
    }

    @Test
    public void anAvatarTheServerRefusesIsNotTaken() throws Exception {
        click(profile, R.id.main_more_settings_avatarView);
        press(DialogInterface.BUTTON_POSITIVE);
        // The account is cancelled on the server before the picture is handed back, so the upload
        // that follows is refused.
        HttpRestHelper.submitCancelAccount(MyApplication.getInstance().getAppContainer().getLocalUserInfo().getUser_uid());
        int before = ShadowToast.shownToastCount();
        shadowOf(profile).receiveResult(shadowOf(profile).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                picked(100, 100));
        Host.waitUntil("a toast", () -> ShadowToast.shownToastCount() > before);
        assertEquals(profile.getString(R.string.user_info_avatar_upload_failure), ShadowToast.getTextOfLatestToast());
        // After the refusal, the local record still has no avatar file name.
        assertNull(MyApplication.getInstance().getAppContainer().getLocalUserInfo().getUserAvatarFileName());
    }

    @Test
    public void cancellingTheAccountLogsOutToTheLoginForm() {
        click(profile, R.id.user_info_cancel_account_btn);
        press(DialogInterface.BUTTON_POSITIVE);
        // peekNextStartedActivity leaves the intent queued, so polling does not lose it. The wait
        // ends once the login form is the next screen started.
        Host.waitUntil("the login form", () -> {
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
            return next != null && LoginActivity.class.getName().equals(next.getComponent().getClassName());
        });
        // The cancelled account can no longer log in with its password.
        assertFalse(HttpRestHelper.login(LoginHelper.buildLoginInfo(profile, "ada@example.com", "secret1")).isSuccess());
    }
}
