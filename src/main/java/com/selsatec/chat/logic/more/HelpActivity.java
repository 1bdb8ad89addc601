/*
 * Runs a swipeable help guide: three full-screen images followed by a final layout with a start
 * button, shown in a ViewPager with one dot indicator per page. onCreate reads the start mode and
 * review flag from the intent, then initPages builds the pages and adapter and initIndicators
 * builds the dots. Page changes move the selected dot. A leftward fling on the last page closes
 * the guide and, unless in review mode, records in the "first_pref" preferences that it was seen
 * and opens the login screen; the start button does the same based on the start mode, 1 recording
 * and opening login, 0 only closing.
 */
package com.selsatec.chat.logic.more;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.selsatec.android.widget.BaseActivity;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.chat.R;
import com.selsatec.chat.utils.ActivityIntents;

import app.image.StatusBarHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * “更多”里面的首次进入帮助引导功能.
 */
public class HelpActivity extends BaseActivity implements ViewPager.OnPageChangeListener, View.OnTouchListener, GestureDetector.OnGestureListener
{
	//发手势动作时的X轴阀值
	private final static int FLIP_DISTANCE = 50;
	
	//定义手势检测器实例
	private GestureDetector detector = null;
	
	//--------------------------------------------------
	private ViewPager viewPager;
	/**
	 * Page views in display order, one per help image plus the final start page, so with three
	 * images it holds four views; the adapter reads this same list.
	 */
	private List pages;
	private ViewPagerAdapter pagerAdapter;
	/** 存放显示引导界面小点的数组*/
	private ImageView[] indicators;
	/** 当前显示界面*/
	private int selectedIndex;
	// 界面资源ID列表
	private int[] helpImages = {
			R.drawable.help_one,
			R.drawable.help_two,
			R.drawable.help_three };
	// 界面资源ID列表（查看帮助模式下使用）
	private int[] helpImagesAlt = {
			R.drawable.help_one,
			R.drawable.help_two,
			R.drawable.help_three };
	//--------------------------------------------------
	
	//区分界面模式的值为0：“上一次”按键会直接“完成”页面本身即可
	private int startMode = 0;
	//true表示单纯查看帮助模式，这种模式下只需要关闭本帮助界面即可
	private boolean isReviewMode = false;
	
	/**
	 * 底部指示器区域的初始化.
	 */
	private void initIndicators()
	{
		ViewGroup group = (LinearLayout) findViewById(R.id.ll);
		// One dot per page; the first starts selected and selectedIndex tracks which dot shows the
		// selected icon.
		indicators = new ImageView[this.pages.size()];
		// 循环取得小点图片
		for (int i = 0; i < this.pages.size(); i++)
		{
			// 得到一个LinearLayout下面的每一个子元素
			ImageView view = new ImageView(this);
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
	                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			layoutParams.gravity = Gravity.CENTER;
			// Padding is converted from dp so dot spacing stays the same across screen densities.
			view.setPadding(WidgetUtils.dip2px(this,10), WidgetUtils.dip2px(this,2), WidgetUtils.dip2px(this,10), WidgetUtils.dip2px(this,2));
			view.setClickable(true);
			view.setImageResource(i == 0? R.drawable.chatting_morefunc_pager_medium_indicator_selected_icon : R.drawable.chatting_morefunc_pager_medium_indicator_unselected_icon);
			view.setLayoutParams(layoutParams);
			group.addView(view);
			indicators[i] = view;
			view.setEnabled(true);
		}
		selectedIndex = 0;
		// indicators[0] always exists because the start page is added after the images, so the
		// list is never empty.
		indicators[0].setEnabled(false);
	}
	
	/**
	 * 引导界面初始化
	 */
	private void initPages()
	{
		//把手势检测器和本类关联
		detector = new GestureDetector(this);
		
		LayoutInflater inflater = LayoutInflater.from(this);
		
		// The list is handed to the adapter before it is filled; the adapter keeps the reference,
		// so pages added below appear in it.
		pages = new ArrayList();
		
		this.pagerAdapter = new ViewPagerAdapter(pages, this);
		// The start mode decides what the start button on the last page does: 1 marks the guide
		// seen and goes to login, 0 only closes.
		pagerAdapter.mode = this.startMode;
		
		//取得当前窗口尺寸信息
		DisplayMetrics metrics = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		
		//按当前模式选择帮助图片
		int[] helpImagesOfCurrentMode = isReviewMode ? helpImagesAlt : helpImages;
		// Each image gets its own horizontal LinearLayout holding one ImageView stretched with
		// FIT_XY to fill the page.
		for(int img : helpImagesOfCurrentMode)
		{
			LinearLayout ll = new LinearLayout(this);
			ll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
			
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
			

			ll.setOrientation(LinearLayout.HORIZONTAL);
			ImageView imageView = new ImageView(this);
			imageView.setLayoutParams(params);
			imageView.setImageResource(img);
			//设置图片整个铺充View
			imageView.setScaleType(ImageView.ScaleType.FIT_XY);
			ll.addView(imageView);
				
			//展现
			pages.add(ll);
		}
		//最后一个帮助页面
		View lastLoadingLl = inflater.inflate(R.layout.guide_lastloading, null);
		pages.add(lastLoadingLl);
		
		// The last entry is the inflated start page, whose background image is set here.
		ImageView imgView = (ImageView)((View)this.pages.get(this.pages.size()-1)).findViewById(R.id.img_bg);
		//设置帮助图片
		imgView.setImageResource(R.drawable.help_four);
		//设置图片整个铺充View
		imgView.setScaleType(ImageView.ScaleType.FIT_XY);
		
		//指示器布局容器
		viewPager = (ViewPager) findViewById(R.id.viewpager);
		//适配器和指示器容器关联
		viewPager.setAdapter(pagerAdapter);
		//指示器的滚动动作监听处理
		viewPager.setOnPageChangeListener(this);
		// 初始化控件触摸事件
		viewPager.setOnTouchListener(this);
	}
	
	/**
	 * 底部指示器的选中状态切换.
	 * 
	 * @param position 要选中的页面索引
	 */
	private void selectIndicator(int position)
	{
		// 设置当前引导页为选中状态
		if (position >= 0 && position <= this.pages.size() - 1 && selectedIndex != position)
		{
			// Example: with dot 0 selected and position 2, dot 2 gets the selected icon, dot 0 the
			// unselected one, and selectedIndex becomes 2; a position out of range or equal to the
			// current one changes nothing.
			indicators[position].setImageResource(R.drawable.chatting_morefunc_pager_medium_indicator_selected_icon);
			indicators[selectedIndex]
					.setImageResource(R.drawable.chatting_morefunc_pager_medium_indicator_unselected_icon);
			selectedIndex = position;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		StatusBarHelper.setTranslucentStatusBar(this, true);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.guide);
		
		// Element 0 is the start mode as an int and element 1 the review flag as a boolean; the
		// casts fail if readHelpArgs returns other types.
		List argArray = ActivityIntents.readHelpArgs(this.getIntent());
		
		this.startMode  = (int)argArray.get(0);
		this.isReviewMode = (boolean)argArray.get(1);
		
		// initPages must run before initIndicators, which sizes the dot array from pages.
		initPages();
		initIndicators();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		return super.onTouchEvent(event);
	}

	@Override
	public void onPageScrollStateChanged(int state)
	{
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
	{
		if (position == this.pages.size())
		{
			if(!isReviewMode)
			{
				//改变本地首次使用标志
				ViewPagerAdapter.markNotFirstIn(this);
				//进入到login页面
				startActivity(ActivityIntents.logoutLoginIntent(this));
			}
			// 跳转完毕后关闭引导界面
			finish();
		}
	}

	@Override
	public void onPageSelected(int position)
	{
		selectIndicator(position);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		// Pager touches go through the gesture detector so onFling can react; since every callback
		// returns false, this returns false and the ViewPager still does its own swiping.
		return this.detector.onTouchEvent(event);
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		// A leftward swipe must cover more than 50 px, e.g. from x=400 to x=300 gives 100; it acts
		// only when the last page is selected.
		if (e1.getX() - e2.getX()> FLIP_DISTANCE && Math.abs(velocityX) > 0) {
            // 当是最后一个界面时关闭
            if (selectedIndex == this.pages.size()-1) {
            	if(!isReviewMode)
				{
					//改变本地首次使用标志
					ViewPagerAdapter.markNotFirstIn(this);
					//进入到login页面
					startActivity(ActivityIntents.logoutLoginIntent(this));
				}
                finish();
            }
		} else if (e2.getX() - e1.getX() > FLIP_DISTANCE && Math.abs(velocityX) > 0) {

		}
		return false;//不要吞掉事件
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}
	
	/**
	 * 此类用于适配ViewPager.
	 */
	public static class ViewPagerAdapter extends PagerAdapter
	{
		/**
		 * The same list object as the activity's pages, not a copy.
		 */
		private List pages;
		/** 用来绑定view的activity*/
		public Activity activity;
		/** 打开帮助的模式：1表示首次进入，0表示仅查看帮助*/
		public int mode;
		
		/**
		 * 跳转到登陆页并关闭本帮助Activity.
		 */
		private void startMainAndFinish()
		{
			Intent intent = ActivityIntents.logoutLoginIntent(activity);
			activity.startActivity(intent);
			activity.finish();
		}
		
		/**
		 * 标记本地首次使用标识.
		 */
		public static void markNotFirstIn(Context context)
		{
			// Writes isFirstIn=false to the private "first_pref" file; commit writes synchronously
			// before the next screen starts.
			SharedPreferences preferences = context.getSharedPreferences("first_pref", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = preferences.edit();
			// 存入数据
			editor.putBoolean("isFirstIn", false);
			// 提交修改
			editor.commit();
		}
		
		public ViewPagerAdapter(List pages, Activity activity)
		{
			this.pages = pages;
			this.activity = activity;
		}

		@Override
		public void destroyItem(View container, int position, Object object)
		{
			((ViewPager) container).removeView((View) pages.get(position));
		}

		@Override
		public void finishUpdate(View container)
		{
		}

		@Override
		public int getCount()
		{
			if (pages != null)
			{
				return pages.size();
			}
			return 0;
		}

		@Override
		public Object instantiateItem(View container, int position)
		{
			((ViewPager) container).addView((View) pages.get(position), 0);
			// Only the last page carries the start button; it is found through the container and
			// gets a fresh click handler each time that page is instantiated.
			if (position == pages.size() - 1)
			{
				Button startButton = (Button) container
						.findViewById(R.id.iv_start_weibo);
				//点击“go”按钮开始逻辑
				startButton.setOnClickListener(new View.OnClickListener()
				{
					
					@Override
					public void onClick(View v)
					{
						// Mode values other than 1 and 0 leave the button without effect.
						if(mode==1)
						{
							// 改变APP使用状态，设置该APP运行过一次
							markNotFirstIn(activity);
							startMainAndFinish();
						}
						else if(mode==0)
						{
							//仅仅是查看帮助而已，直接返回上个界面即可
							activity.finish();
						}
					}
				});
			}
			// The page view itself serves as the key object, which is why isViewFromObject
			// compares by identity.
			return pages.get(position);
		}

		@Override
		public boolean isViewFromObject(View view, Object object)
		{
			return view == object;
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader)
		{
		}

		@Override
		public Parcelable saveState()
		{
			return null;
		}

		@Override
		public void startUpdate(View container)
		{
		}
	}
}
