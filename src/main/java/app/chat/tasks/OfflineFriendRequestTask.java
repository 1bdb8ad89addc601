/*
 * Loads pending friend requests for the local user and turns them into the friend-request row of
 * the chat list plus an unread counter. doInBackground calls fetchFriendRequests.
 * handleFriendRequests shows the first returned request and takes the count from
 * countUnreadRequests.
 */
package app.chat.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.selsatec.chat.MyApplication;
import com.selsatec.chat.network.http.HttpRestHelper;
import com.selsatec.chat.utils.DialogToastUtils;
import com.selsatec.chat.utils.PreferenceStore;
import com.evaserver.chat.http.logic.dto.UserEntity;
import com.evaserver.framework.dto.DataFromServer;

import java.util.ArrayList;

import util.StringUtils;
import core.AppContainer;

public class OfflineFriendRequestTask extends AsyncTask
{
	private Context context;
	
	public OfflineFriendRequestTask(Context context)
	{
		this.context = context;
	}

	/**
	 * Counts requests whose time in ex10 is later than the last friend refresh. It walks from the
	 * start and stops at the first older entry, so it expects the newest first, and it skips
	 * entries without a positive time. With a last refresh of 100 and times 300, 0, 200, 50, 400,
	 * the count is 2. When no refresh time is stored, every entry counts.
	 */
	public static int countUnreadRequests(ArrayList dtoList) {
		// 计算出本次"未读"加好友请求总数
		long startT = System.currentTimeMillis();
		int newRequestCount = 0;
		long lft = PreferenceStore.getLastFriendRefreshTime(MyApplication.getInstance());
		if(lft > 0) {
			for (UserEntity ue : (ArrayList<UserEntity>) dtoList) {
				long freq_time = StringUtils.parseLong(ue.getEx10(), 0L);
				if (freq_time <= 0)
					continue;
				if (freq_time > lft)
					newRequestCount++;
				else
					break;
			}
		} else {
			newRequestCount = dtoList.size();
		}
		Log.i(OfflineFriendRequestTask.class.getSimpleName(), "计算出的本次\"未读\"加好友请求总数是 "+newRequestCount
				+"，总耗时"+(System.currentTimeMillis()- startT)+"ms !");
		return newRequestCount;
	}
	
	public static DataFromServer fetchFriendRequests(Context context)
	{
		AppContainer container = MyApplication.getInstance().getAppContainer();
		UserEntity localUser = container.getLocalUserInfo();

		DataFromServer resultValue;
		if(localUser != null)
			resultValue = HttpRestHelper.queryFriendRequests(localUser.getUser_uid());
		else
		{
			// Without a local user, no query is made: an error dialog is shown and a default
			// failure is returned.
			DialogToastUtils.showUnrecoverableErrorDialog(context);
			return DataFromServer.createDefaultFailed();
		}
		return resultValue;
	}

	@Override
	protected DataFromServer doInBackground(Object... params)
	{
		return fetchFriendRequests(this.context);
	}
	
	@Override
	protected void onPostExecute(Object result)
	{
		handleFriendRequests((DataFromServer) result);
	}

	protected void handleFriendRequests(DataFromServer dfs) {
		if (dfs != null && dfs.isSuccess()) {
			String jsonData = (String)dfs.getReturnValue();
			ArrayList dtoList = HttpRestHelper.parseFriendRequests(jsonData);
			
			// An empty or unparseable list leaves the row and the counter untouched.
			if (dtoList != null && dtoList.size() > 0)
			{
				Log.d(OfflineFriendRequestTask.class.getSimpleName(), "离线好友请求读取成功，共有请求数：" + dtoList.size());

				// 以最新一条请求更新消息列表中的好友请求项
				UserEntity first = (UserEntity) dtoList.get(0);
				long mDate = StringUtils.parseLong(first.getEx10(), 0L);
				int newRequestCount = countUnreadRequests(dtoList);
				MyApplication.getInstance().getAppContainer().getChatMessageStore().updateFriendRequestItem(first.getUser_uid(),
						first.getNickname(), mDate, newRequestCount, true, false);
				MyApplication.getInstance().getAppContainer().setFriendRequestUnreadCount(newRequestCount, true);
				
			} 
		}
		else {
			Log.e(OfflineFriendRequestTask.class.getSimpleName(), "离线好友请求从服务端获取失败.");
		}
	}
}
