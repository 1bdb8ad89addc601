/*
 * Fetches the friend list in the background, stores each friend's public key, and hands the parsed
 * list to a subclass through onFriendsLoaded. doInBackground copies its arguments into a String
 * array for requestInBackground, which ignores them and calls FriendCache.requestFriendList.
 * onPostExecute feeds the reply to handleResult.
 */
package app.chat.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.selsatec.chat.cache.FriendCache;
import com.selsatec.chat.dto.UserEntityExtend;
import com.selsatec.chat.network.http.HttpRestHelper;
import com.selsatec.chat.utils.EncryptedPrefs;
import com.evaserver.framework.dto.DataFromServer;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * 好友列表异步加载类.
 */
public abstract class FriendListTask extends AsyncTask
{
	private static final String TAG = "FriendListTask";

	private Context context;

	/**
	 * 缺省构造方法.
     */
	public FriendListTask(Context context)
	{
		this.context = context;
	}

	@SuppressWarnings("deprecation")
	protected DataFromServer requestInBackground(String... params)
    {
		return FriendCache.requestFriendList(this.context);
    }

	protected void handleResult(DataFromServer result)
    {
		if (result != null && result.isSuccess())
		{
			ArrayList<UserEntityExtend> list = HttpRestHelper.parseFriendList((String) result.getReturnValue());

			if(list != null && !list.isEmpty()) {
				for(UserEntityExtend u:list) {
					u.setLiveStatus(u.getLiveStatus());
					
					// 存储对方的公钥
					EncryptedPrefs.setLocalUserToFriendPublicKey(context, u.getUser_uid(), u.getUpbk());
				}
			}
			
			// Called after any successful reply, even when parsing yields null or an empty list,
			// so implementations must accept both. After a failed reply it is not called at all.
			this.onFriendsLoaded(list);

			Log.d(TAG, "好友列表读取成功，共有好友数：" + (list != null ? list.size() : 0));
		}
		else
		{
			Log.e(TAG, "好友列表从服务端获取失败.");
		}
    }

	@Override
	protected Object doInBackground(Object[] params)
	{
		// Arrays.copyOf throws ArrayStoreException if any argument is not a String.
		return requestInBackground(Arrays.copyOf(params, params.length, String[].class));
	}
	
	@Override
	protected void onPostExecute(Object result)
	{
		handleResult((DataFromServer) result);
	}

	protected abstract void onFriendsLoaded(ArrayList<UserEntityExtend> friendUserList);
}
