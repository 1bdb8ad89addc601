// Part of the stand-in app server (see StubServer): who is whose friend.
package stubserver;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

class Friends {

	private final StubServer server;
	private final Map<String, Set<String>> friendships = new HashMap<>();

	Friends(StubServer server) {
		this.server = server;
	}

	void reset() {
		friendships.clear();
	}

	void register() {
	}

	Set<String> friendsOf(String uid) {
		return friendships.computeIfAbsent(uid, k -> new LinkedHashSet<>());
	}

	void befriend(String a, String b) {
		friendsOf(a).add(b);
		friendsOf(b).add(a);
	}

	void forget(String uid) {
		for (String friend : friendsOf(uid))
			friendsOf(friend).remove(uid);
		friendships.remove(uid);
	}
}
