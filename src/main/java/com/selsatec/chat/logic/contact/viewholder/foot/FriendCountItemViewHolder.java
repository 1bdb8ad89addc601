/*
 * Binds the last footer row, which shows the friend total. onBind asks the adapter for the count
 * at bind time and shows either the empty-list text or the number followed by the friend_count
 * string.
 */
package com.selsatec.chat.logic.contact.viewholder.foot;

import listitem.ItemBinder;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.contact.FriendListAdapter;

/**
 * 好友数量显示在最后一行。
 */
public class FriendCountItemViewHolder extends FooterItemViewHolder<ItemBinder> {

    /**
     * A reference of its own to the adapter, set in the constructor to the same object that is
     * passed to the base class.
     */
    private FriendListAdapter adapter;
    private TextView countTextView;

    @Override
    public void onBind(ItemBinder contactItem){

        int count = adapter.getFriendCount();

        if(count == 0) {
            String friendListEmpty = MyApplication.getInstance().getResources().getString(R.string.friend_list_empty);
            countTextView.setText(friendListEmpty);
        }
        else {
            String friendCount = MyApplication.getInstance().getResources().getString(R.string.friend_count);
            // The number is prefixed directly. A count of 3 gives "3" followed by the friend_count
            // text, with no separator added.
            countTextView.setText(count+friendCount);
        }
    }

    /**
     * friends列表中用于显示footer信息的itemview的ViewHolder类构造函数。
     * @param fragment
     * @param adapter
     * @param itemView
     */
    public FriendCountItemViewHolder(Fragment fragment, FriendListAdapter adapter, View itemView) {
        super(fragment, adapter, itemView);

        this.adapter = adapter;

        countTextView = itemView.findViewById(R.id.countTextView);

    }
}
