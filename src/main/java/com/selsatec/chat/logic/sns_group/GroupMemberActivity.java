/*
 * Lets the user pick people from a list and then create a group, remove members, invite friends or
 * hand over group ownership, chosen by an integer mode from the launching Intent (0 create, 1 view
 * or manage, 2 invite, 3 transfer). The activity hooks read the arguments, build the title bar and
 * list, fetch rows in queryData and install them in refreshToView. Mode 0 rows come from the
 * cached friend list; the other modes start from a server query of the group's members. Each row
 * is a GroupMemberEntity whose selected flag is the only selection state; MemberAdapter toggles it
 * on click, and its notifyDataSetChanged recounts it to drive the title-bar action button.
 * Clicking that button starts CreateGroupTask or MemberOperationTask, which submit through
 * HttpRestHelper, update the shared GroupCache, send group notices and close the page on success.
 */
package com.selsatec.chat.logic.sns_group;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.selsatec.android.ArrayListObservable;
import com.selsatec.android.widget.ArrayListAdapter;
import com.selsatec.android.widget.DataLoadableActivity;
import com.selsatec.android.widget.LoadingDialogTask;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.android.widget.alert.AlertDialogs;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.cache.ImageLoader;
import com.selsatec.chat.cache.GroupCache;
import com.selsatec.chat.dto.GroupEntityExtend;
import com.selsatec.chat.network.http.HttpRestHelper;
import com.selsatec.chat.utils.ActivityIntents;
import com.evaserver.chat.http.logic.dto.GroupEntity;
import com.evaserver.chat.http.logic.dto.GroupMemberEntity;
import com.evaserver.chat.http.logic.dto.UserEntity;
import com.evaserver.framework.dto.DataFromServer;
import app.chat.tasks.AddFriendTask;
import app.chat.send.GroupNoticeSender;
import util.StringUtils;

import java.util.ArrayList;
import java.util.Iterator;

public class GroupMemberActivity extends DataLoadableActivity
{
	private static final String TAG = "GroupMemberActivity";
	
	/**
	 * Placeholder layout shown instead of the list when the adapter has no rows; the adapter's
	 * notifyDataSetChanged swaps the two.
	 */
	private ViewGroup addGroupLayout = null;
	private ListView listView = null;
	/**
	 * Title-bar right button, assigned in onInitData; until then it is null, so onPostInit and
	 * every button-state method rely on onInitData having run first.
	 */
	private Button actionButton = null;
	
	// 适配器：绑定数据
	private MemberAdapter adapter;
	// 数据：列表中显示的成员集合
	private ArrayList members = null;// ArrayList<GroupMemberEntity>
	// 自动从Intent参数中获得：0建群、1查看/管理成员、2邀请入群、3转让群主
	private int mode = -1;
	/**
	 * Group id from the Intent; it is copied into every row built from a friend and used for every
	 * server call and cache lookup.
	 */
	private String groupId = null;
	/** 自动从Intent参数中获得，表明是否是群主身份 */
	private boolean isOwner = false;
	/** 自动从Intent参数中获得，表明如果已知某个member是选中状态 */
	private String preselectedUid = null ;

	/** 列表条目是否显示复选框并可被选择 */
	private boolean selectable = true;
	/** 本次页面是否只能选择单人（群主转让时） */
	private boolean singleSelect = false;

	/**
	 * 按钮样式设置风格（公用的）
	 *
	 * @param context
	 * @param button 本参数就是对它的样式设置
	 * @param enable true表示要应用激活样式，否则取消激活
	 */
	public static void setButtonStyle(Context context, Button button
			, boolean enable) {
		// A null button is ignored, so callers may pass a title-bar button that does not exist.
		if(button == null) {
			return ;
		}

		// Background, text colour and enabled flag change together; the disabled look pairs the
		// transparent background with half-transparent white text, so the label still shows but
		// reads as inactive.
		if(enable) {
			button.setBackgroundResource(R.drawable.common_btn_red_2018);
		} else {
			button.setBackgroundResource(R.drawable.common_btn_red_2018_transparent);
		}
		button.setTextColor(context.getResources()
				.getColor(enable?R.color.white : R.color.white_50transparent));

		button.setEnabled(enable);
	}

	/**
	 * 自定义标题栏右按钮样式设置风格（公用的）：显示按钮并设置右边距和最小高度（32dp）。
	 *
	 * @param context
	 * @param button 本参数就是对它的样式设置
	 */
	public static void styleRightButton(Context context, Button button) {
		if(button == null) {
			return ;
		}

		// The button may start hidden, so it is made visible here; mode 1 for non-owners hides it
		// again later in onInitData.
		button.setVisibility(View.VISIBLE);
		// Only a right padding of 15dp is applied, converted to pixels for the device density.
		button.setPadding(0
				, 0,
				WidgetUtils.dip2px(context ,15),0);
		button.setMinHeight(WidgetUtils.dip2px(context ,32));
	}

	/**
	 * 更新本地缓存中指定群的成员数量，并把新数量传回调用页。
	 *
	 * @param activity
	 * @param groupId
	 * @param increment 必须包含正负号
	 */
	public static void updateMemberCount(Activity activity, String groupId
			, int increment) {
		// 更新当前页面group info DTO成员信息用的
		GroupEntity ge = MyApplication.getInstance().getAppContainer().getGroupCache()
				.findGroup(groupId);
		// When the group is not cached, nothing changes and no result is set.
		if(ge != null) {
			// The cached count is a string; it is parsed with 1 as the fallback, shifted and
			// clamped to at least 1. For example, "5" with -2 gives "3", while "1" with -3 gives
			// -2, which is raised to 1.
			int counts = StringUtils.parseInt(ge.getG_member_count(), 1);
			counts = counts + increment;
			if(counts < 1) counts = 1;
			String newCount = counts + "";
			ge.setG_member_count(newCount);

			// 传回到调用页去让它更新它所对应的GroupEntityEx里的成员数量
			Intent intent = new Intent();
			// The new count goes back under this extra key so the caller can update its own copy;
			// Android delivers the result only when this activity finishes.
			intent.putExtra("__currentGroupMemberCount__", newCount);
			activity.setResult(RESULT_OK, intent);
		}
	}

	/**
	 * Resets the button to its disabled look with a bare label: "delete" for an owner managing
	 * members in mode 1, otherwise "OK", with no count.
	 */
	private void updateActionButton()
	{
		setButtonStyle(this, actionButton, false);
		actionButton.setText(mode == 1 && isOwner
						? getResString(R.string.btn_delete)
						: getResString(R.string.btn_ok));
	}

	/**
	 * 【激活】状态改变不仅仅要控制背景图，还有文字等改变哦，否则，在透明背景下
	 * 文字颜色是白色，就会看不到文字哦。
	 *
	 * @param enabled true表示激活，否则失活
	 */
	private void updateButtonState(boolean enabled)
	{
		// Enabling only restyles the button; updateButtonCount writes the counted label right
		// after.
		if(enabled) {
			setButtonStyle(GroupMemberActivity.this, actionButton, true);
		} else {
			updateActionButton();
		}
	}

	/**
	 * 从被绑定的ListItem对象中构建出转换成功后的GroupMember信息，并默认是非选中的。
	 * 如果被绑定的ListItem是null，则返回null。
	 *
	 * @param user
	 * @return
	 */
	private GroupMemberEntity buildMemberItem(UserEntity user) {
		// 由于群成员管理页面有自己的群成员对象，因而要对从记录列表里读出
		// 来的东西进行转储到群成员对象里。
		if(user != null) {
			// The group id comes from the page's groupId, not from the user, so all rows built in
			// modes 0 and 2 point at this group.
			GroupMemberEntity memberItem = new GroupMemberEntity();
			memberItem.setG_id(groupId);
			memberItem.setUser_uid(user.getUser_uid());
			memberItem.setNickname(user.getNickname());
			// 默认都是未选择状态，因为可能会有预选择选项存在， 自己代码要主动改为true
			memberItem.setSelected(false);
			memberItem.setUserAvatarFileName(user.getUserAvatarFileName());

			return memberItem;
		}
		return null;
	}

	/**
	 * Collects the selected row objects from the adapter's data, in list order; the result is an
	 * empty list, never null, when nothing is selected.
	 */
	private ArrayList getSelectedMembers() {
		ArrayList al = new ArrayList();
		// 取得数据源
		Iterator it = adapter.getListData().iterator();
		while(it.hasNext()) {
			GroupMemberEntity member = (GroupMemberEntity) it.next();
			if(member.isSelected()) {
				al.add(member);
			}
		}

		return al;
	}

	/**
	 * 获取当前页面选中的群成员（群id、uid、昵称）的数组对象。
	 * @return
	 */
	private ArrayList getSelectedMemberIds() {
		// Each selected row becomes a three-item list of group id, user uid and nickname. For
		// example, two selected rows give [[g, u1, n1], [g, u2, n2]]; this is the shape passed as
		// the member argument to the remove and invite requests.
		ArrayList al = new ArrayList();
		// 取得数据源
		Iterator it = adapter.getListData().iterator();
		while(it.hasNext()) {
			GroupMemberEntity member = (GroupMemberEntity) it.next();
			if(member.isSelected()) {
				ArrayList ids = new ArrayList();
				ids.add(member.getG_id());
				ids.add(member.getUser_uid());
				ids.add(member.getNickname());
				al.add(ids);
			}
		}
		return al;
	}

	/**
	 * 获取第一个被选中的群成员。
	 * @return
	 */
	private GroupMemberEntity getFirstSelectedMember() {
		// 取得数据源
		Iterator it = adapter.getListData().iterator();
		// Returns the first selected row in list order. In transfer mode, single selection keeps
		// at most one row selected, so this is the chosen new owner, or null if none is chosen.
		while(it.hasNext()) {
			GroupMemberEntity member = (GroupMemberEntity) it.next();
			if(member.isSelected()) {
				return member;
			}
		}
		return null;
	}

	/**
	 * 发起创建群聊任务、移除群成员任务、群主转交任务、邀请朋友进群任务等请求的执行入口。
	 *
	 * @param v
	 */
	private void onActionClick(View v) {
		// Mode 0 needs at least one selected friend; otherwise only a warning toast appears.
		if(mode == 0) {
			if(getSelectedMembers().size() > 0) {
				// 执行建群（成员）任务
				new CreateGroupTask().execute(new String[0]);
			} else {
				WidgetUtils.showToast(GroupMemberActivity.this, getResString(R.string.group_info_select_join_friends_wran), WidgetUtils.ToastType.WARN);
			}
		} else if(mode == 1) {
			// Only the owner may remove members; a non-owner click does nothing, and onInitData
			// hides the button for non-owners anyway.
			if(this.isOwner) {
				ArrayList mems = getSelectedMemberIds();
				// An empty selection sends no request.
				if(mems != null && mems.size()>0) {
					// 执行群成员踢人（构建的任务type是常量 DELETE_MEMBER）
					new MemberOperationTask().execute(MemberOperationTask.DELETE_MEMBER, mems);
				}
			}
		} else if (mode == 2) {
			// 执行群邀请朋友朋友入群操作（构建的任务type是常量 INVITE_GROUP_MEMBER）
			new MemberOperationTask().execute(MemberOperationTask.INVITE_GROUP_MEMBER, getSelectedMemberIds());
		} else if (mode == 3) {
			// 执行群主转让操作（构建的任务type是常量 TRANSFER_GROUP_INGROUP）
			new MemberOperationTask().execute(MemberOperationTask.TRANSFER_GROUP_INGROUP);
		}
	}

	/**
	 * 更新“确定”按钮的数量
	 * @param count
	 */
	private void updateButtonCount(int count)
	{
		// With a count of 0 the button is disabled and relabelled by updateActionButton. Otherwise
		// it is enabled and, with 3 selected for example, reads "delete(3)" for an owner in mode
		// 1, plain "OK" in mode 3 and "OK(3)" elsewhere.
		if(count > 0)
		{
			updateButtonState(true);
			if(mode == 1 && isOwner) {
				actionButton.setText(getResString(R.string.btn_delete)+ "(" + count + ")");
			} else if(mode == 3){
				// 群主转让操作，按钮数量始终只显示“确定”（因为只能操作一个人）
				actionButton.setText(getResString(R.string.btn_ok));
			} else {
				actionButton.setText(getResString(R.string.btn_ok)+ "(" + count + ")");
			}
		}
		else
		{
			updateButtonState(false);
		}
	}

	@Override
	protected void onPreInit() {
		// The argument list is positional (mode, group id, owner flag, preselected uid), so these
		// casts must match the order in which ActivityIntents writes them; the int and boolean
		// casts unbox, so a null at index 0 or 2 throws here.
		ArrayList args = ActivityIntents.readGroupMemberArgs(getIntent());
		mode = (int)args.get(0);
		groupId = (String)args.get(1);
		isOwner = (boolean)args.get(2);
		preselectedUid = (String)args.get(3);

		Log.w(TAG, "【群成员查看】"
				+ "Intent传进来的参数："
				+ "usedForForInit=" + mode
				+ ", gidForInit=" + groupId
				+ ", isGroupOwnerForInit=" + isOwner);
	}

	@Override
	protected void onPostInit() {
		// The click handler needs actionButton to be assigned already, so this hook must run after
		// onInitData.
		this.actionButton.setOnClickListener((View v) -> {
			onActionClick(v);
		});
	}

	@Override
	protected void onInitData(Bundle savedInstanceState) {
		// 因本Activity采用了通用标题栏，必须在对应的业务layout中写入标题栏定义。
		this.titleBarId = R.id.groupchat_groupmember_list_view_titleBar;

		super.setContentView(R.layout.groupchat_groupmember_list);

		this.addGroupLayout = (ViewGroup) findViewById(R.id.groupchat_groupmember_list_view_addGroupLL);

		// 初始化actionButton
		this.actionButton = getTitleBar().getRightGeneralButton();
		// 外观风使用本页面特定的
		actionButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
		// Size and right margin come from styleRightButton; updateButtonState(false) then starts
		// the button disabled with its bare label, because nothing is selected yet.
		styleRightButton(GroupMemberActivity.this, actionButton);
		updateButtonState(false);

		this.listView = (ListView) findViewById(R.id.groupchat_groupmember_list_listView);

		// The adapter reads this field through createListData, so it is given an empty list first
		// rather than left null.
		if (members == null)
		{
			members = new ArrayList();
		}

		adapter = new MemberAdapter(this);
		listView.setAdapter(adapter);

		// selectable decides, per row, whether the checkbox shows and whether a row click toggles
		// selection or opens a chat; modes 2 and 3 keep the default of true.
		if(mode == 0) {
			setTitle(getResString(R.string.create_group_chat));

			actionButton.setVisibility(View.VISIBLE);
			selectable = true;
		} else if(mode == 1) {
			if(isOwner) {
				// 群主：管理群成员页面
				setTitle(getResString(R.string.group_info_group_manage_members));

				actionButton.setVisibility(View.VISIBLE);
				selectable = true;
			} else {
				// 显示用法：群成员查看
				setTitle(getResString(R.string.group_info_group_members));

				actionButton.setVisibility(View.GONE);
				selectable = false;// 只有群主才有权看到“可管理”（删人）功能
			}
		} else if(mode == 2) {
			// 显示用法：群邀请
			setTitle(getResString(R.string.group_info_group_invite));
		} else if(mode == 3) {
			// 群主转让时的操作，只能单选
			setTitle(getResString(R.string.group_info_group_select_onwer));
			// Single selection makes SelectClickListener clear every other row before selecting
			// the clicked one.
			singleSelect = true;
			return;
		}
	}

	/**
	 * 创建群任务。
	 */
	private class CreateGroupTask extends LoadingDialogTask
	{
		// 获得当前自己的用户对象，建群时作为群主加入成员中
		private UserEntity currentUser = null;

		public CreateGroupTask()
		{
			// Passes the submitting text to the loading task base; the local user is read once
			// here and reused both in the request and when the member list is rebuilt after it
			// returns.
			super(GroupMemberActivity.this, GroupMemberActivity.this.getResString(R.string.general_submitting));
			currentUser = MyApplication.getInstance().getAppContainer().getLocalUserInfo();
		}

		/**
		 * 本方法构建建群要发送的成员数组
		 *
		 * @param needAddMySelf true表示导出的信息中需要自己的用户信息，否则没有自己的
		 * @return 构建好的包含群成员的数据数组，不可能null
		 */
		private ArrayList buildMemberList(boolean needAddMySelf) {
			// 获取选中的成员
			ArrayList members = getSelectedMembers();

			// With needAddMySelf, the local user is appended after the selected friends, but only
			// when at least one friend is selected, so two selected friends give a three-entry
			// list. Without it, the list holds just the selected friends, which are used as
			// invitees for the notice.
			if(needAddMySelf) {
				// 当要求把自己的信息也填进去并且确保有选中的群成员，则自动包括自己
				// （群主本人）在内
				if (currentUser != null && members.size() > 0) {
					// 把当前自己的信息也包含在成员中

					GroupMemberEntity gm = new GroupMemberEntity();
					// Your own entry uses your in-group nickname from GroupCache, not your profile
					// nickname.
					gm.setNickname(GroupCache.getNicknameInGroup(context, groupId));
					gm.setUser_uid(currentUser.getUser_uid());
					gm.setUserAvatarFileName(currentUser.getUserAvatarFileName());

					members.add(gm);
				}
			}

			return members;
		}

		protected DataFromServer createGroup(String... params) {
			// 建群时，群主把自己作为群成员一并发送过去

			// 构建出本次建群要发送的成员数据数组
			ArrayList members = this.buildMemberList(true);
			// The creator's uid and in-group nickname are sent separately as the owner, while the
			// member list already includes the creator.
			return HttpRestHelper.submitCreateGroup(currentUser.getUser_uid(),
					GroupCache.getNicknameInGroup(context, groupId),
					members);
		}

		@Override
		protected Object doInBackground(Object[] params)
		{
			return createGroup((String[])params);
		}

		@Override
		protected void onPostExecute(Object result) {
			// A null result leaves the page open with no message.
			if(result != null) {
				// The result is parsed as the new group; if parsing yields null, an error dialog
				// appears and the page stays open.
				GroupEntityExtend group = HttpRestHelper.parseGroupEntityExtend((String)result);
				if(group != null) {
					// 把新创建的群加到群列表中
					MyApplication.getInstance().getAppContainer().getGroupCache().addGroup(group);

					WidgetUtils.showToast(GroupMemberActivity.this, getResString(R.string.group_building_success)
							, WidgetUtils.ToastType.OK);

					// 向被邀请的成员发送入群通知
					ArrayList members = this.buildMemberList(false);
					GroupNoticeSender.sendInviteJoinNotice(GroupMemberActivity.this, members
							, group.getG_id(), group.getG_name());

					// 跳到群聊天界面
					Intent in = ActivityIntents.groupChattingIntent(GroupMemberActivity.this
							, group.getG_id(), group.getG_name());
					// The chat opens before this page finishes, and RESULT_OK tells the caller
					// that a group was made.
					GroupMemberActivity.this.startActivity(in);

					setResult(RESULT_OK);
					// finish掉自己
					GroupMemberActivity.this.finish();
				} else {
					new AlertDialogs.AlertDialogBuilder(GroupMemberActivity.this)
							.setTitle(getResString(R.string.general_error))
							.setMessage(getResString(R.string.group_building_failure))
							.setPositiveButton(getResString(R.string.general_ok), null)
							.setNegativeButton(getResString(R.string.general_cancel), null).show();
				}
			}
		}
	}

	/**
	 * 群成员管理任务：群踢人、群邀请、群主转让的执行入口。
	 */
	protected class MemberOperationTask extends LoadingDialogTask {

		/** 标识踢人操作的常量 */
		private static final int DELETE_MEMBER = 1;
		/** 标识邀请人的常量 */
		private static final int INVITE_GROUP_MEMBER = 2;
		/** 标识群主群内转让的常量 */
		private static final int TRANSFER_GROUP_INGROUP = 3;

		/**
		 * taskType is set in doInBackground and read again in onPostExecute to choose the
		 * follow-up steps.
		 */
		private int taskType = 0;
		private Object[] taskArgs = null;

		// 获得当前自己的用户对象
		private UserEntity currentUser = null;

		public MemberOperationTask() {
			super(GroupMemberActivity.this, GroupMemberActivity.this.getResString(R.string.general_submitting));
			currentUser = MyApplication.getInstance().getAppContainer().getLocalUserInfo();
		}

		/**
		 * 按任务类型向服务端提交踢人、邀请或群主转让请求。
		 */
		@Override
		protected DataFromServer doInBackground(Object... args) {
			this.taskArgs = args;
			// The first argument is the operation constant; for delete and invite, the second is
			// the id-triplet list from getSelectedMemberIds.
			taskType = (Integer) args[0];

			// Delete and invite require a local user. If there is none, or the type matches no
			// branch, the code falls through to the unsuccessful DataFromServer below.
			if((taskType == DELETE_MEMBER) && (currentUser != null)) {
				return HttpRestHelper.submitRemoveMembers(currentUser.getUser_uid(),
						// 群主在此群的群昵称
						GroupCache.getNicknameInGroup(context, groupId),
						// 群id
						groupId,
						// 要删除的群成员集合
						(ArrayList)args[1]);
			} else if((taskType == INVITE_GROUP_MEMBER) && (currentUser != null)) {
				// 邀请好友入群
				return HttpRestHelper.submitInviteMembers("0", currentUser.getUser_uid(),
						// 邀请人在此群的群昵称
						GroupCache.getNicknameInGroup(context, groupId)
						, groupId
						, (ArrayList)args[1]);
			} else if((taskType == TRANSFER_GROUP_INGROUP)) {
				// 要转让的用户对象
				GroupMemberEntity who = getFirstSelectedMember();
				// 要转让的群关联实体对象
				GroupEntityExtend ge = MyApplication.getInstance().getAppContainer().getGroupCache()
						.findGroup(groupId);

				Log.i(TAG, "【转让群主-DEBUG-A】gme="+who+", ge="+ge
						+", GroupsProvider.sie="+MyApplication.getInstance().getAppContainer().getGroupCache().groupCount());

				// The new owner is the first selected row; without a selection, or without the
				// group in GroupCache, no request is sent.
				if(who != null && ge != null) {
					Log.e(TAG, "【转让群主-DEBUG-B】HTTP请求已经提交了！！！");
					// The name sent for the new owner comes from pickNonBlank over the profile
					// nickname and the in-group nickname.
					return HttpRestHelper.submitTransferOwner(currentUser.getUser_uid()
							, who.getUser_uid()
							, GroupCache.pickNonBlank(who.getNickname(), who.getNickname_ingroup())
							, groupId);
				}
			}
			// Reached when no branch submitted a request, so onPostExecute sees a failure.
			DataFromServer dfs = new DataFromServer();
			dfs.setSuccess(false);
			return dfs;
		}

		private void finishActivity() {
			// finish掉自己（群成员界面）
			GroupMemberActivity.this.finish();
		}

		@Override
		protected void onPostExecute(Object result) {
			// The result is read as a status code string: "1" means success, and on failure the
			// codes "2" and "3" select specific messages below.
			String code = (String) result;
			boolean updateSucess = "1".equals(code);
			// The default message is the generic success or failure text; the branches below may
			// replace it.
			String msg = GroupMemberActivity.this.getResString(updateSucess
					? R.string.user_info_update_success : R.string.general_faild);
			Log.e(TAG, "【转让群主-DEBUG-C】进onPostExecuteImpl里了，updateSucess="+updateSucess+"， result="+result);
			if(updateSucess) {
				// After a removal, the count drops by the number of rows still selected, so
				// removing 2 from a group of 7 stores 5. The removed members are then notified,
				// and the cached group's image timestamp is touched.
				if(taskType == DELETE_MEMBER) {
					// 踢人后要执行的操作

					// 要删除的群成员数量
					ArrayList selectedMembers = getSelectedMembers();
					// 刷新人数：扣除（负值哦）相应的数量
					updateMemberCount(GroupMemberActivity.this, groupId, -(selectedMembers.size()));

					// 通知被踢群成员
					GroupEntityExtend ge = MyApplication.getInstance().getAppContainer().getGroupCache()
							.findGroup(groupId);
					if (ge != null) {
						GroupNoticeSender.sendMoveOutNotice(GroupMemberActivity.this, selectedMembers, groupId, ge.getG_name());
						// 更新对应（缓存）bitmap的基本信息timestamp
						MyApplication.getInstance().getAppContainer().getGroupCache()
								.touchImageTimestamp(ge);
					}
				} else if(taskType == TRANSFER_GROUP_INGROUP) {
					// After a transfer, the cached group gets the new owner's uid and name,
					// isOwner is cleared, a notice goes to the group, and the updated group is
					// returned to the caller.
					GroupMemberEntity gme = getFirstSelectedMember();
					Log.e(TAG, "【转让群主-DEBUG-D】transferTo="+gme);

					// 群主转交后要执行的操作
					if(gme != null) {
						GroupEntityExtend ge = MyApplication.getInstance().getAppContainer().getGroupCache()
								.findGroup(groupId);
						Log.e(TAG, "【转让群主-DEBUG-E】ge="+ge);
						if(ge != null) {
							// 群主已转给：transferTo
							ge.setG_owner_user_uid(gme.getUser_uid());
							ge.setG_owner_name(GroupCache.pickNonBlank(gme.getNickname(), gme.getNickname_ingroup()));
							// 更新我自己在当前页面的群主身份
							isOwner = false;
							// 群主转让要通知本群各群成员
							GroupNoticeSender.sendOwnerTransferNotice(GroupMemberActivity.this
									, ge.getG_owner_name(), groupId, ge.getG_name());

							// 把更新后的群信息传回调用页，并关闭本页面
							Intent it = new Intent();
							it.putExtra("__updatedGroupInfo__", ge);
							setResult(RESULT_OK, it);

							finishActivity();
							Log.e(TAG, "【转让群主-DEBUG-F】activityFinish了！");
						}
					}
				} else if(taskType == INVITE_GROUP_MEMBER){
					// 提示：邀请成功！
					msg = getResString(R.string.Invite_successful);
					// 要邀请的群成员数量
					ArrayList selectedMembers = getSelectedMembers();
					// 刷新人数：补充（正值哦）相应的数量
					updateMemberCount(GroupMemberActivity.this, groupId, selectedMembers.size());

					// 通知被邀请成功成员被邀请成功
					GroupEntityExtend ge = MyApplication.getInstance().getAppContainer().getGroupCache()
							.findGroup(groupId);
					// A successful invite has already raised the count by the number of selected
					// friends. The notice needs the cached group's name, so with the group missing
					// from the cache neither the count nor the notice changes anything.
					if (ge != null) {
						GroupNoticeSender.sendInviteJoinNotice(GroupMemberActivity.this, selectedMembers, groupId, ge.getG_name());
						// 更新对应（缓存）bitmap的基本信息timestamp
						MyApplication.getInstance().getAppContainer().getGroupCache()
								.touchImageTimestamp(ge);
					}
				}
			} else {
				// 操作失败后要执行的操作
				if(taskType == TRANSFER_GROUP_INGROUP) {
					// For a transfer, "2" gives the transfer-failed message and "3" names the
					// selected user in the not-in-group message; other codes keep the generic
					// failure text.
					if("2".equals(code)) {
						msg = getResString(R.string.group_transfer_failure);
					} else if("3".equals(code)) {
						GroupMemberEntity gme = getFirstSelectedMember();
						if(gme != null) {
							msg = getFormattedString(R.string.not_in_group_transfer_failure
									, GroupCache.pickNonBlank(gme.getNickname(), gme.getNickname_ingroup()));
						}
					}
				} else if(taskType == INVITE_GROUP_MEMBER){
					// For an invite, "2" shows the group-full tip.
					if("2".equals(code)) {
						msg = getResString(R.string.group_join_group_max_member_tips);
					}
				}
			}

			if (updateSucess)
				WidgetUtils.showToast(GroupMemberActivity.this, msg, WidgetUtils.ToastType.OK);
			else
				WidgetUtils.showToast(GroupMemberActivity.this, msg, WidgetUtils.ToastType.WARN);
			// 操作成功则关闭本页面
			if (updateSucess) {
				// Every successful operation ends by closing the page.
				finishActivity();
			}
		}
	}

	/**
	 * Counts the selected rows; the adapter's notifyDataSetChanged calls it so the button label
	 * follows every change.
	 */
	public int countSelected()
	{
		int result = 0;
		Iterator it = adapter.getListData().iterator();
		while(it.hasNext())
		{
			GroupMemberEntity member = (GroupMemberEntity) it.next();
			if(member.isSelected())
				result += 1;
		}

		return result;
	}

	private class MemberAdapter extends ArrayListAdapter
	{
		@Override
		protected ArrayList createListData()
		{
			// Returns the activity's members field, so the adapter starts on the same list the
			// activity holds; refreshToView later replaces it through setListData.
			return members;
		}

		public MemberAdapter(Activity context)
		{
			super(context, R.layout.groupchat_groupmember_list_item);
		}

		@Override
		public View getView(int position, View convertView,
							ViewGroup parent) {
			// needInflate marks a newly created row view; only then are click listeners created
			// and stored in view tags, and later bindings reuse them.
			boolean needInflate = convertView == null;

			GroupMemberEntity gfm = (GroupMemberEntity) this.listData.get(position);

			convertView = needInflate
					? layoutInflater.inflate(this.itemResId, null)
					: convertView;

			ViewGroup contentLayout = (ViewGroup)convertView.findViewById(R.id.groupchat_groupmember_list_item_contentLL);

				// 姓名
				TextView nameView = (TextView)convertView.findViewById(R.id.groupchat_groupmember_list_item_nameView);
				// id
				TextView idView = (TextView)convertView.findViewById(R.id.groupchat_groupmember_list_item_idView);
				// 复选框
				CheckBox selectBox = (CheckBox)convertView.findViewById(R.id.groupchat_groupmember_list_item_selectCb);
				// 头像
				ImageView iv = (ImageView)convertView.findViewById(R.id.groupchat_groupmember_list_item_imageView);
				// “群主”标识
				TextView ownerFlagView = (TextView)convertView.findViewById(R.id.groupchat_groupmember_list_item_ownerFlagView);
				// “我自己”标识
				TextView myselfFlagView = (TextView)convertView.findViewById(R.id.groupchat_groupmember_list_item_myselfFlagView);
				
					// The checkbox shows only on selectable pages and is hidden for the owner's
					// own row in mode 1; a non-editable row, such as a preselected friend, still
					// shows its checkbox but disabled.
					if(GroupMemberActivity.this.selectable && !isSelfLocked(gfm))
					{
						selectBox.setVisibility(View.VISIBLE);
					}
					else
					{
						selectBox.setVisibility(View.GONE);
					}
					selectBox.setEnabled(gfm.isEditable());

				// 根据查询的群信息更新“群主”标识的显示隐藏状态
				GroupEntity ge = MyApplication.getInstance().getAppContainer().getGroupCache()
						.findGroup(groupId);
				// The owner badge compares each row's uid with the cached group's owner uid, so it
				// follows a transfer once GroupCache is updated.
				if(ge != null && gfm.getUser_uid().equals(ge.getG_owner_user_uid())) {
					ownerFlagView.setVisibility(View.VISIBLE);
				} else {
					ownerFlagView.setVisibility(View.GONE);
				}

				// 根据选项的群成员信息更新“我自己”标识的显示隐藏状态
				myselfFlagView.setVisibility(isCurrentUser(gfm) ? View.VISIBLE : View.GONE);

				// ListView会重用item，因此监听器只在创建item时生成一次并存入Tag，
				// 之后每次绑定时再更新其关联的数据
				if(needInflate) {
					// On selectable pages a content click toggles selection; otherwise it opens
					// the user's chat. An avatar click always opens the chat.
					View.OnClickListener contentListener = GroupMemberActivity.this.selectable
							? new SelectClickListener() : new AvatarClickListener();
					contentLayout.setOnClickListener(contentListener);
					contentLayout.setTag(contentListener);

					AvatarClickListener avatarListener = new AvatarClickListener();
					iv.setOnClickListener(avatarListener);
					iv.setTag(avatarListener);
				}


				// The shown name comes from pickNonBlank over the profile nickname and the
				// in-group nickname.
				nameView.setText( GroupCache.pickNonBlank(gfm.getNickname(), gfm.getNickname_ingroup()));
				idView.setText("ID："+ gfm.getUser_uid());
				// The checkbox state is rewritten from the row object on every bind, so a recycled
				// view never carries another row's tick.
				selectBox.setChecked(gfm.isSelected());

				// 在item重绘前先取消图片加载任务，避免因item重用导致头像错乱
				Glide.with(context).clear(iv);

				// 先设置默认头像
				iv.setImageResource(R.drawable.default_avatar_yuan_50_3x);
				// An avatar loads only when a file name is present; otherwise the default image
				// set just before stays.
				if(!StringUtils.isEmpty(gfm.getUserAvatarFileName(), true)) {
					ImageLoader.loadImageFromContext(context
							, gfm.getUser_uid(), gfm.getUserAvatarFileName(), iv
							, 25, R.drawable.default_avatar_yuan_50_3x
							, false, false);
				}

					// 绑定好对应群成员的数据内容
					if(GroupMemberActivity.this.selectable)
						((SelectClickListener)contentLayout.getTag()).bind(gfm);
					else
						((AvatarClickListener)contentLayout.getTag()).bind(gfm);
					((AvatarClickListener)iv.getTag()).bind(gfm);

			return convertView;
		}

		/**
		 * 是否是自锁UI效果而不呈现复选框效果：就是群主管理群成员时，不允许选择自己哦
		 * @param item
		 * @return
		 */
		private boolean isSelfLocked(GroupMemberEntity item) {
			// For example, the owner managing members in mode 1 cannot select their own row, so
			// they cannot remove themselves.
			return (mode == 1 && isOwner && isCurrentUser(item));
		}

		/**
		 * 本方法用于判断要显示的选项是否与当前登录用户是同一人
		 * ，用在判断是（true）否（false）显示“我自己”标识
		 * 上。
		 *
		 * @param currentItem 当前要显示的选项（群成员）
		 * @return true表示选项中就包含了当前登录用户本人
		 *         ，否则不包含
		 */
		private boolean isCurrentUser(GroupMemberEntity currentItem) {
			// 获得当前登录的用户信息
			UserEntity currentUser = MyApplication.getInstance().getAppContainer().getLocalUserInfo();
			// 判断当前选项的ID是否是当前登录用户本人
			return (currentUser != null
					&& currentItem != null
					&& currentItem.getUser_uid().equals(currentUser.getUser_uid()));
		}

		private void clearSelection()
		{
			// Used by single select: every flag is cleared before the clicked row is set, so at
			// most one row stays selected.
			Iterator it = getListData().iterator();
			while(it.hasNext())
			{
				GroupMemberEntity member = (GroupMemberEntity) it.next();
				member.setSelected(false);
			}
		}

		/**
		 * 单击打开对应用户的监听器（用于头像，以及不可选择时的整个条目）。
		 */
		private class AvatarClickListener implements View.OnClickListener {
			private GroupMemberEntity item = null;

			@Override
			public void onClick( View v) {
				// Opens a chat with the bound user; a row without a uid does nothing.
				if(this.item != null && this.item.getUser_uid() != null) {
					AddFriendTask.openChat(GroupMemberActivity.this.getActivity(), this.item.getUser_uid(), null);
				}
			}

			public void bind(GroupMemberEntity item) {
				this.item = item;
			}
		}

		/**
		 * 取消选择或选择单击响应的监听器事件，使其在重用的list列表中调用不错乱。
		 */
		private class SelectClickListener implements View.OnClickListener {
			private GroupMemberEntity item = null;

			@Override
			public void onClick( View v) {
				// Non-editable rows and the owner's own row in mode 1 ignore clicks.
				if(this.item != null) {

					// 如果目标对象不能被编辑则直接退出
					if(!this.item.isEditable()) {
						return;
					}

					// 自锁UI效果：群主管理群成员时，不允许选择自己
					if(isSelfLocked(this.item))
						return;

					// Multi-select toggles the row. Single select always ends with this row
					// selected, so clicking it again does not deselect it.
					if(!singleSelect)
						this.item.setSelected(!this.item.isSelected());
					else {
						clearSelection();
						this.item.setSelected(true);
					}
					// The refresh redraws the checkboxes and, through the override below, updates
					// the button count.
					adapter.notifyDataSetChanged();
				}
			}

			public void bind(GroupMemberEntity item) {
				this.item = item;
			}
		}

		@Override
		public void notifyDataSetChanged()
		{
			super.notifyDataSetChanged();
			// Empty data shows the placeholder layout instead of the list, for example when no
			// friend is left to invite in mode 2.
			if(getListData().size() > 0)
			{
				addGroupLayout.setVisibility(View.GONE);
				listView.setVisibility(View.VISIBLE);
			}
			else
			{
				addGroupLayout.setVisibility(View.VISIBLE);
				listView.setVisibility(View.GONE);
			}

			updateButtonCount(countSelected());
		}
	}

	@Override
	protected DataFromServer queryData(String... params)
	{
		// Mode 0 needs no network: the result is built locally from the friend cache and always
		// reports success, possibly with an empty list.
		DataFromServer dfs = new DataFromServer();
		if (this.mode == 0)
		{
			dfs.setSuccess(true);

			ArrayList al = new ArrayList();
			// 先初始化集合里的成员内容（默认显示全部好友）
			ArrayListObservable<UserEntity> friends = MyApplication.getInstance().getAppContainer().getFriendCache()
					.getFriends(GroupMemberActivity.this, false);

			if (friends != null && friends.getDataList().size() > 0) {
				ArrayList<UserEntity> friendsList = friends.getDataList();
				for(UserEntity friend : friendsList) {
					GroupMemberEntity memberItem = this.buildMemberItem(friend);
					if(memberItem != null) {
						// 对比调用页面传进来的参数值preselectedUid，如果一致，则被选中且不可编辑
						if(preselectedUid != null
								&& preselectedUid.equals(memberItem.getUser_uid())) {
							// A friend matching the preselected uid starts selected and locked, so
							// it cannot be unticked and always goes into the new group.
							memberItem.setSelected(true);
							memberItem.setEditable(false);
						}

						al.add(memberItem);
					}
				}
			}
			dfs.setReturnValue(al);
		}
		else if (this.mode == 1
				|| this.mode == 2
				|| this.mode == 3) {
			// 拿群成员数据（用户基本信息）
			dfs = HttpRestHelper.queryGroupMembers(groupId);
		}
		// For modes 1 to 3 the return value is whatever the member query gives, which
		// refreshToView parses as a string; any other mode returns an empty DataFromServer.
		return dfs;
	}

	@Override
	protected void refreshToView(Object returnValue)
	{
		if (this.mode == 0)
		{
			// Mode 0 receives the list built in queryData directly.
			this.members = (ArrayList)returnValue;

		}
		else if (this.mode == 1)
		{
			// In mode 1, a null value keeps the previous members list.
			if(returnValue != null)
				// 解析服务端返回的群成员集合
				this.members = HttpRestHelper.parseGroupMembers((String)returnValue);
		}
		else if (this.mode == 2) {
			// 在邀请页要显示的成员集合数据（不在群里的好友）
			ArrayList al = new ArrayList();

			// Mode 2 shows friends who are not in the group. Each friend is compared with the
			// members in order; a match breaks out, and a friend is added only on reaching the
			// last member without a match. For example, with friends A and B and members [B, C], A
			// misses at i=0 and i=1 (the last index) and is added, while B matches at i=0 and is
			// skipped.
			if(returnValue != null) {
				// 解析当前群的群成员列表
				ArrayList members = HttpRestHelper.
						parseGroupMembers((String)returnValue);

				// 全部的好友
				ArrayListObservable<UserEntity> allFriends = MyApplication.getInstance()
						.getAppContainer().getFriendCache().getFriends(GroupMemberActivity.this, false);

				for(UserEntity friend: allFriends.getDataList()) {
					for(int i = 0; i < members.size(); i++) {
						GroupMemberEntity member = (GroupMemberEntity) members.get(i);

						// 好友已经在群里了，则继续下一循环（本好友不用加入list了）
						if(friend.getUser_uid().equals(member.getUser_uid())) {
							Log.i(TAG, "[i="+i+"]A正在匹配friend.getUser_uid()="+friend.getUser_uid()
									+"，member.getUser_uid()="+member.getUser_uid()
									+"， 匹配了吗？"+(friend.getUser_uid().equals(member.getUser_uid())));
							break;
						}
						// 已比对完全部群成员仍未匹配，则这个好友不在此群，把它加入到list中
						else {
							Log.i(TAG, "[i="+i+"]B正在匹配friend.getUser_uid()="+friend.getUser_uid()
									+"，member.getUser_uid()="+member.getUser_uid()
									+"， 匹配了吗？"+(friend.getUser_uid().equals(member.getUser_uid())));

							if(i == (members.size()-1)) {
								GroupMemberEntity memberItem = this.buildMemberItem(friend);
								if(memberItem != null)
									al.add(memberItem);
							}
						}
					}
				}
			}

			// 最终用于显示的集合对象
			this.members = al;
		}
		else if (this.mode == 3) {
			// 过滤自己
			UserEntity currentUser = MyApplication.getInstance().getAppContainer().getLocalUserInfo();
			// Mode 3 removes the local user, so the owner cannot pick themselves. With no local
			// user or an empty member list, members keeps its previous value.
			if(currentUser != null) {
				// 解析当前群的群成员列表
				ArrayList members = HttpRestHelper.parseGroupMembers((String)returnValue);
				if(members.size()>0) {
					int at = -1;
					for(int i = 0; i < members.size(); i++) {
						if (currentUser.getUser_uid().equals(((GroupMemberEntity) members.get(i)).getUser_uid())) {
							at = i;
							break;
						}
					}
					// Only the first matching row is removed, by the index found before removal.
					if(at != -1)
						members.remove(at);
					this.members = members;
				}
			}
		}
		// setListData installs whichever list was chosen; the refresh then toggles the placeholder
		// and resets the button count.
		this.adapter.setListData(this.members);
		adapter.notifyDataSetChanged();
	}

	/**
	 * 一定要在onResume中notify，避免删除条目后出现下标越界：
	 * ArrayIndexOutOfBoundsExceptionError:length=12;index=26
	 */
	@Override
	protected void onResume()
	{
		// On resume, the refresh resyncs the list view with the current data size and recomputes
		// the button count.
		super.onResume();

		// 为了下标改变后list不至于下标溢出错误（涉及到删除条目后，
		// 由于下标因删除条目而改变了，但list还保留着原来的条目个数，系统报下标溢出错误）
		adapter.notifyDataSetChanged();
	}
}
