// Part of the stand-in app server (see StubServer): who is whose friend, the remarks a user keeps on a friend,
// the pending friend requests, and the friend requests (processor 1009). A request reaches the other user as
// IM type 7 (payload: the requester as UserEntity JSON, ex10 = request time in ms); the answer reaches the
// requester as type 10 (the new friend as UserEntityExtend JSON) or 12 (the user who declined).
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

class Friends {

	private final StubServer server;
	private final Map<String, Set<String>> friendships = new HashMap<>();
	/** uid -> friend uid -> {remark, mobile, more description}. */
	private final Map<String, Map<String, String[]>> remarks = new HashMap<>();
	/** uid -> requester uid -> time of the request (ms), oldest first. */
	private final Map<String, LinkedHashMap<String, Long>> requests = new HashMap<>();

	Friends(StubServer server) {
		this.server = server;
	}

	void reset() {
		friendships.clear();
		remarks.clear();
		requests.clear();
	}

	void register() {
		server.on(1009, 1, 1, uid -> StubServer.ok(friendList(uid).toString()));
		server.on(1009, 1, 2, this::findUser);
		server.on(1009, 1, 3, this::randomUsers);
		server.on(1009, 1, 4, uid -> StubServer.ok(requestList(uid).toString()));
		server.on(1009, 1, 5, this::processRequest);
		server.on(1009, 1, 6, this::saveRemark);
		server.on(1009, 1, 7, this::deleteFriend);
		server.on(1009, 1, 8, this::addRequest);
	}

	Set<String> friendsOf(String uid) {
		return friendships.computeIfAbsent(uid, k -> new LinkedHashSet<>());
	}

	void befriend(String a, String b) {
		friendsOf(a).add(b);
		friendsOf(b).add(a);
	}

	void forget(String uid) {
		for (String friend : friendsOf(uid)) {
			friendsOf(friend).remove(uid);
			remarks.getOrDefault(friend, new HashMap<>()).remove(uid);
		}
		friendships.remove(uid);
		remarks.remove(uid);
		requests.remove(uid);
		for (Map<String, Long> pending : requests.values())
			pending.remove(uid);
	}

	/** The user as another user (viewer) sees it: the profile, online state and the viewer's remark on it. */
	private JsonObject view(Accounts.User u, String viewer) {
		JsonObject o = StubServer.GSON.toJsonTree(u).getAsJsonObject();
		o.addProperty("liveStatus", server.im.isOnline(u.user_uid) ? 1 : 0);
		o.addProperty("upbk", server.messages.publicKey(u.user_uid));
		String[] remark = remarks.getOrDefault(viewer, new HashMap<>()).get(u.user_uid);
		if (remark != null && friendsOf(viewer).contains(u.user_uid)) {
			o.addProperty("friendRemark", remark[0]);
			o.addProperty("friendMobileNum", remark[1]);
			o.addProperty("friendMoreDesc", remark[2]);
		}
		return o;
	}

	private JsonArray friendList(String uid) {
		JsonArray list = new JsonArray();
		for (String friend : friendsOf(uid)) {
			Accounts.User u = server.accounts.users.get(friend);
			if (u != null)
				list.add(view(u, uid));
		}
		return list;
	}

	/** newData: {uid, byMail, mail, friendUid}. */
	private StubServer.Reply findUser(String newData) {
		JsonObject o = Accounts.json(newData);
		boolean byMail = "true".equals(Accounts.str(o, "byMail"));
		Accounts.User u = byMail ? server.accounts.find(Accounts.str(o, "mail"))
				: server.accounts.users.get(Accounts.str(o, "friendUid"));
		return u == null ? StubServer.fail("no such user") : StubServer.ok(view(u, Accounts.str(o, "uid")).toString());
	}

	/** newData: {uid, sex ("-1" any, "1" male, "0" female), online ("-1" any, "1" online, "0" offline)}: up to 10. */
	private StubServer.Reply randomUsers(String newData) {
		JsonObject o = Accounts.json(newData);
		String uid = Accounts.str(o, "uid");
		String sex = Accounts.str(o, "sex");
		String online = Accounts.str(o, "online");
		List<Accounts.User> found = new ArrayList<>();
		for (Accounts.User u : server.accounts.users.values()) {
			boolean isMale = "1".equals(u.user_sex);
			boolean isOnline = server.im.isOnline(u.user_uid);
			if (!u.user_uid.equals(uid) && ("-1".equals(sex) || isMale == "1".equals(sex))
					&& ("-1".equals(online) || isOnline == "1".equals(online)))
				found.add(u);
		}
		Collections.shuffle(found);
		JsonArray list = new JsonArray();
		for (Accounts.User u : found.subList(0, Math.min(10, found.size())))
			list.add(view(u, uid));
		return StubServer.ok(list.toString());
	}

	/** The users who asked uid to be friends, newest first, each with ex10 = the request time. */
	private JsonArray requestList(String uid) {
		List<Map.Entry<String, Long>> pending = new ArrayList<>(requests.getOrDefault(uid, new LinkedHashMap<>()).entrySet());
		Collections.reverse(pending);
		JsonArray list = new JsonArray();
		for (Map.Entry<String, Long> r : pending) {
			Accounts.User u = server.accounts.users.get(r.getKey());
			if (u != null) {
				JsonObject o = view(u, uid);
				o.addProperty("ex10", String.valueOf(r.getValue()));
				list.add(o);
			}
		}
		return list;
	}

	/** newData: {uid, friendUid}: uid asks friendUid to be friends. */
	private StubServer.Reply addRequest(String newData) {
		JsonObject o = Accounts.json(newData);
		String uid = Accounts.str(o, "uid");
		String to = Accounts.str(o, "friendUid");
		Accounts.User requester = server.accounts.users.get(uid);
		if (requester == null || !server.accounts.users.containsKey(to) || uid.equals(to))
			return StubServer.fail("no such user");
		if (friendsOf(uid).contains(to))
			return StubServer.fail("already friends");
		long time = System.currentTimeMillis();
		LinkedHashMap<String, Long> pending = requests.computeIfAbsent(to, k -> new LinkedHashMap<>());
		pending.remove(uid);
		pending.put(uid, time);
		if (server.im.isOnline(to)) {
			JsonObject payload = view(requester, to);
			payload.addProperty("ex10", String.valueOf(time));
			server.im.deliver(uid, to, null, 7, payload.toString());
		}
		return StubServer.ok("1");
	}

	/** newData: {uid, requesterUid, accept}: uid answers the request of requesterUid. */
	private StubServer.Reply processRequest(String newData) {
		JsonObject o = Accounts.json(newData);
		String uid = Accounts.str(o, "uid");
		String requester = Accounts.str(o, "requesterUid");
		Accounts.User me = server.accounts.users.get(uid);
		if (me == null || requests.getOrDefault(uid, new LinkedHashMap<>()).remove(requester) == null)
			return StubServer.fail("no such request");
		boolean accept = "true".equals(Accounts.str(o, "accept"));
		if (accept)
			befriend(uid, requester);
		if (server.im.isOnline(requester))
			server.im.deliver(uid, requester, null, accept ? 10 : 12, view(me, requester).toString());
		return StubServer.ok("1");
	}

	/** newData: {uid, friendUid, remark, mobile, moreDesc}. */
	private StubServer.Reply saveRemark(String newData) {
		JsonObject o = Accounts.json(newData);
		String uid = Accounts.str(o, "uid");
		String friend = Accounts.str(o, "friendUid");
		if (!friendsOf(uid).contains(friend))
			return StubServer.fail("not a friend");
		remarks.computeIfAbsent(uid, k -> new HashMap<>()).put(friend,
				new String[]{Accounts.str(o, "remark"), Accounts.str(o, "mobile"), Accounts.str(o, "moreDesc")});
		return StubServer.ok("1");
	}

	/** newData: {uid, friendUid}: ends the friendship on both sides. */
	private StubServer.Reply deleteFriend(String newData) {
		JsonObject o = Accounts.json(newData);
		String uid = Accounts.str(o, "uid");
		String friend = Accounts.str(o, "friendUid");
		if (!friendsOf(uid).remove(friend))
			return StubServer.fail("not a friend");
		friendsOf(friend).remove(uid);
		remarks.getOrDefault(uid, new HashMap<>()).remove(friend);
		remarks.getOrDefault(friend, new HashMap<>()).remove(uid);
		return StubServer.ok("1");
	}
}
