/*
 * Lazily builds one shared manager that links the app to the P2P call controller: construction
 * sets up the controller's network with the application context, registers the IM message receiver
 * for request events, and installs a login listener on the controller. Static helpers open the
 * video call screen for an outgoing call, after device and network checks, or for an incoming one.
 * A successful login stores the account in AccountManager.myAccount, which call code reads later.
 * release() undoes the setup and clears the singleton, so the next getInstance() builds and
 * initializes a fresh one.
 */
package app.call;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.selsatec.chat.MyApplication;
import com.selsatec.chat.logic.chat_friend.vv.VideoActivityNew;
import com.vc.core.P2PController;
import com.vc.core.VcController;

import net.x52im.rainbowav.sdk.AccountManager;
import net.x52im.rainbowav.sdk.iface.ILoginEventListener;
import net.x52im.rainbowav.sdk.util.DeviceUtil;
import net.x52im.rainbowav.sdk.util.NetworkUtil;

public class P2PManager {
	private static final String LOG_TAG = "[V$V$P2P]" + P2PManager.class.getSimpleName();

	private static Context appContext = null;
	private static P2PManager instance = null;

	/**
	 * The listener registers itself with the controller in its constructor, so creating it is what
	 * installs it.
	 */
	private LoginListener loginListener = null;


	private P2PManager() {
		this.init();
	}

	public static P2PManager getInstance(Context context) {
		appContext = context.getApplicationContext();
		if (null == instance) {
			instance = new P2PManager();
		}
		return instance;
	}

	/**
	 * Only a support code of 0 goes on; 1, 2 and any other value just log a warning and start
	 * nothing.
	 */
	public static void startVideoCall(Activity activity, int chatType, long toAccount, String name) {
		int videoSupport = DeviceUtil.getDeviceVideoSupport();
		if(videoSupport == 0) { // 检查点①：设备是否支持视频通话
			// 检查点②：网络是否正常
			if(NetworkUtil.isNetSupport(activity))
			{
				Intent intent = new Intent(activity, VideoActivityNew.class);

				intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
				// The outgoing path adds NEW_TASK, while openIncomingVideo() does not.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

				intent.putExtra("toAccount", toAccount);
				intent.putExtra("name", name);
				intent.putExtra("receive", false);
				intent.putExtra("type", chatType);
				activity.startActivity(intent);
			}
			else
			{
				Log.w(LOG_TAG, "[V$V]网络错误");
			}
		}
		else if(videoSupport == 2) {
			Log.w(LOG_TAG, "[V$V]SDK版本不支持");
		}
		else if(videoSupport == 1) {
			Log.w(LOG_TAG, "[V$V]您的设备不支持视频通话");
		}
		else {
			Log.w(LOG_TAG, "[V$V]您的手机不支持视频通话");
		}
	}



	public static void openIncomingVideo(Activity activity, int acceptType, long fromAccount, String name) {
		Intent intent = new Intent(activity, VideoActivityNew.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);

		// The caller's account goes under the same "toAccount" key, so the screen reads the peer
		// from one key in both directions; "receive" tells the two cases apart.
		intent.putExtra("toAccount", fromAccount);
		intent.putExtra("name", name);
		intent.putExtra("receive", true);
		intent.putExtra("type", acceptType);
		activity.startActivity(intent);
	}


	public P2PController getP2PController() {
		return P2PController.getInstance();
	}

	public VcController getVcController() {
		return VcController.getInstance();
	}

	public void init() {
		P2PController.getInstance().initNet(appContext);

		P2PController.getInstance().registryRequestEventListener(MyApplication.getInstance().getAppContainer().getImMessageReceiver());

		// A repeated init() keeps the existing listener instead of creating a second one.
		if(loginListener == null) {
			loginListener = new LoginListener();
		}
	}

	/**
	 * uid must be a decimal string, or Long.parseLong throws NumberFormatException; a null uid is
	 * only logged. The boolean result is dropped here.
	 */
	public void login(String uid) {
		loginListener.login(uid);
	}

	/** Gives the controller's login events back to this manager, after a call's own listener had them. */
	void restoreLoginListener() {
		P2PController.getInstance().setLoginEventListener(loginListener);
	}

	public void release() {
		// An exception at any step is logged and skips the steps after it, so instance may stay
		// set.
		try {
			P2PController.getInstance().unRegistryRequestEventListener(MyApplication.getInstance().getAppContainer().getImMessageReceiver());
			loginListener.logout();
			P2PController.getInstance().uinit();
			instance = null;
		} catch (Exception e) {
			Log.w(LOG_TAG, e);
		}
	}

	// 监听登录事件
	private class LoginListener implements ILoginEventListener {

		public LoginListener(){
			P2PController.getInstance().setLoginEventListener(this);
		}

		// 登录
		public boolean login(String uid) {
			boolean ok = false;
			// 检查手机网络可用性
			if (NetworkUtil.isNetSupport(appContext)) {
				if (uid == null) {
					Log.w(LOG_TAG, "帐号输入不能为空, acount==null!");
				} else {
					long myAccount = Long.parseLong(uid);
					// A result of 0 only means the login message was sent; the outcome arrives
					// later through onLoginSucc or onLoginFail.
					ok = 0 == P2PController.getInstance().userLogin(myAccount, "key");
					if (!ok) {
						Log.w(LOG_TAG, "登陆信息发送失败!");
					}
				}
			}
			// 网络问题导致用户根本无法登陆
			else {
				Log.w(LOG_TAG, "网络不可用, 本次登陆失败!");
			}
			return ok;
		}

		// 登出
		public void logout() {
			long account = AccountManager.myAccount;
			// The account is cleared before userLogOut runs, so anything reading it meanwhile
			// already sees 0.
			AccountManager.myAccount = 0L;
			P2PController.getInstance().userLogOut(account);
		}

		@Override
		public void onLoginSucc(long userId, byte[] data) {
			Log.i(LOG_TAG, "【VV1】上报服务器成功.");
			AccountManager.myAccount = userId;
		}

		@Override
		public void onLoginFail(long userId, byte[] data) {
			Log.e(LOG_TAG, "【VV1】上报服务器失败!");
		}

	}
}
