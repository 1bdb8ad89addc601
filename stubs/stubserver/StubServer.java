// Stands in for the app server and the IM server (neither can be had here): one small server on loopback,
// its state in memory. HTTP: a POST of DataFromClient as JSON, answered with DataFromServer. IM: ImServer.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

public class StubServer {

	/** One request kind: answers the request's newData (a JSON string or null) from the state. */
	public interface Handler {
		Reply handle(String newData) throws Exception;
	}

	/** What DataFromServer carries: success, and returnValue as a string. */
	public static class Reply {
		final boolean success;
		final String returnValue;

		Reply(boolean success, String returnValue) {
			this.success = success;
			this.returnValue = returnValue;
		}
	}

	static final Gson GSON = new Gson();

	private static final String STOP_KEY = "stubserver.stop";

	private static StubServer running;

	private final Map<String, Handler> handlers = new HashMap<>();
	private final HttpServer http;
	final ImServer im;
	final Accounts accounts = new Accounts(this);
	final Friends friends = new Friends(this);
	final Messages messages = new Messages(this);
	final Profiles profiles = new Profiles(this);
	public final Mall mall = new Mall(this);
	final Groups groups = new Groups(this);

	private StubServer(int httpPort, int imPort) throws IOException {
		InetAddress loopback = InetAddress.getLoopbackAddress();
		http = HttpServer.create(new InetSocketAddress(loopback, httpPort), 0);
		http.createContext("/", exchange -> {
			byte[] body;
			try (InputStream in = exchange.getRequestBody()) {
				body = answer(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
			}
			exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		http.setExecutor(Executors.newCachedThreadPool());
		im = new ImServer(this, loopback, imPort);
		accounts.register();
		friends.register();
		messages.register();
		profiles.register();
		mall.register();
		groups.register();
	}

	/** Starts the server once for this process (both ports on loopback); later calls return it. */
	public static synchronized StubServer start(int httpPort, int imPort) throws IOException {
		if (running == null) {
			// A server that another class loader of this process started (another Robolectric sandbox) holds the
			// ports: it left its stop action in the system properties.
			Object previous = System.getProperties().get(STOP_KEY);
			if (previous instanceof Runnable)
				((Runnable) previous).run();
			running = new StubServer(httpPort, imPort);
			running.http.start();
			running.im.start();
			StubServer started = running;
			System.getProperties().put(STOP_KEY, (Runnable) () -> {
				started.http.stop(0);
				started.im.stop();
				synchronized (StubServer.class) {
					running = null; // a later start from this class loader starts it anew
				}
			});
		}
		return running;
	}

	/** Forgets every user, friendship, request, group and stored message, and ends every IM session. */
	public synchronized void reset() {
		im.closeAll();
		accounts.reset();
		friends.reset();
		messages.reset();
		profiles.reset();
		mall.reset();
		groups.reset();
	}

	/** Drops the user's IM connection as a network failure would: no kick-out, nothing forgotten. */
	public synchronized void dropConnection(String uid) {
		im.drop(uid);
	}

	void on(int processorId, int jobDispatchId, int actionId, Handler handler) {
		handlers.put(processorId + "/" + jobDispatchId + "/" + actionId, handler);
	}

	/** An extra HTTP context (e.g. GET downloads) beside the DataFromClient one at "/". */
	void serve(String path, com.sun.net.httpserver.HttpHandler handler) {
		http.createContext(path, handler);
	}

	static Reply ok(String returnValue) {
		return new Reply(true, returnValue);
	}

	static Reply okJson(Object value) {
		return new Reply(true, GSON.toJson(value));
	}

	static Reply fail(String why) {
		return new Reply(false, why);
	}

	String answer(String request) {
		Reply reply;
		try {
			JsonObject dfc = JsonParser.parseString(request).getAsJsonObject();
			String key = dfc.get("processorId").getAsInt() + "/" + dfc.get("jobDispatchId").getAsInt()
					+ "/" + dfc.get("actionId").getAsInt();
			Handler handler = handlers.get(key);
			String newData = dfc.has("newData") && !dfc.get("newData").isJsonNull() ? dfc.get("newData").getAsString() : null;
			synchronized (this) {
				reply = handler == null ? fail("unknown request " + key) : handler.handle(newData);
			}
		} catch (Exception e) {
			reply = fail(String.valueOf(e));
		}
		JsonObject dfs = new JsonObject();
		dfs.addProperty("success", reply.success);
		dfs.addProperty("returnValue", reply.returnValue);
		return dfs.toString();
	}

	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]), Integer.parseInt(args[1]));
	}
}
