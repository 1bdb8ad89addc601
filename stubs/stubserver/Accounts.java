// Part of the stand-in app server (see StubServer): users, their passwords and profiles, and the account requests.
package stubserver;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

class Accounts {

	/** A user as the app's UserEntity reads it; the password never leaves the server. */
	static class User {
		String user_uid;
		String user_mail;
		String nickname;
		String user_sex;
		String whatsUp;
		String userDesc;
		String userAvatarFileName;
		String maxFriend = "300";
		String register_time;
		String latest_login_time;
		transient String psw;
	}

	private final StubServer server;
	final Map<String, User> users = new LinkedHashMap<>();
	private int nextUid;

	Accounts(StubServer server) {
		this.server = server;
		reset();
	}

	void reset() {
		users.clear();
		nextUid = 400001;
	}

	static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
	}

	static JsonObject json(String newData) {
		return JsonParser.parseString(newData).getAsJsonObject();
	}

	static String str(JsonObject o, String name) {
		return o.has(name) && !o.get(name).isJsonNull() ? o.get(name).getAsString() : null;
	}

	/** The user whose uid or mail (any case) is the given name. */
	User find(String uidOrMail) {
		if (uidOrMail == null)
			return null;
		User byUid = users.get(uidOrMail);
		if (byUid != null)
			return byUid;
		for (User u : users.values())
			if (uidOrMail.equalsIgnoreCase(u.user_mail))
				return u;
		return null;
	}

	boolean checkPassword(String uid, String psw) {
		User u = users.get(uid);
		return u != null && u.psw.equals(psw);
	}

	void register() {
		server.on(1008, 1, 1, this::login);
		server.on(1008, 1, 2, d -> StubServer.ok("1"));
		server.on(1008, 1, 3, this::registerUser);
		server.on(1008, 1, 4, d -> find(d) == null ? StubServer.fail("no such mail") : StubServer.ok("1"));
		server.on(1008, 1, 5, this::updatePassword);
		server.on(1008, 1, 6, this::cancelAccount);
	}

	private StubServer.Reply login(String newData) {
		JsonObject o = json(newData);
		User u = find(str(o, "loginName"));
		if (u == null || !u.psw.equals(str(o, "loginPsw")))
			return StubServer.fail("wrong name or password");
		u.latest_login_time = now();
		return StubServer.okJson(u);
	}

	private StubServer.Reply registerUser(String newData) {
		JsonObject o = json(newData);
		String mail = str(o, "user_mail");
		String psw = str(o, "user_psw");
		if (mail == null || psw == null || find(mail) != null)
			return StubServer.fail("mail already registered");
		User u = new User();
		u.user_uid = String.valueOf(nextUid++);
		u.user_mail = mail.toLowerCase(Locale.ROOT);
		u.nickname = str(o, "nickname");
		u.user_sex = str(o, "user_sex");
		u.psw = psw;
		u.register_time = now();
		users.put(u.user_uid, u);
		return StubServer.ok(u.user_uid);
	}

	private StubServer.Reply updatePassword(String newData) {
		JsonObject o = json(newData);
		User u = users.get(str(o, "uid"));
		if (u == null)
			return StubServer.fail("no such user");
		if (!u.psw.equals(str(o, "oldPsw")))
			return StubServer.ok("2");
		u.psw = str(o, "newPsw");
		return StubServer.ok("1");
	}

	private StubServer.Reply cancelAccount(String uid) {
		if (users.remove(uid) == null)
			return StubServer.fail("no such user");
		server.friends.forget(uid);
		server.im.kick(uid, 2, "account cancelled");
		return StubServer.ok("1");
	}
}
