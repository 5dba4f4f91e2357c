/*
 * Stand-in for the shop's order server, which cannot be reached here: a small HTTP server on this
 * machine that answers the form POST get_orders on /admin/api-firebase/order-process.php from the
 * orders in a JSON data file (stubs/orders.json). The app reaches it through the "api.url" setting.
 */
package orderserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

public class OrderServer {

    private final JsonArray orders;
    private final HttpServer server;

    /** Starts serving the orders of dataFile on a free port of this machine. */
    public OrderServer(String dataFile) throws IOException {
        orders = JsonParser.parseString(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8)).getAsJsonArray();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/admin/api-firebase/order-process.php", this::handle);
        server.start();
    }

    /** The scheme, host and port to give the app as "api.url". */
    public String url() {
        return "http://localhost:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] keyValue = pair.split("=", 2);
            if (keyValue.length == 2) {
                params.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8), URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8));
            }
        }
        JsonObject reply = params.containsKey("get_orders") ? getOrders(params) : error("Unknown request");
        byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The customer's orders whose active_status is the status asked for, one offset/limit page. */
    private JsonObject getOrders(Map<String, String> params) {
        JsonArray matching = new JsonArray();
        for (JsonElement element : orders) {
            JsonObject order = element.getAsJsonObject();
            if (order.get("user_id").getAsString().equals(params.get("user_id"))
                    && order.get("active_status").getAsString().equals(params.get("status"))) {
                matching.add(order);
            }
        }
        if (matching.size() == 0) {
            return error("No orders found");
        }
        int offset = Integer.parseInt(params.getOrDefault("offset", "0"));
        int limit = Integer.parseInt(params.getOrDefault("limit", "10"));
        JsonArray page = new JsonArray();
        for (int i = offset; i < Math.min(offset + limit, matching.size()); i++) {
            page.add(matching.get(i));
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("error", false);
        reply.addProperty("total", String.valueOf(matching.size()));
        reply.add("data", page);
        return reply;
    }

    private static JsonObject error(String message) {
        JsonObject reply = new JsonObject();
        reply.addProperty("error", true);
        reply.addProperty("message", message);
        return reply;
    }
}
