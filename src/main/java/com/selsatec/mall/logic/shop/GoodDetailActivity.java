/*
 * Shows one device from the intent and lets the user buy it. Buy runs a ServerRequestTask that
 * sends the device's short name as the newData of processor 8002, job 1, action 0. A successful
 * answer's return value is parsed with fastjson into an SO order, which goes to the payment screen
 * under request code 1. onActivityResult confirms the payment when that screen returns RESULT_OK.
 */
package com.selsatec.mall.logic.shop;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.evaserver.framework.dto.DataFromClient;
import com.evaserver.framework.dto.DataFromServer;
import com.evaserver.mall.shop.dto.Device;
import com.evaserver.mall.shop.dto.SO;
import com.selsatec.android.widget.ActivityRoot;
import com.selsatec.chat.R;
import com.selsatec.mall.CommonPaymentActivity;
import com.selsatec.mall.ServerRequestTask;

import helper.ActivityIntents;
import helper.ViewUtils;

/**
 * One device of the mall: name, picture, description and price; Buy orders it from the server and pays for it.
 */
public class GoodDetailActivity extends ActivityRoot {
	@Override
	protected void onInitData(Bundle savedInstanceState) {
		titleBarId = R.id.common_mall_good_detail_titleBar;
		setContentView(R.layout.common_mall_good_detail);
		Device device = ActivityIntents.readDeviceDetailArgs(getIntent());
		// Without a device there is nothing to show, so the screen closes before any view is
		// filled.
		if (device == null) {
			finish();
			return;
		}
		setTitle(device.getDevice_short_name());
		((ImageView) findViewById(R.id.common_mall_good_detail_imageView))
				.setImageResource(ViewUtils.getDeviceIconRes(device.getDevice_short_name()));
		((TextView) findViewById(R.id.common_mall_good_detail_descView)).setText(device.getDevice_desc());
		((TextView) findViewById(R.id.common_mall_good_detail_priceView))
				.setText(ViewUtils.CURRENCY + " " + device.getSale_price());
		// execute(null, name) makes params[1] the short name and leaves the class name null, since
		// only two parameters are passed.
		findViewById(R.id.common_mall_good_detail_buyBtn).setOnClickListener(v -> new ServerRequestTask(this) {
			@Override
			protected DataFromClient buildRequest(String request, String className) {
				// request is the short name; ShopLoader's catalogue query uses the same processor
				// with job 2.
				return DataFromClient.n().setProcessorId(8002).setJobDispatchId(1).setActionId(0).setNewData(request);
			}

			@Override
			protected void onResult(DataFromServer result, String request) {
				if (result != null && result.isSuccess())
					startActivityForResult(ActivityIntents.createPaymentIntent(GoodDetailActivity.this,
							JSON.parseObject((String) result.getReturnValue(), SO.class), null,
							CommonPaymentActivity.payTypeDevice), 1);
				else
					Toast.makeText(GoodDetailActivity.this, R.string.common_mall_order_failure, Toast.LENGTH_LONG).show();
			}
		}.execute(null, device.getDevice_short_name()));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only request code 1 from Buy combined with a paid result shows the toast; a cancelled
		// payment shows nothing.
		if (requestCode == 1 && resultCode == RESULT_OK)
			Toast.makeText(this, R.string.common_mall_order_paid, Toast.LENGTH_LONG).show();
	}
}
