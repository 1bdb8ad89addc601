/*
 * Runs the IM connection as one shared instance. login stores the credentials and connect opens a
 * socket on a new thread, writes a login line and reads lines until the stream ends. Each line's
 * "t" picks a handler that posts to a listener on the main thread. loginCount acts as a generation
 * number: a failure, drop or delayed reconnect captured under an older value is ignored. QoS sends
 * wait in waitingAck until an ack moves them to acked or a 5-second timer reports them lost.
 */
package messaging;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;

import net.x52im.mobileimsdk.server.protocal.Protocal;
import net.x52im.mobileimsdk.server.protocal.s.PKickoutInfo;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import imevent.ConnectionEvent;
import imevent.MessageEvent;
import imevent.QoSEvent;
import monitor.NetworkMonitor;

/**
 * The IM client: logs the user in to the IM server, sends data and delivers the server's events
 * to the three listeners on the main thread. One JSON object a line on a plain socket.
 */
public class TaskBase {

	private static final String TAG = "TaskBase";

	/** The protocol type of a data packet, as the loss handlers match it. */
	private static final int PROTOCAL_TYPE_DATA = 2;

	/** A QoS packet with no ack after this long is reported lost. */
	private static final long QOS_TIMEOUT_MS = 5000;

	/** A dropped connection is logged in again after this long, until that succeeds. */
	private static final long RECONNECT_DELAY_MS = 3000;

	/**
	 * Created on the first getInstance call and shared by every caller.
	 */
	private static TaskBase instance = null;

	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	/**
	 * One thread keeps writes in queue order and off the caller's thread.
	 */
	private final ExecutorService writer = Executors.newSingleThreadExecutor();
	/**
	 * Fingerprint to packet for QoS sends still awaiting an ack. It is guarded by its own lock,
	 * not this, and keeps send order.
	 */
	private final Map<String, Protocal> waitingAck = new LinkedHashMap<>();
	/**
	 * Fingerprints acked while still waiting, each consumed once by matchAck.
	 */
	private final Set<String> acked = new HashSet<>();

	/**
	 * Callbacks call these without a null check, so setEventListeners must run before login or
	 * sendData.
	 */
	private ConnectionEvent connectionEvent = null;
	private MessageEvent messageEvent = null;
	private QoSEvent qoSEvent = null;

	/**
	 * The current connection and its writer. Both are null when not connected and are changed only
	 * under this lock.
	 */
	private Socket socket = null;
	private Writer out = null;

	/** The login to repeat after a drop; counts up on each release, a kick-out or a refused token. */
	private String uid = null;
	private String token = null;
	private int loginCount = 0;

	public static synchronized TaskBase getInstance() {
		if (instance == null)
			instance = new TaskBase();
		return instance;
	}

	public void setEventListeners(ConnectionEvent connectionEvent, MessageEvent messageEvent, QoSEvent qoSEvent) {
		this.connectionEvent = connectionEvent;
		this.messageEvent = messageEvent;
		this.qoSEvent = qoSEvent;
	}

	/**
	 * Logs in to the IM server; the result arrives through ConnectionEvent.onConnectResult.
	 */
	public void login(String uid, String token) {
		// Closing any old connection first also bumps loginCount, so that connection's pending
		// failure or reconnect is discarded.
		release();
		synchronized (this) {
			this.uid = uid;
			this.token = token;
		}
		connect(uid, token, false);
	}

	private void connect(String uid, String token, boolean again) {
		// The address resource must have the form "host:port", split at the colon.
		String[] address = MyApplication.getInstance().getString(R.string.im_server_address).split(":");
		int count;
		synchronized (this) {
			// The generation this attempt belongs to, compared again if it fails.
			count = loginCount;
		}
		new Thread(() -> {
			Socket s = new Socket();
			try {
				// A blocking connect with a 10-second timeout, which is why it runs on its own
				// thread.
				s.connect(new InetSocketAddress(address[0], Integer.parseInt(address[1])), 10000);
				synchronized (this) {
					socket = s;
					// Published before the login is written, because write drops output while out
					// is null.
					out = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8);
				}
				JsonObject login = new JsonObject();
				login.addProperty("t", "login");
				login.addProperty("uid", uid);
				login.addProperty("token", token);
				write(login);
				// Blocks this thread until the stream ends, a kick-out arrives or reading throws.
				read(s);
			} catch (Exception e) {
				Log.w(TAG, "IM connection failed", e);
				boolean wasCurrent;
				synchronized (this) {
					// A failure counts only if this socket is still current, or none was set, and
					// no release or kick-out happened since; otherwise a newer login owns the
					// state.
					wasCurrent = (socket == s || socket == null) && count == loginCount;
				}
				// Only the first attempt reports -1; reconnect attempts (again) retry silently
				// every 3 seconds.
				if (wasCurrent && !again)
					post(() -> connectionEvent.onConnectResult(-1));
				if (wasCurrent)
					reconnectLater();
			}
		}, "im-client").start();
	}

	private void read(Socket s) throws Exception {
		BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
		String line;
		while ((line = in.readLine()) != null) {
			// Each line must be one JSON object with a string "t"; unknown types are skipped, and
			// a parse error ends the loop through the catch in connect.
			JsonObject o = JsonParser.parseString(line).getAsJsonObject();
			String t = o.get("t").getAsString();
			if ("login".equals(t)) {
				int code = o.get("code").getAsInt();
				// For code 1025 the stored login is dropped, so no reconnect repeats it.
				if (code == 1025)
					forgetLogin();
				// Only code 0 counts as connected.
				NetworkMonitor.getInstance().setConnected(code == 0);
				post(() -> connectionEvent.onConnectResult(code));
			} else if ("data".equals(t)) {
				String fp = o.get("fp").getAsString();
				String from = o.get("from").getAsString();
				// A missing or JSON-null "data" is delivered as null.
				String data = o.has("data") && !o.get("data").isJsonNull() ? o.get("data").getAsString() : null;
				int typeu = o.get("typeu").getAsInt();
				post(() -> messageEvent.onRecvMessage(fp, from, data, typeu));
			} else if ("ack".equals(t)) {
				String fp = o.get("fp").getAsString();
				synchronized (waitingAck) {
					// Only an ack for a packet still waiting is kept for matchAck; every ack is
					// still passed to the listener.
					if (waitingAck.remove(fp) != null)
						acked.add(fp);
				}
				post(() -> qoSEvent.onAckReceived(fp));
			} else if ("kickout".equals(t)) {
				PKickoutInfo info = new PKickoutInfo(o.get("code").getAsInt(), o.get("reason").getAsString());
				// The login is forgotten before closing, so neither the end of read nor a pending
				// reconnect logs in again.
				forgetLogin();
				closeSocket(s);
				post(() -> connectionEvent.onKickout(info));
				return;
			}
		}
		// The stream ended. Only the current connection reports closed and schedules a reconnect;
		// one already replaced or released does neither.
		if (closeSocket(s)) {
			post(() -> connectionEvent.onConnectionClosed(0));
			reconnectLater();
		}
	}

	/** Logs in again with the same uid and token after a short delay, unless the login was given up meanwhile. */
	private void reconnectLater() {
		int count;
		synchronized (this) {
			count = loginCount;
		}
		// Runs on the main thread after 3 s and gives up if the generation changed, the login was
		// forgotten or a socket is already open.
		mainHandler.postDelayed(() -> {
			String u, t;
			synchronized (this) {
				if (count != loginCount || uid == null || socket != null)
					return;
				u = uid;
				t = token;
			}
			connect(u, t, true);
		}, RECONNECT_DELAY_MS);
	}

	private synchronized void forgetLogin() {
		uid = null;
		token = null;
		// Bumping the generation invalidates every count captured before this call.
		loginCount++;
	}

	/** @return true when s was the current connection */
	private boolean closeSocket(Socket s) {
		boolean current;
		synchronized (this) {
			// Only the current socket clears the shared fields; an older one is just closed.
			current = socket == s;
			if (current) {
				socket = null;
				out = null;
			}
		}
		try {
			s.close();
		} catch (Exception ignored) {
		}
		if (current)
			NetworkMonitor.getInstance().setConnected(false);
		return current;
	}

	private void post(Runnable r) {
		mainHandler.post(r);
	}

	private void write(JsonObject o) {
		writer.execute(() -> {
			try {
				// Holding this lock keeps closeSocket from clearing out in the middle of a write.
				synchronized (this) {
					if (out == null)
						return;
					out.write(o.toString());
					out.write('\n');
					out.flush();
				}
			} catch (Exception e) {
				Log.w(TAG, "IM write failed", e);
			}
		});
	}

	/**
	 * @return 0 when the data was handed to the server
	 */
	public int sendData(String data, String toUid, boolean qos, String fp, int typeu) {
		// Returns -1 without sending when not logged in; 0 means queued for the writer, not that
		// the server received it.
		if (!NetworkMonitor.getInstance().isConnected())
			return -1;
		JsonObject o = new JsonObject();
		o.addProperty("t", "data");
		o.addProperty("to", toUid);
		o.addProperty("fp", fp);
		o.addProperty("typeu", typeu);
		o.addProperty("qos", qos);
		o.addProperty("data", data);
		// Only QoS sends with a fingerprint are tracked; sending the same fp again replaces its
		// entry.
		if (qos && fp != null) {
			synchronized (waitingAck) {
				waitingAck.put(fp, new Protocal(PROTOCAL_TYPE_DATA, fp));
			}
			// Each tracked send gets its own timer; if the ack came first, the entry is gone and
			// the timer does nothing.
			mainHandler.postDelayed(() -> reportLost(fp), QOS_TIMEOUT_MS);
		}
		write(o);
		return 0;
	}

	private void reportLost(String fp) {
		Protocal lost;
		synchronized (waitingAck) {
			// Both paths remove the entry, so the ack and the timeout are exclusive: whichever
			// takes it first wins.
			lost = waitingAck.remove(fp);
		}
		if (lost != null) {
			ArrayList<Protocal> lostPackets = new ArrayList<>();
			lostPackets.add(lost);
			qoSEvent.onUnrealtimePacketsTimeout(lostPackets);
		}
	}

	/**
	 * @return true when fp is a packet this client sent with QoS and still waited an ack for
	 */
	public boolean matchAck(String fp) {
		synchronized (waitingAck) {
			// Consumes the mark, so a second call for the same fp returns false.
			return acked.remove(fp);
		}
	}

	public void release() {
		// Bumping loginCount first makes the read thread treat the close below as stale, so no
		// closed event and no reconnect follow.
		forgetLogin();
		Socket s;
		synchronized (this) {
			s = socket;
		}
		if (s != null)
			closeSocket(s);
		// Set false even when no socket was open.
		NetworkMonitor.getInstance().setConnected(false);
	}
}
