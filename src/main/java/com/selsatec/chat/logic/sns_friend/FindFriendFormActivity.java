/*
 * Form for finding people either with random filters or by an exact id or email, with two radio
 * buttons switching which input panel is visible. A random search turns the online and gender
 * radios into string codes and opens the result screen. An exact search first checks the text. It
 * then opens the own-profile screen when the text names the local user, and otherwise hands the
 * lookup to AddFriendTask. Automatic loading is turned off and queryData and refreshToView do
 * nothing, so all work starts from the search button.
 */
package com.selsatec.chat.logic.sns_friend;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import app.util.ArrayUtils;

import app.chat.tasks.AddFriendTask;

import com.selsatec.android.widget.DataLoadableActivity;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.more.UserActivity;
import com.selsatec.chat.utils.ActivityIntents;
import com.evaserver.chat.http.logic.dto.UserEntity;
import com.evaserver.framework.dto.DataFromServer;

import java.text.MessageFormat;

import util.StringUtils;

/**
 * “查找朋友”的设置界面.
 */
public class FindFriendFormActivity extends DataLoadableActivity
{
    /**
     * Only one of these two panels is visible at a time; the radio listeners swap them.
     */
    private ViewGroup randomSearchLayout = null;
    private ViewGroup strictSearchLayout = null;
    
    private RadioButton randomSearchRadio = null;
    private RadioButton strictSearchRadio = null;
    private RadioButton onlineAllRadio = null;
    private RadioButton onlineRadio = null;
    @SuppressWarnings("unused")
    private RadioButton offlineRadio = null;
    private RadioButton genderAllRadio = null;
    private RadioButton maleRadio = null;
    private RadioButton femaleRadio = null;
    private EditText strictUidEdit = null;
    private Button searchButton = null;
    
    /**
     * 执行初始化后的数据.
     * 比如事件绑定等.
     */
    @Override
    protected void onPostInit()
    {
        randomSearchRadio.setOnCheckedChangeListener((buttonView, isChecked) -> onRandomSearchChecked(buttonView, isChecked));
        strictSearchRadio.setOnCheckedChangeListener((buttonView, isChecked) -> onStrictSearchChecked(buttonView, isChecked));
        searchButton.setOnClickListener(v -> onSearchClicked(v));
    }
    
    /**
     * 初始化UI界面
     */
    @Override
    protected void onInitData(Bundle savedInstance)
    {
        // 设置标题栏id
        titleBarId = R.id.sns_add_friend_form_random_titleBar;
        
        // 界面初始化
        setContentView(R.layout.sns_find_friend_form_all_v9);
        
        randomSearchLayout = findViewById(R.id.sns_add_friend_form_random_search_LL);
        strictSearchLayout = findViewById(R.id.sns_add_friend_form_strict_search_LL);
        randomSearchRadio = findViewById(R.id.sns_add_friend_form_random_search_radio);
        strictSearchRadio = findViewById(R.id.sns_add_friend_form_strict_search_radio);
        onlineAllRadio = findViewById(R.id.sns_add_friend_form_random_search_isonline_all_radio);
        onlineRadio = findViewById(R.id.sns_add_friend_form_random_search_online_radio);
        offlineRadio = findViewById(R.id.sns_add_friend_form_random_search_offline_radio);
        genderAllRadio = findViewById(R.id.sns_add_friend_form_random_search_gender_all_radio);
        maleRadio = findViewById(R.id.sns_add_friend_form_random_search_male_radio);
        femaleRadio = findViewById(R.id.sns_add_friend_form_random_search_female_radio);
        strictUidEdit = findViewById(R.id.sns_add_friend_form_strict_uidEdit);
        searchButton = findViewById(R.id.sns_add_friend_form_search_btn);
        
        setTitle(R.string.sns_find_firend_form_title);
        
        // Nothing is fetched at startup; this form only acts when the search button is pressed.
        setLoadDataOnCreate(false);
        
        // 初始化提示信息（含当前用户的最大好友数）
        UserEntity user = MyApplication.getInstance().getAppContainer().getLocalUserInfo();
        final TextView hintView = findViewById(R.id.sns_add_friend_form_random_hintView);
        // The hint string gets one argument, the local user's maximum friend count, or the text
        // "1" when no local user is available.
        hintView.setText(MessageFormat.format(getResString(R.string.sns_find_firend_form_random_search_hint),
                user==null?"1":user.getMaxFriend()));
    }

    private void onRandomSearchChecked(CompoundButton buttonView, boolean isChecked)
    {
        if(isChecked)
        {
            randomSearchLayout.setVisibility(View.VISIBLE);
            strictSearchLayout.setVisibility(View.GONE);
            
            // 隐藏前先隐藏键盘
            ArrayUtils.hideKeyboard(getActivity(), strictUidEdit);
        }
    }
    private void onStrictSearchChecked(CompoundButton buttonView, boolean isChecked)
    {
        if(isChecked)
        {
            randomSearchLayout.setVisibility(View.GONE);
            strictSearchLayout.setVisibility(View.VISIBLE);
            
            // Focus goes to the uid field as soon as its panel appears.
            strictUidEdit.requestFocus();
        }
    }
    
    /**
     * 跳转到查找结果页面，或按uid/邮箱精确查找。
     */
    private void onSearchClicked(View v)
    {
        // 随机找人？
        if(randomSearchRadio.isChecked())
        {
            // Each "all" choice maps to "-1", online or male maps to "1", and any other choice
            // maps to "0". For example, online plus female gives isOnline "1" and sex "0".
            String isOnline = onlineAllRadio.isChecked()?"-1":(onlineRadio.isChecked()?"1":"0");
            String sex = genderAllRadio.isChecked()?"-1":(maleRadio.isChecked()?"1":"0");
            startActivity(ActivityIntents.findFriendResultIntent(this, isOnline, sex));
        }
        // uid，或邮箱精确查找？
        else if(strictSearchRadio.isChecked())
        {
            // String.valueOf guards against a null Editable, and trim stops spaces alone from
            // passing the empty check.
            String uid = String.valueOf(strictUidEdit.getText()).trim();
            if(StringUtils.isEmpty(uid))
            {
                strictUidEdit.setError(getResString(R.string.sns_find_firend_form_check_text_empty));
                return;
            }
            if(!uid.matches("^[0-9_]+$") && !ArrayUtils.isEmail(uid))
            {
                strictUidEdit.setError(getResString(R.string.sns_find_firend_form_check_mail_format));
                return;
            }
            boolean isMailFmt = ArrayUtils.isEmail(uid);
            // 查找的是自己？
            if(MyApplication.getInstance().getAppContainer().isLocalUser(uid))
            {
                // Searching for oneself opens UserActivity with request code 1 instead of asking
                // the server.
                Intent intent = new Intent(getActivity(), UserActivity.class);
                getActivity().startActivityForResult(intent, 1);
            }
            // 否则交给服务器查找
            else
            {
                // 数字Uid精确查询或mail精确查询
                AddFriendTask task = new AddFriendTask(this);
                task.execute(isMailFmt, isMailFmt?uid:"", isMailFmt?"":uid);
            }
        }
    }
    
    /**
     * 耗时加载数据线程处理.
     */
    @Override
    protected DataFromServer queryData(String... args)
    {
        // Has no part in this form, since loading on create is switched off and the search button
        // goes to other screens or AddFriendTask.
        return null;
    }
    /**
     * 异步处理：加载数据后刷新界面用.
     */
    @Override
    protected void refreshToView(Object result)
    {
    }
}
