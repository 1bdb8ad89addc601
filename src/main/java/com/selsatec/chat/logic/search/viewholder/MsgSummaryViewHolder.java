/*
 * Binds one conversation summary row. A single matching message shows its date and highlighted
 * text; several show only a count. The avatar and name then depend on the chat type. Type 0 treats
 * the data id as a user id and resolves it through the friend cache or the chat message store. Any
 * other type treats it as a group id resolved through the group cache. getDisplayName is also
 * called by MsgDetailViewHolder for senders missing from the friend cache.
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
import com.selsatec.chat.logic.search.model.MsgSummaryContentDTO;
import com.evaserver.chat.http.logic.dto.GroupEntity;
import com.evaserver.chat.http.logic.dto.TimeToolKit;
import com.evaserver.chat.http.logic.dto.UserEntity;

import alarm.AlarmRecord;

import category.MsgSummaryCategory;

import util.StringUtils;

/**
 * 搜索页面中的搜索结果条目列表中的聊天摘要（多条记录）条目的ViewHolder实现。
 */
public class MsgSummaryViewHolder extends AbstractViewHolder<MsgSummaryContentDTO>
{
    /**
     * The date label is found once in the constructor and is hidden for rows with several results.
     */
    protected TextView dateView;

    /**
     * 将数据绑定到ViewHolder以便显示。
     */
    @Override
    public void bind(String contentKeywords, MsgSummaryContentDTO dto, boolean isFirstViewInGroupInChoice)
    {
        // 显示分组栏
        View v  = itemView.findViewById(R.id.search_result_item_categoryLL);
        v.setVisibility(isFirstViewInGroupInChoice?View.VISIBLE:View.GONE);
        categoryView.setText(isFirstViewInGroupInChoice?MsgSummaryCategory.TITLE:null);

        // Only a count of exactly one gets the message preview. Any other count, including 0,
        // shows the count text; for example, 5 gives "5条相关的聊天记录".
        if(dto.getResultCount() == 1)
        {
            dateView.setVisibility(View.VISIBLE);
            dateView.setText(TimeToolKit.getTimeStringAutoShort2(TimeToolKit.getDateTime(dto.getDate()), false, false));
            String content = dto.getText();
            CharSequence highlightedContent = WidgetUtils.highlightKeyword(fragment.getContext(), content, contentKeywords, R.color.common_list_light_red_for_text);
            nicknameView.setText(highlightedContent == null ? content : highlightedContent);
        }
        else
        {
            dateView.setVisibility(View.GONE);
            // The text is cleared as well as hidden, so a recycled row keeps no stale date.
            dateView.setText(null);
            nicknameView.setText(dto.getResultCount()+"条相关的聊天记录");
        }

        // 用户头像显示
        Glide.with(fragment).clear(avatarView);   // 先清除重建，避免重复
        // The name starts empty, so a null data id leaves the name line blank in either branch.
        String name = "";
        if(dto.getChatType() == 0)
        {
            avatarView.setImageResource(R.drawable.default_avatar_for_contact_40dp_21pxround);
            String uid = dto.getDataId(); // uid用的是dataId而不是senderId
            if(uid != null)
            {
                String avatarFileName = null;
                // The friend cache is checked first. A hit gives the remark-aware name, and a
                // blank avatar file name sets the flag passed to the loader.
                UserEntity user = MyApplication.getInstance().getAppContainer().getFriendCache().getUserByUid(uid);
                boolean existingImageOnlyNoNetwork = false;
                if(user != null)
                {
                    avatarFileName = user.getUserAvatarFileName();
                    // 好友或陌生人的昵称要显示其备注名
                    name = user.getNickNameWithRemark();
                    existingImageOnlyNoNetwork = StringUtils.isEmpty(avatarFileName, true);
                }
                else
                {
                    // Not a friend: the avatar file name comes from the record of kind 8 for this
                    // uid when one exists, and the name comes from getDisplayName, which reads
                    // that same record again.
                    AlarmRecord ar = MyApplication.getInstance().getAppContainer().getChatMessageStore().getRecord(8, uid);
                    if(ar != null)
                    {
                        avatarFileName = ar.getAvatarFileName();
                    }

                    name = getDisplayName(uid);
                    existingImageOnlyNoNetwork = true;
                }

                // The avatar is loaded even when no file name was found, with the contact default
                // drawable passed along.
                ImageLoader.loadImageFromFragment(fragment, uid,
                        avatarFileName, avatarView, 7,
                        R.drawable.default_avatar_for_contact_40dp_21pxround, existingImageOnlyNoNetwork, false);
            }

            nameView.setText(name);
        }
        else
        {
            avatarView.setImageResource(R.drawable.groupchat_groups_icon_default_r21px);

            String gid = dto.getDataId(); // gid用的是dataId而不是senderId
            if (gid != null)
            {
                GroupEntity group = MyApplication.getInstance().getAppContainer().getGroupCache().findGroup(gid);
                // An uncached group shows its raw id as the name; for example, gid "g100" is
                // displayed as "g100".
                name = group != null ? group.getG_name() : gid;

                // 通过群id装载群头像
                ImageLoader.loadGroupAvatar(Glide.with(fragment), gid,
                        avatarView, 25, false,
                        R.drawable.groupchat_groups_icon_default_r21px);
            }

            nameView.setText(name);
        }
    }

    /**
     * 获取指定用户的显示名称。
     *
     * @param uid 用户ID
     *
     * @return 显示名称（无对应记录时返回陌生人提示）
     */
    public static String getDisplayName(String uid)
    {
        String name;
        // Looks up the record of kind 8 keyed by this uid; when one exists, its title becomes the
        // name.
        AlarmRecord ar = MyApplication.getInstance().getAppContainer().getChatMessageStore()
                .getRecord(8, uid);
        if(ar != null)
        {
            name = ar.getTitle();
        }
        else
        {
            // With no record, the label is built from the uid; for example, uid "42" gives
            // "陌生人（UID: 42）".
            name = "陌生人（UID: " + uid + "）";
        }

        return name;
    }

    public MsgSummaryViewHolder(Fragment fragment, View itemView)
    {
        super(fragment, itemView);
        dateView = itemView.findViewById(R.id.search_result_item_dateView);
    }
}
