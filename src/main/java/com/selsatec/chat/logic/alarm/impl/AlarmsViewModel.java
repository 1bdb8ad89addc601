/*
 * Bridges the conversation store to LiveData for the main screen. It registers an observer on the
 * store when constructed and removes it in onCleared, so a cleared model stops receiving store
 * changes. Store changes may arrive on any thread and are posted, while refreshAlarms reloads on
 * the calling thread and sets the value directly. The unread count is a separate LiveData, so
 * counting does not re-trigger the list observer.
 */
package com.selsatec.chat.logic.alarm.impl;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.selsatec.chat.MyApplication;
import com.selsatec.chat.cache.ChatMessageStore;

import java.util.List;
import java.util.Observer;

import alarm.AlarmRecord;

/**
 * Feeds the conversation ("alarms") list and the unread count of the main screen.
 * refreshAlarms() reloads the list and posts it; refresh() only recounts the unread messages,
 * so an observer of the list may call refresh() without a loop.
 */
public class AlarmsViewModel extends ViewModel {

    private final MutableLiveData<List> alarmsLiveData = new MutableLiveData<>();
    private final MutableLiveData<Integer> alarmsUnreadLoadedLiveData = new MutableLiveData<>();
    private final MutableLiveData<Object> netConnectionChangeLiveData = new MutableLiveData<>();
    private final MutableLiveData<AlarmRecord> bbsAlarmLiveData = new MutableLiveData<>();

    /**
     * The store calls it on any thread whenever a conversation changes.
     */
    private final Observer storeObserver = (observable, arg) -> alarmsLiveData.postValue(getStore().getAlarmList());

    public AlarmsViewModel() {
        // The store keeps this observer, and through it the model, until onCleared removes it.
        getStore().addObserver(storeObserver);
    }

    private static ChatMessageStore getStore() {
        return MyApplication.getInstance().getAppContainer().getChatMessageStore();
    }

    public MutableLiveData<List> getAlarmsLiveData() {
        return alarmsLiveData;
    }

    public MutableLiveData<Integer> getAlarmsUnreadLoadedLiveData() {
        return alarmsUnreadLoadedLiveData;
    }

    public MutableLiveData<Object> getNetConnectionChangeLiveData() {
        return netConnectionChangeLiveData;
    }

    public MutableLiveData<AlarmRecord> getBbsAlarmLiveData() {
        return bbsAlarmLiveData;
    }

    /**
     * Reloads the list from the database on the calling (main) thread, because the list adapter
     * shows the store's own list object.
     */
    public void refreshAlarms() {
        ChatMessageStore store = getStore();
        store.loadAlarms(MyApplication.getInstance());
        // setValue is allowed only on the main thread, which is why this must be called from it.
        alarmsLiveData.setValue(store.getAlarmList());
    }

    public void refresh() {
        // postValue lets this run from any thread; getUnreadCount sums the counts under the
        // store's lock.
        alarmsUnreadLoadedLiveData.postValue(getStore().getUnreadCount());
    }

    @Override
    protected void onCleared() {
        getStore().deleteObserver(storeObserver);
    }
}
