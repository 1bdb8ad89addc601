/*
 * Shows the chat message store's alarm records in a RecyclerView, followed by one tips footer. The
 * rows are bound by the inner AlarmsListAdapter and redrawn when the activity-scoped
 * AlarmsViewModel publishes through its LiveData; onResume and setUserVisibleHint ask it to
 * refresh. A tap routes by alarm type to a friend-request list, a friend or temporary chat, a
 * group chat, a help page or a web page. A long press stores the row in selectedPosition and
 * selectedAlarm, then shows a float menu at the last touch-down point, which the host activity
 * forwards through onMotionEvent. Menu actions and the delete dialog all act on that stored row. A
 * friend-remark broadcast receiver lives from view creation to onDestroyView.
 */
package com.selsatec.chat.logic.alarm;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.text.SpannableString;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.selsatec.android.widget.ARecyclerViewAdapter;
import com.selsatec.android.widget.DataLoadableFragment;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.android.widget.alert.AlertDialogs;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.cache.ChatMessageStore;
import com.selsatec.chat.cache.ImageLoader;
import com.selsatec.chat.logic.alarm.impl.AlarmsViewModel;
import com.selsatec.chat.logic.contact.viewholder.foot.AlarmsTipsItemViewHolder;
import com.selsatec.chat.logic.contact.viewholder.foot.FooterItemViewHolder;
import com.selsatec.chat.utils.ActivityIntents;
import com.selsatec.chat.utils.BroadcastUtils;
import com.selsatec.chat.utils.PreferenceStore;
import com.selsatec.chat.utils.DialogToastUtils;
import com.evaserver.chat.http.logic.dto.GroupEntity;
import com.evaserver.chat.http.logic.dto.UserEntity;

import com.noober.floatmenu.FloatMenu;

import popup.FloatMenuHelper;

import menu.FloatMenuItem;

import alarm.AlarmRecord;
import com.evaserver.chat.http.logic.dto.TimeToolKit;

import util.StringUtils;

import emoji.EmojiSpanBuilder;

import search.ChatSearchHelper;

import app.chat.tasks.AddFriendTask;

import listitem.ItemBinder;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

/**
 * 消息列表Fragment。
 *
 */
public class AlarmsFragment extends DataLoadableFragment
{
	private static final String logTag = "AlarmsFragment";

	// 菜单项
	private final int menuItemDelete = 1;
	/**
	 * Action codes stored in each FloatMenuItem and matched in handleMenuItem. They are final with
	 * constant initializers, which lets them serve as case labels, and they must stay distinct.
	 */
	private final int menuItemTopChat = 2;
	private final int menuItemCancelTop = 3;
	private final int menuItemSetAsRead = 4;
	private final int menuItemSetAsUnread = 5;

	// 本Fragment用于显示列表的控件
	private RecyclerView recyclerView;

	/**
	 * Built in initRecyclerView during createContentView, so it is still null if
	 * setUserVisibleHint runs before the view exists.
	 */
	private AlarmsListAdapter listAdapter = null;

	private LinearLayoutManager layoutManager = null;

	// 无消息列表提示View
	private LinearLayout emptyView = null;

	// 上次按下时的触摸坐标
	private final Point touchPoint = new Point();

	private FloatMenuHelper floatMenuHelper = null;

	private AlarmsViewModel viewModel;

	/**
	 * Set only by onItemLongClick together with selectedAlarm, and read afterwards by the menu
	 * handlers to refresh the same row.
	 */
	private int selectedPosition = -1;

	/**
	 * The row the open menu or delete dialog acts on; it stays as set by the last long press.
	 */
	private AlarmRecord selectedAlarm = null;

	// 好友备注更新
	private BroadcastReceiver friendRemarkReceiver = null;

	@Override
	protected int getLayoutId() {
		return R.layout.main_alarms_fragment;
	}

	@Override
	public void initViewModel() {
		// Scoped to the host activity rather than this fragment, so every owner using the same
		// activity gets the same AlarmsViewModel instance.
		viewModel = new ViewModelProvider(getActivity()).get(AlarmsViewModel.class);
	}

	@Override
	protected View createContentView(LayoutInflater inflater, ViewGroup container) {
		View view = super.createContentView(inflater, container);

		emptyView = view.findViewById(R.id.main_alarms_list_noAlarmsLL);
		view.findViewById(R.id.main_alarms_searchView).setOnClickListener(
				v -> startActivity(ChatSearchHelper.getSearchIntent(getHostActivity(), null, null)));

		// The adapter must exist before the observers are attached, because every observer
		// callback calls listAdapter.notifyDataSetChanged.
		initRecyclerView(view);
		initExtras();
		initFloatMenu(view);

		// Registered once per created view and unregistered in onDestroyView, so the two calls
		// stay paired.
		registerFriendRemarkReceiver();
		// Bound to the view lifecycle owner, so callbacks stop once the view is destroyed and
		// listAdapter is never touched after that.
		initLiveDataObserver();

		return view;
	}

	private void initRecyclerView(View view) {
		recyclerView = view.findViewById(R.id.main_alarms_list_listView);
		recyclerView.setHasFixedSize(true);

		DividerItemDecoration divider = new CustomDividerItemDecoration(
				getHostContext(), DividerItemDecoration.VERTICAL);

		divider.setDrawable(ContextCompat.getDrawable(
				getHostContext(), R.drawable.main_alarms_listview_divider));
		recyclerView.addItemDecoration(divider);

		layoutManager = new LinearLayoutManager(getHostContext());
		recyclerView.setLayoutManager(layoutManager);
		// Both listeners only forward the adapter position to onItemClick or onItemLongClick.
		listAdapter = new AlarmsListAdapter(getHostActivity(), createItemClickListener(), createItemLongClickListener());
		recyclerView.setAdapter(listAdapter);

		// Must run after setAdapter, since addFooter registers the footer type on listAdapter.
		addAlarmsTipsFooter();
	}

	private void initLiveDataObserver(){
		Log.i(logTag, "@@@@3【AlarmsViewModel】AlarmsFragment中的_initLiveDataObserver，被调用了？？？？？？");
		viewModel.getAlarmsLiveData().observe(getViewLifecycleOwner(), data -> {
			onAlarmsChanged(data);
		});

		viewModel.getNetConnectionChangeLiveData().observe(getViewLifecycleOwner(), data -> {
			onNetConnectionChanged(data);
		});

		viewModel.getBbsAlarmLiveData().observe(getViewLifecycleOwner(), data -> {
			onBbsAlarmChanged(data);
		});
	}

	private void initFloatMenu(View view) {
		floatMenuHelper = new FloatMenuHelper(this, view);
	}

	private ARecyclerViewAdapter.OnItemClickListener createItemClickListener(){
		return index -> onItemClick(index);
	}

	private ARecyclerViewAdapter.OnItemLongClickListener createItemLongClickListener(){
		return index -> onItemLongClick(index);
	}

	/**
	 * The list argument is not read. A full redraw is done from the adapter's own data list, and
	 * the loading indicator is hidden. handleMenuItem posts null to reach this path after changing
	 * read state.
	 */
	private void onAlarmsChanged(List list){
		hideLoading();
		listAdapter.notifyDataSetChanged();
		Log.i(logTag, "@@@ XX位置AlarmsFragment中的viewModel4Alarms.getAlarmsLiveData()"
				+ "观察者被通知了，viewModel4Alarms.hash=" + viewModel.hashCode());
	}

	private static void onNetConnectionChanged(Object data) {
		Log.i(logTag, "@@@@3【AlarmsViewModel】AlarmsFragment中的getNetConnectionChangeLiveData.observe，被调用了？？？？？？");
	}

	/**
	 * A null value is posted without redrawing the rows.
	 */
	private void onBbsAlarmChanged(AlarmRecord data){
		if(data != null){
			listAdapter.notifyDataSetChanged();
		}
		Log.i(logTag, "@@@@3【AlarmsViewModel】AlarmsFragment中的getBbsAlarmLiveData.observe，被调用了？？？？？？");
	}

	/**
	 * 提示框确认后，更新该条消息记录并进入聊天。
	 *
	 */
	private void onAddFriendConfirmed(int index, String id, String name, DialogInterface dialog, int which) {
		// Updates the type-8 record for this id in the store, passing true, then opens the chat;
		// here the user is a friend, so startChat picks the friend chat screen.
		ChatMessageStore store = MyApplication.getInstance().getAppContainer().getChatMessageStore();
		store.updateAlarmRecord(getHostContext(), store.findAlarmIndex(8, id), true);
		startChat(getHostActivity(), id, name, null);
	}

	/**
	 * 列表item点击处理：按消息类型进入对应的界面。
	 *
	 * @param index 被点击的item索引
	 */
	private void onItemClick(int index) {
		Log.i(logTag, "【列表点击】当前点击的item索引号：" + index);

		// Positions at or beyond the data count belong to the footer. For example, with 3 records,
		// index 3 is the tips footer and is ignored.
		if(index > listAdapter.getDataCount() - 1) {
			return;
		}

		AlarmRecord item = (AlarmRecord) listAdapter.getItem(index);
		if(item == null) {
			return;
		}

		// Stays null in every branch that returns early; only branches that assign it reach
		// startActivity.
		Intent intent = null;
		if(item.getAlarmType() == 1) {
			intent = ActivityIntents.friendsReqListIntent(getHostActivity());
		} else if(item.getAlarmType() == 8) {
			String fromId = item.getDataId();
			String fromNickname = item.getTitle();

			// 已是好友时，先弹框提示再进入聊天
			if (MyApplication.getInstance().getAppContainer().getFriendCache().isFriend(fromId)) {
				new AlertDialogs.AlertDialogBuilder(getHostContext())
						.setTitle(getResString(R.string.general_prompt))
						.setMessage(getFormattedString(R.string.add_friend_message, fromNickname))
						.setPositiveButton(getResString(R.string.general_got_it),
								(dialog, which) -> onAddFriendConfirmed(index,
										fromId, fromNickname, dialog, which))
						.show();

				return;
			} else {
				startChat(getHostActivity(), fromId, fromNickname, null);
				return;
			}
		} else if(item.getAlarmType() == 4) {
			String fromId = item.getDataId();

			String fromNickname = item.getTitle();
			startChat(getHostActivity(), fromId, fromNickname, null);
			return;
		} else if(item.getAlarmType() == 2) {
			AddFriendTask.openChat(getHostActivity(), item.getDataId(), null);
			return;
		} else if(item.getAlarmType() == 9) {// 群消息
			String groupId = item.getDataId();
			String groupName = item.getTitle();

			Log.i(logTag, "从首页点击进入群聊：gid=" + groupId + ", gname=" + groupName);

			// The group screen needs both an id and a name, so a record lacking either does
			// nothing.
			if(groupId == null || groupName == null) {
				return;
			}
			
			intent = ActivityIntents.groupChattingIntent(getHostActivity(), groupId, groupName);
		} else if(item.getAlarmType() == 6) {
			intent = ActivityIntents.helpIntent(getHostActivity(), 0, true);
		} else if(item.getAlarmType() == 7) {// 在线问答
			// 中文语言时打开中文版网页
			if (DialogToastUtils.isChineseLanguage()) {
				String webUrl = "https://chatapp.example/clause/qna_cn.html";
				intent = ActivityIntents.commonWebIntent(getHostActivity(),
						webUrl, getResString(R.string.main_alarms_list_view_qna_title), true);
			} else {
				String webUrl = "https://chatapp.example/clause/qna.html";
				intent = ActivityIntents.commonWebIntent(getHostActivity(),
						webUrl, getResString(R.string.main_alarms_list_view_qna_title), true);
			}
		} else {
			// Any alarm type not handled above only shows a warning toast.
			WidgetUtils.showToast(getHostActivity(), "无效的会话类型！", WidgetUtils.ToastType.WARN);
			return;
		}

		startActivity(intent);
	}

	protected void registerFriendRemarkReceiver() {
		// 好友备注修改、清除备注通知监听
		friendRemarkReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String friendUid = intent.getStringExtra("friend_uid");
				String friendNicknameWithRemark = intent.getStringExtra("friend_nickname_with_remark");

				Log.i(logTag, "【好友备注更新】收到 (friendUid=" + friendUid +"，"
					+ "friendNicknameWithRemark=" + friendNicknameWithRemark
					+ ") 已修改完成的广播通知！");

				// 好友备注更新
				int index = MyApplication.getInstance().getAppContainer().getChatMessageStore().findAlarmIndex(4, friendUid);
				if(index != -1) {
					listAdapter.notifyItemChanged(index);
					Log.i(logTag, "【好友备注更新】当前列表item ui显示刷新成功！");
				}
			}

		};

		BroadcastUtils.registerFriendRemarkReceiver(getHostContext(), friendRemarkReceiver);
	}

	public static void startGroupChat(Context activity, String groupId, GroupEntity group, String firstProcessedFp) {
		// 尝试从内存里查询此群
		if(group == null) {
			// Falls back to the in-memory group cache; if the group is found nowhere, or it has no
			// name, the call does nothing.
			group = MyApplication.getInstance().getAppContainer()
					.getGroupCache().findGroup(groupId);
		}

		if(group != null) {
			String gname = group.getG_name();
			if(groupId != null && gname != null) {
				Intent intent = ActivityIntents
						.groupChattingIntent(activity, groupId, gname);
				// Uses the same highlight extra key as startChat, so both chat screens read the
				// fingerprint the same way.
				intent.putExtra("__highlight_msg_fp__", firstProcessedFp);
				activity.startActivity(intent);
			}
		}
	}

	public static void startChat(Context activity, String friendUid, String friendNickname, String firstProcessedFp) {
		// A null uid opens nothing. Otherwise a friend gets the friend chat screen and anyone else
		// gets the temporary chat screen, with the nickname passed only to the latter.
		if(friendUid != null) {
			Intent intent = null;

			// 判断是否已是好友关系
			if(MyApplication.getInstance().getAppContainer()
					.getFriendCache().isFriend(friendUid)) {
				// 是好友，显示好友聊天界面
				intent = ActivityIntents.friendChattingIntent(activity, friendUid);
			} else {
				// 不是好友则走临时聊天流程
				intent = ActivityIntents.tempChattingIntent(activity, friendUid, friendNickname);
			}

			// 需要高亮显示的消息指纹
			intent.putExtra("__highlight_msg_fp__", firstProcessedFp);

			activity.startActivity(intent);
		}
	}

	protected void buildMenuItems(ArrayList<FloatMenuItem> menuItems, AlarmRecord alarm) {
		// Types 9, 4 and 8 get a pin toggle and a read toggle, and every type gets Delete last.
		// For example, a pinned type-4 record with flag number "3" yields cancel top, set as read,
		// delete. A non-numeric flag parses to 0 and offers set as unread.
		if(menuItems == null) {
			return;
		}

		if(alarm.getAlarmType() == 9
				|| alarm.getAlarmType() == 4
				|| alarm.getAlarmType() == 8) {
			if(alarm.isAlwaysTop()) {
				menuItems.add(new FloatMenuItem().setTitle(
						getResString(R.string.cancel_top)).setTitleColor(Color.WHITE).setAction(menuItemCancelTop));
			} else {
				menuItems.add(new FloatMenuItem().setTitle(
						getResString(R.string.top_chat)).setTitleColor(Color.WHITE).setAction(menuItemTopChat));
			}

			int flagNum = StringUtils.parseInt(alarm.getFlagNum(), 0);
			if(flagNum > 0) {
				menuItems.add(new FloatMenuItem().setTitle(
						getResString(R.string.set_as_read)).setTitleColor(Color.WHITE).setAction(menuItemSetAsRead));
			} else {
				menuItems.add(new FloatMenuItem().setTitle(
						getResString(R.string.set_as_unread)).setTitleColor(Color.WHITE).setAction(menuItemSetAsUnread));
			}
		}

		// 删除菜单项对所有item都有效
		menuItems.add(new FloatMenuItem().setTitle(getResString(R.string.general_delete))
				.setTitleColor(Color.WHITE).setAction(menuItemDelete));
	}

	/**
	 * Registers an extra item type after the data rows; footers are shown in registration order.
	 */
	protected void addFooter(Class footerClass, int layoutId, ItemBinder binder) {
		listAdapter.addItemType(footerClass, layoutId, binder);
	}

	public class AlarmsListAdapter extends ARecyclerViewAdapter<AlarmRecord> {
		/**
		 * Only types 4, 8 and 9 with a non-empty id can be muted, and a row is muted when the tone
		 * preference for that id is off; every other type reads as not muted.
		 */
		private boolean isMuted(int mType, String userUid){
			boolean alarmsMuted = false;
			if(!StringUtils.isEmpty(userUid) &&
					(mType == 4
							|| mType == 8
							|| mType == 9)){
				alarmsMuted = !PreferenceStore.isGroupMessageToneEnabled(getHostContext(), userUid);
			}
			return alarmsMuted;
		}

		@Override
		protected List createDataList() {
			// The adapter's rows come straight from the chat message store's alarm list.
			return MyApplication.getInstance().getAppContainer().getChatMessageStore().getAlarmList();
		}
		
		/**
		 * 根据是否有数据切换空列表提示与列表的显示
		 */
		@Override
		protected void onDataChanged() {
			// Exactly one of the empty hint and the list is visible. The footer does not count, so
			// a store with no records shows the hint.
			boolean hasData = getDataList().size() > 0;
			emptyView.setVisibility(hasData ? View.GONE : View.VISIBLE);
			recyclerView.setVisibility(hasData ? View.VISIBLE : View.GONE);
		}

		public AlarmsListAdapter(Activity context,
								 OnItemClickListener clickListener, OnItemLongClickListener longClickListener) {
			super(context, R.layout.main_alarms_fragment_list_item, clickListener, longClickListener);
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			super.onBindViewHolder(holder, position);

			if(holder instanceof AlarmsItemViewHolder) {
				AlarmsItemViewHolder itemHolder = (AlarmsItemViewHolder) holder;

				// Only data-row holders reach here, so position indexes dataList directly.
				AlarmRecord am = (AlarmRecord)dataList.get(position);
				boolean alarmsMuted = isMuted(am.getAlarmType(), am.getDataId());
				// The badge is hidden for a blank flag or a value of 0 or less. For example, "0"
				// and "abc" hide it, and "5" shows it.
				boolean hideFlagNum = StringUtils.isEmpty(am.getFlagNum(), true)
						|| StringUtils.parseInt(am.getFlagNum(), 0) <= 0;

				itemHolder.titleView.setText(am.getTitle());// 消息提示会话标题
				itemHolder.dateView.setText(TimeToolKit.getTimeStringAutoShort2(TimeToolKit.getDateTime(am.getDate()), false, false));// 消息时间

				String viewMsgContent = am.getAlarmContent();
				if(!StringUtils.isEmpty(viewMsgContent, true)) {
					// Emoji are drawn at 1.2 times the text size; a 40 px text size gives 48 px
					// emoji.
					int scanSize = (int)(itemHolder.msgView.getTextSize() * 1.2);

					SpannableString viewContentSpanString =
							EmojiSpanBuilder.getEmojiSpannable(context, viewMsgContent, scanSize, scanSize, 0);
					itemHolder.msgView.setText(viewContentSpanString);
				} else {
					// Blank content is shown as it is, and null becomes an empty string.
					itemHolder.msgView.setText((viewMsgContent == null) ? "" : viewMsgContent);
				}
				System.out.println("-----viewMsgContent=" + viewMsgContent);

				// A muted row swaps the number badge for a dot. The number text is still set, so
				// unmuting on a later bind shows the right count.
				if(hideFlagNum) {
					itemHolder.flagNumView.setVisibility(View.GONE);
					itemHolder.flagDotView.setVisibility(View.GONE);
				} else {
					// 消息标识
					if(alarmsMuted){
						itemHolder.flagNumView.setVisibility(View.GONE);
						itemHolder.flagDotView.setVisibility(View.VISIBLE);
					}else{
						itemHolder.flagNumView.setVisibility(View.VISIBLE);
						itemHolder.flagDotView.setVisibility(View.GONE);
					}

					itemHolder.flagNumView.setText(am.getFlagNum());
				}

				int visibility;
				String msgPrefixText;
				int msgPrefixColor;
				// An @-mention takes priority over the muted-count prefix. For example, a muted
				// row with flag "5" and no mention shows "[5" plus the message suffix and "]" in
				// dark gray.
				if (am.isAtMe()){
					msgPrefixText = getFormattedString(R.string.somebody_at_me);
					msgPrefixColor = R.color.red_for_at;
					visibility = View.VISIBLE;
				}else if(!hideFlagNum && alarmsMuted) {
					msgPrefixText = "[" + am.getFlagNum() + getFormattedString(R.string.a_message) + "]";
					msgPrefixColor = R.color.gray_dark_for_text;
					visibility = View.VISIBLE;
				}else {
					visibility = View.GONE;
					msgPrefixText = "";
					msgPrefixColor = R.color.gray_dark_for_text;
				}

				itemHolder.msgPrefixView.setVisibility(visibility);
				itemHolder.msgPrefixView.setText(msgPrefixText);
				itemHolder.msgPrefixView.setTextColor(AlarmsFragment.this.getResources().getColor(msgPrefixColor));

				// 是否置顶
				itemHolder.topIconView.setVisibility(am.isAlwaysTop() ? View.VISIBLE : View.GONE);
				// Reset on every bind because holders are recycled; only non-system type-8 rows
				// turn it back on.
				itemHolder.titleLeftFlagView.setVisibility(View.GONE);

				// 显示静音状态
				itemHolder.silentIconView.setVisibility(alarmsMuted ? View.VISIBLE : View.GONE);

				// Cancels any image load still pending for this recycled holder, so an earlier
				// row's avatar cannot land on this row.
				Glide.with(context).clear(itemHolder.iconView);

				// 图标为消息事件类型图标
				if(am.getAlarmType() == 2) {
					itemHolder.iconView.setImageResource(R.drawable.main_alarms_sns_addfriendreject2r_message_icon);
				} else {
					if(am.getAlarmType() == 4) {
						String fromUserUid = am.getDataId();
						itemHolder.iconView.setImageResource(R.drawable.main_alarms_chat_message_icon);

						// Without an id the row keeps the default chat icon, and the friend lookup
						// and avatar load are skipped.
						if(fromUserUid == null) {
							return;
						}

						UserEntity friend = MyApplication.getInstance().getAppContainer().getFriendCache().getUserByUid(fromUserUid);
						String avatarFileName = null;
						if (friend != null) {
							avatarFileName = friend.getUserAvatarFileName();

							// Replaces the record title set above whenever the friend is in the
							// cache.
							itemHolder.titleView.setText( // 好友备注优先显示
									friend.getNickNameWithRemark());
						}
						boolean isEmpty = StringUtils.isEmpty(avatarFileName, true);

						ImageLoader.loadImageFromContext(getContext(), fromUserUid,
								avatarFileName, itemHolder.iconView,
								25, R.drawable.main_alarms_chat_message_icon, isEmpty, false);
					} else if(am.getAlarmType() == 8){
						String fromUserUid = am.getDataId();
						// Every type-8 sender that is not a system user gets the guest tag next to
						// the title.
						if(!DialogToastUtils.isSystemUser(fromUserUid)){
							itemHolder.titleLeftFlagView.setVisibility(View.VISIBLE);
							itemHolder.titleLeftFlagView
								.setText(getResString(R.string.main_alarms_list_view_item_title_flag_guest));
							itemHolder.titleLeftFlagView
								.setBackgroundResource(R.drawable.main_alarms_item_flag_guest_bg_ico);
						}

						itemHolder.iconView.setImageResource(R.drawable.main_alarms_tenpchat_message_icon);

						if(fromUserUid == null) {
							return;
						}

						String avatarFileName = am.getAvatarFileName();

						ImageLoader.loadImageFromContext(getContext(), fromUserUid,
								avatarFileName, itemHolder.iconView, 25,
								R.drawable.main_alarms_tenpchat_message_icon, true, false);
					} else if(am.getAlarmType() == 9) {
						String groupId = am.getDataId();

						ImageLoader.loadGroupAvatar(Glide.with(getContext()),
								groupId, itemHolder.iconView, 25, true, -1);

						if(groupId != null) {
							ImageLoader.loadGroupAvatar(Glide.with(getContext()),
								groupId, itemHolder.iconView, 25, false, -1);
						}
					} else if(am.getAlarmType() == 1) {
						itemHolder.iconView.setImageResource(R.drawable.main_alarms_sns_addfriendrequest_message_icon);
					} else {
						if(am.getAlarmType() == 6
								|| am.getAlarmType() == 7) {
							itemHolder.iconView.setImageResource(R.drawable.main_alarms_sns_undefine_icon);
						} else {
							itemHolder.iconView.setImageResource(R.drawable.main_alarms_system_message_icon);
						}
					}
				}
			} else if(holder instanceof FooterItemViewHolder) {
				Log.i(logTag, "onBindViewHolder: position=" + position);
				Log.i(logTag, "onBindViewHolder: listData.size() + footerCount()="
						+ (dataList.size() + getItemTypeCount()));

				// Footer holders map to itemTypes by their offset past the data rows. For example,
				// with 5 records, position 5 binds itemTypes[0].
				ItemType type = (ItemType) itemTypes.get(position - getDataCount());

				((FooterItemViewHolder) holder).onBind(type.binder);
			}
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			RecyclerView.ViewHolder holder;
			// viewType 100 is a data row. Any other value is read as 250 plus an index into
			// itemTypes, so 250 selects the first registered footer.
			if(viewType == 100) {
				holder = new AlarmsItemViewHolder(inflater.inflate(layoutRes, parent, false));
			} else {
				final int footerPosition = viewType - 250;
				ItemType type = (ItemType) itemTypes.get(footerPosition);
				View view = inflater.inflate(type.viewType, parent, false);

				try {
					// Each footer class needs a public (Fragment, View) constructor. Any
					// reflection failure is logged and rethrown, so the list fails to inflate
					// instead of showing a blank row.
					Constructor constructor = type.itemClass.getConstructor(Fragment.class, View.class);
					holder = (FooterItemViewHolder) constructor.newInstance(AlarmsFragment.this, view);
				} catch(Exception e) {
					e.printStackTrace();
					Log.e(logTag, e.getMessage(), e);

					throw new RuntimeException("创建 footer viewHolder 失败了", e);
				}
			}

			return holder;
		}
	}

	@Override
	public void onDestroyView() {
		// Undoes the registration made in createContentView, before the base class tears the view
		// down.
		BroadcastUtils.unregisterFriendRemarkReceiver(getHostContext(), friendRemarkReceiver);

		Log.i(logTag, "Alarms-AlarmsGragment中： onDestroyView()被调用了！！！！！");

		super.onDestroyView();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Refreshes on every resume, so changes made on other screens show up when the user
		// returns.
		viewModel.refreshAlarms();
		
		Log.i(logTag, "Alarms-AlarmsGragment中： onResume()被调用了！！！！！");
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		
		// Skipped before the view has been created, because the adapter and observers do not exist
		// yet.
		if(listAdapter != null) {
			// 切换到本Fragment视图显示时立即刷新数据
			if(isVisibleToUser) {
				Log.i(logTag, "@@@@ AA-setUserVisibleHint已被调用，马上开始 loadAlarmsData... "
						+ System.currentTimeMillis());
				viewModel.refreshAlarms();
			}
		}
	}
	
	protected void initExtras() {
		// 供子类重写
	}

	private boolean onItemLongClick(int position) {
		// Only data rows open the menu. Footer positions are ignored, but the long press is still
		// reported as handled.
		if(listAdapter.isValidPosition(position)) {
			if(position <= listAdapter.getDataCount() - 1) {
				selectedPosition = position;
				AlarmRecord item = (AlarmRecord)listAdapter.getDataList().get(selectedPosition);
				selectedAlarm = item;

				ArrayList<FloatMenuItem> data = new ArrayList<>();
				buildMenuItems(data, item);

				FloatMenu floatMenu = new FloatMenu(getHostActivity(), 110);
				floatMenu.setItems(data);
				floatMenu.setOnItemClickListener(
						(v, position1) -> onMenuItemClick(data, v, position1));

				// Placed at the last ACTION_DOWN screen coordinates, recorded by
				// onMotionEvent, which the host activity forwards.
				floatMenu.show(touchPoint);
			}
		}

		return true;
	}

	private void onMenuItemClick(ArrayList<FloatMenuItem> data, View v,
								 int position) {
		// position indexes the same list passed to setItems, so each menu entry maps back to the
		// FloatMenuItem built for it.
		FloatMenuItem item = data.get(position);
		if(item != null) {
			handleMenuItem(item);
		}
	}

	protected void handleMenuItem(FloatMenuItem item) {
		AlarmRecord alarm = selectedAlarm;
		switch(item.getAction()) {
			// System-defined types cannot be deleted. For the rest, the store is changed only
			// after the user confirms the dialog.
			case menuItemDelete : {
				// 系统消息确保其不能被删除
				if (alarm != null
					&& ChatMessageStore.isSystemDefined(alarm.getAlarmType())){
					WidgetUtils.showToast(getHostContext(),
						getResString(R.string.main_alarms_list_view_cant_delete_systemdefine), WidgetUtils.ToastType.INFO);
					return ;
				}

				new AlertDialogs.AlertDialogBuilder(getHostContext())
						.setTitle(getResString(R.string.general_are_u_sure))
						.setMessage(getResString(R.string.main_alarms_list_view_delete_item_hint))
						.setPositiveButton(getResString(R.string.general_ok),
								(dialog, which) -> onDeleteConfirmed(dialog, which))
						.setNegativeButton(getResString(R.string.general_cancel), null)
						.show();
				break;
			}

			case menuItemTopChat: {
				// Only the pressed row is rebound, to show or hide the pin icon; its place in the
				// list is not changed here.
				ChatMessageStore.setChatTop(getHostContext(), true, alarm.getAlarmType(), alarm.getDataId(), alarm.getTitle());
				listAdapter.notifyItemChanged(selectedPosition);
				break;
			}

			case menuItemCancelTop: {
				ChatMessageStore.setChatTop(getHostContext(), false, alarm.getAlarmType(), alarm.getDataId(), alarm.getTitle());
				listAdapter.notifyItemChanged(selectedPosition);
				break;
			}

			case menuItemSetAsRead: {
				MyApplication.getInstance().getAppContainer().getChatMessageStore().setAlarmRead(getHostContext(), alarm, true);
				// Posting null runs onAlarmsChanged later on the main thread, which redraws every
				// row with the new badge state.
				viewModel.getAlarmsLiveData().postValue(null);
				break;
			}

			case menuItemSetAsUnread: {
				MyApplication.getInstance().getAppContainer().getChatMessageStore().setAlarmRead(getHostContext(), alarm, false);
				viewModel.getAlarmsLiveData().postValue(null);
				break;
			}
		}
	}

	/** 删除确认后处理当前选中的条目 */
	private void onDeleteConfirmed(DialogInterface dialog, int which) {
		ChatMessageStore store = MyApplication.getInstance().getAppContainer().getChatMessageStore();
		// Reads selectedAlarm when the dialog is confirmed, finds its store index by type and id,
		// and passes true, the same store call onAddFriendConfirmed makes.
		store.updateAlarmRecord(getHostContext(), store.findAlarmIndex(selectedAlarm.getAlarmType(), selectedAlarm.getDataId()), true);
	}

	public void addAlarmsTipsFooter() {
		// The footer gets a fresh ItemBinder, which onBindViewHolder hands to the footer holder.
		addFooter(AlarmsTipsItemViewHolder.class, R.layout.contact_alarms_footer, new ItemBinder());
	}

	/**
	 * 记录按下时的触摸坐标，用于弹出长按菜单的位置。
	 */
	@Override
	public boolean onMotionEvent(MotionEvent event){
		// Only touch-down points are kept, in raw screen coordinates, because the long-press menu
		// is placed by screen position.
		if (event.getAction() == MotionEvent.ACTION_DOWN){
			touchPoint.x =(int) event.getRawX();
			touchPoint.y =(int) event.getRawY();
		}
		return super.onMotionEvent(event);
	}
	
	private class AlarmsItemViewHolder extends RecyclerView.ViewHolder {
		/**
		 * Views are looked up once per holder in the constructor and reused on every bind.
		 */
		TextView titleView = null;
		TextView msgPrefixView = null;
		TextView msgView = null;
		TextView dateView = null;
		TextView flagNumView = null;
		TextView flagDotView = null;
		ImageView iconView = null;
		ImageView silentIconView = null;
		ImageView topIconView = null;
		TextView titleLeftFlagView = null;

		public AlarmsItemViewHolder(View convertView) {
			super(convertView);
			titleView = convertView.findViewById(R.id.main_alarms_list_item_titleView);
			msgPrefixView = convertView.findViewById(R.id.main_alarms_list_item_msgPrefixView);
			msgView = convertView.findViewById(R.id.main_alarms_list_item_msgView);
			dateView = convertView.findViewById(R.id.main_alarms_list_item_dateView);
			flagNumView = convertView.findViewById(R.id.main_alarms_list_item_flagNumView);
			flagDotView = convertView.findViewById(R.id.main_alarms_list_item_flagDotView);
			iconView = convertView.findViewById(R.id.main_alarms_list_item_iconView);
			silentIconView = convertView.findViewById(R.id.main_alarms_list_item_silentIconView);
			topIconView = convertView.findViewById(R.id.main_alarms_list_item_alwayTopIconView);

			titleLeftFlagView = convertView.findViewById(R.id.main_alarms_list_item_titleLeftFlagView);
		}
	}


}
