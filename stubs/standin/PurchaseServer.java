/*
 * Stand-in for the game's purchase server: a loopback HTTP server that records each receipt (the
 * j and s parameters, decoded) and answers "1" for a receipt it can read and has not credited
 * before, "0" otherwise. It points the setting okeygolden.purchase.url at itself.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseServer {
    /** Each receipt: {j, s}. */
    public final List<String[]> receipts = new CopyOnWriteArrayList<>();
    private final Set<String> credited = ConcurrentHashMap.newKeySet();
    private final HttpServer server;

    public PurchaseServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/purchase", this::handle);
        server.start();
        System.setProperty("okeygolden.purchase.url",
                "http://localhost:" + server.getAddress().getPort() + "/purchase?game=okeygolden");
    }

    static Map<String, String> query(String raw) {
        Map<String, String> params = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return params;
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = query(exchange.getRequestURI().getRawQuery());
        String receipt = params.get("j");
        receipts.add(new String[] {receipt, params.get("s")});
        boolean credit;
        try {
            credit = receipt != null && credited.add(new JSONObject(receipt).getString("orderId"));
        } catch (JSONException e) {
            credit = false;
        }
        byte[] body = (credit ? "1" : "0").getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    public void stop() {
        server.stop(0);
    }
}
