// Stand-in for the Jacapush push API server, which can't be had here. It keeps device
// registrations, the topics of each package (read at start from topics.json), each device's
// subscriptions and the events it receives, and answers PushApi's four calls from that state.
// GET /state shows that state; GET /media/<file> serves the pictures in media/ for messages.
// Run from the project's root: java -cp <gson jar> stubs/push-api/PushApiServer.java [port]

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PushApiServer {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Path DIR = Path.of("stubs", "push-api");

    private static JsonObject topics;
    private static final Map<String, JsonObject> devices = new LinkedHashMap<>();
    private static final Map<String, Map<Integer, Boolean>> subscriptions = new LinkedHashMap<>();
    private static final List<JsonObject> events = new ArrayList<>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        topics = JsonParser.parseString(Files.readString(DIR.resolve("topics.json"))).getAsJsonObject();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", PushApiServer::handle);
        server.start();
        System.out.println("Push API stand-in listening on port " + port);
    }

    private static synchronized void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        System.out.println(method + " " + exchange.getRequestURI());
        if (path.startsWith("/media/")) {
            Path file = DIR.resolve("media").resolve(Path.of(path.substring(7)).getFileName());
            if (!Files.isRegularFile(file)) {
                send(exchange, 404, failure("no such file"));
                return;
            }
            byte[] bytes = Files.readAllBytes(file);
            exchange.getResponseHeaders().set("Content-Type", "image/png");
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
            return;
        }
        if (path.equals("/state") && method.equals("GET")) {
            JsonObject state = new JsonObject();
            state.add("devices", GSON.toJsonTree(devices));
            state.add("subscriptions", GSON.toJsonTree(subscriptions));
            state.add("events", GSON.toJsonTree(events));
            send(exchange, 200, state);
            return;
        }
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization == null || !authorization.startsWith("Basic ")) {
            send(exchange, 401, failure("missing Basic authorization"));
            return;
        }
        if (method.equals("GET") && path.equals("/topics")) {
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            JsonArray list = new JsonArray();
            JsonElement packageTopics = topics.get(query.getOrDefault("package_name", ""));
            Map<Integer, Boolean> subscribed = subscriptions.getOrDefault(query.get("device_id"), Map.of());
            if (packageTopics != null) {
                for (JsonElement element : packageTopics.getAsJsonArray()) {
                    JsonObject topic = element.getAsJsonObject().deepCopy();
                    topic.addProperty("subscribed", subscribed.getOrDefault(topic.get("topic_id").getAsInt(), false));
                    list.add(topic);
                }
            }
            JsonObject body = new JsonObject();
            body.add("topics", list);
            send(exchange, 200, body);
            return;
        }
        if (!method.equals("POST")) {
            send(exchange, 404, failure("no such call"));
            return;
        }
        JsonObject request = JsonParser.parseReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)).getAsJsonObject();
        String deviceId = request.get("device_id").getAsString();
        switch (path) {
            case "/devices":
                devices.put(deviceId, request);
                break;
            case "/subscriptions":
                if (!devices.containsKey(deviceId)) {
                    send(exchange, 200, failure("unknown device"));
                    return;
                }
                Map<Integer, Boolean> subscribed = subscriptions.computeIfAbsent(deviceId, id -> new HashMap<>());
                for (JsonElement element : request.getAsJsonArray("subscriptions")) {
                    JsonObject subscription = element.getAsJsonObject();
                    subscribed.put(subscription.get("topic_id").getAsInt(), subscription.get("subscribed").getAsBoolean());
                }
                break;
            case "/events":
                events.add(request);
                break;
            default:
                send(exchange, 404, failure("no such call"));
                return;
        }
        JsonObject success = new JsonObject();
        success.addProperty("success", true);
        send(exchange, 200, success);
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                String[] parts = pair.split("=", 2);
                query.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8), parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
            }
        }
        return query;
    }

    private static JsonObject failure(String message) {
        JsonObject failure = new JsonObject();
        failure.addProperty("success", false);
        failure.addProperty("message", message);
        return failure;
    }

    private static void send(HttpExchange exchange, int code, JsonElement body) throws IOException {
        byte[] bytes = GSON.toJson(body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
