/*
 * Draws count dots in a centered horizontal row; setCount rebuilds the row and keeps the index in
 * range, and setIndex redraws every dot.
 */
package com.selsatec.mall.logic.shop;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.selsatec.chat.R;

/**
 * A row of dots; the dot at the current index is drawn selected.
 */
public class IndicationDotList extends LinearLayout {
	private int index = 0;

	public IndicationDotList(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER);
	}

	public void setCount(int count) {
		removeAllViews();
		// 4 dp in pixels, e.g. 8 px at density 2.0.
		int pad = (int) (4 * getResources().getDisplayMetrics().density);
		for (int i = 0; i < count; i++) {
			ImageView dot = new ImageView(getContext());
			dot.setPadding(pad, pad, pad, pad);
			addView(dot);
		}
		// Clamps the old index into the new row: count 3 with index 5 gives 2, and count 0 gives
		// 0.
		setIndex(Math.min(index, Math.max(count - 1, 0)));
	}

	public void setIndex(int index) {
		// Not range-checked, so an index outside the row leaves every dot unselected.
		this.index = index;
		for (int i = 0; i < getChildCount(); i++) {
			((ImageView) getChildAt(i)).setImageResource(i == index
					? R.drawable.chatting_morefunc_pager_medium_indicator_selected_icon
					: R.drawable.chatting_morefunc_pager_medium_indicator_unselected_icon);
		}
	}
}
