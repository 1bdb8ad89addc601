/*
 * Rate-limits sending per chat id. recordMessageSent counts sends inside a 6000 ms window measured
 * from the window's first send, and the third send within it sets prohibited and starts an
 * AutoUnbanHandler. That handler ticks once a second through CountdownHandler. The observer
 * receives int arrays whose first element is 0 for muted, 1 for unmuted and 2 for a countdown
 * tick, which carries the remaining seconds.
 */
package app.chat;

import android.os.Handler;

import java.util.Observer;

/**
 * 【好友/群聊】的“禁言”控制器。
 * 即：用户发言频率实时检查的控制器。
 * <p>
 * 每次发送消息时调用 {@link #recordMessageSent()} 记录，用来计算指定【好友/群聊】上
 * 用户发消息的频率。如6秒内连续发言次数过多，则触发“禁言”，30秒后自动解禁。
 *
 */
public class MuteController {
	
	/**
	 * ID ，是要控制的【好友/群聊】的id
	 */
	String groupId;
	/**
	 * 上个消息时间戳
	 */
	long last;
	/**
	 * 累计发消息次数
	 */
	int accumulateCount;
	/**
	 * 是否被禁言标志位
	 */
	boolean prohibited;
	
	private Observer observer;
    
    /**
     * Non-static inner Handler, so it needs an enclosing controller. Its no-argument Handler
     * constructor binds it to the creating thread's Looper, which that thread must have.
     */
    abstract class CountdownHandler extends Handler {
		// 初始化（默认禁止发言）倒计时时长
		private int seconds = 30;
		/**
		 * Starting from 30, ticks report 29 down to 0, and the tick after the one reporting 0
		 * calls onCountdownFinished, about 31 seconds after construction.
		 */
		private Runnable tick = new Runnable() {
			public void run() {
				if(seconds>0){
					seconds--;
					notifyUnbanCountdown(seconds);
					postDelayed(tick, 1000);
				} else {
					onCountdownFinished();
				}
			}
		};
		
		public CountdownHandler() {
			postDelayed(tick, 1000);
		}
		
		protected abstract void onCountdownFinished();
	}

	/**
	 * 通知被禁言，即启动自动解禁的倒计时。
	 */
	private void notifyProhibited() {
		System.out.println("["+groupId+"]【禁言[检查]程序运行中】您已被禁言了，禁言自动启动程序马上启动！");
		if(observer!=null)
    		observer.update(null, new int[]{0, -1});
	}

	/**
	 * 通知解除禁言啦！
	 */
	final void notifyUnprohibited() {
		System.out.println("["+groupId+"]【禁言[检查]程序运行中】禁言已经解除了！");
    	if(observer!=null)
    		observer.update(null, new int[]{1, -1});
	}
	
	/**
	 * 是否已禁言。
	 */
	public boolean isProhibited(){
    	return this.prohibited;
    }
    
    protected void notifyUnbanCountdown(int _seconds) {
		System.out.println("["+groupId+"]【禁言自动解禁程序运行中】当前解禁倒计时："+_seconds);
    	if(observer!=null)
    		observer.update(null,new int[]{2, _seconds});
    }
    
    /**
     * 创建【好友/群聊】的“禁言”控制器实例。
     * @param _id ，key，唯一的【好友/群聊】id
     */
    public MuteController(String _id) {
    	this.groupId = _id;
    }
    
    /**
	 * 设置接收禁言状态通知的观察者。
	 * @param o
	 */
	public void setObserver(Observer o) {
		this.observer = o;
	}
    
    /**
     * 记录发消息操作的时间戳（利用“时间戳”法控制消息频率）。
     */
    public void recordMessageSent() {
    	long timestamp = System.currentTimeMillis();
    	System.out.println("["+groupId+"]》》【禁言[检查]程序运行中】标识更新[前]，prohibit="+prohibited+", lastSendTime="+last+", currentTimestamp="+timestamp+", 时间差："+(timestamp - last)+", accumulateCount="+accumulateCount);
    	// 首次发消息时
    	if(last == 0) {
	    	// 记录时间戳
    		last = System.currentTimeMillis();
    		accumulateCount = 1;
	    	
    	// 不是首次发消息时
    	} else {
    		// 检查距离上次发消息是否已经超过N（这里默认是6秒）秒
    		if((timestamp - last) > 6000) {
    			// 重置上次发消息时间戳为系统当前时间
    			last = System.currentTimeMillis();
    			// 重置累计值
    			accumulateCount = 1;
    			// 并解除禁言状态
    			prohibited = false;
    			
    		// 如时间间隔不超过6秒
        	} else if((timestamp - last) <= 6000) {
        		// 检查累计达到N（这里默认是2条）
    			if(accumulateCount >= 2) {
    				// 禁言启动！
    				notifyProhibited();
    				// Example: sends at 0 s, 2 s and 4 s give counts 1 and 2 and then a mute on
    				// the third, because last stays at the 0 s send.
    				prohibited = true;
    				// 倒计时30秒后解禁
    				new AutoUnbanHandler(this);
    			} else {
    				// 累计次数+1
    				accumulateCount = accumulateCount + 1;
    			}
    		}
    	}
    	System.out.println("["+groupId+"]》》【禁言[检查]程序运行中】标识更新[后]，prohibit="+prohibited+", lastSendTime="+last+", accumulateCount="+accumulateCount);
    }
    
}
