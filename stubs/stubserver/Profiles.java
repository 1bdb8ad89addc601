// Part of the stand-in app server (see StubServer): profile updates, and each user's avatar, profile photos and voice
// introductions (uploaded, listed, deleted, and served by GET at /avatar?uid=... and /profile_files/<name>).
package stubserver;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class Profiles {

	static final int PHOTO = 0, VOICE = 1, AVATAR = 2;

	private final StubServer server;
	/** Stored file name to its bytes. */
	final Map<String, byte[]> files = new HashMap<>();
	/** uid to the names of its photos (index 0) and voices (index 1), oldest first. */
	private final Map<String, List<List<String>>> owned = new HashMap<>();
	/** Not reset: a stored name is never used twice, as clients cache files by name. */
	private int nextFile = 1;

	Profiles(StubServer server) {
		this.server = server;
	}

	void reset() {
		files.clear();
		owned.clear();
	}

	List<String> filesOf(String uid, int type) {
		return owned.computeIfAbsent(uid, k -> List.of(new ArrayList<>(), new ArrayList<>())).get(type);
	}

	void register() {
		server.on(1008, 1, 7, d -> update(d, (u, o) -> {
			u.nickname = Accounts.str(o, "nickname");
			u.user_sex = Accounts.str(o, "sex");
		}));
		server.on(1008, 1, 8, d -> update(d, (u, o) -> u.whatsUp = Accounts.str(o, "whatsUp")));
		server.on(1008, 1, 9, d -> update(d, (u, o) -> u.userDesc = Accounts.str(o, "userDesc")));
		server.on(1008, 1, 10, this::upload);
		server.on(1008, 1, 11, d -> {
			JsonObject o = Accounts.json(d);
			return StubServer.okJson(filesOf(Accounts.str(o, "uid"), o.get("type").getAsInt()));
		});
		server.on(1008, 1, 12, uid -> StubServer.okJson(new int[] {filesOf(uid, PHOTO).size(), filesOf(uid, VOICE).size()}));
		server.on(1008, 1, 13, this::delete);
		server.on(1008, 1, 14, uid -> {
			List<List<String>> previews = new ArrayList<>();
			for (String name : filesOf(uid, PHOTO))
				previews.add(List.of(name));
			return StubServer.okJson(previews);
		});
		server.serve("/profile_files/", ex -> send(ex, stored(ex.getRequestURI().getPath().substring("/profile_files/".length()))));
		server.serve("/avatar", ex -> {
			Accounts.User u;
			synchronized (server) {
				u = server.accounts.users.get(query(ex, "uid"));
			}
			send(ex, u == null ? null : stored(u.userAvatarFileName));
		});
	}

	private interface Change {
		void apply(Accounts.User user, JsonObject request);
	}

	private StubServer.Reply update(String newData, Change change) {
		JsonObject o = Accounts.json(newData);
		Accounts.User u = server.accounts.users.get(Accounts.str(o, "uid"));
		if (u == null)
			return StubServer.fail("no such user");
		change.apply(u, o);
		return StubServer.ok("1");
	}

	private StubServer.Reply upload(String newData) {
		JsonObject o = Accounts.json(newData);
		String uid = Accounts.str(o, "uid");
		int type = o.get("type").getAsInt();
		Accounts.User u = server.accounts.users.get(uid);
		String data = Accounts.str(o, "data");
		if (u == null || data == null || type < PHOTO || type > AVATAR)
			return StubServer.fail("bad upload");
		String original = String.valueOf(Accounts.str(o, "fileName"));
		String name = uid + "_" + type + "_" + (nextFile++) + original.substring(Math.max(0, original.lastIndexOf('.')));
		files.put(name, Base64.getDecoder().decode(data));
		if (type == AVATAR) {
			if (u.userAvatarFileName != null)
				files.remove(u.userAvatarFileName);
			u.userAvatarFileName = name;
		} else
			filesOf(uid, type).add(name);
		return StubServer.ok(name);
	}

	private StubServer.Reply delete(String newData) {
		JsonObject o = Accounts.json(newData);
		String name = Accounts.str(o, "fileName");
		if (!filesOf(Accounts.str(o, "uid"), o.get("type").getAsInt()).remove(name))
			return StubServer.fail("no such file");
		files.remove(name);
		return StubServer.ok("1");
	}

	/** A stored file; a thumbnail ("th_" + name) is served as the picture itself. */
	private byte[] stored(String name) {
		synchronized (server) {
			if (name != null && !files.containsKey(name) && name.startsWith("th_"))
				name = name.substring(3);
			return name == null ? null : files.get(name);
		}
	}

	private static String query(HttpExchange ex, String name) {
		String q = ex.getRequestURI().getRawQuery();
		if (q != null)
			for (String pair : q.split("&"))
				if (pair.startsWith(name + "="))
					return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
		return null;
	}

	private void send(HttpExchange ex, byte[] body) throws IOException {
		ex.getRequestBody().readAllBytes();
		if (body == null) {
			ex.sendResponseHeaders(404, -1);
			ex.close();
			return;
		}
		ex.sendResponseHeaders(200, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}
}
