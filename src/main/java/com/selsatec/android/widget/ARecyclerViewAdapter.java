/*
 * Generic RecyclerView adapter base that keeps a data list followed by a tail of registered item
 * types, and wires click and long-click listeners onto every bound row. The item count is the data
 * size plus the item type count; positions below the data size are data rows, and the rest map to
 * item types. A data observer registered in the constructor funnels every change notification,
 * including those fired by setDataList and addItemType, into onDataChanged for subclasses. View
 * holder creation is left to subclasses.
 */
package com.selsatec.android.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import listitem.ItemBinder;

/**
 * RecyclerView的基类Adapter。
 *
 * @param <T> 数据类型
 */
public class ARecyclerViewAdapter<T> extends RecyclerView.Adapter {
	protected OnItemClickListener clickListener;
	protected OnItemLongClickListener longClickListener;
	protected LayoutInflater inflater;
	protected @LayoutRes
	int layoutRes;
	protected Context context;
	/**
	 * Raw List created by createDataList during construction; setDataList replaces the reference
	 * with the caller's list rather than copying it.
	 */
	protected List dataList = null;
	protected List itemTypes;

	public interface OnItemClickListener {
		void onItemClick(int position);
	}
	public interface OnItemLongClickListener {
		boolean onItemLongClick(int position);
	}


	private void onItemClick(int position, View view){
		clickListener.onItemClick(position);
	}

	private boolean onItemLongClick(int position, View view){
		return longClickListener.onItemLongClick(position);
	}

	public ARecyclerViewAdapter(Context context, @LayoutRes int layoutResId, OnItemClickListener clickListener){
		this(context,layoutResId,clickListener,null);

	}


	public ARecyclerViewAdapter(Context context, @LayoutRes int layoutResId, OnItemClickListener clickListener, OnItemLongClickListener longClickListener) {
		this.context=context;
		this.inflater = LayoutInflater.from(context);
		this.layoutRes = layoutResId;
		this.clickListener = clickListener;
		this.longClickListener=longClickListener;
		this.dataList = createDataList();
		registerDataObserver();
	}

	public void addItemType(@NonNull Class itemClass, int viewType, ItemBinder itemBinder) {
		if (itemTypes == null) {
			itemTypes = new ArrayList();
		}

		itemTypes.add(new ItemType(itemClass, viewType, itemBinder));
		// Reports the new type at the last adapter position: with 3 data items, the first added
		// type gives 3 + 1 - 1 = 3.
		notifyItemInserted(dataList.size() + getItemTypeCount() - 1);
	}

	public int getDataCount() {
		return dataList.size();
	}

	public boolean isValidPosition(int position){
		// Accepts only data positions 0 to size - 1; an empty list makes every position invalid,
		// and item type positions are never valid.
		return position>=0&&position<=(dataList.size()-1);
	}

	/**
	 * 创建数据列表实例。
	 * @return
	 */
	protected List createDataList() {
		return new ArrayList();
	}

	public Object getItem(int index) {
		if (index < 0) {
			throw new IllegalArgumentException("无效的参数,rowIndex=" + index);
		} else {
			// Indices at or past the data size fall through to List.get, which throws
			// IndexOutOfBoundsException for an ArrayList.
			return dataList.get(index);
		}
	}

	public int getItemCount() {
		return this.getItemTypeCount() + this.getDataCount();
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * 子项改变时的回调。
	 */
	protected void onDataChanged(){

	}

	public int getItemTypeCount() {
		return this.itemTypes == null ? 0 : this.itemTypes.size();
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return null;
	}

	public Context getContext(){
		return context;
	}

	public List getDataList(){
		return dataList;
	}

	/**
	 * 设置列表数据，并更新view。
	 * @param dataList 列表数据
	 */
	public void setDataList(List dataList){
		this.dataList=dataList;
		notifyDataSetChanged();
	}

	protected void registerDataObserver(){
		registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
			@Override
			public void onItemRangeChanged(int positionStart, int itemCount,
										   @Nullable Object payload) {
				onDataChanged();
			}

			@Override
			public void onChanged() {
				onDataChanged();
			}

			@Override
			public void onItemRangeChanged(int positionStart, int itemCount) {
				onDataChanged();
			}

			@Override
			public void onItemRangeInserted(int positionStart, int itemCount) {
				onDataChanged();
			}

			@Override
			public void onItemRangeMoved(int fromPosition, int toPosition,
										 int itemCount) {
				onDataChanged();
			}

			@Override
			public void onItemRangeRemoved(int positionStart, int itemCount) {
				onDataChanged();
			}
		});
	}

	@Override
	public int getItemViewType(int position) {
		// Data rows share view type 100; a tail position maps to 250 plus its offset past the
		// data, so with 3 data items, position 4 gives 4 - 3 + 250 = 251.
		return position < this.dataList.size() ? 100 : position -this.dataList.size() + 250;
	}

	@Override
	public void onBindViewHolder(final RecyclerView.ViewHolder holder,final int position) {

		if(this.clickListener!=null) {
			// The position is read at click time, so listeners report the holder's current position.
			holder.itemView.setOnClickListener((view) -> {
				this.onItemClick(holder.getBindingAdapterPosition(),view);
			});
		}

		if(this.longClickListener!=null){
			// getBindingAdapterPosition returns RecyclerView.NO_POSITION (-1) when the holder is
			// no longer bound, so listeners may receive -1; isValidPosition rejects it.
			holder.itemView.setOnLongClickListener((view)->{
				return this.onItemLongClick(holder.getBindingAdapterPosition(),view);
			});
		}

	}

	public static class ItemType {
		public Class itemClass;
		public int viewType;
		public ItemBinder binder;

		public ItemType(@NonNull Class itemClass, int viewType, ItemBinder binder) {
			this.itemClass = itemClass;
			this.viewType = viewType;
			this.binder = binder;
		}
	}



}
