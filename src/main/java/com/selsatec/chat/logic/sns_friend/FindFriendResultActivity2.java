/*
 * Shows the results of a random friend search in a RecyclerView and lets the user open a result's
 * profile. onPreInit reads the query type and value from the intent. queryData sends them with the
 * local uid to the server, and refreshToView parses the reply into the results list, which the
 * adapter shares as its data list. A title-bar button reloads after a confirmation. Tapping a row
 * converts that entry into a UserEntityExtend for the profile screen.
 */
package com.selsatec.chat.logic.sns_friend;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.selsatec.android.widget.ARecyclerViewAdapter;
import com.selsatec.android.widget.DataLoadableActivity;
import com.selsatec.android.widget.alert.AlertDialogs;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.cache.ImageLoader;
import com.selsatec.chat.dto.UserEntityExtend;
import com.selsatec.chat.network.http.HttpRestHelper;
import com.selsatec.chat.utils.ActivityIntents;
import com.evaserver.chat.http.logic.dto.UserEntity;
import com.evaserver.framework.dto.DataFromServer;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import util.StringUtils;

/**
 * “查找朋友：随机查找”的结果界面.
 */
public class FindFriendResultActivity2 extends DataLoadableActivity
{
    private RecyclerView resultList = null;
    private ResultAdapter resultAdapter = null;
    private LinearLayout emptyLayout = null;
    /**
     * Holds the same list the adapter shows, so a clicked position indexes the matching entry. It
     * starts empty because createDataList returns it while the adapter is being built.
     */
    private ArrayList results = new ArrayList();
    private Button refreshButton = null;
    
    //===============================================================================================================
    // 组件初始化
    //===============================================================================================================
    /**
     * 初始化recyclerView.
     */
    private void initRecyclerView()
    {
        // Adapter changes do not change the RecyclerView's own size, so it can skip re-measuring
        // itself when rows change.
        resultList.setHasFixedSize(true);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(this,
                DividerItemDecoration.VERTICAL);
        dividerItemDecoration.setDrawable(ContextCompat.getDrawable(this, R.drawable.sns_find_friend_result_recyclerview_divider2));
        resultList.addItemDecoration(dividerItemDecoration);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        resultList.setLayoutManager(linearLayoutManager);
        // Each row tap reports its adapter position to onItemClicked.
        resultAdapter = new ResultAdapter(this, position ->
        {
            onItemClicked(position);
        });
        resultList.setAdapter(resultAdapter);
        resultAdapter.notifyDataSetChanged();
    }
    
    //===============================================================================================================
    // 界面生命周期方法
    //===============================================================================================================

    /**
     * 初始化数据.
     */
    private String queryType;
    private String queryValue;
    @Override
    protected void onPreInit()
    {
        // Index 0 is the query type and index 1 the query value, both kept for every later reload.
        ArrayList<String> args = ActivityIntents.readFindFriendResultArgs(this.getIntent());
        queryType = args.get(0);
        queryValue = args.get(1);
    }
    
    /**
     * 执行初始化后的数据. 比如事件绑定等.
     */
    @Override
    protected void onPostInit()
    {
        refreshButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                new AlertDialogs.AlertDialogBuilder(FindFriendResultActivity2.this)
                        .setTitle(getResString(R.string.general_prompt))
                        .setMessage(getResString(R.string.find_result_refresh))
                        .setPositiveButton(getResString(R.string.general_ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Reloads with the same query type and value read in onPreInit.
                                FindFriendResultActivity2.this.loadData(true);
                            }
                        })
                        .setNegativeButton(getResString(R.string.general_cancel), null)
                        .show();
            }
        });
    }
    
    /**
     * 初始化UI界面
     */
    @Override
    protected void onInitData(Bundle savedInstance)
    {
        // 设置标题栏id
        titleBarId = R.id.sns_friend_list_form_titleBar;
        
        // 界面初始化
        setContentView(R.layout.sns_friend_result_list2);
        // 设置标题栏标题
        setTitle(R.string.sns_friend_list_form_title);
        // The title bar's general right button is reused as an icon-only refresh button: its text
        // is cleared and a refresh drawable is set as its background.
        refreshButton = getTitleBar().getRightGeneralButton();
        refreshButton.setVisibility(View.VISIBLE);
        refreshButton.setText("");
        refreshButton.setBackgroundResource(R.drawable.common_title_btn_refresh_t);
        
        // 初始化组件
        emptyLayout = (LinearLayout)findViewById(R.id.sns_friend_list_form_noAlarmsLL);
        resultList = (RecyclerView)this.findViewById(R.id.sns_friend_list_form_listView);

        // Must come after the findViewById calls, because it configures resultList and builds the
        // adapter.
        initRecyclerView();
        
    }
    
    /**
     * 耗时加载数据线程处理.
     */
    @Override
    protected DataFromServer queryData(String... args)
    {
        // Arguments go as local uid, then query value, then query type; the local user info must
        // already be loaded or this call throws.
        return HttpRestHelper.queryRandomFriends(
                MyApplication.getInstance().getAppContainer().getLocalUserInfo().getUser_uid(),
        queryValue,
        queryType);
    }
    /**
     * 加载数据后刷新界面用.
     */
    @Override
    protected void refreshToView(Object result)
    {
        if(result != null)
        {
            // The reply is cast to a String and parsed; a null parse result becomes an empty list
            // so the adapter never holds null.
            ArrayList users = HttpRestHelper.parseUserList((String) result);
            if(users == null) {
                users = new ArrayList();
            }
            // results and the adapter are pointed at the same new list, which keeps click
            // positions aligned with rows.
            results = users;
            resultAdapter.setDataList(users);
            resultAdapter.notifyDataSetChanged();
        }
        else {
            // A null result leaves the previous rows on screen and only shows the no-result
            // prompt.
            new AlertDialogs.AlertDialogBuilder(FindFriendResultActivity2.this)
                    .setTitle(getResources().getString(R.string.general_prompt))
                    .setMessage(getResString(R.string.fint_result_no_result))
                    .setPositiveButton(getResString(R.string.general_ok), null)
                    .show();
        }
    }
    
    //=======================================================================================================
    // 事件处理
    //=======================================================================================================
    private void onItemClicked(int position)
    {
        Log.i(FindFriendResultActivity2.class.getSimpleName(), "点击了第" + position + "项");
        Log.i(FindFriendResultActivity2.class.getSimpleName(), "数据：" + new Gson().toJson(results.get(position)));
        Gson gson = new Gson();
        // Round-trips the entry through Gson JSON to copy its fields into a UserEntityExtend,
        // whatever concrete type the parser produced.
        UserEntityExtend userEntityExtend = gson.fromJson(gson.toJson(results.get(position)), UserEntityExtend.class);
        if(userEntityExtend != null) {
            startActivity(ActivityIntents.friendInfoIntent(this, userEntityExtend));
        }
    }
    
    //=======================================================================================================
    // Adapter定义
    //=======================================================================================================
    private class ResultAdapter extends ARecyclerViewAdapter
    {
        @Override
        protected List createDataList() {
            return results;
        }
    
        @Override
        protected void onDataChanged()
        {
            // An empty list shows the placeholder layout in place of the RecyclerView; one or more
            // rows hide it.
            if(getItemCount()<=0) {
                emptyLayout.setVisibility(View.VISIBLE);
                resultList.setVisibility(View.GONE);
            } else {
                emptyLayout.setVisibility(View.GONE);
                resultList.setVisibility(View.VISIBLE);
            }
        }

        public ResultAdapter(Activity context, OnItemClickListener itemClickListener)
        {
            super(context, R.layout.sns_friend_result_list_item2, itemClickListener);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position)
        {
            super.onBindViewHolder(viewHolder, position);
            ResultViewHolder holder = (ResultViewHolder)viewHolder;
            // Each list element is cast to UserEntity, so the parsed list must hold that type.
            UserEntity friend = (UserEntity)dataList.get(position);
            
            holder.nicknameView.setText(friend.getNickNameWithRemark());
            // 个签非空时在uid一列显示个签（否则显示uid)
            if(!StringUtils.isEmpty(friend.getWhatsUp(), true))
            {
                holder.uidLabelView.setVisibility(View.GONE);
                holder.uidView.setText(friend.getWhatsUp());
            }
            else
            {
                holder.uidLabelView.setVisibility(View.VISIBLE);
                holder.uidView.setText(friend.getUser_uid());
            }
    
            holder.avatarView.setImageResource(R.drawable.default_avatar_yuan_50_3x);
            
            // Each pair is exclusive: exactly one of online/offline and exactly one of man/woman
            // is visible.
            holder.onlineFlagView.setVisibility(friend.isOnline() ? View.VISIBLE : View.GONE);
            holder.offlineFlagView.setVisibility(friend.isOnline() ? View.GONE : View.VISIBLE);
            holder.manFlagView.setVisibility(friend.isMan() ? View.VISIBLE : View.GONE);
            holder.womanFlagView.setVisibility(friend.isMan() ? View.GONE : View.VISIBLE);
            
            // 清除旧的图像
            Glide.with(context).clear(holder.avatarView);
            // 先把头像值设为默认值
            holder.avatarView.setImageResource(R.drawable.default_avatar_yuan_50_3x);
            // 加载头像并填充到头像组件中
            if(!StringUtils.isEmpty(friend.getUserAvatarFileName(), true))
            {
                // The avatar is loaded only for a non-blank file name. The Glide clear just before
                // cancels any request left from the row this recycled holder showed before, so an
                // older load does not overwrite this row.
                ImageLoader.loadImageFromContext(context
                        , friend.getUser_uid(), friend.getUserAvatarFileName()
                        // 要填充头像的组件
                        , holder.avatarView, 25, R.drawable.default_avatar_yuan_50_3x
                        , false
                        , false
                );
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            // Inflates the row layout given to the base constructor without attaching it to
            // parent, which RecyclerView requires for item views.
            return new ResultViewHolder(inflater.inflate(layoutRes, parent, false));
        }
        
        /**
         * 扩展RecyclerView.ViewHolder，用来存放item上的ui组件.
         */
        class ResultViewHolder extends RecyclerView.ViewHolder
        {
            private TextView nicknameView = null;
            private TextView uidView = null;
            private ImageView avatarView = null;
            private TextView uidLabelView = null;
            private TextView manFlagView = null;
            private TextView womanFlagView = null;
            private TextView onlineFlagView = null;
            private TextView offlineFlagView = null;
            
            public ResultViewHolder(View itemView)
            {
                super(itemView);
                
                // The row views are looked up once per holder and reused on every bind.
                nicknameView = itemView.findViewById(R.id.sns_friend_list_form_item_nickname);
                uidView = itemView.findViewById(R.id.sns_friend_list_form_item_uid);
                avatarView = itemView.findViewById(R.id.sns_friend_list_form_item_nickname_imageView);
                uidLabelView = itemView.findViewById(R.id.sns_friend_list_form_item_uidLabel);
                manFlagView = itemView.findViewById(R.id.sns_friend_list_form_item_sexManFlagView);
                womanFlagView = itemView.findViewById(R.id.sns_friend_list_form_item_sexWomanFlagView);
                onlineFlagView = itemView.findViewById(R.id.sns_friend_list_form_item_statusOnlineFlagView);
                offlineFlagView = itemView.findViewById(R.id.sns_friend_list_form_item_statusOfflineFlagView);
            }
        }
    }
}
