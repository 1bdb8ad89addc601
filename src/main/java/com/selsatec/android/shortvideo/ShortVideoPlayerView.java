/*
 * Drives an overlay drawn over the video, with an icon, a message and a progress bar. All four
 * views are looked up once in the given activity's layout, which must already be set. showOverlay,
 * setIcon and setMessage return this so calls can be chained.
 */
package com.selsatec.android.shortvideo;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.selsatec.chat.R;

/**
 * The overlay shown over the video while it loads or when it fails.
 */
public class ShortVideoPlayerView {
	private final View overlay;
	private final ImageView iconView;
	private final TextView messageView;
	private final ProgressBar progressBar;

	public ShortVideoPlayerView(Activity activity) {
		overlay = activity.findViewById(R.id.common_short_video_player_ac_overlay);
		iconView = activity.findViewById(R.id.common_short_video_player_ac_overlayIcon);
		messageView = activity.findViewById(R.id.common_short_video_player_ac_overlayMessage);
		progressBar = activity.findViewById(R.id.common_short_video_player_ac_progress);
	}

	public void setLoading(boolean loading) {
		// Loading shows both the overlay and the bar. Not loading hides both.
		showOverlay(loading, loading);
	}

	public ShortVideoPlayerView showOverlay(boolean show, boolean loading) {
		// The overlay and the bar are switched separately, so show true with loading false gives
		// an overlay with no bar, which suits an error message.
		overlay.setVisibility(show ? View.VISIBLE : View.GONE);
		progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
		// Every show or hide starts the bar from 0, so old progress never flashes.
		progressBar.setProgress(0);
		return this;
	}

	public ShortVideoPlayerView setIcon(int resId) {
		iconView.setImageResource(resId);
		return this;
	}

	public ShortVideoPlayerView setMessage(String message) {
		messageView.setText(message);
		return this;
	}

	public void setProgress(int percent) {
		progressBar.setProgress(percent);
	}
}
