package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Stand-in for the ad SDK's mediation server, on 127.0.0.1: it answers the placement named in the
 * request with that placement's ad networks from a JSON file ({"placement": [ad network, ...]}),
 * and with none for an unknown placement.
 */
public class AdServer {

    private final HttpServer server;
    private final JSONObject placements;

    private AdServer(int port, Path placementsFile) throws IOException, JSONException {
        placements = new JSONObject(new String(Files.readAllBytes(placementsFile), StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::answer);
    }

    public static AdServer start(int port, Path placementsFile) throws IOException, JSONException {
        AdServer adServer = new AdServer(port, placementsFile);
        adServer.server.start();
        return adServer;
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        String placement = "";
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith("placement=")) {
                placement = URLDecoder.decode(pair.substring(10), StandardCharsets.UTF_8);
            }
        }
        JSONArray adNetworks = placements.optJSONArray(placement);
        byte[] body;
        try {
            body = new JSONObject().put("adnetworks", adNetworks != null ? adNetworks : new JSONArray())
                    .toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            throw new IOException(e);
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
