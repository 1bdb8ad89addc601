/*
 * Base popup that fills the screen width, inflates a layout and lets subclasses wire its buttons.
 * Touches outside it or above its inner panel dismiss it.
 */
package com.selsatec.android.widget;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

public abstract class BasePopupWindow extends PopupWindow {

	protected View.OnClickListener listener;

	public BasePopupWindow(Activity context, View.OnClickListener listener, int layoutResId, int popLayoutId) {
		super(context);
		this.listener = listener;
		View view = LayoutInflater.from(context).inflate(layoutResId, null);
		// Subclasses bind buttons here, from inside the constructor and before their own fields
		// are set. The listener field is already assigned at this point.
		bindButtons(view);

		setContentView(view);
		setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		setFocusable(true);
		setOutsideTouchable(true);
		// A background drawable is set, transparent here, so outside touches can dismiss the
		// window.
		setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		View popLayout = view.findViewById(popLayoutId);
		view.setOnTouchListener((v, event) -> {
			// Releasing a finger above the top of the inner panel counts as a tap on empty space.
			// If that panel id is not found, this never dismisses.
			if (event.getAction() == MotionEvent.ACTION_UP && popLayout != null && event.getY() < popLayout.getTop())
				dismiss();
			// Returning false leaves the touch unconsumed, so child views still get it.
			return false;
		});
	}

	public View.OnClickListener getListener() {
		return listener;
	}

	protected abstract void bindButtons(View view);
}
