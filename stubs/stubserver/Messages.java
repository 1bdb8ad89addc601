// Part of the stand-in app server (see StubServer): the offline-message query, public keys, and the files
// (images, voice, files, short videos) the chat messages name by MD5, and the gifts users give each other. Processor 1010;
// files come back by GET /chatfile/.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Base64;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class Messages {

	private final StubServer server;
	private final Map<String, String> publicKeys = new HashMap<>();
	private final Map<String, String> files = new HashMap<>();
	/** The gifts given: {from, to, ident, time}, oldest first. */
	private final List<JsonObject> gifts = new ArrayList<>();
	/** The gifts that can be given: ident, name, price in coins. */
	private static final String[][] CATALOGUE = { { "rose", "Rose", "10" }, { "cake", "Cake", "50" }, { "star", "Star", "200" } };

	Messages(StubServer server) {
		this.server = server;
	}

	void reset() {
		publicKeys.clear();
		files.clear();
		gifts.clear();
	}

	void register() {
		server.on(1010, 1, 1, this::offlineMessages);
		server.on(1010, 2, 1, uid -> publicKeys.containsKey(uid) ? StubServer.ok(publicKeys.get(uid)) : StubServer.fail("no key"));
		server.on(1010, 2, 2, this::savePublicKey);
		server.on(1010, 3, 1, this::upload);
		server.serve("/chatfile/", this::download);
		server.on(1010, 4, 1, d -> StubServer.ok(catalogue().toString()));
		server.on(1010, 4, 2, this::giftPackage);
		server.on(1010, 4, 3, this::giveGift);
		server.on(1010, 4, 4, this::giftHistory);
	}

	/** GET /chatfile/{md5}/{file name}: the file's bytes, 404 when none was uploaded. */
	private void download(HttpExchange ex) throws IOException {
		String md5 = ex.getRequestURI().getPath().substring("/chatfile/".length()).split("/")[0];
		String data;
		synchronized (server) {
			data = files.get(md5);
		}
		ex.getRequestBody().readAllBytes();
		if (data == null) {
			ex.sendResponseHeaders(404, -1);
			ex.close();
			return;
		}
		byte[] body = Base64.getDecoder().decode(data);
		ex.sendResponseHeaders(200, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	/** newData {uid, fromUid}: the chat messages kept for uid (from fromUid, or all), as OfflineMsgDTOs. */
	private StubServer.Reply offlineMessages(String newData) {
		JsonObject q = Accounts.json(newData);
		String uid = Accounts.str(q, "uid");
		JsonArray list = new JsonArray();
		for (ImServer.Stored m : server.im.takeOffline(uid, Accounts.str(q, "fromUid"))) {
			String chatType = m.typeu == 3 ? "0" : m.typeu == 43 ? "1" : m.typeu == 45 ? "2" : null;
			JsonElement body = chatType == null ? null : parse(m.data);
			if (body == null || !body.isJsonObject()) {
				server.im.deliver(m.from, uid, m.fp, m.typeu, m.data);
				continue;
			}
			JsonObject b = body.getAsJsonObject();
			JsonObject dto = new JsonObject();
			for (String quote : new String[] { "quote_fp", "quote_sender_uid", "quote_sender_nick", "quote_status", "quote_content", "quote_type" })
				if (b.has(quote))
					dto.add(quote, b.get(quote));
			Accounts.User sender = server.accounts.users.get(m.from);
			dto.addProperty("chat_type", chatType);
			dto.add("msg_type", b.get("ty"));
			dto.addProperty("user_uid", m.from);
			dto.addProperty("nickName", b.has("nickName") ? Accounts.str(b, "nickName") : sender == null ? null : sender.nickname);
			dto.addProperty("friend_user_uid", uid);
			dto.addProperty("group_id", "2".equals(chatType) ? Accounts.str(b, "t") : null);
			dto.addProperty("msg_content", Accounts.str(b, "m"));
			dto.addProperty("msg_content2", m.fp);
			dto.addProperty("history_time2", String.valueOf(m.time));
			list.add(dto);
		}
		return StubServer.ok(list.toString());
	}

	private static JsonElement parse(String data) {
		try {
			return data == null ? null : JsonParser.parseString(data);
		} catch (RuntimeException e) {
			return null;
		}
	}

	String publicKey(String uid) {
		return publicKeys.get(uid);
	}

	/** newData {uid, pbk}. */
	private StubServer.Reply savePublicKey(String newData) {
		JsonObject o = Accounts.json(newData);
		publicKeys.put(Accounts.str(o, "uid"), Accounts.str(o, "pbk"));
		return StubServer.ok(null);
	}

	/** newData {md5, data}: data is the file's bytes in Base64. */
	private StubServer.Reply upload(String newData) {
		JsonObject o = Accounts.json(newData);
		files.put(Accounts.str(o, "md5"), Accounts.str(o, "data"));
		return StubServer.ok(Accounts.str(o, "md5"));
	}

	private static JsonArray catalogue() {
		JsonArray list = new JsonArray();
		for (String[] g : CATALOGUE) {
			JsonObject o = new JsonObject();
			o.addProperty("ident", g[0]);
			o.addProperty("name", g[1]);
			o.addProperty("price", Integer.parseInt(g[2]));
			list.add(o);
		}
		return list;
	}

	/** newData uid: how many of each gift uid has received. */
	private StubServer.Reply giftPackage(String uid) {
		JsonObject counts = new JsonObject();
		for (JsonObject g : gifts) {
			if (uid.equals(Accounts.str(g, "to"))) {
				String ident = Accounts.str(g, "ident");
				counts.addProperty(ident, counts.has(ident) ? counts.get(ident).getAsInt() + 1 : 1);
			}
		}
		return StubServer.ok(counts.toString());
	}

	/** newData {from, to, ident}. */
	private StubServer.Reply giveGift(String newData) {
		JsonObject g = Accounts.json(newData);
		String ident = Accounts.str(g, "ident");
		boolean known = false;
		for (String[] c : CATALOGUE)
			known |= c[0].equals(ident);
		if (!known || !server.accounts.users.containsKey(Accounts.str(g, "to")))
			return StubServer.fail("no such gift or user");
		g.addProperty("time", System.currentTimeMillis());
		gifts.add(g);
		return StubServer.ok("1");
	}

	/** newData {uid, ident}: the gifts of this kind uid gave or received, newest first. */
	private StubServer.Reply giftHistory(String newData) {
		JsonObject q = Accounts.json(newData);
		String uid = Accounts.str(q, "uid");
		JsonArray list = new JsonArray();
		for (int i = gifts.size() - 1; i >= 0; i--) {
			JsonObject g = gifts.get(i);
			if (Accounts.str(q, "ident").equals(Accounts.str(g, "ident")) && (uid.equals(Accounts.str(g, "from")) || uid.equals(Accounts.str(g, "to"))))
				list.add(g);
		}
		return StubServer.ok(list.toString());
	}
}
