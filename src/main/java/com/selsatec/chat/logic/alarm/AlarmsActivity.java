/*
 * Hosts the alarm list screen. onInitData sets the title bar and layout, puts an AlarmsFragment
 * into the content area, then creates an AlarmsController and asks it to refresh alarms. Every
 * touch event is handed to the fragment before normal dispatch.
 */
package com.selsatec.chat.logic.alarm;

import android.os.Bundle;
import android.view.MotionEvent;

import com.selsatec.android.widget.ActivityRoot;
import com.selsatec.chat.R;

import presenter.AlarmsController;

/**
 * 消息列表Activity类（AlarmsFragment的宿主Activity）。
 *
 */
public class AlarmsActivity extends ActivityRoot {
	private AlarmsController alarmsController = null;

	private AlarmsFragment fragment = null;

	@Override
	protected void onInitData(Bundle savedInstanceState){
		titleBarId = R.id.main_alarms_list_titleBar;
		
		setContentView(R.layout.main_alarms_activity);
		setTitle(R.string.portal_activity_news);
		
		returnToHome = true;
		
		getTitleBar().setLeftBackButtonVisible(false);
		
		fragment = new AlarmsFragment();
		getSupportFragmentManager().beginTransaction().replace(R.id.contentLayout, fragment).commit();

        // 创建并启动辅助处理对象
        alarmsController = new AlarmsController(this);
        alarmsController.refreshAlarms();
	}

	/**
	 * 将触摸事件同时转交给AlarmsFragment，以便其记录触摸坐标。
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// The fragment field stays null until onInitData has built it, so early touches skip the
		// hand-off.
		if(fragment != null) {
			fragment.onMotionEvent(event);
		}
		return super.dispatchTouchEvent(event);
	}
}
