/*
 * Holds the logged-in user, the per-user caches and the IM and upload services, reached through
 * MyApplication's single instance. The constructor wires the IM receiver, the connection listener
 * and a QoS listener into the TaskBase singleton, so incoming packets reach these objects. Senders
 * and receivers read the local user and the current chat ids here to build bodies and to decide
 * unread counts. logout replaces the caches and clears the user, while releaseImSdk stops the IM
 * client on its own. The listeners and the upload manager live as long as the container.
 */
package core;

import android.content.Context;

import androidx.lifecycle.MutableLiveData;

import com.evaserver.chat.http.logic.dto.UserEntity;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.cache.ChatMessageCache;
import com.selsatec.chat.cache.ChatMessageStore;
import com.selsatec.chat.cache.FriendCache;
import com.selsatec.chat.cache.GroupCache;
import com.selsatec.chat.cache.GroupMessageCache;
import com.selsatec.chat.network.im.ImConnectionListener;
import com.selsatec.chat.network.im.ImMessageReceiver;
import com.selsatec.chat.network.im.QoSEventListener;

import java.util.Observer;

import app.call.CallScreen;
import messaging.TaskBase;
import upload.UploadTaskManager;

/**
 * The logged-in state and the services of the app: one instance, held by MyApplication.
 */
public class AppContainer {

	/**
	 * Null until login and again after logout; getAuthorizationHeader and isLocalUser both treat
	 * null as no user.
	 */
	private UserEntity localUserInfo = null;

	/**
	 * The caches are not final because logout swaps in new instances, so callers must fetch them
	 * through the getters each time rather than keep a reference.
	 */
	private FriendCache friendCache = new FriendCache();
	private GroupCache groupCache = new GroupCache();
	private GroupMessageCache groupMessageCache = new GroupMessageCache();
	private ChatMessageCache chatMessageCache = new ChatMessageCache();
	private ChatMessageStore chatMessageStore;

	private final ImMessageReceiver imMessageReceiver;
	private final ImConnectionListener imConnectionListener;

	private final UploadTaskManager uploadTaskManager = new UploadTaskManager();

	/**
	 * Starts at 0 so observers see a value before any request arrives.
	 */
	private final MutableLiveData<Integer> friendRequestUnreadCount = new MutableLiveData<>(0);

	private CallScreen currentVideoActivity = null;
	/**
	 * receiveChatMessage compares currentChattingUid with each sender: a message from that uid
	 * counts as read and plays no sound or notification.
	 */
	private String currentChattingUid = null;
	private String currentChattingGroupId = null;

	/**
	 * Must be built on the main thread: the IM listeners post their callbacks to its looper.
	 */
	public AppContainer(Context context) {
		this.chatMessageStore = new ChatMessageStore();
		this.imMessageReceiver = new ImMessageReceiver(context);
		this.imConnectionListener = new ImConnectionListener(context);
		// Registered once here; the QoS listener is kept only by TaskBase, since the container has
		// no field for it.
		TaskBase.getInstance().setEventListeners(imConnectionListener, imMessageReceiver, new QoSEventListener(context));
	}

	/**
	 * Logs out of the IM server, releases the IM client and then calls back.
	 */
	public static void release(Context context, Observer callback) {
		// Works on the application's container rather than on an instance of its own, and calls
		// back with (null, null) once releaseImSdk returns.
		MyApplication.getInstance().getAppContainer().releaseImSdk();
		if (callback != null)
			callback.update(null, null);
	}

	/**
	 * The app server knows the logged-in user by its uid; null before login.
	 */
	public static String getAuthorizationHeader() {
		UserEntity user = MyApplication.getInstance().getAppContainer().getLocalUserInfo();
		// For example, a user with uid u1 yields "Bearer u1".
		return user == null ? null : "Bearer " + user.getUser_uid();
	}

	public UserEntity getLocalUserInfo() {
		return localUserInfo;
	}

	public void setLocalUserInfo(UserEntity localUserInfo) {
		this.localUserInfo = localUserInfo;
	}

	public boolean isLocalUser(String uid) {
		// False for a null uid or before login.
		return localUserInfo != null && uid != null && uid.equals(localUserInfo.getUser_uid());
	}

	public FriendCache getFriendCache() {
		return friendCache;
	}

	public GroupCache getGroupCache() {
		return groupCache;
	}

	public GroupMessageCache getGroupMessageCache() {
		return groupMessageCache;
	}

	public ChatMessageCache getChatMessageCache() {
		return chatMessageCache;
	}

	public ChatMessageStore getChatMessageStore() {
		return chatMessageStore;
	}

	public ImMessageReceiver getImMessageReceiver() {
		return imMessageReceiver;
	}

	public ImConnectionListener getImConnectionListener() {
		return imConnectionListener;
	}

	public UploadTaskManager getUploadTaskManager() {
		return uploadTaskManager;
	}

	public CallScreen getCurrentVideoActivity() {
		return currentVideoActivity;
	}

	public void setCurrentVideoActivity(CallScreen currentVideoActivity) {
		this.currentVideoActivity = currentVideoActivity;
	}

	public String getCurrentChattingUid() {
		return currentChattingUid;
	}

	public void setCurrentChattingUid(String uid) {
		this.currentChattingUid = uid;
	}

	public String getCurrentChattingGroupId() {
		return currentChattingGroupId;
	}

	public void setCurrentChattingGroupId(String gid) {
		this.currentChattingGroupId = gid;
	}

	public MutableLiveData<Integer> getFriendRequestUnreadCount() {
		return friendRequestUnreadCount;
	}

	public void setFriendRequestUnreadCount(int count, boolean notify) {
		// With notify false the count is neither stored nor posted; postValue may run on any
		// thread, and observers get the value later on the main thread.
		if (notify)
			friendRequestUnreadCount.postValue(count);
	}

	/**
	 * Stops the IM client; the logged-in user and the caches are kept.
	 */
	public void releaseImSdk() {
		TaskBase.getInstance().release();
	}

	/**
	 * Forgets the logged-in user and everything cached for that user.
	 */
	public void logout() {
		localUserInfo = null;
		friendCache = new FriendCache();
		groupCache = new GroupCache();
		groupMessageCache = new GroupMessageCache();
		chatMessageCache = new ChatMessageCache();
		chatMessageStore = new ChatMessageStore();
		// postValue rather than a direct set lets logout run off the main thread; observers see 0
		// once the posted update runs.
		friendRequestUnreadCount.postValue(0);
		// Clearing these means no chat counts as open, so later messages are counted unread.
		currentChattingUid = null;
		currentChattingGroupId = null;
	}
}
