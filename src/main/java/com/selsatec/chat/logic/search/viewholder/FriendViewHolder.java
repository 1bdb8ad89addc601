/*
 * Binds one friend search result into the shared row layout. It shows the category header only on
 * the first row of the group, chooses which of remark and nickname to show and highlight, and then
 * resets and reloads the avatar. The keyword match decides the layout. A remark that contains the
 * keyword is shown alone and highlighted. A remark without the keyword is shown plainly, with a
 * second, highlighted nickname line. Without a remark, the highlighted nickname takes the name
 * line.
 */
package com.selsatec.chat.logic.search.viewholder;

import android.text.SpannableStringBuilder;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.chat.R;
import com.selsatec.chat.cache.ImageLoader;
import com.evaserver.chat.http.logic.dto.UserEntity;

import category.FriendCategory;

import util.StringUtils;

/**
 * 搜索页面中的搜索结果条目列表中的朋友条目的ViewHolder实现。
 */
public class FriendViewHolder extends AbstractViewHolder<UserEntity>
{
	/**
	 * 将数据绑定到ViewHolder以便显示。
	 */
	@Override
	public void bind(String keyword, UserEntity e, boolean isFirstViewInGroupInChoice)
	{
		// 显示分组栏
		View v  = itemView.findViewById(R.id.search_result_item_categoryLL);
		v.setVisibility(isFirstViewInGroupInChoice?View.VISIBLE:View.GONE);
		categoryView.setText(isFirstViewInGroupInChoice?FriendCategory.TITLE:null);

		CharSequence name;
		CharSequence nickname;
		// Rows are recycled, so the nickname line is hidden on every bind and only the
		// remark-without-match branch turns it back on.
		nicknameView.setVisibility(View.GONE);
		boolean hasFriendRemark =!StringUtils.isEmpty(e.getFriendRemark(), true);
		// The check ignores case. For example, remark "Bob" with keyword "BO" matches and shows
		// only the highlighted remark. Keyword "ali" does not match, so it shows "Bob" plus a
		// nickname line for "Alice".
		boolean containNicknameKeyword =hasFriendRemark && keyword!=null && e.getFriendRemark().toLowerCase().contains(keyword.toLowerCase());
		if(hasFriendRemark)
		{
			if(containNicknameKeyword)
			{
				name = WidgetUtils.highlightKeyword(fragment.getContext(), e.getFriendRemark(), keyword, R.color.common_list_light_red_for_text);
				if(name == null)
					name = e.getFriendRemark();
				nameView.setText(name);
			}
			else
			{
				name = e.getFriendRemark();
				nameView.setText(name);
				nicknameView.setVisibility(View.VISIBLE);
				nickname = WidgetUtils.highlightKeyword(fragment.getContext(), e.getNickname(), keyword, R.color.common_list_light_red_for_text);
				// The prefix is added only when highlighting returned a result; a null result
				// shows the raw nickname without it.
				nicknameView.setText(nickname==null?e.getNickname():new SpannableStringBuilder("昵称: ").append(nickname));
			}
		}
		else
		{
			nickname = WidgetUtils.highlightKeyword(fragment.getContext(), e.getNickname(), keyword, R.color.common_list_light_red_for_text);
			nameView.setText(nickname == null ? e.getNickname() : nickname);
		}
		// 用户头像显示
		Glide.with(fragment).clear(avatarView);
		// The pending Glide load for this recycled view was cleared first, so the default avatar
		// is shown at once and stays when the user has no avatar file name.
		avatarView.setImageResource(R.drawable.default_avatar_for_contact_40dp_21pxround);
		String avatarFileName = e.getUserAvatarFileName();
		if(!StringUtils.isEmpty(avatarFileName, true))
		{
			ImageLoader.loadImageFromFragment(fragment, e.getUser_uid(),
					avatarFileName, avatarView, 25,
					R.drawable.default_avatar_for_contact_40dp_21pxround, false, false);
		}
	}

	public FriendViewHolder(Fragment fragment, View itemView)
	{
		super(fragment, itemView);
	}
}
