/*
 * Base activity that hides the system title, runs a fixed init sequence after creation, and binds
 * an optional custom title bar, found by titleBarId, whenever content is set. onCreate calls
 * onAfterCreate, then onPreInit, onInitData and onPostInit in that order.
 */
package com.selsatec.android.widget;

import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import app.util.HomeIntentFactory;

public abstract class ActivityRoot extends BaseActivity {
	
	protected boolean returnToHome = false;
	private CustomeTitleBar titleBar = null;
	
	protected int titleBarId = -1;


	public CustomeTitleBar getTitleBar() {
		return titleBar;
	}

	protected void initialize(Bundle savedInstanceState){
		
		onPreInit();
		onInitData(savedInstanceState);
		onPostInit();
	}

	/**
	 * 查找标题栏
	 */
	protected void findTitleBar() {
		// A value of -1 means no title bar; titleBar then stays null, and setTitle only updates
		// the window title.
		if(titleBarId!=-1)
			this.titleBar = findViewById(titleBarId);
	}


	protected void onPreInit(){
		
	}

	protected void onPostInit(){
		
	}


	protected void onInitData(Bundle savedInstanceState){

	}
	
	protected void onAfterCreate() {
	}

	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		findTitleBar();
	}

	@Override
	public void setTitle(int titleId) {
		if(titleBar!=null)
			titleBar.getTitleView().setText(this.getText(titleId));
		super.setTitle(titleId);
	}


	protected void requestNoTitle(){
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
	}

	@Override
	public void setContentView(View view) {
		super.setContentView(view);
		findTitleBar();
	}

	@Override
	public void setTitle(CharSequence title) {
		if(titleBar!=null)
			titleBar.getTitleView().setText(title);
		super.setTitle(title);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu){
		// Returning false keeps any options menu from being shown.
		return false;
	}

	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params) {
		super.setContentView(view, params);
		findTitleBar();
	}

	@Override
	public void onBackPressed() {
		if (returnToHome) {
			// Starts the home intent without finishing this activity, replacing the default back
			// behavior.
			this.startActivity(HomeIntentFactory.createHomeIntent());
		} else {
			super.onBackPressed();
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Called before super.onCreate because window features must be requested before any
		// content is set.
		requestNoTitle();
		super.onCreate(savedInstanceState);
		this.onAfterCreate();
		this.initialize(savedInstanceState);

	}
}
