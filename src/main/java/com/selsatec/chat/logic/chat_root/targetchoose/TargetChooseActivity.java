/*
 * Lets the user pick one chat target (a recent chat, a friend, a group or a group member) and
 * returns it to the calling activity. onPreInit unpacks the launch arguments into a source
 * bitmask, per-source filters, a pass-through extra object and a group id. onInitData builds the
 * views, sets the title and radio bar from the bitmask, checks the first allowed source and starts
 * a load. queryData turns the chosen source's records into TargetEntity rows, and refreshToView
 * hands them to the adapter. Row taps mark selection in those shared entities, and the OK button
 * returns the first selected one with the extra object.
 */
package com.selsatec.chat.logic.chat_root.targetchoose;

import com.selsatec.chat.MyApplication;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import alarm.AlarmRecord;
import com.bumptech.glide.Glide;
import com.selsatec.android.ArrayListObservable;
import com.selsatec.android.widget.ARecyclerViewAdapter;
import com.selsatec.android.widget.DataLoadableActivity;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.chat.R;
import com.selsatec.chat.cache.GroupCache;
import com.selsatec.chat.cache.ImageLoader;
import com.selsatec.chat.dto.GroupEntityExtend;
import com.selsatec.chat.logic.sns_group.GroupMemberActivity;
import com.selsatec.chat.network.http.HttpRestHelper;
import com.selsatec.chat.utils.ActivityIntents;
import com.evaserver.chat.http.logic.dto.GroupMemberEntity;
import com.evaserver.chat.http.logic.dto.UserEntity;
import com.evaserver.framework.dto.DataFromServer;
import com.google.gson.Gson;
import emoji.EmojiSpanBuilder;
import app.chat.tasks.AddFriendTask;
import app.chat.tasks.GroupInfoQueryTask;
import util.StringUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Picks one target and ends with RESULT_OK; the launch arguments come from
 * ActivityIntents.readTargetChooseArgs.
 */
public class TargetChooseActivity extends DataLoadableActivity
{
	private final static String TAG = TargetChooseActivity.class.getSimpleName();

	private Button okButton = null;
	private ViewGroup radioContainer;
	private RadioButton latestChattingRb;
	private RadioButton friendsRb;
	private RadioButton groupsRb;
	private RadioButton groupMemberRb;
	private ViewGroup addGroupLayout = null;

	private RecyclerView listView;
	private TargetListAdapter adapter;
	/**
	 * Raw list shared with the adapter: createDataList returns it, and refreshToView replaces it
	 * with each new load result.
	 */
	private ArrayList dataList = new ArrayList<TargetEntity>();
    
	/**
	 * Bitmask of allowed sources: 1 latest chats, 2 friends, 4 groups, 8 group members. For
	 * example, 6 allows friends and groups.
	 */
	private int sourceType = -1;
	private TargetSourceFilter4LatestChatting latestChattingFilter = null;
	private TargetSourceFilter4Friend friendFilter = null;
	private TargetSourceFilter4Group groupFilter = null;
	private TargetSourceFilter4GroupMember groupMemberFilter = null;

	/**
	 * Opaque value from the caller that is returned unchanged in the result intent under
	 * "extra_obj".
	 */
	private Serializable extraObj = null;

	/**
	 * Group whose members are queried for source 8; it also decides whether the at-all row is
	 * added.
	 */
	private String targetGroupId = null;

	private boolean allowLatestChatting = false;
	private boolean allowFriends = false;
	private boolean allowGroups = false;
	private boolean allowGroupMembers = false;

	/**
	 * Both flags are read while binding rows and handling taps. onInitData sets them before the
	 * first load.
	 */
	private boolean showCheckBoxes = true;
	private boolean singleChoice = false;
	private boolean groupBusinessCard = false;

	@Override
	protected void onPreInit()
	{
		// Argument slots by index: 0 source bitmask, 1 to 4 the filters for sources 1, 2, 4 and 8,
		// 5 the extra object, 6 the group id, 7 the business-card flag. Slots 0 and 7 are unboxed,
		// so they must hold non-null Integer and Boolean values.
		ArrayList args = ActivityIntents.readTargetChooseArgs(this.getIntent());
		Integer sourceType = (Integer) args.get(0);
		this.sourceType = sourceType;
		// Each flag tests one bit. With sourceType 9 (1+8), latest chats and group members are
		// allowed; friends and groups are not.
		this.allowLatestChatting = (sourceType & 1) == 1;
		this.allowFriends = (sourceType & 2) == 2;
		this.allowGroups = (sourceType & 4) == 4;
		this.allowGroupMembers = (sourceType & 8) == 8;

		// When true, toGroupTarget skips its speaking-permission check and lists every group that
		// passes the filter.
		groupBusinessCard = (boolean) args.get(7);
		Log.i(TAG,"groupBusinessCard=" + groupBusinessCard);

		// Filter slots may be null; a null filter admits every record of that source in queryData.
		Object latestChattingFilter = args.get(1);
		Object friendFilter = args.get(2);
		Object groupFilter = args.get(3);
		Object groupMemberFilter = args.get(4);
		Object extraObj = args.get(5);
		Object targetGroupId = args.get(6);

		if(latestChattingFilter != null)
		{
			this.latestChattingFilter = (TargetSourceFilter4LatestChatting)latestChattingFilter;
		}
		if(friendFilter != null)
		{
			this.friendFilter = (TargetSourceFilter4Friend)friendFilter;
		}
		if(groupFilter != null)
		{
			this.groupFilter = (TargetSourceFilter4Group)groupFilter;
		}
		if(groupMemberFilter != null)
		{
			this.groupMemberFilter = (TargetSourceFilter4GroupMember)groupMemberFilter;
		}
		if(extraObj != null)
		{
			this.extraObj = (Serializable) extraObj;
		}
		if(targetGroupId != null)
		{
			this.targetGroupId = (String)targetGroupId;
		}
	}

	@Override
	protected void onPostInit()
	{
		latestChattingRb.setOnCheckedChangeListener((compoundButton,b) -> onLatestChattingChecked(compoundButton,b));
		friendsRb.setOnCheckedChangeListener((compoundButton,b) -> onFriendsChecked(compoundButton,b));
		groupsRb.setOnCheckedChangeListener((compoundButton,b) -> onGroupsChecked(compoundButton,b));
		groupMemberRb.setOnCheckedChangeListener((compoundButton,b) -> onGroupMemberChecked(compoundButton,b));

		okButton.setOnClickListener((view) -> onOkClicked(view));
	}

	/**
	 * Wires the views, decides the title and radio bar from sourceType, then checks one radio
	 * button and loads its source.
	 */
	@Override
	protected void onInitData(Bundle savedInstanceState)
	{
		this.titleBarId = R.id.target_choose_list_view_titleBar;
		setContentView(R.layout.target_choose_list);
		radioContainer = (ViewGroup)findViewById(R.id.target_choose_list_view_radioButonsContainer);
		latestChattingRb = (RadioButton) findViewById(R.id.target_choose_list_view_latestChattingRb);
		friendsRb = (RadioButton) findViewById(R.id.target_choose_list_view_friendsRb);
		groupsRb = (RadioButton) findViewById(R.id.target_choose_list_view_groupsRb);
		groupMemberRb = (RadioButton) findViewById(R.id.target_choose_list_view_groupMemberRb);

		addGroupLayout = (ViewGroup) findViewById(R.id.target_choose_list_view_addGroupLL);

		// The OK button is the title bar's right button. It starts in the unselected style until a
		// row is selected.
		okButton = this.getTitleBar().getRightGeneralButton();

		GroupMemberActivity.styleRightButton(this, this.okButton);
		this.updateOkButton(false);

		listView = (RecyclerView)findViewById(R.id.target_choose_list_listView);
        this.initRecyclerView();

		// With no known bit set, for example sourceType 0 or 16, an alert names the value and the
		// activity finishes.
		if (!allowLatestChatting && !allowFriends && !allowGroups && !allowGroupMembers){
			WidgetUtils.showAlert(TargetChooseActivity.this, this.getResString(R.string.general_prompt)
					, getFormattedString(R.string.target_choose_activity_no_surpported_source_type, sourceType));
			this.finish();
		}

		// An exact single-bit value means only one source. The radio bar is hidden and the title
		// names that source's label; any mix of bits falls to the last branch, which shows the
		// radio bar.
		if (sourceType == 1){
			setTitle(getFormattedString(R.string.target_choose_activity_selecte_some,latestChattingRb.getText()));
			okButton.setVisibility(View.VISIBLE);
			showCheckBoxes = true;
			singleChoice = true;
			radioContainer.setVisibility(View.GONE);
		}else if (sourceType == 2){
			setTitle(getFormattedString(R.string.target_choose_activity_selecte_some,friendsRb.getText()));
			okButton.setVisibility(View.VISIBLE);
			showCheckBoxes = true;
			singleChoice = true;
			radioContainer.setVisibility(View.GONE);
		}else if (sourceType == 4){
			setTitle(getFormattedString(R.string.target_choose_activity_selecte_some,groupsRb.getText()));
			okButton.setVisibility(View.VISIBLE);
			showCheckBoxes = true;
			singleChoice = true;
			radioContainer.setVisibility(View.GONE);
		}else if (sourceType == 8){
			setTitle(getFormattedString(R.string.target_choose_activity_selecte_some,groupMemberRb.getText()));
			okButton.setVisibility(View.VISIBLE);
			showCheckBoxes = true;
			singleChoice = true;
			radioContainer.setVisibility(View.GONE);
		}else {
			setTitle(this.getResString(R.string.target_choose_activity_selecte_target));
			okButton.setVisibility(View.VISIBLE);
			showCheckBoxes = true;
			radioContainer.setVisibility(View.VISIBLE);
			singleChoice = true;
		}

		// Automatic loading on create is turned off because the branch below starts the load for
		// the chosen source itself.
		this.setLoadDataOnCreate(false);

		//根据可选项目，选中第一项并执行数据加载。
		if (this.allowLatestChatting){
			latestChattingRb.setChecked( true);
			// The source is passed as a string, the same form queryData parses from params[0]. The
			// first allowed bit in the order 1, 2, 4, 8 wins.
			loadData(true, String.valueOf(1));
		}
		else if (this.allowFriends){
			friendsRb.setChecked( true);
			loadData(true, String.valueOf(2));
		}
		else if (this.allowGroups){
			groupsRb.setChecked( true);
			loadData(true, String.valueOf(4));
		}
		else if (this.allowGroupMembers){
			groupMemberRb.setChecked( true);
			loadData(true, String.valueOf(8));
		}
	}

    private void initRecyclerView() {
        //如果Item能够显示定高，setHasFixedSize(true);这行代码能够使RecyclerView不重新计算Item的高度。
        listView.setHasFixedSize(true);
        //创建一个DividerItemDecoration对象，列表方向为垂直方向。
        //DividerItemDecoration用于给列表设置分隔线，当然你也可以自定义分隔线样式。
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
        //setDrawable()用于自定义列表分隔线。
        dividerItemDecoration.setDrawable(ContextCompat.getDrawable(this, R.drawable.user_choose_recycleview_divider));

        //addItemDecoration()添加分隔线，这样列表就会以分隔线显示每一项。
        //传入dividerItemDecoration后列表会使用我们自设的drawable作为分隔线，否则使用默认样式。
        listView.addItemDecoration(dividerItemDecoration);
        listView.setLayoutManager(new LinearLayoutManager(this));

        // No item click listener is passed; row and avatar taps are wired per row in
        // onBindViewHolder.
        adapter = new TargetListAdapter(this, null);
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

	/**
	 * Returns the button to the unselected style with a plain OK label, which drops any count
	 * added by refreshOkButton.
	 */
	private void resetOkButton()
	{
		GroupMemberActivity.setButtonStyle(this, this.okButton, false);
		this.okButton.setText(this.getResString(R.string.general_ok));
	}

	private void updateOkButton(boolean enabled)
	{
		if(enabled)
		{
			GroupMemberActivity.setButtonStyle(this, this.okButton, true);
		}
		else
		{
			resetOkButton();
		}
	}

	private TargetEntity createAtAllTarget()
	{
		TargetEntity atAllTarget = new TargetEntity();
		atAllTarget.setTargetChatType(991);
		atAllTarget.setTargetId("0");
		atAllTarget.setTargetName(this.getResString(R.string.target_choose_activity_at_all));
		atAllTarget.setTargetOtherInfo(this.getResString(R.string.target_choose_activity_group_owner_permision));
		atAllTarget.setSelected(false);

		return atAllTarget;
	}

	/**
	 * Returns null for a null group or for a group the current user may not speak in. queryData
	 * drops nulls, so such groups are simply not listed.
	 */
	private TargetEntity toGroupTarget(GroupEntityExtend group)
	{
		TargetEntity target = null;
		if (group != null)
		{
			// A group is hidden only when all of these hold: the business-card flag is off, a
			// speechable list exists, the user is not the owner, shared_preferences equals 1, and
			// the user's id is not in that list. A null speechable list skips the check.
			if (! groupBusinessCard) {
				if (Objects.nonNull(group.getSpeechableUserList())) {
					String imId = MyApplication.getInstance().getAppContainer().getLocalUserInfo().getUser_uid();
					Log.i(TAG,"【转发消息-群组】群组信息："+new Gson().toJson(group));
					Log.i(TAG,"【转发消息-群组】用户id："+imId);
					boolean isGroupOwner = GroupCache.isSelf(group.getG_owner_user_uid());
					boolean speechable = group.getSpeechableUserList().contains(imId);
					if(!isGroupOwner && group.getShared_preferences()==1 && !speechable){
						return target;
					}
				}
			}

			// Chat type 2 marks a group row; the avatar branch and ItemDetailListener both key on
			// it.
			target = new TargetEntity();
			target.setTargetChatType(2);
			target.setTargetId(group.getG_id());
			target.setTargetName(group.getG_name());
			target.setTargetOtherInfo(this.getFormattedString(R.string.target_choose_activity_group_create_time, group.getCreate_time()));
			target.setSelected(false);
		}

		return target;
	}

	/**
	 * A member who is already a friend gets chat type 0, anyone else gets 1. That choice decides
	 * which avatar branch onBindViewHolder uses.
	 */
	private TargetEntity toGroupMemberTarget(GroupMemberEntity groupMember)
	{
		TargetEntity target = null;
		if (groupMember != null)
		{
			boolean isFriend = MyApplication.getInstance().getAppContainer().getFriendCache().isFriend(groupMember.getUser_uid());

			int type = isFriend? 0 : 1;
			target = new TargetEntity();
			target.setTargetChatType(type);
			target.setTargetId(groupMember.getUser_uid());
			// Uses GroupCache.pickNonBlank to choose between the nickname and the in-group
			// nickname.
			target.setTargetName(GroupCache.pickNonBlank(groupMember.getNickname(),groupMember.getNickname_ingroup()));
			target.setTargetOtherInfo("ID：" + groupMember.getUser_uid());
			target.setUserAvatarFileName(groupMember.getUserAvatarFileName());
			target.setSelected(false);
		}

		return target;
	}

	/**
	 * Group alarms (type 9) get the same speaking-permission check as toGroupTarget, using the
	 * cached group. If the group is not cached or has no speechable list, the check is skipped.
	 */
	private TargetEntity toLatestChattingTarget(AlarmRecord alarmRecord)
	{
		TargetEntity target = null;
		if (alarmRecord != null)
		{
			if(alarmRecord.getAlarmType() == 9){

				GroupEntityExtend groupInfo = MyApplication.getInstance().getAppContainer().getGroupCache().findGroup(alarmRecord.getDataId());
				String imId = MyApplication.getInstance().getAppContainer().getLocalUserInfo().getUser_uid();
				Log.i(TAG,"【转发消息-最近聊天】群组信息："+new Gson().toJson(groupInfo));
				Log.i(TAG,"【转发消息-最近聊天】用户id："+imId);

				if(Objects.nonNull(groupInfo) && Objects.nonNull(groupInfo.getSpeechableUserList())){
					boolean isGroupOwner = GroupCache.isSelf(groupInfo.getG_owner_user_uid());
					boolean speechable = groupInfo.getSpeechableUserList().contains(imId);
					if(!isGroupOwner && groupInfo.getShared_preferences()==1 && !speechable){
						return target;
					}
				}
			}
			
			// Alarm types map to chat types 4→0, 8→1, 9→2. Any other alarm type keeps -1, which
			// matches none of the avatar branches in onBindViewHolder.
			int type = -1;
			switch (alarmRecord.getAlarmType())
			{
				case 4:
					type = 0;
					break;
				case 8:
					type = 1;
					break;
				case 9:
					type = 2;
					break;
			}
			target = new TargetEntity();
			target.setTargetChatType(type);
			target.setTargetId(alarmRecord.getDataId());
			target.setTargetName(alarmRecord.getTitle());
			target.setTargetOtherInfo(alarmRecord.getAlarmContent());
			target.setUserAvatarFileName(alarmRecord.getAvatarFileName());
			target.setSelected(false);
		}

		return target;
	}

	/**
	 * Friends are always chat type 0; the other-info line shows their user id.
	 */
	private TargetEntity toFriendTarget(UserEntity friend)
	{
		TargetEntity target = null;
		if (friend != null)
		{
			target = new TargetEntity();
			target.setTargetChatType(0);
			target.setTargetId(friend.getUser_uid());
			target.setTargetName(friend.getNickname());
			target.setTargetOtherInfo("ID：" + friend.getUser_uid());
			target.setUserAvatarFileName(friend.getUserAvatarFileName());
			target.setSelected(false);
		}

		return target;
	}

	/**
	 * Returns the first selected row in list order, or null if none is selected. In single-choice
	 * mode at most one row is marked.
	 */
	private TargetEntity getSelectedTarget()
	{
        TargetEntity selected = null;
        for (TargetEntity target : (List<TargetEntity>) adapter.getDataList())
        {
            if (target.isSelected())
            {
                selected = target;
                break;
            }
        }
        return selected;
    }
    
	/**
	 * Only the newly checked button triggers a load; the unchecking event of the previous button
	 * is ignored.
	 */
	private void onLatestChattingChecked(CompoundButton buttonView, boolean isChecked)
	{
		if(isChecked)
		{
			loadData(false, String.valueOf(1));
		}
	}
    
	private void onFriendsChecked(CompoundButton buttonView, boolean isChecked)
	{
		if(isChecked)
		{
			loadData(false, String.valueOf(2));
		}
	}
    
	private void onGroupsChecked(CompoundButton buttonView, boolean isChecked)
	{
		if(isChecked)
		{
			loadData(false, String.valueOf(4));
		}
	}
    
	/**
	 * Unlike the other three sources, this one passes true as the first loadData argument.
	 */
	private void onGroupMemberChecked(CompoundButton buttonView, boolean isChecked)
	{
		if(isChecked)
		{
			loadData(true, String.valueOf(8));
		}
	}
    
	/**
	 * The chosen entity goes under "selected_user" and the caller's extra object under
	 * "extra_obj". With no selection an alert is shown and the activity stays open.
	 */
	private void onOkClicked(View view)
	{
		TargetEntity selected = this.getSelectedTarget();
		if(selected != null)
		{
			Log.i(TAG, "【目标选择】选择完成，id="+selected.getTargetId()+", name="+selected.getTargetName());
			
			Intent intent = new Intent();
			intent.putExtra("selected_user", selected);
			intent.putExtra("extra_obj", this.extraObj);
			setResult(Activity.RESULT_OK, intent);
			TargetChooseActivity.this.finish();
		}
		else
		{
			WidgetUtils.showAlert(this.getActivity(), this.getResString(R.string.general_prompt)
				, this.getResString(R.string.target_choose_activity_selecte_target_empty));
		}
	}
    
	/**
	 * With a selection, the button takes the enabled style. In multi-choice mode the label also
	 * shows the count, for example OK(3) for three marked rows; zero selections restore the plain
	 * unselected state.
	 */
	private void refreshOkButton(int selectedCount)
	{
		if (selectedCount > 0)
        {
            updateOkButton(true);
            if(this.singleChoice)
            {
            	this.okButton.setText(this.getResString(R.string.general_ok));
            }
            else
            {
            	this.okButton.setText(this.getResString(R.string.general_ok)+"("+selectedCount+")");
            }
        }
        else
        {
            updateOkButton(false);
        }
	}

    /**
     * Counts selected rows in the adapter's current list; onDataChanged uses it to refresh the OK
     * button.
     */
    public int countSelected()
    {
        int selectedCount = 0;
        for(TargetEntity target : (List<TargetEntity>)this.adapter.getDataList())
        {
            if(target.isSelected())
            {
                selectedCount++;
            }
        }
        return selectedCount;
    }

	/**
	 * 加载数据
	 * 
	 * @return DataFromServer
	 */
	@Override
	protected DataFromServer queryData(String... params)
	{
		long startTime = System.currentTimeMillis();  
		
		// A missing or unparsable source gives -1, which returns an empty DataFromServer with no
		// return value.
		int source = StringUtils.parseInt(params[0], -1);
        DataFromServer dfs = new DataFromServer();
        if(source != -1)
        {
        	ArrayList list = new ArrayList<TargetEntity>();
        	if(source == 1)
        	{
				// Sources 1, 2 and 4 read local stores and caches, so they always report success,
				// with an empty list when nothing passes.
				ArrayList alarms = MyApplication.getInstance().getAppContainer().getChatMessageStore().getAlarmList();
				TargetEntity target = null;
				if (alarms != null && alarms.size() > 0)
				{
					Log.i(TAG, "转发到最近聊天："+new Gson().toJson(alarms));

					for (AlarmRecord alarmRecord : (ArrayList<AlarmRecord>)alarms)
					{
						// The filter runs on the raw record before conversion; rejected records
						// never reach the to...Target methods.
						if(this.latestChattingFilter!=null){
							if(!this.latestChattingFilter.allow(alarmRecord)){
								continue;
							}
						}

						target = this.toLatestChattingTarget(alarmRecord);
						if(target != null)
						{
							list.add(target);
						}
					}
				}

				dfs.setReturnValue(list);
				dfs.setSuccess(true);
            }
        	else if(source == 2)
        	{

				// Friends come from the friend cache's observable list; each element is cast to
				// UserEntity for both the filter and the conversion.
				ArrayListObservable observable =MyApplication.getInstance().getAppContainer().getFriendCache().getFriends(this,false);
				TargetEntity target = null;
				if (observable != null && observable.getDataList().size() > 0)
				{
					for(Object object : observable.getDataList())
					{
						if(this.friendFilter!=null){
							if(!this.friendFilter.allow((UserEntity)object)){
								continue;
							}
						}

						target = this.toFriendTarget((UserEntity)object);
						if(target != null)
						{
							list.add(target);
						}
					}
				}

				dfs.setReturnValue(list);
				dfs.setSuccess(true);
			}
        	else if(source == 4)
        	{

				// Groups come from the group cache. toGroupTarget may still drop a group that
				// passed the filter.
				ArrayListObservable groups = MyApplication.getInstance().getAppContainer().getGroupCache().getGroups(null,false);
				TargetEntity target = null;
				if (groups != null && groups.getDataList().size() > 0)
				{
					Log.i(TAG, "转发到群聊："+groups.getDataList());

					for(GroupEntityExtend groupInfo : (ArrayList<GroupEntityExtend>)groups.getDataList())
					{
						if(this.groupFilter!=null){
							if(!this.groupFilter.allow(groupInfo)){
								continue;
							}
						}
						
						target = this.toGroupTarget(groupInfo);
						if(target != null)
						{
							list.add(target);
						}
					}
				}

				dfs.setReturnValue(list);
				dfs.setSuccess(true);
			}
        	else if(source == 8)
        	{
        		// Group members are fetched over HTTP. On failure the DataFromServer is returned
        		// as received, so its return value is not a target list.
        		dfs = HttpRestHelper.queryGroupMembers(this.targetGroupId);
        		
        		if(dfs.isSuccess())
        		{
        			// The success payload is a string that parseGroupMembers turns into member
        			// entities.
        			ArrayList memberList = HttpRestHelper.parseGroupMembers((String)dfs.getReturnValue());
					TargetEntity target = null;
    				if(memberList!=null && memberList.size() > 0)
    				{
						for(GroupMemberEntity groupMember : (ArrayList<GroupMemberEntity>)memberList)
						{
							if(this.groupMemberFilter!=null){
								if(!this.groupMemberFilter.allow(groupMember)){
									continue;
								}
							}
							
							target = this.toGroupMemberTarget(groupMember);
							if(target != null)
							{
								list.add(target);
							}
						}
    				}

					// For the group owner, the at-all row is inserted at index 0 so it heads the
					// list, even when no member row was produced.
					if(GroupCache.isGroupOwner(this.targetGroupId)){
						target = this.createAtAllTarget();
						list.add(0, target);
					}

    				// The raw server string is replaced with the built list, which refreshToView
    				// then receives.
    				dfs.setReturnValue(list);
        		}
            }
        }
        
        long endTime = System.currentTimeMillis();
        Log.i(TAG, "数据加载完成，本次耗时："+(endTime-startTime)+"毫秒。");
        
        return dfs;
    }
    
    /**
     * Accepts a null result as an empty list, then makes it both the activity's dataList and the
     * adapter's list before redrawing.
     */
    @Override
    protected void refreshToView(Object returnValue)
    {
		{
			ArrayList list = (returnValue==null)?new ArrayList<TargetEntity>():((ArrayList<TargetEntity>)returnValue);
			this.dataList = list;
			adapter.setDataList(dataList);
			adapter.notifyDataSetChanged();
		}
    }

	/**
	 * Binds TargetEntity rows and keeps selection state in the entities themselves. Taps change
	 * the isSelected flags, and a full redraw re-reads them.
	 */
	private class TargetListAdapter extends ARecyclerViewAdapter {
		/**
		 * One listener of each kind serves every row. The onItem...Clicked helpers set the tapped
		 * target right before calling onClick, so the stored target is only the latest one.
		 */
		private ItemSelectListener selectListener = new ItemSelectListener();
		private ItemDetailListener detailListener = new ItemDetailListener();

		/**
		 * Clears every row's selection; single-choice taps call it before marking the new row.
		 */
		private void clearSelection() {
			List<TargetEntity> list = this.getDataList();
			for (TargetEntity target : list) {
				target.setSelected(false);
			}
		}

		private void onItemDetailClicked(TargetEntity target, View view){
			detailListener.setTarget(target);
			detailListener.onClick(view);
		}

		private void onItemSelectClicked(TargetEntity target, View view){
			selectListener.setTarget(target);
			selectListener.onClick(view);
		}

		/**
		 * Supplies the activity's list at the time the base adapter asks; later loads replace it
		 * through setDataList.
		 */
		@Override
		protected List createDataList() {
			return TargetChooseActivity.this.dataList;
		}

		public TargetListAdapter(Activity context, OnItemClickListener onItemClickListener) {
			super(context, R.layout.target_choose_list_item, onItemClickListener);
		}

		/**
		 * Swaps the list for the placeholder layout when there are no rows, then recounts
		 * selections so the OK button matches the current rows.
		 */
		@Override
		protected void onDataChanged(){
			if(getItemCount() > 0){
				addGroupLayout.setVisibility(View.GONE);
				listView.setVisibility(View.VISIBLE);
			}else{
				addGroupLayout.setVisibility(View.VISIBLE);
				listView.setVisibility(View.GONE);
			}

			refreshOkButton(countSelected());
		}

		class ItemViewHolder extends RecyclerView.ViewHolder
		{
			private ViewGroup contentLayout = null;
			private TextView nameView = null;
			private TextView idView = null;
			private CheckBox checkBox = null;
			private ImageView avatarView = null;

			public ItemViewHolder(View itemView) {
				super(itemView);
				contentLayout = itemView.findViewById(R.id.target_choose_list_item_contentLL);
				nameView = (TextView)itemView.findViewById(R.id.target_choose_list_item_nameView);
				idView = (TextView)itemView.findViewById(R.id.target_choose_list_item_idView);
				checkBox = (CheckBox)itemView.findViewById(R.id.target_choose_list_item_selectCb);
				avatarView = (ImageView)itemView.findViewById(R.id.target_choose_list_item_imageView);
			}
		}

		/**
		 * Opens a conversation for the tapped avatar. Group rows (type 2) open the group chat;
		 * every other type goes through AddFriendTask.openChat with the target id.
		 */
		private class ItemDetailListener implements View.OnClickListener {
			private TargetEntity target = null;

			public void setTarget(TargetEntity target) {
				this.target = target;
			}

			@Override
			public void onClick(View v) {
				if(target != null && target.getTargetId() != null)
				{
					if(target.getTargetChatType() == 2){
						GroupInfoQueryTask.openGroupChat(TargetChooseActivity.this.getActivity(), target.getTargetId(), null);
					}else{
						AddFriendTask.openChat(TargetChooseActivity.this.getActivity(), target.getTargetId(), null);
					}
				}
			}
		}

		/**
		 * Applies a row tap to the selection. In multi-choice mode it toggles the row; in
		 * single-choice mode it clears all rows and marks only the tapped one.
		 */
		private class ItemSelectListener implements View.OnClickListener {
			private TargetEntity target = null;

			public void setTarget(TargetEntity target)
			{
				this.target = target;
			}

			@Override
			public void onClick(View v)
			{
				if(target != null)
				{
					if(!singleChoice)
					{
						target.setSelected(!target.isSelected());
					}
					else
					{
						//单选式
						clearSelection();
						target.setSelected(true);
					}

					// Redraws every row so checkboxes reflect the new flags. onDataChanged also
					// reacts and refreshes the OK button.
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return new ItemViewHolder(inflater.inflate(layoutRes, parent, false));
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			super.onBindViewHolder(holder, position);

			ItemViewHolder itemViewHolder = ((ItemViewHolder) holder);
			TargetEntity target = (TargetEntity) getDataList().get(position);

			// Each bind sets visibility, text, checkbox and listeners explicitly, because recycled
			// holders keep whatever the previous row set.
			if(showCheckBoxes)
			{
				itemViewHolder.checkBox.setVisibility(View.VISIBLE);
			}
			else
			{
				itemViewHolder.checkBox.setVisibility(View.GONE);
			}

			itemViewHolder.nameView.setText(target.getTargetName());
			itemViewHolder.idView.setText(target.getTargetOtherInfo());
			// The checkbox only mirrors the entity's flag; selection changes come from the content
			// layout's click listener, not the checkbox.
			itemViewHolder.checkBox.setChecked(target.isSelected());
			// On the latest-chats tab the other-info text is the alarm content, so it is re-set as
			// an emoji spannable whenever it is not blank.
			if(latestChattingRb.isChecked() && !StringUtils.isEmpty(target.getTargetOtherInfo(),true)) {
				SpannableString spannableString = EmojiSpanBuilder.getEmojiSpannable(TargetChooseActivity.this.getActivity(),target.getTargetOtherInfo(),50, 50, 0);
				itemViewHolder.idView.setText(spannableString);
			}


			// Clearing first cancels any Glide load still pending for this recycled ImageView, so
			// an older row's avatar cannot land on this row.
			Glide.with(context).clear(itemViewHolder.avatarView);
			if (target.getTargetChatType() != 991) {
				itemViewHolder.idView.setTextColor(getResources().getColor(R.color.gray_dark_for_text));

				boolean latest = latestChattingRb.isChecked();
				// Type 1 rows load the avatar from the file name stored on the target. The
				// latest-chats tab uses a different default drawable and size argument than the
				// other tabs.
				if (target.getTargetChatType() == 1){
					int defRid = R.drawable.default_avatar_yuan_50_3x;
					if(latest){
						defRid = R.drawable.default_avatar_for_contact_40dp_21pxround;
					}
					itemViewHolder.avatarView.setImageResource(defRid);
					if (target.getTargetId() != null) {
						ImageLoader.loadImageFromContext(getContext(),
								target.getTargetId(),
								target.getUserAvatarFileName(),
								itemViewHolder.avatarView,
								latest ? 7 : 25,
								defRid,
								true,
								false);
					}
				} else if (target.getTargetChatType() == 0) {
					int defRid = R.drawable.default_avatar_yuan_50_3x;
					if(latest){
						defRid = R.drawable.default_avatar_for_contact_40dp_21pxround;
					}
					itemViewHolder.avatarView.setImageResource(defRid);
					// Type 0 rows look up the friend cache for the avatar file name. An empty name
					// is passed on as a flag to the image loader.
					String avatar = null;
					String userId = target.getTargetId();
					if (userId != null) {
						UserEntity user = MyApplication.getInstance().getAppContainer().getFriendCache().getUserByUid(userId);
						if (user != null) {
							avatar = user.getUserAvatarFileName();
							// The friend's remark-aware name replaces the row name on every tab
							// except group members.
							if(!groupMemberRb.isChecked()) {
								itemViewHolder.nameView.setText(user.getNickNameWithRemark());
							}
						}
						ImageLoader.loadImageFromContext(getContext(),
								target.getTargetId(),
								avatar,
								itemViewHolder.avatarView,
								latest ? 7 : 25,
								defRid,
								StringUtils.isEmpty(avatar, true),
								false);
					}
				}else if(target.getTargetChatType() == 2) {
					// Group rows show the default group icon until loadGroupAvatar replaces it.
					itemViewHolder.avatarView.setImageResource(R.drawable.groupchat_groups_icon_default_r21px);
					if (target.getTargetId() != null) {
						ImageLoader.loadGroupAvatar(Glide.with(getContext()),target.getTargetId(),
								itemViewHolder.avatarView, 25,false,
								R.drawable.groupchat_groups_icon_default_r21px);
					}
				}

				// Avatar taps open the conversation, while the content layout tap below selects
				// the row.
				itemViewHolder.avatarView.setOnClickListener((view) -> onItemDetailClicked(target,view));
			}else{
				// The at-all row is drawn with red info text and the groups icon instead of an
				// avatar.
				itemViewHolder.idView.setTextColor(getResources().getColor(R.color.common_list_light_red_for_text));
				itemViewHolder.avatarView.setImageResource(R.drawable.contact_list_header_my_groups_ico_45dp_y);
				// A recycled holder may carry another row's avatar click; a tap here selects the row.
				itemViewHolder.avatarView.setOnClickListener(null);
				itemViewHolder.avatarView.setClickable(false);
			}
			// Each bind rebinds the row tap to this position's entity, so a recycled holder never
			// selects its previous row.
			itemViewHolder.contentLayout.setOnClickListener((view) -> onItemSelectClicked(target,view));
		}
	}

	/**
	 * Redraws all rows on return, so names and avatars read from the friend cache during binding
	 * are shown again from its current state.
	 */
	@Override
	protected void onResume()
	{
		super.onResume();
		adapter.notifyDataSetChanged();
	}
}
