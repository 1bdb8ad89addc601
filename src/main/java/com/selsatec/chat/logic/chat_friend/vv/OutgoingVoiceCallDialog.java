/*
 * Shows the caller's side of a real-time voice call request as a dialog. On creation it fills in
 * the callee's avatar and nickname from the friend cache, registers a P2P event listener, starts
 * the calling sound and sends the request on a background task. The peer's answer arrives through
 * an observer on the IM message receiver. A 0 is treated as a refusal and a 1 as an acceptance;
 * either one is passed to the subclass through the two abstract hooks before the dialog closes.
 * Every close path runs pauseListening, then stopCalling, then the base Dialog dismiss. The end
 * button, the timeout and an unknown answer close through finishCall, which also sends a cancel
 * request to the peer; answers and a failed send close through endCall, which does not.
 */
package com.selsatec.chat.logic.chat_friend.vv;

import android.app.Activity;
import android.app.Dialog;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import app.util.AsyncTask2;
import async.TimeoutTimer;

import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.cache.ImageLoader;
import com.selsatec.chat.logic.chat_root.model.VoipRecordMeta;
import com.selsatec.chat.utils.SoundPlayer;
import com.evaserver.chat.http.logic.dto.UserEntity;

import java.text.MessageFormat;
import java.util.Observable;
import java.util.Observer;

import app.call.P2PManager;
import friendchat.ContactPayloadParser;
import friendchat.RealTimeVoiceCommands;

/**
 * 发起实时语音请求的Dialog。
 */
public abstract class OutgoingVoiceCallDialog extends Dialog
{
	private final static String TAG = "OutgoingVoiceCallDialog";
	
	/** 宿主界面 */
	private Activity activity = null;
	/**
	 * Uid of the callee, used for the friend-cache lookup, as the peer of the request and cancel
	 * commands, and as the target of call records.
	 */
	private String targetAccount = null;
	
	private TextView nickNameView = null;
	private View endButton = null;
	private ImageView avatarView = null;
	/**
	 * Player returned by the calling-sound helper; stopCalling stops it and only logs anything
	 * stop throws.
	 */
	private MediaPlayer ringPlayer = null;
	
	/**
	 * Created in the constructor and set to null by the first stopCalling, so later stopCalling
	 * calls skip cancelling it.
	 */
	private TimeoutTimer timeoutTimer = null;
	/**
	 * Installed on the IM message receiver by resumeListening and replaced with null by
	 * pauseListening; the arg it forwards is read as the peer's Integer answer.
	 */
	private Observer requestObserver = (o, arg) -> {
		// 处理对方对请求的回应
		onRequestResponse(o, arg);
	};
	
	/**
	 * Only builds the timeout timer and stores the host and callee; views, listeners and the
	 * outgoing request are set up later in onCreate.
	 */
	public OutgoingVoiceCallDialog(Activity context, String targetAccount)
	{
		super(context, R.style.voice_call_dialog);
		// 对方迟迟未回应时的超时处理
		this.timeoutTimer = new TimeoutTimer(30000)
		{
			@Override
			protected void onTimeout()
			{
				// On timeout a call record with VoipRecordMeta(0, 2) is sent first;
				// finishCall(false) then sends the cancel request but skips the (0, 0) record that
				// a hang-up through dismiss would add.
				ContactPayloadParser.sendVoipRecord(MyApplication.getInstance(),
						OutgoingVoiceCallDialog.this.targetAccount, new VoipRecordMeta(0, 2), null);
				WidgetUtils.showToastLong(OutgoingVoiceCallDialog.this.activity
						, OutgoingVoiceCallDialog.this.activity.getString(R.string.real_time_chat_request_timeout)
						, WidgetUtils.ToastType.WARN);
				OutgoingVoiceCallDialog.this.finishCall(false);
			}
		};
		this.requestListener = null;
		this.activity = context;
		this.targetAccount = targetAccount;
	}

	/**
	 * initUi must run first because bindClickListeners uses endButton, which initUi looks up.
	 */
	private void setUp()
	{
		initUi();
		bindClickListeners();
	}

	/**
	 * 组件初始化（包括但并不限于）。
	 */
	private void initUi()
	{
		// 设置弹出界面样式
		setContentView(R.layout.voice_call_out_dialog);
		// 点击对话框外部区域时不取消本对话框
		setCanceledOnTouchOutside(false);

		nickNameView = (TextView) findViewById(R.id.chatting_real_time_voice_request_out_dialog_nickNameView);
		// The layout must declare this view as a ViewGroup, or the cast throws ClassCastException.
		this.endButton = (ViewGroup) findViewById(R.id.chatting_real_time_voice_request_out_dialog_end_btn);
		this.avatarView = (ImageView) findViewById(R.id.chatting_real_time_voice_request_out_dialog_target_avatarView);

		// A null friend leaves the avatar and nickname views as the layout set them, but the
		// request and cancel tasks dereference the same lookup without a check, so the callee is
		// expected to be in the friend cache.
		UserEntity friend = MyApplication.getInstance().getAppContainer().getFriendCache().getUserByUid(this.targetAccount);
		if(friend != null)
		{
			ImageLoader.loadImageFromContext( this.activity, friend.getUser_uid() 
                  , friend.getUserAvatarFileName(), this.avatarView, 50, R.drawable.default_avatar_yuan_100_3x, true, false);
			
			this.nickNameView.setText(friend.getNickname());
		}

		// Registered here but only unpaused by resumeListening after setUp returns; stopCalling
		// unregisters it.
		this.requestListener = new VideoCallOutActivity.P2pEventListener(this.activity);
		P2PManager.getInstance(this.activity).getP2PController().registryRequestEventListener( requestListener);

        // 开始播放拨号音
        ringPlayer = SoundPlayer.playCallingSound2(this.activity, this.targetAccount);

		// Sent last, after the listener is registered and the ring has started; the result is
		// handled on the UI thread in handleSendResult.
		sendRequest();
	}

	/**
	 * 挂断按钮事件处理。
	 */
	private void onEndButtonClick(View v)
	{
		// 挂断 -> 通知子类后关闭本窗口
		this.onCallRejected();
		// dismiss is overridden, so this runs finishCall(true): listening paused, cancel request
		// sent and, once that succeeds, a (0, 0) call record added.
		this.dismiss();
	}
	
	/**
	 * 对方对实时语音聊天请求的回应处理。
	 */
	private void onRequestResponse(Observable o, Object arg)
	{
		// arg must be a non-null Integer; the comparisons below unbox it.
		Integer responseValue = (Integer)arg;
		// 收到拒绝的反馈
		if(responseValue == 0)
		{
			// 显示被好友拒绝的提示
			this.showToast(this.activity.getString(R.string.real_time_chat_request_be_refused));

            // The subclass hook runs before the endCall below, so the dialog has not yet been
            // dismissed when it is called.
            this.onCallRejected();
		}
		// 收到同意的反馈
		else if(responseValue == 1)
		{
			// 显示被好友同意的提示
			this.showToast(this.activity.getString(R.string.real_time_chat_request_be_agree));

			Log.d("BBBBBBBB", "好友同意了你的实时语音聊天请求！");

            this.onCallAccepted();
		}
		// 反馈来过来了，但它的值却是未知的
		else
		{
			// An unknown code closes through the overridden dismiss, which sends a cancel request,
			// and returns before endCall so the teardown is not run a second time.
			WidgetUtils.showAlert(this.activity, MessageFormat.format("Obtained the feedback,but responseCode={0},unkown parameter!", arg));
			// 关闭本窗口
			this.dismiss();
			return;
		}

		// 不论同意还是拒绝，都直接关闭本窗口（不发送取消请求）
		this.endCall();
	}

    /**
     * 取消已发出的"实时语音聊天"请求。
     *
     * @param recordCall 取消成功后是否生成一条语音记录
     */
    private void cancelRequest(final boolean recordCall)
    {
        new AsyncTask2()
        {
            @Override
            protected void onPostExecute(Object rc)
            {
                // doInBackground returns the command's Integer status; only 0 counts as sent.
                this.handleCancelResult((Integer) rc);
            }

            @Override
            protected Integer doInBackground(Object... params)
            {
                // Runs off the UI thread, and friend is dereferenced without a null check.
                UserEntity friend = MyApplication.getInstance().getAppContainer().getFriendCache().getUserByUid(targetAccount);
                return RealTimeVoiceCommands.sendRealTimeVoiceCancel(activity
                        , friend.getUser_uid()
                        , MyApplication.getInstance().getAppContainer().getLocalUserInfo().getUser_uid());
            }

            protected void handleCancelResult(Integer result)
            {
                if (result == 0)
                {
                    // 请求成功发送
                    showToast(activity.getString(R.string.real_time_chat_request_canceled));
                    
                    // The record is written only after the cancel went out; the end button and
                    // unknown-answer paths pass true, the timeout passes false.
                    if (recordCall)
					{
						// 生成一条语音记录
						VoipRecordMeta recordMeta = new VoipRecordMeta(0, 0);
                        ContactPayloadParser.sendVoipRecord(MyApplication.getInstance(),
								targetAccount, recordMeta, null);
					}
				}
                else
                {
                    // 请求失败发送
                    Log.w(VideoCallOutActivity.class.getSimpleName(), "Canceled request is failed to send.");
					WidgetUtils.showToast(activity, activity.getString(R.string.real_time_chat_request_canceled_request_send_faild)
                            , WidgetUtils.ToastType.WARN);
                }
            }
        }.execute();
    }

	/**
	 * A non-zero result closes through endCall, so no cancel request or record follows a request
	 * that never went out.
	 */
	private void sendRequest()
	{
        // 异步线程发送聊天请求
        new AsyncTask2()
        {
            @Override
            protected void onPostExecute(Object rc)
            {
                this.handleSendResult((Integer) rc);
            }

            @Override
            protected Integer doInBackground(Object... params)
            {
                UserEntity friend = MyApplication.getInstance().getAppContainer().getFriendCache().getUserByUid(targetAccount);
                // 发送实时语音聊天请求
                return RealTimeVoiceCommands.sendRealTimeVoiceRequest(activity
                        , friend.getUser_uid()
                        , MyApplication.getInstance().getAppContainer().getLocalUserInfo().getUser_uid(), false, -1);
            }

            protected void handleSendResult(Integer result)
            {
                // Success only logs; the dialog then waits for an answer, the end button or the
                // timer.
                if (result == 0)
                    // 请求成功发送
                    Log.d(TAG, "Request has been sent out,please wait...");
                else
                {
                    // 请求失败发送
					showToast(activity.getString(R.string.real_time_chat_request_send_faild));
                    // 直接退出
                    endCall();
                }
            }
        }.execute();
	}

	public void showToast(String msg)
	{
		// Every status toast shown through this method is paired with the end sound.
		SoundPlayer.playEndSound(activity);
		WidgetUtils.showToast(activity, msg, WidgetUtils.ToastType.INFO);
	}

	protected void bindClickListeners()
	{
		this.endButton.setOnClickListener((v)->
		{
			onEndButtonClick(v);
		});
	}

	/**
	 * Tears down in a fixed order: unregister the P2P listener, cancel the timer, stop the ring,
	 * then optionally send the cancel. It never dismisses the dialog, so callers do that
	 * afterwards. With skipCancel true, recordCall has no effect.
	 */
	public void stopCalling(final boolean skipCancel, final boolean recordCall)
	{
		P2PManager.getInstance(this.activity).getP2PController().unRegistryRequestEventListener( requestListener);
		if(timeoutTimer != null)
		{
			timeoutTimer.cancel();
			timeoutTimer = null;
		}
		
		try
		{
			// Exceptions from stop are only logged, so teardown still reaches the cancel request.
			if(ringPlayer != null)
				ringPlayer.stop();
		}
		catch(Exception ex)
		{
			Log.w(TAG, ex);
		}

		// 未跳过时，向对方发送"取消请求"
		if(!skipCancel)
            cancelRequest(recordCall);
			
	}
	
    /**
     * setUp runs after super.onCreate and sends the request; listening is resumed last, after the
     * request has been started.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
    	super.onCreate(savedInstanceState);
    	// 初始化
    	setUp();

        try
        {
		    // 允许窗口布局超出屏幕边界
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                    , WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        }
        catch (Exception e)
        {
            // A failure to set the window flag is logged and the dialog still opens.
            Log.w(TAG, e);
        }

		resumeListening();
    }
    
	protected void pauseListening()
	{
		// Clearing the receiver's observer stops answers that arrive after close from reaching
		// onRequestResponse. The null check below covers calls made before initUi created the
		// listener.
		MyApplication.getInstance().getAppContainer().getImMessageReceiver().setRealTimeVoiceObserver(null);

		if(requestListener != null)
			requestListener.setPaused(true);
	}

	protected void resumeListening()
	{
		// 恢复对请求回应的监听
		MyApplication.getInstance().getAppContainer().getImMessageReceiver().setRealTimeVoiceObserver(requestObserver);

		if(requestListener != null)
			requestListener.setPaused(false);
	}

	/**
	 * Called both on a refusal from the peer and on the user's own hang-up through the end button.
	 */
	abstract protected void onCallRejected();

	/**
	 * Called when the peer answers 1, before the dialog closes through endCall.
	 */
	abstract protected void onCallAccepted();

	/**
	 * Used by the timeout and by the overridden dismiss; it calls super.dismiss directly so it
	 * does not recurse into this class's dismiss.
	 */
	protected void finishCall(boolean recordCall)
	{
		pauseListening();

		// 停止呼叫并向对方发送取消请求
		stopCalling(false, recordCall);
		// 真正关闭对话框的界面显示
		super.dismiss();
	}
	
    /**
     * 结束对话，不会给对方发送取消请求的消息。
     */
    public void endCall()
    {
    	pauseListening();

        stopCalling(true, false);
		// 真正关闭对话框的界面显示
		super.dismiss();
    }
    
    /**
     * Any outside dismiss of this dialog also sends a cancel request and may add a call record,
     * because it routes to finishCall(true).
     */
    @Override
    public void dismiss()
    {
        this.finishCall(true);
    }

	/**
	 * Created and registered in initUi; paused, resumed and unregistered by the listening and
	 * stopCalling methods.
	 */
	private VideoCallOutActivity.P2pEventListener requestListener = null;

}
