package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for the app's backend: answers POST /api/<action> (form parameters) from a JSON data file.
 * home: the data file's "home" merged with users[user_id] (or users["default"]); get_member_info: members[user_id]
 * (or "default"); top_items: {"items": top_items[p] for each p of "positions" (comma-separated)}; any other
 * action: answers[action] (or answers["default"]). Run: java stubs/server/BackendServer.java [data.json] [port]
 */
public class BackendServer {
    private final HttpServer server;
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private volatile String data;

    public BackendServer(Path dataFile, int port) throws IOException {
        data = new String(Files.readAllBytes(dataFile), StandardCharsets.UTF_8);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8765;
        new BackendServer(Paths.get(args.length > 0 ? args[0] : "stubs/server/home.json"), port).start();
        System.out.println("BackendServer: http://localhost:" + port + "/api/");
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** Every request answered so far as "action?key=value&..." (keys sorted, values decoded). */
    public List<String> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    /** Replaces the data file's text. */
    public void setData(String json) {
        data = json;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String action = exchange.getRequestURI().getPath().substring("/api/".length());
        Map<String, String> params = new TreeMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        StringBuilder request = new StringBuilder(action);
        params.forEach((k, v) -> request.append(request.length() == action.length() ? "?" : "&").append(k).append('=').append(v));
        System.out.println(request);

        byte[] answer = answer(action, params).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
        // Recorded once answered, so that a caller who sees it and then stops the server cuts no answer.
        requests.add(request.toString());
    }

    private String answer(String action, Map<String, String> params) {
        Map<String, String> top = fields(data);
        String userId = params.getOrDefault("user_id", "");
        switch (action) {
            case "home":
                Map<String, String> home = fields(top.get("home"));
                home.putAll(fields(entry(top.get("users"), userId)));
                return object(home);
            case "get_member_info":
                return entry(top.get("members"), userId);
            case "top_items":
                Map<String, String> stored = fields(top.get("top_items"));
                StringBuilder items = new StringBuilder();
                for (String position : params.getOrDefault("positions", "").split(",")) {
                    String list = stored.getOrDefault(position, "[]");
                    String inner = list.substring(1, list.length() - 1).trim();
                    items.append(items.length() > 0 && !inner.isEmpty() ? "," : "").append(inner);
                }
                return "{\"items\":[" + items + "]}";
            default:
                return entry(top.get("answers"), action);
        }
    }

    /** The member of a JSON object named key, else its "default" member, else {}. */
    private static String entry(String object, String key) {
        Map<String, String> map = fields(object);
        return map.getOrDefault(key, map.getOrDefault("default", "{}"));
    }

    private static String object(Map<String, String> fields) {
        StringBuilder out = new StringBuilder();
        fields.forEach((k, v) -> out.append(out.length() > 0 ? "," : "").append('"').append(k).append("\":").append(v));
        return "{" + out + "}";
    }

    /** The raw JSON text of each member of a JSON object (empty when the text is no object). */
    static Map<String, String> fields(String json) {
        Map<String, String> fields = new LinkedHashMap<>();
        String s = json == null ? "" : json.trim();
        if (!s.startsWith("{")) {
            return fields;
        }
        int i = skipSpace(s, 1);
        while (s.charAt(i) == '"') {
            int end = skipValue(s, i);
            String key = s.substring(i + 1, end - 1);
            i = skipSpace(s, skipSpace(s, end) + 1);
            end = skipValue(s, i);
            fields.put(key, s.substring(i, end).trim());
            i = skipSpace(s, end);
            i = skipSpace(s, s.charAt(i) == ',' ? i + 1 : i);
        }
        return fields;
    }

    private static int skipSpace(String s, int i) {
        while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
            i++;
        }
        return i;
    }

    /** The index just after the JSON value that starts at i. */
    private static int skipValue(String s, int i) {
        int depth = 0;
        for (; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '"') {
                for (i++; s.charAt(i) != '"'; i++) {
                    i += s.charAt(i) == '\\' ? 1 : 0;
                }
                if (depth == 0) {
                    return i + 1;
                }
            } else if (c == '{' || c == '[') {
                depth++;
            } else if (c == '}' || c == ']') {
                if (--depth <= 0) {
                    return depth < 0 ? i : i + 1;
                }
            } else if (c == ',' && depth == 0) {
                return i;
            }
        }
        return i;
    }
}
