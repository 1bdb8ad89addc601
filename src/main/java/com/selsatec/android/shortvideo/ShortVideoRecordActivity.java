/*
 * Records one short clip from the camera and returns its path and duration to the caller. The
 * surface callback opens and configures the camera when the preview surface appears and releases
 * it when the surface goes. The record button alternates between startRecordingSession, which
 * unlocks the camera for a MediaRecorder writing into the intent's directory, and stopRecording,
 * which tears down recorder and camera through cancelRecording and sets the result. finish, the
 * surface callback and the recorder listeners check mRecording before stopping; recording also
 * ends after 10000 ms or on a recorder error.
 */
package com.selsatec.android.shortvideo;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.selsatec.android.widget.BaseActivity;
import com.selsatec.android.widget.alert.AlertDialogs;
import com.selsatec.chat.R;

import ui.ToolbarHelper;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import files.FileHelper;

/**
 * 短视频录制界面。
 */
@SuppressWarnings("deprecation")
public class ShortVideoRecordActivity extends BaseActivity
{
	private static final String TAG = "ShortVideoRecordActivity";
	
	/** 短视频存放的目录（由intent参数传入） */
	private String saveDir = null;

	private SurfaceView mSurfaceView;
	private ImageView mRecordControl;
	private Chronometer recordTimer;
	private TextView maxTimeText;
	private ImageView recordAnim;

	/** 视频录制中（默认为false） */
	private boolean mRecording = false;
	private Camera mCamera;
	private SurfaceHolder mSurfaceHolder;
	private MediaRecorder mediaRecorder;

	private String mFileName;
	
	/** 录制视频开始的时间戳（精确到ms） */
	private long recordStartTime = 0;

	private Button closeBtn;

	/**
	 * Called when the Activity is created.
	 */
	@Override
	protected void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// The directory comes from the "__saveDir__" extra, and file names are appended to it
		// directly, so it must end with a path separator for files to land inside it.
		this.saveDir = this.getIntent().getStringExtra("__saveDir__");

		setContentView(R.layout.common_short_video_record_activity);

		ToolbarHelper.setup(this, findViewById(R.id.toolbar), 0);
		
		// A missing directory only raises a dialog that Back cannot dismiss. The views and listeners
		// below are still set up, and OK leaves through super.finish.
		if(this.saveDir == null) {
			new AlertDialogs.AlertDialogBuilder(this)
					.setTitle(getResources().getString(R.string.general_prompt))
					.setMessage(getResources().getString(R.string.short_video_dir_not_prepared))
					.setPositiveButton(getResources().getString(R.string.general_ok), (dialog, whichButton) -> exitOnDirError(dialog, whichButton))
					.setCancelable(false)
					.show();
		}

		this.initViews();

		this.bindClickListeners();
	}

	@Override
	public void finish()
	{
		// While recording, leaving needs confirmation: OK cancels the recording, deletes its file
		// and exits, and Cancel keeps recording. Internal exits call super.finish to skip this
		// check.
		if (mRecording)
		{
			new AlertDialogs.AlertDialogBuilder(this)
					.setTitle(getResources().getString(R.string.general_prompt))
					.setMessage("视频正在录制中，点击\"确认\"将取消本次录制并退出当前界面。")
					.setPositiveButton(getResources().getString(R.string.general_ok), (dialog, whichButton) -> cancelAndExit(dialog, whichButton))
					.setNegativeButton(getResources().getString(R.string.general_cancel), null)
					.show();
		}
		else
		{
			super.finish();
		}
	}

	/**
	 * 根据实际录制时设备配置和视频要求对camera相关参数进行配置。
	 */
	private void configureCamera()
	{
		Camera.Parameters parameters = mCamera.getParameters();

		// 如果当前界面为竖屏，使用竖屏参数
		if (this.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE)
		{
			// Portrait rotates the preview 90 degrees, and prepareRecorder applies the same 90 or
			// 0 as the file's orientation hint, so the two orientation checks must stay in step.
			parameters.set("orientation", "portrait");
			mCamera.setDisplayOrientation(90);
		}
		// 如果当前界面为横屏，使用横屏参数
		else
		{
			parameters.set("orientation", "landscape");
			mCamera.setDisplayOrientation(0);
		}

		// 这里设置自动对焦
		List<String> focusModes = parameters.getSupportedFocusModes();
		// Continuous video focus is used only when the device lists it; otherwise the camera keeps
		// its current focus mode.
		if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO))
		{
			parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
		}

		parameters.setRecordingHint(true);

		// 防抖
		this.enableVideoStabilization(parameters);

		// None of the changes above reach the camera until this single setParameters call.
		mCamera.setParameters(parameters);
	}

	/**
	 * 设备支持时开启视频防抖。
	 */
	private void enableVideoStabilization(Camera.Parameters parameters)
	{
		if (parameters.isVideoStabilizationSupported())
		{
			parameters.setVideoStabilization(true);
		}
	}

	/**
	 * Start recording.
	 */
	public void startRecordingSession()
	{
		this.mFileName = this.saveDir + this.generateFileName();

		File file = new File(this.saveDir);
		if (!file.exists())
		{
			file.mkdirs();
		}

		// A failed start leaves mRecording false and offers only an exit. On success, the start
		// time is taken after the recorder is already running.
		if ( !startMediaRecorder())
		{
			new AlertDialogs.AlertDialogBuilder(this).setTitle(getResources().getString(R.string.general_prompt))
					.setMessage("视频录制启动时出错了，请稍后再试！")
					.setPositiveButton(getResources().getString(R.string.general_ok), (dialog, whichButton) -> exitActivity(dialog, whichButton))
					.show();

			return;
		}
		else
		{
			mRecording = true;
			// 记录当前系统时戳
			recordStartTime = System.currentTimeMillis();
			
			// 刷新界面状态
			refreshRecordingViews();
		}
	}

	private void exitOnDirError(final DialogInterface dialog, final int whichButton)
	{
		super.finish();
	}

	private void enableRecordButton()
	{
		mRecordControl.setEnabled(true);
	}

	/**
	 * 根据当前录制状态刷新计时器、录制按钮和动画；开始录制后1秒内录制按钮不可用。
	 */
	private void refreshRecordingViews()
	{
		// The chronometer base is reset to now so it counts from zero. The button is disabled and
		// re-enabled by a 1000 ms delayed post, so a stop click within the first second is
		// ignored.
		if (mRecording)
		{
			recordTimer.setBase(SystemClock.elapsedRealtime());
			recordTimer.start();
			mRecordControl.setImageResource(R.drawable.common_short_video_recordvideo_stop);
			mRecordControl.setEnabled(false);
			recordAnim.setImageResource(R.drawable.common_short_video_recording_animation);

			((AnimationDrawable) recordAnim.getDrawable()).start();

			new Handler().postDelayed(() -> enableRecordButton(), 1000);
		}
		else
		{
			recordTimer.stop();
			mRecordControl.setImageResource(R.drawable.common_short_video_recordvideo_start);
			recordAnim.setImageResource(R.drawable.common_short_video_recordvideo_start_amination_normal);
		}
	}

	private void bindClickListeners()
	{
		mRecordControl.setOnClickListener(view -> onRecordClick(view));
		closeBtn.setOnClickListener(view -> onCloseClick(view));
	}
	
	private void initViews()
	{
		mSurfaceView = findViewById(R.id.common_short_video_record_ac_record_surfaceView);
		mRecordControl = findViewById(R.id.common_short_video_record_ac_record_control);
		recordTimer = findViewById(R.id.common_short_video_record_ac_record_time);
		maxTimeText = findViewById(R.id.common_short_video_record_ac_record_maxtime);
		recordAnim = findViewById(R.id.common_short_video_record_ac_record_anim);
		closeBtn = findViewById(R.id.common_short_video_record_ac_record_closeBtn);
		
		// The hint shows 10, which must match the 10000 ms passed to setMaxDuration and reported
		// in onRecordInfo.
		maxTimeText.setText(getFormattedString(R.string.short_video_record_max_time_hint, 10));
		
		mSurfaceHolder = mSurfaceView.getHolder();
		mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		mSurfaceHolder.setFixedSize(320, 280);
		mSurfaceHolder.setKeepScreenOn(true);
		// 必须有SurfaceView的CallBack回调，才能initCamera(surfaceCreated)
		// 和releaseCamera(surfaceDestroyed)
		mSurfaceHolder.addCallback(surfaceCallback);
	}

	private SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback()
	{
		@Override
		public void surfaceCreated(SurfaceHolder holder)
		{
			initCamera();
		}

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
		{
			mSurfaceHolder.getSurface();
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder)
		{
			// The recorder runs on the camera, so a running recording is stopped before it goes.
			if (mRecording)
			{
				stopRecording(false, -1L);
			}
			releaseCamera();
		}
	};

	private void prepareRecorder()
	{
		// Each session gets a new MediaRecorder bound to the unlocked camera. The calls keep
		// MediaRecorder's required order: sources before setOutputFormat, then encoders, rates,
		// size and output file after it, all before prepare in startMediaRecorder.
		mediaRecorder = new MediaRecorder();
		mediaRecorder.reset();
		mediaRecorder.setCamera(mCamera);
		mediaRecorder.setOnErrorListener(this.errorListener);

		mediaRecorder.setOnInfoListener(this.infoListener);
		// At 10000 ms the recorder stops itself and notifies infoListener, which routes to
		// stopRecording(true, 10000).
		mediaRecorder.setMaxDuration(10000);

		mediaRecorder.setPreviewDisplay(mSurfaceHolder.getSurface());
		// Step 2: Set sources
		mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);

		mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);

		// Step 3: Set output format and encoders
		mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);
		mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
		mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);

		CamcorderProfile profile = null;
		try
		{
			// If the 480p profile lookup throws, the lowest-quality profile supplies frame size
			// and rate instead.
			profile = CamcorderProfile.get(CamcorderProfile.QUALITY_480P);
		}
		catch (Exception e)
		{
			// 不支持480P时使用兼容的最低质量进行录制
			Log.w(TAG, "【视频录制】此手机不支持QUALITY_480P录制，为保兼容性将使用最低质量进行录制。", e);
			profile = CamcorderProfile.get(CamcorderProfile.QUALITY_LOW);
		}
		Log.i(TAG, "【视频录制】预定义录制参数中，mProfile.videoFrameWidth=" + profile.videoFrameWidth
				+ ", mProfile.videoFrameHeight=" + profile.videoFrameHeight);
		mediaRecorder.setAudioEncodingBitRate(44100);
		// 视频码率：预定义码率超过2Mbps时使用2Mbps，否则使用1Mbps
		if (profile.videoBitRate > 2 * 1024 * 1024)
		{
			// For example, a profile of 3,000,000 bps is capped to 2,097,152, while one of
			// 1,500,000 bps is set to 1,048,576, below the profile's own rate.
			mediaRecorder.setVideoEncodingBitRate(2 * 1024 * 1024);
		}
		else
		{
			mediaRecorder.setVideoEncodingBitRate(1 * 1024 * 1024);
		}

		// Frame rate and frame size come from the chosen profile unchanged.
		mediaRecorder.setVideoFrameRate(profile.videoFrameRate);

		// The rotation hint matches the display orientation configureCamera chose for the preview.
		mediaRecorder.setOrientationHint(this.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE ? 90 : 0);
		mediaRecorder.setVideoSize(profile.videoFrameWidth, profile.videoFrameHeight);

		// Step 4: Set output file
		mediaRecorder.setOutputFile(this.mFileName);
	}

	private MediaRecorder.OnInfoListener infoListener = (mr, what, extra) -> onRecordInfo(mr, what, extra);

	private MediaRecorder.OnErrorListener errorListener = (mr, what, extra) -> resetRecorder(mr, what, extra);

	private void resetRecorder(final MediaRecorder mr, final int what, final int extra)
	{
		// A recorder error resets it and ends the recording, which then stops as failed.
		if(mr != null) {
			try
			{
				mr.reset();
			}
			catch (Exception e)
			{
				Log.e(TAG, e.getMessage(), e);
			}
		}
		if (mRecording)
		{
			stopRecording(false, -1L);
		}
	}

	/**
	 * 处理录制过程中的信息通知：到达最大录制时长时自动停止录制。
	 * @param what
	 * @param extra
	 */
	private void onRecordInfo(final MediaRecorder mr, final int what, final int extra)
	{
		// Only the max-duration notice is handled; the 10000 passed as the duration is the
		// configured limit, not a measured time.
		switch (what)
		{
		case MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED:
			Log.v(TAG, "【视频录制】到达了最大录制时长（10000ms）");
			this.stopRecording(true, 10000L);
			break;
		default:
			break;
		}
	}
	
	/**
	 * 取消录制。<br>
	 * 
	 * @param deleteMediaFile 是否要删除已录制的视频文件
	 * @return true if the recorder stopped and left a valid video file
	 */
	public boolean cancelRecording(boolean deleteMediaFile)
	{
		// When not recording, nothing is released and false is returned; stopRecording then treats
		// that as a failed stop.
		boolean stopped = false;
		if (mRecording)
		{
			Log.d(TAG, "【视频录制】当前正在录制中，cancelRecording时需先停止录制相关逻辑。。。");

			try
			{
				// 停止并释放MediaRecorder
				stopped = releaseRecorder();
				//取消录制时录制时间清零
				recordStartTime = 0;
				// The camera was unlocked for the recorder in startMediaRecorder, so it is locked
				// back after the recorder is released and before the camera itself is released. A
				// failed stop still releases the recorder; a failure at a later step is only logged
				// and skips the steps after it, including clearing mRecording.
				mCamera.lock();
				releaseCamera();
				mRecording = false;

				refreshRecordingViews();
				
				// The file is deleted only after the camera is released and only when the caller
				// asks; stopRecording passes false to keep it.
				if(deleteMediaFile)
				{
					// 取消当前正在录制的视频，则立即删除录制的文件
					if(mFileName != null)
					{
						FileHelper.deleteFile(mFileName);
					}
				}
			}
			catch (Exception e)
			{
				Log.w(TAG, "【视频录制】cancelRecording时发生异常，原因：" + e.getMessage(), e);
			}
		}
		else
		{
			Log.d(TAG, "【视频录制】当前未在录制中，cancelRecording时直接通出当前界面即可。");
		}
		return stopped;
	}

	private void cancelAndExit(final DialogInterface dialog, final int whichButton)
	{
		// cancelRecording(true) deletes the partial file. super.finish is used so that the exit
		// does not depend on mRecording having been cleared.
		cancelRecording(true);

		super.finish();
	}

	/**
	 * 停止录制并通知调用者。<br>
	 * 
	 * @param isMaxDuration
	 *            是否因到达了MediaRecorder的setMaxDuration时长而自动停止（用于区分自动停止和用户手动停止）。
	 * @param recordDuration 录制时长（单位ms）。如果传入-1，则方法内部自动计算从recordStartTime到停止调用时的时长
	 */
	public void stopRecording(boolean isMaxDuration, long recordDuration)
	{
		// With -1, the duration is measured from recordStartTime: a stop 4300 ms after the start
		// gives 4300. This must run before cancelRecording, which zeroes recordStartTime.
		if( recordDuration == -1L) {
			recordDuration = System.currentTimeMillis() - recordStartTime;
		}
		
		// 因为这里调用了cancelRecording代码，所以已将mRecording = false
		if (!this.cancelRecording(false))
		{
			// The file of a failed stop is no valid video: it is deleted and no result is returned.
			FileHelper.deleteFile(this.mFileName);
			new AlertDialogs.AlertDialogBuilder(this).setTitle(getResources().getString(R.string.general_prompt))
					.setMessage("视频录制时出错了，请稍后再试！")
					.setPositiveButton(getResources().getString(R.string.general_ok), (dialog, whichButton) -> exitActivity(dialog, whichButton))
					.show();
			return;
		}

		Log.i(TAG, "【视频录制】视频录制完成(时长:" + recordDuration + "ms)，保存路径是：" + this.mFileName);

		// The caller receives, with RESULT_OK, the path under "path", the duration in ms under
		// "duration" and the stop reason under "reachedMaxRecordTime".
		Intent data = new Intent();
		data.putExtra("path", this.mFileName);
		data.putExtra("duration", recordDuration);
		// 表明该视频录制是否因达到最大录制时长而停止
		data.putExtra("reachedMaxRecordTime", isMaxDuration);
		setResult(RESULT_OK, data);
		
		super.finish();
	}

	/**
	 * 释放{@link Camera}对象资源。<br>
	 */
	private void releaseCamera()
	{
		if (mCamera != null)
		{
			mCamera.setPreviewCallback(null);
			mCamera.stopPreview();
			mCamera.release();
			// Setting the field to null makes a second call do nothing and lets initCamera open a
			// new camera.
			mCamera = null;
		}
	}

	/**
	 * 初始化相机并开始预览。
	 */
	private void initCamera()
	{
		try
		{
			// A camera still held is released before another is opened.
			if (mCamera != null)
			{
				releaseCamera();
			}

			// Camera.open with no argument opens the first back-facing camera and returns null
			// when there is none. A toast then appears, and a later recording start fails with the
			// start-error dialog.
			mCamera = Camera.open();
			
			if(mCamera == null) {
				Toast.makeText(this, "未能获取到相机！", Toast.LENGTH_SHORT).show();
				return;
			}

			mCamera.setPreviewDisplay(mSurfaceHolder);
			
			this.configureCamera();
			mCamera.startPreview();
		}
		catch (Exception e)
		{
			// Any failure is only logged, so mCamera may be open but without a running preview.
			Log.w(TAG, "【视频录制】Error initCamera: " + e.getMessage(), e);
		}
	}

	private boolean releaseRecorder()
	{
		// The error listener is detached first so that errors raised during teardown are not
		// routed to resetRecorder.
		mediaRecorder.setOnErrorListener(null);

		mediaRecorder.setPreviewDisplay(null);
		// stop throws if no valid data was captured; the recorder is released all the same.
		boolean stopped = true;
		try
		{
			mediaRecorder.stop();
		}
		catch (RuntimeException e)
		{
			Log.w(TAG, "【视频录制】stop失败：" + e.getMessage(), e);
			stopped = false;
		}
		mediaRecorder.reset();
		
		mediaRecorder.release();
		// Nulling the field marks that no recorder is active. releaseRecorder must not be called
		// again before a new recorder is prepared, because it dereferences the field at once.
		mediaRecorder = null;
		return stopped;
	}

	private boolean startMediaRecorder()
	{
		try
		{
			// 解锁相机，以便MediaRecorder使用
			mCamera.unlock();

			prepareRecorder();
			// prepare must follow every setter in prepareRecorder; start then begins writing to
			// mFileName.
			mediaRecorder.prepare();
			
			mediaRecorder.start();
			return true;
		}
		catch (Exception e)
		{
			Log.w(TAG, e);
			// A recorder that failed to prepare or start is released and the camera locked back.
			if (mediaRecorder != null)
			{
				// If mCamera was null, unlock threw before any recorder existed, so this block is
				// skipped and false is returned with nothing to undo.
				mediaRecorder.release();
				mediaRecorder = null;
				mCamera.lock();
			}
		}

		return false;
	}

	/**
	 * Generate filename by current time.
	 * 
	 * @return current time filename
	 */
	private String generateFileName()
	{
		// The pattern gives names like shortvideo_yyyyMMdd_HHmmss.mp4 in local time, so two
		// sessions started within one second write the same path.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");

		return "shortvideo_" + dateFormat.format(new Date()) + ".mp4";
	}
	
	private void exitActivity(final DialogInterface dialog, final int whichButton)
	{
		super.finish();
	}
	
	/***
	 * onRecordClick
	 */
	private void onRecordClick(final View view)
	{
		// The id check makes this handler ignore clicks from any other view; mRecording alone
		// decides between start and stop.
		if (view.getId() == R.id.common_short_video_record_ac_record_control)
		{
			if (mRecording == false)
			{
				startRecordingSession();
			}
			else
			{
				// 停止录制
				stopRecording(false, -1L);
			}
		}
	}
	
	private void onCloseClick(final View v)
    {
		// This goes through the overriding finish, so closing while recording asks for
		// confirmation.
		finish();
    }
}
