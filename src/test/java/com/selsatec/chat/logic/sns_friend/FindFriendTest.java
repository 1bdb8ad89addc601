/*
 * Drives the find-friend form through each search outcome. A registered mail or uid opens that
 * user's screen, an unknown mail offers an invite, bad input is flagged on the edit box, and an
 * empty search lists other users. Every test starts the host, registers two users and logs in as
 * Ada, then moves between screens with FriendSteps, reading either the activity that was started
 * or the latest alert dialog. Answers that arrive asynchronously are awaited with Host.waitUntil
 * rather than asserted at once.
 */
package com.selsatec.chat.logic.sns_friend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.selsatec.android.widget.ActivityRoot;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.more.UserActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import support.FriendSteps;
import support.Host;

@RunWith(RobolectricTestRunner.class)
public class FindFriendTest {

    /**
     * Host.register returns these values, and bob is compared with the profile's uid view, so they
     * are the uids the app displays.
     */
    private String ada;
    private String bob;

    @Before
    public void setUp() throws Exception {
        Host.start();
        ada = Host.register("ada@example.com", "Ada", "secret1");
        bob = Host.register("bob@example.com", "Bob", "secret1");
        // Ada is always the searcher, which is why searching her own uid ends on UserActivity
        // instead of a friend profile.
        FriendSteps.logIn("ada@example.com");
    }

    /**
     * The lookup answers asynchronously, so this waits for a dialog to exist first.
     * ShadowAlertDialog keeps only the latest dialog, so the message must be read before another
     * dialog opens.
     */
    private static String dialogMessage() {
        Host.waitUntil("a dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void findByMailOpensTheProfile() {
        // The mail is typed in upper case and Bob's profile still opens, so the lookup ignores the
        // case of the mail.
        Activity profile = FriendSteps.started(FriendSteps.find("BOB@example.com"));
        assertTrue(profile instanceof FriendInfoActivity);
        assertEquals(bob, ((TextView) profile.findViewById(R.id.sns_friend_info_form_uidView)).getText().toString());
        // The label is the add-friend text because Bob is not yet Ada's friend in this setup.
        assertEquals(profile.getString(R.string.sns_friend_info_form_info_add_friend),
                ((TextView) profile.findViewById(R.id.sns_friend_info_form_addFriendBtn)).getText().toString());
    }

    @Test
    public void anUnknownMailOffersAnInvite() {
        Activity form = FriendSteps.find("nobody@example.com");
        assertEquals(form.getString(R.string.sns_find_firend_form_mail_not_exist_tip), dialogMessage());
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Activity invite = FriendSteps.started(form);
        assertTrue(invite instanceof InviteFriendActivity);
        // The invite form arrives prefilled with the mail that found nobody.
        assertEquals("nobody@example.com", ((EditText) invite.findViewById(R.id.invite_friend_mailEdit)).getText().toString());
        invite.findViewById(R.id.invite_friend_sendBtn).performClick();
        // Sending hands off to the system chooser instead of starting a screen of the app.
        assertEquals("android.intent.action.CHOOSER", shadowOf(invite).getNextStartedActivity().getAction());
    }

    @Test
    public void theFormChecksWhatIsTyped() {
        // Input made only of spaces counts as empty and is rejected with the empty-text error.
        Activity form = FriendSteps.find("   ");
        EditText box = form.findViewById(R.id.sns_add_friend_form_strict_uidEdit);
        assertEquals(form.getString(R.string.sns_find_firend_form_check_text_empty), String.valueOf(box.getError()));
        // "bob" is neither a number nor a mail, so it gets the mail-format error and nothing is
        // started.
        box.setText("bob");
        form.findViewById(R.id.sns_add_friend_form_search_btn).performClick();
        assertEquals(form.getString(R.string.sns_find_firend_form_check_mail_format), String.valueOf(box.getError()));
        assertNull(shadowOf(form).getNextStartedActivity());

        // A numeric entry is looked up as a uid, and this one is answered with the unknown-uid tip
        // in a dialog.
        FriendSteps.find("999999");
        assertEquals(form.getString(R.string.sns_find_firend_form_uid_not_exist_tip), dialogMessage());

        assertTrue(FriendSteps.started(FriendSteps.find(ada)) instanceof UserActivity);
    }

    @Test
    public void randomSearchListsOthersAndOpensOne() {
        // Clicking search on a fresh form with nothing typed opens the random results list instead
        // of flagging the box.
        FindFriendFormActivity form = Robolectric.buildActivity(FindFriendFormActivity.class).setup().get();
        form.findViewById(R.id.sns_add_friend_form_search_btn).performClick();
        Activity results = FriendSteps.started(form);
        RecyclerView list = results.findViewById(R.id.sns_friend_list_form_listView);
        // The list holds exactly one row here, Bob, because Ada is the only other registered user
        // and is the one searching.
        Host.waitUntil("the result row", () -> list.getAdapter().getItemCount() == 1 && list.findViewHolderForAdapterPosition(0) != null);

        // Cyd is registered only after the first search, so the refresh through the title-bar
        // button and its confirm dialog has to query again to show two rows.
        Host.register("cyd@example.com", "Cyd", "secret1");
        ((ActivityRoot) results).getTitleBar().getRightGeneralButton().performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.waitUntil("two results", () -> list.getAdapter().getItemCount() == 2);

        // Changing the adapter rebinds the rows, so the test waits for row 0 again before clicking
        // it.
        Host.waitUntil("the rows", () -> list.findViewHolderForAdapterPosition(0) != null);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertTrue(FriendSteps.started(results) instanceof FriendInfoActivity);
    }
}
