/*
 * Builds the badge TextView in code, with dp sizes multiplied by screen density; the caller adds
 * getView() to the target and then calls setCount.
 */
package presenter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * A red count bubble at the top right corner of a target view (a FrameLayout such as a
 * bottom navigation item). Hidden while the count is 0.
 */
public class BadgeView
{
	private final TextView view;

	public BadgeView(Context context, View target)
	{
		float density = context.getResources().getDisplayMetrics().density;
		view = new TextView(context);
		view.setTextColor(Color.WHITE);
		view.setTextSize(10);
		view.setGravity(Gravity.CENTER);
		// A minimum width and a height of 16dp with an 8dp corner radius make a one-digit badge a
		// circle and longer counts a pill. At density 2 that is 32 by 32 pixels with a 16-pixel
		// radius.
		view.setMinWidth((int) (16 * density));
		view.setPadding((int) (4 * density), 0, (int) (4 * density), 0);
		GradientDrawable bg = new GradientDrawable();
		bg.setColor(Color.RED);
		bg.setCornerRadius(8 * density);
		view.setBackground(bg);
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
				(int) (16 * density), Gravity.TOP | Gravity.CENTER_HORIZONTAL);
		// The badge is centred horizontally, then shifted 14dp to the right and 2dp down.
		lp.leftMargin = (int) (14 * density);
		lp.topMargin = (int) (2 * density);
		view.setLayoutParams(lp);
		view.setVisibility(View.GONE);
	}

	public View getView()
	{
		return view;
	}

	public void setCount(int count)
	{
		// Counts over 99 show "99+" so the text fits the fixed height. A zero or negative count
		// hides the badge, although its text is still set.
		view.setText(count > 99 ? "99+" : String.valueOf(count));
		view.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
	}
}
