/*
 * Shows the login form, checks that name and password are not blank, and passes the trimmed values
 * to LoginHelper's background login task, whose success path ends in LoginHelper.onLoginSuccess.
 * The form is pre-filled from saved login data and refilled with the name and password returned by
 * the registration screen (request code 3). The static methods form a logout chain that other
 * screens can use: showExitDialog or the back button opens a confirm dialog, which leads to
 * logoutAndExit. That method sends a server logout notice when connected, releases the app
 * container, and then calls releaseImSdk, which either finishes all tracked activities or only
 * releases the tracker. The caller's callback runs last. The listeners wired in onPostInit use
 * views looked up in onInitData, so onInitData must run first.
 */
package com.selsatec.chat.logic.main;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import androidx.core.app.ActivityCompat;

import com.selsatec.android.widget.ActivityRoot;
import com.selsatec.android.widget.DialogHost;
import com.selsatec.android.widget.alert.AlertDialogs;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.main.loginimpl.LoginInfoToSave;
import com.selsatec.chat.network.http.HttpRestHelper;
import com.selsatec.chat.utils.ActivityIntents;
import com.selsatec.chat.utils.NotificationShower;
import com.selsatec.chat.utils.PreferenceStore;
import com.evaserver.chat.http.logic.dto.UserEntity;
import com.evaserver.framework.dto.LoginInfo2;
import com.evaserver.framework.dto.LogoutInfo;

import core.AppContainer;

import app.image.StatusBarHelper;

import app.login.LoginHelper;

import monitor.NetworkMonitor;

import app.util.ActivityTracker;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

public class LoginActivity extends ActivityRoot {

	public static final String TAG = "LoginActivity";

	/**
	 * Holds the view that gets the background animation; it is assigned in onInitData, after the
	 * layout is set.
	 */
	private View loginBgView;
	// 登录表单中用户输入的数据
	private EditText loginNameEdit = null;
	private EditText loginPasswordEdit = null;
	private CheckBox showPasswordCheckBox = null;
	private Button submitButton = null;
	private Button registerButton = null;
	private Button forgotPasswordButton = null;

	/**
	 * 进行表单数据校验，通过后提交登录。
	 */
	private void attemptLogin() {

		// Whitespace-only input is treated as empty: "   " trims to "", so the error is shown on
		// the name field and nothing is submitted.
		String loginName = String.valueOf(loginNameEdit.getText()).trim();
		if (loginName.length() <= 0) {
			loginNameEdit.setError(getResString(R.string.login_form_validate_login_name_empty));
			return;
		}

		// The password is trimmed before this check, so a password made only of spaces is rejected
		// and the error is shown on the password field.
		if (String.valueOf(loginPasswordEdit.getText()).trim().length() <= 0) {
			loginPasswordEdit.setError(getResString
					(R.string.login_form_validate_login_psw_length_less_six));
			return;
		}

		// The name is read again and lower-cased only after validation passes. For example, "
		// Alice " is submitted as "alice".
		loginName = String.valueOf(loginNameEdit.getText()).trim().toLowerCase();

		//以下两个参数值去除用户首尾输入的空格
		final String loginNameFinal = loginName;
		// The password is trimmed but keeps its case, unlike the login name.
		final String loginPswFinal = String.valueOf(loginPasswordEdit.getText()).trim();

		// 组织登录参数
		LoginInfo2 login = LoginHelper.buildLoginInfo(this, loginNameFinal, loginPswFinal);
		// 开始真正的登录提交
		new LoginHelper.LoginTask(this, login, null,
				this::onLoginResult).execute();
	}

	/**
	 * 退出应用前确认的Dialog对话框的显示方法。
	 *
	 * @param ctx     此对话框所在的Context对象
	 * @param dialogHost 本方法中未使用
	 * @param exitApp true表示彻底退出整个App程序，false表示是注销转换到登录界面
	 * @param callBack 退出或注销完成后的回调，可为null
	 */
    public static void showExitConfirmDialog(final Activity ctx, final DialogHost dialogHost
            , final boolean exitApp, final Observer callBack) {
        // The OK button sends the choice to onExitConfirmed together with exitApp and the
        // callback. Cancel registers no listener, so no logout starts from it.
        new AlertDialogs.AlertDialogBuilder(ctx)
                .setTitle(ctx.getResources().getString(R.string.general_are_u_sure))
                .setMessage(ctx.getResources().getString(R.string.login_form_exit_app_tip))
                .setPositiveButton(ctx.getResources().getString(R.string.general_ok)
                        , (dialog, which) -> onExitConfirmed(ctx, exitApp, callBack, dialog, which))
                .setNegativeButton(ctx.getResources().getString(R.string.general_cancel)
                        , null)
                .show();
    }

    /**
     * 创建一个退出程序的确认对话框（通知用户“确实要退出么？”）。
     *
     * @param context 此Dialog对话框所在的context对象
     * @param exitApp true表示彻底退出整个App程序，false表示只是注销转换到登录界面
     * @param callBack 退出或注销完成后的回调，可为null
     */
    public static void showExitDialog(Activity context, boolean exitApp, Observer callBack) {
        // Delegates with a null dialog host, which the confirm method never reads.
        showExitConfirmDialog(context, null, exitApp, callBack);
    }

	/**
	 * 安全地退出程序（已连接时会向服务器提交“我下线了”的通知）。
	 *
	 * @param context 上下文对象
	 * @param exitApp 是否结束程序
	 * @param callBack 退出或注销完成后的回调，可为null
	 * @see #releaseImSdk(Context, boolean)
	 */
	public static void logoutAndExit(final Context context, final boolean exitApp
			, final Observer callBack) {
		// The logout notice is sent only when connected. It runs in a background AsyncTask so the
		// HTTP call stays off the main thread. Nothing below waits for this task to finish.
		if (NetworkMonitor.getInstance().isConnected()) {
			new AsyncTask() {
				@Override
				protected Object doInBackground(Object... params) {
					// 取得当前登录的用户对象
					UserEntity currentLogedinUser = MyApplication.getInstance().getAppContainer()
							.getLocalUserInfo();
					// 注销
					if (currentLogedinUser != null) {
						// The notice is built only when a local user is stored; with no user, the
						// task sends nothing and returns null.
						LogoutInfo logoutInfo = new LogoutInfo();
						logoutInfo.setUid(currentLogedinUser.getUser_uid());
						logoutInfo.setDeviceInfo("just in android!");
						logoutInfo.setOsType("0");
						HttpRestHelper.logout(logoutInfo);
					}
					return null;
				}
			}.execute();
		}

		// Both branches below end in onLogoutDone through this one observer, so cleanup and the
		// caller's callback run the same way online or offline.
		final Observer logoutFinishedCallback = (o, arg) -> onLogoutDone(context, exitApp, callBack, o, arg);
        // Connectivity is checked a second time here, so this branch can differ from the notice
        // check above if the network state changes in between.
        if (NetworkMonitor.getInstance().isConnected()) {
            // When connected, the release goes through AppContainer.release, which is given the
            // completion observer.
            AppContainer.release(context, logoutFinishedCallback);
        } else {
            // 未连接时直接在本地释放SDK，然后立即回调
            try {
                // An exception here is logged and swallowed so the completion callback below still
                // runs.
                MyApplication.getInstance().getAppContainer().releaseImSdk();
            } catch (Exception e1) {
                Log.e(TAG, "错误发生于logoutMobileIMSDK:!isConnectedToServer:releaseMobileIMSDK()时："
                        + e1.getMessage(), e1);
            }
            // Offline, completion is signalled synchronously with null arguments.
            logoutFinishedCallback.update(null, null);
        }

        // Reached in both branches right after the release is started, without waiting on the
        // completion observer.
        MyApplication.getInstance().getAppContainer().logout();
    }

	/**
	 * Both arguments are ignored; only reaching this observer matters.
	 */
	private void onLoginResult(Observable o, Object data){
		// 登录成功后的后续处理
        LoginHelper.onLoginSuccess(getActivity());
	}

	/**
	 * 退出程序的确定按钮事件监听器。
	 *
	 * @param ctx     此对话框所在的Context对象
	 * @param exitApp true表示彻底退出整个App程序，false表示是注销转换到登录界面
	 * @param callBack 退出或注销完成后的回调，可为null
	 * @see #logoutAndExit(Context, boolean, Observer)
	 */
	private static void onExitConfirmed(Activity ctx, boolean exitApp, Observer callBack, DialogInterface dialog, int id) {
		// The dialog and button id are ignored; only exitApp and the callback are passed on.
		logoutAndExit(ctx, exitApp, callBack);
	}

	/**
	 * 注销完成后的回调：释放相关资源，然后通知调用方。
	 *
	 * @see #logoutAndExit(Context, boolean, Observer)
	 */
	private static void onLogoutDone(Context context, boolean exitApp, Observer callBack, Observable o, Object arg) {
        // Resources are released before the caller is notified, so the callback sees the finished
        // state.
        releaseImSdk(context, exitApp);

		// The callback is optional; null skips notification.
		if (callBack != null)
			callBack.update(null, null);
	}

	/**
	 * “登录”按钮的事件监听器。
	 */
	private void onSubmitClick(View v) {
		// All checks and submission happen in attemptLogin.
		attemptLogin();
	}

	/**
	 * “注册”按钮的事件监听器。
	 */
	private void onRegisterClick(View v) {
		// 请求码3：注册界面
		ActivityCompat.startActivityForResult(getActivity(), ActivityIntents.registerIntent(getActivity())
                , 3, null);
	}

	/**
	 * “忘记密码”按钮的事件监听器。
	 */
	private void onForgotPasswordClick(View view){
		// Started without a request code, so nothing is read back from this screen.
		startActivity(ActivityIntents.forgetPasswordIntent(this.getActivity()));
	}

	/**
	 * “显示/隐藏密码”勾选框的事件监听器。
	 */
	private void onShowPasswordToggled(CompoundButton buttonView, boolean isChecked){
		// Checked shows the plain text; unchecked masks it again.
		loginPasswordEdit.setTransformationMethod(isChecked
				? HideReturnsTransformationMethod.getInstance()
				: PasswordTransformationMethod.getInstance());
		// Moves the cursor back to the end after the transformation is swapped, so typing
		// continues after the last character.
		loginPasswordEdit.setSelection(loginPasswordEdit.length());
	}

	private void startBgAnimation(){
		// Loads the animation from its resource and starts it on the background view.
		Animation translateAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.login_bg_translate_anim);
		loginBgView.startAnimation(translateAnimation);
	}

	/**
	 * Runs after every logout. Notifications are always cancelled, and exitApp picks between
	 * closing every tracked activity and only resetting the tracker.
	 */
	public static void releaseImSdk(final Context context, boolean exitApp){
		//不管是退出程序还是注销，都需要取消所有通知
		NotificationShower.cancelAllNotifications(context);

		// true closes everything tracked. false keeps the app running so the login screen can
		// show.
		if(exitApp) {
			ActivityTracker.getInstance()
					.finishAll(context);
		}
		else{
			// A failure while releasing the tracker is only logged as a warning, so a logout is
			// never aborted by it.
			try {
				ActivityTracker.getInstance()
						.release();
			} catch (Exception e) {
				Log.w(TAG, e.getMessage(), e);
			}
		}
	}

	// 根据之前保存的登录信息自动填充登录表单
	protected void fillSavedLogin() {
		// 用户已经填过东西了，就不再填充
		if (loginNameEdit.getText().length() > 0)
			return;

		// With no saved login this returns null and the form stays empty.
		LoginInfoToSave savedLogin = PreferenceStore.getSavedLoginInfo(this);
		if (savedLogin != null) {
			String loginuid = savedLogin.getLoginName();
			String loginpsw = savedLogin.getLoginPsw();
			loginNameEdit.setText(loginuid);
			loginPasswordEdit.setText(loginpsw);

			// Focus and cursor move to the password only when a saved password was filled in.
			if (loginPasswordEdit.length() > 0) {
				// 光标停在文本框最后的方法：文本框请求焦点，再将光标的位置设置到文本长度的位置
				loginPasswordEdit.requestFocus();
				loginPasswordEdit.setSelection(loginPasswordEdit.length());
			}

		}
	}

	/**
	 * Intentionally empty hook.
	 */
	@Override
    protected void onAfterCreate() {

    }

    @Override
    protected void initialize(Bundle savedInstanceState) {
        super.initialize(savedInstanceState);
        // Runs after the base initialization; it fills only when the name field is still empty.
        fillSavedLogin();
    }

    @Override
    protected void onPostInit() {
        // Each listener forwards to a private handler, so the views must already be bound.
        submitButton.setOnClickListener(this::onSubmitClick);
        registerButton.setOnClickListener(this::onRegisterClick);
        forgotPasswordButton.setOnClickListener(this::onForgotPasswordClick);
        showPasswordCheckBox.setOnCheckedChangeListener(this::onShowPasswordToggled);
    }

    @Override
	protected void onInitData(Bundle savedInstanceState) {
        // The layout must be set before the findViewById calls below, or they return null.
        setContentView(R.layout.login_form_v9);

        loginNameEdit = (EditText) findViewById(R.id.login_form_uidEdit);
        loginPasswordEdit = (EditText)findViewById(R.id.login_form_passwordEdit);
        showPasswordCheckBox = (CheckBox) findViewById(R.id.login_form_shoiwPassCheckBox);
        submitButton = (Button) findViewById(R.id.login_form_submigBtn);
        registerButton = (Button) findViewById(R.id.login_form_registerBtn);
        forgotPasswordButton = (Button)findViewById(R.id.login_form_forgotPswBtn);
		loginBgView = findViewById(R.id.login_form_bg);

		// The title comes from a string resource, not the activity label.
		setTitle(getText(R.string.app_name2));

        //启动背景图动画
        startBgAnimation();
    }

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// The base class handles the result first.
		super.onActivityResult(requestCode, resultCode, data);

		// 注册成功返回后，回填账号和密码
		if(requestCode == 3
				&& resultCode == RESULT_OK)
		{
			// readLoginArgs returns the name at index 0 and the password at index 1; they fill the
			// fields only and do not start a login.
			ArrayList<String> loginInfo = ActivityIntents.readLoginArgs(data);
			loginNameEdit.setText(loginInfo.get(0));
			loginPasswordEdit.setText(loginInfo.get(1));
		}
	}

	@Override
	public void onBackPressed()
	{
		// Back always offers a full exit (exitApp true) instead of just closing this screen.
		showExitDialog(getActivity(), true, null);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// The status bar is set before super.onCreate, so it is in place when the content is
		// created.
		StatusBarHelper.setTranslucentStatusBar(this, true);
		StatusBarHelper.setLightStatusBar(this, true);

		super.onCreate(savedInstanceState);
	}
}
