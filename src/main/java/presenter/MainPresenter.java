/*
 * start() reads the session's shop data and, unless it is already initialized, runs a
 * ShopLoader.DeviceLoadTask to fill it. The task's callbacks do nothing, so the load only fills
 * the shared shop data and shows no progress.
 */
package presenter;

import android.app.Activity;

import com.selsatec.mall.SessionContext;
import com.selsatec.mall.logic.shop.ShopLoader;

/**
 * Starts the mall: loads the device catalogue once per session.
 */
public class MainPresenter
{
	private final Activity activity;

	public MainPresenter(Activity activity)
	{
		this.activity = activity;
	}

	public void start()
	{
		SessionContext.ShopData shopData = SessionContext.get(activity).getSession().getShopData();
		// Once the data is initialized, later start calls return here without loading again.
		if (shopData.isInitialized())
			return;
		new ShopLoader.DeviceLoadTask(activity, shopData)
		{
			@Override
			protected void onDataLoaded()
			{
			}

			@Override
			protected void onLoadFinished()
			{
			}

			@Override
			protected void onLoadStarted()
			{
			}
		}.execute();
	}
}
