/*
 * Static UI helpers: thread-safe toasts, alert and confirm dialogs built with AlertDialogBuilder,
 * dp-to-px conversion, soft keyboard control, a live text length counter, bottom navigation
 * long-press handling and case-insensitive keyword highlighting. They keep no state between calls.
 */
package com.selsatec.android.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.selsatec.android.widget.alert.AlertDialogs;
import com.selsatec.chat.R;

import java.util.List;
import java.util.function.Consumer;

public class WidgetUtils {

	public enum ToastType {
		OK,
		INFO,
		WARN,
		ERROR
	}

	public static void showToast(Context context, String message, ToastType type) {
		show(context, message, Toast.LENGTH_SHORT);
	}

	public static void showToastLong(Context context, String message, ToastType type) {
		show(context, message, Toast.LENGTH_LONG);
	}

	private static void show(Context context, String message, int duration) {
		// A null context makes the toast a silent no-op.
		if (context == null)
			return;
		// The application context outlives a closing activity. Posting to the main looper lets any
		// thread call these methods.
		final Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(appContext, message, duration).show());
	}

	public static void showAlert(Context context, String message) {
		// The one-message form uses the general prompt string as its title.
		showAlert(context, context.getString(R.string.general_prompt), message);
	}

	public static void showAlert(Context context, String title, String message) {
		new AlertDialogs.AlertDialogBuilder(context)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton(context.getString(R.string.general_ok), null)
				.show();
	}

	/**
	 * The message comes before the title here, the reverse of showAlert.
	 */
	public static void showConfirm(Context context, String message, String title,
			Consumer<Object> onOk, Consumer<Object> onCancel) {
		new AlertDialogs.AlertDialogBuilder(context)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton(context.getString(R.string.general_ok), (dialog, which) -> {
					// Either callback may be null. When present, it receives the DialogInterface
					// that was clicked.
					if (onOk != null)
						onOk.accept(dialog);
				})
				.setNegativeButton(context.getString(R.string.general_cancel), (dialog, which) -> {
					if (onCancel != null)
						onCancel.accept(dialog);
				})
				.show();
	}

	public static int dip2px(Context context, float dp) {
		// Adding 0.5 before truncating rounds to the nearest pixel. For example, 10 dp at density
		// 2.75 gives 27.5 + 0.5 = 28 px.
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	public static void setDrawableLeft(Context context, int drawableResId, TextView view) {
		Drawable drawable = ContextCompat.getDrawable(context, drawableResId);
		// Intrinsic bounds means the drawable is shown at its own size, to the left of the text,
		// and other compound drawables are cleared.
		view.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
	}

	public static void showSoftInput(EditText editText, boolean show) {
		InputMethodManager imm = (InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		if (show) {
			editText.requestFocus();
			// The show request is posted, so it runs after the focus request has taken effect.
			editText.post(() -> imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT));
		} else {
			imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
		}
	}

	public static void bindTextLengthCounter(EditText editText, TextView counterView) {
		// The counter shows the current length at once, then after every edit. Lengths are counted
		// in chars.
		counterView.setText(String.valueOf(editText.length()));
		editText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				counterView.setText(String.valueOf(s.length()));
			}
		});
	}

	public static void setupMenuItems(BottomNavigationView navigationView, List<Integer> itemIds) {
		Menu menu = navigationView.getMenu();
		// IDs not in the menu are skipped.
		for (Integer id : itemIds) {
			if (menu.findItem(id) == null)
				continue;
			View itemView = navigationView.findViewById(id);
			if (itemView != null)
				itemView.setOnLongClickListener(v -> true);
		}
	}

	public static CharSequence highlightKeyword(Context context, String text, String keyword, int colorResId) {
		// A null text gives an empty string. A null or empty keyword gives the text with no
		// highlight.
		if (text == null)
			return "";
		SpannableString span = new SpannableString(text);
		if (keyword == null || keyword.isEmpty())
			return span;
		int color = ContextCompat.getColor(context, colorResId);
		// Both strings are lower-cased so matching ignores case.
		String lowerText = text.toLowerCase();
		String lowerKeyword = keyword.toLowerCase();
		int index = lowerText.indexOf(lowerKeyword);
		while (index >= 0) {
			// Matches do not overlap: the search resumes after each one. For example, text
			// "Abcabc" with keyword "BC" colours chars 1 to 3 and 4 to 6.
			span.setSpan(new ForegroundColorSpan(color), index, index + keyword.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			index = lowerText.indexOf(lowerKeyword, index + keyword.length());
		}
		return span;
	}
}
