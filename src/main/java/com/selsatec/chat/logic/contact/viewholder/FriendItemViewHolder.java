/*
 * Binds one friend row of the contact list. onBind shows or hides the category label, sets the
 * nickname with remark, switches between the online and offline flags, and loads the avatar. The
 * constructor looks up all five views once. The stored fragment is handed to Glide and ImageLoader
 * for the avatar requests.
 */
package com.selsatec.chat.logic.contact.viewholder;

import listitem.ContactItem;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.selsatec.chat.R;
import com.selsatec.chat.cache.ImageLoader;
import com.selsatec.chat.logic.contact.FriendListAdapter;

import util.StringUtils;

/**
 * 联系人列表中，好友的itemview数据视图对应的ViewHolder。
 *
 */
public class FriendItemViewHolder extends RecyclerView.ViewHolder {

    private Fragment fragment;
    private ImageView ivAvatar;
    private TextView tvNickname;
    private TextView tvCatlog;

    private TextView tvOnlineFlag = null;
    private TextView tvOfflineFlag = null;

    public void onBind(ContactItem contactItem){

        // Both branches set visibility because holders are reused. A row that showed a category
        // must hide it again when it is rebound to an item without one.
        if(contactItem.isShowCategory()) {
            tvCatlog.setVisibility(View.VISIBLE);
            tvCatlog.setText(contactItem.getCategory());
        } else {
            tvCatlog.setVisibility(View.GONE);
        }

        tvNickname.setText(contactItem.getUser().getNickNameWithRemark());

        // Status 1 shows online; any other value shows offline, as UserEntity.isOnline reads it.
        if(contactItem.getUser().getLiveStatus() != 1) {
            tvOnlineFlag.setVisibility(View.GONE);
            tvOfflineFlag.setVisibility(View.VISIBLE);
        } else if(1 == contactItem.getUser().getLiveStatus()) {
            tvOnlineFlag.setVisibility(View.VISIBLE);
            tvOfflineFlag.setVisibility(View.GONE);
        }

        // 立即也清除对以前头像数据的显示
        Glide.with(fragment).clear(ivAvatar);
        // Friends with no avatar file name keep this default drawable, because the load below is
        // skipped for them.
        ivAvatar.setImageResource(R.drawable.default_avatar_for_contact_40dp_21pxround);

        String avatarFileName = contactItem.getUser().getUserAvatarFileName();
        // A missing or blank file name skips the request. Otherwise ImageLoader is given the
        // user's uid and the file name, plus the same default drawable as fallback.
        if (!StringUtils.isEmpty(avatarFileName, true)) {
            // 显示头像
            ImageLoader.loadImageFromFragment(fragment, contactItem.getUser().getUser_uid(), avatarFileName,
                    ivAvatar, 25, R.drawable.default_avatar_for_contact_40dp_21pxround, false, false);
        }
    }

    /**
     * friends列表中用于显示一项好友信息的itemview的ViewHolder类构造函数。
     *
     * @param fragment
     * @param adapter
     * @param itemView
     */
    public FriendItemViewHolder(Fragment fragment, FriendListAdapter adapter, View itemView) {
        super(itemView);
        this.fragment = fragment;

        // The views are resolved once here, so onBind only changes their contents and visibility.
        ivAvatar = itemView.findViewById(R.id.contact_item_avatarView);
        tvNickname = itemView.findViewById(R.id.contact_item_nameView);
        tvCatlog = itemView.findViewById(R.id.contact_item_categoryTextView);

        tvOnlineFlag = itemView.findViewById(R.id.contact_item_friend_statusOnlineFlagView);
        tvOfflineFlag = itemView.findViewById(R.id.contact_item_friend_statusOfflineFlagView);
    }
}
