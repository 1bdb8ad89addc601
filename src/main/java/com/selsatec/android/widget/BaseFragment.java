/*
 * Fragment base class that fixes a lifecycle order for subclasses and offers helpers for
 * resources, the global AppContainer, the logged-in user and partial RecyclerView refreshes.
 * initData runs in onCreate, before any view exists. onCreateView then passes non-null arguments
 * to onArgumentsReceived, builds the view with createContentView, and calls initViews and
 * initListeners, in that order. Helper failures are logged under TAG rather than thrown.
 */
package com.selsatec.android.widget;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.util.ArrayUtils;

import com.selsatec.chat.MyApplication;
import com.evaserver.chat.http.logic.dto.UserEntity;

import core.AppContainer;

/**
 * 封装的用于Fragment的基类。
 * <p>
 * 提供以下公有方法：
 * <pre class="prettyprint">
 *     {@link #onArgumentsReceived(Bundle)} 用来获取为该Fragment提供的参数
 *     {@link #initViews()} 初始化Fragment中的控件
 *     {@link #initListeners()} 添加对Fragment中控件的监听器
 *     {@link #initData()} 初始化数据，这里是{@link Fragment#onCreate(Bundle)}阶段最早的初始化
 *     子类在创建Fragment时所必须创建的视图。
 *     {@link #createContentView(LayoutInflater, ViewGroup)}
 * </pre>
 *
 */
public abstract class BaseFragment extends Fragment {
    private static final String TAG= "BaseFragment";

    public String getResString(int resId) {
        return getResources().getString(resId);
    }

    public Activity getHostActivity(){
        return getActivity();
    }

    public Context getHostContext(){
        return getContext();
    }

    public boolean onMotionEvent(MotionEvent motionEvent){
        return false;
    }

    public String getFormattedString(@StringRes int resId, Object... args) {

        return ArrayUtils.formatString(this.getContext(), resId, args);
    }

    /**
     * 获取全局的AppContainer对象
     */
    protected AppContainer getAppSession() {
        return MyApplication.getInstance().getAppContainer();
    }

    /**
     * 获取为此Fragment提供的参数，可以通过
     * {@link Fragment#setArguments(Bundle)}方法为Fragment设置。
     *
     * @param args
     */
    protected void onArgumentsReceived(Bundle args){

    }

    /**
     * 初始化控件，多为{@link View#findViewById(int)}操作。
     */
    protected void initViews(){

    }

    /**
     * 初始化各个控件的事件监听器。
     */
    protected void initListeners(){

    }

    /**
     * Returns null when the container lookup throws, so callers must handle a missing user.
     */
    protected UserEntity getCurrentUser(){
        try{
            return MyApplication.getInstance().getAppContainer().getLocalUserInfo();
        }catch(Exception e){
            Log.w(TAG,e);
        }

        return null;
    }

    /**
     * 刷新当前页面呈现状态的{@link RecyclerView.ViewHolder}的数据。
     * @param layoutManager
     * @param adapter
     */
    public void refreshVisibleItems(LinearLayoutManager layoutManager,RecyclerView.Adapter adapter){
        try{
            if(layoutManager==null||adapter==null){
                Log.w(TAG,"无效的参数：layoutManager="+layoutManager+"，"+" adapter="+adapter);
                return;
            }

            int first=layoutManager.findFirstVisibleItemPosition();
            int last=layoutManager.findLastVisibleItemPosition();
            // The range is inclusive: a first position of 2 and a last position of 6 give 5 rows
            // starting at 2.
            int count=last-first+1;
            // The non-null payload is delivered to onBindViewHolder's payload list, so adapters
            // that handle payloads can update these rows in place.
            adapter.notifyItemRangeChanged(first,count,"any");
        } catch (Exception e) {
            Log.w(TAG, e);
        }
    }

    /**
     * 子类可以重写该方法进行数据初始化。
     */
    protected void initData(){

    }

    /**
     * 在{@link #onCreateView(LayoutInflater, ViewGroup, Bundle)}以参数的形式返回
     * 该Fragment的界面显示，所以需要子类实现。
     * @return
     */
    protected abstract View createContentView(LayoutInflater inflater, ViewGroup container);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs before onCreateView, so initData cannot access views or rely on onArgumentsReceived
        // having run.
        initData();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // 获取此Fragment的启动参数
        Bundle args=this.getArguments();
        if(args!=null){
            // Arguments are delivered on each onCreateView call, so this may run again when the
            // view is recreated.
            onArgumentsReceived(args);
        }

        // 获取内容视图
        View contentView=createContentView(inflater,container);

        // initViews takes no view and runs before contentView is returned, so getView is still
        // null here; subclasses need their own reference to the created view.
        initViews();

        // Runs after initViews, so listeners can be attached to the views that initViews located.
        initListeners();

        return contentView;
    }
}
