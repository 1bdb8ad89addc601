/*
 * Plays one short video whose source arrives as intent arguments. onPreInit stores the source
 * type, location and download directory, and onInitData builds the layout, the player wrapper and
 * the overlay view. refreshToView either plays a local path at once or runs a download task. That
 * task's callbacks drive the overlay's loading, progress and error states before the saved file is
 * played. The resolved path is kept in videoPath, and the player wrapper is released in finish.
 */
package com.selsatec.android.shortvideo;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import app.util.HomeIntentFactory;
import util.VideoDownloader;

import com.selsatec.android.widget.DataLoadableActivity;
import com.selsatec.chat.R;
import com.evaserver.framework.dto.DataFromServer;

import ui.ToolbarHelper;

import java.util.ArrayList;

/**
 * 短视频播放界面
 */
public class ShortVideoPlayerActivity extends DataLoadableActivity {
	private static final String TAG = "ShortVideoPlayerActivity";
	
	/** 视频来源类型（0：本地视频，直接播放；2：网络视频，需先下载再播放） */
	protected int videoType = 0;
	/** 要显示的视频文件来源地址，与videoType值配合使用 */
	protected String videoDataSrc = null;
	/** 当videoDataSrc为网络视频时，视频下载后的存放目录 */
	protected String savedDir = null;
	/** 实际要播放的视频文件路径 */
	protected String videoPath = null;
	
	/** 视频播放包装器（Activity结束时需释放） */
	private VideoPlayWrapper videoPlayWrapper = null;
	
	/** 视频显示容器 */
	protected ViewGroup videoViewContainer = null;
	/** 视频加载中或出错时的遮罩层视图 */
	protected ShortVideoPlayerView playerView = null;
	protected Button closeBtn = null;
	
	/**
	 * Needs onInitData to have set videoViewContainer, playerView and videoPlayWrapper; it reveals
	 * the container, clears the loading state and hands videoPath to the wrapper.
	 */
	private void showVideo() {
		videoViewContainer.setVisibility(View.VISIBLE);
		playerView.setLoading(false);

		videoPlayWrapper.play(videoPath);
	}
	
    protected void showError(String msg) {
		playerView.showOverlay(true, false).setIcon(R.drawable.common_short_video_player_error_icon).setMessage(msg);
	}
    
	@Override
	protected void onPreInit() {
		// Arguments are read by position: index 0 is the type, 1 the source and 2 the download
		// directory, so a missing or mistyped entry throws here.
		ArrayList params = HomeIntentFactory.parseArgs(getIntent());
		
		this.videoType = (int)params.get(0);
		this.videoDataSrc = (String)params.get(1);
		this.savedDir = (String)params.get(2);
	}
	
	@Override
	protected DataFromServer queryData(String... params) {
		// Nothing is fetched here; refreshToView does all the work from the intent arguments.
		return null;
	}

	@Override
	protected void refreshToView(Object object) {
		// 参数无效时
		if(this.videoDataSrc == null) {
			this.showError(getResString(R.string.video_parameter_error));
			return;
		}
		
		try {
			// Type 0 plays videoDataSrc as a file path and type 2 downloads it into savedDir
			// first; any other value, including 1, shows neither a video nor an error.
			switch (this.videoType) {
				// 本地视频：直接播放
				case 0:
					videoPath = videoDataSrc;
					showVideo();
					break;
				// 网络视频：先下载再播放
				case 2:
					new LoadVideoTask(this, this.videoDataSrc, savedDir).execute();
					break;
				default:
					break;
			}
		} 
		// 对可能的内存不足 OutOfMemoryError 异常进行处理
		catch (OutOfMemoryError e) {
			// Only failures raised synchronously are caught here; a download that fails later
			// reports through LoadVideoTask.onError instead.
			Log.e(TAG, e.getMessage(), e);
			this.showError(getResString(R.string.insufficient_memory));
		} 
		catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
			this.showError(getResString(R.string.video_data_error));
		}
	}
	
	/** 从网络加载视频数据的任务 */
	private class LoadVideoTask extends VideoDownloader.DownloadTask {
        public LoadVideoTask(final Context c, final String videoDataSrc, final String savedDir) {
            super(c, videoDataSrc, savedDir);
        }

        @Override
        protected void onPreExecute() {
        	// Before the download starts, the overlay switches to its loading form with a
        	// placeholder icon, so progress updates have a visible target.
        	Log.d(TAG, "【查看视频界面】马上开始从网络加载视频" + videoDataSrc + "。。。。");
        	
        	playerView.showOverlay(true, true)
        		.setIcon(R.drawable.null_pic)
        		.setMessage(getResString(R.string.video_loading)+" ...");
        }
        
        @Override
        protected void onSuccess(String videoPath) {
			Log.i(TAG, "【查看视频界面】从网络加载视频" + videoDataSrc + "成功完成！【OK】");
			
			try {
				// The downloaded path replaces videoPath on the outer activity, so showVideo plays
				// the saved file rather than the network source.
				ShortVideoPlayerActivity.this.videoPath = videoPath;
				showVideo();
			} catch (Exception e) {
				Log.e(TAG, "【查看视频界面】从网络加载视频时失败：videoDataSrc="
						+ videoDataSrc + ", mSavedDir=" + savedDir + "：", e);
				
				showError(getResString(R.string.video_invalid_or_remove));
			}
        }

        @Override
		protected void onError(Exception e) {
			Log.w(TAG, "【查看视频界面】从网络加载视频" + videoDataSrc + "发生了异常，原因："
					+ e.getMessage(), e);
			
			showError(getResString(R.string.video_invalid_or_remove));
        }

		protected void showProgress(Integer... progress) {
			// Only the first progress value is shown, and it is passed to the overlay unchanged.
			playerView.setProgress(progress[0]);
		}

		@Override
		protected void onProgressUpdate(Object[] progress) {
			showProgress((Integer[]) progress);
		}
	}
	
	@Override
	protected void onPostInit() {
		this.closeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				finish();
			}
		});
	}

	@Override
	protected void onInitData(Bundle savedInstanceState) {
		setContentView(R.layout.common_short_video_player_activity);
		
		ToolbarHelper.setup(this, findViewById(R.id.toolbar), 0);
		
		this.videoViewContainer = findViewById(R.id.common_short_video_player_ac_viewVideoFL);
		closeBtn = findViewById(R.id.common_short_video_player_ac_closeBtn);

		// 初始化视频播放器
		videoPlayWrapper = new VideoPlayWrapper(this) {
			@Override
			protected void onError(boolean hasConnectionProblem) {
				// The wrapper's own error handling runs first; only connection problems add the
				// error overlay, and other playback errors show nothing here.
				super.onError(hasConnectionProblem);

				if(hasConnectionProblem) {
           			showError(getResString(R.string.video_playback_error));
				}
			}
		};
		
		playerView = new ShortVideoPlayerView(this);
	}

    @Override
    public void finish() {
    	// Releasing before super.finish frees the player on every exit that goes through finish,
    	// including the close button.
    	videoPlayWrapper.release();
		
		super.finish();
    }
}
