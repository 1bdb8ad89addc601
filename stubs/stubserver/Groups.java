// Part of the stand-in app server (see StubServer): groups, their members, owner, notice, nicknames in the group,
// mute-all and who may still speak. Processor 1011. Group chat goes through the IM server: a client sends its
// message to "0" as typeu 44 and every other member gets it as typeu 45 (the world channel "-1": everyone online).
// Members are told of changes as typeu 46 (you were invited: the group), 47 (a notice), 48 (a notice, then
// re-read the group: members removed), 49 (the same: a member quit, the group dismissed), 50 (the same: new
// owner), 51 (renamed), 52 (mute-all changed), 53 (who may speak changed).
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

class Groups {

	static final int MAX_MEMBERS = 500;

	static class Group {
		String gid;
		String name;
		String owner;
		String notice;
		String noticeUid;
		String noticeNick;
		String noticeTime;
		String createTime;
		int muted;
		final Map<String, String> members = new LinkedHashMap<>();
		final Set<String> speechable = new LinkedHashSet<>();
	}

	private final StubServer server;
	private final Map<String, Group> groups = new LinkedHashMap<>();
	private final Set<String> dismissed = new HashSet<>();
	private int nextGid;

	Groups(StubServer server) {
		this.server = server;
		reset();
	}

	void reset() {
		groups.clear();
		dismissed.clear();
		nextGid = 800001;
	}

	void register() {
		server.on(1011, 1, 1, this::groupList);
		server.on(1011, 1, 2, d -> info(Accounts.json(d)));
		server.on(1011, 1, 3, this::members);
		server.on(1011, 1, 4, this::speechStatus);
		server.on(1011, 1, 5, this::create);
		server.on(1011, 1, 6, this::invite);
		server.on(1011, 1, 7, this::remove);
		server.on(1011, 1, 8, this::transfer);
		server.on(1011, 1, 9, this::quit);
		server.on(1011, 1, 10, this::dismiss);
		server.on(1011, 1, 11, this::rename);
		server.on(1011, 1, 12, this::nickname);
		server.on(1011, 1, 13, this::notice);
		server.on(1011, 1, 14, this::muteAll);
		server.on(1011, 1, 15, this::setSpeechable);
		server.im.onServerData(44, this::fanOut);
	}

	private String nick(String uid) {
		Accounts.User u = server.accounts.users.get(uid);
		return u == null ? uid : u.nickname;
	}

	private String nickIn(Group g, String uid) {
		String n = g.members.get(uid);
		return n == null || n.trim().isEmpty() ? nick(uid) : n;
	}

	/** The group as the app's GroupEntityExtend reads it, for the given user. */
	private JsonObject entity(Group g, String uid) {
		JsonObject o = new JsonObject();
		o.addProperty("g_id", g.gid);
		o.addProperty("g_name", g.name);
		o.addProperty("g_owner_user_uid", g.owner);
		o.addProperty("g_owner_name", nickIn(g, g.owner));
		o.addProperty("g_member_count", String.valueOf(g.members.size()));
		o.addProperty("g_notice", g.notice == null ? "" : g.notice);
		o.addProperty("g_notice_updateuid", g.noticeUid);
		o.addProperty("g_notice_updatenick", g.noticeNick);
		o.addProperty("g_notice_updatetime", g.noticeTime);
		o.addProperty("nickname_ingroup", g.members.get(uid) == null ? "" : g.members.get(uid));
		o.addProperty("create_time", g.createTime);
		o.addProperty("shared_preferences", g.muted);
		o.addProperty("myself_in_group", g.members.containsKey(uid));
		o.add("speechableUserList", speechableList(g));
		return o;
	}

	private JsonArray speechableList(Group g) {
		JsonArray a = new JsonArray();
		a.add(g.owner);
		for (String uid : g.speechable)
			if (!uid.equals(g.owner))
				a.add(uid);
		return a;
	}

	private boolean maySpeak(Group g, String uid) {
		return g.muted != 1 || uid.equals(g.owner) || g.speechable.contains(uid);
	}

	private void tell(Group g, String except, int typeu, String data) {
		for (String uid : new ArrayList<>(g.members.keySet()))
			if (!uid.equals(except))
				server.im.deliver("0", uid, null, typeu, data);
	}

	/** A system notice (MsgBody4Group of type 90) for the group. */
	private static String notice(Group g, String text) {
		JsonObject o = new JsonObject();
		o.addProperty("ty", 90);
		o.addProperty("t", g.gid);
		o.addProperty("m", text);
		return o.toString();
	}

	private void invited(Group g, String uid, String inviterNick) {
		JsonObject o = entity(g, uid);
		o.addProperty("initveBeNickName", inviterNick);
		server.im.deliver("0", uid, null, 46, o.toString());
	}

	private static List<String[]> memberRows(JsonObject o) {
		List<String[]> rows = new ArrayList<>();
		JsonElement list = o.get("members");
		if (list != null && list.isJsonArray())
			for (JsonElement e : list.getAsJsonArray()) {
				if (e.isJsonArray()) {
					JsonArray a = e.getAsJsonArray();
					rows.add(new String[] { a.get(1).getAsString(), a.size() > 2 && !a.get(2).isJsonNull() ? a.get(2).getAsString() : null });
				} else {
					JsonObject m = e.getAsJsonObject();
					rows.add(new String[] { Accounts.str(m, "user_uid"), Accounts.str(m, "nickname") });
				}
			}
		return rows;
	}

	private static String names(List<String> nicks) {
		return String.join("、", nicks);
	}

	private StubServer.Reply groupList(String uid) {
		JsonArray a = new JsonArray();
		for (Group g : groups.values())
			if (g.members.containsKey(uid))
				a.add(entity(g, uid));
		return StubServer.ok(a.toString());
	}

	private StubServer.Reply info(JsonObject q) {
		String gid = Accounts.str(q, "gid");
		Group g = groups.get(gid);
		if (g != null)
			return StubServer.ok(entity(g, Accounts.str(q, "uid")).toString());
		if (!dismissed.contains(gid))
			return StubServer.fail("no such group");
		JsonObject o = new JsonObject();
		o.addProperty("g_id", gid);
		o.addProperty("myself_in_group", false);
		return StubServer.ok(o.toString());
	}

	private StubServer.Reply members(String gid) {
		Group g = groups.get(gid);
		if (g == null)
			return StubServer.fail("no such group");
		JsonArray a = new JsonArray();
		for (Map.Entry<String, String> m : g.members.entrySet()) {
			JsonObject o = new JsonObject();
			Accounts.User u = server.accounts.users.get(m.getKey());
			o.addProperty("g_id", gid);
			o.addProperty("user_uid", m.getKey());
			o.addProperty("nickname", nick(m.getKey()));
			o.addProperty("nickname_ingroup", m.getValue());
			o.addProperty("userAvatarFileName", u == null ? null : u.userAvatarFileName);
			a.add(o);
		}
		return StubServer.ok(a.toString());
	}

	private StubServer.Reply speechStatus(String newData) {
		JsonObject q = Accounts.json(newData);
		Group g = groups.get(Accounts.str(q, "gid"));
		if (g == null)
			return StubServer.fail("no such group");
		return StubServer.ok("[" + g.muted + "," + (maySpeak(g, Accounts.str(q, "uid")) ? 1 : 0) + "]");
	}

	private StubServer.Reply create(String newData) {
		JsonObject q = Accounts.json(newData);
		String owner = Accounts.str(q, "ownerUid");
		if (server.accounts.users.get(owner) == null)
			return StubServer.fail("no such user");
		Group g = new Group();
		g.gid = String.valueOf(nextGid++);
		g.owner = owner;
		g.createTime = Accounts.now();
		g.members.put(owner, null);
		for (String[] m : memberRows(q))
			if (server.accounts.users.containsKey(m[0]))
				g.members.putIfAbsent(m[0], null);
		if (g.members.size() < 2)
			return StubServer.fail("no member picked");
		List<String> nicks = new ArrayList<>();
		for (String uid : g.members.keySet())
			if (nicks.size() < 3)
				nicks.add(nick(uid));
		g.name = names(nicks);
		groups.put(g.gid, g);
		String ownerNick = Accounts.str(q, "ownerNickname");
		for (String uid : g.members.keySet())
			if (!uid.equals(owner))
				invited(g, uid, ownerNick);
		return StubServer.ok(entity(g, owner).toString());
	}

	private StubServer.Reply invite(String newData) {
		JsonObject q = Accounts.json(newData);
		Group g = groups.get(Accounts.str(q, "gid"));
		String inviter = Accounts.str(q, "inviterUid");
		boolean byInvite = "0".equals(Accounts.str(q, "joinBy"));
		if (g == null || (byInvite && !g.members.containsKey(inviter)))
			return StubServer.fail("not in the group");
		List<String> added = new ArrayList<>();
		for (String[] m : memberRows(q))
			if (server.accounts.users.containsKey(m[0]) && !g.members.containsKey(m[0]) && !added.contains(m[0]))
				added.add(m[0]);
		if (g.members.size() + added.size() > MAX_MEMBERS)
			return StubServer.ok("2");
		for (String uid : added)
			g.members.put(uid, null);
		List<String> nicks = new ArrayList<>();
		for (String uid : added)
			nicks.add(nick(uid));
		String inviterNick = Accounts.str(q, "inviterNickname");
		String text = byInvite ? "\"" + inviterNick + "\" invited \"" + names(nicks) + "\" to the group"
				: "\"" + names(nicks) + "\" joined the group";
		for (String uid : g.members.keySet())
			if (added.contains(uid)) {
				if (byInvite)
					invited(g, uid, inviterNick);
			} else if (!uid.equals(inviter))
				server.im.deliver("0", uid, null, 47, notice(g, text));
		return StubServer.ok("1");
	}

	private StubServer.Reply remove(String newData) {
		JsonObject q = Accounts.json(newData);
		Group g = groups.get(Accounts.str(q, "gid"));
		String owner = Accounts.str(q, "ownerUid");
		if (g == null || !owner.equals(g.owner))
			return StubServer.ok("2");
		List<String> removed = new ArrayList<>();
		for (String[] m : memberRows(q))
			if (!m[0].equals(owner) && g.members.containsKey(m[0]))
				removed.add(m[0]);
		List<String> nicks = new ArrayList<>();
		for (String uid : removed) {
			nicks.add(nickIn(g, uid));
			g.members.remove(uid);
			g.speechable.remove(uid);
		}
		for (String uid : removed)
			server.im.deliver("0", uid, null, 48, notice(g, "You were removed from the group"));
		tell(g, owner, 48, notice(g, "\"" + names(nicks) + "\" removed from the group"));
		return StubServer.ok("1");
	}

	private StubServer.Reply transfer(String newData) {
		JsonObject q = Accounts.json(newData);
		Group g = groups.get(Accounts.str(q, "gid"));
		String owner = Accounts.str(q, "ownerUid");
		String next = Accounts.str(q, "newOwnerUid");
		if (g == null || !owner.equals(g.owner))
			return StubServer.ok("2");
		if (!g.members.containsKey(next))
			return StubServer.ok("3");
		g.owner = next;
		tell(g, owner, 50, notice(g, "\"" + nickIn(g, next) + "\" is the new owner of the group"));
		return StubServer.ok("1");
	}

	private StubServer.Reply quit(String newData) {
		JsonObject q = Accounts.json(newData);
		Group g = groups.get(Accounts.str(q, "gid"));
		String uid = Accounts.str(q, "uid");
		if (g == null || !g.members.containsKey(uid) || uid.equals(g.owner))
			return StubServer.ok("2");
		String who = nickIn(g, uid);
		g.members.remove(uid);
		g.speechable.remove(uid);
		tell(g, uid, 49, notice(g, "\"" + who + "\" left the group"));
		return StubServer.ok("1");
	}

	private StubServer.Reply dismiss(String newData) {
		JsonObject q = Accounts.json(newData);
		Group g = groups.get(Accounts.str(q, "gid"));
		String uid = Accounts.str(q, "uid");
		if (g == null || !uid.equals(g.owner))
			return StubServer.ok("2");
		groups.remove(g.gid);
		dismissed.add(g.gid);
		tell(g, uid, 49, notice(g, "The group was dismissed by its owner"));
		return StubServer.ok("1");
	}

	private StubServer.Reply rename(String newData) {
		JsonObject q = Accounts.json(newData);
		Group g = groups.get(Accounts.str(q, "gid"));
		String uid = Accounts.str(q, "uid");
		String name = Accounts.str(q, "newName");
		if (g == null || !uid.equals(g.owner) || name == null || name.trim().isEmpty())
			return StubServer.ok("2");
		g.name = name;
		JsonObject o = new JsonObject();
		o.addProperty("gid", g.gid);
		o.addProperty("nnewGroupName", name);
		o.addProperty("notificationContent", "\"" + Accounts.str(q, "nickname") + "\" renamed the group to \"" + name + "\"");
		tell(g, uid, 51, o.toString());
		return StubServer.ok("1");
	}

	private StubServer.Reply nickname(String newData) {
		JsonObject q = Accounts.json(newData);
		Group g = groups.get(Accounts.str(q, "gid"));
		String uid = Accounts.str(q, "uid");
		if (g == null || !g.members.containsKey(uid))
			return StubServer.ok("2");
		g.members.put(uid, Accounts.str(q, "newNickname"));
		return StubServer.ok("1");
	}

	private StubServer.Reply notice(String newData) {
		JsonObject q = Accounts.json(newData);
		Group g = groups.get(Accounts.str(q, "gid"));
		String uid = Accounts.str(q, "uid");
		if (g == null || !uid.equals(g.owner))
			return StubServer.ok("2");
		g.notice = Accounts.str(q, "notice");
		g.noticeUid = uid;
		g.noticeNick = nickIn(g, uid);
		g.noticeTime = Accounts.now();
		return StubServer.ok("1");
	}

	private JsonObject speechChange(Group g) {
		JsonObject o = new JsonObject();
		o.addProperty("gid", g.gid);
		o.addProperty("shared_preferences", g.muted);
		o.add("speechableUserList", speechableList(g));
		return o;
	}

	private StubServer.Reply muteAll(String newData) {
		JsonObject q = Accounts.json(newData);
		Group g = groups.get(Accounts.str(q, "gid"));
		String uid = Accounts.str(q, "uid");
		if (g == null || !uid.equals(g.owner))
			return StubServer.ok("2");
		g.muted = q.get("mute").getAsInt() == 1 ? 1 : 0;
		tell(g, uid, 52, speechChange(g).toString());
		return StubServer.ok("1");
	}

	private StubServer.Reply setSpeechable(String newData) {
		JsonObject q = Accounts.json(newData);
		Group g = groups.get(Accounts.str(q, "gid"));
		String uid = Accounts.str(q, "uid");
		String member = Accounts.str(q, "memberUid");
		if (g == null || !uid.equals(g.owner) || !g.members.containsKey(member))
			return StubServer.ok("2");
		if (q.get("speechable").getAsBoolean())
			g.speechable.add(member);
		else
			g.speechable.remove(member);
		tell(g, uid, 53, speechChange(g).toString());
		return StubServer.ok("1");
	}

	/** A group message (typeu 44, a MsgBody4Group) to the other members as typeu 45; members who may not speak are not heard. */
	private void fanOut(String from, String fp, String data) {
		String gid = Accounts.str(Accounts.json(data), "t");
		if ("-1".equals(gid)) {
			for (String uid : server.accounts.users.keySet())
				if (!uid.equals(from) && server.im.isOnline(uid))
					server.im.deliver(from, uid, fp, 45, data);
			return;
		}
		Group g = groups.get(gid);
		if (g == null || !g.members.containsKey(from) || !maySpeak(g, from))
			return;
		for (String uid : new ArrayList<>(g.members.keySet()))
			if (!uid.equals(from))
				server.im.deliver(from, uid, fp, 45, data);
	}
}
