/*
 * Launch screen: fades in its layout over LOAD_DISPLAY_TIME, then asks for permissions when the
 * fade ends. If granted, it logs in with saved data when both name and password exist and
 * auto-login is on; otherwise it opens the login screen and finishes. A failed login also leads to
 * the login screen, while success goes to LoginHelper.onLoginSuccess. If permissions are denied, a
 * dialog that cannot be cancelled names them, and its button closes this screen. A launcher start
 * that does not create the task root finishes at once.
 */
package com.selsatec.chat.logic.main;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import app.image.StatusBarHelper;

import app.login.LoginHelper;


import permission.PermissionHelper;

import com.selsatec.android.widget.BaseActivity;
import com.selsatec.android.widget.alert.AlertDialogs;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.main.loginimpl.LoginInfoToSave;
import com.selsatec.chat.utils.ActivityIntents;
import com.selsatec.chat.utils.PreferenceStore;
import com.evaserver.framework.dto.LoginInfo2;

import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class SplashActivity extends BaseActivity {

    /**
     * Duration of the fade in milliseconds; the permission request waits until it ends.
     */
    private static final int LOAD_DISPLAY_TIME = 2000;

    /**
     * Failure observer for auto-login: it opens the login screen and closes the splash screen.
     */
    private void startLoginActivity(Observable o, Object data){
        startActivity(ActivityIntents.logoutLoginIntent(this));

        finish();
    }

    private void onLoginSucceeded(Observable o, Object data){
        LoginHelper.onLoginSuccess(this);
    }

    private void autoLogin(){

        // With no saved data, the login screen opens directly.
        LoginInfoToSave saved = PreferenceStore.getSavedLoginInfo(this);
        if(saved != null) {
            String loginName = saved.getLoginName();
            String loginPsw = saved.getLoginPsw();
            // All three conditions must hold; a missing name or password, or auto-login switched
            // off, sends the user to the login screen.
            if(loginName != null && loginPsw != null && saved.isAutoLogin()) {
                Observer onFail = this::startLoginActivity;
                Observer onSuccess = this::onLoginSucceeded;

                LoginInfo2 loginInfo = LoginHelper.buildLoginInfo(this, loginName, loginPsw);
                // Runs the login in the background with both outcome observers.
                new LoginHelper.LoginTask(this, loginInfo, onFail, onSuccess).execute();
            }
            else {
                startActivity(ActivityIntents.logoutLoginIntent(this));
                finish();
            }
        }
        else {
            startActivity(ActivityIntents.logoutLoginIntent(this));
            finish();
        }
    }

    private class AnimationListener4Permission implements Animation.AnimationListener {

        private void onPermissionGranted(Observable o, Object data){
            autoLogin();
        }

        private void onPermissionDialogOk(DialogInterface dlg, int which){
            finish();
        }

        private void onPermissionDenied(Observable o, Object data){
            // The denied-permission observer receives the list of denied permission names as its
            // data.
            List<String> deniedPermissions = (List<String>)data;

            String message = PermissionHelper.buildDeniedMessage(SplashActivity.this
                    , R.string.rb_permission_fail_to_exite
                    , PermissionHelper.getPermissionNames(SplashActivity.this)
                    , deniedPermissions);

            // Not cancelable, so the user can only leave through the button, which finishes this
            // screen.
            new AlertDialogs.AlertDialogBuilder(SplashActivity.this).setCancelable(false)
                    .setTitle(getResString(R.string.common_permission_alert))
                    .setMessage(message)
                    .setPositiveButton(getResString(R.string.general_got_it), this::onPermissionDialogOk)
                    .show();
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }

        //动画结束申请权限
        @Override
        public void onAnimationEnd(Animation animation) {
            //直接申请权限
            PermissionHelper.requestPermissions(SplashActivity.this, this::onPermissionGranted, this::onPermissionDenied, false);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        //本activity不是任务根、且是从桌面图标再次启动时，直接结束本activity，避免重复创建
        if(!isTaskRoot()){
            Intent mainIntent = getIntent();
            String action = mainIntent.getAction();
            // Applies only to a launcher start (MAIN action with LAUNCHER category) when an
            // existing task is already running. super.onCreate is still called before finish, as
            // Android requires.
            if (mainIntent.hasCategory(Intent.CATEGORY_LAUNCHER)
                    && action != null && action.equals(Intent.ACTION_MAIN)) {
                super.onCreate(savedInstanceState);
                finish();
                return;
            }
        }

        MyApplication.startupState = 1;

        StatusBarHelper.setTranslucentStatusBar(this, true);
        StatusBarHelper.setLightStatusBar(this, true);

        // Window flags are set first, then the base creation runs.
        super.onCreate(savedInstanceState);

        final View view = View.inflate(this, R.layout.main_splash_activity_v9_light, null);
        setContentView(view);

        // Fades from 20% to full opacity; the listener attached below fires its end callback once
        // the fade completes.
        Animation animation = new AlphaAnimation(0.2f, 1.0f);
        animation.setDuration(LOAD_DISPLAY_TIME); //设定动画特效时长
        view.startAnimation(animation);
        //动画结束申请权限
        animation.setAnimationListener(new AnimationListener4Permission());
    }
}
