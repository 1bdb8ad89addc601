/*
 * Serves a fixed, caller-ordered list of fragments to a ViewPager.
 */
package com.selsatec.chat.logic.main.mainimpl;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.List;

/**
 * The main screen's tab pages, in the order of the bottom navigation items.
 */
public class MainFragmentPagerAdapter extends FragmentPagerAdapter
{
	private final List<Fragment> pages;

	public MainFragmentPagerAdapter(FragmentManager fm, List<Fragment> pages)
	{
		// With this behaviour only the page on screen reaches RESUMED, so a page's onResume runs
		// when it becomes current.
		super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
		this.pages = pages;
	}

	@Override
	public Fragment getItem(int position)
	{
		return pages.get(position);
	}

	@Override
	public int getCount()
	{
		return pages.size();
	}
}
