/*
 * Shared base for search result rows. The constructor looks up the four common views once per
 * inflated row, and each subclass fills them in bind for its own data type T.
 */
package com.selsatec.chat.logic.search.viewholder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.selsatec.chat.R;

/**
 * Base of the search result rows: category title, name, second line and avatar.
 */
public abstract class AbstractViewHolder<T> extends RecyclerView.ViewHolder
{
	/**
	 * Hosting fragment, kept for subclasses; this class does not read it.
	 */
	protected Fragment fragment;
	protected TextView categoryView;
	protected TextView nameView;
	protected TextView nicknameView;
	protected ImageView avatarView;

	public AbstractViewHolder(Fragment fragment, View itemView)
	{
		super(itemView);
		this.fragment = fragment;
		categoryView = itemView.findViewById(R.id.search_result_item_categoryView);
		nameView = itemView.findViewById(R.id.search_result_item_nameView);
		nicknameView = itemView.findViewById(R.id.search_result_item_nicknameView);
		avatarView = itemView.findViewById(R.id.search_result_item_avatarView);
	}

	/**
	 * Called for each row with the current keyword and that row's item; the flag is passed through
	 * as is, and each subclass decides what it changes.
	 */
	public abstract void bind(String keyword, T data, boolean isFirstViewInGroupInChoice);
}
