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

	/**
	 * POSTs the request as JSON to the app server from the setting http_server_url. A failed
	 * connection answers as a failed request.
	 */
	public static DataFromServer send(DataFromClient request) {
		try {
			HttpURLConnection conn = HttpsUtils.openConnection2(MyApplication.getInstance().getString(R.string.http_server_url));
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(20000);
			conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
			try (OutputStream out = conn.getOutputStream()) {
				out.write(new Gson().toJson(request).getBytes(StandardCharsets.UTF_8));
			}
			try (Reader in = new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8)) {
				return new Gson().fromJson(in, DataFromServer.class);
			}
		} catch (Exception e) {
			Log.w(TAG, "request failed", e);
			return DataFromServer.createDefaultFailed();
		}
	}

	private static DataFromServer send(int processorId, int jobDispatchId, int actionId, Object newData) {
		return send(DataFromClient.n().setProcessorId(processorId).setJobDispatchId(jobDispatchId).setActionId(actionId)
				.setNewData(newData == null || newData instanceof String ? newData : new Gson().toJson(newData)));
	}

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
		throw new UnsupportedOperationException();
	}

	public static DataFromServer submitUpdateWhatsUp(String whatsUp, String uid) {
		throw new UnsupportedOperationException();
	}

	public static DataFromServer submitUpdateUserDesc(String userDesc, String uid) {
		throw new UnsupportedOperationException();
	}

	public static DataFromServer submitCancelAccount(String uid) {
		return send(PROCESSOR_USER, 1, 6, uid);
	}

	public static DataFromServer submitUploadProfileFile(String uid, int fileType, String filePath) {
		throw new UnsupportedOperationException();
	}

	public static DataFromServer queryProfileFiles(String uid, int fileType) {
		throw new UnsupportedOperationException();
	}

	public static DataFromServer queryPhotosAndVoicesCount(String uid) {
		throw new UnsupportedOperationException();
	}

	public static DataFromServer fetchPhotoPreviews(String uid) {
		throw new UnsupportedOperationException();
	}

	public static DataFromServer queryPublicKey(String uid) {
		throw new UnsupportedOperationException();
	}

	public static DataFromServer queryFriendList(String uid) {
		throw new UnsupportedOperationException();
	}

	public static DataFromServer queryFriendInfo(boolean byMail, String mail, String uid) {
		throw new UnsupportedOperationException();
	}

	public static DataFromServer queryRandomFriends(String uid, String queryValue, String queryType) {
		throw new UnsupportedOperationException();
	}

	public static DataFromServer queryFriendRequests(String uid) {
		throw new UnsupportedOperationException();
	}

	public static DataFromServer submitProcessFriendRequest(String uid, String requesterUid, boolean accept) {
		throw new UnsupportedOperationException();
	}

	public static DataFromServer submitFriendRemark(String uid, String friendUid, String remark
			, String mobile, String moreDesc) {
		throw new UnsupportedOperationException();
	}

	public static DataFromServer submitDeleteFriend(String uid, String friendUid) {
		throw new UnsupportedOperationException();
	}

	public static DataFromServer queryOfflineMessages(String uid, String fromUid) {
		throw new UnsupportedOperationException();
	}

	public static DataFromServer queryGroupList(String uid) {
		throw new UnsupportedOperationException();
	}

	public static DataFromServer queryGroupInfo(String gid, String uid) {
		throw new UnsupportedOperationException();
	}

	public static DataFromServer queryGroupMembers(String gid) {
		throw new UnsupportedOperationException();
	}

	/**
	 * The value is "[allMuted, mySpeakable]", each 0 or 1.
	 */
	public static DataFromServer querySpeechStatus(String gid, String uid) {
		throw new UnsupportedOperationException();
	}

	public static DataFromServer submitCreateGroup(String ownerUid, String ownerNickname, ArrayList members) {
		throw new UnsupportedOperationException();
	}

	public static DataFromServer submitInviteMembers(String joinBy, String inviterUid, String inviterNickname
			, String gid, ArrayList members) {
		throw new UnsupportedOperationException();
	}

	public static DataFromServer submitRemoveMembers(String ownerUid, String ownerNickname, String gid
			, ArrayList members) {
		throw new UnsupportedOperationException();
	}

	public static DataFromServer submitTransferOwner(String ownerUid, String newOwnerUid
			, String newOwnerNickname, String gid) {
		throw new UnsupportedOperationException();
	}

	public static DataFromServer submitQuitGroupToServer(String uid, String nickname, String gid
			, ArrayList members) {
		throw new UnsupportedOperationException();
	}

	public static DataFromServer submitDismissGroupToServer(String uid, String nickname, String gid) {
		throw new UnsupportedOperationException();
	}

	public static DataFromServer submitGroupNameModifyToServer(String newName, String gid, String uid
			, String nickname) {
		throw new UnsupportedOperationException();
	}

	public static DataFromServer submitGroupNicknameModifyToServer(String newNickname, String gid, String uid) {
		throw new UnsupportedOperationException();
	}

	public static DataFromServer submitGroupNoticeModifyToServer(String notice, String uid, String gid) {
		throw new UnsupportedOperationException();
	}

	public static DataFromServer submitGroupMuteToServer(Integer mute, String uid, String gid, String gname) {
		throw new UnsupportedOperationException();
	}

	public static UserEntityExtend parseUserEntityExtend(String json) {
		return fromJson(json, UserEntityExtend.class);
	}

	public static GroupEntityExtend parseGroupEntityExtend(String json) {
		return fromJson(json, GroupEntityExtend.class);
	}

	public static ArrayList parseFriendList(String json) {
		return fromJson(json, new TypeToken<ArrayList<UserEntityExtend>>(){}.getType());
	}

	public static ArrayList parseUserList(String json) {
		return fromJson(json, new TypeToken<ArrayList<UserEntity>>(){}.getType());
	}

	public static ArrayList parseFriendRequests(String json) {
		return fromJson(json, new TypeToken<ArrayList<UserEntity>>(){}.getType());
	}

	public static ArrayList parseGroupList(String json) {
		return fromJson(json, new TypeToken<ArrayList<GroupEntityExtend>>(){}.getType());
	}

	public static ArrayList parseGroupMembers(String json) {
		return fromJson(json, new TypeToken<ArrayList<GroupMemberEntity>>(){}.getType());
	}

	public static ArrayList parseOfflineMessages(String json) {
		return fromJson(json, new TypeToken<ArrayList<OfflineMsgDTO>>(){}.getType());
	}

	private static <T> T fromJson(String json, Type type) {
		if (json == null || json.trim().isEmpty())
			return null;
		return new Gson().fromJson(json, type);
	}
}
