/*
 * Hosts the "My" tab: onInitData sets the layout and title, hides the back button, sets
 * returnToHome, places a new MyFragment in contentLayout and creates MyPresenter, whose
 * refreshMore is called once right away.
 */
package com.selsatec.chat.logic.more;

import android.os.Bundle;

import com.selsatec.android.widget.ActivityRoot;
import com.selsatec.chat.R;

import presenter.MyPresenter;

/**
 * 底部TAB面板“我的”界面的Activity.
 */
public class MyActivity extends ActivityRoot
{
	/**
	 * 界面（Fragment）的引用.
	 */
	private MyFragment myFragment = null;
	/**
	 * 数据处理类（Presenter）的引用.
	 */
	private MyPresenter presenter = null;

	@Override
	protected void onInitData(Bundle savedInstanceState)
	{
		this.titleBarId = R.id.main_my_titleBar;
		
		setContentView(R.layout.main_my_activity);
		
		this.setTitle(R.string.portal_activity_more);
		
		this.returnToHome = true;
		this.getTitleBar().setLeftBackButtonVisible(false);

		//启用fragment框架初始化fragment
		myFragment = new MyFragment();
		// commit schedules the transaction rather than running it at once, so the fragment's views
		// may not exist yet when refreshMore runs.
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.contentLayout, myFragment)
				.commit();

		//mvp框架初始化Presenter
		presenter = new MyPresenter(this);
		presenter.refreshMore();
	}
}
