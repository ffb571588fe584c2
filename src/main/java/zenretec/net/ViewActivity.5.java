/*
 * Builds the screens of a remote-driven activity by filling the shared body layout: the My List
 * library of saved and recently watched movies, the account and playlist pages, the settings grid
 * and the preference panels. Movie progress is kept as a per-account JSON array in the
 * movie-history preferences. startMovieWatch attaches listeners and a ten-second clock to the
 * current ExoPlayer, saveMovieProgress writes the newest entry first, and resumeMovie and saved
 * read that array back. Asynchronous results are dropped when the screen has moved on, by
 * comparing generation, activeBanner, currentLogin or account with the value captured when the
 * work began.
 */
package zenretec.net;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ViewActivity extends Activity {
    /**
     * Callback that receives one value; here it passes a focused poster's item to the banner.
     */
    interface Result<T> {
        void show(T value);
    }

    private Portal account;
    private MovieBanner activeBanner;
    private LinearLayout body;
    private LoginScreen currentLogin;
    private boolean demo;
    /**
     * Posted focus requests capture this value and act only if it is unchanged when they run.
     */
    private volatile int generation;
    private SavedAccounts.Entry loginEntry;
    /**
     * Last duration and position reported by Media3; saveMovieProgress uses them instead of the
     * player's own values once playback has ended.
     */
    private long media3Duration;
    private long media3Position;
    private TextView message;
    /**
     * Stream JSON now playing; together with playbackKind "movie" it drives resume and progress
     * tracking.
     */
    private JSONObject playbackItem;
    private ExoPlayer player;
    /**
     * Trimmed copy of playbackItem that progress is saved under; null until startMovieWatch
     * accepts an item.
     */
    private JSONObject watchMovie;
    /**
     * History key captured when tracking starts, so every save for this playback goes to the same
     * scope.
     */
    private String watchScope;
    /**
     * Set on the first rendered frame; nothing is saved before it, so a stream that never renders
     * leaves the history untouched.
     */
    private boolean watchStarted;
    private String playbackKind = "";
    /**
     * When it equals "Settings", settings() does not give initial focus to the refresh button.
     */
    private String pendingMenuFocus = "";
    /**
     * Main-looper handler that runs the periodic progress save.
     */
    private final Handler watchClock = new Handler(Looper.getMainLooper());

    /**
     * Builds My List from up to 15 saved movies and up to 15 history entries, then gives both
     * lists to a new banner. The banner is stored in activeBanner so the fallback load of recent
     * movies adds items only while this same screen is showing.
     */
    private void saved() {
        screen("My List");
        message.setVisibility(View.GONE);
        MovieBanner banner = new MovieBanner(this::saved);
        activeBanner = banner;
        // Time of the last poster focus, shared by both rows.
        long[] focusedAt = { 0L };
        Result<JSONObject> focus = item -> banner.focus("movie", item, "Movies");
        List<JSONObject> savedMovies = new ArrayList<>();
        List<JSONObject> watched = new ArrayList<>();
        JSONArray titles = savedTitles();
        // Walks savedTitles from the end so the latest entries come first, and counts only movie
        // entries that have an item object. Example: 20 such entries at indices 0 to 19 give
        // indices 19 down to 5.
        for (int index = titles.length() - 1; index >= 0 && savedMovies.size() < 15; index--) {
            JSONObject entry = titles.optJSONObject(index);
            if (entry != null && "movie".equals(entry.optString("type")) && entry.optJSONObject("item") != null)
                savedMovies.add(entry.optJSONObject("item"));
        }
        JSONArray history = watchHistory(savedKey());
        // saveMovieProgress already stores history newest first, so it is read forward; entries
        // without an item are skipped.
        for (int index = 0; index < history.length() && watched.size() < 15; index++) {
            JSONObject entry = history.optJSONObject(index);
            if (entry != null && entry.optJSONObject("item") != null) watched.add(entry.optJSONObject("item"));
        }
        movieLibraryRow("My List", savedMovies, "No saved movies yet.", focus, focusedAt);
        movieLibraryRow("Last Watching", watched, "No movie viewing history yet.", focus, focusedAt);
        banner.add("movie", savedMovies);
        banner.add("movie", watched);
        // When nothing is saved or watched, the banner is filled with the 10 most recent movies
        // instead, and a failure does nothing.
        if (savedMovies.isEmpty() && watched.isEmpty()) {
            runMovie(() -> rowItems("movie", "recent", 10), recent -> {
                if (activeBanner == banner) banner.add("movie", recent);
            }, () -> { });
        }
    }

    private double movieRating(JSONObject item) {
        // Absent rating keys arrive as empty strings.
        return WatchRules.rating(item.optString("rating"), item.optString("rating_5based"));
    }

    /**
     * A heading followed by either a poster strip or an empty-state note.
     */
    private void movieLibraryRow(String heading, List<JSONObject> items, String empty,
            Result<JSONObject> focus, long[] focusedAt) {
        sectionHeading(heading);
        movieLibraryStrip(items, empty, focus, focusedAt);
    }

    private void movieLibraryStrip(List<JSONObject> items, String empty, Result<JSONObject> focus,
            long[] focusedAt) {
        // An empty list shows only the muted note and builds no scroll row.
        if (items.isEmpty()) {
            TextView note = label(empty, 14);
            note.setTextColor(0xffaabfe8);
            pad(note, 4, 10);
            return;
        }
        HorizontalScrollView scroll = new HorizontalScrollView(this);
        LinearLayout row = new LinearLayout(this);
        scroll.addView(row);
        body.addView(scroll, new LinearLayout.LayoutParams(-1, -2));
        List<View> tiles = new ArrayList<>();
        // wirePosterRow receives the list before it is filled; the tiles added below reach it
        // through the same list object.
        wirePosterRow(tiles);
        for (JSONObject item : items) {
            LinearLayout tile = new LinearLayout(this);
            tile.setOrientation(LinearLayout.VERTICAL);
            tile.setBackground(shape(0xff1c306c));
            tile.setClipToOutline(true);
            // Each tile is 132 by 150 dp; the poster takes the height left after the title,
            // through height 0 with weight 1.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(132), dp(150));
            params.setMargins(dp(4), dp(8), dp(4), dp(10));
            row.addView(tile, params);
            tiles.add(tile);
            wirePosterTile(tile, tiles);
            ImageView poster = new ImageView(this);
            poster.setScaleType(ImageView.ScaleType.FIT_XY);
            tile.addView(poster, new LinearLayout.LayoutParams(-1, 0, 1));
            // Uses stream_icon when present, otherwise cover.
            loadPoster(poster, item.optString("stream_icon", item.optString("cover")));
            TextView name = new TextView(this);
            name.setText(item.optString("name"));
            name.setTextColor(0xffffffff);
            name.setTextSize(12);
            name.setMaxLines(2);
            name.setEllipsize(TextUtils.TruncateAt.END);
            pad(name, 7, 2);
            // The title height comes from PosterLayout.titleHeight for the current system font
            // scale.
            tile.addView(name, new LinearLayout.LayoutParams(-1,
                    dp(PosterLayout.titleHeight(getResources().getConfiguration().fontScale))));
            tile.setFocusable(true);
            tile.setClickable(true);
            tile.setContentDescription(item.optString("name"));
            // Focus highlights the tile, stamps focusedAt, which is shared with the other row, and
            // shows this item in the banner.
            tile.setOnFocusChangeListener((view, hasFocus) -> {
                tile.setBackground(shape(hasFocus ? 0xff527aff : 0xff1c306c));
                if (hasFocus) {
                    focusedAt[0] = SystemClock.elapsedRealtime();
                    focus.show(item);
                }
            });
            tile.setOnClickListener(view -> push(this::saved, () -> detail("movie", item)));
        }
    }

    private String title(String type) {
        // Any type other than live or movie, including an unknown one, maps to Series.
        return type.equals("live") ? "Live TV" : type.equals("movie") ? "Movies" : "Series";
    }

    /**
     * Returns the position to resume the current movie from. It returns 0 when nothing is playing
     * as a movie, when no history entry matches stream_id, or when WatchRules.unfinished rejects
     * the saved position and duration. Only the first match counts, which is the newest because
     * saves put it first.
     */
    private long resumeMovie() {
        if (account == null || !"movie".equals(playbackKind) || playbackItem == null) return 0;
        JSONArray history = watchHistory(savedKey());
        for (int index = 0; index < history.length(); index++) {
            JSONObject saved = history.optJSONObject(index);
            if (saved != null && saved.optString("id").equals(playbackItem.optString("stream_id"))) {
                long position = saved.optLong("position");
                return WatchRules.unfinished(position, saved.optLong("duration")) ? position : 0;
            }
        }
        return 0;
    }

    private void startMovieWatch() {
        // Tracking also needs an account and a live player, otherwise nothing is set up.
        if (!"movie".equals(playbackKind) || playbackItem == null || account == null || player == null) return;
        try {
            JSONObject item = new JSONObject();
            // Copies only these keys so the history holds a small item. With no stream_id nothing
            // is tracked, and a JSON failure also returns before any listener or timer is set.
            for (String key : new String[] { "stream_id", "name", "stream_icon", "cover",
                    "container_extension", "rating", "rating_5based" }) {
                if (playbackItem.has(key)) item.put(key, playbackItem.opt(key));
            }
            if (item.optString("stream_id").isEmpty()) return;
            watchMovie = item;
            watchScope = savedKey();
            watchStarted = false;
        } catch (Exception ignored) { return; }
        // owner pins the player this tracking belongs to; each callback checks player == owner, so
        // after the player is replaced its old listener and clock stop saving.
        final ExoPlayer owner = player;
        owner.addListener(new Player.Listener() {
            @Override public void onPlaybackStateChanged(int state) {
                // Ending writes a final entry, which uses the Media3 position.
                if (player == owner && state == Player.STATE_ENDED) saveMovieProgress();
            }
            @Override public void onRenderedFirstFrame() {
                // The first frame marks playback as truly started and saves at once.
                if (player == owner && watchMovie != null) {
                    watchStarted = true;
                    saveMovieProgress();
                }
            }
        });
        // Runs every 10 seconds and posts itself again until the player changes or watchMovie is
        // cleared.
        watchClock.postDelayed(new Runnable() {
            @Override public void run() {
                if (player != owner || watchMovie == null) return;
                saveMovieProgress();
                watchClock.postDelayed(this, 10_000);
            }
        }, 10_000);
    }

    /**
     * Puts the current movie first in its scope's history, then copies older entries except those
     * with the same id, up to 100 entries in all. Example: history [B, A, C] while watching A
     * becomes [A, B, C]. Any exception drops this save silently.
     */
    private void saveMovieProgress() {
        if (!watchStarted || watchMovie == null || watchScope == null || player == null) return;
        try {
            // Negative values, such as an unknown duration, are clamped to 0.
            long position = Math.max(0, player.getCurrentPosition());
            long duration = Math.max(0, player.getDuration());
            // Once playback has ended, use the last position and duration reported by Media3.
            if (player.getPlaybackState() == Player.STATE_ENDED) {
                position = media3Position;
                if (media3Duration > 0) duration = media3Duration;
            }
            JSONArray updated = new JSONArray();
            updated.put(new JSONObject().put("id", watchMovie.optString("stream_id")).put("item", watchMovie)
                    .put("position", position).put("duration", duration)
                    .put("watchedAt", System.currentTimeMillis()));
            JSONArray old = watchHistory(watchScope);
            for (int index = 0; index < old.length() && updated.length() < 100; index++) {
                JSONObject saved = old.optJSONObject(index);
                if (saved != null && !watchMovie.optString("stream_id").equals(saved.optString("id")))
                    updated.put(saved);
            }
            // apply writes in the background; the next read through watchHistory already sees the
            // new value.
            getSharedPreferences("movie-history", MODE_PRIVATE).edit()
                    .putString(watchScope, updated.toString()).apply();
        } catch (Exception ignored) {}
    }

    /**
     * A missing key reads as an empty array, and malformed JSON also gives an empty array instead
     * of an exception.
     */
    private JSONArray watchHistory(String scope) {
        try {
            return new JSONArray(getSharedPreferences("movie-history", MODE_PRIVATE)
                    .getString(scope, "[]"));
        } catch (Exception error) {
            return new JSONArray();
        }
    }

    /**
     * Builds the account page around an AccountScreen whose actions push the renew and manage
     * pages or reopen login. Saved accounts load through accountTask, and the id of the current
     * loginEntry marks the selected one.
     */
    private void accountPage() {
        screen("Account");
        message.setVisibility(View.GONE);
        AccountScreen account = new AccountScreen(this, this.account.username, this.account.base, new AccountScreen.Actions() {
            @Override public void renew() {
                push(ViewActivity.this::accountPage, ViewActivity.this::subscriptionPage);
            }
            @Override public void add() { openAccountLogin(null); }
            @Override public void manage() {
                push(ViewActivity.this::accountPage, ViewActivity.this::accountPlaylistManager);
            }
            @Override public void choose(SavedAccounts.Entry entry) { openAccountLogin(entry); }
            @Override public void logout() { ViewActivity.this.logout(); }
        });
        // Screens at least 600 dp wide get padding and let the account view fill the remaining
        // height with weight 1; narrower screens wrap its content.
        boolean tablet = getResources().getConfiguration().screenWidthDp >= 600;
        if (tablet) pad(body, 24, 12);
        body.addView(account, tablet
                ? new LinearLayout.LayoutParams(-1, 0, 1)
                : new LinearLayout.LayoutParams(-1, -2));
        accountTask(() -> new ArrayList<>(vault().accounts.entries), saved ->
                account.accounts(saved, loginEntry == null ? "" : loginEntry.id));
        // A demo account shows fixed text and never queries the portal.
        if (demo) {
            account.subscription("Demo account · Original samples\nNo purchase or expiry · local playback");
            return;
        }
        // portal is captured so a reply that arrives after logout or an account switch is ignored.
        Portal portal = this.account;
        run(portal::accountInfo, info -> {
            if (this.account == portal)
                account.subscription(SubscriptionText.describe(info.optString("exp_date", ""),
                        info.optString("status", ""), System.currentTimeMillis()));
        }, () -> account.subscription(local("Unable to verify subscription. Try again later.",
                "Tidak dapat menyemak langganan. Cuba lagi nanti.")));
    }

    /**
     * Logs out first, then captures the resulting currentLogin. A chosen entry is marked as
     * selected in the vault and saved. The form is filled and focused only if the same login
     * screen is still showing, and a null entry leaves it for a new account.
     */
    private void openAccountLogin(SavedAccounts.Entry entry) {
        logout();
        LoginScreen login = currentLogin;
        accountTask(() -> {
            if (entry != null) {
                AccountVault vault = vault();
                vault.accounts.select(entry.id);
                vault.save(this);
            }
            return entry;
        }, selected -> {
            if (currentLogin == login) {
                fillLogin(login, selected);
                login.username.requestFocus();
            }
        });
    }

    private Button accountCaptionButton(SavedAccounts.Entry entry, Runnable action) {
        // The button is created with plain text, then that text is replaced by AccountCaption's
        // styled user and server name.
        Button item = button(entry.user + " - " + ServerBrand.name(entry.base), action);
        item.setText(AccountCaption.styled(entry.user, ServerBrand.name(entry.base), false));
        return item;
    }

    /**
     * Lists saved accounts as buttons that open a Rename/Remove menu. Each change is saved to the
     * vault and the page is rebuilt to show it.
     */
    private void accountPlaylistManager() {
        screen("Manage Playlists");
        label(local("Select a saved account to rename or remove it.",
                "Pilih akaun tersimpan untuk menukar nama atau membuangnya."), 15);
        accountTask(() -> new ArrayList<>(vault().accounts.entries), saved -> {
            if (saved.isEmpty()) label(local("No saved accounts.", "Tiada akaun tersimpan."), 16);
            for (SavedAccounts.Entry entry : saved) accountCaptionButton(entry, () ->
                    new AlertDialog.Builder(this).setTitle(entry.name).setItems(new String[] {
                            local("Rename", "Tukar nama"), local("Remove", "Buang") }, (dialog, option) -> {
                        // Option 0 is Rename; any other option is Remove.
                        if (option == 0) {
                            EditText input = new EditText(this);
                            input.setSingleLine(true); input.setText(entry.name);
                            new AlertDialog.Builder(this)
                                    .setTitle(local("Account name", "Nama akaun"))
                                    .setView(input)
                                    .setNegativeButton(UiText.t(this, "Cancel"), null)
                                    .setPositiveButton(UiText.t(this, "Save"), (ignored, choice) -> {
                                        String edited = input.getText().toString().trim();
                                        // A blank name is ignored and the dialog closes with no
                                        // change.
                                        if (!edited.isEmpty()) accountTask(() -> {
                                            AccountVault vault = vault();
                                            vault.accounts.rename(entry.id, edited);
                                            vault.save(this);
                                            return true;
                                        }, changed -> accountPlaylistManager());
                                    })
                                    .show();
                        } else new AlertDialog.Builder(this)
                                .setTitle(local("Remove saved account?", "Buang akaun tersimpan?"))
                                .setMessage(local("This removes the saved login from this device only.",
                                        "Ini hanya membuang login tersimpan pada peranti ini."))
                                .setNegativeButton(UiText.t(this, "Cancel"), null)
                                .setPositiveButton(local("Remove", "Buang"), (ignored, choice) ->
                                        accountTask(() -> {
                                            AccountVault vault = vault();
                                            vault.accounts.remove(entry.id);
                                            vault.save(this);
                                            return true;
                                        }, changed -> accountPlaylistManager()))
                                .show();
                    }).show());
        });
        // Adding a playlist takes the same logout-and-login path as the account page.
        button(local("+ Add Playlist", "+ Tambah Playlist"), () -> openAccountLogin(null));
    }

    private String local(String english, String malay) {
        // Malay is returned only when the language setting is "ms"; any other or missing value
        // gives English.
        return getSharedPreferences("settings", MODE_PRIVATE).getString("language", "en")
                .equals("ms") ? malay : english;
    }

    /**
     * Builds a framed panel holding a large refresh button and a 2x2 grid, followed by a footer
     * row of four buttons. Every button is added to controls in order, so SettingsFocusRules can
     * turn an index and a direction into the next index to focus.
     */
    private void settings() {
        screen("Settings"); message.setVisibility(View.GONE);
        List<View> controls = new ArrayList<>();
        LinearLayout live = body;
        LinearLayout tab = new LinearLayout(this); tab.setOrientation(LinearLayout.VERTICAL);
        pad(tab, 20, 18); tab.setBackground(supportFrame()); live.addView(tab, new LinearLayout.LayoutParams(-1, -2));
        // body points at the panel so helper-created views land inside it; it is set back to live
        // before the footer is built.
        body = tab;
        Button refresh = button(local("Update Content", "Kemas Kini Kandungan"), this::_lambda$settings$143);
        refresh.setTextSize(22); refresh.setTypeface(null, Typeface.BOLD);
        refresh.setGravity(Gravity.CENTER_VERTICAL); refresh.setBackground(focusBackground());
        SettingsIcon refreshIcon = new SettingsIcon("Update Contents");
        refreshIcon.setBounds(0, 0, dp(58), dp(58));
        refresh.setCompoundDrawables(refreshIcon, null, null, null);
        refresh.setCompoundDrawablePadding(dp(20)); refresh.getLayoutParams().height = dp(88);
        refresh.requestLayout(); controls.add(refresh);
        label(local("Refresh Live TV, Movies and Series together.",
                "Segarkan Live TV, Filem dan Siri serentak."), 14).setTextColor(0xffb8dfff);
        String[] names = { "Stream Type", "Player", "App Update", "Language" };
        Runnable[] destinations = { this::streamTypePage, this::playerSettings,
                this::checkAppUpdate, this::languagePage };
        // Two buttons per row inside the panel.
        for (int row = 0; row < 4; row += 2) {
            LinearLayout pair = new LinearLayout(this); tab.addView(pair, new LinearLayout.LayoutParams(-1, -2));
            for (int column = row; column < row + 2; column++) {
                final Runnable destination = destinations[column];
                final Button fresh = button(names[column], () -> _lambda$settings$144(destination));
                // Detaches the button from tab in case button() put it there, since pair can only
                // take a view that has no parent.
                tab.removeView(fresh); fresh.setGravity(Gravity.CENTER_VERTICAL);
                SettingsIcon icon = new SettingsIcon(names[column]);
                icon.setBounds(0, 0, dp(28), dp(28));
                fresh.setCompoundDrawables(icon, null, null, null);
                fresh.setCompoundDrawablePadding(dp(12));
                // Zero width with weight 1 splits the row evenly; the 8 dp gap sits on the inner
                // side of each button.
                LinearLayout.LayoutParams item = new LinearLayout.LayoutParams((int) 0, dp(58), 1);
                item.setMargins(column == row ? 0 : dp(8), dp(10), column == row ? dp(8) : 0, 0);
                pair.addView(fresh, item); controls.add(fresh);
            }
        }
        body = live;
        LinearLayout footer = new LinearLayout(this);
        live.addView(footer, new LinearLayout.LayoutParams(-1, -2));
        String[] footerNames = { "Account", "Parental Control", "Support", "Sign Out" };
        Runnable[] footerActions = { this::accountPage, this::parentalPage,
                this::subscriptionPage, this::logout };
        for (int index = 0; index < footerActions.length; index++) {
            final Runnable action = footerActions[index];
            final Button item = button(footerNames[index], () -> _lambda$settings$145(action));
            // Same detaching as in the grid, this time from live, because body is live again.
            live.removeView(item);
            item.setTextSize(14); item.setTypeface(null, Typeface.BOLD);
            item.setGravity(Gravity.CENTER); item.setMaxLines(2);
            SettingsIcon icon = new SettingsIcon(footerNames[index]);
            icon.setBounds(0, 0, dp(30), dp(30));
            // Footer icons sit above the text, while grid icons sit beside it.
            item.setCompoundDrawables(null, icon, null, null);
            item.setCompoundDrawablePadding(dp(7)); pad(item, 8, 10);
            LinearLayout.LayoutParams bottom = new LinearLayout.LayoutParams(
                    (int) 0, dp(90), 1);
            bottom.setMargins(dp(3), dp(12), dp(3), 0);
            footer.addView(item, bottom); controls.add(item);
        }
        // Index order in controls: 0 is refresh, 1 to 4 are the grid, 5 to 8 are the footer.
        for (int index = 0; index < controls.size(); index++) {
            final int source = index;
            controls.get(index).setOnKeyListener((v, code, event) -> {
                // Only key-down is handled; key-up and other keys fall through to default
                // handling.
                if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
                // Directions: 0 left, 1 right, 2 up, 3 down.
                int direction = code == KeyEvent.KEYCODE_DPAD_LEFT ? 0
                        : code == KeyEvent.KEYCODE_DPAD_RIGHT ? 1
                        : code == KeyEvent.KEYCODE_DPAD_UP ? 2
                        : code == KeyEvent.KEYCODE_DPAD_DOWN ? 3 : -1;
                if (direction < 0) return false;
                int target = SettingsFocusRules.target(source, direction);
                // A negative target sends focus to the sidebar; any direction key is consumed
                // either way.
                if (target < 0) focusSidebar(); else controls.get(target).requestFocus();
                return true;
            });
        }
        // The posted focus runs only if no other screen was built since then and the button is
        // still attached.
        int shown = generation;
        if (!"Settings".equals(pendingMenuFocus))
            refresh.post(() -> { if (shown == generation && refresh.isAttachedToWindow()) refresh.requestFocus(); });
    }

    private void _lambda$settings$143() {
        // Each settings action goes through push paired with this::settings, like the grid and
        // footer buttons below.
        push(this::settings, this::refreshContents);
    }

    private void _lambda$settings$144(Runnable destination) {
        push(this::settings, destination);
    }

    private void _lambda$settings$145(Runnable action) {
        push(this::settings, action);
    }

    /**
     * Starts a sub-settings page. A framed panel becomes body and message is recreated inside it,
     * so later helper calls and messages land in the panel. After layout, focus goes to the first
     * focusable view unless another screen has been built.
     */
    private void preferencePanel(String title) {
        screen(title); message.setVisibility(View.GONE);
        LinearLayout panel = new LinearLayout(this); panel.setOrientation(LinearLayout.VERTICAL);
        pad(panel, 20, 16); panel.setBackground(supportFrame());
        body.addView(panel, new LinearLayout.LayoutParams(-1, -2)); body = panel;
        message = label("", 15); message.setVisibility(View.GONE);
        int shown = generation;
        panel.post(() -> { if (shown == generation) {
            View first = firstFocusable(panel);
            if (first != null) first.requestFocus();
        }});
    }

    private void playerSettings() {
        preferencePanel("Player Settings"); label("Choose your preferred player.", 17);
        // Stored engine values are Automatic, Media3 and VLC, and the current one gets a check
        // mark. Choosing one saves it and rebuilds the page so the mark moves.
        for (String value : new String[] { "Automatic", "Media3", "VLC" }) {
            button((value.equals("VLC") ? "VLC (Built-in)"
                    : value.equals("Media3") ? "Exo (Built-in)" : UiText.t(this, value))
                    + (engine().equals(value) ? "  ✓" : ""), () -> {
                getSharedPreferences("settings", MODE_PRIVATE).edit().putString("engine", value).apply();
                playerSettings();
            });
        }
        label(local("Automatic: Exo → VLC. Both players are built in.",
                "Automatik: Exo → VLC. Kedua-dua pemain terbina dalam app."), 14);
    }

    private void appPage() {
        // Shows the app name, the installed version and a licenses button.
        screen("App"); label("MY TVPORTAL", 26);
        label("Version " + installedVersionName() + " · tvportal.example", 16);
        button("Open-source licenses", this::_lambda$appPage$151);
    }
}
