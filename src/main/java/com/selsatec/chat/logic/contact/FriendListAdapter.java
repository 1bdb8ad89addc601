/*
 * Drives the contacts RecyclerView as one flat list. Positions 0 to 2 are fixed header rows, the
 * next positions are the friends in the order given to setContacts, and the last position is a
 * single footer. getItemViewType maps positions to the TYPE_* codes, and onCreateViewHolder picks
 * a holder per code. onBindViewHolder binds the holder and routes every row click to the
 * OnRowClickListener with the row's type and, for friend rows only, its contact.
 */
package com.selsatec.chat.logic.contact;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.selsatec.chat.R;
import com.selsatec.chat.logic.contact.viewholder.FriendItemViewHolder;
import com.selsatec.chat.logic.contact.viewholder.foot.FriendCountItemViewHolder;
import com.selsatec.chat.logic.contact.viewholder.head.AddFriendItemViewHolder;
import com.selsatec.chat.logic.contact.viewholder.head.FriendRequestItemViewHolder;
import com.selsatec.chat.logic.contact.viewholder.head.GroupItemViewHolder;

import java.util.ArrayList;
import java.util.List;

import listitem.ContactItem;
import listitem.FriendRequestItem;
import listitem.HeaderItem;
import listitem.ItemBinder;

/**
 * Contacts list: three fixed header rows (add friend, friend requests, groups), the friends, and a
 * footer with the friend count.
 */
public class FriendListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Called for every row; contact is null except for TYPE_FRIEND rows.
     */
    public interface OnRowClickListener {
        void onRowClick(int viewType, ContactItem contact);
    }

    /**
     * Header codes equal their position plus one, which getItemViewType relies on; renumbering
     * them changes which header appears where.
     */
    public static final int TYPE_ADD_FRIEND = 1;
    public static final int TYPE_FRIEND_REQUEST = 2;
    public static final int TYPE_GROUPS = 3;
    public static final int TYPE_FRIEND = 4;
    public static final int TYPE_FRIEND_COUNT = 5;
    /**
     * Number of fixed rows before the first friend; every friend index is offset by it.
     */
    private static final int HEADER_COUNT = 3;

    private final Fragment fragment;
    private final OnRowClickListener rowClickListener;
    private final HeaderItem headerItem = new HeaderItem();
    private final ItemBinder footerItem = new ItemBinder();
    /**
     * Replaced, not mutated, when the unread count changes.
     */
    private FriendRequestItem friendRequestItem = new FriendRequestItem(0);
    private List<ContactItem> contacts = new ArrayList<>();

    public FriendListAdapter(Fragment fragment, OnRowClickListener rowClickListener) {
        this.fragment = fragment;
        this.rowClickListener = rowClickListener;
    }

    public void setContacts(List<ContactItem> contacts) {
        // A null list is stored as empty so size and get never see null.
        this.contacts = contacts != null ? contacts : new ArrayList<>();
        notifyDataSetChanged();
    }

    public void setFriendRequestCount(int unreadCount) {
        friendRequestItem = new FriendRequestItem(unreadCount);
        // Position 1 is the friend-request header, so only that row is rebound.
        notifyItemChanged(1);
    }

    public int getFriendCount() {
        return contacts.size();
    }

    @Override
    public int getItemCount() {
        // Headers plus friends plus one footer; with no friends the list still has 4 rows.
        return HEADER_COUNT + contacts.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        if (position < HEADER_COUNT) {
            // Positions 0, 1 and 2 give TYPE_ADD_FRIEND, TYPE_FRIEND_REQUEST and TYPE_GROUPS.
            return position + 1;
        }
        // Example with 5 friends: positions 3 to 7 are friends, and position 8, the last, is the
        // footer.
        return position < HEADER_COUNT + contacts.size() ? TYPE_FRIEND : TYPE_FRIEND_COUNT;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        switch (viewType) {
            case TYPE_ADD_FRIEND:
                return new AddFriendItemViewHolder(fragment, this,
                        inflater.inflate(R.layout.contact_header_add_friend, parent, false));
            case TYPE_FRIEND_REQUEST:
                return new FriendRequestItemViewHolder(fragment, this,
                        inflater.inflate(R.layout.contact_header_friend_request, parent, false));
            case TYPE_GROUPS:
                return new GroupItemViewHolder(fragment, this,
                        inflater.inflate(R.layout.contact_header_groups, parent, false));
            case TYPE_FRIEND:
                return new FriendItemViewHolder(fragment, this,
                        inflater.inflate(R.layout.contact_item, parent, false));
            // TYPE_FRIEND_COUNT and any unknown code both get the footer holder.
            default:
                return new FriendCountItemViewHolder(fragment, this,
                        inflater.inflate(R.layout.contact_footer_count, parent, false));
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int viewType = getItemViewType(position);
        ContactItem contact = null;
        // Branches on the holder class rather than viewType; both come from the same position, so
        // they agree.
        if (holder instanceof FriendRequestItemViewHolder) {
            ((FriendRequestItemViewHolder) holder).onBind(friendRequestItem);
        } else if (holder instanceof AddFriendItemViewHolder) {
            ((AddFriendItemViewHolder) holder).onBind(headerItem);
        } else if (holder instanceof GroupItemViewHolder) {
            ((GroupItemViewHolder) holder).onBind(headerItem);
        } else if (holder instanceof FriendItemViewHolder) {
            // Friend rows start after the headers, so position 3 reads contacts index 0.
            contact = contacts.get(position - HEADER_COUNT);
            ((FriendItemViewHolder) holder).onBind(contact);
        } else {
            ((FriendCountItemViewHolder) holder).onBind(footerItem);
        }
        final ContactItem clicked = contact;
        // viewType and the final contact copy are captured at each bind, so a recycled holder's
        // listener always reports its current row.
        holder.itemView.setOnClickListener(v -> rowClickListener.onRowClick(viewType, clicked));
    }
}
