/*
 * Builds the shop home screen: a header gallery of device feature pictures with a dot indicator, a
 * device list and a recharge button, filled from the session's shop data and reloaded by
 * ShopLoader.DeviceLoadTask. Alongside it, a timer resends every record kept in OrderStore to the
 * server and picks each request by the row's stored class name, so payments saved by
 * CommonPaymentActivity reach the server even if their first send failed. Both helpers are created
 * in createContentView and released in onDestroyView, where the timer is cancelled.
 */
package com.selsatec.mall;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.selsatec.android.widget.BaseFragment;
import com.selsatec.android.widget.ArrayListAdapter;
import com.selsatec.android.widget.ImageLoader;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.mall.logic.shop.GoodDetailActivity;
import com.selsatec.mall.logic.shop.IndicationDotList;
import com.selsatec.mall.logic.shop.ShopLoader;
import com.evaserver.framework.dto.DataFromClient;
import com.evaserver.framework.dto.DataFromServer;
import com.evaserver.mall.score.dto.TokenRechangeHistory;
import com.evaserver.mall.shop.dto.Device;
import com.evaserver.mall.shop.dto.Feature;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

import helper.ActivityIntents;
import helper.ViewUtils;
import store.OrderStore;

@Deprecated
public class MainFragment extends BaseFragment {
	private MainViews views = null;
	private PendingSyncScheduler pendingSyncer = null;
	private static final String TAG = "MainFragment";

	@Override
	protected View createContentView(LayoutInflater inflater, ViewGroup container) {
		View view = inflater.inflate(R.layout.common_mall_main_fragment, container,
				false);
		// The timer starts as soon as the content view is built, and constructing MainViews
		// already begins loading data.
		pendingSyncer = new PendingSyncScheduler();
		views = new MainViews(view);
		return view;
	}

	@Override
	public void onDestroyView() {
		// Without cancel the timer thread keeps firing after the view is gone; it must run before
		// pendingSyncer is nulled.
		pendingSyncer.timer.cancel();
		pendingSyncer = null;
		views = null;
		super.onDestroyView();
	}

	private class PendingSyncScheduler {
		private Button refreshButton = null;
		private final Timer timer = new Timer();

		/**
		 * Building this object starts the timer, whose first run comes 5000 ms after construction.
		 */
		public PendingSyncScheduler() {
			// Resends locally stored records to the server every 30 seconds
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					// Each run opens its own store on the application context and closes it in the
					// finally block.
					final OrderStore orderStore = new OrderStore(MyApplication.getInstance());
					orderStore.open();
					Cursor c = null;
					try {
						c = orderStore.query();

						// Rows are walked by count with moveToNext at the end of each pass; an
						// empty cursor runs the loop zero times.
						c.moveToFirst();

						for (int i = 0; i < c.getCount(); i++) {
							final String key_id = c.getString(c.getColumnIndex(
									"key_id"));
							String content = c.getString(c.getColumnIndex(
									"content"));
							String cls_name = c.getString(c.getColumnIndex(
									"cls_name"));

							// Every pending row gets its own request task, carrying key id,
							// content and class name.
							new ServerRequestTask(getHostActivity()) {
								@Override
								protected DataFromClient buildRequest(String request, String className) {
									DataFromClient req;
									// Class names map to the same processor and action ids
									// CommonPaymentActivity uses for that type; an unknown class
									// name yields a null request.
									if (className.equals(com.evaserver.mall.score.dto.TokenRechangeHistory.class
											.getCanonicalName())) {
										req = DataFromClient.n()
												.setProcessorId(8001)
												.setJobDispatchId(1)
												.setActionId(0)
												.setNewData(JSON.parseObject(request, com.evaserver.mall.score.dto.TokenRechangeHistory.class));
									} else if (className.equals(com.evaserver.mall.shop.dto.SO.class
											.getCanonicalName())) {
										req = DataFromClient.n()
												.setProcessorId(8002)
												.setJobDispatchId(1)
												.setActionId(1)
												.setNewData(JSON.parseObject(request, com.evaserver.mall.shop.dto.SO.class));
									} else {
										return null;
									}
									return req;
								}

								@Override
								protected void onResult(DataFromServer result, String content) {
									Log.v("TAG", "定时器服务端返回数据:");
									// A success calls save(content), the same call
									// CommonPaymentActivity makes after its own successful send.
									if ((result != null) && (result.isSuccess())) {
										OrderStore orderStore = new OrderStore(
												MyApplication.getInstance());
										orderStore.open();
										System.out.println("=======打开");
										orderStore.save(content);
										Cursor left = orderStore.query();
										System.out.println("======剩余 count : " + left.getCount());
										left.close();
										orderStore.close();
										System.out.println("=======关闭");
									}
								}
							}.execute(new String[] { key_id, content, cls_name });
							c.moveToNext();
						}
					} catch (Exception e) {
						Log.w(TAG, e);
					} finally {
						if (c != null) {
							c.close();
						}
						orderStore.close();
					}
				}
			}, 5000L, 30000L);
		}
	}

	private class MainViews {
		private View rootView = null;
		private LinearLayout infiniteProgressLayout = null;
		private ListView deviceGridView = null;
		private MainFragment.MainViews.DeviceGridAdapter deviceAdapter = null;
		private ArrayList<Device> devices = null;
		private ArrayList<Feature> features = null;
		private Gallery headerGallery = null;
		private IndicationDotList headerIndicator = null;
		private MainFragment.MainViews.HeaderPicAdapter headerAdapter = null;

		/**
		 * Collects one picture per device that has a feature, so three devices with one lacking a
		 * feature give two header pictures.
		 */
		private ArrayList<Feature> extractFeatures() {
			ArrayList headerPics = new ArrayList();
			Iterator device_it = this.devices.iterator();
			while (device_it.hasNext()) {
				Device device = (Device) device_it.next();
				if (device.getFeature() != null) {
					headerPics.add(device.getFeature());
				}
			}
			return headerPics;
		}

		private void hideProgress() {
			this.infiniteProgressLayout.setVisibility(View.GONE);
		}

		/**
		 * refreshData first shows the shop data already in the session; the load task then shows
		 * progress, refreshes again once data arrives and hides progress when done.
		 */
		private void initData() {
			boolean hasInit = SessionContext.get(getHostContext())
					.getSession().getShopData().isInitialized();

			Log.d("XXXXXXXXXXXXXX", "initDatas,isHasInit?" + hasInit);

			refreshData();

			ShopLoader.DeviceLoadTask task = new ShopLoader.DeviceLoadTask(getHostActivity(),
					SessionContext.get(getHostContext())
					.getSession()
					.getShopData()) {
				@Override
				protected void onDataLoaded() {
					refreshData();
				}

				@Override
				protected void onLoadFinished() {
					hideProgress();
				}

				@Override
				protected void onLoadStarted() {
					showProgress();
				}
			};
			task.execute();
		}

		private void bindListeners() {
			// The recharge button always asks for 100 tokens at an amount of "1.00" and passes no
			// order.
			rootView.findViewById(R.id.common_mall_main_rechargeBtn).setOnClickListener(v -> {
				TokenRechangeHistory recharge = new TokenRechangeHistory();
				recharge.setUser_uid(SessionContext.get(getHostContext()).getSession().getUserId());
				recharge.setHistory_token("100");
				recharge.setHistory_amount("1.00");
				startActivity(ActivityIntents.createPaymentIntent(getHostActivity(), null, recharge,
						CommonPaymentActivity.payTypeIntegral));
			});
			deviceGridView.setOnItemClickListener(
					new MainFragment.MainViews.DeviceItemClickListener());

			// Keeps the dot indicator on the picture the gallery currently has selected.
			headerGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					headerIndicator.setIndex(position);
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
			headerGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				}
			});
		}

		private void initViews() {
			this.infiniteProgressLayout = ((LinearLayout) this.rootView.findViewById(
					R.id.common_mall_main_layout_entrance_device_goodslist_infinite_progress_ll));

			this.deviceGridView = ((ListView) this.rootView.findViewById(
					R.id.common_mall_main_layout_entrance_device_devicesGridView));

			// The devices list comes from the session only if not yet set; DeviceGridAdapter reads
			// this field as its data.
			if (this.devices == null) {
				this.devices = SessionContext.get(getHostContext()).getSession().getShopData().getDevices();
			}
			this.deviceAdapter =
					new MainFragment.MainViews.DeviceGridAdapter(getHostActivity());

			this.deviceGridView.setAdapter(this.deviceAdapter);

			this.headerGallery = ((Gallery) this.rootView.findViewById(
					R.id.common_mall_main_layout_entrance_header_picsGalery));

			this.headerAdapter = new MainFragment.MainViews.HeaderPicAdapter(
					getHostActivity());

			this.headerGallery.setAdapter(this.headerAdapter);

			this.headerIndicator = ((IndicationDotList) this.rootView.findViewById(
					R.id.common_mall_main_layout_entrance_header_index_indication));
		}

		/**
		 * The grid takes the session's current device list, while header features come from the
		 * devices field; the indicator count always equals the number of features.
		 */
		private void refreshData() {
			this.deviceAdapter.setListData(SessionContext.get(getHostContext())
					.getSession()
					.getShopData()
					.getDevices());

			this.features = extractFeatures();
			this.headerAdapter.setListData(this.features);
			this.headerIndicator.setCount(this.features.size());

			this.deviceAdapter.notifyDataSetChanged();
			this.headerAdapter.notifyDataSetChanged();

			// Height is fitted after notifyDataSetChanged so the list grows to show every device
			// row.
			ViewUtils.fitListViewHeight(this.deviceGridView);
		}

		private void showProgress() {
			this.infiniteProgressLayout.setVisibility(View.VISIBLE);
		}

		/**
		 * initViews must run first, since bindListeners needs the views and initData calls
		 * refreshData on the adapters.
		 */
		public MainViews(View rootView) {
			this.rootView = rootView;
			initViews();

			bindListeners();

			initData();
		}

		private class DeviceItemClickListener implements AdapterView.OnItemClickListener {
			private DeviceItemClickListener() {
			}

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The device comes from the adapter's data at the clicked position and is handed
				// to the detail screen intent.
				Device device = (Device) parent.getItemAtPosition(position);

				MainFragment.this.startActivity(ActivityIntents.createDeviceDetailIntent(MainFragment.this
						.getHostActivity(),
						device));
			}
		}

		private class HeaderPicAdapter extends ArrayListAdapter {
			private ImageLoader imageLoader = null;
			private int selectedPosition = -1;

			public HeaderPicAdapter(Activity context) {
				super(context, R.layout.common_mall_main_fragment_pic_item);

				this.imageLoader = new ImageLoader(SessionContext.get(context)
						.getSession()
						.getAppContext());
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Recycled views are reused and only a null convertView is inflated.
				boolean needCreateNewView = convertView == null;
				try {
					Feature feature = (Feature) this.listData.get(position);

					if (needCreateNewView) {
						convertView = this.layoutInflater.inflate(this.itemResId, null);
					}
					final ImageView pic_Iv = ((ImageView) convertView.findViewById(
							R.id.common_mall_main_layout_entrance_pic_item_imageView));
					// The picture URL is the server URL plus the feature's pic path; the callback
					// sets the bitmap and asks the gallery to redraw.
					Bitmap bitmap = this.imageLoader.load(pic_Iv,
							SessionContext.get(getContext()).getSession().getServerUrl() + feature.getPic_path(),
							new ImageLoader.LoadCallback() {
								@Override
								public void onImageLoaded(ImageView iv, Bitmap bitmap) {
									iv.setImageBitmap(bitmap);
									HeaderPicAdapter.this.notifyDataSetChanged();
								}
							});
					// Until the callback delivers the bitmap, the default picture is shown.
					if (bitmap == null) {
						pic_Iv.setImageResource(R.drawable.common_mall_default_pic);
					} else {
						pic_Iv.setImageBitmap(bitmap);
					}
				} catch (OutOfMemoryError e) {
					Log.w(GoodDetailActivity.class.getSimpleName(), "商品图片显示内存不足,建议退出程序并重新进入.", e);

					Toast.makeText(getContext(), "Not enough memory to show the product pictures, it is recommended to exit the program and re-enter.", Toast.LENGTH_SHORT)
							.show();
				}

				return convertView;
			}
		}

		private class DeviceGridAdapter extends ArrayListAdapter {
			private int selectedPosition = -1;

			@Override
			protected ArrayList createListData() {
				return MainFragment.MainViews.this.devices;
			}

			public DeviceGridAdapter(Activity context) {
				super(context, R.layout.common_mall_main_fragment_gridview_item);
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				boolean needCreateNewView = convertView == null;

				Device device = (Device) this.listData.get(position);

				if (needCreateNewView) {
					convertView = this.layoutInflater.inflate(this.itemResId, null);
				}
				TextView device_name_Tv = (TextView) convertView.findViewById(
						R.id.common_mall_main_layout_entrance_gridview_item_textView);
				ImageView device_pic_Iv = (ImageView) convertView.findViewById(
						R.id.common_mall_main_layout_entrance_gridview_item_imageView);

				TextView device_desc_Tv = (TextView) convertView.findViewById(
						R.id.common_mall_shop_layout_shopcar_good_item_goodDescView);
				TextView currency_Tv = (TextView) convertView.findViewById(
						R.id.common_mall_shop_layout_shopcar_good_item_priceCurrencyView);
				TextView price_Tv = (TextView) convertView.findViewById(
						R.id.common_mall_shop_layout_shopcar_good_item_goodPriceView);

				device_name_Tv.setText(device.getDevice_short_name());
				// The icon is chosen by ViewUtils from the device's short name.
				device_pic_Iv.setImageResource(ViewUtils.getDeviceIconRes(device
						.getDevice_short_name()));

				device_desc_Tv.setText(device.getDevice_desc());
				currency_Tv.setText(ViewUtils.CURRENCY);
				price_Tv.setText(device.getSale_price());

				return convertView;
			}
		}
	}
}
