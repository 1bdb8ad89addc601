/*
 * Asks the server to remove a friend and, on success, clears local traces of that friend and
 * returns to the main screen. doInBackground takes the first UserEntity argument and keeps it in
 * the user field for the UI-thread step. It sends the local user's uid together with the friend's
 * uid, and onPostExecute hands the server reply to onDeleteResult.
 */
package app.chat.tasks;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import app.util.AsyncTask2;

import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.cache.FriendCache;
import com.selsatec.chat.network.http.HttpRestHelper;
import com.evaserver.chat.http.logic.dto.UserEntity;
import com.evaserver.framework.dto.DataFromServer;

import java.text.MessageFormat;

public class DeleteFriendTask extends AsyncTask2
{
	private static final String TAG = "DeleteFriendTask";

	private final Context context;
	private UserEntity user = null;

	public DeleteFriendTask(Context context)
	{
		this.context = context;
	}

	@SuppressWarnings("deprecation")
	private DataFromServer sendDeleteRequest(final UserEntity friend)
	{
		if(friend!=null)
		{
			String requestUserUid = MyApplication.getInstance().getAppContainer().getLocalUserInfo().getUser_uid();

			return HttpRestHelper.submitDeleteFriend(requestUserUid, friend.getUser_uid());
		}
		return null;
	}

	@Override
	protected Object doInBackground(Object... params)
	{
		return requestDeleteInBackground((UserEntity[]) params);
	}

	@Override
	protected void onPostExecute(Object result)
	{
		onDeleteResult((DataFromServer) result);
	}

	protected DataFromServer requestDeleteInBackground(UserEntity... params)
	{
		// With no argument, user stays null and null is returned. onDeleteResult then takes the
		// failure branch, where reading the nickname throws, and the catch logs that.
		if(params!=null && params.length > 0)
		{
			user = params[0];
			return sendDeleteRequest(user);
		}
		return null;
	}

	protected void onDeleteResult(final DataFromServer dfs)
	{
		try
		{
			if (dfs!=null && dfs.isSuccess())
			{
				// 删除与该联系人相关的聊天记录并刷新界面
				int delRecords = MyApplication.getInstance().getAppContainer().getChatMessageStore().deleteMessages(4, user.getUser_uid());
				MyApplication.getInstance().getAppContainer().getChatMessageStore().refreshAfterDelete(context, delRecords, true, true, true);

				// 及时更新本地的好友缓存
				FriendCache cache = MyApplication.getInstance().getAppContainer().getFriendCache();
				// The success toast appears only when the cache exists and actually removed the
				// uid. The chat cleanup above and the jump home happen either way.
				if(cache !=null && cache.removeFriend(user.getUser_uid()))
				{
					// 提示用户已成功删除
					WidgetUtils.showToast(this.context, MessageFormat.format(context.getString(R.string.roster_list_delete_return_success), user.getNickNameWithRemark()), WidgetUtils.ToastType.OK);
				}

				// 返回首页
				Intent mainIntent = new Intent(context.getPackageName() + ".main");
				// The action is the package name plus .main, so this implicit intent opens
				// whichever activity declares that action.
				context.startActivity(mainIntent);
			}
			else
			{
				// When dfs is null, null is formatted in place of the server's return value.
				WidgetUtils.showToast(this.context, MessageFormat.format(context.getString(R.string.roster_list_delete_return_failure), user.getNickNameWithRemark(), dfs == null ? null : dfs.getReturnValue()), WidgetUtils.ToastType.WARN);
			}
		}
		catch (Exception e)
		{
			Log.w(TAG, e);
		}
	}
}
