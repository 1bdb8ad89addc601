/*
 * Base list adapter backed by a raw ArrayList. Each row is a position in the list, and subclasses
 * supply getView using layoutInflater and itemResId.
 */
package com.selsatec.android.widget;

import android.app.Activity;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import java.util.ArrayList;

public abstract class ArrayListAdapter extends BaseAdapter {

	protected Activity context;
	protected LayoutInflater layoutInflater;
	protected int itemResId;
	protected ArrayList listData;

	public ArrayListAdapter(Activity context, int itemResId) {
		this.context = context;
		this.layoutInflater = LayoutInflater.from(context);
		this.itemResId = itemResId;
		// createListData runs inside this constructor, so an override runs before the subclass's
		// own fields are set.
		this.listData = createListData();
	}

	protected ArrayList createListData() {
		return new ArrayList();
	}

	public ArrayList getListData() {
		return listData;
	}

	public void setListData(ArrayList listData) {
		this.listData = listData;
	}

	@Override
	public int getCount() {
		// A null list counts as empty here, but getItem would still throw on it.
		return listData == null ? 0 : listData.size();
	}

	@Override
	public Object getItem(int position) {
		return listData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
}
