/*
 * Main tab screen: a ViewPager holding four fragments (alarms, friends, groups, my) is kept in
 * step with a BottomNavigationView. Tapping a tab jumps the pager without animation. Selecting a
 * page marks the matching tab, refreshes that page's controller and sets the title. Two
 * activity-scoped ViewModels publish unread counts through LiveData, which drive badges on the
 * alarms and friends tabs. The alarms count also appears in the title, but only while the alarms
 * page is showing. Pages are identified by the fixed indices 0 to 3, so the order in which
 * fragments are added and the order of the navigation ids must stay the same.
 */
package com.selsatec.chat.logic.main;

import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import androidx.lifecycle.ViewModelProvider;
import androidx.viewpager.widget.ViewPager;

import com.selsatec.android.widget.ViewPager4Fixed;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.alarm.AlarmsFragment;
import com.selsatec.chat.logic.alarm.impl.AlarmsViewModel;
import com.selsatec.chat.logic.contact.FriendListFragment;
import com.selsatec.chat.logic.contact.viewmodel.FriendsReqViewModel;
import com.selsatec.chat.logic.main.mainimpl.AbstractMainActivity;
import com.selsatec.chat.logic.main.mainimpl.MainFragmentPagerAdapter;
import com.selsatec.chat.logic.more.MyFragment;
import com.selsatec.chat.logic.sns_group.GroupsFragment;
import com.selsatec.chat.utils.ActivityIntents;
import com.google.android.material.bottomnavigation.BottomNavigationItemView;
import com.google.android.material.bottomnavigation.BottomNavigationMenuView;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationBarView;

import presenter.AlarmsController;
import presenter.BadgeView;
import presenter.FriendsController;
import presenter.GroupsController;
import presenter.MyPresenter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MainActivity extends AbstractMainActivity
{
	private static final String TAG = "MainActivity";
	private BottomNavigationView bottomNavigationView;
	private ViewPager4Fixed contentViewPager;
	/**
	 * Fragments in page order. Index 0 is alarms, 1 friends, 2 groups and 3 my, matching the
	 * is*Page checks and the navigation switch.
	 */
	private List pageFragments = new ArrayList(5);
	/**
	 * Both badges are created lazily, on the first count update.
	 */
	private BadgeView alarmsBadge = null;
	private BadgeView friendsBadge = null;
	private AlarmsFragment alarmsFragment = null;
	private FriendListFragment friendListFragment = null;
	private GroupsFragment groupsFragment = null;

	private AlarmsController alarmsController = null;
	private FriendsController friendsController = null;
	private GroupsController groupsController = null;
	private MyPresenter moreController = null;
	private AlarmsViewModel alarmsViewModel = null;
	private FriendsReqViewModel friendsReqViewModel = null;

	/**
	 * Reacts to pager movement to sync the tab, title, controller refresh and the friend list's
	 * refresh gesture.
	 */
	private class PageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int state) {
			// Refresh is enabled only while the pager is idle on the friends page.
			friendListFragment.setRefreshEnabled(state == ViewPager.SCROLL_STATE_IDLE && isFriendsPage());
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			// During a swipe, position is the leftmost visible page, so the friend list is told
			// while it is the left page of the pair being shown.
			if (isFriendsPosition(position))
				friendListFragment.onPageScrolledToFriends();
		}

		@Override
		public void onPageSelected(int position) {

			// Logs both the callback's position and the pager's current item for comparison.
			Log.i(TAG, "【111-2】MainFragmentPagerChangeListener.onPageSelected，选中的position=" + position
					+ ", contentViewPager.getCurrentItem()=" + contentViewPager.getCurrentItem());
			// The branches use the pager's current item, not the position argument.
			if (isAlarmsPage()) {
				bottomNavigationView.setSelectedItemId(R.id.main_bottom_nav_alarms);
				alarmsController.refreshAlarms();
				setTitle(R.string.portal_activity_news);
				// Besides the controller refresh, the title count is recomputed from the chat
				// message store.
				refreshAlarmsUnread();
			} else if (isFriendsPage()) {
				bottomNavigationView.setSelectedItemId(R.id.main_bottom_nav_friends);
				friendsController.refreshFriends();
				setTitle(R.string.portal_activity_partner);
			} else if (isGroupsPage()) {
				bottomNavigationView.setSelectedItemId(R.id.main_bottom_nav_groups);
				groupsController.refreshGroups();
				setTitle(R.string.portal_activity_group);
			} else if (isMorePage()) {
				bottomNavigationView.setSelectedItemId(R.id.main_bottom_nav_my);
				moreController.refreshMore();
				setTitle(R.string.portal_activity_more);
			} else {
				// Any index outside 0 to 3 is only logged.
				Log.e(TAG, "无效的position=" + position);
			}
			// After each selection, refresh is allowed only when the friends page is showing.
			friendListFragment.setRefreshEnabled(isFriendsPage());
		}
	}

    /**
     * All the page checks return false while the pager is still null, before onInitData has run.
     */
    private boolean isAlarmsPage()
	{
		return contentViewPager != null && contentViewPager.getCurrentItem() == 0;
	}

	private boolean isFriendsPage()
	{
		return contentViewPager != null && isFriendsPosition(contentViewPager.getCurrentItem());
	}

	/**
	 * Takes a raw position, so scroll callbacks can test pages that are not current.
	 */
	private boolean isFriendsPosition(int position)
	{
		return position == 1;
	}

	private boolean isGroupsPage()
	{
		return contentViewPager != null && contentViewPager.getCurrentItem() == 2;
	}

	private boolean isMorePage()
	{
		return contentViewPager != null && contentViewPager.getCurrentItem() == 3;
	}

	private void initLiveDataObservers() {
		Log.i(TAG, "@@@@4【AlarmsViewModel】MainActivity中的initLiveDataObserver，被调用了？？？？？？");

        // Scoped to this activity, so repeated lookups with this owner return the same ViewModel
        // instances.
        alarmsViewModel = new ViewModelProvider(this).get(AlarmsViewModel.class);
        friendsReqViewModel = new ViewModelProvider(this).get(FriendsReqViewModel.class);
        // Observers are tied to this activity's lifecycle and stop when it is destroyed.
        alarmsViewModel.getAlarmsLiveData().observe(this, this::onAlarmsChanged);
        alarmsViewModel.getAlarmsUnreadLoadedLiveData().observe(this, this::onAlarmsUnreadChanged);
        friendsReqViewModel.getUnreadCountChangedLiveData().observe(this, this::onFriendReqCountChanged);
	}

	private void onAlarmsChanged(List alarmsData){
		Log.i(TAG, "@@@ YY位置MainActivity中的viewModel4Alarms.getAlarmsLiveData()观察者被通知了，viewModel4Alarms.hash=" + alarmsViewModel.hashCode());
		// A change to the alarms list triggers another refresh on the ViewModel.
		alarmsViewModel.refresh();
	}

	private void onAlarmsUnreadChanged(Integer unreadMsg){
		Log.i(TAG, "@@@ YY位置MainActivity中的viewModel4Alarms.getAlarmsUnreadLoadedLiveData(" + unreadMsg + ")观察者被通知了，viewModel4Alarms.hash=" + alarmsViewModel.hashCode());
		// The pushed unread value drives both the badge and the title.
		updateAlarmsBadge(unreadMsg);
	}

	private void onFriendReqCountChanged(Integer count) {
        Log.i(TAG, "@@@ YY位置MainActivity中的viewModel4FriendReq.getUnreadCountChangedLiveData(" + count + ")观察者被通知了，viewModel4Alarms.hash=" + alarmsViewModel.hashCode());
        updateFriendsBadge(count);
	}

	private void updateFriendsBadge(int count){
		if(friendsBadge == null) {
			// Reads the nav bar's internal layout: its first child is the menu view, and that
			// view's second child is the friends item. The badge view is attached to that item
			// once.
			BottomNavigationItemView itemView = (BottomNavigationItemView) ((BottomNavigationMenuView) bottomNavigationView.getChildAt(0)).getChildAt(1);
			friendsBadge = new BadgeView(this, itemView);
			itemView.addView(friendsBadge.getView());
		}

		// Counts of zero or below are shown as 0, so -2 displays 0.
		if (count > 0) {
			friendsBadge.setCount(count);
		} else {
			friendsBadge.setCount(0);
		}
	}

    private void updateAlarmsBadge(int count){

		if(alarmsBadge == null) {
			// The first menu item is the alarms tab.
			BottomNavigationItemView itemView = (BottomNavigationItemView) ((BottomNavigationMenuView) bottomNavigationView.getChildAt(0)).getChildAt(0);
			alarmsBadge = new BadgeView(this, itemView);
			itemView.addView(alarmsBadge.getView());
		}

        if (count > 0) {
        	alarmsBadge.setCount(count);
        } else {
			alarmsBadge.setCount(0);
        }

        // The title text is also updated from the same count.
        updateTitleWithCount(count);
    }

    private void refreshAlarmsUnread(){
		// Takes the count from the chat message store rather than from the LiveData value.
		int unreadCount = MyApplication.getInstance().getAppContainer().getChatMessageStore().getUnreadCount();
		updateTitleWithCount(unreadCount);
	}

	private void updateTitleWithCount(int unreadCount){
		String title = getResString(R.string.portal_activity_news);
		// For example, 3 unread gives the news string followed by " (3)"; 0 leaves the plain
		// string.
		if (unreadCount > 0)
			title += " ("+unreadCount+")";

		// The title is built on every call but applied only while the alarms page is current.
		if(isAlarmsPage())
		setTitle(title);
	}

	@Override
	protected void initialize(Bundle savedInstanceState)
	{
		super.initialize(savedInstanceState);

		// Observers are registered after the base initialization.
		initLiveDataObservers();
	}

	@Override
	protected void onPostInit()
	{

	}

	@Override
	protected void onInitData(Bundle savedInstanceState)
	{
		// Assigned before getTitleBar() is called below.
		titleBarId = R.id.main_activity_titleBar;
		setContentView(R.layout.main_activity);

		returnToHome = true;

		//隐藏返回按钮
		getTitleBar().setLeftBackButtonVisible(false);
		Button scanButton = getTitleBar().getRightGeneralButton();
		scanButton.setVisibility(View.VISIBLE);
		scanButton.setText(R.string.main_scan_qrcode);
		// The scan button starts the QR scanner with request code 1018.
		scanButton.setOnClickListener(v -> startActivityForResult(ActivityIntents.qrCodeScanIntent(this), 1018));

		bottomNavigationView = (BottomNavigationView)findViewById(R.id.bottomNavigationView);
		contentViewPager = (ViewPager4Fixed)findViewById(R.id.contentViewPager);

		// The order of these adds fixes each page's index.
		pageFragments.add(alarmsFragment = new AlarmsFragment());
		pageFragments.add(friendListFragment = new FriendListFragment());
		pageFragments.add(groupsFragment = new GroupsFragment());
		pageFragments.add(new MyFragment());

        // 1.将Fragment放入ViewPager
        // 2.为ViewPager设置Adapter
        // 3.ViewPager设置切换监听器
        contentViewPager.setOffscreenPageLimit(4);
		// The adapter receives the same list, so page order follows the add order above.
		contentViewPager.setAdapter(new MainFragmentPagerAdapter(getSupportFragmentManager(), pageFragments));
		contentViewPager.addOnPageChangeListener(new PageChangeListener());

		//不使用BottomNavigationView默认的图标着色
		bottomNavigationView.setItemIconTintList(null);

		// 设置底部导航监听器
		bottomNavigationView.setOnItemSelectedListener(new NavigationItemListener());

		// Ids are listed in page order, matching the indices used by the navigation listener.
		List navItemIds = Arrays.asList(new Integer[]{R.id.main_bottom_nav_alarms, R.id.main_bottom_nav_friends,
				R.id.main_bottom_nav_groups, R.id.main_bottom_nav_my});
		WidgetUtils.setupMenuItems(bottomNavigationView, navItemIds);

		// Controllers are created after the fragments, because the friends and groups controllers
		// take those instances.
		alarmsController = new AlarmsController(this);
		friendsController = new FriendsController(this, friendListFragment);
		groupsController = new GroupsController(this, groupsFragment);
		moreController = new MyPresenter(this);

		// 打开app展示alarm时启动刷新
		alarmsController.refreshAlarms();
	}

	/**
	 * 用户处于新消息页时，将触摸事件同时交给消息列表Fragment处理。
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// While the alarms page is showing, each touch is also handed to the alarms fragment.
		// Normal dispatch still runs and decides the return value.
		if(isAlarmsPage() && alarmsFragment != null)
			alarmsFragment.onMotionEvent(ev);
		return super.dispatchTouchEvent(ev);
	}

	private class NavigationItemListener implements NavigationBarView.OnItemSelectedListener
	{
		// 底部导航监听事件
		@Override
		public boolean onNavigationItemSelected(MenuItem item)
		{
			// Logs the tapped id and the id the bar currently has selected.
			Log.i(TAG, "【111-1】bottomNavigationView.setOnItemSelectedListener中，选中的item.getItemId()=" + item.getItemId() + ", bottomNavigationView.getSelectedItemId()?" + bottomNavigationView.getSelectedItemId());
			switch (item.getItemId())
			{
			case R.id.main_bottom_nav_alarms:
				// Switches without a smooth scroll. The pager fires onPageSelected only when the
				// page actually changes, which stops the tab-to-page round trip.
				contentViewPager.setCurrentItem(0, false);
				break;
			case R.id.main_bottom_nav_friends:
				contentViewPager.setCurrentItem(1, false);
				break;
			case R.id.main_bottom_nav_groups:
				contentViewPager.setCurrentItem(2, false);
				break;
			case R.id.main_bottom_nav_my:
				contentViewPager.setCurrentItem(3, false);
				break;

			default:
				break;
			}
			// Returns true for every item, so the tapped item is always shown as selected.
			return true;
		}
	}

    @Override
	public void onResume()
	{
		super.onResume();

		// Both ViewModels are null until initialize has run; otherwise each resume pulls fresh
		// counts.
		if(alarmsViewModel != null)
			alarmsViewModel.refresh();
        if(friendsReqViewModel != null)
        	friendsReqViewModel.refresh();

    }
}
