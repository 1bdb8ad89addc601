/*
 * Shows the page whose URL and title come from the intent arguments. Back navigation walks the
 * page history before leaving the screen.
 */
package com.selsatec.android.widget;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.selsatec.chat.R;
import com.selsatec.chat.utils.ActivityIntents;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * Shows a web page under a title bar. "For safe" pages run without JavaScript. A form body in
 * "__post_data__" is POSTed to the URL instead of a GET.
 */
public class CommonWebActivity2 extends ActivityRoot
{
	private WebView webView;

	@Override
	protected void onInitData(Bundle savedInstanceState)
	{
		// The title bar id is set before the content view.
		titleBarId = R.id.common_web_titleBar;
		setContentView(R.layout.common_web_activity);

		// The argument list holds the URL first, then the title, then the for-safe flag.
		ArrayList args = ActivityIntents.readCommonWebArgs(getIntent());
		String url = (String) args.get(0);
		setTitle((String) args.get(1));
		// Only an explicit Boolean.FALSE turns safe mode off. A null or missing flag keeps
		// JavaScript disabled.
		boolean forSafe = !Boolean.FALSE.equals(args.get(2));

		webView = findViewById(R.id.common_web_webView);
		webView.getSettings().setJavaScriptEnabled(!forSafe);
		// A plain WebViewClient keeps links loading inside this WebView.
		webView.setWebViewClient(new WebViewClient());
		String postData = getIntent().getStringExtra("__post_data__");
		if (postData != null)
			webView.postUrl(url, postData.getBytes(StandardCharsets.UTF_8));
		else
			webView.loadUrl(url);
	}

	@Override
	public void onBackPressed()
	{
		if (webView != null && webView.canGoBack())
			webView.goBack();
		else
			super.onBackPressed();
	}
}
