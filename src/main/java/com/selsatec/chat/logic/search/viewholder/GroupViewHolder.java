/*
 * Binds one group search result. It checks the group entity, shows the category header on the
 * first row only, resets the avatar to the group default and loads it by group id, and highlights
 * the keyword in the group name. The second line is reused as a match hint. buildMatchHint sets
 * both the hint text and the line's visibility, so it must run after the line has been hidden.
 */
package com.selsatec.chat.logic.search.viewholder;

import android.content.Context;
import android.util.Log;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.chat.R;
import com.selsatec.chat.cache.ImageLoader;
import com.selsatec.chat.logic.search.model.GroupSearchResult;
import com.evaserver.chat.http.logic.dto.GroupEntity;

import category.GroupCategory;

/**
 * 搜索页面中的搜索结果条目列表中的群条目的ViewHolder实现。
 */
public class GroupViewHolder extends AbstractViewHolder<GroupSearchResult>
{
	/**
	 * 将数据绑定到ViewHolder以便显示。
	 */
	@Override
	public void bind(String contentKeywords, GroupSearchResult dto, boolean isFirstViewInGroupInChoice)
	{
		Context context = fragment.getContext();

		GroupEntity group = dto.getGroupEntity();

		// A missing group entity only logs a warning and returns early, so the row keeps whatever
		// it showed from its previous bind.
		if(group == null)
		{
			Log.w(GroupViewHolder.class.getSimpleName(), "GroupViewHolder中无效的GroupEntity，g=null!");
			return;
		}

		// 显示分组栏
		View v  = itemView.findViewById(R.id.search_result_item_categoryLL);
		v.setVisibility(isFirstViewInGroupInChoice?View.VISIBLE:View.GONE);
		categoryView.setText(isFirstViewInGroupInChoice?GroupCategory.TITLE:null);

		// 群头像显示
		Glide.with(context).clear(avatarView);

		// The default group icon is set after the Glide clear and stays when the group id is null.
		avatarView.setImageResource(R.drawable.groupchat_groups_icon_default_r21px);

		// 群id不为空时通过群id装载群头像，否则直接用默认群头像即可
		if(group.getG_id()!=null)
		{
			ImageLoader.loadGroupAvatar(Glide.with(context), group.getG_id(),
							avatarView, 25, false,
							R.drawable.groupchat_groups_icon_default_r21px);
		}

		// 群名称显示
		String name = group.getG_name();
		CharSequence nameSpan = WidgetUtils.highlightKeyword(context, name, contentKeywords, R.color.common_list_light_red_for_text);
		// A null highlight result falls back to the plain group name.
		nameView.setText(nameSpan == null ? name : nameSpan);

		// 匹配提示显示
		nicknameView.setVisibility(View.GONE);
		// The hint line was hidden just above, and only match types 1 and 2 make it visible again;
		// any other type gets an empty hint on a hidden line.
		String matchHint = buildMatchHint(dto.getMatchType(), contentKeywords);
		if (matchHint == null) {
			matchHint = "";
		}
		nicknameView.setText(matchHint);
	}

	/**
	 * 构建匹配提示文本。
	 *
	 * @param matchType 匹配类型
	 * @param contentKeywords 搜索关键字
	 * @return 匹配提示文本
	 */
	private String buildMatchHint(int matchType, String contentKeywords) {
		// Besides returning text, each matching case sets the hint line visible as a side effect.
		// For example, type 2 with keyword "abc" yields "群名称和群成员都包含: abc".
		switch (matchType) {
			case 1:
				nicknameView.setVisibility(View.VISIBLE);
				return "包含: " + contentKeywords;
			case 2:
				nicknameView.setVisibility(View.VISIBLE);
				return "群名称和群成员都包含: " + contentKeywords;
			default:
				return null;
		}
	}

	public GroupViewHolder(Fragment fragment, View itemView)
	{
		super(fragment, itemView);
	}
}
