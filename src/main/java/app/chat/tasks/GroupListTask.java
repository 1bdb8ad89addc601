/*
 * Fetches the group list in the background through GroupCache.requestGroupList and ignores any
 * execute arguments. On the UI thread, a successful reply is parsed and passed to the subclass's
 * onGroupsLoaded, while a failed or null reply is only logged.
 */
package app.chat.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.selsatec.chat.cache.GroupCache;
import com.selsatec.chat.network.http.HttpRestHelper;
import com.evaserver.framework.dto.DataFromServer;

import java.util.ArrayList;

public abstract class GroupListTask extends AsyncTask
{
	private static final String TAG = GroupListTask.class.getSimpleName();

	private Context context;

	public GroupListTask(Context context)
	{
		this.context = context;
	}

	@SuppressWarnings("deprecation")
	@Override
	protected DataFromServer doInBackground(Object... params)
	{
		return GroupCache.requestGroupList(this.context);
	}
	
	@Override
	protected void onPostExecute(Object result)
	{
		handleResult((DataFromServer) result);
	}

	protected void handleResult(DataFromServer dfs) {
		if (dfs != null && dfs.isSuccess()) {
			ArrayList dtoList = HttpRestHelper.parseGroupList((String)dfs.getReturnValue());

			this.onGroupsLoaded(dtoList);
			Log.d(TAG, "群组列表读取成功，共有群组数：" + dtoList.size());
		}
		else {
			Log.e(TAG, "群组列表从服务端获取失败.");
		}
	}
	
	/**
	 * Runs on the UI thread, and only after a successful reply.
	 */
	protected abstract void onGroupsLoaded(ArrayList dtoList);
}
