/*
 * Wraps each app-server operation as one synchronous POST of a DataFromClient addressed by a
 * processor id, a job dispatch id and an action id, and parses the JSON the answers carry. Every
 * call funnels through the private send, which turns any non-string payload into JSON text, and
 * then through the public send, which opens the connection, writes the request, reads back a
 * DataFromServer and maps any exception to a default failed answer. The map builders profileFile
 * and group lay out the fields shared by the profile-file and group calls. The parse methods
 * decode the returned strings into entities or lists afterwards.
 */
package com.selsatec.chat.network.http;

import android.util.Base64;
import android.util.Log;

import com.evaserver.chat.http.logic.dto.GroupMemberEntity;
import com.evaserver.chat.http.logic.dto.OfflineMsgDTO;
import com.evaserver.chat.http.logic.dto.UserEntity;
import com.evaserver.chat.http.logic.dto.UserRegisterDTO;
import com.evaserver.framework.dto.DataFromClient;
import com.evaserver.framework.dto.DataFromServer;
import com.evaserver.framework.dto.LoginInfo2;
import com.evaserver.framework.dto.LogoutInfo;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.dto.GroupEntityExtend;
import com.selsatec.chat.dto.UserEntityExtend;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;

import app.util.HttpsUtils;

/**
 * The app server's REST calls (synchronous, run them off the main thread) and the parsers of
 * their JSON results.
 */
public class HttpRestHelper {

	private static final String TAG = "HttpRestHelper";

	/** Processor of the account and profile requests. */
	private static final int PROCESSOR_USER = 1008;

	/** Processor of the friend requests. */
	private static final int PROCESSOR_FRIEND = 1009;

	/** Processor of the chat requests: offline messages, public keys, chat files. */
	private static final int PROCESSOR_MESSAGE = 1010;

	/** Processor of the group requests. */
	private static final int PROCESSOR_GROUP = 1011;

	/**
	 * POSTs the request as JSON to the app server from the setting http_server_url. A failed
	 * connection answers as a failed request.
	 */
	public static DataFromServer send(DataFromClient request) {
		try {
			// The address is read from the app resources on every call, so all requests follow the
			// http_server_url setting.
			HttpURLConnection conn = HttpsUtils.openConnection(MyApplication.getInstance().getString(R.string.http_server_url));
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			// Connecting may take up to 10 s and each read up to 20 s; going past either throws
			// and yields the failed answer below.
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(20000);
			conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
			// The output stream is closed before the response is read, so the whole body has been
			// handed to the connection first.
			try (OutputStream out = conn.getOutputStream()) {
				// Gson serializes the whole request; newData coming from the private send is
				// already a string or null.
				out.write(new Gson().toJson(request).getBytes(StandardCharsets.UTF_8));
			}
			// HttpURLConnection throws from getInputStream on an HTTP error status, so such
			// answers also become the default failure instead of being parsed.
			try (Reader in = new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8)) {
				return new Gson().fromJson(in, DataFromServer.class);
			}
		} catch (Exception e) {
			// Any exception, a malformed answer included, is logged and swallowed, so callers test
			// isSuccess instead of catching.
			Log.w(TAG, "request failed", e);
			return DataFromServer.createDefaultFailed();
		}
	}

	/**
	 * Strings and null pass through untouched, and any other object becomes JSON text, so newData
	 * always reaches the server as text; e.g. a map holding only uid "u1" goes as the string
	 * {"uid":"u1"}, while submitForgotPassword sends the bare mail address.
	 */
	private static DataFromServer send(int processorId, int jobDispatchId, int actionId, Object newData) {
		return send(DataFromClient.n().setProcessorId(processorId).setJobDispatchId(jobDispatchId).setActionId(actionId)
				.setNewData(newData == null || newData instanceof String ? newData : new Gson().toJson(newData)));
	}

	/**
	 * PROCESSOR_USER job 1 uses actions 1 to 14, numbered by operation rather than by position
	 * here (cancel is 6, base info 7), so check the taken ids before adding one.
	 */
	public static DataFromServer login(LoginInfo2 loginInfo) {
		return send(PROCESSOR_USER, 1, 1, loginInfo);
	}

	public static DataFromServer logout(LogoutInfo logoutInfo) {
		return send(PROCESSOR_USER, 1, 2, logoutInfo);
	}

	public static DataFromServer submitRegister(UserRegisterDTO user) {
		return send(PROCESSOR_USER, 1, 3, user);
	}

	public static DataFromServer submitForgotPassword(String mail) {
		return send(PROCESSOR_USER, 1, 4, mail);
	}

	public static DataFromServer submitUpdatePassword(String oldPsw, String newPsw, String uid) {
		HashMap<String, String> data = new HashMap<>();
		data.put("oldPsw", oldPsw);
		data.put("newPsw", newPsw);
		data.put("uid", uid);
		return send(PROCESSOR_USER, 1, 5, data);
	}

	public static DataFromServer submitUpdateBaseInfo(String nickname, String sex, String uid) {
		HashMap<String, String> data = new HashMap<>();
		data.put("nickname", nickname);
		data.put("sex", sex);
		data.put("uid", uid);
		return send(PROCESSOR_USER, 1, 7, data);
	}

	public static DataFromServer submitUpdateWhatsUp(String whatsUp, String uid) {
		HashMap<String, String> data = new HashMap<>();
		data.put("whatsUp", whatsUp);
		data.put("uid", uid);
		return send(PROCESSOR_USER, 1, 8, data);
	}

	public static DataFromServer submitUpdateUserDesc(String userDesc, String uid) {
		HashMap<String, String> data = new HashMap<>();
		data.put("userDesc", userDesc);
		data.put("uid", uid);
		return send(PROCESSOR_USER, 1, 9, data);
	}

	public static DataFromServer submitCancelAccount(String uid) {
		return send(PROCESSOR_USER, 1, 6, uid);
	}

	/**
	 * fileType 0 a profile photo, 1 a voice introduction, 2 the avatar; the value is the stored file name.
	 */
	public static DataFromServer submitUploadProfileFile(String uid, int fileType, String filePath) {
		// Only the last segment of the path is sent as fileName; the local directory is not sent.
		HashMap<String, Object> data = profileFile(uid, fileType, new File(filePath).getName());
		try {
			// The whole file is read into memory and Base64-encoded without line breaks, so it
			// costs the file's bytes plus a string about a third larger.
			data.put("data", Base64.encodeToString(Files.readAllBytes(new File(filePath).toPath()), Base64.NO_WRAP));
		} catch (IOException e) {
			Log.w(TAG, "upload failed", e);
			// A read failure returns the failed answer without contacting the server.
			return DataFromServer.createDefaultFailed();
		}
		return send(PROCESSOR_USER, 1, 10, data);
	}

	/**
	 * The value is a JSON array of the stored file names (see parseProfileFiles).
	 */
	public static DataFromServer queryProfileFiles(String uid, int fileType) {
		return send(PROCESSOR_USER, 1, 11, profileFile(uid, fileType, null));
	}

	public static DataFromServer submitDeleteProfileFile(String uid, int fileType, String fileName) {
		return send(PROCESSOR_USER, 1, 13, profileFile(uid, fileType, fileName));
	}

	/**
	 * The value is "[photos, voices]".
	 */
	public static DataFromServer queryPhotosAndVoicesCount(String uid) {
		return send(PROCESSOR_USER, 1, 12, uid);
	}

	/**
	 * The value is a JSON array of arrays, the photo's file name first in each.
	 */
	public static DataFromServer fetchPhotoPreviews(String uid) {
		return send(PROCESSOR_USER, 1, 14, uid);
	}

	private static HashMap<String, Object> profileFile(String uid, int fileType, String fileName) {
		HashMap<String, Object> data = new HashMap<>();
		data.put("uid", uid);
		data.put("type", fileType);
		data.put("fileName", fileName);
		return data;
	}

	/**
	 * PROCESSOR_MESSAGE separates its areas by job dispatch id: 1 offline messages, 2 public keys,
	 * 3 chat files, 4 gifts.
	 */
	public static DataFromServer queryPublicKey(String uid) {
		return send(PROCESSOR_MESSAGE, 2, 1, uid);
	}

	public static DataFromServer submitPublicKey(String uid, String pbk) {
		HashMap<String, String> data = new HashMap<>();
		data.put("uid", uid);
		data.put("pbk", pbk);
		return send(PROCESSOR_MESSAGE, 2, 2, data);
	}

	/** Puts a chat file (image, voice, file, short video) on the server under its MD5. */
	public static DataFromServer submitUploadChatFile(String md5, byte[] content) {
		HashMap<String, String> data = new HashMap<>();
		data.put("md5", md5);
		// The content is encoded whole, and the md5 supplied by the caller is not checked against
		// it here.
		data.put("data", Base64.encodeToString(content, Base64.NO_WRAP));
		return send(PROCESSOR_MESSAGE, 3, 1, data);
	}

	public static DataFromServer queryGifts() {
		// No payload, so newData stays null through the private send.
		return send(PROCESSOR_MESSAGE, 4, 1, null);
	}

	/** How many of each gift the user received (a JSON object by gift ident). */
	public static DataFromServer queryGiftPackage(String uid) {
		return send(PROCESSOR_MESSAGE, 4, 2, uid);
	}

	public static DataFromServer submitGift(String fromUid, String toUid, String ident) {
		HashMap<String, String> data = new HashMap<>();
		data.put("from", fromUid);
		data.put("to", toUid);
		data.put("ident", ident);
		return send(PROCESSOR_MESSAGE, 4, 3, data);
	}

	/** The gifts of this kind the user gave or received: [{from, to, ident, time}], newest first. */
	public static DataFromServer queryGiftHistory(String uid, String ident) {
		HashMap<String, String> data = new HashMap<>();
		data.put("uid", uid);
		data.put("ident", ident);
		return send(PROCESSOR_MESSAGE, 4, 4, data);
	}

	public static DataFromServer queryFriendList(String uid) {
		return send(PROCESSOR_FRIEND, 1, 1, uid);
	}

	public static DataFromServer queryFriendInfo(boolean byMail, String mail, String uid) {
		HashMap<String, String> data = new HashMap<>();
		// The requester's uid comes from the logged-in user in the app container, not from the
		// parameters; the uid parameter goes as friendUid and byMail as the text "true" or
		// "false".
		data.put("uid", MyApplication.getInstance().getAppContainer().getLocalUserInfo().getUser_uid());
		data.put("byMail", String.valueOf(byMail));
		data.put("mail", mail);
		data.put("friendUid", uid);
		return send(PROCESSOR_FRIEND, 1, 2, data);
	}

	public static DataFromServer queryRandomFriends(String uid, String queryValue, String queryType) {
		HashMap<String, String> data = new HashMap<>();
		data.put("uid", uid);
		// queryValue is sent under the key sex and queryType under the key online.
		data.put("sex", queryValue);
		data.put("online", queryType);
		return send(PROCESSOR_FRIEND, 1, 3, data);
	}

	public static DataFromServer queryFriendRequests(String uid) {
		return send(PROCESSOR_FRIEND, 1, 4, uid);
	}

	public static DataFromServer submitProcessFriendRequest(String uid, String requesterUid, boolean accept) {
		HashMap<String, String> data = new HashMap<>();
		data.put("uid", uid);
		data.put("requesterUid", requesterUid);
		// accept goes as the text "true" or "false", not as a JSON boolean, because this map holds
		// strings.
		data.put("accept", String.valueOf(accept));
		return send(PROCESSOR_FRIEND, 1, 5, data);
	}

	public static DataFromServer submitAddFriendRequest(String uid, String friendUid) {
		HashMap<String, String> data = new HashMap<>();
		data.put("uid", uid);
		data.put("friendUid", friendUid);
		return send(PROCESSOR_FRIEND, 1, 8, data);
	}

	public static DataFromServer submitFriendRemark(String uid, String friendUid, String remark
			, String mobile, String moreDesc) {
		HashMap<String, String> data = new HashMap<>();
		data.put("uid", uid);
		data.put("friendUid", friendUid);
		data.put("remark", remark);
		data.put("mobile", mobile);
		data.put("moreDesc", moreDesc);
		return send(PROCESSOR_FRIEND, 1, 6, data);
	}

	public static DataFromServer submitDeleteFriend(String uid, String friendUid) {
		HashMap<String, String> data = new HashMap<>();
		data.put("uid", uid);
		data.put("friendUid", friendUid);
		return send(PROCESSOR_FRIEND, 1, 7, data);
	}

	public static DataFromServer queryOfflineMessages(String uid, String fromUid) {
		HashMap<String, String> data = new HashMap<>();
		data.put("uid", uid);
		data.put("fromUid", fromUid);
		return send(PROCESSOR_MESSAGE, 1, 1, data);
	}

	/**
	 * PROCESSOR_GROUP job 1 uses actions 1 to 15; the calls that take a gid build their maps with
	 * group, so the gid key is present even when null.
	 */
	public static DataFromServer queryGroupList(String uid) {
		return send(PROCESSOR_GROUP, 1, 1, uid);
	}

	public static DataFromServer queryGroupInfo(String gid, String uid) {
		return send(PROCESSOR_GROUP, 1, 2, group(gid, "uid", uid));
	}

	public static DataFromServer queryGroupMembers(String gid) {
		return send(PROCESSOR_GROUP, 1, 3, gid);
	}

	/**
	 * The value is "[allMuted, mySpeakable]", each 0 or 1.
	 */
	public static DataFromServer querySpeechStatus(String gid, String uid) {
		return send(PROCESSOR_GROUP, 1, 4, group(gid, "uid", uid));
	}

	/**
	 * The value is the new group (see parseGroupEntityExtend).
	 */
	public static DataFromServer submitCreateGroup(String ownerUid, String ownerNickname, ArrayList members) {
		// No gid exists before creation, so the map holds gid as null, with ownerUid as the user
		// key.
		HashMap<String, Object> data = group(null, "ownerUid", ownerUid);
		data.put("ownerNickname", ownerNickname);
		data.put("members", members);
		return send(PROCESSOR_GROUP, 1, 5, data);
	}

	/**
	 * joinBy "0" is an invitation by a member; members are [gid, uid, nickname] rows. "1" done, "2" the group is full.
	 */
	public static DataFromServer submitInviteMembers(String joinBy, String inviterUid, String inviterNickname
			, String gid, ArrayList members) {
		// The user key is inviterUid here; a self-join as JoinGroupActivity sends it puts the same
		// uid in inviterUid and in the one member row.
		HashMap<String, Object> data = group(gid, "inviterUid", inviterUid);
		data.put("joinBy", joinBy);
		data.put("inviterNickname", inviterNickname);
		data.put("members", members);
		return send(PROCESSOR_GROUP, 1, 6, data);
	}

	public static DataFromServer submitRemoveMembers(String ownerUid, String ownerNickname, String gid
			, ArrayList members) {
		HashMap<String, Object> data = group(gid, "ownerUid", ownerUid);
		data.put("ownerNickname", ownerNickname);
		data.put("members", members);
		return send(PROCESSOR_GROUP, 1, 7, data);
	}

	/**
	 * "1" done, "2" not the owner, "3" the new owner is not in the group.
	 */
	public static DataFromServer submitTransferOwner(String ownerUid, String newOwnerUid
			, String newOwnerNickname, String gid) {
		HashMap<String, Object> data = group(gid, "ownerUid", ownerUid);
		data.put("newOwnerUid", newOwnerUid);
		data.put("newOwnerNickname", newOwnerNickname);
		return send(PROCESSOR_GROUP, 1, 8, data);
	}

	public static DataFromServer submitQuitGroupToServer(String uid, String nickname, String gid
			, ArrayList members) {
		HashMap<String, Object> data = group(gid, "uid", uid);
		data.put("nickname", nickname);
		data.put("members", members);
		return send(PROCESSOR_GROUP, 1, 9, data);
	}

	public static DataFromServer submitDismissGroupToServer(String uid, String nickname, String gid) {
		HashMap<String, Object> data = group(gid, "uid", uid);
		data.put("nickname", nickname);
		return send(PROCESSOR_GROUP, 1, 10, data);
	}

	public static DataFromServer submitGroupNameModifyToServer(String newName, String gid, String uid
			, String nickname) {
		HashMap<String, Object> data = group(gid, "uid", uid);
		data.put("newName", newName);
		data.put("nickname", nickname);
		return send(PROCESSOR_GROUP, 1, 11, data);
	}

	public static DataFromServer submitGroupNicknameModifyToServer(String newNickname, String gid, String uid) {
		HashMap<String, Object> data = group(gid, "uid", uid);
		data.put("newNickname", newNickname);
		return send(PROCESSOR_GROUP, 1, 12, data);
	}

	public static DataFromServer submitGroupNoticeModifyToServer(String notice, String uid, String gid) {
		HashMap<String, Object> data = group(gid, "uid", uid);
		data.put("notice", notice);
		return send(PROCESSOR_GROUP, 1, 13, data);
	}

	public static DataFromServer submitGroupMuteToServer(Integer mute, String uid, String gid, String gname) {
		HashMap<String, Object> data = group(gid, "uid", uid);
		// mute sits in an Object map, so Gson writes it as a JSON number inside the payload text.
		data.put("mute", mute);
		data.put("gname", gname);
		return send(PROCESSOR_GROUP, 1, 14, data);
	}

	/**
	 * Whether a member may speak while the whole group is muted (owner only).
	 */
	public static DataFromServer submitMemberSpeechable(String uid, String gid, String memberUid, boolean speechable) {
		HashMap<String, Object> data = group(gid, "uid", uid);
		data.put("memberUid", memberUid);
		// speechable stays a Boolean and reaches the server as JSON true or false, unlike the
		// friend calls, which send booleans as text.
		data.put("speechable", speechable);
		return send(PROCESSOR_GROUP, 1, 15, data);
	}

	/**
	 * Starts a payload with gid and one user id under a key the caller picks, because the group
	 * actions name that user differently: uid, ownerUid or inviterUid.
	 */
	private static HashMap<String, Object> group(String gid, String userKey, String uid) {
		HashMap<String, Object> data = new HashMap<>();
		data.put("gid", gid);
		data.put(userKey, uid);
		return data;
	}

	public static UserEntityExtend parseUserEntityExtend(String json) {
		return fromJson(json, UserEntityExtend.class);
	}

	public static GroupEntityExtend parseGroupEntityExtend(String json) {
		return fromJson(json, GroupEntityExtend.class);
	}

	/**
	 * The list parsers return raw ArrayLists whose element type comes only from the TypeToken, so
	 * callers cast each element to UserEntityExtend, UserEntity, GroupEntityExtend and so on.
	 */
	public static ArrayList parseFriendList(String json) {
		return fromJson(json, new TypeToken<ArrayList<UserEntityExtend>>(){}.getType());
	}

	public static ArrayList parseUserList(String json) {
		return fromJson(json, new TypeToken<ArrayList<UserEntity>>(){}.getType());
	}

	public static ArrayList parseFriendRequests(String json) {
		// Decodes the same element type as parseUserList.
		return fromJson(json, new TypeToken<ArrayList<UserEntity>>(){}.getType());
	}

	public static ArrayList parseGroupList(String json) {
		return fromJson(json, new TypeToken<ArrayList<GroupEntityExtend>>(){}.getType());
	}

	public static ArrayList parseGroupMembers(String json) {
		return fromJson(json, new TypeToken<ArrayList<GroupMemberEntity>>(){}.getType());
	}

	public static ArrayList<String> parseProfileFiles(String json) {
		return fromJson(json, new TypeToken<ArrayList<String>>(){}.getType());
	}

	public static ArrayList parseOfflineMessages(String json) {
		return fromJson(json, new TypeToken<ArrayList<OfflineMsgDTO>>(){}.getType());
	}

	/**
	 * Null, empty and whitespace-only text give null rather than an exception; malformed JSON is
	 * not caught here, so Gson's exception reaches the caller.
	 */
	private static <T> T fromJson(String json, Type type) {
		if (json == null || json.trim().isEmpty())
			return null;
		return new Gson().fromJson(json, type);
	}
}
