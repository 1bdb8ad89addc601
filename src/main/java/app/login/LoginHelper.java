/*
 * Builds login requests and runs them. buildLoginInfo fills a LoginInfo2 with the name, password
 * and device. LoginTask sends it behind a loading dialog and on success sets the local user, saves
 * the login and starts the IM login, while onLoginSuccess moves to the main screen. The version
 * helpers read the app's own package info.
 */
package app.login;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.evaserver.chat.http.logic.dto.UserEntity;
import com.evaserver.framework.dto.LoginInfo2;
import com.google.gson.Gson;
import com.selsatec.android.widget.LoadingDialogTask;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.network.http.HttpRestHelper;
import com.selsatec.chat.logic.main.loginimpl.LoginInfoToSave;
import com.selsatec.chat.utils.ActivityIntents;
import com.selsatec.chat.utils.PreferenceStore;

import java.util.Observer;

import messaging.TaskBase;

/**
 * Login to the app server and to the IM server, shared by the splash (auto-login) and the login form.
 */
public class LoginHelper {

	public static LoginInfo2 buildLoginInfo(Context context, String loginName, String loginPsw) {
		LoginInfo2 info = new LoginInfo2();
		info.setLoginName(loginName);
		info.setLoginPsw(loginPsw);
		// The device text is the manufacturer and the model joined by a space.
		info.setDeviceInfo(Build.MANUFACTURER + " " + Build.MODEL);
		info.setOsType("0");
		return info;
	}

	/**
	 * Opens the main screen and closes the calling one.
	 */
	public static void onLoginSuccess(Activity activity) {
		activity.startActivity(ActivityIntents.mainActivityIntent(activity));
		activity.finish();
	}

	public static String getVersionName() {
		PackageInfo info = getPackageInfo();
		// An empty string when the package cannot be found.
		return info == null ? "" : info.versionName;
	}

	public static int getVersionCode() {
		PackageInfo info = getPackageInfo();
		// 0 when the package cannot be found.
		return info == null ? 0 : info.versionCode;
	}

	private static PackageInfo getPackageInfo() {
		Context context = MyApplication.getInstance();
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	/**
	 * Sends the login to the server. On success the user becomes the container's local user, the
	 * login is saved for the next start, the IM login starts and onSuccess is called; on failure
	 * onFail is called, or a toast shows when onFail is null.
	 */
	public static class LoginTask extends LoadingDialogTask {
		private final LoginInfo2 loginInfo;
		private final Observer onFail;
		private final Observer onSuccess;

		public LoginTask(Activity activity, LoginInfo2 loginInfo, Observer onFail, Observer onSuccess) {
			super(activity, activity.getString(R.string.login_form_logging_in));
			this.loginInfo = loginInfo;
			this.onFail = onFail;
			this.onSuccess = onSuccess;
		}

		@Override
		protected Object doInBackground(Object... params) {
			// Runs on a background thread; the result is read below as a JSON string or null.
			return HttpRestHelper.login(loginInfo);
		}

		@Override
		protected void onPostExecute(Object result) {
			// A null result, or JSON that Gson turns into null, counts as a failed login; the cast
			// requires the result to be a String.
			UserEntity user = result == null ? null : new Gson().fromJson((String) result, UserEntity.class);
			if (user == null) {
				if (onFail != null)
					onFail.update(null, null);
				else
					WidgetUtils.showToast(context, context.getString(R.string.login_form_login_failure)
							, WidgetUtils.ToastType.ERROR);
				return;
			}
			// The local user is set first, so everything run after it in this method can read it.
			MyApplication.getInstance().getAppContainer().setLocalUserInfo(user);
			// The name and password stored are those in loginInfo, not values from the server
			// reply.
			PreferenceStore.saveLoginInfo(context, new LoginInfoToSave(loginInfo.getLoginName()
					, loginInfo.getLoginPsw(), true));
			// The IM login uses the uid from the server reply with the same password.
			TaskBase.getInstance().login(user.getUser_uid(), loginInfo.getLoginPsw());
			if (onSuccess != null)
				onSuccess.update(null, user);
		}
	}
}
