/*
 * The built-in demo account: a Portal on the demo base that never touches the network. It answers
 * the player API actions the screens call from a small fixed catalogue (three live channels in two
 * categories, three movies, two series with seasons and episodes, and a short guide per channel
 * worked out from the current time). Streams are the three bundled raw clips, and artwork uses
 * demo:// addresses that DemoArtwork draws.
 */
package zenretec.net;

import android.util.Base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class DemoPortal extends Portal {
    /**
     * Base address handed to the Portal constructor; the demo's own answers never read it.
     */
    static final String BASE = "https://demo.zenretec.invalid";
    /**
     * Raw resource names; stream puts one after the android.resource prefix, chosen by position
     * modulo three.
     */
    private static final String[] CLIPS = {"demo", "demo_b", "demo_c"};
    // Rows are id, name, category id, and for movies and series a genre and a short plot.
    private static final String[][] LIVE = {
            {"1", "Demo News 24", "1"}, {"2", "Demo Arena", "2"}, {"3", "Demo Nature", "1"}};
    /**
     * Release months come from the third character of each id, so "102" is dated 2024-02-01; ids
     * here stay three characters long.
     */
    private static final String[][] MOVIES = {
            {"101", "Blue Horizon", "11", "Drama", "A calm blue sample clip with a steady tone."},
            {"102", "Green Valley", "12", "Comedy", "A green sample clip with a brighter tone."},
            {"103", "Red Signal", "11", "Drama", "A red sample clip with the highest tone."}};
    /**
     * Must line up row for row with SEASONS, because seriesInfo and clips index both tables by the
     * same position.
     */
    private static final String[][] SERIES = {
            {"201", "Harbour Lights", "21", "Drama", "Two short seasons of local sample episodes."},
            {"202", "City Loop", "21", "Documentary", "One season that loops through the three samples."}};
    /**
     * Rows are type, category id and name; the id is what row[2] of LIVE, MOVIES and SERIES refers
     * to.
     */
    private static final String[][] CATEGORIES = {
            {"live", "1", "Demo News"}, {"live", "2", "Demo Sports"}, {"movie", "11", "Demo Drama"},
            {"movie", "12", "Demo Comedy"}, {"series", "21", "Demo Series"}};
    /**
     * Episodes per season of each series, in season order.
     */
    private static final int[][] SEASONS = {{2, 1}, {3}};

    /**
     * Signs the demo account in as "demo" with password "demo".
     */
    DemoPortal() throws Exception { super(BASE, "demo", "demo"); }

    /**
     * Both must match exactly and in case; a null user or password gives false, since
     * "demo".equals(null) is false.
     */
    static boolean credentials(String user, String pass) { return "demo".equals(user) && "demo".equals(pass); }

    /**
     * Only a "category_id" key filters the lists; any other key leaves them whole, while the info
     * and guide actions treat value as an item id whatever the key.
     */
    @Override Object request(String action, String key, String value) throws Exception {
        String category = "category_id".equals(key) ? value : null;
        switch (action) {
            case "get_live_categories": return categories("live");
            case "get_vod_categories": return categories("movie");
            case "get_series_categories": return categories("series");
            case "get_live_streams": return list("live", category);
            case "get_vod_streams": return list("movie", category);
            case "get_series": return list("series", category);
            // An unknown id makes row throw, so these actions fail just as an unknown action does.
            case "get_vod_info": return movieInfo(row(MOVIES, value));
            case "get_series_info": return seriesInfo(row(SERIES, value));
            case "get_short_epg": return guide(row(LIVE, value));
            default: throw new IOException("The demo does not offer " + action + ".");
        }
    }

    /**
     * Live channels and movies play the clip at their position in the catalogue, and episodes the
     * clip at their position in the series, so neighbouring items sound and look different.
     */
    @Override String stream(String type, String id, String extension) throws Exception {
        // The map is rebuilt on every call; keys look like "movie:102" or "series:20112", and
        // extension plays no part.
        String clip = clips().get(type + ":" + id);
        if (clip == null) throw new IOException("Unknown demo stream");
        return "android.resource://zenretec.net/raw/" + clip;
    }

    /**
     * Builds the clip for every playable item from the tables, so new rows get clips without
     * further edits.
     */
    private static Map<String, String> clips() {
        Map<String, String> clips = new HashMap<>();
        // Demo News 24 gets demo, Demo Arena demo_b and Demo Nature demo_c.
        for (int i = 0; i < LIVE.length; i++) clips.put("live:" + LIVE[i][0], CLIPS[i % 3]);
        for (int i = 0; i < MOVIES.length; i++) clips.put("movie:" + MOVIES[i][0], CLIPS[i % 3]);
        // number counts episodes through all seasons of one series and restarts for the next
        // series. Harbour Lights episodes 20111, 20112 and 20121 get demo, demo_b and demo_c.
        for (int s = 0; s < SERIES.length; s++) {
            int number = 0;
            for (int season = 0; season < SEASONS[s].length; season++)
                for (int episode = 0; episode < SEASONS[s][season]; episode++, number++)
                    clips.put("series:" + episodeId(s, season, episode), CLIPS[number % 3]);
        }
        return clips;
    }

    /**
     * Joins strings rather than adding numbers: series 0, season 0, episode 1 gives "201" + "1" +
     * "2" = "20112".
     */
    private static String episodeId(int series, int season, int episode) { return SERIES[series][0] + (season + 1) + (episode + 1); }

    /**
     * Linear search on the id column; a null or unknown id throws IOException.
     */
    private static String[] row(String[][] rows, String id) throws IOException {
        for (String[] row : rows) if (row[0].equals(id)) return row;
        throw new IOException("Unknown demo item");
    }

    /**
     * Keeps the table's order, so categories come out in the order listed above.
     */
    private static JSONArray categories(String type) throws Exception {
        JSONArray out = new JSONArray();
        for (String[] row : CATEGORIES)
            if (row[0].equals(type)) out.put(new JSONObject().put("category_id", row[1]).put("category_name", row[2]));
        return out;
    }

    private static JSONArray list(String type, String category) throws Exception {
        // Any type other than "live" or "movie" reads SERIES.
        String[][] rows = type.equals("live") ? LIVE : type.equals("movie") ? MOVIES : SERIES;
        JSONArray out = new JSONArray();
        for (int i = 0; i < rows.length; i++) {
            String[] row = rows[i];
            if (category != null && !category.equals(row[2])) continue;
            // num is the 1-based position in the whole table, not in the filtered result, so a
            // filtered list can skip numbers.
            JSONObject item = new JSONObject().put("num", i + 1).put("name", row[1]).put("category_id", row[2]);
            String art = "demo://" + type + "/" + row[0];
            // Later rows count as newer, so the newest-first lists start with the last title.
            String added = String.valueOf(1_700_000_000L + i * 86_400L);
            // Series items carry the art as cover and the time as last_modified; live and movie
            // items carry them as stream_icon and added.
            if (type.equals("series")) item.put("series_id", row[0]).put("cover", art).put("last_modified", added)
                    .put("genre", row[3]).put("plot", row[4]).put("rating", "8.1");
            else item.put("stream_id", row[0]).put("stream_icon", art).put("added", added);
            // Ratings climb with position, 7.0, 7.4 and 7.8, with a dot decimal because of
            // Locale.ROOT.
            if (type.equals("movie")) item.put("container_extension", "mp4").put("rating", String.format(Locale.ROOT, "%.1f", 7 + i * 0.4));
            out.put(item);
        }
        return out;
    }

    private static JSONObject movieInfo(String[] row) throws Exception {
        String art = "demo://movie/" + row[0];
        // The two durations agree at four seconds; BannerText.duration would turn "4" into "4s".
        JSONObject info = new JSONObject().put("name", row[1]).put("plot", row[4]).put("genre", row[3])
                .put("releasedate", "2024-0" + row[0].charAt(2) + "-01").put("duration_secs", "4")
                .put("duration", "00:00:04").put("cast", "Demo Cast").put("director", "Demo Studio")
                .put("rating", "7.5").put("movie_image", art);
        JSONObject data = new JSONObject().put("stream_id", row[0]).put("name", row[1])
                .put("category_id", row[2]).put("container_extension", "mp4");
        // The fields describing the title sit under "info"; the fields needed to play it sit under
        // "movie_data".
        return new JSONObject().put("info", info).put("movie_data", data);
    }

    private static JSONObject seriesInfo(String[] row) throws Exception {
        // row returns the table's own array, so an identity check is enough; any row other than
        // the first maps to index 1.
        int series = row == SERIES[0] ? 0 : 1;
        JSONObject episodes = new JSONObject();
        for (int season = 0; season < SEASONS[series].length; season++) {
            JSONArray list = new JSONArray();
            for (int episode = 0; episode < SEASONS[series][season]; episode++)
                list.put(new JSONObject().put("id", episodeId(series, season, episode))
                        .put("episode_num", episode + 1)
                        .put("title", row[1] + " S" + (season + 1) + "E" + (episode + 1))
                        .put("container_extension", "mp4"));
            // Seasons are keyed by their 1-based number as a string, so Harbour Lights gives "1"
            // with 20111 and 20112, and "2" with 20121.
            episodes.put(String.valueOf(season + 1), list);
        }
        JSONObject info = new JSONObject().put("name", row[1]).put("plot", row[4]).put("genre", row[3])
                .put("releaseDate", "2023-06-01").put("cast", "Demo Cast").put("rating", "8.1")
                .put("cover", "demo://series/" + row[0]);
        return new JSONObject().put("info", info).put("episodes", episodes);
    }

    /**
     * Four half-hour listings from the current half hour, with titles in Base64
     * as the player API sends them.
     */
    private static JSONObject guide(String[] row) throws Exception {
        // Formats in the device's default time zone, as SimpleDateFormat does unless told
        // otherwise.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT);
        // Integer division floors to the half hour; at 10:47:12 start is 10:30:00, and the
        // listings begin at 10:30, 11:00, 11:30 and 12:00.
        long slot = 30 * 60_000L, start = System.currentTimeMillis() / slot * slot;
        String[] shows = {"Headlines", "Local Report", "Weather", "Evening Feature"};
        JSONArray listings = new JSONArray();
        for (int i = 0; i < shows.length; i++)
            listings.put(new JSONObject().put("title", base64(row[1] + " · " + shows[i]))
                    .put("start", format.format(new Date(start + i * slot))));
        return new JSONObject().put("epg_listings", listings);
    }

    private static String base64(String text) {
        // NO_WRAP keeps the encoding on one line with no trailing newline.
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }
}
