/*
 * Modal loading dialog that shows a message and a progress image, styled with a dedicated dialog
 * theme. The constructors store the message and style, then initView inflates the layout, loads
 * the spin animation and sets the text. show starts the animation once the dialog is visible.
 */
package com.selsatec.android.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selsatec.chat.R;

public class AProgressDialog extends Dialog {
	
	public enum AnimStyle{
		normalStyle1,
		colorFullStyle,
	}

	private String message=null;
	private TextView messageView=null;
	private ImageView progressImage=null;
	private Animation animation=null;
	private AnimStyle style;
	
	public AProgressDialog(Context context, String message) {
		this(context, message,AnimStyle.normalStyle1);
	}

	protected void initView(){
		LayoutInflater inflater= LayoutInflater.from(getContext());
		View loadingView=inflater.inflate(R.layout.widget_progress_dialog,null);
		LinearLayout loadingLayout =loadingView.findViewById(R.id.widget_progress_dialog_view);
		progressImage=loadingView.findViewById(R.id.widget_progress_dialog_img);
		messageView=loadingView.findViewById(R.id.widget_progress_dialog_tipTextView);
		
		// Only normalStyle1 loads an animation; with colorFullStyle, animation stays null and show
		// leaves the image static.
		if(style==AnimStyle.normalStyle1){
			animation= AnimationUtils.loadAnimation(getContext(), R.anim.widget_loading_big1);
		}
		
		// 设置加载信息
		messageView.setText(message);
		
		setContentView(loadingLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
			LinearLayout.LayoutParams.FILL_PARENT));
		// Centers the dialog by editing the window attributes object returned by getAttributes.
		Window dlgWindow = this.getWindow();
		WindowManager.LayoutParams lps= dlgWindow.getAttributes();
		lps.gravity= Gravity.CENTER;
	}
	
	
	/**
	 * 创建进度对话框
	 * @param context 活动环境
	 * @param message 要显示的消息
	 * @param style 动画样式
	 */
	public AProgressDialog(Context context, String message,AnimStyle style) {
		super(context, R.style.widget_loading_dialog);
		this.message=message;
		this.style=style;
		
		// Must run after message and style are assigned, because initView reads both.
		this.initView();
	}
	
	public void setMessage(String message){
		this.message=message;
		// messageView exists from construction onward, so the text can be changed while the dialog
		// is showing.
		messageView.setText(message);
	}

	@Override
	public void show(){
		super.show();
		if(animation!=null){
			progressImage.startAnimation(animation);
		}
	}

}
