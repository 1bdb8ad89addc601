/*
 * Shows the "More" tab: the current user's nickname, Chat ID and avatar, the app version, a
 * message-tone switch and buttons for user info, settings, mall, about and exit. createContentView
 * inflates the layout, finds the views and sets the switch from PreferenceStore, and initViews
 * then attaches the handlers to those views. onResume calls refreshUserInfo, so the user data is
 * reloaded each time the tab comes back to the front. The tone row toggles the switch, whose
 * change handler stores the new state and shows a toast; exit asks for confirmation before going
 * to the login screen.
 */
package com.selsatec.chat.logic.more;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.selsatec.android.widget.BaseFragment;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.android.widget.alert.AlertDialogs;
import com.selsatec.chat.R;
import com.selsatec.chat.cache.ImageLoader;
import com.selsatec.chat.utils.PreferenceStore;
import com.selsatec.chat.utils.DialogToastUtils;
import com.evaserver.chat.http.logic.dto.UserEntity;

import avatar.AvatarEditor;
import app.login.LoginHelper;

/**
 * 底部TAB面板“更多”界面的Fragment.
 */
public class MyFragment extends BaseFragment
{
	private final static String TAG = MyFragment.class.getSimpleName();
	
	/**
	 * 关于按钮.
	 */
	private Button aboutButton = null;
	
	/**
	 * 退出系统按钮.
	 */
	private Button exitButton = null;
	
	/**
	 * 备用按钮（目前就是个占位）G.
	 */
	private Button spareButtonG = null;
	/**
	 * 备用按钮（目前就是个占位）H.
	 */
	private Button spareButtonH = null;
	
	/**
	 * 版本号按钮.
	 */
	private Button versionButton = null;

	/**
	 * 消息提示音开关所在行的按钮.
	 */
	private Button msgToneButton = null;
	/**
	 * 用户信息总布局容器.
	 */
	private ViewGroup userInfoContainer = null;
	
	/**
	 * 头像.
	 */
	private ImageView avatarView = null;
	
	/**
	 * 消息提示音的开关.
	 */
	private CheckBox msgToneSwitch;
	
	/**
	 * 头像点击处理方法.
	 */
	private void onAvatarClicked(View v)
	{
		//当前登陆用户信息
		UserEntity currentUser = getCurrentUser();
		// Without a logged-in user the click does nothing.
		if(currentUser != null)
		{
			//编辑头像的弹出层界面父界面就是本类的Activity
			AvatarEditor.openAvatar(this.getActivity(), currentUser.getUser_uid(), null);
		}
	}
	
	/**
	 * 我的用户资料按钮点击处理方法.
	 */
	private void onUserInfoClicked(View v)
	{
		// Request code 1 matches the case handled in onActivityResult.
		startActivityForResult(new Intent(this.getContext(), UserActivity.class),1);
	}
	
	/**
	 * 退出系统按钮的退出确认对话框中的“确认”按钮点击回调.
	 */
	private void onExitConfirmed(DialogInterface dialog, int which)
	{
		// Runs only from the dialog's OK button; cancel has no listener and just closes the
		// dialog.
		DialogToastUtils.redirectToLogin(this.getActivity());
	}
	
	/**
	 * 退出系统按钮点击处理方法.
	 */
	private void onExitClicked(View v)
	{
		AlertDialogs.AlertDialogBuilder dialog = new AlertDialogs.AlertDialogBuilder(getContext())
			//提示框标题
			.setTitle(getResString(R.string.general_are_u_sure))
			//提示内容
			.setMessage(getResString(R.string.main_more_msg_tone_exit_to_login))
			.setPositiveButton(getResString(R.string.general_ok),
					//对话框中“确认”按钮回调
					(d, which)-> this.onExitConfirmed(d, which)
				)
			.setNegativeButton(getResString(R.string.general_cancel), null);
		
		dialog.show();
	}
	
	/**
	 * 关于按钮点击处理方法.
	 */
	private void onAboutClicked(View v)
	{
		startActivity(new Intent(this.getContext(), AboutActivity.class));
	}
	
	/**
	 * 消息提示音开关所在行的点击处理方法：切换开关状态.
	 */
	private void onMsgToneToggleClicked(View v)
	{
		// Flipping the checkbox fires its change listener, so storing the setting and the toast
		// happen in onMsgToneChanged rather than here.
		msgToneSwitch.setChecked(!msgToneSwitch.isChecked());
	}
	
	/**
	 * 消息提示音开关状态切换处理方法.
	 */
	private void onMsgToneChanged(CompoundButton buttonView, boolean isChecked)
	{
		// The preference is written before the toast, and the toast text follows the new state.
		PreferenceStore.setAppMessageToneEnabled(this.getActivity(), isChecked);
		
		//弹窗提示提示音已经打开/关闭
		WidgetUtils.showToast(
				this.getActivity(),
				getResString(isChecked ? R.string.main_more_msg_tone_opend_hint : R.string.main_more_msg_tone_closed_hint),
				WidgetUtils.ToastType.OK);
	}
	
	/**
	 * 刷新“我的”界面上的用户信息的显示.
	 */
	public void refreshUserInfo()
	{
		try
		{
			// Nickname and Chat ID are set only when a user exists, while the version text is set
			// in any case; an exception in any step is logged and skips the steps after it.
			final UserEntity loginUserinfo = getCurrentUser();
			
			if (loginUserinfo != null)
			{
				//显示登陆用户昵称
				((TextView)this.getView().findViewById(R.id.main_more_settings_currentUserInfoView))
					.setText(loginUserinfo.getNickname());
				//显示Chat ID
				((TextView)this.getView().findViewById(R.id.main_more_settings_kchatIdView))
						.setText("Chat ID: " +loginUserinfo.getUser_uid());
			}
			
			//显示客户端版本信息
			((TextView)this.getView().findViewById(R.id.main_more_settings_currentVersionInfoView))
				.setText(LoginHelper.getVersionName() + "(" + LoginHelper.getVersionCode() + ")");
					
			//刷新当前登陆用户的头像
			ImageLoader.loadImageFromFragment(this, loginUserinfo.getUser_uid(), loginUserinfo.getUserAvatarFileName(), 
					avatarView, 30,
					R.drawable.default_avatar_yuan_60_3x,
					false, false);
		}
		catch (Exception e)
		{
			Log.w(TAG, e);
		}
	}
	
	@Override
	protected void initViews()
	{
		// initViews relies on the views found in createContentView, so it must run after it.
		avatarView.setOnClickListener((v)-> onAvatarClicked(v));
		userInfoContainer.setOnClickListener((v)-> onUserInfoClicked(v));
		exitButton.setOnClickListener((v)-> onExitClicked(v));
		aboutButton.setOnClickListener((v)-> onAboutClicked(v));
		msgToneButton.setOnClickListener((v)-> onMsgToneToggleClicked(v));
		// Attached after createContentView has set the initial checked state, so loading the saved
		// value neither writes it back nor shows a toast.
		msgToneSwitch.setOnCheckedChangeListener((v, k)-> onMsgToneChanged(v, k));
	}
	
	@Override
	protected View createContentView(LayoutInflater inflater, ViewGroup container)
	{
		View root = inflater.inflate(R.layout.main_my_fragment, container, false);
		
		/** 用户信息总布局按钮（整个容器），点击后进入用户信息界面 */
		userInfoContainer = (ViewGroup)root.findViewById(R.id.main_more_settings_currentUserBtn);
		/** 应用内消息提示音开关 */
		msgToneSwitch = (CheckBox)root.findViewById(R.id.sms_block_info_switch);
		/** 开关所在行的按钮 */
		msgToneButton = (Button)root.findViewById(R.id.main_more_settings_recordLoginNameBtn);
		/** 退出系统按钮 */
		exitButton = (Button)root.findViewById(R.id.main_more_settings_exitSystemBtn);
		/** “关于”按钮 */
		aboutButton = (Button)root.findViewById(R.id.main_more_settings_aboutBtn);
		// The settings and mall buttons get their handlers here since no field keeps them for
		// initViews.
		root.findViewById(R.id.main_more_settings_settingBtn).setOnClickListener(
				(v)-> startActivity(new Intent(getContext(), SettingActivity.class)));
		/** 当前用户头像展示区域 */
		avatarView = (ImageView)root.findViewById(R.id.main_more_settings_avatarView);
		//当前客户端版本信息按钮
		versionButton = (Button)root.findViewById(R.id.main_more_settings_currentVersionBtn);
		
		//设定消息提示音开关的当前状态
		msgToneSwitch.setChecked(PreferenceStore.isAppMessageToneEnabled(this.getContext()));
		root.findViewById(R.id.main_more_settings_mallBtn).setOnClickListener((v)-> startActivity(new Intent(this.getContext(), com.selsatec.mall.MainActivity.class)));
		
		return root;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Only RESULT_OK results are processed; for request code 1, from the user info screen, the
		// current user is fetched again.
		if (resultCode == Activity.RESULT_OK)
		{
			switch (requestCode)
			{
				case 1:
					getCurrentUser();
					break;
			}
			
			super.onActivityResult(requestCode, resultCode, data);
			return;
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		
		//刷新本页面所有基本数据的显示
		refreshUserInfo();
	}
}
