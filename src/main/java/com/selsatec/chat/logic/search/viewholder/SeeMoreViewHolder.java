/*
 * Shows the "view more" row at the end of a result group. The caller passes a description, and
 * setDescription prefixes it with the view_more string resource before showing it.
 */
package com.selsatec.chat.logic.search.viewholder;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;

/**
 * 搜索结果条目列表中的“查看更多N条...”条目的ViewHolder实现。
 */
public class SeeMoreViewHolder extends RecyclerView.ViewHolder
{
	private TextView descView = null;

	/**
	 * 设置描述信息。
	 */
	public void setDescription(String description)
	{
		String prefix = MyApplication.getInstance().getResources().getString(R.string.view_more);
		// This is plain string concatenation, so a null description is appended as the text
		// "null".
		descView.setText(prefix + description);
	}

	public SeeMoreViewHolder(View itemView)
	{
		super(itemView);

		descView = itemView.findViewById(R.id.search_result_item_see_more_descView);
	}
}
