/*
 * Wraps an ArrayList as an Observable, so observers hear about list changes. Each change can send
 * an UpdateDataToObserver that names the kind of change and the element involved. Every mutator
 * takes a notifyNow flag, which lets callers batch several edits and then call notifyUpdate once.
 */
package com.selsatec.android;

import java.util.ArrayList;
import java.util.Observable;

public class ArrayListObservable<T> extends Observable {

	public enum UpdateTypeToObserver {
		add,
		remove,
		unknow
	}

	public static class UpdateDataToObserver<T> {
		private final UpdateTypeToObserver updateType;
		private final T data;

		public UpdateDataToObserver(UpdateTypeToObserver updateType, T data) {
			this.updateType = updateType;
			this.data = data;
		}

		public UpdateTypeToObserver getUpdateType() {
			return updateType;
		}

		public T getData() {
			return data;
		}
	}

	private ArrayList<T> dataList = new ArrayList<>();

	public ArrayList<T> getDataList() {
		return dataList;
	}

	public void setDataList(ArrayList<T> dataList, boolean notifyNow) {
		// A null list is replaced with an empty one, so get and the mutators never meet a null
		// list. A replaced list is reported as unknow with null data, because no single element
		// describes it.
		this.dataList = dataList != null ? dataList : new ArrayList<>();
		if (notifyNow)
			notifyUpdate(new UpdateDataToObserver<T>(UpdateTypeToObserver.unknow, null));
	}

	public T get(int index) {
		return dataList.get(index);
	}

	public void add(int index, T data, boolean notifyNow) {
		// The index must be between 0 and size inclusive, or ArrayList throws before any observer
		// is notified.
		dataList.add(index, data);
		if (notifyNow)
			notifyUpdate(new UpdateDataToObserver<>(UpdateTypeToObserver.add, data));
	}

	public T remove(int index, boolean notifyNow) {
		// The removed element is both returned and sent to observers. An out-of-range index throws
		// before any notice is sent.
		T removed = dataList.remove(index);
		if (notifyNow)
			notifyUpdate(new UpdateDataToObserver<>(UpdateTypeToObserver.remove, removed));
		return removed;
	}

	public void notifyUpdate(UpdateDataToObserver<T> data) {
		// notifyObservers does nothing unless the changed flag is set, so setChanged must come
		// first. Observers then receive the UpdateDataToObserver as their argument.
		setChanged();
		notifyObservers(data);
	}
}
