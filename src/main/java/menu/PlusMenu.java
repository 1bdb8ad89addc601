/*
 * Gives ActionPanel the item list for a friend chat's plus menu. buildActions lists ten entries
 * with local ids 1 to 10. Each id is passed through getActionId, so a subclass can remap it.
 * Subclasses still implement onItemClick, which receives those mapped ids.
 */
package menu;

import android.app.Activity;
import android.widget.FrameLayout;

import com.selsatec.android.widget.ActionGrid;
import com.selsatec.chat.R;

import java.util.ArrayList;

import panel.ActionPanel;

/**
 * The "+" menu of a friend chat: photo, image, voice call, video call, gift, file, short video,
 * location and the friend and group cards.
 */
public abstract class PlusMenu extends ActionPanel {

    public PlusMenu(Activity activity, FrameLayout extendLayout) {
        super(activity, extendLayout);
    }

    @Override
    protected ArrayList buildActions() {
        // Order here is the grid order; at ActionPanel's four columns the ten items fill rows of
        // 4, 4 and 2.
        ArrayList actions = new ArrayList();
        actions.add(item(1, R.string.more_action_id_photo, R.drawable.chat_plus_func_photo_selector));
        actions.add(item(2, R.string.more_action_id_image, R.drawable.chat_plus_func_image_selector));
        actions.add(item(3, R.string.more_action_id_voice_call, R.drawable.chat_plus_func_voicecall_selector));
        actions.add(item(4, R.string.more_action_id_video_call, R.drawable.chat_plus_func_videocall_selector));
        actions.add(item(5, R.string.more_action_id_gift, R.drawable.chat_plus_func_gift_selector));
        actions.add(item(6, R.string.more_action_id_file, R.drawable.chat_plus_func_file_selector));
        actions.add(item(7, R.string.more_action_id_shortvideo, R.drawable.chat_plus_func_shortvideo_selector));
        actions.add(item(8, R.string.more_action_id_location, R.drawable.chat_plus_func_location_selector));
        actions.add(item(9, R.string.more_action_id_contact_friend, R.drawable.chat_plus_func_contact_selector));
        actions.add(item(10, R.string.more_action_id_contact_group, R.drawable.chat_plus_func_contact2_selector));
        return actions;
    }

    private ActionGrid.ActionItem item(int id, int titleRes, int iconRes) {
        // The id that onItemClick later gets is getActionId's mapping of the local id. The base
        // class returns it unchanged, so 1 stays the photo entry unless a subclass overrides it.
        return new ActionGrid.ActionItem(getActionId(activity, id), activity.getString(titleRes), activity.getResources().getDrawable(iconRes));
    }
}
