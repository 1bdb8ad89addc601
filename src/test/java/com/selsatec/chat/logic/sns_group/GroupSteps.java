/*
 * Static steps shared by the group tests. threeUsers must run first, usually in @Before, because
 * it fills the uid fields ada, bob and cid that every other step and test reads. Server-side setup
 * calls HttpRestHelper directly. UI steps drive activities under Robolectric: open consumes the
 * next activity the app started and builds it, pick and clickRow click list rows, and dialog,
 * press and save act on the latest AlertDialog after the main looper has been idled. Waits are
 * conditions polled through Host.waitUntil.
 */
package com.selsatec.chat.logic.sns_group;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import com.evaserver.chat.http.logic.dto.GroupMemberEntity;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.dto.GroupEntityExtend;
import com.selsatec.chat.logic.chat_group.GroupChattingActivity;
import com.selsatec.chat.network.http.HttpRestHelper;
import com.selsatec.chat.utils.ActivityIntents;
import core.AppContainer;
import java.util.ArrayList;
import monitor.NetworkMonitor;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import support.Host;

/** Steps of three users around groups: Ada uses the app, Bob and Cid are her friends (and ImPeers). */
public final class GroupSteps {

    /**
     * Uid returned by Host.register; null until threeUsers runs.
     */
    public static String ada;
    public static String bob;
    public static String cid;

    private GroupSteps() {
    }

    public static void threeUsers() throws Exception {
        Host.start();
        // getInstance returns one shared object whose contents would otherwise carry over between
        // tests, so it is emptied before each setup.
        app.chat.MuteManager.getInstance().clear();
        ada = Host.register("ada@example.com", "Ada", "secret1");
        bob = Host.register("bob@example.com", "Bob", "secret1");
        cid = Host.register("cid@example.com", "Cid", "secret1");
        // The first argument of submitAddFriendRequest sends the request and the second receives
        // it, and submitProcessFriendRequest's first argument answers. So each friend asks Ada and
        // Ada accepts.
        for (String friend : new String[] {bob, cid}) {
            HttpRestHelper.submitAddFriendRequest(friend, ada);
            HttpRestHelper.submitProcessFriendRequest(ada, friend, true);
        }
    }

    public static AppContainer container() {
        return MyApplication.getInstance().getAppContainer();
    }

    /**
     * groups is the number of groups Ada's cache must hold before this returns. Screens opened
     * earlier could otherwise show stale or empty data.
     */
    public static FragmentActivity logIn(int groups) {
        FragmentActivity main = (FragmentActivity) Host.logIn("ada@example.com", "secret1");
        // The IM connection has to be up before tests expect packets from the ImPeer connections.
        Host.waitUntil("the IM login", () -> NetworkMonitor.getInstance().isConnected());
        // Waits until the friend cache contains Cid, the last friend added by threeUsers.
        Host.waitUntil("the friends", () -> container().getFriendCache().isFriend(cid));
        Host.waitUntil("the groups", () -> container().getGroupCache().groupCount() == groups);
        return main;
    }

    /**
     * The owner is given by uid and nickname, the members by uid alone. The server's JSON reply is
     * parsed only for the new g_id.
     */
    public static String groupBy(String owner, String ownerNick, String... members) {
        ArrayList<GroupMemberEntity> list = new ArrayList<>();
        for (String uid : members) {
            GroupMemberEntity m = new GroupMemberEntity();
            m.setUser_uid(uid);
            list.add(m);
        }
        // getReturnValue is cast straight to String, so a failed creation shows up here as an
        // exception rather than a null id.
        String json = (String) HttpRestHelper.submitCreateGroup(owner, ownerNick, list).getReturnValue();
        return HttpRestHelper.parseGroupEntityExtend(json).getG_id();
    }

    public static GroupEntityExtend group(String gid) {
        return container().getGroupCache().findGroup(gid);
    }

    public static GroupsFragment groupsTab(FragmentActivity main) {
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (f instanceof GroupsFragment)
                return (GroupsFragment) f;
        // Reached only when no fragment of the activity is a GroupsFragment.
        throw new AssertionError("no groups tab");
    }

    public static void idle() {
        // Runs the main-looper tasks that are pending, so posted UI work such as toasts, dialogs
        // and adapter updates has happened before a check.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static <T extends Activity> T open(Class<T> expected) {
        // getNextStartedActivity removes the intent it returns, so each started screen can be
        // opened only once. The next call sees the following one.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        // The activity is built with the app's own intent, so its extras reach it. setup runs
        // create, start and resume.
        return Robolectric.buildActivity(expected, next).setup().get();
    }

    public static void pick(Activity members, String... names) {
        ListView list = members.findViewById(R.id.groupchat_groupmember_list_listView);
        // Every row whose nickname equals any of the names is clicked once; names that match no
        // row are skipped without error.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            for (String n : names)
                if (n.equals(((GroupMemberEntity) list.getAdapter().getItem(i)).getNickname()))
                    list.getAdapter().getView(i, null, list).findViewById(R.id.groupchat_groupmember_list_item_contentLL).performClick();
    }

    public static void clickRow(RecyclerView list, int textId, String name, int clickId) {
        idle();
        // A RecyclerView creates no children until it is measured and laid out. A 480 by 2000
        // pixel box is used, and only rows that fit in it can be found.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (name.equals(((TextView) row.findViewById(textId)).getText().toString())) {
                (clickId == 0 ? row : row.findViewById(clickId)).performClick();
                return;
            }
        }
        throw new AssertionError("no row " + name);
    }

    public static JsonObject body(JsonObject packet) {
        // A packet's data field holds JSON as a string. For example, {"data":"{\"g_id\":\"7\"}"}
        // yields the object {"g_id":"7"}.
        return JsonParser.parseString(packet.get("data").getAsString()).getAsJsonObject();
    }

    public static String toast() {
        // Toasts are posted to the main looper, so it is idled before the latest one is read.
        idle();
        return ShadowToast.getTextOfLatestToast();
    }

    public static GroupInfoActivity openInfo(String gid) {
        GroupChattingActivity chat = Robolectric.buildActivity(GroupChattingActivity.class,
                ActivityIntents.groupChattingIntent(RuntimeEnvironment.getApplication(), gid, "g")).setup().get();
        chat.findViewById(R.id.widget_title_right_viewGroupInfoBtn).performClick();
        // peekNextStartedActivity waits without consuming the intent, so open can still take it
        // next.
        Host.waitUntil("the group info screen", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        return open(GroupInfoActivity.class);
    }

    public static AlertDialog dialog() {
        idle();
        // Returns null when no dialog has been shown.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    public static void press() {
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles after the click so the dialog's positive action and whatever it posts have run
        // before the caller checks.
        idle();
    }

    public static void save(int editId, String text) {
        ((EditText) dialog().findViewById(editId)).setText(text);
        press();
    }

    public static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
