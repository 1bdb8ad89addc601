/*
 * Shows the About screen with two buttons, terms and privacy, each opening the shared in-app web
 * page through ActivityIntents.commonWebIntent with its own localized title. onInitData sets the
 * layout and title bar, finds the two buttons and sets the screen title. onPostInit then attaches
 * the click handlers, so it relies on onInitData having already filled the button fields.
 */
package com.selsatec.chat.logic.more;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.selsatec.android.widget.ActivityRoot;
import com.selsatec.chat.R;
import com.selsatec.chat.utils.ActivityIntents;

/**
 * “更多”界面上的“关于”Activity.
 */
public class AboutActivity extends ActivityRoot
{
	/**
	 * 用户条款按钮.
	 */
	private Button termsButton = null;
	/**
	 * 隐私策略按钮.
	 */
	private Button privacyButton = null;
	/**
	 * 备用按钮（目前就是个占位）I.
	 */
	private Button spareButtonI = null;
	/**
	 * 备用按钮（目前就是个占位）J.
	 */
	private Button spareButtonJ = null;
	/**
	 * 备用按钮（目前就是个占位）K.
	 */
	private Button spareButtonK = null;
	/**
	 * 备用按钮（目前就是个占位）L.
	 */
	private Button spareButtonL = null;
	/**
	 * 备用按钮（目前就是个占位）M.
	 */
	private Button spareButtonM = null;
	
	/**
	 * 版本号文本区域.
	 */
	private TextView versionTextView = null;
	
	@Override
	protected void onPostInit()
	{
		//“用户条款”按钮
		termsButton.setOnClickListener((v)-> onTermsClicked(v));
		//“隐私策略”按钮
		privacyButton.setOnClickListener((v)-> onPrivacyClicked(v));
		//备用：空实现，占位而已
	}
	
	/**
	 * 用户条款按钮点击处理方法.
	 */
	private void onTermsClicked(View v)
	{
		// The title comes from string resources so it follows the app language; true is passed
		// through as commonTask.
		openWebPage("https://app.example/clause/agreement_hk.html", getResString(R.string.main_about_terms_conditions), true);
	}
	
	/**
	 * 隐私策略按钮点击处理方法.
	 */
	private void onPrivacyClicked(View v)
	{
		openWebPage("https://app.example/clause/agreement_hk.html", getResString(R.string.main_about_privacy_policy), true);
	}
	
	/**
	 * 打开通用H5网页.
	 */
	private void openWebPage(String url, String title, boolean commonTask)
	{
		// Builds the intent for the shared web screen from the given address, title and task flag
		// and starts it from this activity.
		Intent intent = ActivityIntents.commonWebIntent(this, url, title, commonTask);
		startActivity(intent);
	}

	@Override
	protected void onInitData(Bundle savedInstanceState)
	{
		this.titleBarId = R.id.main_about_titleBar;
		
		setContentView(R.layout.main_about_new);
		termsButton = (Button)findViewById(R.id.main_about_terms_conditions);
		privacyButton = (Button)findViewById(R.id.main_about_privacy_policy);
		
		this.setTitle(R.string.main_about_title);
	}
}
