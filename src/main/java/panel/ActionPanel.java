/*
 * Base class for bottom action panels. Subclasses supply the items and handle clicks. show builds
 * a four-column GridView inside the given FrameLayout on first use and afterwards only toggles
 * visibility. hide hides the whole FrameLayout, so anything else in it is hidden too.
 */
package panel;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.TextView;

import com.selsatec.android.widget.ActionGrid;

import java.util.ArrayList;

/**
 * 聊天界面底部的功能面板：在给定的FrameLayout里以网格显示buildActions()给出的功能项，点击时回调onItemClick(功能id).
 */
public abstract class ActionPanel
{
	protected Activity activity;

	private final FrameLayout extendLayout;

	/**
	 * Null until the first show, then kept for all later shows.
	 */
	private GridView grid = null;

	public ActionPanel(Activity activity, FrameLayout extendLayout)
	{
		this.activity = activity;
		this.extendLayout = extendLayout;
	}

	protected abstract ArrayList buildActions();

	protected abstract void onItemClick(int id);

	/**
	 * Hook for subclasses to remap a local action id; the default keeps it as is.
	 */
	protected int getActionId(Activity activity, int id)
	{
		return id;
	}

	public void show()
	{
		if(grid == null)
		{
			// buildActions is called only once, on the first show, and the same list backs both
			// the adapter and the click listener.
			ArrayList actions = buildActions();
			grid = new GridView(activity);
			grid.setNumColumns(4);
			grid.setGravity(Gravity.CENTER);
			grid.setAdapter(new ActionsAdapter(actions));
			// Clicks report the item's id, not its grid position.
			grid.setOnItemClickListener((parent, view, position, id) ->
					onItemClick(((ActionGrid.ActionItem) actions.get(position)).getId()));
			extendLayout.addView(grid, new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		}
		grid.setVisibility(View.VISIBLE);
		extendLayout.setVisibility(View.VISIBLE);
	}

	public void hide()
	{
		extendLayout.setVisibility(View.GONE);
	}

	public boolean isShowing()
	{
		// False before the first show, even if the layout itself is visible.
		return grid != null && extendLayout.getVisibility() == View.VISIBLE;
	}

	/**
	 * Every item must be an ActionGrid.ActionItem; each cell is a TextView with the icon drawn
	 * above the centered title.
	 */
	private class ActionsAdapter extends BaseAdapter
	{
		private final ArrayList actions;

		ActionsAdapter(ArrayList actions)
		{
			this.actions = actions;
		}

		@Override
		public int getCount()
		{
			return actions.size();
		}

		@Override
		public Object getItem(int position)
		{
			return actions.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return ((ActionGrid.ActionItem) actions.get(position)).getId();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			ActionGrid.ActionItem item = (ActionGrid.ActionItem) actions.get(position);
			// A recycled TextView is reused, and anything else is replaced with a new one.
			TextView view = convertView instanceof TextView ? (TextView) convertView : new TextView(activity);
			view.setGravity(Gravity.CENTER);
			// 24 px of top and bottom padding, in raw pixels rather than dp.
			view.setPadding(0, 24, 0, 24);
			view.setText(item.getTitle());
			view.setCompoundDrawablesWithIntrinsicBounds(null, item.getIcon(), null, null);
			return view;
		}
	}
}
