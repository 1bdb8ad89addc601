/*
 * Header row for the fixed add-friend entry. onBind sets nothing, so the row shows its inflated
 * layout unchanged, and the constructor only passes its arguments to the base class.
 */
package com.selsatec.chat.logic.contact.viewholder.head;

import listitem.HeaderItem;

import android.view.View;

import androidx.fragment.app.Fragment;

import com.selsatec.chat.logic.contact.FriendListAdapter;

/**
 * 显示在好友列表顶部固定的添加好友“按钮”所在的item项。
 *
 */
public class AddFriendItemViewHolder extends HeaderItemViewHolder<HeaderItem> {

    @Override
    public void onBind(HeaderItem value){

    }

    /**
     * friends列表中用于显示headerview信息的itemview的ViewHolder类构造函数。
     *
     * @param itemView
     * @param fragment
     * @param adapter
     */
    public AddFriendItemViewHolder(Fragment fragment, FriendListAdapter adapter, View itemView) {
        super(fragment, adapter, itemView);
    }
}
