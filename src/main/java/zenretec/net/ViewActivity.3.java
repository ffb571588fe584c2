/*
 * Builds the TV home screen and the paged movie catalogue for the current portal account, and
 * wires remote-control focus between the shortcut tiles, the subscription card, the banner and the
 * content rows. home assembles the banner, subscription card, announcement, shortcut tiles and
 * category rows, then fetches the remote config in the background and rebuilds itself if the hero
 * image or announcement changed. Row contents come from rowItems. It either filters the full list
 * for a content type or, when a movie catalogue is too big to list at once, switches to a
 * per-category paged mode that is remembered per server base URL. largeMovies and
 * renderLargeMovieFeed load and show such a paged feed, comparing a generation value before and
 * after loading so that a load started under an older value is dropped. Fields such as account,
 * config, body and the focus targets are shared by these methods and reassigned whenever a screen
 * is rebuilt.
 */
package zenretec.net;

import android.app.Activity;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.PriorityQueue;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ViewActivity extends Activity {
    /**
     * Stack of actions that rebuild earlier screens; home clears it, so reaching home starts a
     * fresh history.
     */
    private final Deque<Runnable> previous = new ArrayDeque<>();
    private JSONObject config;
    private Portal account;
    private LinearLayout body;
    private TextView message;
    private boolean demo;
    private MovieBanner activeBanner;
    private MovieFeed activeLargeFeed;
    private View bannerNext, cataloguePrevious, homeLiveTile, homeFirstChannel, homeRenew;
    private LinearLayout movieControls;
    /**
     * Captured by a movie load when it starts and compared again when it ends; if the two differ,
     * the load's result is treated as stale. Volatile so a load running off the UI thread reads
     * the latest value.
     */
    private volatile int generation;
    /**
     * Lower-cased output formats the account allows. It is always replaced by a new set and never
     * changed in place, so a reader on another thread sees either the old set or the new one.
     */
    private volatile Set<String> liveFormats = Collections.emptySet();
    private JSONArray collectionCategories = new JSONArray();
    private String collectionFilter = "";
    /**
     * Shown next to a Retry button when a movie feed fails to load.
     */
    private String lastLoadError = "Unable to load content. Please retry.";
 
    /**
     * Clears the history and rebuilds the whole home screen from scratch. Focus targets such as
     * homeLiveTile and homeRenew are reassigned on every rebuild, so the key listeners always
     * reach the views of the current screen.
     */
    private void home() {
        previous.clear();
        screen("MY ZENRETEC");
        body.removeAllViews();
        message = label("", 15);
        homeBanner();
        subscriptionCard();
        if (demo) {
            body.addView(new AnnouncementStrip(this,
                "DEMO MODE · Original local samples only · Not a live broadcast or paid subscription"),
                    new LinearLayout.LayoutParams(-1, dp(40)));
        }
 
        if (!demo) {
            // Only a non-blank announcement gets a strip; whitespace alone shows nothing.
            String announcement = config.optString("announcement").trim();
            if (!announcement.isEmpty()) {
                AnnouncementStrip strip = new AnnouncementStrip(this, announcement);
                LinearLayout.LayoutParams announcementParams = new LinearLayout.LayoutParams(-1, dp(46));
                announcementParams.topMargin = dp(10);
                announcementParams.bottomMargin = dp(2);
                body.addView(strip, announcementParams);
            }
        }
 
        LinearLayout shortcuts = new LinearLayout(this);
        body.addView(shortcuts, -1, -2);
        // One shortcut tile per content type, each opening that type's category list.
        for (String type : new String[]{"live", "movie", "series"}) {
            LinearLayout card = new LinearLayout(this);
            card.setGravity(Gravity.CENTER);
            card.setOrientation(LinearLayout.HORIZONTAL);
            pad(card, 12, 8);
            card.setBackground(focusBackground());
            card.setFocusable(true);
            card.setClickable(true);
            card.setContentDescription(title(type));
 
            ImageView cardIcon = new ImageView(this);
            cardIcon.setImageDrawable(new NavIcon(title(type)));
            cardIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
            card.addView(cardIcon, new LinearLayout.LayoutParams(dp(30), dp(30)));
 
            TextView cardLabel = new TextView(this);
            cardLabel.setText(title(type).toUpperCase(Locale.ROOT));
            cardLabel.setTextColor(0xffffffff);
            cardLabel.setTextSize(17);
            cardLabel.setTypeface(null, Typeface.BOLD);
            cardLabel.setGravity(Gravity.CENTER_VERTICAL);
            cardLabel.setPadding(dp(14), 0, 0, 0);
            card.addView(cardLabel, new LinearLayout.LayoutParams(-2, -1));
            // Zero width with weight 1 splits the row evenly, so each of the three tiles takes a
            // third of it.
            LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(0, dp(62), 1);
            cardParams.setMargins(dp(4), dp(12), dp(4), dp(12));
            shortcuts.addView(card, cardParams);
            if (type.equals("live")) {
                homeLiveTile = card;
            }
            // Up jumps to the Renew button and down to the first channel, and each jump happens
            // only when its target exists. Key releases and other keys return false, so default
            // focus search still handles them.
            card.setOnKeyListener((view, keyCode, event) -> {
                if (event.getAction() != KeyEvent.ACTION_DOWN) {
                    return false;
                }
                if (keyCode == KeyEvent.KEYCODE_DPAD_UP && homeRenew != null) {
                    homeRenew.requestFocus();
                    return true;
                }
                if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN && homeFirstChannel != null) {
                    homeFirstChannel.requestFocus();
                    return true;
                }
                return false;
            });
            // The click pairs home with the category screen, so the screen being left can be
            // rebuilt.
            card.setOnClickListener(view -> push(this::home, () -> categories(type)));
        }
 
        // Demo mode shows only a few local samples per type. A live account shows fixed, named
        // category rows, with each row limit capping how many items rowItems returns.
        if (demo) {
            homeRow("Demo Live TV · Local previews", "live", "all", 3);
            homeRow("Demo Movies · Original samples", "movie", "all", 3);
            homeRow("Demo Series · Seasons and episodes", "series", "all", 2);
        } else {
            homeRow("Live On", "live", "malaysia", 15);
            homeRow("Movies · Recently Added", "movie", "recent", 20);
            homeRow("Movies · Astro First", "movie", "astro", 20);
            homeRow("Movies · Hollywood", "movie", "hollywood", 20);
            homeRow("Movies · Bollywood", "movie", "bollywood", 20);
            homeRow("Series · Recently Added", "series", "recent", 15);
            homeRow("Series · Malaysia", "series", "malay", 12);
            homeRow("Series · All Series", "series", "all", 12);
        }
 
        if (!demo) {
            // Refreshes the config in the background and ignores failures. A rebuild through home
            // starts this fetch again, so the cycle stops only once the hero image and
            // announcement stop changing between fetches.
            run(() -> Portal.config(this), fresh -> {
                // Compares against the config in use before it is replaced on the next line;
                // swapping first would always give false.
                boolean changed = !fresh.optString("heroImage").equals(config.optString("heroImage")) ||
                        !fresh.optString("announcement").equals(config.optString("announcement"));
                config = fresh;
                // Maintenance takes priority over any change: the home content is replaced by the
                // maintenance screen and its message.
                if (!allowed()) {
                    screen("Maintenance");
                    message.setText(config.optString("maintenanceMessage"));
                } else if (changed) {
                    home();
                }
            }, () -> {});
        }
    }
 
    /**
     * Focused and pressed states share one highlighted drawable with a light outline. The empty
     * state set matches any state, so it must be added last; StateListDrawable uses the first
     * match in order, and adding it earlier would hide the highlight.
     */
    private StateListDrawable focusBackground() {
        StateListDrawable states = new StateListDrawable();
        GradientDrawable focused = shape(0xff294d99);
        focused.setStroke(dp(3), 0xff8ce9ff);
        states.addState(new int[]{android.R.attr.state_focused}, focused);
        states.addState(new int[]{android.R.attr.state_pressed}, focused);
        states.addState(new int[]{}, shape(0xff1c306c));
        return states;
    }
 
    /**
     * Adds the subscription card with a status badge, an expiry line and a Renew button. In live
     * mode it fills them from the account info, which arrives in the background.
     */
    private void subscriptionCard() {
        LinearLayout subscriptionCard = new LinearLayout(this);
        subscriptionCard.setOrientation(LinearLayout.HORIZONTAL);
        subscriptionCard.setGravity(Gravity.CENTER_VERTICAL);
        subscriptionCard.setBackground(supportFrame());
        subscriptionCard.setElevation(dp(6));
        pad(subscriptionCard, 16, 10);
 
        ImageView subscriptionIcon = new ImageView(this);
        subscriptionIcon.setImageDrawable(new NavIcon("Subscription"));
        subscriptionIcon.setContentDescription("Subscription protection");
        subscriptionIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        subscriptionCard.addView(subscriptionIcon, new LinearLayout.LayoutParams(dp(30), dp(30)));
 
        View separator = new View(this);
        separator.setBackgroundColor(0x665abaff);
        LinearLayout.LayoutParams separatorParams = new LinearLayout.LayoutParams(dp(1), dp(30));
        separatorParams.leftMargin = dp(12);
        separatorParams.rightMargin = dp(12);
        subscriptionCard.addView(separator, separatorParams);
 
        LinearLayout details = new LinearLayout(this);
        details.setOrientation(LinearLayout.VERTICAL);
        subscriptionCard.addView(details, new LinearLayout.LayoutParams(0, -2, 1));
 
        LinearLayout heading = new LinearLayout(this);
        heading.setGravity(Gravity.CENTER_VERTICAL);
        details.addView(heading);
 
        TextView subscriptionLabel = new TextView(this);
        subscriptionLabel.setText("SUBSCRIPTION");
        subscriptionLabel.setTextColor(0xffffffff);
        subscriptionLabel.setTextSize(14);
        subscriptionLabel.setTypeface(null, Typeface.BOLD);
        heading.addView(subscriptionLabel);
 
        TextView status = new TextView(this);
        status.setTextSize(11);
        status.setTypeface(null, Typeface.BOLD);
        pad(status, 6, 1);
        LinearLayout.LayoutParams statusParams = new LinearLayout.LayoutParams(-2, -2);
        statusParams.leftMargin = dp(8);
        heading.addView(status, statusParams);
 
        TextView expiry = new TextView(this);
        expiry.setTextColor(0xffbae5ff);
        expiry.setTextSize(12);
        expiry.setMaxLines(2);
        expiry.setContentDescription("Subscription status");
        details.addView(expiry, new LinearLayout.LayoutParams(-1, -2));
 
        LinearLayout renew = new LinearLayout(this);
        renew.setGravity(Gravity.CENTER);
        renew.setFocusable(true);
        renew.setClickable(true);
        renew.setContentDescription("Renew ID");
        renew.setBackground(focusBackground());
        pad(renew, 10, 4);
 
        ImageView renewIcon = new ImageView(this);
        renewIcon.setImageDrawable(new NavIcon("Renew ID"));
        renew.addView(renewIcon, new LinearLayout.LayoutParams(dp(20), dp(20)));
 
        TextView submit = new TextView(this);
        submit.setText("Renew ID");
        submit.setTextColor(0xffffffff);
        submit.setTextSize(13);
        submit.setTypeface(null, Typeface.BOLD);
        submit.setPadding(dp(8), 0, 0, 0);
        renew.addView(submit);
        subscriptionCard.addView(renew, new LinearLayout.LayoutParams(-2, dp(32)));
        // The Renew button is kept as both homeRenew, which the shortcut tiles move up to, and
        // bannerNext.
        homeRenew = renew;
        bannerNext = renew;
        // Up goes to the banner frame and down to the Live tile, so the card sits between them in
        // D-pad order.
        renew.setOnKeyListener((view, keyCode, event) -> {
            if (event.getAction() != KeyEvent.ACTION_DOWN) {
                return false;
            }
            if (keyCode == KeyEvent.KEYCODE_DPAD_UP && activeBanner != null) {
                activeBanner.frame.requestFocus();
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN && homeLiveTile != null) {
                homeLiveTile.requestFocus();
                return true;
            }
            return false;
        });
        renew.setOnClickListener(view -> push(this::home, this::subscriptionPage));
 
        LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(-1, -2);
        cardParams.topMargin = dp(12);
        cardParams.bottomMargin = dp(6);
        body.addView(subscriptionCard, cardParams);
 
        // Demo mode never queries the account, and its text always shows a Demo badge.
        if (demo) {
            bindSubscription(status, expiry,
                    "Subscription · Demo\nOriginal samples · no purchase or expiry");
            return;
        }
        // Shows a Checking badge at once, which the callback below overwrites with the real status
        // or with Unavailable.
        bindSubscription(status, expiry,
                "Subscription · Checking\nChecking subscription status…");
        // Snapshot of the account the request was made for; the callback drops its result if
        // account has been replaced by the time it arrives, so an older account's status never
        // overwrites the current one.
        Portal subscriptionAccount = account;
        run(subscriptionAccount::accountInfo,
                info -> {
                    if (account != subscriptionAccount) {
                        return;
                    }
                    // A missing allowed_output_formats array leaves the set empty, which still
                    // replaces the previous account's formats.
                    Set<String> formats = new HashSet<>();
                    JSONArray allowed = info.optJSONArray("allowed_output_formats");
                    if (allowed != null) {
                        for (int i = 0; i < allowed.length(); i++) {
                            formats.add(allowed.optString(i).toLowerCase(Locale.ROOT));
                        }
                    }
                    liveFormats = formats;
                    bindSubscription(status, expiry,
                            SubscriptionText.describe(info.optString("exp_date", ""),
                                    info.optString("status", ""), System.currentTimeMillis()));
                },
                () -> bindSubscription(status, expiry,
                        "Subscription · Unavailable\nUnable to verify expiry date. Try again later."));
    }
 
    /**
     * Splits the text at the first newline into a badge line and an expiry line. The badge text is
     * whatever follows " · " on the first line: "Subscription · Checking\nChecking…" gives
     * CHECKING on the neutral blue-grey background with white text, while "Active" gets the green
     * background with dark text and "Expired" the red one.
     */
    private void bindSubscription(TextView status, TextView expiry, String info) {
        String[] lines = info.split("\n", 2);
        // With no separator the state is guessed from the line: any mention of "expired", in any
        // case, gives Expired, and anything else gives Unavailable.
        String state = lines[0].contains(" · ")
                ? lines[0].substring(lines[0].indexOf(" · ") + 3)
                : lines[0].toLowerCase(Locale.ROOT).contains("expired") ? "Expired" : "Unavailable";
        boolean active = "Active".equalsIgnoreCase(state);
        boolean expired = "Expired".equalsIgnoreCase(state);
        status.setText(state.toUpperCase(Locale.ROOT));
        status.setTextColor(active ? 0xff062916 : 0xffffffff);
        status.setBackground(shape(active ? 0xff45ed88 : expired ? 0xffae354e : 0xff364e78));
        // A single-line input has no second part, so a fixed fallback expiry text is shown.
        expiry.setText(lines.length > 1 ? lines[1] : "Expiry date unavailable");
        status.setContentDescription("Subscription status: " + state);
    }
 
    /**
     * Returns up to limit items of a type for one home row. For "all" and for live rows the items
     * keep list order; for other movie and series selections the newest by timestamp come first.
     * Throws when a request fails, except when a too-large movie list switches to paged mode.
     */
    private List<JSONObject> rowItems(String type, String category, int limit) throws Exception {
        Portal portal = account;
        // Accounts already known to have a large movie catalogue skip the full list request
        // entirely.
        if (type.equals("movie") && largeMovieMode()) {
            return largeHomeMovies(portal, category, limit);
        }
        JSONArray items;
        try {
            items = (JSONArray) portal.request(listAction(type), null, null);
        } catch (Exception e) {
            // Only an IOException on the movie list triggers the fallback to paged mode; any other
            // failure, or any failure for live or series, is rethrown to the caller.
            if (!type.equals("movie") || !(e instanceof IOException)) {
                throw e;
            }
            LargeMovieApi.enable(portal, LargeMovieApi.oversized(e));
            rememberLargeMovies();
            return largeHomeMovies(portal, category, limit);
        }
        Set<String> allowed = new HashSet<>();
        // "all" and "recent" mean no category filter. Demo mode also skips the category lookup,
        // and every item passes the check below.
        boolean filter = !category.equals("all") && !category.equals("recent");
        if (filter && !demo) {
            String action = type.equals("live") ? "get_live_categories"
                : type.equals("movie") ? "get_vod_categories" : "get_series_categories";
            JSONArray categories = (JSONArray) portal.request(action, null, null);
            for (int i = 0; i < categories.length(); i++) {
                JSONObject item = categories.optJSONObject(i);
                // Collects every category ID whose name matches the selection, so one selection
                // can span several portal categories.
                if (item != null && CategoryRules.matchesCategory(category,
                        item.optString("category_name"))) {
                    allowed.add(item.optString("category_id"));
                }
            }
        }
        List<JSONObject> result = new ArrayList<>();
        // Series are ranked by last_modified and other types by added. An item without the key
        // ranks as 0, which makes it the oldest.
        String key = type.equals("series") ? "last_modified" : "added";
        // Min-heap on the timestamp holding at most limit items. With limit 2 and timestamps 5, 9,
        // 3 and 7, the heap first drops 3, then drops 5 once 7 arrives, and keeps 7 and 9.
        PriorityQueue<JSONObject> newest = new PriorityQueue<>(limit + 1,
                (a, b) -> Long.compare(a.optLong(key), b.optLong(key)));
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item != null) {
                // An item passes if its main category_id or any entry of its category_ids array is
                // among the matched IDs.
                boolean keep = !filter || demo
                    || allowed.contains(item.optString("category_id"));
                JSONArray ids = item.optJSONArray("category_ids");
                if (!keep && ids != null) {
                    for (int j = 0; j < ids.length(); j++) {
                        keep |= allowed.contains(ids.optString(j));
                    }
                }
                if (keep) {
                    // Live rows and "all" rows take the first limit matches in list order and stop
                    // scanning early.
                    if (category.equals("all") || type.equals("live")) {
                        result.add(item);
                        if (result.size() == limit) {
                            break;
                        }
                    } else {
                        // Keep only the newest candidates.
                        newest.offer(item);
                        if (newest.size() > limit) {
                            newest.poll();
                        }
                    }
                }
            }
        }
        // Polling yields the oldest item first, and each one is inserted at the front. In the
        // example above, 7 is added and then 9 goes before it, giving [9, 7], newest first.
        while (!category.equals("all") && !type.equals("live") && !newest.isEmpty()) {
            result.add(0, newest.poll());
        }
        return result;
    }
 
    /**
     * Decides whether the current account uses paged movie browsing. A flag stored under the base
     * URL, or a fixed marker in the server fingerprint, turns the mode on permanently for that
     * account.
     */
    private boolean largeMovieMode() {
        if (demo || account == null) {
            return false;
        }
        if (LargeMovieApi.enabled(account)) {
            return true;
        }
        boolean known = getSharedPreferences("catalogue-mode", MODE_PRIVATE)
                .getBoolean(account.base, false);
        // The fingerprint starts with the base URL and adds the name, label and title of each
        // configured server whose URL, with trailing slashes removed, equals the base.
        String fingerprint = account.base.toLowerCase(Locale.ROOT);
        JSONArray servers = config.optJSONArray("servers");
        if (servers != null) {
            for (int i = 0; i < servers.length(); i++) {
                JSONObject server = servers.optJSONObject(i);
                if (server != null && account.base.equals(
                        server.optString("url").replaceAll("/+$", ""))) {
                    fingerprint += " " + server.optString("name") + " "
                            + server.optString("label") + " " + server.optString("title");
                }
            }
        }
        if (known || fingerprint.toLowerCase(Locale.ROOT).contains("fantom")) {
            LargeMovieApi.enable(account, true);
        }
        return LargeMovieApi.enabled(account);
    }
 
    /**
     * Writes the flag under the base URL only when LargeMovieApi reports the mode as permanent, so
     * largeMovieMode finds it on later launches.
     */
    private void rememberLargeMovies() {
        if (account != null && LargeMovieApi.permanent(account)) {
            getSharedPreferences("catalogue-mode", MODE_PRIVATE).edit()
                    .putBoolean(account.base, true).apply();
        }
    }
 
    /**
     * Fills a movie row from the first page of up to two matching categories, at most 24 items
     * each, stopping once limit is reached. With limit 20 and a first category of 24 items, 20 are
     * taken and the loop ends.
     */
    private List<JSONObject> largeHomeMovies(Portal portal, String selection, int limit)
            throws Exception {
        // Only the current account's mode is stored; a portal captured before an account switch is
        // not written under the new account.
        if (portal == account) {
            rememberLargeMovies();
        }
        JSONArray categories = (JSONArray) portal.request("get_vod_categories", null, null);
        List<JSONObject> result = new ArrayList<>();
        int checked = 0;
        for (int i = 0; i < categories.length() && checked < 2; i++) {
            JSONObject category = categories.optJSONObject(i);
            if (category == null) {
                continue;
            }
            String name = category.optString("category_name");
            String id = category.optString("category_id");
            // For "recent" and "all", every category with an ID counts, apart from a generic
            // catch-all group.
            boolean showAll = selection.equals("recent") || selection.equals("all");
            if (id.isEmpty() || !showAll && !CategoryRules.matchesCategory(selection, name)) {
                continue;
            }
            // Skip a generic "All" group unless it is the only one.
            if (showAll && categories.length() > 1
                    && name.trim().toLowerCase(Locale.ROOT).matches("all( movies)?|semua.*")) {
                continue;
            }
            // The count rises before the request, so a category that fails still uses one of the
            // two checks.
            checked++;
            try {
                LargeMovieApi.MoviePage page = LargeMovieApi.moviePage(portal, id, 0, 24, "");
                for (int j = 0; j < page.items.length() && result.size() < limit; j++) {
                    JSONObject item = page.items.optJSONObject(j);
                    if (item != null) {
                        // Tags each item with the name of its source category so the row can show
                        // which group it came from.
                        item.put("_homeGroup", name);
                        result.add(item);
                    }
                }
            } catch (Exception e) {
                // A failing category is logged and skipped, so the row can still fill from the
                // other category.
                LoadDiagnostics.log("home_movie_category", e);
            }
            if (result.size() >= limit) {
                break;
            }
        }
        return result;
    }
 
    /**
     * Closes any previous feed's stream, then loads the category list and a new feed for the
     * category and search term. Any failure of the category request goes to unavailable, and a
     * failed feed load shows a Retry button.
     */
    private void largeMovies(String category, int selection, String term) {
        if (activeLargeFeed != null) {
            activeLargeFeed.closeStream();
        }
        activeLargeFeed = null;
        screen("Movies");
        message.setText("Loading movies…");
        rememberLargeMovies();
        Portal portal = account;
        run(() -> (JSONArray) portal.request("get_vod_categories", null, null), categories -> {
            collectionCategories = categories;
            MovieFeed feed = activeLargeFeed = new MovieFeed(this, portal, category, term);
            // If generation changes while the feed loads, the load is told to stop, and the
            // finally block closes the stream even when loading throws.
            int load = generation;
            runMovie(() -> {
                try {
                    feed.load(() -> load != generation);
                } finally {
                    if (load != generation) {
                        feed.closeStream();
                    }
                }
                return feed;
            }, loaded -> renderLargeMovieFeed(loaded, -1),
                    () -> {
                        message.setText(lastLoadError);
                        // Retry reloads with the same category and term.
                        button("Retry", () -> largeMovies(category, 0, term));
                    });
        }, this::unavailable);
    }
 
    /**
     * Draws a loaded feed: a carousel header, a search box and the browser. A non-negative restore
     * puts focus back on that item; -1 leaves focus alone.
     */
    private void renderLargeMovieFeed(MovieFeed feed, int restore) {
        screen("Movies");
        activeLargeFeed = feed;
        collectionFilter = feed.category;
        message.setVisibility(View.GONE);
        JSONArray carousel = new JSONArray();
        // The carousel takes the first 15 stored items, or fewer if the feed holds fewer.
        for (int i = 0; i < Math.min(15, feed.store.size); i++) {
            carousel.put(feed.store.get(i));
        }
        collectionHeader("movie", carousel);
        EditText search = new EditText(this);
        search.setSingleLine(true);
        search.setTextColor(0xffffffff);
        search.setHintTextColor(0xffc4d1f4);
        search.setHint(feed.category.isEmpty() ? "Search all movies…" : "Search in category…");
        search.setText(feed.term);
        search.setTextSize(14);
        search.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        search.setBackground(shape(0xff1c306c));
        pad(search, 12, 4);
        LinearLayout.LayoutParams searchParams = new LinearLayout.LayoutParams(0, dp(40), 1);
        searchParams.leftMargin = dp(10);
        movieControls.addView(search, searchParams);
        // One-element array so the Host's load callback can reach the browser, which is only
        // assigned after the Host object is built.
        LargeMovieBrowser[] browserReference = new LargeMovieBrowser[1];
        LargeMovieBrowser browser = browserReference[0] = new LargeMovieBrowser(this, feed,
                new LargeMovieBrowser.Host() {
                    public void load() {
                        loadMovieFeed(feed, browserReference[0]);
                    }
 
                    public void choose(JSONObject item, int selection) {
                        // The choice is paired with a rebuild of this feed that restores the
                        // chosen position, so coming back from the detail screen lands on the same
                        // movie.
                        push(() -> renderLargeMovieFeed(feed, selection),
                                () -> detail("movie", item));
                    }
 
                    public void focus(JSONObject item) {
                        if (activeBanner != null) {
                            activeBanner.focus("movie", item, "");
                        }
                    }
 
                    public void sidebar() {
                        focusSidebar();
                    }
 
                    public void controls() {
                        search.requestFocus();
                    }
                });
        body.addView(browser, new LinearLayout.LayoutParams(-1, -2));
        // A search reloads the feed for the same category with the trimmed, lower-cased term. Both
        // the IME search action and a hardware Enter key trigger it.
        search.setOnEditorActionListener((view, action, event) -> {
            if (action == EditorInfo.IME_ACTION_SEARCH
                    || event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                largeMovies(feed.category, 0, search.getText().toString().trim()
                        .toLowerCase(Locale.ROOT));
                return true;
            }
            return false;
        });
        search.setOnKeyListener((view, keyCode, event) -> {
            if (event.getAction() != KeyEvent.ACTION_DOWN) {
                return false;
            }
            if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                // Down returns focus to the feed's current position in the browser instead of
                // letting default focus search choose a view.
                browser.restore(feed.position);
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                // Up moves focus to cataloguePrevious.
                cataloguePrevious.requestFocus();
                return true;
            }
            return false;
        });
        if (restore >= 0) {
            browser.restore(restore);
        }
    }
}
