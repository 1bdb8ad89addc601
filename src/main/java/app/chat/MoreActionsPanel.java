/*
 * Builds the item list for a chat's extra-actions grid. buildActions returns the items in display
 * order, and concrete subclasses decide through supportsMention whether the mention entry is
 * added.
 */
package app.chat;

import android.app.Activity;
import android.widget.FrameLayout;

import com.selsatec.android.widget.ActionGrid;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;

import java.util.ArrayList;

import panel.ActionPanel;

/**
 * 更多功能面板
 */
public abstract class MoreActionsPanel extends ActionPanel {

	/**
	 * Passes both arguments unchanged to ActionPanel.
	 */
	public MoreActionsPanel(Activity context, FrameLayout extendLayout) {
		super(context, extendLayout);
	}

	/**
	 * Each item pairs an id from getActionId with a label read from the application's resources
	 * and an icon read from the activity's resources. The list holds 7 items, or 8 when the
	 * mention entry is added.
	 */
	@Override
	protected ArrayList buildActions() {
		// Items are added in the order listed. The ids passed to getActionId are 1 to 4 and then 6
		// to 9, with 5 skipped, so existing ids must not be renumbered when items are inserted.
		ArrayList actions = new ArrayList();
		// 图片
		actions.add(new ActionGrid.ActionItem(getActionId(activity, 1),
				MyApplication.getInstance().getResources().getString(R.string.more_action_id_image),
				activity.getResources().getDrawable(R.drawable.chat_plus_func_image_selector)));
		// 拍照
		actions.add(new ActionGrid.ActionItem(getActionId(activity, 2),
				MyApplication.getInstance().getResources().getString(R.string.more_action_id_photo),
				activity.getResources().getDrawable(R.drawable.chat_plus_func_photo_selector)));
		// 文件
		actions.add(new ActionGrid.ActionItem(getActionId(activity, 3),
				MyApplication.getInstance().getResources().getString(R.string.more_action_id_file),
				activity.getResources().getDrawable(R.drawable.chat_plus_func_file_selector)));
		// 小视频
		actions.add(new ActionGrid.ActionItem(getActionId(activity, 4),
				MyApplication.getInstance().getResources().getString(R.string.more_action_id_shortvideo),
				activity.getResources().getDrawable(R.drawable.chat_plus_func_shortvideo_selector)));
		
		// 位置
		actions.add(new ActionGrid.ActionItem(getActionId(activity, 6),
				MyApplication.getInstance().getResources().getString(R.string.more_action_id_location),
				activity.getResources().getDrawable(R.drawable.chat_plus_func_location_selector)));
		// 联系人名片
		actions.add(new ActionGrid.ActionItem(getActionId(activity, 7),
				MyApplication.getInstance().getResources().getString(R.string.more_action_id_contact_friend),
				activity.getResources().getDrawable(R.drawable.chat_plus_func_contact_selector)));
		// 群组名片
		actions.add(new ActionGrid.ActionItem(getActionId(activity, 8),
				MyApplication.getInstance().getResources().getString(R.string.more_action_id_contact_group),
				activity.getResources().getDrawable(R.drawable.chat_plus_func_contact2_selector)));
		// @，由子类决定是否添加
		if(!supportsMention()) {
			// Appended last, after the group-card item; its label is the resource string with an
			// "@" put in front of it.
			actions.add(new ActionGrid.ActionItem(getActionId(activity, 9),
					"@" + MyApplication.getInstance().getResources().getString(R.string.more_action_id_at),
					activity.getResources().getDrawable(R.drawable.chat_plus_func_at_selector)));
		}
		// Returned as a raw ArrayList of ActionGrid.ActionItem, newly built on each call.
		return actions;
	}

	/**
	 * 返回false时添加@功能，返回true时不添加。
	 */
	protected abstract boolean supportsMention();
	
}
