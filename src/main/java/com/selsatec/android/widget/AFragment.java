/*
 * Base fragment that builds its view on the main thread, then runs prepareData on a new background
 * thread and posts a READY message to a handler. The handler calls the callback that prepareData
 * set, which forwards to onDataLoaded. onCreateView fixes the order: createView, onViewInflated,
 * initView, then background preparation. Clicks received through the OnClickListener interface are
 * routed to onViewClicked.
 */
package com.selsatec.android.widget;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import java.lang.ref.SoftReference;

/**
 * Fragment基类。
 */
public abstract class AFragment extends Fragment implements View.OnClickListener {
    private ReadyCallback callback;

    protected View rootView;

    private FragmentHandler handler=new FragmentHandler(this);
    /**
     * Holds the fragment through a SoftReference, so a queued READY message does not keep it
     * strongly reachable; if the fragment has been reclaimed, the message is dropped. The
     * no-argument Handler binds to the looper of the thread that constructs the fragment.
     */
    private static class FragmentHandler extends Handler{
        private final static int READY=0x39188;
        private final SoftReference<AFragment> fragmentRef;

        FragmentHandler(AFragment fragment){
            fragmentRef=new SoftReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg){
            AFragment fragment=fragmentRef.get();
            if(msg.what==READY&&fragment!=null){
                // Only the base prepareData assigns callback, so a subclass that overrides
                // prepareData must call super for this call to reach onDataLoaded.
                fragment.callback.onReady();
            }
        }
    }

    @Override
    public void onClick(View view) {
        onViewClicked(view);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView=createView(inflater,container,savedInstanceState);
        onViewInflated();
        initView(rootView);
        // 在后台线程准备数据，完成后通知主线程
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs off the main thread, so prepareData overrides must not touch views; view
                // work belongs in onDataLoaded, which runs after the message is handled.
                prepareData();
                handler.sendEmptyMessage(FragmentHandler.READY);
            }
        }).start();

        return rootView;
    }

    private interface ReadyCallback{
        void onReady();
    }

    protected abstract View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

    protected void onViewInflated(){

    }

    protected void initView(View root){

    }

    /**
     * 准备在Fragment中显示的数据
     */
    protected void prepareData(){
        callback=new ReadyCallback() {
            @Override
            public void onReady() {
                onDataLoaded();
            }
        };
    }

    /**
     * 在{@link #initView(View)}方法后调用，标志着View部分可以用来加载数据。
     */
    protected void onDataLoaded(){

    }

    /**
     * 控件单击
     * @param view
     */
    protected void onViewClicked(View view){

    }
}
