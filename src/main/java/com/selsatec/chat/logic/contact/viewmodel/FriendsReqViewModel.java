/*
 * Holds no state of its own: both the LiveData and the count it sets live in the app container, so
 * every screen observing it sees the same value.
 */
package com.selsatec.chat.logic.contact.viewmodel;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.selsatec.chat.MyApplication;
import com.selsatec.chat.network.http.HttpRestHelper;
import com.evaserver.framework.dto.DataFromServer;

import java.util.ArrayList;

import app.chat.tasks.OfflineFriendRequestTask;
import app.concurrent.TaskRunner;

/**
 * Unread friend-request count of the main screen's badge; refresh() asks the server again.
 */
public class FriendsReqViewModel extends ViewModel {

    public MutableLiveData<Integer> getUnreadCountChangedLiveData() {
        return MyApplication.getInstance().getAppContainer().getFriendRequestUnreadCount();
    }

    public void refresh() {
        TaskRunner.runInBackground(() -> {
            DataFromServer dfs = OfflineFriendRequestTask.fetchFriendRequests(MyApplication.getInstance());
            // On a failed or empty response the count is left unchanged; a null parse result sets
            // it to 0.
            if (dfs != null && dfs.isSuccess()) {
                ArrayList requests = HttpRestHelper.parseFriendRequests((String) dfs.getReturnValue());
                MyApplication.getInstance().getAppContainer().setFriendRequestUnreadCount(
                        requests == null ? 0 : OfflineFriendRequestTask.countUnreadRequests(requests), true);
            }
        });
    }
}
