/*
 * Builds the app's screens in code: home rows of posters under a movie and series banner, search
 * and recently-added lists, banner detail text, and playback that resolves an item to a direct
 * source or stream. Work passed to run, runHome and runMovie comes with a success callback and a
 * failure callback that usually shows lastLoadError or calls unavailable. The volatile generation
 * counter lets a load that has already started notice it has been superseded. Per-account state
 * lives in SharedPreferences: saved titles as a JSON array, the last episode played for each
 * series, and live favourites as a string set. Live entries found in the saved list are moved into
 * the favourites set whenever it is read.
 */
package zenretec.net;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ViewActivity extends Activity {
    /**
     * Preferences file holding the My List JSON array, stored under savedKey().
     */
    private static final String PREFS = "saved";
    /**
     * Preferences file mapping episodeKey(seriesId) to the id of the episode last chosen for
     * playback.
     */
    private static final String LAST_EPISODES_PREFS = "last-episode";
    /**
     * Preferences file holding a string set of live stream ids under savedKey().
     */
    private static final String LIVE_FAVOURITES_PREFS = "live-favourites";

    private LinearLayout body;
    private TextView message;
    private Portal account;
    private boolean demo;
    /**
     * A load copies this as a token when it starts and compares it later; if the value has
     * changed, the result is stale. It is volatile because the comparison runs inside the work
     * passed to runMovie.
     */
    private volatile int generation;
    private LiveTvScreen liveTv;
    /**
     * First tile of the live "malaysia" home row, or null if that row has not been built.
     */
    private View homeFirstChannel;
    /**
     * Only this feed is allowed to load; calls made for any other feed return at once.
     */
    private MovieFeed activeLargeFeed;
    /**
     * Set only on the demo playback path, together with playbackKind.
     */
    private JSONObject playbackItem;
    private String playbackKind = "";
    /**
     * Banner currently on the home screen; late results for an older banner are dropped, and
     * focused tiles push their item to it.
     */
    private MovieBanner activeBanner;
    /**
     * Text shown by failure callbacks and by tappable error placeholders.
     */
    private String lastLoadError = "Unable to load content. Please retry.";

    /**
     * The guard stops overlapping or useless loads: no browser, a load already running, a feed
     * marked done, or a feed that is no longer active all return without work.
     */
    private void loadMovieFeed(MovieFeed feed, LargeMovieBrowser browser) {
        if (browser == null || feed.loading || feed.done || feed != activeLargeFeed) return;
        feed.loading = true;
        browser.loading();
        int token = generation;
        runMovie(() -> {
            try {
                // The cancel check lets feed.load stop early once generation moves on.
                feed.load(() -> token != generation);
            } finally {
                // Runs in finally so a throwing load still clears the flag and the feed can be
                // retried; a superseded load also closes its stream.
                feed.loading = false;
                if (token != generation) feed.closeStream();
            }
            return feed;
        }, ignored -> browser.dataChanged(), () -> browser.error(lastLoadError));
    }

    /**
     * Categories without a category_id are skipped. Labels and ids are kept as parallel lists so
     * the dialog index maps to an id; with [{id:"", name:"A"}, {id:"7", name:"B"}] only "B" is
     * listed, and choosing it calls largeMovies("7", 0, "").
     */
    private void largeCategoryPicker(JSONArray source) {
        List<String> labels = new ArrayList<>();
        List<String> ids = new ArrayList<>();
        for (int index = 0; index < source.length(); index++) {
            JSONObject category = source.optJSONObject(index);
            if (category == null || category.optString("category_id").isEmpty()) continue;
            labels.add(category.optString("category_name"));
            ids.add(category.optString("category_id"));
        }
        new AlertDialog.Builder(this)
            .setTitle("Movie Categories")
            .setItems(labels.toArray(new String[0]), (dialog, index) -> largeMovies(ids.get(index), 0, ""))
            .setNegativeButton("Cancel", null)
            .show();
    }

    /**
     * Adds a heading and a horizontal row that first shows a "Loading…" placeholder, then fills it
     * with one focusable poster tile per item returned by rowItems. On failure the placeholder
     * shows the error text, and tapping it rebuilds home.
     */
    private void homeRow(String title, String view, String category, int count) {
        TextView heading = sectionHeading(title);

        HorizontalScrollView scroller = new HorizontalScrollView(this);
        scroller.setHorizontalScrollBarEnabled(true);
        LinearLayout row = new LinearLayout(this);
        scroller.addView(row);
        body.addView(scroller, -1, -2);
        List<View> posterTiles = new ArrayList<>();
        wirePosterRow(posterTiles);

        TextView loading = new TextView(this); loading.setText("Loading…"); loading.setTextColor(Color.WHITE); pad(loading, 8, 12); row.addView(loading);
        runHome(() -> rowItems(view, category, count), items -> {
            row.removeAllViews();
            // For the large movie API's recent row, the heading takes the _homeGroup of the first
            // item, or "Featured" if it has none.
            if (view.equals("movie") && account != null && LargeMovieApi.enabled(account)
                && category.equals("recent") && !items.isEmpty()) {
                heading.setText("Movies · " + items.get(0).optString("_homeGroup", "Featured"));
            }
            // The placeholder view is reused for the empty-row message.
            if (items.isEmpty()) { loading.setText("No content in this category."); row.addView(loading); return; }
            for (JSONObject item : items) {
                LinearLayout tile = new LinearLayout(this);
                tile.setOrientation(LinearLayout.VERTICAL);
                tile.setBackground(shape(0xff1c306c));
                // Live tiles are wide (180x100dp) to suit channel logos; movie and series tiles
                // are portrait (132x150dp).
                int width = view.equals("live") ? 180 : 132, height = view.equals("live") ? 100 : 150;
                LinearLayout.LayoutParams tileParams = new LinearLayout.LayoutParams(dp(width), dp(height));
                tileParams.setMargins(dp(4), dp(8), dp(4), dp(10));
                row.addView(tile, tileParams);
                posterTiles.add(tile);
                wirePosterTile(tile, posterTiles);
                // posterTiles.size() is 1 only right after the row's first tile is added, so only
                // that tile is recorded.
                if (view.equals("live") && category.equals("malaysia") && posterTiles.size() == 1) {
                    homeFirstChannel = tile;
                }

                ImageView poster = new ImageView(this);
                poster.setScaleType(ImageView.ScaleType.FIT_XY);
                tile.setClipToOutline(true);
                tile.addView(poster, new LinearLayout.LayoutParams(-1, 0, 1));
                loadPoster(poster, item.optString("cover", item.optString("stream_icon")));
                TextView name = new TextView(this);
                name.setText(item.optString("name"));
                name.setTextColor(Color.WHITE);
                name.setTextSize(12);
                name.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
                name.setMaxLines(2);
                name.setIncludeFontPadding(false);
                name.setEllipsize(TextUtils.TruncateAt.END);
                name.setGravity(Gravity.CENTER_VERTICAL);
                pad(name, 7, 2);
                // The title strip height depends on the system font scale, so two ellipsized lines
                // still fit at larger text sizes.
                tile.addView(name, -1, dp(PosterLayout.titleHeight(
                    getResources().getConfiguration().fontScale)));
                tile.setFocusable(true);
                tile.setClickable(true);
                tile.setContentDescription(item.optString("name"));
                tile.setOnFocusChangeListener((ignored, focused) -> {
                    tile.setBackground(shape(focused ? 0xff527aff : 0xff1c306c));
                    // Focus also updates the home banner with this item and the row title.
                    if (focused && activeBanner != null) activeBanner.focus(view, item, title);
                });
                // push takes the screen to return to (home) and the screen to open (the item's
                // detail).
                tile.setOnClickListener(ignored -> push(this::home, () -> detail(view, item)));
            }
        }, () -> {
            loading.setText(lastLoadError);
            loading.setOnClickListener(ignored -> home());
        });
    }

    private void fitBanner(FrameLayout banner) {
        banner.setClipToOutline(true);
        banner.addOnLayoutChangeListener((ignored, left, top, right, bottom,
                                          oldLeft, oldTop, oldRight, oldBottom) -> {
            int width = right - left;
            if (width <= 0) return;
            // Banner height follows a 21:9 ratio, clamped between 190dp and 280dp.
            int height = Math.max(dp(190), Math.min(dp(280), Math.round(width * 9f / 21f)));
            ViewGroup.LayoutParams params = banner.getLayoutParams();
            // setLayoutParams causes a new layout pass, which fires this listener again; changing
            // the height only when it differs stops that loop. At density 1 a width of 1050px
            // gives 450, which is clamped to 280.
            if (params.height != height) {
                params.height = height;
                banner.setLayoutParams(params);
            }
        });
    }

    /**
     * Returns the first cleaned value that is not empty, trying keys in the order given; a null
     * object or no match gives "".
     */
    private String bannerValue(JSONObject object, String... keys) {
        if (object == null) return "";
        for (String key : keys) {
            String value = BannerText.clean(object.optString(key));
            if (!value.isEmpty()) return value;
        }
        return "";
    }

    /**
     * Colours each star rating in the text gold and bold. The pattern matches "★" with an optional
     * colon and an optional value such as 7.5, 7,5, 8/10 or a dash, so "★ 7.2 · 2020" styles only
     * "★ 7.2". Spans are applied to a copy, which then replaces the view's text.
     */
    private void goldRating(TextView view) {
        Spannable text = new SpannableString(view.getText());
        Matcher rating = Pattern.compile("★\\s*:?\\s*(?:[0-9]+(?:[.,][0-9]+)?(?:/10)?|—)?")
            .matcher(text);
        while (rating.find()) {
            text.setSpan(new ForegroundColorSpan(0xffffd166), rating.start(), rating.end(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            text.setSpan(new StyleSpan(Typeface.BOLD), rating.start(), rating.end(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        view.setText(text);
    }

    private void bannerText(TextView view, String value) {
        view.setText(value);
        goldRating(view);
        // Empty lines are hidden (GONE) so they take no space in the banner.
        view.setVisibility(value.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /**
     * lines must hold at least four views: title, meta line, cast and description. For each field,
     * values from _bannerInfo are preferred, and the item's own fields are the fallback.
     */
    private void fillMovieBanner(TextView[] lines, JSONObject item, String category) {
        JSONObject info = item.optJSONObject("_bannerInfo");
        String title = bannerValue(item, "name", "title");
        bannerText(lines[0], title);
        String rating = bannerValue(info, "rating", "rating_5based");
        if (rating.isEmpty()) rating = bannerValue(item, "rating");
        // A rating of "0" or "0.0" is treated as missing rather than shown as a zero score.
        if (rating.equals("0") || rating.equals("0.0")) rating = "";
        String year = BannerText.year(bannerValue(info, "releasedate", "releaseDate",
            "release_date", "year"));
        // As a last resort the year is taken from the name, through BannerText.year.
        if (year.isEmpty()) year = BannerText.year(bannerValue(item, "year", "release_date", "name"));
        String duration = BannerText.duration(bannerValue(info, "duration_secs"),
            bannerValue(info, "duration"));
        if (duration.isEmpty()) duration = BannerText.duration(bannerValue(item, "duration_secs"),
            bannerValue(item, "duration"));
        // Only non-empty parts are joined with " · ": rating "7.2", category "Action" and year
        // "2020" give "★ 7.2 · Action · 2020".
        List<String> meta = new ArrayList<>();
        if (!rating.isEmpty()) meta.add("★ " + rating);
        if (!BannerText.clean(category).isEmpty()) meta.add(BannerText.clean(category));
        if (!year.isEmpty()) meta.add(year);
        if (!duration.isEmpty()) meta.add(duration);
        StringBuilder line = new StringBuilder();
        for (String part : meta) {
            if (line.length() > 0) line.append(" · ");
            line.append(part);
        }
        bannerText(lines[1], line.toString());

        // Cast from _bannerInfo wins over the item's cast; Html.fromHtml turns entities and markup
        // into plain text.
        String cast = Html.fromHtml(bannerValue(info, "cast", "actors").isEmpty()
            ? bannerValue(item, "cast", "actors") : bannerValue(info, "cast", "actors"))
            .toString().trim();
        bannerText(lines[2], cast.isEmpty() ? "" : "Cast: " + cast);
        String description = bannerValue(info, "plot", "description", "overview");
        if (description.isEmpty()) description = bannerValue(item, "plot", "description", "overview");
        if (!description.isEmpty()) description = Html.fromHtml(description).toString().trim();
        bannerText(lines[3], description);
    }

    private TextView bannerLine(int size, int color, int lines) {
        TextView line = new TextView(this);
        line.setTextSize(size);
        line.setTextColor(color);
        line.setMaxLines(lines);
        line.setEllipsize(TextUtils.TruncateAt.END);
        return line;
    }

    /**
     * Each call replaces activeBanner, then asks for 10 recent movies and 10 recent series. A
     * result is added only if its banner is still active, so responses that arrive after home was
     * rebuilt are ignored. Failures are silent.
     */
    private void homeBanner() {
        MovieBanner banner = new MovieBanner(this::home);
        activeBanner = banner;
        for (String kind : new String[]{"movie", "series"}) {
            runHome(() -> rowItems(kind, "recent", 10), items -> {
                if (activeBanner == banner) banner.add(kind, items);
            }, () -> {});
        }
    }

    private TextView sectionHeading(String value) {
        TextView heading = label(value, 14);
        heading.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        heading.setTextColor(0xffd8e6ff);
        pad(heading, 0, 4);
        return heading;
    }

    /**
     * Key has the form base|username|seriesId, or demo|seriesId when there is no account.
     */
    private String episodeKey(String seriesId) {
        String source = account == null ? "demo" : account.base + "|" + account.username;
        return source + "|" + seriesId;
    }

    private void playBanner(String kind, JSONObject item) {
        // guardContent decides whether playback may go ahead; only the unlocked variant does the
        // work.
        guardContent(kind, item, () -> playBannerUnlocked(kind, item));
    }

    /**
     * In demo mode, movies play from the item directly and series open their detail screen.
     * Otherwise the info call's result decides: for a movie, movie_data fields win and the item
     * fills gaps, with "mp4" as the default container. For a series, an episode is chosen from the
     * episodes map and remembered.
     */
    private void playBannerUnlocked(String kind, JSONObject item) {
        String name = item.optString("name");
        if (demo) {
            playbackItem = item; playbackKind = kind;
            if (kind.equals("series")) { detail(kind, item); return; }
            sourceOrStream(item.optString("direct_source"), kind, item.optString("stream_id"), "mp4", name); return;
        }
        screen(name); message.setText("Opening player…");
        boolean series = kind.equals("series"); String id = item.optString(series ? "series_id" : "stream_id");
        run(() -> (JSONObject) account.request(series ? "get_series_info" : "get_vod_info", series ? "series_id" : "vod_id", id), info -> {
            if (!series) {
                JSONObject movie = info.optJSONObject("movie_data"); if (movie == null) movie = item;
                sourceOrStream(movie.optString("direct_source", item.optString("direct_source")), "movie", id, movie.optString("container_extension", item.optString("container_extension", "mp4")), name); return;
            }
            JSONObject episodes = info.optJSONObject("episodes");
            if (episodes == null) { message.setText("No episodes available."); return; }
            String lastKey = getSharedPreferences(LAST_EPISODES_PREFS, MODE_PRIVATE).getString(episodeKey(id), "");
            List<String> seasons = new ArrayList<>(); Iterator<String> keys = episodes.keys(); while (keys.hasNext()) seasons.add(keys.next());
            // Season keys are ordered by number(), so "10", "2", "1" become 1, 2, 10 rather than
            // string order.
            Collections.sort(seasons, (a, b) -> Integer.compare(number(a), number(b)));
            // fallback begins as the first episode found, but a season "1" episode whose
            // episode_num is 1 (or missing) replaces it. last is the episode whose id matches the
            // stored one.
            JSONObject fallback = null, last = null; for (String season : seasons) { JSONArray source = episodes.optJSONArray(season); if (source == null) continue; for (int index = 0; index < source.length(); index++) { JSONObject episode = source.optJSONObject(index); if (episode == null) continue; if (fallback == null || (season.equals("1") && episode.optInt("episode_num", 1) == 1)) fallback = episode; if (lastKey.equals(episode.optString("id"))) last = episode; } }
            JSONObject selected = last == null ? fallback : last; if (selected == null) { message.setText("No episodes available."); return; }
            // The chosen id is written back, so the next play of this series resumes the same
            // episode until it changes.
            getSharedPreferences(LAST_EPISODES_PREFS, MODE_PRIVATE).edit().putString(episodeKey(id), selected.optString("id")).apply();
            sourceOrStream(selected.optString("direct_source"), "series", selected.optString("id"), selected.optString("container_extension", "mp4"), selected.optString("title", name));
        }, this::unavailable);
    }

    private void search() {
        screen("Search");
        EditText input = new EditText(this); input.setSingleLine(); input.setHint("Channel, movie or series title"); body.addView(input);
        button("Search", () -> {
            // Query is trimmed and lowercased with Locale.ROOT, matching how names are lowercased
            // in searchResults.
            String query = input.getText().toString().trim().toLowerCase(Locale.ROOT);
            if (query.isEmpty()) { message.setText("Enter a title."); return; }
            push(this::search, () -> searchResults(query));
        });
    }

    private String listAction(String kind) {
        // Any kind other than "live" or "movie" is listed with get_series.
        if (kind.equals("live")) return "get_live_streams"; if (kind.equals("movie")) return "get_vod_streams"; return "get_series";
    }

    /**
     * Sends three requests, one per kind, and keeps counters in one-element arrays so the
     * callbacks can change them. Each success or failure decrements pending, and the summary is
     * written only after all three finish. With 5 live matches, a failed movie list and 2 series
     * matches it reads "7 titles shown · Some categories could not be loaded."
     */
    private void searchResults(String query) {
        screen("Search · " + query); message.setText("Loading results…");
        final int[] pending = {3};
        final int[] found = {0};
        final int[] failed = {0};
        Runnable update = () -> {
            if (--pending[0] == 0) message.setText(found[0] + " titles shown" + (failed[0] > 0 ? " · Some categories could not be loaded." : ""));
        };
        for (String kind : new String[]{"live", "movie", "series"}) {
            run(() -> {
                JSONArray source = (JSONArray) account.request(listAction(kind), null, null); JSONArray matches = new JSONArray();
                // Matching is a case-insensitive substring test on the name, capped at 24 items
                // per kind.
                for (int index = 0; index < source.length() && matches.length() < 24; index++) { JSONObject item = source.optJSONObject(index); if (item != null && item.optString("name").toLowerCase(Locale.ROOT).contains(query)) matches.put(item); }
                return matches;
            }, matches -> {
                // The section heading is added only when this kind has matches.
                if (matches.length() > 0) label(title(kind), 19);
                found[0] += matches.length();
                for (int index = 0; index < matches.length(); index++) { JSONObject item = matches.optJSONObject(index); button(item.optString("name"), () -> push(() -> searchResults(query), () -> detail(kind, item))); }
                update.run();
            }, () -> {
                failed[0]++;
                update.run();
            });
        }
    }

    private void recent(String kind) {
        screen("Recently Added · " + title(kind)); message.setText("Loading titles…");
        run(() -> {
            // Series are ranked by last_modified and other kinds by added; optLong treats a
            // missing value as 0, which ranks as oldest.
            JSONArray source = (JSONArray) account.request(listAction(kind), null, null); String field = kind.equals("series") ? "last_modified" : "added";
            // Min-heap on the timestamp: once it holds more than 8, poll drops the oldest, so at
            // most the 8 newest remain. Capacity 9 covers the brief ninth entry.
            PriorityQueue<JSONObject> newest = new PriorityQueue<>(9, (a, b) -> Long.compare(a.optLong(field), b.optLong(field)));
            for (int index = 0; index < source.length(); index++) { JSONObject item = source.optJSONObject(index); if (item == null) continue; newest.offer(item); if (newest.size() > 8) newest.poll(); }
            // poll yields oldest first; inserting each at index 0 reverses that into newest-first
            // order.
            List<JSONObject> matches = new ArrayList<>(); while (!newest.isEmpty()) matches.add(0, newest.poll()); return matches;
        }, matches -> {
            message.setText(matches.isEmpty() ? "No titles." : "");
            for (JSONObject item : matches) button(item.optString("name"), () -> push(() -> recent(kind), () -> detail(kind, item)));
        }, this::unavailable);
    }

    /**
     * Base and username are Uri-encoded so a "|" inside either is escaped and cannot be mistaken
     * for the separator.
     */
    private String savedKey() { if (demo) return "demo"; return Uri.encode(account.base) + "|" + Uri.encode(account.username); }

    /**
     * Missing or malformed stored JSON gives an empty list instead of an error.
     */
    private JSONArray savedTitles() { try { return new JSONArray(getSharedPreferences(PREFS, MODE_PRIVATE).getString(savedKey(), "[]")); } catch (JSONException ignored) { return new JSONArray(); } }

    /**
     * Uses series_id, then stream_id, then "demo", giving keys such as "movie:123".
     */
    private String identity(String kind, JSONObject item) { return kind + ":" + item.optString("series_id", item.optString("stream_id", "demo")); }

    /**
     * Live items go to the favourites set. For other kinds the list is rebuilt without the entry
     * whose key matches; if nothing was removed, a compact copy is appended as {key, type, item}
     * holding only the listed fields. A JSON error returns before anything is saved.
     */
    private void bookmark(String kind, JSONObject item) {
        if (kind.equals("live")) { toggleLiveFavourite(item); return; }
            JSONArray source = savedTitles(); JSONArray updated = new JSONArray(); String key = identity(kind, item); boolean removed = false;
        for (int index = 0; index < source.length(); index++) { JSONObject existing = source.optJSONObject(index); if (existing == null) continue; if (key.equals(existing.optString("key"))) removed = true; else updated.put(existing); }
        if (!removed) try { JSONObject compact = new JSONObject(); for (String field : new String[]{"name", "series_id", "stream_id", "container_extension", "cover", "stream_icon"}) if (item.has(field)) compact.put(field, item.opt(field)); updated.put(new JSONObject().put("key", key).put("type", kind).put("item", compact)); } catch (JSONException ignored) { return; }
        getSharedPreferences(PREFS, MODE_PRIVATE).edit().putString(savedKey(), updated.toString()).apply();
        Toast.makeText(this, removed ? "Removed from My List" : "Added to My List", Toast.LENGTH_SHORT).show();
    }

    /**
     * The returned string set is copied into a new HashSet before it is changed, because Android
     * does not allow changes to the set SharedPreferences returns. Live entries left in the
     * saved-titles list are moved here and removed from that list; entries without a stream_id are
     * dropped. Both stores are rewritten only if something moved.
     */
    private Set<String> liveFavouriteIds() {
        String key = savedKey();
        Set<String> favourites = new HashSet<>(getSharedPreferences(LIVE_FAVOURITES_PREFS, MODE_PRIVATE)
            .getStringSet(key, Collections.emptySet()));
        JSONArray source = savedTitles();
        JSONArray updated = new JSONArray();
        boolean migrated = false;
        for (int index = 0; index < source.length(); index++) {
            JSONObject entry = source.optJSONObject(index);
            if (entry == null) continue;
            if ("live".equals(entry.optString("type"))) {
                JSONObject item = entry.optJSONObject("item");
                if (item != null && !item.optString("stream_id").isEmpty()) {
                    favourites.add(item.optString("stream_id"));
                }
                migrated = true;
            } else {
                updated.put(entry);
            }
        }
        if (migrated) {
            getSharedPreferences(LIVE_FAVOURITES_PREFS, MODE_PRIVATE).edit()
                .putStringSet(key, favourites).apply();
            getSharedPreferences(PREFS, MODE_PRIVATE).edit()
                .putString(key, updated.toString()).apply();
        }
        return favourites;
    }

    private void toggleLiveFavourite(JSONObject item) {
        String streamId = item.optString("stream_id");
        // Items without a stream_id cannot be favourited and are ignored.
        if (streamId.isEmpty()) return;
        Set<String> favourites = liveFavouriteIds();
        // remove reports whether the id was present, so one call both tests and removes; if it was
        // absent it is added.
        boolean removed = favourites.remove(streamId);
        if (!removed) favourites.add(streamId);
        getSharedPreferences(LIVE_FAVOURITES_PREFS, MODE_PRIVATE).edit()
            .putStringSet(savedKey(), favourites).apply();
        Toast.makeText(this, removed ? "Removed from Live Favourites" : "Added to Live Favourites",
            Toast.LENGTH_SHORT).show();
        // Lets an open live TV screen refresh its favourites.
        if (liveTv != null) liveTv.favouritesChanged();
    }

}
