/*
 * Supplies the contact list screen with friend data through two LiveData objects. Full lists flow
 * from the friend cache through reloadFriendsData, which runs reloadContact in the background to
 * turn a snapshot of the friends into ContactItem objects posted to friendListLiveData. Smaller
 * changes reach updateLiveData from two observers registered in the constructor: one for online
 * and offline events, and one for changes to the cached friend list, where an addition triggers a
 * full reload instead. The atomic pendingReloadCount, shared by reloadFriendsData and
 * reloadContact, folds overlapping reload requests into one follow-up run, and onCleared removes
 * both observers.
 */
package com.selsatec.chat.logic.contact.viewmodel;

import android.util.Log;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import app.concurrent.TaskRunner;

import com.selsatec.android.ArrayListObservable;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.cache.FriendCache;
import com.evaserver.chat.http.logic.dto.UserEntity;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.atomic.AtomicInteger;

import listitem.ContactItem;
import observer.LiveStatusObserver;

public class FriendsViewModel extends ViewModel {

    private static final String TAG = "FriendsViewModel";

    /**
     * 各层级联系人列表（实时更新用）。
     */
    private MutableLiveData friendListLiveData = null;

    /**
     * 用于LiveData修改（UI中观察）的livedata载体。
     */
    private MutableLiveData updateLiveData = null;

    /**
     * 好友在线信息实时改变的观察者。
     */
    private Observer liveStatusObserver = null;

    /**
     * 好友的实时数据改变的观察者。
     */
    private Observer listDataObserver = null;

    // 正在进行中的重载次数，大于0时不再重复发起重载
    private final AtomicInteger pendingReloadCount = new AtomicInteger(0);

    /**
     * 本ViewModel内的数据变量初始化。
     */
    private void initLiveData() {
        Log.i(TAG, "@@@@\u3010FriendsViewModel\u3011initLiveData\u88ab\u8c03\u7528\u4e86\uff01");

        // Each piece is created only while it is still null, so a repeated call reuses what exists
        // and never registers an observer twice.
        if(friendListLiveData == null) {
            friendListLiveData = new MutableLiveData<>();
        }

        if(updateLiveData == null) {
            updateLiveData = new MutableLiveData<>();
        }

        if(liveStatusObserver == null) {
            liveStatusObserver = new LiveStatusObserver() {
                @Override
                protected void onOffline(String useruid, String nickname) {
                    Log.i(TAG, "@@@@\u3010FriendsViewModel\u3011"+useruid+"\u4e0b\u7ebf\u4e86<-\uff0c\u9a6c\u4e0a\u901a\u8fc7postValue\u901a\u77e5ui\uff01");
                    // Here updateLiveData carries a nickname String. List changes post UpdateDataToObserver
                    // or null, so UI observers must handle every one of these.
                    updateLiveData.postValue(nickname);
                }

                @Override
                protected void onOnline(String useruid, String nickname) {
                    Log.i(TAG, "@@@@\u3010FriendsViewModel\u3011"+useruid+"\u4e0a\u7ebf\u4e86->\uff0c\u9a6c\u4e0a\u901a\u8fc7postValue\u901a\u77e5ui\uff01");
                    updateLiveData.postValue(nickname);
                }
            };
            // Registered through a static UserEntity method. onCleared removes this same observer.
            UserEntity.addLiveStatusChangeObs(liveStatusObserver);
            Log.i(TAG, "@@@@\u3010FriendsViewModel\u3011initLiveData\u4e2d.setLiveStatusChangeObs(this.friendsLiveStatusChangeObs)\uff01");
        }

        if(listDataObserver == null) {
            listDataObserver = (observable, o) -> this.onListDataChanged(observable, o);
            // The lambda captures this ViewModel, and it is deleted again in onCleared through the
            // same getFriends(null, false) call.
            MyApplication.getInstance().getAppContainer().getFriendCache().getFriends(null, false).addObserver(listDataObserver);
            Log.i(TAG, "@@@@\u3010FriendsViewModel\u3011initLiveData\u4e2d..getRosterData().addObserver(this.listDatasObserver)\uff01");
        }
    }

    /**
     * postValue lets this run on whatever thread notifies the cache. An add update starts a full
     * reload and posts nothing. Any other update type is posted as is, and a null argument posts
     * null.
     */
    private void onListDataChanged(Observable observable, Object o) {
        ArrayListObservable.UpdateDataToObserver updateData = null;

        if(o != null) {
            updateData = (ArrayListObservable.UpdateDataToObserver)o;
            // 如果是增加了一条新数据，则重新加载整个好友列表
            if(updateData.getUpdateType() == ArrayListObservable.UpdateTypeToObserver.add) {
                Log.i(TAG, "@@@@\u3010FriendsViewModel\u3011\u5168\u5c40\u6570\u636e\u6a21\u578b\u4e2d\u5df2add\u4e86\u4e00\u6761\u6570\u636e\uff0c\u9a6c\u4e0areloadFriendsData(..)\uff01");
                reloadFriendsData();
                return;
            }
        }

        Log.i(TAG, "@@@@\u3010FriendsViewModel\u3011\u5168\u5c40\u6570\u636e\u6a21\u578b\u4e2d\u6570\u636e\u5df2\u53d1\u751f\u6539\u52a8\uff0c\u9a6c\u4e0a\u901a\u8fc7postValue\u901a\u77e5ui\u5c42\uff01");
        updateLiveData.postValue(updateData);
    }

    /**
     * Runs on the background thread started by reloadFriendsData. The friend list is copied with a
     * shallow clone before ContactItem.fromFriends converts it; null is passed when the cache has
     * no list.
     */
    private void reloadContact() {
        long startTime = System.currentTimeMillis();

        FriendCache friendCache = MyApplication.getInstance().getAppContainer().getFriendCache();
        ArrayList friends = friendCache.getFriends(null, false).getDataList();

        if(friendListLiveData != null) {
            ArrayList contactItems = ContactItem.fromFriends(friends != null ? (ArrayList) friends.clone() : null);
            friendListLiveData.postValue(contactItems);
        }

        // Reload calls made meanwhile were counted: one more reload runs for them.
        if(pendingReloadCount.getAndSet(0) > 1)
            reloadFriendsData();
        Log.i(TAG, "@@@@\u3010FriendsViewModel\u3011reloadContact\u5b8c\u6210\uff0c\u8017\u65f6\uff1a"+(System.currentTimeMillis()-startTime)+"ms");
    }

    /**
     * 重新加载各层级联系人列表（已有重载进行中时，它结束后再重载一次）。
     */
    public void reloadFriendsData() {

        Log.i(TAG, "@@@@\u3010FriendsViewModel\u3011reloadFriendsData\u6b63\u5728\u88ab\u8c03\u7528\u3002\u3002\u3002\u3002");

        // A reload in progress only counts this call and runs once more when it ends.
        if(pendingReloadCount.getAndIncrement() > 0)
            return;

        // For example, a first call moves the count from 0 to 1 and starts this task. Two calls
        // during the task raise it to 3 and return. When the task ends, getAndSet(0) returns 3,
        // which is above 1, so exactly one more reload starts. With no extra calls it returns 1,
        // and nothing repeats.
        TaskRunner.runInBackground(() -> {
            reloadContact();
        });
    }

    /**
     * Default constructor
     */
    public FriendsViewModel() {
        initLiveData();
    }

    @Override
    protected void onCleared() {
        super.onCleared();

        Log.i(TAG, "@@@@\u3010FriendsViewModel\u3011onCleared\u88ab\u8c03\u7528\u4e86\uff01");
        // Both observers are removed, so neither the UserEntity registry nor the friend cache
        // keeps calling into a cleared ViewModel.
        UserEntity.removeLiveStatusChangeObs(this.liveStatusObserver);

        if(listDataObserver != null) {
            MyApplication.getInstance().getAppContainer().getFriendCache().getFriends(null, false).deleteObserver(listDataObserver);
        }
    }

    /**
     * 好友数据或在线状态变动时通知UI的livedata。
     *
     * @return the updateLiveData
     */
    public MutableLiveData getUpdateLiveData() {
        return this.updateLiveData;
    }

    /**
     * 通知好友列表刷新的livedata。
     *
     * @return friendListLiveData
     */
    public MutableLiveData getFriendListLiveData() {
        // Nothing is posted here until the first reload has run. After that, each value is the
        // ArrayList built by ContactItem.fromFriends.
        return this.friendListLiveData;
    }
}
