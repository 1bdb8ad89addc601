/*
 * Opens a group's info screen and queries the server behind a loading dialog when no group data is
 * at hand. openGroupChat starts the task with the group id and the local uid, and doInBackground
 * keeps both in fields for logging. onPostExecute parses the reply, keeps the group cache in step
 * with the user's membership, and either opens the screen for result code 1007 or shows a
 * not-found dialog.
 */
package app.chat.tasks;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.selsatec.android.widget.LoadingDialogTask;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.android.widget.alert.AlertDialogs;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.cache.GroupCache;
import com.selsatec.chat.dto.GroupEntityExtend;
import com.selsatec.chat.network.http.HttpRestHelper;
import com.selsatec.chat.utils.ActivityIntents;
import com.evaserver.chat.http.logic.dto.UserEntity;
import com.evaserver.framework.dto.DataFromServer;
import com.google.gson.Gson;
import monitor.NetworkMonitor;

public class GroupInfoQueryTask extends LoadingDialogTask
{
	private static final String TAG = "GroupInfoQueryTask";

	private String groupId = null;
	private String myUserId = null;
	
	public GroupInfoQueryTask(Activity context)
	{
		super(context, context.getString(R.string.general_loading));
	}

	@Override
	protected DataFromServer doInBackground(Object... params)
	{
		// Expects execute(groupId, myUserId) in that order, both as Strings.
		this.groupId = (String) params[0];
		this.myUserId = (String) params[1];
		
		return HttpRestHelper.queryGroupInfo(groupId, myUserId);
	}
	
	/**
	 * 打开群组界面.
	 */
	@SuppressWarnings("deprecation")
	public static void openGroupChat(Activity context, String groupId, GroupEntityExtend groupExtend)
	{
		// Known group data opens directly. Otherwise a query runs only when the device is online
		// and a local user exists; every other case falls back to the group cache and then to a
		// warning toast.
		if(groupExtend !=null)
		{
			Intent intent = ActivityIntents.groupInfoIntent(context, groupExtend);
			context.startActivityForResult(intent, 1007);
		}
		else
		{
			boolean networkConnected = NetworkMonitor.getInstance().isConnected();
			if(networkConnected)
			{
				UserEntity localUser = MyApplication.getInstance().getAppContainer().getLocalUserInfo();
				if(localUser != null)
				{
					GroupInfoQueryTask groupInfoQueryTask = new GroupInfoQueryTask(context);
					groupInfoQueryTask.execute(groupId, localUser.getUser_uid());
					return;
				}
			}

			GroupCache groupCache = MyApplication.getInstance().getAppContainer().getGroupCache();
			if(groupCache!=null && groupCache.findGroup(groupId) != null)
			{
				Intent intent = ActivityIntents.groupInfoIntent(context, groupCache.findGroup(groupId));
				context.startActivityForResult(intent, 1007);
			}
			else
				WidgetUtils.showToast(context, context.getResources().getString(R.string.chat_message_send_error), WidgetUtils.ToastType.WARN);
		}
	}
	
	@Override
	protected void onPostExecute(Object result)
	{
		GroupEntityExtend groupExtend = null;
		if(result != null)
		{
			String json = (String) result;
			
			// A null reply, or one that parses to null, goes straight to the dialog at the end.
			groupExtend = HttpRestHelper.parseGroupEntityExtend(json);
			if(groupExtend != null)
			{
				Log.i(TAG, "查询了群信息："+(new Gson().toJson(groupExtend)));

				// Membership decides the cache action: a member's entry is refreshed and the
				// screen opens, while a former member's entry is removed by id.
				if(groupExtend.myselfIsInGroup())
				{
					Log.i(TAG, "【查询群信息】gid=" + groupId + ", myUserId=" + myUserId
							+ " 【结果：YES-我在此群内】(尝试更新群列表缓存中的信息为最新）");
					MyApplication.getInstance().getAppContainer().getGroupCache().updateGroup(groupExtend);

					Intent intent = ActivityIntents.groupInfoIntent(context, groupExtend);
					((Activity)context).startActivityForResult(intent, 1007);
					return;
				}
				else
				{
					Log.i(TAG, "【查询群信息】gid=" + groupId + ", myUserId=" + myUserId
							+ " 【结果：NO-我已不在此群内！】(尝试清除群列表缓存中的记录）");
					// No return follows, so this case also reaches the not-found dialog.
					MyApplication.getInstance().getAppContainer().getGroupCache().removeGroup(groupExtend.getG_id());
				}
			}
		}

		// 查询失败或已不在此群内时弹出提示对话框
		new AlertDialogs.AlertDialogBuilder(context)
				.setTitle(R.string.general_tip)
				.setMessage(context.getResources().getString(R.string.not_find_group_info_tips))
				.setNegativeButton(R.string.general_ok, null)
				.show();
	}
}
