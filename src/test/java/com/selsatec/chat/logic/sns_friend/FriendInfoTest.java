/*
 * Covers the screens for an existing friend: the profile with its remark editor and delete menu,
 * and the chat-info screen with its per-chat switches. Setup makes Bob and Ada friends on the host
 * before Ada logs in, then waits until the app's FriendCache knows Bob. That order matters because
 * the profile is built from Bob's cached extended record. Effects are checked in the visible
 * views, in a broadcast and the Friends tab, and in the cache or on the host. Activities are built
 * directly with the intents from ActivityIntents, so no navigation is needed to reach them.
 */
package com.selsatec.chat.logic.sns_friend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;
import android.widget.TextView;
import com.selsatec.android.widget.ActivityRoot;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.cache.FriendCache;
import com.selsatec.chat.logic.main.MainActivity;
import com.selsatec.chat.logic.search.SearchActivity;
import com.selsatec.chat.logic.sns_group.GroupMemberActivity;
import com.selsatec.chat.network.http.HttpRestHelper;
import com.selsatec.chat.utils.ActivityIntents;
import com.selsatec.chat.utils.BroadcastUtils;
import com.selsatec.chat.utils.PreferenceStore;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import support.FriendSteps;
import support.Host;

@RunWith(RobolectricTestRunner.class)
public class FriendInfoTest {

    private String ada;
    private String bob;
    /**
     * This is the screen returned by logging in, and it is used as the Context for intents,
     * broadcast registration and preference reads.
     */
    private Activity main;

    @Before
    public void setUp() throws Exception {
        Host.start();
        ada = Host.register("ada@example.com", "Ada", "secret1");
        bob = Host.register("bob@example.com", "Bob", "secret1");
        Host.befriend(bob, ada);
        main = FriendSteps.logIn("ada@example.com");
        // bobsProfile reads getFriendExtend(bob) from the cache, so this wait must finish before
        // any test opens the profile.
        Host.waitUntil("Bob in the cache", () -> cache().isFriend(bob));
    }

    /**
     * The cache is fetched from the application container on every call, so each assertion sees
     * its state at that moment.
     */
    private static FriendCache cache() {
        return MyApplication.getInstance().getAppContainer().getFriendCache();
    }

    private Activity bobsProfile() {
        return Robolectric.buildActivity(FriendInfoActivity.class,
                ActivityIntents.friendInfoIntent(main, cache().getFriendExtend(bob))).setup().get();
    }

    @Test
    public void aRemarkIsSavedAndShown() {
        // The anonymous receiver can only capture an effectively final local, so a one-element
        // array carries the broadcast value back to the test.
        String[] told = new String[1];
        BroadcastUtils.registerFriendRemarkReceiver(main, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Each broadcast overwrites the slot, so the wait below sees the latest remark.
                told[0] = intent.getStringExtra("friend_nickname_with_remark");
            }
        });
        // The main screen is built and moved to page 1 before editing, so its Friends list exists
        // when the remark is checked there later.
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        ((ViewPager) home.get().findViewById(R.id.contentViewPager)).setCurrentItem(1);
        Activity profile = bobsProfile();
        // Bob has no avatar set, so the image view must still hold a default drawable.
        assertNotNull("the default avatar", ((ImageView) profile.findViewById(R.id.sns_friend_info_form_friendAdavarImageView)).getDrawable());
        profile.findViewById(R.id.sns_friend_list_form_item_setRemarkBtn).performClick();
        // The remark button starts the editor for a result. Its intent is used both to build the
        // editor and to deliver the result back.
        Intent toEdit = shadowOf(profile).getNextStartedActivityForResult().intent;
        Activity edit = Robolectric.buildActivity(FriendRemarkEditActivity.class, toEdit).setup().get();
        ((EditText) edit.findViewById(R.id.friend_remark_edit_remarkEdit)).setText(" Bobby ");
        ((EditText) edit.findViewById(R.id.friend_remark_edit_mobileEdit)).setText("5551234");
        edit.findViewById(R.id.friend_remark_edit_saveBtn).performClick();
        // Saving is asynchronous, so the test waits for the editor to finish and for the remark
        // broadcast.
        Host.waitUntil("the editor to close", edit::isFinishing);
        Host.waitUntil("the remark broadcast", () -> "Bobby".equals(told[0]));

        // Robolectric does not pass the editor's result to the profile by itself, so the test
        // delivers the result code the editor set, with no data.
        shadowOf(profile).receiveResult(toEdit, shadowOf(edit).getResultCode(), null);
        assertEquals("Bobby", ((TextView) profile.findViewById(R.id.sns_friend_info_form_nickNameView)).getText().toString());
        // Saving a mobile number makes the mobile row visible.
        assertEquals(View.VISIBLE, profile.findViewById(R.id.sns_friend_list_form_item_mobileNumLayout).getVisibility());
        // The pause and resume cycle is what the test uses to bring the Friends tab up to date,
        // where Bob's row is at adapter position 3.
        home.pause().resume();
        RecyclerView friends = home.get().findViewById(R.id.main_friends_listView);
        Host.waitUntil("the remark in the Friends tab", () -> friends.findViewHolderForAdapterPosition(3) != null && "Bobby".equals(
                ((TextView) friends.findViewHolderForAdapterPosition(3).itemView.findViewById(R.id.contact_item_nameView)).getText().toString()));
        // A synchronous refresh from the host shows the remark was stored by the server, not only
        // kept in memory.
        assertTrue(cache().refreshFriendsSync(main));
        assertEquals("Bobby", cache().getUserByUid(bob).getNickNameWithRemark());
    }

    @Test
    public void deletingAFriendGoesBackToTheMainScreen() {
        Activity profile = bobsProfile();
        ((ActivityRoot) profile).getTitleBar().getChildAt(2).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.sns_friend_info_popmenu_dialog_btn_delete).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Deleting ends by starting an activity whose action is the package name plus ".main". The
        // test waits until that activity is queued before consuming it.
        Host.waitUntil("the main screen", () -> shadowOf(profile).peekNextStartedActivity() != null);
        assertEquals(main.getPackageName() + ".main", shadowOf(profile).getNextStartedActivity().getAction());
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Bob"));
        assertFalse(cache().isFriend(bob));
        // The friendship is gone on both sides: locally from the cache, and on the host from Bob's
        // friend list.
        assertFalse(HttpRestHelper.queryFriendList(bob).getReturnValue().toString().contains(ada));
    }

    @Test
    public void chatInfoKeepsItsSettings() {
        Activity info = Robolectric.buildActivity(ChatInfoActivity.class, ActivityIntents.chatInfoIntent(main, bob, "Bob")).setup().get();
        assertNotNull("the default avatar", ((ImageView) info.findViewById(R.id.sns_chat_info_activity_adavarImageView)).getDrawable());
        // The mute button turns off the tone preference keyed by Bob's uid. It is the same
        // preference call that groups use.
        info.findViewById(R.id.sns_chat_info_activity_msgNoPromtBtn).performClick();
        assertFalse(PreferenceStore.isGroupMessageToneEnabled(main, bob));
        info.findViewById(R.id.sns_chat_info_activity_topBtn).performClick();
        assertTrue(MyApplication.getInstance().getAppContainer().getChatMessageStore().isChatTop(4, bob));

        info.findViewById(R.id.sns_chat_info_activity_clearMsgHistoryBtn).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Clearing history needs the dialog confirmed first, and completion shows up only as a
        // toast.
        Host.waitUntil("the cleared toast", () -> ShadowToast.getLatestToast() != null);

        info.findViewById(R.id.sns_chat_info_activity_searhMsgHistoryBtn).performClick();
        assertEquals(SearchActivity.class.getName(), shadowOf(info).getNextStartedActivity().getComponent().getClassName());
        info.findViewById(R.id.sns_chat_info_activity_createGroupImageView).performClick();
        assertEquals(GroupMemberActivity.class.getName(),
                shadowOf(info).getNextStartedActivityForResult().intent.getComponent().getClassName());

        // With no intent extras the screen has nothing to show, so it finishes at once and leaves
        // an alert dialog.
        Activity broken = Robolectric.buildActivity(ChatInfoActivity.class).setup().get();
        assertTrue(broken.isFinishing());
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
