// Part of the stand-in IM server (see StubServer): a plain socket protocol of our own, one JSON object a line.
// Client to server: {"t":"login","uid","token"}, {"t":"data","to","fp","typeu","qos","data"}.
// Server to client: {"t":"login","code"} (0 or 1025), {"t":"data","from","fp","typeu","data"}, {"t":"ack","fp"},
// {"t":"kickout","code","reason"}. Data for an offline user is kept until it logs in again or asks for it.
package stubserver;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

class ImServer {

	/** A message kept for a user who was offline when it came. */
	static class Stored {
		final String from;
		final String fp;
		final int typeu;
		final String data;
		final long time = System.currentTimeMillis();

		Stored(String from, String fp, int typeu, String data) {
			this.from = from;
			this.fp = fp;
			this.typeu = typeu;
			this.data = data;
		}
	}

	private class Session implements Runnable {
		final Socket socket;
		final Writer out;
		String uid;

		Session(Socket socket) throws IOException {
			this.socket = socket;
			this.out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
		}

		synchronized void send(JsonObject o) {
			try {
				out.write(o.toString());
				out.write('\n');
				out.flush();
			} catch (IOException e) {
				close();
			}
		}

		void close() {
			try {
				socket.close();
			} catch (IOException ignored) {
			}
		}

		@Override
		public void run() {
			try (BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
				String line;
				while ((line = in.readLine()) != null) {
					JsonObject o = JsonParser.parseString(line).getAsJsonObject();
					synchronized (server) {
						if ("login".equals(Accounts.str(o, "t")))
							login(this, Accounts.str(o, "uid"), Accounts.str(o, "token"));
						else if ("data".equals(Accounts.str(o, "t")) && uid != null)
							relay(this, o);
					}
				}
			} catch (Exception ignored) {
			} finally {
				synchronized (server) {
					if (uid != null && sessions.get(uid) == this) {
						sessions.remove(uid);
						tellFriends(uid, 2);
					}
				}
				close();
			}
		}
	}

	/** What the server does with data a client addressed to the server itself ("0"), by typeu. */
	interface ServerData {
		void handle(String fromUid, String fp, String data);
	}

	private final Map<Integer, ServerData> serverData = new HashMap<>();
	private final StubServer server;
	private final ServerSocket listener;
	private Thread accept;
	private final Map<String, Session> sessions = new HashMap<>();
	private final Map<String, List<Stored>> offline = new HashMap<>();

	ImServer(StubServer server, InetAddress address, int port) throws IOException {
		this.server = server;
		this.listener = new ServerSocket(port, 50, address);
	}

	void start() {
		accept = new Thread(() -> {
			while (!listener.isClosed()) {
				try {
					Session s = new Session(listener.accept());
					Thread t = new Thread(s, "stub-im-session");
					t.setDaemon(true);
					t.start();
				} catch (IOException ignored) {
				}
			}
		}, "stub-im-accept");
		accept.setDaemon(true);
		accept.start();
	}

	void onServerData(int typeu, ServerData handler) {
		serverData.put(typeu, handler);
	}

	boolean isOnline(String uid) {
		return sessions.containsKey(uid);
	}

	private void login(Session s, String uid, String token) {
		JsonObject answer = new JsonObject();
		answer.addProperty("t", "login");
		if (!server.accounts.checkPassword(uid, token)) {
			answer.addProperty("code", 1025);
			s.send(answer);
			return;
		}
		Session old = sessions.get(uid);
		if (old != null && old != s) {
			old.uid = null;
			kick(old, 1, "logged in elsewhere");
		}
		s.uid = uid;
		sessions.put(uid, s);
		answer.addProperty("code", 0);
		s.send(answer);
		tellFriends(uid, 1);
	}

	private void relay(Session from, JsonObject o) {
		String fp = Accounts.str(o, "fp");
		String to = Accounts.str(o, "to");
		int typeu = o.get("typeu").getAsInt();
		String data = Accounts.str(o, "data");
		if (!"0".equals(to))
			deliver(from.uid, to, fp, typeu, data);
		else if (serverData.containsKey(typeu))
			serverData.get(typeu).handle(from.uid, fp, data);
		if (o.has("qos") && o.get("qos").getAsBoolean() && fp != null) {
			JsonObject ack = new JsonObject();
			ack.addProperty("t", "ack");
			ack.addProperty("fp", fp);
			from.send(ack);
		}
	}

	/** Hands data to the user now, or keeps it until the user is online. */
	void deliver(String from, String to, String fp, int typeu, String data) {
		Session target = sessions.get(to);
		if (target == null) {
			// call signalling (typeu 14-20, 31-35) is real-time: it is not kept for later
			boolean call = (typeu >= 14 && typeu <= 20) || (typeu >= 31 && typeu <= 35);
			if (server.accounts.users.containsKey(to) && !call)
				offline.computeIfAbsent(to, k -> new ArrayList<>()).add(new Stored(from, fp, typeu, data));
			return;
		}
		JsonObject o = new JsonObject();
		o.addProperty("t", "data");
		o.addProperty("from", from);
		o.addProperty("fp", fp == null ? UUID.randomUUID().toString() : fp);
		o.addProperty("typeu", typeu);
		o.addProperty("data", data);
		target.send(o);
	}

	/** The messages kept for a user (from one sender, or from all when from is null), taken out of the store. */
	List<Stored> takeOffline(String uid, String from) {
		List<Stored> kept = offline.getOrDefault(uid, new ArrayList<>());
		List<Stored> taken = new ArrayList<>();
		for (Stored m : new ArrayList<>(kept)) {
			if (from == null || from.equals(m.from)) {
				taken.add(m);
				kept.remove(m);
			}
		}
		return taken;
	}

	private void tellFriends(String uid, int typeu) {
		for (String friend : server.friends.friendsOf(uid))
			if (isOnline(friend))
				deliver("0", friend, null, typeu, uid);
	}

	void kick(String uid, int code, String reason) {
		Session s = sessions.remove(uid);
		if (s != null) {
			s.uid = null;
			kick(s, code, reason);
		}
	}

	/** Closes the user's connection as a network failure would; nothing is forgotten. */
	void drop(String uid) {
		Session s = sessions.get(uid);
		if (s != null)
			s.close();
	}

	private void kick(Session s, int code, String reason) {
		JsonObject o = new JsonObject();
		o.addProperty("t", "kickout");
		o.addProperty("code", code);
		o.addProperty("reason", reason);
		s.send(o);
		s.close();
	}

	void stop() {
		try {
			listener.close();
			// the port is free only once the accept that was waiting on it has returned
			accept.join();
		} catch (IOException | InterruptedException ignored) {
		}
		closeAll();
	}

	void closeAll() {
		for (Session s : new ArrayList<>(sessions.values()))
			s.close();
		sessions.clear();
		offline.clear();
	}
}
