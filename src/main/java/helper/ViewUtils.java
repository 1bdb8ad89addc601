/*
 * Static helpers for forms and views. One builds a form-encoded body from a map, one stretches a
 * ListView to the full height of its rows, and one looks up a device icon drawable by a name
 * derived from the input.
 */
package helper;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

public abstract class ViewUtils {
	public static final String CURRENCY = "USD";

	/**
	 * Joins the entries in the map's iteration order as key=value pairs separated by '&', with
	 * both sides URL-encoded as UTF-8. For example {"a": "x y", "b": null} gives "a=x+y&b=", and
	 * an empty map gives "".
	 */
	public static String toPostData(Map data) {
		StringBuilder sb = new StringBuilder();
		Iterator it = data.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry e = (Map.Entry) it.next();
			if (sb.length() > 0)
				sb.append('&');
			sb.append(encode(e.getKey())).append('=').append(encode(e.getValue()));
		}
		return sb.toString();
	}

	private static String encode(Object o) {
		try {
			// A null key or value becomes the empty string rather than "null".
			return URLEncoder.encode(o == null ? "" : String.valueOf(o), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// Every Java platform supports UTF-8, so this only turns the checked exception into an
			// unchecked one.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Sizes a ListView inside a scrolling parent to the height of all its rows.
	 */
	public static void fitListViewHeight(ListView listView) {
		ListAdapter adapter = listView.getAdapter();
		if (adapter == null)
			return;
		// Each row may be at most as wide as the list and as tall as it likes, so it reports its
		// natural height.
		int width = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.AT_MOST);
		int height = 0;
		for (int i = 0; i < adapter.getCount(); i++) {
			// A new row view is created for every position, with no recycled view passed in.
			View item = adapter.getView(i, null, listView);
			item.measure(width, View.MeasureSpec.UNSPECIFIED);
			height += item.getMeasuredHeight();
		}
		ViewGroup.LayoutParams params = listView.getLayoutParams();
		// n rows have n-1 dividers, so three 50 px rows with 2 px dividers give 150 + 2*2 = 154.
		// Math.max keeps an empty adapter at 0 instead of minus one divider.
		params.height = height + listView.getDividerHeight() * Math.max(adapter.getCount() - 1, 0);
		listView.setLayoutParams(params);
	}

	/**
	 * The icon drawable named common_mall_device_&lt;short name&gt;, else the default picture.
	 */
	public static int getDeviceIconRes(String shortName) {
		MyApplication app = MyApplication.getInstance();
		// The name is lowercased and every character outside a-z, 0-9 and '_' becomes '_', so
		// "iPhone-X" looks up common_mall_device_iphone_x.
		int id = shortName == null ? 0 : app.getResources().getIdentifier(
				"common_mall_device_" + shortName.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_]", "_"),
				"drawable", app.getPackageName());
		// getIdentifier returns 0 when no such drawable exists; a null shortName also ends here
		// with the default picture.
		return id != 0 ? id : R.drawable.common_mall_default_pic;
	}
}
