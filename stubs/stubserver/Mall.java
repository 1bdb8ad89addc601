// Part of the stand-in app server (see StubServer): the mall's devices and their header pictures, orders and score
// recharges (processors 8002 shop, 8001 score), and the PayPal express checkout page, which never takes a payment.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.imageio.ImageIO;

public class Mall {

	static final String PICS = "/mall/pics/";

	/** Points a recharge buys for one USD. */
	static final int POINTS_PER_USD = 100;

	private static final String[][] DEVICES = {
			{ "T1", "GPS tracker for cars, reports every 30 seconds", "49.90" },
			{ "W2", "Tracker watch for children with SOS button", "79.00" },
			{ "P3", "Pet tracker, waterproof, one week battery", "39.50" } };

	private final StubServer server;
	private final Map<String, JsonObject> orders = new LinkedHashMap<>();
	private final Map<String, Integer> scores = new HashMap<>();
	private final Set<String> payKeys = new HashSet<>();
	private int nextOrder;

	Mall(StubServer server) {
		this.server = server;
		reset();
	}

	void reset() {
		orders.clear();
		scores.clear();
		payKeys.clear();
		nextOrder = 1;
	}

	void register() {
		server.on(8002, 2, 0, d -> StubServer.ok(devices().toString()));
		server.on(8002, 1, 0, this::orderCreated);
		server.on(8002, 1, 1, this::orderPaid);
		server.on(8001, 1, 0, this::recharged);
		server.serve(PICS, this::picture);
		server.serve("/paypal/", this::expressCheckout);
	}

	/** The order as the server keeps it (order_id, device, order_total, sign, order_status, pay_time, pay_key), or null. */
	public JsonObject order(String orderId) {
		synchronized (server) {
			return orders.get(orderId);
		}
	}

	/** A new unpaid order for the device, as the detail screen's Buy asks for it. */
	public JsonObject createOrder(String shortName) {
		JsonObject device = device(shortName);
		if (device == null)
			return null;
		JsonObject so = new JsonObject();
		synchronized (server) {
			so.addProperty("order_id", "SO" + (nextOrder++));
			so.addProperty("device", shortName);
			so.addProperty("order_total", device.get("sale_price").getAsString());
			so.addProperty("sign", UUID.randomUUID().toString().replace("-", ""));
			so.addProperty("order_status", "0");
			orders.put(so.get("order_id").getAsString(), so);
		}
		return so;
	}

	public int score(String uid) {
		synchronized (server) {
			return scores.getOrDefault(uid, 0);
		}
	}

	private static JsonArray devices() {
		JsonArray list = new JsonArray();
		for (String[] d : DEVICES) {
			JsonObject device = new JsonObject();
			device.addProperty("device_short_name", d[0]);
			device.addProperty("device_desc", d[1]);
			device.addProperty("sale_price", d[2]);
			JsonObject feature = new JsonObject();
			feature.addProperty("pic_path", PICS + d[0] + ".png");
			device.add("feature", feature);
			list.add(device);
		}
		return list;
	}

	private static JsonObject device(String shortName) {
		for (com.google.gson.JsonElement d : devices())
			if (d.getAsJsonObject().get("device_short_name").getAsString().equals(shortName))
				return d.getAsJsonObject();
		return null;
	}

	private StubServer.Reply orderCreated(String shortName) {
		JsonObject so = createOrder(shortName);
		return so == null ? StubServer.fail("no such device " + shortName) : StubServer.ok(so.toString());
	}

	private StubServer.Reply orderPaid(String newData) {
		JsonObject paid = Accounts.json(newData);
		JsonObject so = orders.get(Accounts.str(paid, "order_id"));
		String payKey = Accounts.str(paid, "pay_key");
		if (so == null)
			return StubServer.fail("no such order");
		if ("1".equals(Accounts.str(so, "order_status")))
			return StubServer.fail("order already paid");
		if (!"1".equals(Accounts.str(paid, "order_status")) || payKey == null || payKey.isEmpty() || payKeys.contains(payKey)
				|| !so.get("order_total").getAsString().equals(Accounts.str(paid, "order_total"))
				|| !so.get("sign").getAsString().equals(Accounts.str(paid, "sign")))
			return StubServer.fail("payment does not match the order");
		payKeys.add(payKey);
		so.addProperty("order_status", "1");
		so.addProperty("pay_time", Accounts.str(paid, "pay_time"));
		so.addProperty("pay_key", payKey);
		return StubServer.ok(so.toString());
	}

	private StubServer.Reply recharged(String newData) {
		JsonObject h = Accounts.json(newData);
		String uid = Accounts.str(h, "user_uid");
		String payKey = Accounts.str(h, "pay_key");
		if (server.accounts.find(uid) == null)
			return StubServer.fail("no such user");
		if (payKey == null || payKey.isEmpty() || payKeys.contains(payKey))
			return StubServer.fail("no payment");
		int points = Integer.parseInt(Accounts.str(h, "history_token"));
		if (points <= 0 || new BigDecimal(Accounts.str(h, "history_amount")).multiply(BigDecimal.valueOf(POINTS_PER_USD))
				.compareTo(BigDecimal.valueOf(points)) != 0)
			return StubServer.fail("amount does not match the points");
		payKeys.add(payKey);
		scores.merge(uid, points, Integer::sum);
		return StubServer.ok(String.valueOf(scores.get(uid)));
	}

	/** A banner for the device, drawn in a colour of its own. */
	private void picture(HttpExchange exchange) throws IOException {
		String name = exchange.getRequestURI().getPath().substring(PICS.length()).replace(".png", "");
		if (device(name) == null) {
			send(exchange, 404, "text/plain", new byte[0]);
			return;
		}
		BufferedImage image = new BufferedImage(480, 160, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		Color color = Color.getHSBColor((name.hashCode() & 0xff) / 255f, 0.6f, 0.9f);
		g.setPaint(new GradientPaint(0, 0, color, 480, 160, color.darker()));
		g.fillRect(0, 0, 480, 160);
		g.setColor(Color.WHITE);
		g.fillOval(40, 30, 100, 100);
		g.dispose();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		send(exchange, 200, "image/png", png.toByteArray());
	}

	/**
	 * The page is fixed: the request body is read and ignored, so no token, amount or return
	 * address has any effect. PayPal's real checkout lets the buyer log in, approve the payment
	 * and then sends the browser back to the shop's return address; here the user stays on this
	 * page, and no order is marked paid from it.
	 */
	private void expressCheckout(HttpExchange exchange) throws IOException {
		exchange.getRequestBody().readAllBytes();
		send(exchange, 200, "text/html; charset=UTF-8", ("<html><body><h3>PayPal</h3><p>PayPal cannot be reached from here."
				+ " Nothing was paid. Go back to the app.</p></body></html>").getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
