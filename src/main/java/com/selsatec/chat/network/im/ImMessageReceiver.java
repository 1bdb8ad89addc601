/*
 * Receives IM payloads and real-time call events and routes them. onRecvMessage chooses a handler
 * by the message type number, mostly static methods of ChatMessageEventProcessor, and passes along
 * the observer fields that screens register through the setters. onReceiveEvent wraps each call
 * event in a Message and posts it to a Handler bound to the constructing thread's Looper; there,
 * type 1 takes the video accept path and type 2 the voice accept path. IM types 19 and 33 use the
 * same two accept paths. The incoming-video observer starts as openVideoCallCome and can be
 * replaced.
 */
package com.selsatec.chat.network.im;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.util.Observable;
import java.util.Observer;

import app.call.RealTimeVoiceWrapper;
import friendchat.RealTimeVoiceCommands;

import friendchat.ContactPayloadParser;

import com.selsatec.chat.MyApplication;
import com.selsatec.chat.utils.ActivityIntents;
import com.selsatec.chat.utils.NotificationShower;

import imevent.MessageEvent;

import net.x52im.rainbowav.sdk.iface.IReceiveEventListener;

/**
 * 处理IM服务器发来的消息及实时音视频事件
 */

public class ImMessageReceiver implements MessageEvent, IReceiveEventListener {
	private static final String LOG_TAG = "ImMessageReceiver";
    
	/**
	 * Every observer is called with a null Observable; only videoCallComeObserver has a non-null
	 * default, set in the constructor.
	 */
	private Observer videoCallComeObserver = null;
	
	private Observer voiceCallComeObserver = null;
	
	private Observer fallbackVoiceCallComeObserver = null;
	
	private Observer videoCallOutObserver = null;

	private Observer videoCallCancelObserver = null;
 
    private Observer realTimeVoiceCallOutObserver = null;
	
	private Observer voiceCallCancelObserver = null;
	
	private Observer giftObserver = null;
	private Observer secondGiftObserver = null;
	
	private Context context = null;
	
	/**
	 * 在创建本对象的线程的Looper上处理实时音视频事件的Handler
	 */
	private Handler handler = null;
	
	/**
	 * Must run on a thread that has a Looper: Looper.myLooper() returns null otherwise, and the
	 * Handler below cannot be built.
	 */
	public ImMessageReceiver(Context context) {
		this.context = context;
		// Observer has a single method, so this method reference fits; the incoming uid reaches it
		// as the update argument.
		this.videoCallComeObserver = this::openVideoCallCome;
		
		handler = new Handler(Looper.myLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// A missing fromAccount reads as 0, which both branches below treat as invalid and
				// only log.
				final long fromAccount = msg.getData().getLong("fromAccount", 0);

				if(msg.what == 1){
					// 已收到来自操作方的的建立聊天连接“同意”指令
					System.out.println("NTMD:2\u540c\u610f\u4e86\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01");
					Log.d(LOG_TAG, "\u300aVV\u300b\u300aVEDEO\u300b\u6536\u5230\u6765\u81ea"+fromAccount+"\u7684\u5b9e\u65f6\u89c6\u9891\u804a\u5929\"\u540c\u610f\"\u6307\u4ee4\u3002\u3002\u3002");

					if(fromAccount != 0)
					{
						// String.valueOf never gives null here, so the accept handlers' null guard
						// matters only for the parsed IM payload paths.
						handleVideoAccept(String.valueOf(fromAccount));
					}
					else
					{
						Log.e(LOG_TAG, "\u300aVV\u300b\u300aVEDEO\u300b\u6536\u5230\u6765\u81ea"+fromAccount+"\u7684\u5b9e\u65f6\u89c6\u9891\u804a\u5929\"\u540c\u610f\"\u6307\u4ee4\uff0c\u53ef\u662ffromAccount=0\uff01");
					}
				}
				else if(msg.what == 2){
					// 已收到来自操作方的的建立聊天连接“同意”指令
					Log.d(LOG_TAG, "\u300aVV\u300b\u300aVOICE\u300b\u6536\u5230\u6765\u81ea"+fromAccount+"\u7684\u5b9e\u65f6\u8bed\u97f3\u804a\u5929\"\u540c\u610f\"\u6307\u4ee4\u3002\u3002\u3002");

					if(fromAccount != 0)
					{
						handleVoiceAccept(String.valueOf(fromAccount));
					}
					else
					{
						Log.e(LOG_TAG, "\u300aVV\u300b\u300aVOICE\u300b\u6536\u5230\u6765\u81ea"+fromAccount+"\u7684\u5b9e\u65f6\u8bed\u97f3\u804a\u5929\"\u540c\u610f\"\u6307\u4ee4\uff0c\u53ef\u662ffromAccount=0\uff01");
					}
				}
			}
		};
	}

	/**
	 * An incoming video call opens its answer screen unless a call is already going on.
	 */
	private void openVideoCallCome(Observable o, Object uid) {
		if (RealTimeVoiceWrapper.isRunning() || MyApplication.getInstance().getAppContainer().getCurrentVideoActivity() != null)
			return;
		// The cast assumes callers pass the uid as a String; FLAG_ACTIVITY_NEW_TASK is needed
		// because startActivity is called from a plain Context.
		context.startActivity(ActivityIntents.videoCallComeIntent(context, (String) uid).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}

	private void handleVoiceAccept(String U_ID) {
		// A null uid can come only from the payload-parsing paths, and it ends here without any
		// log.
		if(U_ID == null) return;

		// The outgoing-call screen receives 1 as the update argument; with no observer registered,
		// the accept is only logged and nothing else happens.
		if(realTimeVoiceCallOutObserver != null)
			realTimeVoiceCallOutObserver.update(null, 1);
		else
			Log.d(LOG_TAG, "\u6536\u5230\u4e86\u6765\u81ea"+U_ID+"\u7684\u540c\u610f\u5b9e\u65f6\u8bed\u97f3\u804a\u5929\u8bf7\u6c42\uff0c\u4f46realTimeVoiceCallOutObserver==null\uff0c\u65e0\u6cd5\u8fdb\u5165\u5b9e\u65f6\u8bed\u97f3\u804a\u5929!");
	}

	private void handleVideoAccept(String uid) {
		if(uid == null) return;

		if(videoCallOutObserver != null)
		{
			videoCallOutObserver.update(null, 1);
		}
		else
		{
			Log.d(LOG_TAG, "\u6536\u5230\u4e86\u6765\u81ea"+uid+"\u7684\u540c\u610f\u89c6\u9891\u804a\u5929\u8bf7\u6c42\uff0c\u4f46videoCallOutObserver==null\uff0c\u65e0\u6cd5\u8fdb\u5165\u89c6\u9891\u804a\u5929!");
		}
	}

	/**
	 * 已收到消息.
	 */
	@Override
	public void onRecvMessage(String fingerPrintOfProtocal, String fromUserId, String dataContent, int typeu) {
		// Every branch runs inside this try, so an exception from parsing or handling one payload
		// is logged as a warning and never reaches the caller.
		try {
			Log.d(LOG_TAG, "[typeu="+typeu+"] IM\u901a\u9053\u6536\u5230\u6765\u81ea\u5bf9\u8c61"+fromUserId+"\u7684\u6570\u636edataContent="+dataContent+"\uff0cfingerPrintOfProtocal="+fingerPrintOfProtocal);

			/**
			 * 消息类型：上线
			 */
			if(typeu == 1){
				// The type values are tested one after another and each matches at most one
				// branch; any value not listed falls to the final else and is only logged.
				ChatMessageEventProcessor.handleFriendOnlineIgnoreResult(context, dataContent);
			}
			/**
			 * 消息类型：下线
			 */
			else if(typeu == 2){
				ChatMessageEventProcessor.handleFriendOfflineIgnoreResult(dataContent);
			}
			/**
			 * 游客
			 */
			else if(typeu == 43){
				ChatMessageEventProcessor.handleGuestMessageIgnoreResult(context, fingerPrintOfProtocal, dataContent);
			}
			/**
			 * 群聊
			 */
			else if(typeu == 45){
				ChatMessageEventProcessor.handleGroupChatMessageIgnoreResult(context, fingerPrintOfProtocal, dataContent);
			}
			/**
			 * 邀请入群
			 */
			else if(typeu == 46){
				ChatMessageEventProcessor.handleGroupInviteAcceptedIgnoreResult(context, dataContent);
			}
			else if(typeu == 47){
				ChatMessageEventProcessor.handleGroupSysCmdMT47IgnoreResult(context, fromUserId, dataContent);
			}
			else if(typeu == 48){
				ChatMessageEventProcessor.handleGroupSysCmdMT48IgnoreResult(context, fromUserId, dataContent);
			}
			else if(typeu == 49){
				ChatMessageEventProcessor.handleGroupSysCmdMT49IgnoreResult(context, fromUserId, dataContent);
			}
			else if(typeu == 50){
				ChatMessageEventProcessor.handleGroupSysCmdMT50IgnoreResult(context, fromUserId, dataContent);
			}
			/**
			 * 群名称/标题改变
			 */
			else if(typeu == 51){
				ChatMessageEventProcessor.handleGroupNameChangedIgnoreResult(context, dataContent);
			}
			/**
			 * 消息类型：系统消息
			 */
			else if(typeu == 6){
				// The text is extracted twice, once for the log and once for the notification.
				Log.e(LOG_TAG,  ContactPayloadParser.extractMessageText(dataContent));
				NotificationShower.showFriendServerErrorNotification(context,  ContactPayloadParser.extractMessageText(dataContent));
			}
			/**
			 * 消息类型：邀请添加好友
			 */
			else if(typeu == 7){
				ChatMessageEventProcessor.handleAddFriendRequestIgnoreResult(context, dataContent);
			}
			/**
			 * 消息类型：好友接受
			 */
			else if(typeu == 10){
				ChatMessageEventProcessor.handleFriendAcceptedResult(context, dataContent);
			}
			/**
			 * 消息类型：拒绝添加好友
			 */
			else if(typeu == 12){
				ChatMessageEventProcessor.handleFriendRejectedResult(context, dataContent);
			}
			/**
			 * 全员禁言变更
			 */
			else if(typeu == 52){
				ChatMessageEventProcessor.handleMuteAllChangedIgnoreResult(context, dataContent);
			}
			/**
			 * 群成员发言权限变更
			 */
			else if(typeu == 53){
				ChatMessageEventProcessor.handleMemberSpeechableChangedIgnoreResult(context, dataContent);
			}
			/**
			 * 退出视频聊天
			 */
			else if(typeu == 14)
			{
				ChatMessageEventProcessor.handleVideoChatExitIgnoreResult(context, dataContent);
			}
			/**
			 * 视频转语音
			 */
			else if(typeu == 15)
			{
				ChatMessageEventProcessor.handleVideoToAudioSwitchIgnoreResult(context, dataContent);
			}
			/**
			 * 语音转视频
			 */
			else if(typeu == 16)
			{
				ChatMessageEventProcessor.handleAudioToVideoSwitchIgnoreResult(context, dataContent);
			}
			/**
			 * 已收到来自操作方的的建立聊天连接“同意”指令--->【中转】
			 */
			else if(typeu == 19){
				// Type 19 takes the same accept path as a Handler message with what 1, but here
				// the uid comes from parsing the payload.
				String U_ID = ContactPayloadParser.extractUserId(dataContent);

				handleVideoAccept(U_ID);

			}
			/**
			 * 已收到来自操作方的的建立聊天连接“同意”指令--->【中转】
			 */
			else if(typeu == 20){
				// Unlike type 19, type 20 leaves the accept handling to the processor, which
				// receives the outgoing-video observer.
				ChatMessageEventProcessor.handleVideoCallAcceptedIgnoreResult(context, dataContent, videoCallOutObserver);
			}
			/**
			 * 视频聊天（收到来自对方的视频聊天请求--->【中转】）
			 */
			else if(typeu == 17){
				// Each call handler gets the observer field passed here. videoCallCancelObserver is
				// used only by type 18, voiceCallCancelObserver only by type 32, and
				// voiceCallComeObserver and fallbackVoiceCallComeObserver only by type 31.
				ChatMessageEventProcessor.handleVideoCallRequestIgnoreResult(context, dataContent, videoCallComeObserver);
				
			}
			/**
			 * 视频聊天（收到来自对方的视频聊天取消指令--->【中转】）
			 */
			else if(typeu == 18){
				ChatMessageEventProcessor.handleVideoCallCancelIgnoreResult(context, dataContent, videoCallCancelObserver);
			}
			/**
			 * 退出语音聊天
			 */
			else if(typeu == 35)
			{
				ChatMessageEventProcessor.handleVoiceChatExitIgnoreResult(context, dataContent);
			}
			/**
			 * 已收到来自操作方的的建立聊天连接“同意”指令--->【中转】
			 */
			else if(typeu == 33){
				// The voice counterpart of type 19: the parsed uid goes through handleVoiceAccept,
				// the same path as Handler message 2.
				handleVoiceAccept(RealTimeVoiceCommands.parseVoiceCallAcceptedUid(dataContent));
			}
			else if(typeu == 34){
				ChatMessageEventProcessor.handleVoiceCallAcceptedIgnoreResult(context, dataContent, realTimeVoiceCallOutObserver);
			}
			/**
			 * 语音聊天（收到来自对方的语音聊天请求--->【中转】）
			 */
			else if(typeu == 31){
				ChatMessageEventProcessor.handleVoiceCallRequestIgnoreResult(context, dataContent, voiceCallComeObserver, fallbackVoiceCallComeObserver);
				
			}
			/**
			 * 语音聊天（收到来自对方的语音聊天取消指令--->【中转】）
			 */
			else if(typeu == 32){
				ChatMessageEventProcessor.handleVoiceCallCancelIgnoreResult(context, dataContent, voiceCallCancelObserver);
			}

			/**
			 * 客户端之间的数据透明传输消息类型：单点（一对一）聊天
			 */
			else if(typeu == 3){
				// The only branch that receives the two gift observers.
				ChatMessageEventProcessor.handleOneToOneChatIgnoreResult(context, fromUserId, fingerPrintOfProtocal, dataContent,
						giftObserver, secondGiftObserver);
			}

			/**
			 * 【非法】未定义消息
			 */
			else{
				Log.e(LOG_TAG, "\u3010\u975e\u6cd5\u3011\u6765\u81ea"+fromUserId+"\u7684\u672a\u5b9a\u4e49typeu="+typeu+"\u6570\u636e\u5305\uff0c\u65e0\u6cd5\u7ee7\u7eed\u5904\u7406\uff0c\u8bf7\u6838\u5b9e\u534f\u8bae\u5b9a\u4e49\uff01\uff01\uff01");
			}
		}
		catch (Exception e) {
			// Log.w with a Throwable records the stack trace; the payload is dropped with no
			// retry.
			Log.w(LOG_TAG, e);
		}
	}
	
	@Override
	public void onServerError(int errorCode, String error) {
		// Server errors are only logged; no observer is told.
		Log.e(LOG_TAG, "\u6536\u5230\u4e86\u670d\u52a1\u7aef\u8fd4\u56de\u7684\u9519\u8bef\u4fe1\u606f\uff1aerrorCode="+errorCode + ", errorMsg="+error);
	}

	@Override
	public void onReceiveEvent(int typeu, long fromAccount, byte[] content) {
		// Posting to the handler moves the event onto the Looper thread captured in the
		// constructor, whichever thread the SDK calls this from.
		Message msg = new Message();
		msg.what = typeu;
		Bundle bdl = new Bundle();
		bdl.putLong("fromAccount", fromAccount);
		bdl.putByteArray("detail", content);
		msg.setData(bdl);

		handler.sendMessage(msg);
	}

	/**
	 * Setters just overwrite the field, so the latest registration wins; for the incoming-video
	 * observer, this also drops the default openVideoCallCome.
	 */
	public void setVideoCallComeObserver(Observer videoCallComeObserver)
	{
		this.videoCallComeObserver = videoCallComeObserver;
	}
	
	public void setVideoCallOutObserver(Observer videoCallOutObserver)
	{
		this.videoCallOutObserver = videoCallOutObserver;
	}

	public void setVideoCallCancelObserver(Observer videoCallCancelObserver)
	{
		this.videoCallCancelObserver = videoCallCancelObserver;
	}
	
	public void setSecondGiftObserver(Observer secondGiftObserver)
	{
		this.secondGiftObserver = secondGiftObserver;
	}
	
	public void setGiftObserver(Observer giftObserver)
	{
		this.giftObserver = giftObserver;
	}
	
	public void setVoiceCallComeObserver(Observer voiceCallComeObserver)
	{
		this.voiceCallComeObserver = voiceCallComeObserver;
	}
	
	public void setFallbackVoiceCallComeObserver(Observer fallbackVoiceCallComeObserver)
	{
		this.fallbackVoiceCallComeObserver = fallbackVoiceCallComeObserver;
	}
	
	/**
	 * Sets realTimeVoiceCallOutObserver, the field that handleVoiceAccept notifies and that is
	 * passed on for type 34.
	 */
	public void setRealTimeVoiceObserver(Observer voiceChattingObserver)
	{
		this.realTimeVoiceCallOutObserver = voiceChattingObserver;
	}

	
	public void setVoiceCallCancelObserver(Observer voiceCallCancelObserver)
	{
		this.voiceCallCancelObserver = voiceCallCancelObserver;
	}
}
