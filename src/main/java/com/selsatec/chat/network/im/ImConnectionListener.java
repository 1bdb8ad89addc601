/*
 * Reacts to IM connection events: a connect result, a closed connection and a kickout. A zero
 * connect result notifies and then drops the one-shot login observer and runs the post-login work:
 * it marks the network monitor connected, publishes the public key in the background, refreshes
 * the friend and group caches, and fetches offline messages and friend requests. A nonzero result
 * shows an error toast, and code 1025 also stops the network monitor and alerts the user. The
 * connect observer hears about every connect result and every closed connection, always with null
 * arguments. Each setter overwrites its field, so a later observer replaces the earlier one.
 */
package com.selsatec.chat.network.im;

import android.content.Context;
import android.util.Log;

import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.utils.DialogToastUtils;

import app.chat.tasks.OfflineFriendRequestTask;
import app.chat.tasks.OfflineMessageTask;
import app.concurrent.TaskRunner;
import app.util.MessageCipher;

import imevent.ConnectionEvent;

import core.AppContainer;

import java.text.MessageFormat;
import java.util.Observer;

import net.x52im.mobileimsdk.server.protocal.s.PKickoutInfo;

import monitor.NetworkMonitor;

public class ImConnectionListener implements ConnectionEvent {
	private final static String LOG_TAG = "ImConnectionListener";

	/**
	 * Every observer here is called with a null Observable; the login and token observers get the
	 * connect result code as the argument, and the connect observer gets null.
	 */
	private Observer loginObserver = null;
	private Observer connectObserver = null;
	private Observer tokenObserver = null;

	private Context context = null;
	
	public ImConnectionListener(Context context) {
		super();
		this.context = context;
   	}
	
	
	/**
	 * Runs after every zero connect result, reconnects included, so the cache refreshes and
	 * offline fetches repeat on each successful connect; new task objects are built on each call.
	 */
	private void onLoginSucceeded() {
		Log.i(LOG_TAG, "\u767b\u9646/\u91cd\u8fde\u6210\u529f\u540e\u8981\u505a\u7684\u4e8b\u3002");
		AppContainer container = MyApplication.getInstance().getAppContainer();
		NetworkMonitor.getInstance().setConnected(true);
		String uid = container.getLocalUserInfo().getUser_uid();
		TaskRunner.runInBackground(() -> MessageCipher.publishPublicKey(context, uid));
		container.getFriendCache().refreshFriendsAsync(context);
		container.getGroupCache().refreshGroupsAsync(context);

		OfflineMessageTask task = new OfflineMessageTask(context);
		task.execute();

		OfflineFriendRequestTask friendRequestTask = new OfflineFriendRequestTask(context);
		friendRequestTask.execute();
	}
	
	
	@Override
	public void onConnectionClosed(int error) {
		Log.e(LOG_TAG, "\u670d\u52a1\u5668\u8fde\u63a5\u5df2\u65ad\u5f00\uff0cerror\uff1a"+error);

		if(connectObserver != null){
			connectObserver.update(null, null);
		}

		MyApplication.getInstance().getAppContainer().getFriendCache().setAllOffline();
	}

	@Override
	public void onKickout(PKickoutInfo kickoutInfo) {
		Log.e(LOG_TAG, "\u3010DEBUG_UI\u3011\u5df2\u6536\u5230\u670d\u52a1\u7aef\u7684\"\u88ab\u8e22\"\u6307\u4ee4\uff0ckickoutInfo.code\uff1a"+kickoutInfo.getCode());

		String title = context.getString(R.string.kickout_prompt_title);

		String alertContent = null;

		// Codes 1 and 2 have fixed texts; any other code inserts the server's reason into the
		// format placeholder of the generic text.
		if(kickoutInfo.getCode() == 1)	// 重复登录
			alertContent = context.getString(R.string.kickout_prompt_comtent_duplicate_login);
		else if(kickoutInfo.getCode() == 2)	// 来自管理平台的指令
			alertContent = context.getString(R.string.kickout_prompt_comtent_for_admin);
		else	// 其它原因
			alertContent = MessageFormat.format(context.getString(R.string.kickout_prompt_comtent_others), kickoutInfo.getReason());

		DialogToastUtils.showAlert(context, title, alertContent);
	}

	@Override
	public void onConnectResult(int returnCode) {
		if(returnCode == 0){
			Log.i(LOG_TAG, "\u8fde\u63a5IM\u670d\u52a1\u5668\u6210\u529f\uff01\u670d\u52a1\u7aef\u54cd\u5e94\u7801="+returnCode);

			if(loginObserver != null){
				loginObserver.update(null, returnCode);
				// Cleared after one notification, so only the first successful connect after
				// setLoginObserver reaches it; later reconnects only run onLoginSucceeded.
				loginObserver = null;
			}

			onLoginSucceeded();
		}
		else{
			// The code is passed as a String so MessageFormat prints it as is; an Integer would
			// get locale number formatting, e.g. 1025 could show as 1,025.
			WidgetUtils.showToast(context,
					MessageFormat.format(context.getResources().getString(R.string.login_failure_by_code), String.valueOf(returnCode)),
					WidgetUtils.ToastType.ERROR);

			Log.e(LOG_TAG, "\u4e0eIM\u670d\u52a1\u5668\u8fde\u63a5\u5931\u8d25\uff0c\u9519\u8bef\u4ee3\u7801\uff1a"+returnCode);

			if(returnCode == 1025){
				Log.e(LOG_TAG, "\u4e0eIM\u670d\u52a1\u5668\u8fde\u63a5\u5931\u8d25\uff0c\u539f\u56e0\u662ftoken\u6821\u9a8c\u5931\u8d25\uff0c\u9a6c\u4e0a\u63d0\u793a\u7528\u6237\u5e76\u544a\u4e4b\u91cd\u65b0\u767b\u5f55\uff01");

				// The token observer is not cleared after use, so it hears every 1025 refusal
				// until it is replaced.
				NetworkMonitor.getInstance().stop();

				if(tokenObserver != null){
					tokenObserver.update(null, returnCode);
				}

				DialogToastUtils.showAlert(context, context.getString(R.string.token_invalid_title),
						context.getString(R.string.token_invalid_content_for_socket));
			}
		}

		// Runs for success and failure alike, after the login work or the error handling above.
		if(connectObserver != null){
			connectObserver.update(null, null);
		}
	}
	
	public void setLoginObserver(Observer observer)
	{
		loginObserver = observer;
	}
	
	public void setConnectObserver(Observer observer)
	{
		connectObserver = observer;
	}

	/**
	 * Told (with the code) when the server refuses the login token, code 1025.
	 */
	public void setTokenObserver(Observer observer)
	{
		tokenObserver = observer;
	}
}
