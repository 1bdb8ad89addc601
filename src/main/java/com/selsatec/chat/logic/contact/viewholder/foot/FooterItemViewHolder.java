/*
 * Base type for footer rows in the friend list. It stores the fragment and, when given, the
 * adapter for subclasses to use, and makes each subclass implement onBind for its item type T.
 */
package com.selsatec.chat.logic.contact.viewholder.foot;

import listitem.ItemBinder;

import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.selsatec.chat.logic.contact.FriendListAdapter;

/**
 * 好友列表用的footer的itemview的ViewHolder基类。
 * 所有footerViewHolder都必须继承自它。
 */
public abstract class FooterItemViewHolder<T extends ItemBinder> extends RecyclerView.ViewHolder {
    protected Fragment fragment;
    protected FriendListAdapter adapter;


    /**
     * 好友列表中用于显示footer信息的itemview的ViewHolder类构造函数。
     *
     * @param itemView
     * @param fragment
     * @param adapter
     */
    public FooterItemViewHolder(Fragment fragment, FriendListAdapter adapter, View itemView) {
        super(itemView);
        this.fragment = fragment;
        this.adapter = adapter;
    }

    /**
     * 好友列表中用于显示footer信息的itemview的ViewHolder类构造函数。
     *
     * @param itemView
     * @param fragment
     */
    public FooterItemViewHolder(Fragment fragment, View itemView) {
        // This form leaves adapter null, so subclasses built with it cannot reach the list through
        // that field.
        super(itemView);
        this.fragment = fragment;
    }

    public abstract void onBind(T itemBinder);
}
