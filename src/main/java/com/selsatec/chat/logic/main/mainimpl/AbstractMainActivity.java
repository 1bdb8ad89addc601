/*
 * Base screen for the main interface that handles startup recovery, service binding and side
 * features outside the main logic. onCreate first checks MyApplication.startupState; a value of -1
 * relaunches the app's launch activity, finishes this one and skips all other setup. Otherwise the
 * activity registers with ActivityTracker, binds GeniusService through the application context and
 * asks Firebase for the messaging token. onResume hands the token and login-status observers to
 * the shared connection listener, and onDestroy clears them, unbinds the service and leaves the
 * tracker.
 */
package com.selsatec.chat.logic.main.mainimpl;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.selsatec.android.widget.ActivityRoot;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.logic.qrcode.QRCodeScanActivity;
import com.selsatec.chat.service.GeniusService;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.king.zxing.CameraScan;

import java.util.Observer;

import status.LoginStatusObserver;
import status.TokenObserver;
import app.util.ActivityTracker;

/**
 *
 * 主界面底层设计: 服务初始化绑定、以及与主逻辑无关的子功能初始化都放在这里
 */
public class AbstractMainActivity extends ActivityRoot
{
	private final static String TAG = AbstractMainActivity.class.getSimpleName();

	/**
	 * Token变动时的观察者.
	 */
	private Observer tokenObserver = new TokenObserver(this);
	/**
	 * 登陆状态观察者.
	 */
	private Observer statusObserver = new LoginStatusObserver(this);
	
	/**
	 * 本类对应的后台Service引用.
	 */
	private GeniusService geniusService;
	/**
	 * 后台服务连接器.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// Filled only once the bind started in bindGeniusService has connected; it is null
			// before that and after a disconnect.
			geniusService = ((GeniusService.ServiceBinder)service).getService();
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			geniusService = null;
		}
	};
	
	/**
	 * 配置Token和认证状态发生变化时的通知接收观察者.
	 */
	private void addObservers()
	{
		// Called from onResume, so these observers are set again each time the activity comes back
		// to the front; removeObservers sets both to null.
		MyApplication.getInstance().getAppContainer().getImConnectionListener().setTokenObserver(tokenObserver);
		MyApplication.getInstance().getAppContainer().getImConnectionListener().setConnectObserver(statusObserver);
	}
	
	/**
	 * 移除Token和认证状态发生变化时的通知接收观察者.
	 */
	private void removeObservers()
	{
		MyApplication.getInstance().getAppContainer().getImConnectionListener().setTokenObserver(null);
		MyApplication.getInstance().getAppContainer().getImConnectionListener().setConnectObserver(null);
	}
	
	/**
	 * 初始化Firebase.
	 */
	private void initFirebase() {

		Log.e(TAG, "initFirebase");

		// The token is fetched asynchronously; logFcmToken runs on completion and logs only
		// success or the failure exception, never the token value.
		FirebaseMessaging.getInstance().getToken()
				.addOnCompleteListener((Task<String> task) -> logFcmToken(task));
	}
	
	/**
	 * 绑定后台服务.
	 */
	protected void bindGeniusService()
	{
		Intent service = new Intent(getApplicationContext(), GeniusService.class);
		// BIND_AUTO_CREATE creates the service if it is not running. The bind goes through the
		// application context, so unbindGeniusService must unbind through that same context.
		getApplicationContext().bindService(service, serviceConnection, Context.BIND_AUTO_CREATE);
	}
	
	/**
	 * 解除后台服务绑定.
	 */
	protected void unbindGeniusService()
	{
		// onDestroy also runs when onCreate left early on the crash path, where no bind took place
		// and unbindService throws; the exception is only logged.
		try
		{
			getApplicationContext().unbindService(serviceConnection);
		}
		catch (Exception e)
		{
			Log.w(TAG, e);
		}
	}
	
	/**
	 * 将FCM token的获取结果写到日志里（不输出token本身）.
	 * 
	 * @param task FirebaseMessaging.getInstance().getToken()返回的task
	 */
	private static void logFcmToken(Task<String> task)
	{
		if (!task.isSuccessful())
		{
			Log.e(TAG, "Fetching FCM FirebaseMessaging token failed:" + task.getException());
		}
		else
		{
		    Log.e(TAG, "initFirebase: token received");
		}
	}
	
	/**
	 * 在创建时处理应用异常现场重新启动应用的逻辑.
	 * 
	 * @return 如果返回<code>true</code>，表示已处理，主界面无须创建即可，否则应创建主界面
	 */
	private boolean handleAppCrash()
	{
		try
		{
			//获取当前Activity的类名仅作为提示日志用的哦
			String activityClassName = this.getClass().getSimpleName();
			//标志位==-1时表示检测到APP异常现场
			if(MyApplication.startupState == -1)
			{
				Log.w(TAG, "【APP异常现场检查-主】已在"+activityClassName+"中检测到APP异常现场，马上进入异常重启逻辑（即接力跳转到闪屏入口界面【第2/2步】）。。。");
				// 获得context
				Context context = MyApplication.getInstance();
				// 获得app入口activity的intent
				Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
				// 设置FLAG_ACTIVITY_CLEAR_TOP属性
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				// 加入进程堆栈
				intent.addFlags(intent.FLAG_ACTIVITY_NEW_TASK);
				// 启动app入口activity
				context.startActivity(intent);
				// 关闭当前activity
				finish();
				// true tells onCreate to stop before tracking, binding and Firebase setup.
				return true;
			}
			else
			{
				//仅显示调试
				Log.d(TAG, "【APP异常现场检查-主】在"+activityClassName+"中未检测到APP异常现场，什么也不需要做！（MyApplication.startupState="+MyApplication.startupState+"）");
			}
		}
		catch (Exception e)
		{
			// A failure in the check is logged and treated as no crash, so the main screen is
			// still created.
			Log.w(TAG, e);
		}
		
		return false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// 1018为扫码请求码
		if (Activity.RESULT_OK == resultCode && data != null && requestCode == 1018)
		{
			String result = CameraScan.parseScanResult(data);
			Log.v(TAG, "2维码扫码结果：" + result);
			QRCodeScanActivity.processScanResult(this, result);
		}
	}

	//########################################################################
	//#### 父类方法重写开始(活动生命周期回调)
	//########################################################################
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		//==== 【APP异常现场检查-主】
		if(handleAppCrash())
		{
			//后续逻辑停止下面
			return;
		}
		
		//把功当前Activity交给追踪类管理
		ActivityTracker.getInstance().addActivity(this);
		
		//初始化服务
		bindGeniusService();
		
		//初始化Firebase
		initFirebase();
	}
	
	@Override
	protected void onDestroy()
	{
		Log.i(TAG, "onDestroy？");
		
		removeObservers();
		unbindGeniusService();
		
		//从追踪类中移除当前Activity
		ActivityTracker.getInstance().removeActivity(this);
		
		super.onDestroy();
	}

	@Override
	protected void onResume()
	{
		addObservers();
		super.onResume();
	}
	//########################################################################
	//#### 父类方法重写结束(活动生命周期回调)
	//########################################################################
}
