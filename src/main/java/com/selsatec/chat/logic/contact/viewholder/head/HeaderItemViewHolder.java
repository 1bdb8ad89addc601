/*
 * Base type for the header rows at the top of the friend list. It stores the fragment and adapter
 * for subclasses and makes each one implement onBind for its HeaderItem subtype T.
 */
package com.selsatec.chat.logic.contact.viewholder.head;

import listitem.HeaderItem;

import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.selsatec.chat.logic.contact.FriendListAdapter;

/**
 * 好友列表用的headers的itemview的ViewHolder基类。
 * 所有headerViewHolder都必须继承自它。
 *
 */
public abstract class HeaderItemViewHolder<T extends HeaderItem> extends RecyclerView.ViewHolder {

    protected FriendListAdapter adapter;
    protected Fragment fragment;

    /**
     * friends列表中用于显示headerview信息的itemview的ViewHolder类构造函数。
     *
     * @param itemView
     * @param fragment
     * @param adapter
     */
    public HeaderItemViewHolder(Fragment fragment, FriendListAdapter adapter, View itemView) {
        super(itemView);
        this.fragment = fragment;
        this.adapter = adapter;
    }

    /**
     * Subclasses with nothing to bind implement this as an empty method.
     */
    public abstract void onBind(T value);
}
