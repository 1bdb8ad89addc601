/*
 * Hosts MainFragment as the top-level mall screen and starts a MainPresenter for it.
 */
package com.selsatec.mall;

import android.os.Bundle;

import com.selsatec.android.widget.ActivityRoot;
import com.selsatec.chat.R;

import presenter.MainPresenter;

@Deprecated
public class MainActivity extends ActivityRoot {
	private MainPresenter presenter = null;

	@Override
	protected void onInitData(Bundle savedInstanceState) {
		titleBarId = R.id.common_mall_main_activity_titleBar;
		setContentView(R.layout.common_mall_main_activity);
		setTitle(R.string.common_mall_main_title);
		// As a home screen it hides the back button in the title bar.
		returnToHome = true;
		getTitleBar().setLeftBackButtonVisible(false);

		MainFragment mainFragment = new MainFragment();
		// The fragment replaces whatever is already in contentLayout.
		getSupportFragmentManager().beginTransaction().replace(R.id.contentLayout,
				mainFragment).commit();
		this.presenter = new MainPresenter(this);
		this.presenter.start();
	}
}
