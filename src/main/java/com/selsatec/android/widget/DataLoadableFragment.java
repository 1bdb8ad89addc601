/*
 * Base fragment whose content is the subclass layout with a centred spinner over it. initViewModel
 * runs in onCreate, so it comes before the view exists.
 */
package com.selsatec.android.widget;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.annotation.LayoutRes;

public abstract class DataLoadableFragment extends BaseFragment {

	private View loadingView;

	@LayoutRes
	protected abstract int getLayoutId();

	public abstract void initViewModel();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initViewModel();
	}

	@Override
	protected View createContentView(LayoutInflater inflater, ViewGroup container) {
		FrameLayout root = new FrameLayout(inflater.getContext());
		root.addView(inflater.inflate(getLayoutId(), root, false));
		loadingView = new ProgressBar(inflater.getContext());
		// The spinner is added after the layout, so it is drawn on top and stays visible until
		// hideLoading is called.
		root.addView(loadingView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		return root;
	}

	protected void hideLoading() {
		// The null check makes hideLoading harmless before the view has been created.
		if (loadingView != null)
			loadingView.setVisibility(View.GONE);
	}
}
