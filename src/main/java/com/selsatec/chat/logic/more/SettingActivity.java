/*
 * Shows the settings screen with a single language button that opens SettingLanguageActivity.
 * onInitData sets the layout and title bar, finds the button and sets the title, and onPostInit
 * then attaches the click handler, so it relies on onInitData having filled the button field
 * first.
 */
package com.selsatec.chat.logic.more;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.selsatec.android.widget.ActivityRoot;
import com.selsatec.chat.R;

/**
 * “更多”里面的“设置”界面的Activity.
 */
public class SettingActivity extends ActivityRoot
{
	/**
	 * 切换语言点击按钮.
	 */
	private Button languageButton = null;

	@Override
	protected void onPostInit()
	{
		//语言按钮事件：进入语言选择界面
		languageButton.setOnClickListener((v)-> onLanguageClicked(v));
	}
	
	/**
	 * 语言点击处理方法.
	 */
	private void onLanguageClicked(View v)
	{
		// A plain explicit intent; nothing is passed to the language screen and no result is
		// expected back.
		Intent i = new Intent(this, SettingLanguageActivity.class);
		startActivity(i);
	}

	@Override
	protected void onInitData(Bundle savedInstanceState)
	{
		this.titleBarId = R.id.main_settingBar;

		setContentView(R.layout.main_setting);
		languageButton = (Button)findViewById(R.id.main_more_settings_languageBtn);

		this.setTitle(R.string.main_more_setting);
	}
	
}
