package com.selsatec.android.widget;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selsatec.chat.R;

/**
 * Builds a horizontal title bar in code: a back button, a centred title that fills the free width,
 * and a right button that starts hidden. Callers get the title view and right button to fill in.
 * addImageButton adds more icon buttons, which always sit just left of the right button.
 */
public class CustomeTitleBar extends LinearLayout {

	private Button leftBackButton;
	private TextView titleView;
	private Button rightGeneralButton;

	public CustomeTitleBar(Context context) {
		this(context, null);
	}

	public CustomeTitleBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);

		leftBackButton = new Button(context);
		leftBackButton.setText(R.string.widget_title_bar_back);
		leftBackButton.setOnClickListener(v -> {
			// Back only works when the bar's context is an Activity itself; a wrapped context
			// makes this a no-op.
			if (getContext() instanceof Activity)
				((Activity) getContext()).onBackPressed();
		});
		addView(leftBackButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		titleView = new TextView(context);
		titleView.setGravity(Gravity.CENTER);
		titleView.setSingleLine(true);
		// setTextSize(float) uses sp units, so 18 scales with the user's font setting.
		titleView.setTextSize(18);
		// Zero width with weight 1 gives the title all space the buttons leave, so a long title is
		// cut to a single line.
		addView(titleView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

		rightGeneralButton = new Button(context);
		rightGeneralButton.setVisibility(View.GONE);
		addView(rightGeneralButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	}

	public TextView getTitleView() {
		return titleView;
	}

	public Button getRightGeneralButton() {
		return rightGeneralButton;
	}

	public void setLeftBackButtonVisible(boolean visible) {
		leftBackButton.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	public Button addImageButton(int drawableResId) {
		Button button = new Button(getContext());
		button.setBackgroundResource(drawableResId);
		// Each new button goes at the right button's current index, pushing it right. Buttons
		// added one after another appear left to right in call order.
		addView(button, indexOfChild(rightGeneralButton), new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		return button;
	}
}
