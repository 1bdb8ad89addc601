/*
 * Looks up a user on the server behind a loading dialog, then opens that user's profile. openChat
 * picks a route: the local user's own screen, a profile it was given, a server query through this
 * task, or the offline friend cache. The task keeps its inputs in fields in doInBackground, and
 * onPostExecute uses them to cache the found user or to show a not-found dialog.
 */
package app.chat.tasks;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import com.selsatec.android.widget.LoadingDialogTask;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.android.widget.alert.AlertDialogs;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.cache.ChatMessageStore;
import com.selsatec.chat.cache.FriendCache;
import com.selsatec.chat.dto.UserEntityExtend;
import com.selsatec.chat.logic.more.UserActivity;
import com.selsatec.chat.network.http.HttpRestHelper;
import com.selsatec.chat.utils.ActivityIntents;
import com.selsatec.chat.utils.EncryptedPrefs;
import com.evaserver.framework.dto.DataFromServer;

import core.AppContainer;
import monitor.NetworkMonitor;

public class AddFriendTask extends LoadingDialogTask
{
	private boolean searchByMail = false;

	private String keyword = null;

	private String inviteText = null;

	public AddFriendTask(Activity context)
	{
		super(context, context.getString(R.string.general_loading));
	}

	@Override
	protected DataFromServer doInBackground(Object... params)
	{
		// execute must pass a boolean for mail search, then the keyword, then the invite text, in
		// that order; the casts fail on any other layout. These fields are read again on the UI
		// thread in onPostExecute.
		searchByMail = (boolean) params[0];
		keyword = (String) params[1];
		inviteText = (String) params[2];
		return HttpRestHelper.queryFriendInfo(searchByMail, keyword, inviteText);
	}

	/**
	 * 打开用户信息界面（自己则打开个人资料界面）.
	 *
	 * @param userEntityExtend 可空
	 */
	public static void openChat(Activity context, String friendUid, UserEntityExtend userEntityExtend)
	{

		AppContainer container = MyApplication.getInstance().getAppContainer();
		if(container.isLocalUser(friendUid))
		{
			Intent intent = new Intent(context, UserActivity.class);
			context.startActivityForResult(intent, 1);
		}
		else if(userEntityExtend != null)
		{
			Intent intent = ActivityIntents.friendInfoIntent(context, userEntityExtend);
			context.startActivity(intent);
		}
		else
		{
			boolean networkConnected = NetworkMonitor.getInstance().isConnected();
			if(networkConnected)
			{
				// 向服务端查询该用户信息
				AddFriendTask friendServerCheck = new AddFriendTask(context);
				// The uid goes in the third slot, with mail search off and no keyword, so a miss
				// shows the plain not-found tip.
				friendServerCheck.execute(false, null, friendUid);
			}
			else
			{
				FriendCache friendCache = container.getFriendCache();
				// Offline, a cached profile opens only when the cache has an entry and also
				// returns a non-null one; otherwise a warning toast is shown.
				if(friendCache.hasExtend(friendUid))
				{
					UserEntityExtend friendExtend = friendCache.getFriendExtend(friendUid);
					if(friendExtend!=null)
					{
						Intent intent = ActivityIntents.friendInfoIntent(context, friendExtend);
						context.startActivity(intent);
						return;
					}
				}
				WidgetUtils.showToast(context, context.getResources().getString(R.string.chat_message_send_error), WidgetUtils.ToastType.WARN);
			}
		}
	}

	private void onInviteClicked(DialogInterface dialog, int which)
	{
		// keyword is only set once doInBackground has run, so the invite screen gets the address
		// that was searched for.
		Intent intent = ActivityIntents.inviteFriendByMailIntent((Activity)context, keyword);
		((Activity)context).startActivity(intent);
	}

	@Override
	protected void onPostExecute(Object result)
	{
		UserEntityExtend userEntityExtend = null;
		if(result != null)
		{
			// The result is cast to String and parsed. A null result, or one that parses to null,
			// falls through to the not-found dialogs below.
			userEntityExtend = HttpRestHelper.parseUserEntityExtend((String) result);
			if(userEntityExtend != null)
			{
				// 存储对方的公钥
				EncryptedPrefs.setLocalUserToFriendPublicKey(context, userEntityExtend.getUser_uid(), userEntityExtend.getUpbk());

				// 存储用户简要信息到本地
				FriendCache cache = MyApplication.getInstance().getAppContainer().getFriendCache();
				// A user already in the friend cache is refreshed there. Anyone else instead gets
				// a row inserted or updated in the chat list.
				boolean contactExist = (cache!=null && cache.hasExtend(userEntityExtend.getUser_uid()));
				if(contactExist){
					cache.addFriend(userEntityExtend);
				}
				else{
					// 插入或者更新聊天列表中该用户的记录
					ChatMessageStore chatMessageStore = MyApplication.getInstance().getAppContainer().getChatMessageStore();
					if(chatMessageStore != null){
						chatMessageStore.insertOrUpdateChat(8, userEntityExtend.getUser_uid(), userEntityExtend.getNickname(), userEntityExtend.getUserAvatarFileName(), true);
					}
				}

				if(context != null)
				{
					Intent intent = ActivityIntents.friendInfoIntent(context, userEntityExtend);
					context.startActivity(intent);
				}
				return;
			}
		}

		if(context != null)
		{
			// by mail invite
			if(searchByMail)
			{
				// A failed mail search offers to invite the searched address, while a failed uid
				// lookup only shows a tip.
				new AlertDialogs.AlertDialogBuilder(context)
					.setTitle(R.string.sns_find_firend_form_mail_not_exist)
					.setMessage(R.string.sns_find_firend_form_mail_not_exist_tip)
					.setPositiveButton(R.string.sns_find_firend_form_invite_uid, this::onInviteClicked)
					.setNegativeButton(R.string.general_back, null)
					.show();
			}
			else
			{
				new AlertDialogs.AlertDialogBuilder(context)
				.setTitle(R.string.general_tip)
				.setMessage(R.string.sns_find_firend_form_uid_not_exist_tip)
				.setNegativeButton(R.string.general_ok, null)
				.show();
			}
		}
	}
}
