/*
 * Header row for the friend-request entry, with an unread badge. onBind reads the unread count
 * from the FriendRequestItem, formats it with ArrayUtils.toCountText, and shows the badge only
 * when the count is above zero.
 */
package com.selsatec.chat.logic.contact.viewholder.head;

import listitem.FriendRequestItem;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.util.ArrayUtils;

import com.selsatec.chat.R;
import com.selsatec.chat.logic.contact.FriendListAdapter;

/**
 * 显示在好友列表顶部固定的好友请求列表“按钮”所在的item项。
 *
 */
public class FriendRequestItemViewHolder extends HeaderItemViewHolder<FriendRequestItem> {

    //未读好友请求消息条数
    private TextView unreadRequestCountTextView;

    @Override
    public void onBind(FriendRequestItem value) {
        int unreadCount = value.getUnreadCount();

        // The text is set even for a count of zero or below. The next line then hides the badge,
        // so a reused row never keeps showing an older count.
        unreadRequestCountTextView.setText(ArrayUtils.toCountText(unreadCount));
        // 有未读消息就显示该控件，否则就隐藏
        unreadRequestCountTextView.setVisibility(unreadCount>0?View.VISIBLE:View.GONE);

    }

    /**
     * friends列表中用于显示headerview信息的itemview的ViewHolder类构造函数。
     *
     * @param fragment
     * @param adapter
     * @param itemView
     */
    public FriendRequestItemViewHolder(Fragment fragment, FriendListAdapter adapter, View itemView) {
        super(fragment, adapter, itemView);

        unreadRequestCountTextView = itemView.findViewById(R.id.unreadFriendRequestCountTextView);
    }
}
