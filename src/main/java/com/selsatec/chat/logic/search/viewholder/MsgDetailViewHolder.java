/*
 * Binds one matched chat message: the category header on the first row, the formatted message
 * date, the message text with the keyword highlighted on the second line, and the sender's avatar
 * and name. The sender is resolved in order: the local user's own profile first, then the friend
 * cache, then the chat message store record together with MsgSummaryViewHolder.getDisplayName.
 * When the sender id is null no avatar load starts, so the row keeps the default image and the
 * display name carried by the DTO.
 */
package com.selsatec.chat.logic.search.viewholder;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.cache.ImageLoader;
import com.selsatec.chat.logic.search.model.MsgDetailContentDTO;
import com.evaserver.chat.http.logic.dto.TimeToolKit;
import com.evaserver.chat.http.logic.dto.UserEntity;

import core.AppContainer;

import alarm.AlarmRecord;

import category.MsgDetailCategory;

import util.StringUtils;

/**
 * 搜索页面中的搜索结果条目列表中的聊天内容条目的ViewHolder实现。
 */
public class MsgDetailViewHolder extends AbstractViewHolder<MsgDetailContentDTO>
{
    /**
     * The date label is looked up once in the constructor and reused on every bind.
     */
    protected TextView dateView;

    /**
     * 将数据绑定到ViewHolder以便显示。
     */
    @Override
    public void bind(String contentKeywords, MsgDetailContentDTO dto, boolean isFirstViewInGroupInChoice)
    {
        // 显示分组栏
        View v  = itemView.findViewById(R.id.search_result_item_categoryLL);
        v.setVisibility(isFirstViewInGroupInChoice?View.VISIBLE:View.GONE);
        categoryView.setText(isFirstViewInGroupInChoice?MsgDetailCategory.TITLE:null);

        // 日期显示
        dateView.setText(TimeToolKit.getTimeStringAutoShort2(TimeToolKit.getDateTime(dto.getDate()), false, false));

        // 内容显示
        String text = dto.getText();
        CharSequence textSpan = WidgetUtils.highlightKeyword(fragment.getContext(), text, contentKeywords, R.color.common_list_light_red_for_text);
        // In this layout the second line carries the message text rather than a nickname; a null
        // highlight result shows the plain text.
        nicknameView.setText(textSpan == null ? dto.getText() : textSpan);

        // 用户头像显示
        Glide.with(fragment).clear(avatarView);   // 先清除重建，避免重复
        // The default avatar is set right after the clear so a recycled row does not keep the
        // previous sender's image while loading, or when there is no sender id.
        avatarView.setImageResource(R.drawable.default_avatar_for_contact_40dp_21pxround);

        final String userId = dto.getSenderId();
        String displayName = dto.getSenderDisplayName();

        // 本地缓存中好友(或最近聊天非好友)的头像和昵称（含备注名）
        UserEntity user = null;
        String avatarFileName = null;
        // Passed to the loader. It stays false for the sender's own row and for a friend with an
        // avatar file name. It becomes true for a friend with a blank avatar file name, and for
        // any sender missing from the friend cache.
        boolean existingImageOnlyNoNetwork = false;
        AppContainer appContainer = MyApplication.getInstance().getAppContainer();
        final UserEntity currentUser = appContainer.getLocalUserInfo();
        // This is evaluated even for a null id, but the result is only used inside the non-null
        // branch below.
        boolean isSelf = appContainer.isLocalUser(userId);

        if(userId != null)
        {
            // 对方好友（当然也包括最近聊天对象中的非好友）
            if(!isSelf)
            {
                user = MyApplication.getInstance().getAppContainer().getFriendCache().getUserByUid(userId);
                if(user != null)
                {
                    avatarFileName = user.getUserAvatarFileName();
                    // 好友或陌生人的昵称要显示其备注名
                    displayName = user.getNickNameWithRemark();
                    existingImageOnlyNoNetwork = StringUtils.isEmpty(avatarFileName, true);
                }
                // 本地好友列表中没有此人时
                else
                {
                    // For senders missing from the friend cache, the record of kind 8 stored under
                    // this user id supplies the avatar file name when present. The name comes from
                    // getDisplayName, which reads that same record or falls back to a stranger
                    // label containing the uid.
                    AlarmRecord ar = MyApplication.getInstance().getAppContainer().getChatMessageStore().getRecord(8, userId);
                    if(ar != null)
                        avatarFileName = ar.getAvatarFileName();
                    displayName = MsgSummaryViewHolder.getDisplayName(userId);
                    existingImageOnlyNoNetwork = true;
                }
            }
            // 自已的
            else
            {
                // If the local user info is missing, the avatar file name stays null and the DTO's
                // sender display name is kept.
                if(currentUser != null)
                {
                    avatarFileName = currentUser.getUserAvatarFileName();
                    // 自已的昵称只需要显示nickname部分即可
                    displayName = currentUser.getNickname();
                }
            }

            // Loading runs for every non-null sender, including when avatarFileName is still null.
            ImageLoader.loadImageFromFragment(fragment, userId,
                    avatarFileName, avatarView, 7,
                    R.drawable.default_avatar_for_contact_40dp_21pxround, existingImageOnlyNoNetwork, false);
        }

        nameView.setText(displayName);
    }

    public MsgDetailViewHolder(Fragment fragment, View itemView)
    {
        super(fragment, itemView);
        dateView = itemView.findViewById(R.id.search_result_item_dateView);
    }
}
