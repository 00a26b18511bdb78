// Replacements for two servers that can't be had here, for tests and runs on 127.0.0.1:
// - the school server (the app's backend): GET /qrcode/<id>... answers the JSON of that school from
//   schools.json beside this folder, an unknown id 404 with an error;
// - the location server that the Baidu location SDK posts to: a posted position (form fields
//   latitude, longitude, coor, addr) is answered with that position and, with addr=all, the nearest
//   place of places.json (address and city); a post without a position is answered 400.
package local;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class LocalServers {
    /** How many posts the location server has had. */
    public static final AtomicInteger locationRequests = new AtomicInteger();

    /** The school server; its base URL is http://127.0.0.1:<port>. */
    public static HttpServer startSchoolServer() throws IOException {
        final JsonObject schools = JsonParser.parseString(read("schools.json")).getAsJsonObject();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/qrcode/", exchange -> {
            Matcher id = Pattern.compile("/qrcode/(\\d+)").matcher(exchange.getRequestURI().getPath());
            JsonElement school = id.find() ? schools.get(id.group(1)) : null;
            answer(exchange, school == null ? 404 : 200, school == null ? "{\"error\":\"no such school\"}" : school.toString());
        });
        server.start();
        return server;
    }

    /** The location server; it answers posts to any path. */
    public static HttpServer startLocationServer() throws IOException {
        final JsonArray places = JsonParser.parseString(read("places.json")).getAsJsonArray();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            locationRequests.incrementAndGet();
            Map<String, String> form = new HashMap<>();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            for (String field : body.split("&")) {
                String[] pair = field.split("=", 2);
                if (pair.length == 2) {
                    form.put(pair[0], URLDecoder.decode(pair[1], "UTF-8"));
                }
            }
            if (!form.containsKey("latitude") || !form.containsKey("longitude")) {
                answer(exchange, 400, "{\"error\":\"no position\"}");
                return;
            }
            double lat = Double.parseDouble(form.get("latitude")), lng = Double.parseDouble(form.get("longitude"));
            JsonObject located = new JsonObject();
            located.addProperty("latitude", lat);
            located.addProperty("longitude", lng);
            located.addProperty("coor", form.get("coor"));
            if ("all".equals(form.get("addr"))) {
                JsonObject nearest = null;
                double best = Double.MAX_VALUE;
                for (JsonElement element : places) {
                    JsonObject place = element.getAsJsonObject();
                    double dLat = place.get("latitude").getAsDouble() - lat, dLng = place.get("longitude").getAsDouble() - lng;
                    if (dLat * dLat + dLng * dLng < best) {
                        best = dLat * dLat + dLng * dLng;
                        nearest = place;
                    }
                }
                located.addProperty("addr", nearest.get("name").getAsString());
                located.addProperty("city", nearest.get("city").getAsString());
            }
            answer(exchange, 200, located.toString());
        });
        server.start();
        return server;
    }

    private static String read(String name) throws IOException {
        return new String(Files.readAllBytes(Paths.get("stubs/server", name)), StandardCharsets.UTF_8);
    }

    private static void answer(HttpExchange exchange, int status, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
