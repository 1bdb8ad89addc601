/*
 * Groups ActionItem, an immutable record of an action: a numeric id, a title and an icon drawable.
 */
package com.selsatec.android.widget;

import android.graphics.drawable.Drawable;

public class ActionGrid {

	public static class ActionItem {
		private final int id;
		private final String title;
		private final Drawable icon;

		public ActionItem(int id, String title, Drawable icon) {
			this.id = id;
			this.title = title;
			this.icon = icon;
		}

		public int getId() {
			return id;
		}

		public String getTitle() {
			return title;
		}

		public Drawable getIcon() {
			return icon;
		}
	}
}
