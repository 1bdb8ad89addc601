/*
 * Previews an image before sending. showForSend parks the caller's Observer in a static field and
 * starts the activity with the target in extras, and onCreate moves that Observer into the
 * instance. The Send button then passes the extras, the image path and the Observer to
 * ImageSender.
 */
package com.selsatec.chat.logic.chat_root.sendimg;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.ImageView;

import com.selsatec.android.widget.BaseActivity;
import com.selsatec.chat.R;

import java.util.Observer;

import mediasend.ImageSender;

/**
 * Shows an image full size; Send hands it to ImageSender, Cancel just closes.
 */
public class PreviewAndSendActivity extends BaseActivity {
	/**
	 * A java.util.Observer can't travel in an Intent, so it is held here between showForSend and
	 * the next onCreate, which clears it so the static no longer keeps it.
	 */
	private static Observer pendingObserver;

	private Observer sentObserver;

	public static void showForSend(Context context, boolean isForward, String toId, String toNickname, String chatType, String imgPath, Observer sentObserver) {
		pendingObserver = sentObserver;
		Intent intent = new Intent(context, PreviewAndSendActivity.class);
		intent.putExtra("__isForward__", isForward);
		intent.putExtra("__toId__", toId);
		intent.putExtra("__toNickname__", toNickname);
		intent.putExtra("__chatType__", chatType);
		intent.putExtra("__imgPath__", imgPath);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.preview_and_send_activity);
		sentObserver = pendingObserver;
		pendingObserver = null;

		final Intent intent = getIntent();
		final String imgPath = intent.getStringExtra("__imgPath__");
		// Without a path the image view is left empty, but Send still runs.
		if (imgPath != null)
			((ImageView) findViewById(R.id.preview_and_send_imageView)).setImageBitmap(BitmapFactory.decodeFile(imgPath));
		findViewById(R.id.preview_and_send_cancelBtn).setOnClickListener(v -> finish());
		findViewById(R.id.preview_and_send_sendBtn).setOnClickListener(v -> {
			ImageSender.send(this, intent.getBooleanExtra("__isForward__", false), intent.getStringExtra("__toId__"),
					intent.getStringExtra("__toNickname__"), intent.getStringExtra("__chatType__"), imgPath, sentObserver);
			finish();
		});
	}
}
