/*
 * Sends a local file as a chat message in a friend, temporary or group chat. A caller either
 * builds a FileSender for a path and calls prepareAndSend, or goes through chooseFile and
 * handleChooseResult, which turn a picked Uri into a path first. prepareAndSend runs checkFile,
 * computes the MD5 on a background task and then calls send. sendFileInternal saves the outgoing
 * message under a fresh fingerprint and then starts the upload, or skips it for a forward. When
 * the upload completes, launchChatFile sends the message for the chat type using that same
 * fingerprint.
 */
package app.filesend;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.util.Log;

import app.chat.send.GroupMessageSender;
import app.chat.send.GroupNoticeSender;

import app.util.ArrayUtils;

import com.selsatec.android.widget.LoadingDialogTask;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.android.widget.WidgetUtils.ToastType;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.chat_root.model.FileMeta;
import com.selsatec.chat.logic.chat_root.model.Message;
import com.selsatec.chat.logic.chat_root.model.MessageExt;

import constants.ChatTypes;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.MessageFormat;
import java.util.Observable;
import java.util.Observer;

import friendchat.ContactPayloadParser;
import friendchat.FriendMessageSender;

import net.x52im.mobileimsdk.server.protocal.Protocal;

import guestchat.GuestMessageStore;
import guestchat.GuestMessageSender;

import upload.UploadTaskManager;

import util.StringUtils;

/**
 * 文件发送：发送前检查文件、计算MD5，然后保存消息并上传（或转发）文件。
 */
public class FileSender
{
	private static final String TAG = "FileSender";

	/**
	 * chooseFile starts the picker with this code and handleChooseResult ignores results carrying
	 * any other, so both rely on this one constant.
	 */
	private static final int REQUEST_CODE_CHOOSE_FILE = 1004;

	protected String chatType;

	/**
	 * 当前用户的上下文
	 */
	private Context context;

	/**
	 * 对方用户的UID
	 */
	protected String peerUid;


	protected String toNickname;
	/**
	 * 要发送的文件存放的绝对路径
	 */
	private String filePath;

	public FileSender(Context context, String chatType, String peerUid, String toNickname, String filePath)
	{
		this.context = context;
		this.chatType = chatType;
		this.peerUid = peerUid;
		this.toNickname = toNickname;
		this.filePath = filePath;
	}


	/**
	 * Non-forward entry point used by prepareAndSend. Passing a fileSize of 0 means the size
	 * always comes from the file itself, and no chat-launch observer is given.
	 */
	public static  void send(Context context, boolean isForward, String peerUid, String toNickname, String chatType, String filePath, String md5  ){
		sendFileInternal(context, isForward, peerUid, toNickname, chatType, filePath, md5, 0, null);
	}

	/**
	 * 保存文件消息，非转发时启动上传，转发时直接视为已上传并继续发送。
	 *
	 * @param context
	 * @param isForward 是否为转发
	 * @param peerUid
	 * @param toNickname
	 * @param chatType
	 * @param filePath
	 * @param fileMd5
	 * @param fileSize 文件本身长度为0时使用的大小
	 * @param chatLaunchObserver
	 */
	public static void sendFileInternal(final Context context, final boolean isForward, String peerUid, String toNickname, String chatType, String filePath, String fileMd5, long fileSize, Observer chatLaunchObserver)
	{
			File fileObj = new File(filePath);
			String fileName = fileObj.getName();
			// File.length() is 0 for a missing or empty file, and only then does the fileSize
			// argument stand in; otherwise the real length wins.
			if(fileObj.length() != 0)
				fileSize = fileObj.length();

			// Only fresh uploads are deduplicated. If the upload manager already holds a task for
			// this MD5, the user is told the file is in transit and nothing is saved or sent.
			if(!isForward)
			{
				// 已存在相同MD5的上传任务时，本次不再重复上传
				UploadTaskManager um = MyApplication.getInstance().getAppContainer().getUploadTaskManager();
				if(um != null)
				{
					if(um.containsTask(fileMd5))
					{
						Log.d(TAG, "【大文件上传】要上传的大文件：" + filePath+"， 已存在相同的上传任务，本次任务没有继续！");
						WidgetUtils.showToast(context, context.getResources().getString(R.string.document_in_transit), ToastType.INFO);
						return;
					}
				}
			}

			// One fingerprint is shared by the saved message and by the message sent later in
			// launchChatFile.
			String finger = Protocal.genFingerPrint();
			// 消息和文件公共信息--统一一个对象
			FileMeta fileMeta = new FileMeta(fileName, fileMd5, fileSize, filePath);

			// 保存发出的文件消息
			Message cme = null;
			// Each chat type saves the outgoing file message through its own store before any
			// upload starts.
			if (ChatTypes.FRIEND.equals(chatType)) { // 单聊
				cme = FriendMessageSender.saveChatMessage(context, peerUid, MessageExt.createChatMsgEntity_OUTGO_FILE(fileMeta, finger));
			} else if (ChatTypes.TEMP_CHAT.equals(chatType)) {
				cme = GuestMessageStore.saveChatMessage(context, peerUid,  MessageExt.createChatMsgEntity_OUTGO_FILE(fileMeta, finger));

			} else if(ChatTypes.GROUP_CHAT.equals(chatType)){
				cme = GroupNoticeSender.saveChatMessage(context, peerUid, MessageExt.createChatMsgEntity_OUTGO_FILE(fileMeta, finger));
			}

			// fileSize is reassigned above, so it is not effectively final; this copy lets the
			// lambda capture it.
			final long fsizeFinal = fileSize;
			// Completion callback that hands the file details to launchChatFile, so the chat
			// message goes out only after the upload step reports done.
			Observer onUploadCompletedObserver = (o, arg) -> launchChatFile(fileName, fileMd5, fsizeFinal, chatType, context, peerUid,
					finger, chatLaunchObserver, toNickname, o, arg
			);

			// 调用文件上传引擎
			if(!isForward)
			{
				// For a fresh upload the uploader receives the saved message and calls the
				// observer when it finishes. For a forward the file counts as already uploaded:
				// the message gets secondary status 3 and the forward flag, and the observer is
				// called at once with null arguments.
				FileUploader.startUpload(context
						, fileName, filePath, fileMd5, cme, onUploadCompletedObserver);
			}
			// 以下是转发情况下的逻辑
			else
			{
				// 设置消息的上传状态（转发，这里直接认为此处已消息被上传成功了）
				cme.setSendStatusSecondary(3);
				// 标识为转发
				cme.setForwardOutgoing(true);

				// 直接执行Callback即可
				onUploadCompletedObserver.update(null, null);
			}
	}

	/**
	 * 按聊天类型发送文件消息
	 *
	 * @param fName
	 * @param fileMd5
	 * @param fileSize
	 * @param chatType
	 * @param context
	 * @param peerUid
	 * @param finger
	 * @param observer
	 * @param toNickname
	 * @param observable
	 * @param arg
	 */
	private static void launchChatFile(final String fName, final String fileMd5, final long fileSize, final String chatType, final Context context,
									   final String peerUid, final String finger,
									   Observer observer, final String toNickname ,  Observable observable, Object arg) {
		// The sent meta carries name, MD5 and size but a null path. context must be an Activity
		// because it is cast for every sender, and an unrecognised chat type sends nothing.
		FileMeta fMeta = new FileMeta(fName, fileMd5, fileSize, null);
		//消息文本通用部分统一到这里操作
		if (ChatTypes.FRIEND.equals(chatType)) {
			ContactPayloadParser.sendFile((Activity) context, peerUid, fMeta, finger, observer);
		} else if (ChatTypes.TEMP_CHAT.equals(chatType)) {
			GuestMessageSender.sendFile((Activity) context, peerUid, toNickname, fMeta, finger, observer);
		} else if(ChatTypes.GROUP_CHAT.equals(chatType)) {
			GroupMessageSender.sendFileMessage((Activity) context,peerUid,fMeta,finger,observer);
		}

	}

	/**
	 * Returns false after telling the user why when the path is null or missing, names a
	 * directory, or the file is empty or larger than 209715200 bytes (200 × 1024 × 1024). Any
	 * exception during these checks also gives false, with a failure toast.
	 */
	public boolean checkFile()
	{
		boolean retValue = true;
		try
		{
			File file = filePath == null ? null : new File(filePath);

			if (filePath == null || file.exists() == false)
			{
				Log.w(TAG, "【SendFile】要发送的文件" + filePath + "不存在，本地发送没有继续！");
				WidgetUtils.showToast(context, context.getResources().getString(R.string.file_does_not_exist), ToastType.WARN);
				return false;
			}
			if (file.isDirectory())
			{
				Log.w(TAG, "【SendFile】要发送的" + filePath + "不是文件，本地发送没有继续！");
				WidgetUtils.showToast(context, context.getResources().getString(R.string.not_a_document), ToastType.WARN);
				return false;
			}
			// 文件大小上限为209715200字节
			if (file.length() > 209715200L || file.length() <= 0)
			{
				Log.w(TAG, "【SendFile】要发送的文件" + filePath + "大小非法，(MAX=209715200字节)，本地发送没有继续！");
				String msg = MessageFormat.format(context.getResources().getString(R.string.file_overrun_alert_content)
						, StringUtils.formatSize(209715200.0, 0));
				WidgetUtils.showAlert(context, context.getResources().getString(R.string.file_overrun_alert), msg);
				return false;
			}
		}
		catch (Exception e)
		{
			Log.e(TAG, "【SendFile】文件发送前的检查过程中出错了！", e);
			WidgetUtils.showToast(context, context.getResources().getString(R.string.file_sending_failed), ToastType.INFO);
			retValue = false;
		}

		return retValue;
	}

	/**
	 * When checkFile fails nothing more happens. Otherwise the MD5 is computed off the UI thread
	 * behind a loading dialog, and send runs in onPostExecute with isForward false.
	 */
	public void prepareAndSend()
	{
		if (checkFile())
		{
			File file = new File(filePath);
			new LoadingDialogTask(context, context.getResources().getString(R.string.documentation_in_preparation))
			{
				@Override
				protected Object doInBackground(Object[] params)
				{
					return computeMd5((String[])params);
				}

				@Override
				protected void onPostExecute(Object md5)
				{
					if (md5 != null && md5 instanceof String)
					{
						send(context, false, peerUid, toNickname, chatType, filePath, (String)md5);
					}
					else
					{
						WidgetUtils.showToast(context, context.getResources().getString(R.string.MD5_code_calculation_failed), ToastType.WARN);
					}
				}

				// Hashes the file named by the filePath field. Any exception is logged and yields
				// null, which onPostExecute reports as an MD5 failure.
				protected String computeMd5(String... paths)
				{
					String md5 = null;
					try
					{
						md5 = ArrayUtils.computeFileMd5(filePath);
					}
					catch (Exception e)
					{
						Log.w(TAG, e);
					}
					return md5;
				}
			}.execute(new String[0]);
		}
	}

	public static void chooseFile(Activity activity)
	{
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("*/*");
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		activity.startActivityForResult(intent, REQUEST_CODE_CHOOSE_FILE);
	}

	/**
	 * Sends the file the picker of chooseFile returned (other results are ignored). A picked
	 * content Uri is first copied to the cache directory under its display name.
	 */
	public static void handleChooseResult(final Activity activity, int requestCode, int resultCode, Intent data,
			final String chatType, final String toId, final String toNickname)
	{
		// Returns silently for another request code, a cancelled picker or a result without a Uri.
		if (requestCode != REQUEST_CODE_CHOOSE_FILE || resultCode != Activity.RESULT_OK || data == null || data.getData() == null)
			return;
		final Uri uri = data.getData();
		// A file: Uri already names a local path, so it is sent directly on the calling thread.
		if ("file".equals(uri.getScheme()))
		{
			new FileSender(activity, chatType, toId, toNickname, uri.getPath()).prepareAndSend();
			return;
		}
		// Other Uris, such as content ones, are copied on a worker thread because the whole stream
		// is read, and the sender is then created back on the UI thread. If the copy fails, the
		// path is null and checkFile reports the file as missing.
		new Thread(() -> {
			String path = null;
			try
			{
				path = copyToCache(activity, uri);
			}
			catch (Exception e)
			{
				Log.w(TAG, e);
			}
			final String filePath = path;
			activity.runOnUiThread(() -> new FileSender(activity, chatType, toId, toNickname, filePath).prepareAndSend());
		}).start();
	}

	private static String copyToCache(Context context, Uri uri) throws Exception
	{
		String name = null;
		// The provider's display name is preferred; when the query returns no row or no name, the
		// Uri's last path segment is used instead.
		try (Cursor c = context.getContentResolver().query(uri, new String[] { OpenableColumns.DISPLAY_NAME }, null, null, null))
		{
			if (c != null && c.moveToFirst())
				name = c.getString(0);
		}
		if (name == null)
			name = uri.getLastPathSegment();
		File dir = new File(context.getCacheDir(), "sendfile");
		dir.mkdirs();
		// new File(name).getName() keeps only the last name component, so the copy always lands
		// directly in the sendfile cache folder. A later pick with the same name overwrites the
		// earlier copy.
		File out = new File(dir, new File(name).getName());
		try (InputStream in = context.getContentResolver().openInputStream(uri); OutputStream os = new FileOutputStream(out))
		{
			// Copies in 8 KB chunks until read returns -1, and try-with-resources closes both
			// streams even on failure.
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) != -1)
				os.write(buf, 0, n);
		}
		return out.getAbsolutePath();
	}

}
