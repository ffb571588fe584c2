/*
 * Stand-in for an IPTV provider's player API, which cannot be reached from these machines. It
 * serves player_api.php from the catalogue file beside it (catalogue.json): the credentials are
 * checked against its users (wrong ones give auth 0), a request without an action gives user_info,
 * and the list, info and short-EPG actions answer from the catalogue, with EPG titles in Base64 as
 * the protocol sends them and listing times taken from the current time. Catalogue image paths
 * (/images/...) become addresses on this server and are served from the app's provider artwork;
 * /live|movie|series/<user>/<pass>/<id>.<ext> serves one of the app's bundled clips. Start it with
 * a port: see the README.
 */
package playerapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each request is routed by path in handle. For player_api.php, the raw query goes through query,
 * then api, then absolute, and the result is sent as JSON. An image is sent only when no further
 * slash follows /images/ and the file exists. A media path needs matching credentials and an id
 * found in the catalogue; the clip is then picked as that id modulo three, so id 7 gives
 * demo_b.mp4. api checks the credentials before it reads the action, so any action with wrong ones
 * gets the auth 0 object, and an unrecognised action gets an empty array. absolute builds fresh
 * copies of each object and array, putting the request's Host header in front of strings that
 * begin with /images/, so the catalogue itself stays unchanged. The catalogue is read once and the
 * server starts in the constructor, and any exception during handling is sent back as a 500 with
 * its text.
 */
public final class PlayerApiServer {
    private static final Pattern MEDIA = Pattern.compile("/(live|movie|series)/([^/]+)/([^/]+)/([0-9]+)\\.([a-zA-Z0-9]{1,8})");
    private static final String[] CLIPS = {"demo.mp4", "demo_b.mp4", "demo_c.mp4"};
    private final JSONObject catalogue;
    private final Path clips, images;
    private final HttpServer server;

    public PlayerApiServer(Path catalogue, Path clips, Path images, int port) throws Exception {
        this.catalogue = new JSONObject(new String(Files.readAllBytes(catalogue), StandardCharsets.UTF_8));
        this.clips = clips;
        this.images = images;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /**
     * Paths are relative to the project folder, where Maven runs.
     */
    public static PlayerApiServer start(int port) throws Exception {
        return new PlayerApiServer(Paths.get("stubs/playerapi/catalogue.json"), Paths.get("src/main/res/raw"),
                Paths.get("src/main/assets/providers"), port);
    }

    public static void main(String[] args) throws Exception {
        PlayerApiServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Player API stand-in on " + server.base());
        Thread.currentThread().join();
    }

    public String base() { return "http://127.0.0.1:" + server.getAddress().getPort(); }

    public void stop() { server.stop(0); }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Matcher media = MEDIA.matcher(path);
            if (path.equals("/player_api.php")) {
                String host = "http://" + exchange.getRequestHeaders().getFirst("Host");
                send(exchange, 200, "application/json", absolute(api(query(exchange.getRequestURI().getRawQuery())), host).toString().getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/images/") && path.indexOf('/', 8) < 0 && Files.isRegularFile(images.resolve(path.substring(8)))) {
                send(exchange, 200, "image/png", Files.readAllBytes(images.resolve(path.substring(8))));
            } else if (media.matches() && user(media.group(2), media.group(3)) != null && clip(media.group(1), media.group(4)) != null) {
                send(exchange, 200, "video/mp4", Files.readAllBytes(clips.resolve(clip(media.group(1), media.group(4)))));
            } else send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
        } catch (Exception failure) {
            send(exchange, 500, "text/plain", String.valueOf(failure).getBytes(StandardCharsets.UTF_8));
        }
    }

    private Object api(Map<String, String> query) throws Exception {
        JSONObject user = user(query.get("username"), query.get("password"));
        if (user == null) return new JSONObject().put("user_info", new JSONObject().put("auth", 0));
        String action = query.getOrDefault("action", "");
        switch (action) {
            case "": return new JSONObject().put("user_info", new JSONObject(user.toString()).put("auth", 1));
            case "get_live_categories": return catalogue.getJSONArray("live_categories");
            case "get_vod_categories": return catalogue.getJSONArray("vod_categories");
            case "get_series_categories": return catalogue.getJSONArray("series_categories");
            case "get_live_streams": return inCategory(catalogue.getJSONArray("live_streams"), query.get("category_id"));
            case "get_vod_streams": return inCategory(catalogue.getJSONArray("vod_streams"), query.get("category_id"));
            case "get_series": return inCategory(catalogue.getJSONArray("series"), query.get("category_id"));
            case "get_vod_info": return info("vod_info", query.get("vod_id"));
            case "get_series_info": return info("series_info", query.get("series_id"));
            case "get_short_epg": return guide(query.get("stream_id"));
            default: return new JSONArray();
        }
    }

    private JSONObject user(String name, String password) throws Exception {
        JSONArray users = catalogue.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            JSONObject user = users.getJSONObject(i);
            if (user.getString("username").equals(name) && user.getString("password").equals(password)) return user;
        }
        return null;
    }

    /**
     * A stream matches its category_id or any entry of category_ids; no category lists all.
     */
    private static JSONArray inCategory(JSONArray items, String category) throws Exception {
        if (category == null || category.isEmpty()) return items;
        JSONArray out = new JSONArray();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            boolean match = category.equals(item.optString("category_id"));
            JSONArray more = item.optJSONArray("category_ids");
            for (int j = 0; more != null && j < more.length(); j++) match |= category.equals(more.optString(j));
            if (match) out.put(item);
        }
        return out;
    }

    /**
     * An unknown id answers an empty array, as providers do.
     */
    private Object info(String table, String id) throws Exception {
        JSONObject found = catalogue.getJSONObject(table).optJSONObject(id == null ? "" : id);
        return found == null ? new JSONArray() : found;
    }

    private JSONObject guide(String streamId) throws Exception {
        JSONArray source = catalogue.getJSONObject("epg").optJSONArray(streamId == null ? "" : streamId);
        JSONArray listings = new JSONArray();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT);
        long start = System.currentTimeMillis() / 1_800_000L * 1_800_000L;
        for (int i = 0; source != null && i < source.length(); i++) {
            JSONObject entry = source.getJSONObject(i);
            long end = start + entry.getLong("minutes") * 60_000L;
            listings.put(new JSONObject().put("id", streamId + i).put("title", base64(entry.getString("title")))
                    .put("description", base64(entry.getString("description"))).put("start", format.format(new Date(start)))
                    .put("end", format.format(new Date(end))).put("start_timestamp", start / 1000).put("stop_timestamp", end / 1000));
            start = end;
        }
        return new JSONObject().put("epg_listings", listings);
    }

    /**
     * The clip for a catalogue stream or episode id, chosen by the id so neighbours differ.
     */
    private String clip(String kind, String id) throws Exception {
        boolean known = false;
        if (kind.equals("series")) {
            for (Iterator<String> keys = catalogue.getJSONObject("series_info").keys(); keys.hasNext(); ) {
                JSONObject episodes = catalogue.getJSONObject("series_info").getJSONObject(keys.next()).getJSONObject("episodes");
                for (Iterator<String> seasons = episodes.keys(); seasons.hasNext(); ) {
                    JSONArray list = episodes.getJSONArray(seasons.next());
                    for (int i = 0; i < list.length(); i++) known |= id.equals(list.getJSONObject(i).getString("id"));
                }
            }
        } else {
            JSONArray items = catalogue.getJSONArray(kind.equals("live") ? "live_streams" : "vod_streams");
            for (int i = 0; i < items.length(); i++) known |= id.equals(items.getJSONObject(i).optString("stream_id"));
        }
        return known ? CLIPS[(int) (Long.parseLong(id) % CLIPS.length)] : null;
    }

    private static Object absolute(Object value, String host) throws Exception {
        if (value instanceof JSONObject) {
            JSONObject copy = new JSONObject();
            for (Iterator<String> keys = ((JSONObject) value).keys(); keys.hasNext(); ) {
                String key = keys.next();
                copy.put(key, absolute(((JSONObject) value).get(key), host));
            }
            return copy;
        }
        if (value instanceof JSONArray) {
            JSONArray copy = new JSONArray();
            for (int i = 0; i < ((JSONArray) value).length(); i++) copy.put(absolute(((JSONArray) value).get(i), host));
            return copy;
        }
        return value instanceof String && ((String) value).startsWith("/images/") ? host + value : value;
    }

    private static Map<String, String> query(String raw) throws Exception {
        Map<String, String> out = new HashMap<>();
        if (raw == null) return out;
        for (String pair : raw.split("&")) {
            int at = pair.indexOf('=');
            if (at > 0) out.put(URLDecoder.decode(pair.substring(0, at), "UTF-8"), URLDecoder.decode(pair.substring(at + 1), "UTF-8"));
        }
        return out;
    }

    private static String base64(String text) { return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8)); }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
    }
}
