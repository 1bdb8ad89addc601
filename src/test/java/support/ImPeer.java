/*
 * Acts as a second IM client in tests: the constructor connects to the host:port in the app's
 * im_server_address resource, starts a daemon thread that queues each received line as a JSON
 * object, sends a login packet and asserts that the login reply has code 0. Packets go out one
 * JSON object per line. Tests take packets from the shared queue by kind, and every packet skipped
 * on the way is dropped for good.
 */
package support;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.Assert;
import org.robolectric.RuntimeEnvironment;
import com.selsatec.chat.R;

/**
 * A second user's device in tests: logs in to the stand-in IM server and sends and receives raw packets
 * ({"t":"data","from","fp","typeu","data"}, acks, kick-outs), so that the app under test has someone to talk to.
 */
public final class ImPeer implements AutoCloseable {

    private final Socket socket;
    private final Writer out;
    private final BlockingQueue<JsonObject> received = new LinkedBlockingQueue<>();

    public ImPeer(String uid, String password) throws Exception {
        // The resource must hold host:port; a value without a colon throws at address[1].
        String[] address = RuntimeEnvironment.getApplication().getString(R.string.im_server_address).split(":");
        socket = new Socket(address[0], Integer.parseInt(address[1]));
        out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
        // Ends silently at end of stream, when the socket is closed, or on a line that is not a
        // JSON object; after that, next can only time out.
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = in.readLine()) != null)
                    received.add(JsonParser.parseString(line).getAsJsonObject());
            } catch (Exception ignored) {
            }
        });
        // A daemon thread, so a peer that is never closed does not keep the test JVM alive.
        reader.setDaemon(true);
        reader.start();
        JsonObject login = new JsonObject();
        login.addProperty("t", "login");
        login.addProperty("uid", uid);
        login.addProperty("token", password);
        write(login);
        Assert.assertEquals(0, next("login").get("code").getAsInt());
    }

    /**
     * Synchronized so that packets sent from several threads do not interleave on the stream; the
     * newline ends each packet and flush sends it at once.
     */
    private synchronized void write(JsonObject o) throws Exception {
        out.write(o.toString());
        out.write('\n');
        out.flush();
    }

    /** Sends data to a user (or "0", the server) with QoS. */
    public void send(String to, int typeu, String data, String fp) throws Exception {
        JsonObject o = new JsonObject();
        o.addProperty("t", "data");
        o.addProperty("to", to);
        o.addProperty("fp", fp);
        o.addProperty("typeu", typeu);
        o.addProperty("qos", true);
        o.addProperty("data", data);
        write(o);
    }

    /** The next packet of the given kind ("data", "ack", "kickout", "login"); others before it are skipped. */
    public JsonObject next(String kind) throws Exception {
        // Waits up to 10 seconds in all, polling in 100 ms steps; packets of other kinds taken
        // meanwhile are discarded, so calls must follow the order in which packets arrive.
        long deadline = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < deadline) {
            JsonObject o = received.poll(100, TimeUnit.MILLISECONDS);
            if (o != null && kind.equals(o.get("t").getAsString()))
                return o;
        }
        throw new AssertionError("no " + kind + " packet arrived");
    }

    /** The next data packet of the given typeu. */
    public JsonObject nextData(int typeu) throws Exception {
        // The 10 second limit restarts with each next call; data packets of another typeu are
        // dropped.
        while (true) {
            JsonObject o = next("data");
            if (o.get("typeu").getAsInt() == typeu)
                return o;
        }
    }

    @Override
    public void close() throws Exception {
        // Closing the socket also ends the reader thread, because its blocked readLine then fails.
        socket.close();
    }
}
