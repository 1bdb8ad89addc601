/*
 * Shows the profile of one user passed in through the launching intent, and the screen changes
 * with whether that user is in the local friend cache. The base activity calls onPreInit to read
 * the entity, onInitData to find views and set the buttons, then onPostInit to attach listeners.
 * refreshToView fills the views straight from that entity and starts a count query, while
 * PreviewPhotosAsyncTask fetches up to four photo thumbnails in the background. Friends get the
 * more-menu with delete, remark editing and chat; others get add-friend and temporary chat.
 * isFriend is asked again each time, so these branches follow the cache as it is at that moment.
 */
package com.selsatec.chat.logic.sns_friend;

import com.selsatec.chat.MyApplication;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import app.util.ArrayUtils;

import com.selsatec.android.widget.BasePopupWindow;
import com.selsatec.android.widget.DataLoadableActivity;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.android.widget.WidgetUtils.ToastType;
import com.selsatec.android.widget.alert.AlertDialogs;
import com.selsatec.chat.R;
import com.selsatec.chat.cache.FriendCache;
import com.selsatec.chat.cache.ImageLoader;
import com.selsatec.chat.dto.UserEntityExtend;
import com.selsatec.chat.logic.profile.ProfileHelper;
import com.selsatec.chat.logic.profile.photo.PhotoPathHelper;
import com.selsatec.chat.network.http.HttpRestHelper;
import com.selsatec.chat.utils.ActivityIntents;
import com.selsatec.chat.utils.DialogToastUtils;
import com.evaserver.chat.http.logic.dto.TimeToolKit;
import com.evaserver.chat.http.logic.dto.UserEntity;
import com.evaserver.framework.dto.DataFromServer;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import app.chat.tasks.DeleteFriendTask;
import avatar.AvatarEditor;
import tempchat.FriendRequestSender;
import util.StringUtils;

import java.lang.reflect.Type;
import java.text.MessageFormat;
import java.util.Vector;

/**
 * 用户的好友信息界面.
 */
public class FriendInfoActivity extends DataLoadableActivity {
	private static String TAG = "FriendInfoActivity";

	// ***************界面组件定义
	private Button moreBtn = null;
	/**
	 * Rebuilt on each showPopupMenu call and dismissed in onPopupItemClick before the chosen item
	 * is handled.
	 */
	private FriendMorePopup popupMenu = null;
	private ViewGroup photosLayout = null;
	private ViewGroup profileVoicesLayout = null;
	private TextView photosCountView = null;
	private TextView pvoicesCountView = null;
	private TextView nickNameView = null;
	private TextView originalNickNameView = null;
	private TextView uidView = null;
	private TextView registerTimeView = null;
	private TextView statusView = null;
	private TextView latestLoginTimeView = null;
	private TextView guestFlagView = null;
	private TextView whatsUpView = null;
	private TextView otherCaptionView = null;
	private ImageView avatarView = null;
	private Button videoChatBtn = null;
	private Button tempChatBtn = null;
	private ViewGroup remarkLayout = null;
	private ViewGroup mobileNumLayout = null;
	private ViewGroup moreDescLayout = null;
	private View mobileNumSeparator = null;
	private View moreDescSeparator = null;
	private Button setRemarkBtn = null;
	private Button mobileNumBtn = null;
	private Button moreDescBtn = null;
	private TextView mobileNumView = null;
	private TextView moreDescView = null;
	// ******************** end

	private static final int REQUEST_CODE_EDIT_REMARK = 1;

	/**
	 * 拟查看信息的用户实体.
	 */
	private UserEntityExtend userEntity = null;

	/**
	 * Runs before onInitData, so every later step can use userEntity; the first launch argument is
	 * assumed to be a UserEntityExtend.
	 */
	@Override
	protected void onPreInit() {
		this.userEntity = (UserEntityExtend) ActivityIntents.readFriendInfoArgs(getIntent()).get(0);
	}

	/**
	 * moreBtn exists only if isFriend was true in onInitData, so its listener is guarded by the
	 * same check.
	 */
	@Override
	protected void onPostInit() {
		// 仅当自己的好友下才有“更多”按钮
		if(isFriend()) {
			moreBtn.setOnClickListener(view -> onMoreBtnClick(view));
		}

		videoChatBtn.setOnClickListener(view -> onVideoChatClick(view));
		tempChatBtn.setOnClickListener(view -> onTempChatClick(view));
		findViewById(R.id.sns_friend_info_form_friendAdavarImageView).setOnClickListener(view -> onAvatarClick(view));
		photosLayout.setOnClickListener(view -> onPhotosClick(view));
		profileVoicesLayout.setOnClickListener(view -> onProfileVoicesClick(view));
		// 仅当是好友时才允许改备注
		if(isFriend()) {
			// One listener serves the remark, mobile number and description buttons, because all
			// three open the same remark editor.
			View.OnClickListener remarkClickListener = view -> onSetRemarkClick(view);
			setRemarkBtn.setOnClickListener(remarkClickListener);
			mobileNumBtn.setOnClickListener(remarkClickListener);
			moreDescBtn.setOnClickListener(remarkClickListener);
		}
	}

	/**
	 * titleBarId is set before setContentView; the base class is expected to use it to find the
	 * title bar that getTitleBar returns further down.
	 */
	@Override
	protected void onInitData(Bundle savedInstanceState) {
		this.titleBarId = R.id.sns_friend_info_form_titleBar;
		setContentView(R.layout.sns_friend_info);

		nickNameView = (TextView)findViewById(R.id.sns_friend_info_form_nickNameView);
		originalNickNameView = findViewById(R.id.sns_friend_list_form_item_originalNickNameView);
		uidView = (TextView)findViewById(R.id.sns_friend_info_form_uidView);
		registerTimeView = (TextView)findViewById(R.id.sns_friend_info_form_registerTimeView);
		latestLoginTimeView = (TextView)findViewById(R.id.sns_friend_info_form_latestLoginTimeView);
		guestFlagView = (TextView)findViewById(R.id.sns_friend_info_form_guestFlagView);
		videoChatBtn = (Button)findViewById(R.id.sns_friend_info_form_addFriendBtn);
		tempChatBtn = (Button)findViewById(R.id.sns_friend_info_form_temporay_chat_ex_btn);
		avatarView = (ImageView)findViewById(R.id.sns_friend_info_form_friendAdavarImageView);
		statusView = (TextView)findViewById(R.id.sns_friend_list_form_item_status);
		whatsUpView = (TextView)findViewById(R.id.sns_friend_list_form_item_whatsupView);
		otherCaptionView = (TextView)findViewById(R.id.sns_friend_list_form_item_othercaptionView);
		photosLayout = (ViewGroup)findViewById(R.id.sns_friend_list_form_item_photos_LL);
		profileVoicesLayout = (ViewGroup)findViewById(R.id.sns_friend_list_form_item_profilevoices_LL);
		photosCountView = (TextView)findViewById(R.id.sns_friend_list_form_item_photos_count);
		pvoicesCountView = (TextView)findViewById(R.id.sns_friend_list_form_item_pvoices_count);
		remarkLayout = (ViewGroup)findViewById(R.id.sns_friend_list_form_layout_remark);
		mobileNumLayout = (ViewGroup)findViewById(R.id.sns_friend_list_form_item_mobileNumLayout);
		moreDescLayout = (ViewGroup)findViewById(R.id.sns_friend_list_form_item_moreDescLayout);
		mobileNumSeparator = findViewById(R.id.sns_friend_list_form_item_mobileNumHSeperator);
		moreDescSeparator = findViewById(R.id.sns_friend_list_form_item_moreDescHSeperator);
		setRemarkBtn = (Button)findViewById(R.id.sns_friend_list_form_item_setRemarkBtn);
		mobileNumBtn = (Button)findViewById(R.id.sns_friend_list_form_item_mobileNumBtn);
		moreDescBtn = (Button)findViewById(R.id.sns_friend_list_form_item_moreDescBtn);

		mobileNumView = findViewById(R.id.sns_friend_list_form_item_mobileNum_text);
		moreDescView = findViewById(R.id.sns_friend_list_form_item_update_moreDesc_text);

		// 如果是好友
		if(isFriend()) {
			// For a friend this button reads as video chat; for anyone else it is relabelled as
			// add-friend, and onVideoChatClick follows the same split.
			videoChatBtn.setText(this.getResString(R.string.sns_friend_info_form_info_friend_video_chat));
			videoChatBtn.setTextColor(getResources().getColor(R.color.common_list_light_blue_for_text));
			WidgetUtils.setDrawableLeft(this, R.drawable.sns_friend_info_form_video_ico, videoChatBtn);

			tempChatBtn.setText(this.getResString(R.string.sns_friend_info_form_info_friend_chat));

			guestFlagView.setVisibility(View.GONE);
			remarkLayout.setVisibility(View.VISIBLE);
			// 仅当是好友时才添加更多按钮
			moreBtn = getTitleBar().addImageButton(R.drawable.common_title_btn_more);
		}
		// 不是好友
		else {
			videoChatBtn.setText(this.getResString(R.string.sns_friend_info_form_info_add_friend));
			WidgetUtils.setDrawableLeft(this, R.drawable.sns_friend_info_form_add_ico, videoChatBtn);

			tempChatBtn.setText(this.getResString(R.string.sns_friend_info_form_info_temporay_chat_ex));

			remarkLayout.setVisibility(View.GONE);

			// System accounts get a fixed admin label; other non-friends get the guest label.
			String guestFlagText = DialogToastUtils.isSystemUser(userEntity.getUser_uid())?"管理员":this.getResString(R.string.sns_friend_info_form_info_guest_flag);
			guestFlagView.setText(guestFlagText);
		}

		setTitle(R.string.sns_friend_info_form_title);

		// Loading on create is turned off and refreshToView is called directly with the intent's
		// entity, which is why queryData has nothing to fetch and returns null.
		setLoadDataOnCreate(false);
		this.refreshToView(this.userEntity);

		// Started once per onInitData; it works on its own, apart from the count query that
		// refreshToView starts.
		new PreviewPhotosAsyncTask(this).execute();
	}

	/**
	 * Not used for this screen's data, since the profile comes from the intent and not from a
	 * load.
	 */
	@Override
	protected DataFromServer queryData(String... params) {
		return null;
	}

	/**
	 * Turns a server timestamp into the device's default time zone, showing year, month, day, hour
	 * and minute.
	 */
	private static String formatLoginTime(String time) {
		return TimeToolKit.convertTimstampToDefaultTimeZone(time, "yyyy-MM-dd HH:mm");
	}

	@Override
	protected void refreshToView(Object returnValue)
	{
		// The instanceof test also rejects null; if it fails, only a warning is logged and the
		// code still goes on to the null check and the count query below.
		if(returnValue != null && (returnValue instanceof UserEntity))
		{
			UserEntity user = ((UserEntity)returnValue) ;

			nickNameView.setText(user.getNickNameWithRemark());
			originalNickNameView.setText(String.join("："
					, getResString(R.string.nicknames)
					, user.getNickname()));
			uidView.setText(user.getUser_uid());
			registerTimeView.setText(user.getRegister_time());
			// An empty last-login value shows the never-logged-in text and is not passed to the
			// formatter.
			latestLoginTimeView.setText(StringUtils.isEmpty(user.getLatest_login_time())?getResString(R.string.never_logged_in):formatLoginTime(user.getLatest_login_time()));
			this.statusView.setText(user.isOnline() ? this.getResString(R.string.sns_friend_list_form_item_status_online): this.getResString(R.string.sns_friend_list_form_item_status_offline));
			this.statusView.setTextColor(user.isOnline()?getResources().getColor(R.color.sns_friend_list_form_item_status_txt_color_online):getResources().getColor(R.color.sns_friend_list_form_item_status_txt_color_offline));
			// If the status text fails the isEmpty(..., true) check, the view keeps whatever the
			// layout already shows.
			if(!StringUtils.isEmpty(user.getWhatsUp(), true))
				whatsUpView.setText(user.getWhatsUp());
			this.otherCaptionView.setText(!StringUtils.isEmpty(user.getUserDesc(), true)?user.getUserDesc():"-");

			// ** 设置性别
			int genderDrawableId = user.isMan()?R.drawable.sns_friend_list_form_item_male_img:R.drawable.sns_friend_list_form_item_female_img;
			Drawable statusIcon = getResources().getDrawable(genderDrawableId);
			// setCompoundDrawables draws with the bounds it is given, so they are set here to the
			// drawable's minimum size; without them the icon would not show at the right size.
			statusIcon.setBounds(0, 0, statusIcon.getMinimumWidth(), statusIcon.getMinimumHeight());
			this.statusView.setCompoundDrawables(null, null , statusIcon , null);

			// 有头像文件时才加载头像
			if(!StringUtils.isEmpty(userEntity.getUserAvatarFileName()))
				ImageLoader.loadImageFromContext(this
						, userEntity.getUser_uid()
						, userEntity.getUserAvatarFileName()
						, avatarView
						, 35
						, R.drawable.default_avatar_yuan_70_3x
						, true,true);

			bindUserInfo(user);
		}
		else
		{
			Log.w(TAG, "returnValue="+returnValue);
		}

			// Checked after the view binding, so a missing entity shows an error dialog and stops
			// before the count query, which needs its uid.
			if(userEntity == null) {
				new AlertDialogs.AlertDialogBuilder(this)
						.setTitle(getResString(R.string.general_tip))
						.setMessage(getResString(R.string.unknown_exception))
						.setPositiveButton(getResString(R.string.general_ok), null)
						.show();
				return;
			}

			/**
			 * 查询好友的相册照片和语音数量
			 */
			new ProfileHelper.QueryPhotosAndPVoiceCountAsyncTask(this, userEntity.getUser_uid())
			{
				@Override
				protected void onVoicesCountLoaded(int pVoiceCount)
				{
					// With a count of zero only the number is hidden; the layout keeps whatever
					// visibility it already had.
					if(pVoiceCount > 0)
					{
						profileVoicesLayout.setVisibility(View.VISIBLE);
						pvoicesCountView.setVisibility(View.VISIBLE);
						pvoicesCountView.setText(String.valueOf(pVoiceCount));
					}
					else
					{
						pvoicesCountView.setVisibility(View.GONE);
					}
				}

				@Override
				protected void onPhotosCountLoaded(int previewsCount)
				{
					if(previewsCount > 0)
					{
						photosLayout.setVisibility(View.VISIBLE);
						photosCountView.setVisibility(View.VISIBLE);
						photosCountView.setText(String.valueOf(previewsCount));
					}
					else
					{
						photosCountView.setVisibility(View.GONE);
					}
				}
			}.execute();
	}

	private void onMoreBtnClick(View view) {
		showPopupMenu();
	}

	/**
	 * 当用户点击【视频聊天】按钮时需要触发的事件的回调方法.
	 *
	 * @param view 按钮view对象
	 */
	private void onVideoChatClick(View view)
	{
		// checkSelf is true, so tapping this on your own profile shows a warning and does nothing
		// else.
		if(!checkTempChatAllowed(true, false)) {
			return;
		}

		if(isFriend()) {
			// 好友间视频暂不支持
			WidgetUtils.showToast(getActivity(), getResString(R.string.not_supported), ToastType.WARN);
			return;
		}
		else
		{
			// 拿到当前用户
			UserEntity user = MyApplication.getInstance().getAppContainer().getLocalUserInfo();
            // 取不到当前用户时默认为1
            int maxFriend = StringUtils.parseInt(user == null ? "1" : user.getMaxFriend(), 1);

			// Sends the request with the viewed user's uid and nickname and the limit worked out
			// above.
			FriendRequestSender.send(this,
					userEntity.getUser_uid(),
					userEntity.getNickname(), maxFriend);
		}
	}

	/**
	 * 当用户点击【聊天】按钮时需要触发的事件的回调方法.
	 *
	 * @param view 按钮view对象
	 */
	private void onTempChatClick(View view)
	{
		if(!checkTempChatAllowed(true, false)) {
			return;
		}

		// Friends open the normal chat by uid; non-friends open a temporary chat, which also needs
		// the nickname.
		startActivity(isFriend()?
				ActivityIntents.friendChattingIntent(getActivity(), userEntity.getUser_uid()):
				ActivityIntents.tempChattingIntent(getActivity(), userEntity.getUser_uid(), userEntity.getNickname()));
	}

	/**
	 * checkSelf blocks the action when the viewed uid equals the logged-in user's uid;
	 * checkFriendAdded blocks it when the user is already a friend. Each refusal shows a warning
	 * toast and returns false.
	 */
	private boolean checkTempChatAllowed(boolean checkSelf, boolean checkFriendAdded)
	{
		// With no local user the uid is compared to null, equals gives false, and the action is
		// allowed.
		if(checkSelf
				&& userEntity.getUser_uid().equals(MyApplication.getInstance().getAppContainer().getLocalUserInfo() != null ? MyApplication.getInstance().getAppContainer().getLocalUserInfo().getUser_uid() : null)){
			WidgetUtils.showToast(getActivity(), getResString(R.string.sns_friend_info_form_tempchat_self_tip),
					ToastType.WARN);
			return false;
		}
		else if(checkFriendAdded && isFriend()) {
			WidgetUtils.showToast(getActivity(),
					ArrayUtils.formatString(this, R.string.sns_friend_info_form_tempchat_hasadd_tip
							, userEntity.getNickname()),
					ToastType.WARN);
			return false;
		}
		else
			return true;
	}

	/**
	 * 当用户点击头像时需要触发的事件的回调方法.
	 *
	 * @param view 按钮view对象
	 */
	private void onAvatarClick(View view)
	{
		// System accounts are refused before the avatar name is checked, so they never reach the
		// avatar editor.
		if (DialogToastUtils.isSystemUser(userEntity.getUser_uid())) {
			WidgetUtils.showToast(getActivity(),
					getResString(R.string.system_account_no_avatar),
					ToastType.WARN);
		}
		else if(!StringUtils.isEmpty(userEntity.getUserAvatarFileName())) {
			AvatarEditor.openAvatar(getActivity(), userEntity.getUser_uid(), null);
		}
		else
		{
			WidgetUtils.showToast(getActivity(),
					getResString(R.string.user_info_avatar_image_not_exists),
					ToastType.WARN);
		}
	}

	/**
	 * 当用户点击【照片】时需要触发的事件的回调方法.
	 *
	 * @param view 按钮view对象
	 */
	private void onPhotosClick(View view)
	{
		// Opens the photo viewer for the viewed user, passing false as its last argument.
		if(userEntity != null) {
			startActivity(ActivityIntents.photosViewIntent(getActivity(), userEntity.getUser_uid(), false));
		}
	}

	/**
	 * 当用户点击【语音介绍】时需要触发的事件的回调方法.
	 *
	 * @param view 按钮view对象
	 */
	private void onProfileVoicesClick(View view)
	{
		if(userEntity != null) {
			startActivity(ActivityIntents.pVoiceViewIntent(getActivity(), userEntity.getUser_uid(), false));
		}
	}

	/**
	 * 当用户点击【改备注】按钮时需要触发的事件的回调方法.
	 *
	 * @param view 按钮view对象
	 */
	private void onSetRemarkClick(View view)
	{
		// The request code sends the result to onActivityResult, where the remark details are
		// bound again.
		startActivityForResult(ActivityIntents.friendRemarkEditIntent(getActivity(), userEntity.getUser_uid()),
				REQUEST_CODE_EDIT_REMARK);
	}

	/**
	 * Matches the dialog click-listener signature so it can serve as the confirm action; the task
	 * gets the entity as a one-element array.
	 */
	private void deleteFriend(DialogInterface dialogInterface, int i) {
		new DeleteFriendTask(getActivity()).execute(new UserEntity[]{userEntity});
	}

	private void onPopupItemClick(View view) {
		// Dismissed first, so the cancel button only closes the popup and only the delete button
		// goes on.
		popupMenu.dismiss();

		// 删除好友
		if (view.getId() == R.id.sns_friend_info_popmenu_dialog_btn_delete){
			// Deletion runs only after the user confirms; the message is formatted with the name
			// that includes any remark.
			new AlertDialogs.AlertDialogBuilder(getActivity())
					.setTitle(R.string.roster_list_delete_title)
					.setMessage(MessageFormat.format(getResString(R.string.roster_list_delete_confirm_message)
								, userEntity.getNickNameWithRemark()))
					.setPositiveButton(R.string.general_yes,  (dialog, which) -> deleteFriend(dialog, which))
					.setNegativeButton(R.string.general_no, null)
					.show();
		}
	}

	/**
	 * Popup for the title-bar more button, built from its own layout with a delete button and a
	 * cancel button.
	 */
	private class FriendMorePopup extends BasePopupWindow {
		private Button deleteBtn;
		private Button cancelBtn;

		@Override
		protected void bindButtons(View view) {
			deleteBtn = view.findViewById(R.id.sns_friend_info_popmenu_dialog_btn_delete);
			cancelBtn = view.findViewById(R.id.sns_friend_info_popmenu_dialog_btn_cancel);

			// Both buttons go to the click handler given to the constructor, which
			// onPopupItemClick tells apart by view id.
			cancelBtn.setOnClickListener(getListener());
			deleteBtn.setOnClickListener(listener);
		}

		public FriendMorePopup(Activity context, View.OnClickListener itemsOnClick) {
			super(context, itemsOnClick
					, R.layout.sns_friend_info_popmenu_dialog
					, R.id.sns_friend_info_popmenu_dialog_pop_layout);
		}
	}

	/**
	 * 显示昵称，是好友时再显示备注、手机号和更多描述信息.
	 * @param user
	 */
	private void bindUserInfo(UserEntity user)
	{
		// For non-friends only the nickname is set; the remark-only views keep the state set in
		// onInitData.
		nickNameView.setText(user.getNickNameWithRemark());
		if(isFriend()) {
			// The separate original nickname line appears only when a remark is set, since the
			// main name line then shows the remark.
			if(!StringUtils.isEmpty(user.getFriendRemark())) {
				originalNickNameView.setVisibility(View.VISIBLE);
			}
			else {
				originalNickNameView.setVisibility(View.GONE);
			}

			mobileNumView.setText(user.getFriendMobileNum());
			moreDescView.setText(user.getFriendMoreDesc());
			// 不为空时才显示手机号信息
			if(!StringUtils.isEmpty(user.getFriendMobileNum(), true))
			{
				mobileNumLayout.setVisibility(View.VISIBLE);
				mobileNumSeparator.setVisibility(View.VISIBLE);
			}
			else
			{
				mobileNumLayout.setVisibility(View.GONE);
				mobileNumSeparator.setVisibility(View.GONE);
			}

			// 不为空时才显示更多信息
			if(!StringUtils.isEmpty(user.getFriendMoreDesc(), true))
			{
				moreDescLayout.setVisibility(View.VISIBLE);
				moreDescSeparator.setVisibility(View.VISIBLE);
			}
			else
			{
				moreDescLayout.setVisibility(View.GONE);
				moreDescSeparator.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True only when the entity, the friend cache and a cached extended record for this uid all
	 * exist; with no cache the user is treated as a non-friend.
	 */
	private boolean isFriend() {
		FriendCache friendCache = MyApplication.getInstance().getAppContainer().getFriendCache();
		return this.userEntity != null && friendCache != null
				&& friendCache.hasExtend(userEntity.getUser_uid());
	}

	public void showPopupMenu() {
		// 创建PopupWindow
		View.OnClickListener itemsOnClick = view -> onPopupItemClick(view);

		// A new popup is created every time, anchored to the main layout at the bottom centre.
		popupMenu = new FriendMorePopup(this, itemsOnClick);
        // 显示窗口
		popupMenu.showAtLocation((View) findViewById(R.id.sns_friend_info_MainLL), 
				Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
	}

	/**
	 * Raw AsyncTask: the fetch runs on a background thread and onPostExecute passes the result to
	 * the UI thread to fill the thumbnails.
	 */
	public class PreviewPhotosAsyncTask extends AsyncTask {
		private Context context;

		public PreviewPhotosAsyncTask(Context context) {
			this.context = context;
		}

		@Override
		protected DataFromServer doInBackground(Object... params) {
			// Reads the outer activity's userEntity, so it relies on the uid set in onPreInit.
			return HttpRestHelper.fetchPhotoPreviews(userEntity.getUser_uid());
		}

		protected void showPhotoPreviews(DataFromServer dataFromServer)
		{
			// 只处理成功的情况
			if(dataFromServer != null && dataFromServer.isSuccess()) {
				try {
					Gson gson = new Gson();
					// 默认解析返回的json信息为数组Vector
					Type type = new TypeToken<Vector<Vector>>(){}.getType();
					// The return value is treated as a JSON array of arrays, and the first element
					// of each inner array is the thumbnail name.
					Vector<Vector> photos = (Vector<Vector>)gson.fromJson((String)dataFromServer.getReturnValue(), type);

					// 有数据
					if(photos.size() > 0) {
						// 显示父容器
						ViewGroup photoPreviewsLayout = (ViewGroup)findViewById(R.id.sns_friend_list_form_item_photos_previewLL);
						ImageView[] photoPreviViews = new ImageView[]{
							(ImageView)findViewById(R.id.sns_friend_list_form_item_photos_preview1View),
							(ImageView)findViewById(R.id.sns_friend_list_form_item_photos_preview2View),
							(ImageView)findViewById(R.id.sns_friend_list_form_item_photos_preview3View),
							(ImageView)findViewById(R.id.sns_friend_list_form_item_photos_preview4View)
						};

						// The strip is shown only when at least one entry exists; an empty array
						// leaves it hidden.
						photoPreviewsLayout.setVisibility(View.VISIBLE);
						int i = 0;

						for(Vector photoEntry : photos) {
							String thumbNailPhoto = (String)photoEntry.get(0);
							// Entries fill the four preview slots in order, so two entries show
							// preview1 and preview2 and the other slots stay as in the layout.
							ImageView photoPreviewView = photoPreviViews[i++];

							photoPreviewView.setVisibility(View.VISIBLE);

							// 加载缩略图并显示
							ImageLoader.loadImageWithPlaceholder(
									context
									, PhotoPathHelper.getPath(context
											, "th_"+thumbNailPhoto)
									, null
									, photoPreviewView
									, 10
									, R.drawable.common_default_img_no_border_50dp_3x_r30px
									, -1
									, false, false);
						}
					}
				}
				catch(Exception e) {
					// Any parse or load error is logged, and previews already shown stay on
					// screen.
					Log.w(PreviewPhotosAsyncTask.class.getSimpleName(), e.getMessage(), e);
				}
			}
		}

		@Override
		protected void onPostExecute(Object result) {
			showPhotoPreviews((DataFromServer)result);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled or failed results return early, and in that case super.onActivityResult is not
		// called.
		if(resultCode != Activity.RESULT_OK){//此处的 RESULT_OK 是系统自定义得一个常量
			return;
		}

		if(requestCode == REQUEST_CODE_EDIT_REMARK) {
			if(userEntity != null) {
				// The remark editor's result is read from the friend cache by uid, not from the
				// returned intent; if the record is missing, nothing is bound again.
				UserEntityExtend friendExtend = MyApplication.getInstance().getAppContainer().getFriendCache().getFriendExtend(userEntity.getUser_uid());
				if(friendExtend != null)
					bindUserInfo(friendExtend);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	} 
}
