/*
 * Shows the signed-in user's profile and sends edits of it to the server. onInitData reads the
 * locally held user, fills the text views and starts an async count of the user's photos and
 * voices, and onPostInit then attaches click handlers. Each handler opens a dialog, starts another
 * screen, or runs an UpdateUserInfoTask. That task picks its server call from an integer type in
 * its first argument: 0 for nickname and sex, 1 for password, 2 for what's-up, 3 for description,
 * 4 for account cancellation. On success it writes the submitted values back into the shared user
 * object and refreshes the view.
 */
package com.selsatec.chat.logic.more;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.selsatec.android.widget.DataLoadableActivity;
import com.selsatec.android.widget.LoadingDialogTask;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.android.widget.alert.AlertDialogs.AlertDialogBuilder;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.cache.ImageLoader;
import com.selsatec.chat.logic.profile.ProfileHelper;
import com.selsatec.chat.network.http.HttpRestHelper;
import com.selsatec.chat.utils.ActivityIntents;
import com.selsatec.chat.utils.PreferenceStore;
import com.selsatec.chat.utils.DialogToastUtils;
import com.evaserver.chat.http.logic.dto.UserEntity;
import com.evaserver.framework.dto.DataFromServer;

import avatar.AvatarUploader;
import avatar.AvatarEditor;
import util.StringUtils;

import java.lang.reflect.Field;

/**
 * 用户信息更改主页面
 */
public class UserActivity extends DataLoadableActivity
{
	private final static String TAG = "UserActivity";
	
	/**
	 * The same local user object the app container returns, read once in onInitData. Successful
	 * updates change its fields in place, so refreshUserInfo always shows the latest values.
	 */
	private UserEntity user;
	
	private TextView nameText;
	private TextView uidText;
	private TextView emailText;
	private TextView sexText;
	private TextView whatsUpText;
	private TextView otherCaptionText;
	
	/**
	 * Badges showing how many photos and voices the user has. They are hidden when the count is
	 * zero or less.
	 */
	private TextView photosCountView;
	private TextView voicesCountView;
	
	private Button qrCodeButton;
	private Button sexButton;
	private Button whatsUpButton;
	private Button otherCaptionButton;
	private Button photosButton;
	private Button profileVoicesButton;
	private Button cancelAccountButton;

	private Button changePasswordButton;
	private Button nickNameButton;
	
	private ImageView avatarView = null;

	/**
	 * Created in onInitData. It receives every activity result whose request code is not 1 or 2.
	 */
	private AvatarUploader avatarUploader = null;
	
	/**
	 * Loads the avatar into the view using the user's uid and avatar file name. The resource given
	 * is used as the default image. It does nothing while there is no local user.
	 */
	public void refreshAvatar()
	{
		if(user != null)
		{
			ImageLoader.loadImageFromContext(this, user.getUser_uid()
					, user.getUserAvatarFileName(), (ImageView)this.findViewById(R.id.main_more_settings_avatarView), 30, R.drawable.default_avatar_yuan_60_3x, false, false);
		}
	}
	
	/**
	 * Reports RESULT_OK on every exit, whatever the user changed, so the calling screen gets the
	 * same result code each time.
	 */
	@Override
	public void finish()
	{
		setResult(RESULT_OK);
		
		super.finish();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		// Request codes 1 and 2 are the photo and voice screens started in onPhotosClick and
		// onVoicesClick. They return the new item count in the "__current_count_" extra, for
		// example 4 shows "4" on the badge and 0 hides it.
		if(requestCode == 1
			|| requestCode == 2)
		{
			if(resultCode == RESULT_OK)
			{
				Bundle extras = data.getExtras();
				if(extras != null)
				{
					int count = extras.getInt("__current_count_");
					
					if(requestCode == 1)
					{
						photosCountView.setText(String.valueOf(count));
						
						showPhotosCount(count);
					}
					else if(requestCode == 2)
					{
						voicesCountView.setText(String.valueOf(count));
						
						showVoicesCount(count);
					}
				}
			}
		}
		else
			avatarUploader.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Binds every view before any refresh, because refreshUserInfo and refreshNewFlags write to
	 * these fields.
	 */
	@Override
	protected void onInitData(Bundle savedInstanceState)
	{
		titleBarId = R.id.user_info_title_bar;
		setContentView(R.layout.user_info);
		
		this.nameText = (TextView) findViewById(R.id.user_info_name_text);
		this.uidText = (TextView) findViewById(R.id.user_info_uid_text);
		this.emailText = (TextView) findViewById(R.id.user_info_email_text);
		this.sexText = (TextView) findViewById(R.id.user_info_sex_text);
		
		this.changePasswordButton = (Button)findViewById(R.id.user_info_update_psw_btn);
		this.cancelAccountButton = (Button)findViewById(R.id.user_info_cancel_account_btn);

		this.whatsUpText = (TextView) findViewById(R.id.user_info_update_whatsup_text);
		this.otherCaptionText = (TextView) findViewById(R.id.user_info_update_othercaption_text);
		
		this.photosCountView = (TextView) findViewById(R.id.user_info_photos_count);
		this.voicesCountView = (TextView) findViewById(R.id.user_info_voices_count);
		
		this.avatarView =(ImageView) findViewById(R.id.main_more_settings_avatarView);
		
		this.nickNameButton = (Button) findViewById(R.id.user_info_nick_nameBtn);
		this.qrCodeButton = (Button) findViewById(R.id.user_info_other_qrcodeBtn);
		this.sexButton = (Button) findViewById(R.id.user_info_sexBtn);
		this.whatsUpButton = (Button) findViewById(R.id.user_info_what_s_up_btn);
		this.otherCaptionButton = (Button) findViewById(R.id.user_info_other_captionBtn);
		this.photosButton = (Button) findViewById(R.id.user_info_photosBtn);
		this.profileVoicesButton = (Button) findViewById(R.id.user_info_profilevoicesBtn);
		
		this.setTitle(R.string.user_info_title);
		// Turns off the automatic load on create, because the data comes from the local user below
		// and queryData returns nothing.
		this.setLoadDataOnCreate(false);

		// Must run before refreshUserInfo, which skips all work while user is null.
		user = MyApplication.getInstance().getAppContainer().getLocalUserInfo();

		this.refreshNewFlags();
		this.refreshUserInfo();
		this.avatarUploader = new AvatarUploader(this, this.findViewById(R.id.user_info_MainLL));
		
		refreshAvatar();
	}
	
	/**
	 * Copies the user's fields into the text views. An empty or blank what's-up or description
	 * shows the matching hint string instead. It also starts a fresh count request each time it is
	 * called, including after every successful update.
	 */
	private void refreshUserInfo() {
		
		Log.e(TAG, "----> u="+user);
		if(user != null)
		{
			Log.e(TAG, "----> u is not null");

			this.nameText.setText(user.getNickname());

			this.uidText.setText(user.getUser_uid());

			this.emailText.setText(user.getUser_mail());

			this.sexText.setText(getResString(user.isMan() ? R.string.user_info_sex_male
					: R.string.user_info_sex_female));

			// what's up..
			if (!StringUtils.isEmpty(user.getWhatsUp(), true))
				this.whatsUpText.setText(user.getWhatsUp());
			else
				this.whatsUpText.setText(getResString(R.string.user_info_what_s_up_enter_hint));

			// 其他说明
			if (!StringUtils.isEmpty(user.getUserDesc(), true))
				this.otherCaptionText.setText(user.getUserDesc());
			else
				this.otherCaptionText.setText(getResString(R.string.user_info_other_caption_hint));

			Log.e(TAG, "----> u.getUserAvatarFileName=" + user.getUserAvatarFileName() + ", isNull?" + (user.getUserAvatarFileName() == null));
			if(StringUtils.isEmpty(user.getUserAvatarFileName()))
			{
				Log.e(TAG, "----> u.isMan?" + user.isMan());
			}
			
			
			// load内容数量
			this.loadPhotoAndVoiceCounts();

		}
	}

	/**
	 * Both preference keys default to true, so the "new" markers stay visible until the user opens
	 * the photo or voice screen once. Those clicks store false and call this method again.
	 */
	private void refreshNewFlags()
	{
		View photosNewFlag = this.findViewById(R.id.user_info_photos_viewNewFlag);
		View voicesNewFlag = this.findViewById(R.id.user_info_voices_viewNewFlag);

		// 照片和语音内容的更新(the flag)
		if(PreferenceStore.getBooleanPreference(this, "__my_profile_photo_new__", true))
		{
			photosNewFlag.setVisibility(View.VISIBLE);
		}
		else
		{
			photosNewFlag.setVisibility(View.GONE);
		}

		if(PreferenceStore.getBooleanPreference(this, "__my_profile_voice_new__", true))
		{
			voicesNewFlag.setVisibility(View.VISIBLE);
		}
		else
		{
			voicesNewFlag.setVisibility(View.GONE);
		}
	}

	/**
	 * For example, 3 makes the badge visible with "3", while 0 or a negative count hides it
	 * entirely.
	 */
	private void showVoicesCount(int count)
	{
		if(count > 0)
		{
			voicesCountView.setVisibility(View.VISIBLE);
			voicesCountView.setText(String.valueOf(count));
		}
		else
		{
			voicesCountView.setVisibility(View.GONE);
		}
	}

	private void showPhotosCount(int count)
	{
		if(count > 0)
		{
			photosCountView.setVisibility(View.VISIBLE);
			photosCountView.setText(String.valueOf(count));
		}
		else
		{
			photosCountView.setVisibility(View.GONE);
		}
	}
	/**
	 * 加载照片和语音数量(异步)
	 */
	private void loadPhotoAndVoiceCounts()
	{
		// Only called from refreshUserInfo inside its null check, so user is set here. The async
		// task reports each count through these two callbacks.
		new ProfileHelper.QueryPhotosAndPVoiceCountAsyncTask(this, user.getUser_uid())
		{
			@Override
			protected void onVoicesCountLoaded(int count)
			{
				showVoicesCount(count);
			};
			@Override
			protected void onPhotosCountLoaded(int count)
			{
				showPhotosCount(count);
			};
		}.execute();
	}

	/**
	 * Attaches every click handler once the views exist, then hands control to the base class.
	 */
	@Override
	protected void onPostInit()
	{
		avatarView.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v)
			{
				UserActivity.this.onAvatarClick(v);
			}
		});
		
		qrCodeButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				UserActivity.this.onQrCodeClick(v);
			}
		});

		this.nickNameButton.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(final View v)
			{
				UserActivity.this.onNickNameClick(v);
			}
		});
		
		this.whatsUpButton.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(final View v)
			{
				UserActivity.this.onWhatsUpClick(v);
			}
		});
		
		this.otherCaptionButton.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(final View v)
			{
				UserActivity.this.onOtherCaptionClick(v);
			}
		});
		
		this.sexButton.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(final View v)
			{
				UserActivity.this.onGenderClick(v);
			}
		});
		
		changePasswordButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				UserActivity.this.onChangePasswordClick(v);
			}
		});
		
		this.photosButton.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				UserActivity.this.onPhotosClick(v);
			}
		});
		
		// 个人的语音
		this.profileVoicesButton.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(final View v)
			{
				UserActivity.this.onVoicesClick(v);
			}
		});
		
		this.cancelAccountButton.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				UserActivity.this.onCancelAccountClick(v);
			}
		});

		super.onPostInit();
	}

	/**
	 * Checks run in a fixed order and stop at the first failure, which puts an error on the
	 * related field. First each of the three fields must be non-empty. Then the new password and
	 * its repeat must match. Then the new password must be at least six characters. Then it must
	 * differ from the old one. For example, old "abc123" with new and repeat "abc12" passes the
	 * match check but fails on length.
	 */
	private boolean validatePasswordInputs(TextView oldPswView, TextView newPswView, TextView repeatNewPswView)
	{
		final String oldPsw = String.valueOf(oldPswView.getText());
		final String pswText = String.valueOf(newPswView.getText());
		final String repeatPswText = String.valueOf(repeatNewPswView.getText());
		
		// validate . . .
		if(StringUtils.isEmpty(oldPsw))
		{
			oldPswView.setError(getResString(R.string.user_info_update_user_psw_invalid_hint1));
			return false;
		}
		if(StringUtils.isEmpty(pswText))
		{
			newPswView.setError(getResString(R.string.user_info_update_user_psw_invalid_hint2));
			return false;
		}
		if(StringUtils.isEmpty(repeatPswText))
		{
			repeatNewPswView.setError(getResString(R.string.user_info_update_user_psw_invalid_hint3));
			return false;
		}
		
		// A mismatch marks both new-password fields, because either one may hold the typo.
		if(!pswText.equals(repeatPswText))
		{
			newPswView.setError(getResString(R.string.user_info_update_user_psw_new_psw_not_equal));
			repeatNewPswView.setError(getResString(R.string.user_info_update_user_psw_new_psw_not_equal));
			return false;
		}

		if(pswText.length() < 6)
		{
			newPswView.setError(getResString(R.string.user_info_update_user_psw_length));
			return false;
		}
		
		if(oldPsw.equals(pswText))
		{
			newPswView.setError(getResString(R.string.user_info_update_user_psw_old_equal_new));
			return false;
		}

		return true;
	}

	/**
	 * Reads the user again from the app container instead of using the field.
	 */
	private void onAvatarClick(final View v)
	{
		UserEntity user = MyApplication.getInstance().getAppContainer().getLocalUserInfo();
		if(user != null)
			AvatarEditor.openAvatar(getActivity(), user.getUser_uid(), null);
	}
	
	/**
	 * Starts the QR screen only when the helper returns an intent.
	 */
	private void onQrCodeClick(final View view)
	{
		final Intent intent = ActivityIntents.addUserQrIntent(getActivity());
		if(intent != null)
			startActivity(intent);
	}
	
	// 修改密码 ...
	private void onPasswordSave(final EditText oldPswView, final EditText newPswView
			, final EditText repeatNewPswView, final DialogInterface dialog, int which)
	{
		// On valid input, sends request type 1 with arguments old, new, uid and lets the dialog
		// close. On invalid input it keeps the dialog open, so the field errors stay visible for
		// correction.
		if(validatePasswordInputs(oldPswView, newPswView, repeatNewPswView))
		{
			final String pswText = String.valueOf(newPswView.getText());
			final String oldPsw = String.valueOf(oldPswView.getText());
			
			new UpdateUserInfoTask().execute(1
					, oldPsw, pswText, user.getUser_uid());
			
			setDialogShowing(dialog, true);	
		}
		else
			setDialogShowing(dialog, false);
	}
	
	/**
	 * Sets the flag back to showing so cancel can close the dialog, even after an invalid save
	 * left it cleared.
	 */
	private void onPasswordCancel(final DialogInterface dialog, int which)
	{
		setDialogShowing(dialog, true);
	}

	// keeps the dialog open (or lets it close) by setting its internal showing flag
	private void setDialogShowing(DialogInterface dialog, boolean showing)
	{
		try
		{
			// Looks up the private "mShowing" field on the direct superclass of the runtime dialog
			// class. If that class does not declare it, the exception is only logged and the
			// dialog closes as usual.
			Class<?> clz = dialog.getClass().getSuperclass();
			Field field = clz.getDeclaredField("mShowing");
			field.setAccessible(true);
			field.set(dialog, showing);
		}
		catch(Exception e)
		{
			Log.w(TAG, e.getMessage(), e);
		}
	}
	
	/**
	 * The three fields are cleared so each opening of the dialog starts empty.
	 */
	private void onChangePasswordClick(final View v)
	{
		LayoutInflater factory = getLayoutInflater();
		View view = factory.inflate(R.layout.user_info_update_user_psw
				, (ViewGroup)findViewById(R.id.user_info_update_user_psw_LL));
		
		final EditText oldPswView = (EditText)view.findViewById(R.id.user_info_update_user_psw_old_psw);
		final EditText newPswView = (EditText)view.findViewById(R.id.user_info_update_user_psw_new_psw);
		final EditText repeatNewPswView = (EditText)view.findViewById(R.id.user_info_update_user_psw_repeat_new_psw);

		oldPswView.setText("");
		newPswView.setText("");
		repeatNewPswView.setText("");

		
		new AlertDialogBuilder(this)
		.setTitle(getResString(R.string.user_info_update_psw_title))
		.setView(view)
		.setPositiveButton(getResString(R.string.general_save), (dialog, which) ->
		{
			UserActivity.this.onPasswordSave
			(
				oldPswView, 
				newPswView, 
				repeatNewPswView, 
				dialog, 
				which
			);
		})
		.setNegativeButton(getResString(R.string.general_cancel), (dialog, which) ->
		{
			UserActivity.this.onPasswordCancel(dialog, which);
		})
		.show();
	}

	// 照片
	private void onPhotosClick(final View v)
	{
		// Request code 1 ties the returned photo count to onActivityResult.
		if(user != null)
		{
			// start photo's activity
			startActivityForResult(ActivityIntents.photosViewIntent(this, user.getUser_uid(), true)
					, 1);
		}

		// save the flag to unset the new flag in preferences
		PreferenceStore.setBooleanPreference(this, "__my_profile_photo_new__", false);

		// The new-flag preference is cleared before this call, even when user is null, so the
		// marker disappears once the button is pressed.
		this.refreshNewFlags();
	}
	
	// 语音
	private void onVoicesClick(final View v)
	{
		// Request code 2 ties the returned voice count to onActivityResult, and the voice new-flag
		// is cleared in the same way as for photos.
		if(user != null)
		{
			startActivityForResult(ActivityIntents.pVoiceViewIntent(this, user.getUser_uid(), true)
					, 2);
		}

		// save the flag to unset the new flag in preferences
		PreferenceStore.setBooleanPreference(this, "__my_profile_voice_new__", false);
		this.refreshNewFlags();
	}
	
	// 注销账户
	private void onCancelAccountConfirm(final DialogInterface dialog, int which)
	{
		// Sends type 4 with only the uid. On success onPostExecute sends the user back to login.
		new UpdateUserInfoTask().execute(4
				, UserActivity.this.user.getUser_uid());
		setDialogShowing(dialog, true);
	}
	
	/**
	 * Sets the flag to showing so the dialog can be dismissed normally.
	 */
	private void onCancelAccountDismiss(final DialogInterface dialog, int which)
	{
		setDialogShowing(dialog, true);
	}

	/**
	 * Asks for confirmation before any cancellation request is sent.
	 */
	private void onCancelAccountClick(final View v)
	{
		new AlertDialogBuilder(this)
		.setTitle(getResString(R.string.cancel_account))
		.setMessage(getResString(R.string.cancel_account_tips))
		.setPositiveButton(getResString(R.string.cancel_account_ok_btn), (dialog, which) ->
		{
			onCancelAccountConfirm(dialog, which);
		})
		.setNegativeButton(getResString(R.string.general_cancel), (dialog, which) ->
		{
			onCancelAccountDismiss(dialog, which);
		})
		.show();
	}
	
	private void onNickNameSave(final EditText nickNameText, final DialogInterface dialog, int which)
	{
		// The empty check uses the raw text, while the unchanged check below compares the trimmed
		// text. For example, stored "Amy" with input "Amy " sends nothing.
		if(!StringUtils.isEmpty(nickNameText.getText().toString()))
		{
			// A changed nickname goes as type 0 together with the current sex, because that server
			// call updates both fields at once.
			if(!user.getNickname().equals(nickNameText.getText().toString().trim()))
			{
				new UpdateUserInfoTask().execute(0
						, nickNameText.getText().toString(), user.getUser_sex(), user.getUser_uid());
			}
		}
		else
			Toast.makeText(this, R.string.user_info_update_nick_name_validate, Toast.LENGTH_LONG).show();
	}
	
	/**
	 * Prefills the current nickname, or an empty string when no user is loaded.
	 */
	private void onNickNameClick(final View v)
	{
		LayoutInflater factory = getLayoutInflater();
		View view = factory.inflate(R.layout.user_info_update_user_nickname, (ViewGroup)findViewById(R.id.user_info_update_user_nickname_LL));
		
		final EditText nickNameText = (EditText)view.findViewById(R.id.user_info_update_user_nicknameView);
		nickNameText.setText(user == null ? "" : user.getNickname());
		
		// show a soft-keyboard specially !!!
		WidgetUtils.showSoftInput(nickNameText, true);
		
		new AlertDialogBuilder(this)
		.setTitle(getResString(R.string.user_info_update_nick_name_title))
		.setView(view)
		.setPositiveButton(getResString(R.string.general_save), (d, w) ->
		{
			onNickNameSave(nickNameText, d, w);
		})
		.setNegativeButton(getResString(R.string.general_cancel), null)
		.show();
	}
	
	private void onWhatsUpSave(final EditText whatsUpText, final DialogInterface dialog, int which)
	{
		// No request is sent while the stored value equals the trimmed input. The untrimmed text is
		// submitted.
		if(!whatsUpText.getText().toString().trim().equals(user.getWhatsUp()))
		{
			new UpdateUserInfoTask().execute(2
					, whatsUpText.getText().toString(), user.getUser_uid());
		}
	}
	
	/**
	 * Binds a live length counter to the input before prefilling it, so the counter starts at the
	 * current text's length.
	 */
	private void onWhatsUpClick(final View v)
	{
		LayoutInflater factory = getLayoutInflater();
		final View view = factory.inflate(R.layout.user_info_update_whatsup, (ViewGroup)findViewById(R.id.user_info_update_what_s_up_LL));
		
		final EditText whatsUpText = (EditText)view.findViewById(R.id.user_info_update_whatsupView);
		final TextView moreDescLengthCountView = (TextView) view.findViewById(R.id.user_info_other_whatsup_form_moreDescLengthCountView);
		WidgetUtils.bindTextLengthCounter(whatsUpText, moreDescLengthCountView);

		whatsUpText.setText(user == null ? "" : user.getWhatsUp());
		
		// show a soft-keyboard specially !!!
		WidgetUtils.showSoftInput(whatsUpText, true);
		
		whatsUpText.requestFocus();
		
		new AlertDialogBuilder(this)
		.setTitle(getResString(R.string.user_info_what_s_up))
		.setView(view)
		.setIcon(R.drawable.user_info_edit_icon_whatsup)
		.setPositiveButton(getResString(R.string.general_save), (d, w) ->
		{
			onWhatsUpSave(whatsUpText, d, w);
		})
		.setNegativeButton(getResString(R.string.general_cancel), null)
		.show();
	}
	
	private void onOtherCaptionSave(final EditText otherCaptionText, final DialogInterface dialog, int which)
	{
		// Same rule as what's-up: an unchanged trimmed value sends nothing.
		if(!otherCaptionText.getText().toString().trim().equals(user.getUserDesc()))
		{
			new UpdateUserInfoTask().execute(3
					, otherCaptionText.getText().toString(), user.getUser_uid());
		}
	}
	
	/**
	 * Built the same way as the what's-up dialog, but for the user description, which is saved as
	 * type 3.
	 */
	private void onOtherCaptionClick(final View view)
	{
		LayoutInflater factory = getLayoutInflater();
		final View v = factory.inflate(R.layout.user_info_update_othercaption, (ViewGroup)findViewById(R.id.user_info_update_othercaption_LL));
		
		final EditText otherCaptionText = (EditText)v.findViewById(R.id.user_info_update_othercaptionView);
		final TextView moreDescLengthCountView = (TextView) v.findViewById(R.id.user_info_other_caption_form_moreDescLengthCountView);
		WidgetUtils.bindTextLengthCounter(otherCaptionText, moreDescLengthCountView);
		
		otherCaptionText.setText(user == null ? "" : user.getUserDesc());
		
		// show a soft-keyboard specially !!!
		WidgetUtils.showSoftInput(otherCaptionText, true);

		new AlertDialogBuilder(this)
		.setTitle(getResString(R.string.user_info_other_caption))
		.setIcon(R.drawable.user_info_edit_icon_othercaption)
		.setView(v)
		.setPositiveButton(getResString(R.string.general_save), (d, w) ->
		{
			onOtherCaptionSave(otherCaptionText, d, w);
		})
		.setNegativeButton(getResString(R.string.general_cancel), null)
		.show();
	}
	
	/**
	 * Receives only the male button. For example, a stored male with "female" checked gives true
	 * != false, so it sends nickname, "0", uid.
	 */
	private void onGenderSave(final RadioButton genderButton, final DialogInterface dialog, int which)
	{
		// The request is sent only when the checked gender differs from the stored one. Male is
		// sent as "1", anything else as "0".
		if(user.isMan() != genderButton.isChecked())
		{
			new UpdateUserInfoTask().execute(0
					, user.getNickname(), (genderButton.isChecked() ? "1" : "0"), user.getUser_uid());
		}
	}
	private void onGenderClick(final View v)
	{
		LayoutInflater factory = getLayoutInflater();
		View view = factory.inflate(R.layout.user_info_update_gender, (RadioGroup)findViewById(R.id.user_info_update_gender_radio_group));
		
		final RadioButton maleButton = (RadioButton)view.findViewById(R.id.user_info_update_gender_male);
		final RadioButton femaleButton = (RadioButton)view.findViewById(R.id.user_info_update_gender_female);
		// Defaults to female when no user is loaded or the user is not male, so exactly one option
		// is checked.
		if(user != null && user.isMan())
			maleButton.setChecked(true);
		else
			femaleButton.setChecked(true);
		
		new AlertDialogBuilder(this)
		.setTitle(getResString(R.string.user_info_update_gender_title))
		.setIcon(R.drawable.user_info_edit_icon_sex)
		.setView(view)
		.setPositiveButton(getResString(R.string.general_save), (d, w) ->
		{
			onGenderSave(maleButton, d, w);
		})
		.setNegativeButton(getResString(R.string.general_cancel), null)
		.show();
	}

	
	/**
	 * One instance handles one request. A loading dialog covers the screen while the server call
	 * runs.
	 */
	protected class UpdateUserInfoTask extends LoadingDialogTask
	{
		/**
		 * Set in doInBackground and read in onPostExecute to choose how the result is handled.
		 */
		private int requestType = 0; 
		/**
		 * Keeps the submitted arguments so that, on success, onPostExecute can store the same
		 * values into the local user.
		 */
		private Object[] requestArgs = null;
		
		public UpdateUserInfoTask()
		{
			// Shows the "submitting" text in the loading dialog.
			super(UserActivity.this, UserActivity.this.getResString(R.string.general_submitting));
		}

		/**
		 * The reply "1" means success. For a password change (type 1), the reply "2" means the old
		 * password was wrong and gets its own message. A failed base-info update shows a failure
		 * message in place of the general error.
		 */
		@Override
		protected void onPostExecute(Object result)
		{
			String resultStr = (String)result;
			boolean isSuccess = "1".equals(resultStr);
			int resid = isSuccess ? R.string.user_info_update_success : R.string.general_error;
			if(requestType == 1)
			{
				if("2".equals(resultStr)){
					resid = R.string.user_info_update_user_psw_old_psw_false;
				}
			}
			else if(requestType == 0)
			{
				if(isSuccess)
				{
					// Positions 1 and 2 match the order the type-0 callers pass them in: nickname,
					// then sex as "1" or "0".
					UserActivity.this.user.setNickname((String)requestArgs[1]);
					UserActivity.this.user.setUser_sex((String)requestArgs[2]);
					UserActivity.this.refreshUserInfo();
				}
				else
				{
					resid = R.string.user_info_update_failure;
				}
			}
			else if(requestType == 2)
			{
				if(isSuccess)
				{
					UserActivity.this.user.setWhatsUp((String)requestArgs[1]);
					UserActivity.this.refreshUserInfo();
				}
			}
			else if(requestType == 3)
			{
				if(isSuccess)
				{
					UserActivity.this.user.setUserDesc((String)requestArgs[1]);
					UserActivity.this.refreshUserInfo();
				}
			}
			else if(requestType == 4)
			{
				if(isSuccess)
				{
					// After a successful cancellation the session is left and the user is sent to
					// the login screen.
					DialogToastUtils.redirectToLogin(UserActivity.this);
				}
			}
			
			DialogToastUtils.showToastResId(UserActivity.this, isSuccess, resid, 0);
		}

		/**
		 * Argument layout by type: 1 gives old password, new password, uid. 0 gives nickname, sex,
		 * uid. 2 and 3 give text, uid. 4 gives only the uid.
		 */
		@Override
		protected DataFromServer doInBackground(Object... params)
		{
			requestArgs = params;
			
			this.requestType = (Integer)params[0];
			if(this.requestType == 1){
				return HttpRestHelper.submitUpdatePassword((String)params[1]
					, (String)params[2], (String)params[3]);
			}else if(this.requestType == 0)
			{
				return HttpRestHelper.submitUpdateBaseInfo((String)params[1]
					, (String)params[2], (String)params[3]);
			}else if (this.requestType == 2) {
				return HttpRestHelper.submitUpdateWhatsUp((String)params[1]
					, (String)params[2]);
			} else if (this.requestType == 3) {
				return HttpRestHelper.submitUpdateUserDesc((String)params[1]
					, (String)params[2]);
			}
			else if(requestType == 4)
			{
				return HttpRestHelper.submitCancelAccount((String)params[1]);
			}
			else if(this.requestType == 0)
			{
				DataFromServer dfs = new DataFromServer();
				dfs.setSuccess(false);
				return dfs;
			}

			// Any other type value returns null.
			return null;
		}
	}

	/**
	 * Returns nothing, because the screen is filled from the local user rather than from a query.
	 */
	@Override
	protected DataFromServer queryData(String... params)
	{
		return null;
	}

	@Override
	protected void refreshToView(Object result)
	{
		
	}
}
