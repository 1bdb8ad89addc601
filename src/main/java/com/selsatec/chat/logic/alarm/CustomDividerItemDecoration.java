/*
 * Overrides item offsets so that the row at the last adapter position gets an empty rectangle,
 * while every other row gets the base divider offset.
 */
package com.selsatec.chat.logic.alarm;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;

/**
 * 消息列表的分隔线：最后一行之后不留分隔线。
 */
public class CustomDividerItemDecoration extends DividerItemDecoration {

    public CustomDividerItemDecoration(Context context, int orientation) {
        super(context, orientation);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        // The adapter position is compared with the state's item count: with 5 items, only
        // position 4 gets no space below it, and positions 0 to 3 get the divider.
        if (position == state.getItemCount() - 1) {
            outRect.setEmpty();
        } else {
            super.getItemOffsets(outRect, view, parent, state);
        }
    }
}
