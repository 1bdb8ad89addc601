/*
 * Fetches the local user's offline messages and replays each one into the matching receive path as
 * if it had just arrived. doInBackground sends the local uid plus an optional uid taken from the
 * first argument. onPostExecute parses the reply and routes every message by chat type and by
 * whether the sender is a known friend.
 */
package app.chat.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import app.chat.send.GroupNoticeSender;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.cache.FriendCache;
import com.selsatec.chat.network.http.HttpRestHelper;
import com.selsatec.chat.utils.DialogToastUtils;
import com.evaserver.chat.http.logic.dto.OfflineMsgDTO;
import com.evaserver.chat.im.dto.MsgBody4Group;
import com.evaserver.chat.im.dto.MsgBody4Guest;
import com.evaserver.framework.dto.DataFromServer;
import com.google.gson.Gson;

import core.AppContainer;
import friendchat.FriendMessageSender;
import guestchat.GuestMessageStore;
import guestchat.GuestMessageSender;
import util.StringUtils;

import java.util.ArrayList;

/**
 * Async task that perform the retrieval of offline messages.
 */
public class OfflineMessageTask extends AsyncTask
{
	private static final String TAG = "OfflineMessageTask";

    private Context context;

    public OfflineMessageTask(Context context){
        this.context = context;
    }

	/**
	 * 异步从服务器端取得离线聊天信息.
	 */
	@Override
	protected DataFromServer doInBackground(Object... params)
	{
		AppContainer container = MyApplication.getInstance().getAppContainer();

		String uid = null;

		// Without an argument, uid stays null and is passed to the query as null.
		if(params != null && params.length > 0)
			uid = (String) params[0];

		// With no local user, no request is made: an error dialog is shown and a default failure
		// is returned.
		if(container.getLocalUserInfo() == null)
		{
			DialogToastUtils.showUnrecoverableErrorDialog(context);

			return DataFromServer.createDefaultFailed();
		}

		// 网络请求
		return HttpRestHelper.queryOfflineMessages(container.getLocalUserInfo().getUser_uid(), uid);
	}

	@Override
	protected void onPostExecute(Object result)
	{
		// A null result does nothing, not even a log entry.
		if(result != null)
		{
			DataFromServer dfs = (DataFromServer)result;
			if(dfs.isSuccess())
			{
				AppContainer container = MyApplication.getInstance().getAppContainer();

				String jsonData = (String)dfs.getReturnValue();
				ArrayList dtoList = HttpRestHelper.parseOfflineMessages(jsonData);
				if (dtoList != null && dtoList.size() > 0) {
					Log.d(TAG, "离线消息读取成功，共有消息条数：" + dtoList.size());
					Log.d(TAG, "离线消息读取成功：" + (new Gson().toJson(dtoList)));
					for (OfflineMsgDTO dto : (ArrayList<OfflineMsgDTO>) dtoList) {
						// Chat type 2 routes a message as a group message. A missing or
						// non-numeric type parses to -1 and takes the one-to-one path.
						Log.i(TAG, "正在处理离线消息数据DTO->" + dto);
						// 群聊天信息
						if (StringUtils.parseInt(dto.getChat_type(), -1) == 2) {
							MsgBody4Group msgBody = MsgBody4Group.constructGroupChatMsgBody(dto.getMsg_type(), dto.getUser_uid(), dto.getNickName(), dto.getGroup_id(), dto.getMsg_content(), dto.getParent_fp(), dto.getBe_at());
							// The history time is parsed as a long, and 0 is used when it cannot
							// be parsed.
							GroupNoticeSender.receiveGroupMessage(context, dto.getMsg_content2(), dto.getGroup_id(), dto.getGroup_name(), msgBody, StringUtils.parseLong(dto.getHistory_time2(), 0L), false, false, dto);
						}
						// 单聊天信息
						else {
							FriendCache friendCache = container.getFriendCache();
							// A sender with a cached friend profile is handled as a friend
							// message. Anyone else, including every sender when the cache is null,
							// goes through the guest path with a guest body built from the DTO.
							if (friendCache != null && friendCache.hasExtend(dto.getUser_uid())) {
								FriendMessageSender.receiveFriendMessage(context, dto.getMsg_content2(), friendCache.getFriendExtend(dto.getUser_uid()), dto.getMsg_content(), StringUtils.parseLong(dto.getHistory_time2(), 0L), false, false, dto.getMsg_type(), dto);
							} else {
								MsgBody4Guest msgBody = GuestMessageSender.constructGuestMsgBody(dto.getMsg_type(), dto.getUser_uid(), dto.getNickName(), dto.getFriend_user_uid(), dto.getMsg_content());
								GuestMessageStore.receiveGuestMessage(context, dto.getMsg_content2(), msgBody, StringUtils.parseLong(dto.getHistory_time2(), 0L), false, false, dto);
							}
						}
					}
				}
			}
			else
			{
				Log.e(TAG, "离线消息从服务端获取失败.");
			}
		}
	}
}
