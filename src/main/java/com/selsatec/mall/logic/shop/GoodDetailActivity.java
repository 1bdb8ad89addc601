package com.selsatec.mall.logic.shop;

import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.evaserver.mall.shop.dto.Device;
import com.selsatec.android.widget.ActivityRoot;
import com.selsatec.chat.R;

import helper.ActivityIntents;
import helper.ViewUtils;

/**
 * One device of the mall: name, picture, description and price.
 */
public class GoodDetailActivity extends ActivityRoot {
	@Override
	protected void onInitData(Bundle savedInstanceState) {
		titleBarId = R.id.common_mall_good_detail_titleBar;
		setContentView(R.layout.common_mall_good_detail);
		Device device = ActivityIntents.readDeviceDetailArgs(getIntent());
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
	}
}
