/*
 * Displays one picture full size, taking the image source for Glide from argument 1 of the parsed
 * intent and the title from argument 4, with a default drawable shown until the image loads.
 */
package com.selsatec.chat.logic.profile.photo;

import android.os.Bundle;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.selsatec.android.widget.ActivityRoot;
import com.selsatec.chat.R;

import java.util.ArrayList;

import app.util.HomeIntentFactory;

/**
 * Shows one picture (a URL or a local path) full size under its title.
 */
public class ViewPhotoActivity extends ActivityRoot
{
	@Override
	protected void onInitData(Bundle savedInstanceState)
	{
		titleBarId = R.id.view_photo_titleBar;
		setContentView(R.layout.view_photo_activity);
		ArrayList args = HomeIntentFactory.parseArgs(getIntent());
		setTitle((String) args.get(4));
		Glide.with(this).load((String) args.get(1)).placeholder(R.drawable.common_default_img_no_border_50dp_3x_r30px)
				.into((ImageView) findViewById(R.id.view_photo_imageView));
	}
}
