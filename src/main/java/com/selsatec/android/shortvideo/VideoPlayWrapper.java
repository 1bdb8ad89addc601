/*
 * Wraps the activity's VideoView. It loops a clip after preparing and stops playback when an error
 * occurs.
 */
package com.selsatec.android.shortvideo;

import android.app.Activity;
import android.media.MediaPlayer;
import android.util.Log;
import android.widget.VideoView;

import com.selsatec.chat.R;

/**
 * Plays a video file in the layout's common_short_video_player_ac_videoView, looping.
 */
public class VideoPlayWrapper {
	private static final String TAG = "VideoPlayWrapper";

	private final VideoView videoView;

	public VideoPlayWrapper(Activity activity) {
		videoView = activity.findViewById(R.id.common_short_video_player_ac_videoView);
		// Looping is set on the MediaPlayer only once it is prepared.
		videoView.setOnPreparedListener(mp -> mp.setLooping(true));
		videoView.setOnErrorListener((mp, what, extra) -> {
			// The error counts as a connection problem when the server died, or when the extra
			// code is an I/O error or a timeout.
			onError(what == MediaPlayer.MEDIA_ERROR_SERVER_DIED || extra == MediaPlayer.MEDIA_ERROR_IO
					|| extra == MediaPlayer.MEDIA_ERROR_TIMED_OUT);
			// Returning true marks the error as handled, so VideoView does not also report it as
			// completion.
			return true;
		});
	}

	/**
	 * Subclasses may override this to react to failures; this default logs the error and stops
	 * playback.
	 */
	protected void onError(boolean hasConnectionProblem) {
		Log.w(TAG, "Video playback failed, connection problem: " + hasConnectionProblem);
		videoView.stopPlayback();
	}

	public void play(String path) {
		videoView.setVideoPath(path);
		videoView.start();
	}

	public void release() {
		videoView.stopPlayback();
	}
}
