/*
 * Builds the app's settings-style pages on one shared body layout, one page at a time. Each page
 * starts with screen or preferencePanel, then adds labels and buttons, and many pages call
 * themselves again after saving a choice so the ✓ mark moves. Choices are stored in the
 * SharedPreferences files "settings" and "parental". Earlier pages are kept as Runnables in the
 * previous deque. Async callbacks in refreshContents check the generation token and the account
 * reference before touching views. Parental control stores a salted PIN hash, keeps locked
 * categories per account under a SHA-256 scope, and limits wrong PIN entries; other pages refresh
 * the catalogue, clear artwork caches and check for an update.
 */
package zenretec.net;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.TextUtils;
import android.util.LruCache;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ViewActivity extends Activity {
    /**
     * Five wrong PIN entries in a row start the cooldown below, which blocks PIN checks for 30
     * seconds.
     */
    private static final int PIN_MAX_ATTEMPTS = 5;
    private static final long PIN_COOLDOWN_MS = 30_000L;
    /**
     * Index 0 of the Video Size labels ("Fit") is the default when "aspect" has never been saved.
     */
    private static final int ASPECT_FIT = 0;

    /**
     * Bitmaps are limited by total bytes rather than by count, with a 12 MiB budget. For example,
     * a 1920×1080 ARGB_8888 bitmap counts 8,294,400 bytes, so only one of those fits before older
     * entries are evicted.
     */
    private final LruCache<String, Bitmap> artwork = new LruCache<String, Bitmap>(
                12 * 1024 * 1024) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    };
    /**
     * Earlier pages kept as Runnables; the Home button in refreshContents clears it so Back cannot
     * return to the update page.
     */
    private final Deque<Runnable> previous = new ArrayDeque<>();

    private LinearLayout body;
    private TextView message;
    /**
     * When this is null, parentScope falls back to the "demo" scope, and refreshContents returns
     * before starting any request.
     */
    private Portal account;
    private Dialog activePrompt;
    private LoginScreen currentLogin;
    /**
     * Set by guardContent after a correct PIN and cleared when locks are saved or parental control
     * is disabled, so a new lock set always needs the PIN again.
     */
    private boolean parentUnlocked;
    /**
     * Starts empty and is passed with the stored Stream Type to SettingsRules.liveExtension.
     */
    private volatile Set<String> liveFormats = Collections.emptySet();
    /**
     * refreshContents captures this as a token, and its progress updates apply only while the
     * value is unchanged.
     */
    private volatile int generation;
    /**
     * Incremented by clearImages each time the artwork caches are emptied.
     */
    private volatile int artworkEpoch;

    /**
     * The back action is appPage. The Apache license text is read with a 30000 limit and each file
     * under assets/licenses with a 300000 limit, all decoded as UTF-8.
     */
    private void licensesPage() {
        push(this::appPage, () -> {
            screen("Open-source licenses");
            try {
                label(new String(Portal.read(
                        getAssets().open("LICENSE-Apache-2.0.txt"), 30000),
                        "UTF-8"), 14);
                for (String name : getAssets().list("licenses")) {
                    label(name, 16);
                    label(new String(Portal.read(
                            getAssets().open("licenses/" + name), 300000),
                            "UTF-8"), 13);
                }
            } catch (Exception ignored) {
            }
        });
    }

    private void videoSizePage() {
        screen("Video Size");
        String[] labels = {"Fit", "Fill / crop", "Stretch"};
        for (int i = 0; i < labels.length; i++) {
            final int index = i;
            // The stored "aspect" index is compared with the loop index, so the ✓ follows the
            // saved choice. Redrawing the page after the write moves it.
            button(UiText.t(this, labels[i]) + (getSharedPreferences("settings", 0).getInt(
                    "aspect", ASPECT_FIT) == i ? " ✓" : ""), () -> {
                getSharedPreferences("settings", 0).edit().putInt(
                        "aspect", index).apply();
                videoSizePage();
            });
        }
        label(local("Applies to both built-in Exo and VLC players.", "Untuk kedua-dua pemain Exo dan VLC dalaman."), 15);
    }

    private void streamTypePage() {
        preferencePanel("Stream Type");
        for (String value : new String[]{"Auto", "TS", "HLS"}) {
            // The literal label is stored as the value, with "Auto" as the default when nothing
            // has been saved.
            button(value + (getSharedPreferences(
                    "settings", 0).getString("streamType", "Auto")
                    .equals(value) ? " ✓" : ""), () -> {
                getSharedPreferences("settings", 0).edit().putString(
                        "streamType", value).apply();
                streamTypePage();
            });
        }
        label(local("Live TV only; the selected format must be supported by your server. Movies and series keep their original file format.", "TV Langsung sahaja; format mesti disokong server anda. Format asal filem dan siri dikekalkan."), 15);
    }

    /**
     * Combines the saved Stream Type with liveFormats; both inputs are read at call time, so a
     * later setting change takes effect on the next call.
     */
    private String liveExtension() {
        return SettingsRules.liveExtension(getSharedPreferences(
                "settings", 0).getString("streamType", "Auto"), liveFormats);
    }

    /**
     * Shows a progress page, then refetches six catalogue lists in order after emptying the image
     * and catalogue caches. The progress maximum of 6 matches the six requests.
     */
    private void refreshContents() {
        preferencePanel(local("Update Content", "Kemas Kini Kandungan"));
        ImageView icon = new ImageView(this);
        icon.setImageDrawable(new SettingsIcon("Update Contents"));
        icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(
                dp(70), dp(70));
        iconParams.gravity = Gravity.CENTER_HORIZONTAL;
        body.addView(icon, iconParams);
        TextView title = label(local("Preparing content update…", "Menyediakan kemas kini kandungan…"), 20);
        title.setTypeface(null, Typeface.BOLD);
        title.setGravity(Gravity.CENTER);
        ProgressBar progress = new ProgressBar(this, null,
                android.R.attr.progressBarStyleHorizontal);
        progress.setMax(6);
        body.addView(progress, new LinearLayout.LayoutParams(-1, dp(12)));
        TextView counts = label(local("Live TV · Movies · Series", "Live TV · Filem · Siri"), 15);
        counts.setTextColor(0xffb8dfff);
        button(local("Back to Settings", "Kembali ke Tetapan"), this::navigateBack);
        Portal current = account;
        if (current == null) return;
        // Captured along with current so updates posted later can tell whether the page or account
        // has changed since this refresh started.
        int token = generation;
        clearImages();
        current.clearCatalogueCache();
        runMovie(() -> {
            String[] paths = {"get_live_categories", "get_live_streams",
                    "get_vod_categories", "get_vod_streams",
                    "get_series_categories", "get_series"};
            String[] names = {"Live TV categories", "Live TV",
                    "Movie categories", "Movies",
                    "Series categories", "Series"};
            List<String> issues = new ArrayList<>();
            // Only the list requests (odd i) record a count, at i / 2. For example, i=1 stores
            // Live TV at 0, i=3 stores Movies at 1 and i=5 stores Series at 2. Category requests
            // (even i) only matter when they fail.
            int[] sizes = new int[3];
            for (int i = 0; i < paths.length; i++) {
                int step = i;
                // Each step posts its title to the UI through runOnUiThread, and the post is
                // dropped if generation or account changed meanwhile.
                runOnUiThread(() -> {
                    if (generation == token && account == current)
                        title.setText(local("Updating ", "Mengemas kini ")
                                + names[step] + "…");
                });
                try {
                    // In large-movie mode the full movie list is skipped. A count of -1 is stored,
                    // which the result shows as "categories ready".
                    if (i == 3 && largeMovieMode()) {
                        sizes[1] = -1;
                    } else {
                        JSONArray array = (JSONArray) current.request(
                                paths[i], null, null);
                        if (i % 2 == 1) sizes[i / 2] = array.length();
                    }
                } catch (Exception e) {
                    // An IOException on the movie list turns on LargeMovieApi with the result of
                    // oversized(e), and the step is treated like a skip rather than a failure.
                    if (i == 3 && e instanceof IOException) {
                        LargeMovieApi.enable(current,
                                LargeMovieApi.oversized(e));
                        sizes[1] = -1;
                    } else {
                        // Other failures are collected by name and the loop goes on, so one
                        // failing list does not stop the rest.
                        issues.add(names[i]);
                    }
                }
                runOnUiThread(() -> {
                    if (generation == token && account == current)
                        progress.setProgress(step + 1);
                });
            }
            return new Object[]{sizes, issues};
        }, value -> {
                    // Drops the result if the account was switched while the requests ran.
                    if (account != current) return;
                    Object[] parts = (Object[]) value;
                    int[] sizes = (int[]) parts[0];
                    @SuppressWarnings("unchecked")
                    List<String> issues = (List<String>) parts[1];
                    title.setText(issues.isEmpty()
                            ? local("Content updated successfully", "Kandungan berjaya dikemas kini")
                            : local("Some content could not be updated", "Sebahagian kandungan gagal dikemas kini"));
                    // When issues is non-empty, the failed names are joined onto the counts line,
                    // for example "Retry: Movie categories, Series".
                    counts.setText("Live TV: " + sizes[0]
                            + "   ·   Movies: " + (sizes[1] < 0
                                    ? "categories ready" : String.valueOf(sizes[1]))
                            + "   ·   Series: " + sizes[2]
                            + (issues.isEmpty() ? "" :
                            "\n" + local("Retry: ", "Cuba semula: ")
                                    + TextUtils.join(", ", issues)));
                    if (!issues.isEmpty())
                        button(local("Retry Update", "Cuba Semula"), this::refreshContents);
                    button("Home", () -> {
                        previous.clear();
                        home();
                    });
                }, () -> {
                    title.setText(local("Update failed. Please try again.", "Kemas kini gagal. Sila cuba semula."));
                    button(local("Retry Update", "Cuba Semula"), this::refreshContents);
                });
    }

    /**
     * Empties the local bitmap cache and the LiveImages cache together, and increments
     * artworkEpoch on each clear.
     */
    private void clearImages() {
        artworkEpoch++;
        artwork.evictAll();
        LiveImages.clearCache();
    }

    private void otherSettings() {
        screen("Other Settings");
        button("Clear Image Cache", () -> {
            clearImages();
            message.setText(local("Image cache cleared. Saved accounts are kept.", "Cache gambar dikosongkan. Akaun tersimpan dikekalkan."));
        });
        // Logs out first, and captures currentLogin before the async account lookup. The filled
        // login page is then pushed with restoreLogin as its back action.
        button(local("Switch account / Playlist", "Tukar akaun / Senarai Akaun"), () -> {
            logout();
            LoginScreen page = currentLogin;
            accountTask(() -> vault().accounts.selected(), chosen -> {
                fillLogin(page, chosen);
                push(() -> restoreLogin(page), () -> playlistPage(page));
            });
        });
        label(local("Playlist is available beside Log In. Saved accounts remain encrypted on this device.", "Senarai Akaun berada di sebelah Log Masuk. Akaun tersimpan disulitkan dalam peranti."), 15);
    }

    private void remotePage() {
        screen("Remote Control");
        label(local(
                "↑ ↓ ← →  Move between items\nOK  Select / show player controls\nBack  Return to the previous screen\nLive TV: select a channel to preview; select it again for full screen\nHold OK on a Playlist account to rename or remove it\nPlayback: seek with the timeline or ±10-second buttons",
                "↑ ↓ ← →  Gerak antara pilihan\nOK  Pilih / papar kawalan pemain\nBack  Kembali\nTV Langsung: pilih saluran untuk pratonton; pilih semula untuk skrin penuh\nTekan lama OK pada akaun untuk tukar nama atau buang\nPemain: guna bar masa atau butang ±10 saat"), 18);
    }

    /**
     * "en" is the default, so English shows the ✓ until another language is saved.
     */
    private void languagePage() {
        preferencePanel("Language");
        for (String code : new String[]{"en", "ms"}) {
            button((code.equals("en") ? "English" : "Bahasa Melayu")
                    + (getSharedPreferences("settings", 0).getString("language", "en").equals(code) ? " ✓" : ""), () -> {
                getSharedPreferences("settings", 0).edit().putString("language", code).apply();
                languagePage();
            });
        }
    }

    /**
     * The key is account.base and username joined by "|", or "demo" when no account is set. Its
     * SHA-256 digest is returned as 64 lowercase hex characters, so each account gets its own lock
     * set. A missing digest algorithm is rethrown as IllegalStateException.
     */
    private String parentScope() {
        try {
            String value = account == null ? "demo" : account.base + "|" + account.username;
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder out = new StringBuilder();
            for (byte item : hash) out.append(String.format(Locale.ROOT, "%02x", item & 255));
            return out.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private String lockedKey() { return "locked:" + parentScope(); }

    /**
     * Gathers category_id and every entry of the category_ids array. These go to
     * SettingsRules.locked with this account's locked set, the unlock flag and whether a PIN hash
     * exists. A null item passes a null category and an empty genre list.
     */
    private boolean contentLocked(String kind, JSONObject item) {
        SharedPreferences preferences =
                getSharedPreferences("parental", 0);
        String categoryId = item == null ? null : item.optString("category_id");
        List<String> genres = new ArrayList<>();
        if (item != null) {
            JSONArray values = item.optJSONArray("category_ids");
            if (values != null)
                for (int index = 0; index < values.length(); index++)
                    genres.add(values.optString(index));
        }
        return SettingsRules.locked(kind, categoryId, genres,
                preferences.getStringSet(lockedKey(),
                        Collections.emptySet()), parentUnlocked,
                !preferences.getString("hash", "").isEmpty());
    }

    /**
     * In verify mode the prompt first checks the stored retryAfter time and refuses to open while
     * the cooldown runs; creating a PIN skips that check.
     */
    private void pinPrompt(boolean creating, Runnable success) {
        SharedPreferences preferences = getSharedPreferences("parental", 0);
        if (!creating && System.currentTimeMillis()
                < preferences.getLong("retryAfter", 0L)) {
            Toast.makeText(this, local("Too many attempts. Wait 30 seconds.", "Terlalu banyak cubaan. Tunggu 30 saat."), Toast.LENGTH_SHORT).show();
            return;
        }
        LinearLayout fields = new LinearLayout(this);
        fields.setOrientation(LinearLayout.VERTICAL); pad(fields, 24, 10);
        EditText pin = new EditText(this);
        pin.setSingleLine(true);
        pin.setInputType(android.text.InputType.TYPE_CLASS_NUMBER
                | android.text.InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        pin.setHint(local("PIN (4–8 digits)", "PIN (4–8 digit)"));
        fields.addView(pin);
        EditText confirm = new EditText(this);
        if (creating) {
            confirm.setSingleLine(true);
            confirm.setInputType(android.text.InputType.TYPE_CLASS_NUMBER
                    | android.text.InputType.TYPE_NUMBER_VARIATION_PASSWORD);
            confirm.setHint(local("Confirm PIN", "Sahkan PIN"));
            fields.addView(confirm);
        }
        // The positive button gets a null listener here and is rewired once the dialog is shown.
        // This keeps the dialog open when the input is invalid.
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(local(creating
                        ? "Set parental PIN" : "Enter parental PIN", creating
                        ? "Tetapkan PIN ibu bapa" : "Masukkan PIN ibu bapa"))
                .setView(fields).setPositiveButton("OK", null)
                .setNegativeButton(UiText.t(this, "Cancel"), null).create();
        dialog.setOnShowListener(created -> dialog.getButton(
                AlertDialog.BUTTON_POSITIVE).setOnClickListener(ignored -> {
                    String value = pin.getText().toString();
                    // The value must be 4 to 8 digits, and in create mode the confirmation must
                    // match it exactly.
                    if (!value.matches("[0-9]{4,8}") || (creating
                            && !value.equals(confirm.getText().toString()))) {
                        pin.setError(local("Check PIN and confirmation", "Semak PIN dan pengesahan"));
                        return;
                    }
                    // Disabled while the hash work runs so one entry cannot be submitted twice; a
                    // wrong PIN enables it again.
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                    accountTask(() -> {
                        if (creating) {
                            String salt = BackupCrypto.newSalt();
                            // commit is synchronous, and its false result is thrown as IOException
                            // so a PIN that was not saved is never reported as created.
                            if (!preferences.edit().putString("salt", salt)
                                    .putString("hash", BackupCrypto.pinHash(value, salt))
                                    .putInt("failures", 0).putLong("retryAfter", 0L).commit())
                                throw new IOException();
                            return true;
                        }
                        boolean matches = BackupCrypto.pinMatches(value,
                                preferences.getString("salt", ""),
                                preferences.getString("hash", ""));
                        // For example, with 4 stored failures another wrong PIN makes 5, which
                        // reaches the limit: the stored count goes back to 0 and retryAfter
                        // becomes now plus 30000 ms. A correct PIN stores 0 and clears retryAfter.
                        int failures = matches ? 0 : preferences.getInt("failures", 0) + 1;
                        preferences.edit()
                                .putInt("failures", failures < PIN_MAX_ATTEMPTS ? failures : 0)
                                .putLong("retryAfter", failures >= PIN_MAX_ATTEMPTS
                                        ? System.currentTimeMillis() + PIN_COOLDOWN_MS : 0L)
                                .commit();
                        return matches;
                    }, matches -> {
                        if (matches) {
                            dialog.dismiss(); success.run();
                        } else {
                            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                            pin.setText(""); pin.setError(local("Incorrect PIN", "PIN salah"));
                            // Closes the dialog once the cooldown has just started, so the next
                            // try goes through the blocked check at the top.
                            if (preferences.getLong("retryAfter", 0L) > System.currentTimeMillis())
                                dialog.dismiss();
                        }
                    });
                }));
        activePrompt = dialog; dialog.show();
    }

    /**
     * Runs the action at once when nothing locks the item. Otherwise it asks for the PIN and sets
     * parentUnlocked before running the action.
     */
    private void guardContent(String kind, JSONObject item, Runnable allowed) {
        if (!contentLocked(kind, item)) { allowed.run(); return; }
        pinPrompt(false, () -> { parentUnlocked = true; allowed.run(); });
    }

    /**
     * With no stored hash the prompt opens in create mode, so the first visit sets a PIN instead
     * of asking for one.
     */
    private void parentalPage() {
        pinPrompt(getSharedPreferences("parental", 0)
                .getString("hash", "").isEmpty(), this::parentalOptions);
    }

    private void parentalOptions() {
        screen("Parental Control");
        label(local("Locks apply to this account. PIN access resets when the app leaves the foreground.", "Kunci mengikut akaun ini. Akses PIN ditetapkan semula apabila keluar app."), 15);
        for (String kind : new String[]{"live", "movie", "series"})
            button(title(kind), () -> parentalCategories(kind));
        // Create mode writes a new salt and hash and resets the failure count and the cooldown.
        button(local("Change PIN", "Tukar PIN"), () -> pinPrompt(true, this::parentalOptions));
        button(local("Disable parental control", "Matikan kawalan ibu bapa"), () -> {
            // clear() removes the whole "parental" file: the PIN, the counters and the lock sets
            // of every account scope.
            getSharedPreferences("parental", 0).edit().clear().apply();
            parentUnlocked = false; settings();
        });
    }

    private void parentalCategories(String kind) {
        screen("Parental Control");
        message.setText(local("Loading categories…", "Memuatkan kategori…"));
        // Picks the category request from kind: "live", "movie", and anything else falls through
        // to series.
        run(() -> (JSONArray) account.request(kind.equals("live") ? "get_live_categories" : kind.equals("movie") ? "get_vod_categories" : "get_series_categories", null, null), categories -> {
            message.setText(title(kind));
            List<String> keys = new ArrayList<>(), labels = new ArrayList<>();
            // Each entry is stored as kind:category_id, and "kind:*" stands for the whole content
            // type.
            keys.add(kind + ":*"); labels.add(local("All ", "Semua ") + title(kind));
            for (int i = 0; i < categories.length(); i++) {
                JSONObject item = categories.optJSONObject(i);
                if (item != null) {
                    keys.add(kind + ":" + item.optString("category_id"));
                    labels.add(item.optString("category_name"));
                }
            }
            // Edits are made on a copy, because the set returned by getStringSet should not be
            // changed in place.
            Set<String> selected = new HashSet<>(getSharedPreferences("parental", 0).getStringSet(lockedKey(), Collections.emptySet()));
            boolean[] checked = new boolean[keys.size()];
            for (int i = 0; i < checked.length; i++) checked[i] = selected.contains(keys.get(i));
            // The key is computed once here, so Save writes to the scope that was open when the
            // dialog appeared.
            String scoped = lockedKey();
            activePrompt = new AlertDialog.Builder(this)
                    .setTitle(title(kind))
                    .setMultiChoiceItems(labels.toArray(new String[0]), checked, (ignored, which, value) -> {
                        if (value) selected.add(keys.get(which));
                        else selected.remove(keys.get(which));
                    })
                    .setPositiveButton(UiText.t(this, "Save"), (ignored, which) -> {
                        getSharedPreferences("parental", 0)
                                .edit().putStringSet(scoped, selected).apply();
                        // Clearing the unlock flag makes newly saved locks take effect straight
                        // away.
                        parentUnlocked = false; parentalOptions();
                    })
                    .setNegativeButton(UiText.t(this, "Cancel"), (ignored, which) -> parentalOptions())
                    .show();
        }, this::unavailable);
    }

    private String installedVersionName() {
        try { return getPackageManager().getPackageInfo(getPackageName(), 0).versionName; }
        catch (Exception e) { return "Unknown"; }
    }

    /**
     * Integer.MAX_VALUE on failure makes any offered versionCode compare as not newer, so no
     * update is shown.
     */
    private int installedVersionCode() {
        try { return getPackageManager().getPackageInfo(getPackageName(), 0).versionCode; }
        catch (Exception e) { return Integer.MAX_VALUE; }
    }

    /**
     * An offer is shown only when all of these hold: its versionCode is higher than the installed
     * one, its applicationId equals this package, its certificateSha256 equals the SHA-256 of the
     * first installed signature, and apkUrl is https with a host and no user info. Any mismatch is
     * thrown into the "no compatible signed update" message.
     */
    private void checkAppUpdate() {
        preferencePanel("App Update"); message.setVisibility(View.VISIBLE);
        message.setText(local("Checking for updates…", "Menyemak kemas kini…"));
        run(() -> Portal.config(this), config -> {
            JSONObject update = config.optJSONObject("update");
            if (update == null || update.optInt("versionCode")
                    <= installedVersionCode()) {
                message.setText(local("No newer update is available in the panel.", "Tiada kemas kini lebih baharu tersedia dalam panel."));
                return;
            }
            // The expected digest is normalised to match the hex built below, for example
            // "AB:CD:…" becomes "abcd…".
            String expected = update.optString("certificateSha256")
                    .replace(":", "").toLowerCase(Locale.ROOT);
            String url = update.optString("apkUrl");
            try {
                PackageInfo info = getPackageManager().getPackageInfo(
                        getPackageName(), PackageManager.GET_SIGNATURES);
                byte[] hash = MessageDigest.getInstance("SHA-256")
                        .digest(info.signatures[0].toByteArray());
                StringBuilder installed = new StringBuilder();
                for (byte value : hash)
                    installed.append(String.format(Locale.ROOT, "%02x", value & 255));
                Uri uri = Uri.parse(url);
                if (!getPackageName().equals(update.optString("applicationId"))
                        || !expected.equals(installed.toString())
                        || !"https".equals(uri.getScheme()) || uri.getHost() == null
                        || uri.getUserInfo() != null)
                    throw new Exception();
                message.setText(local("New version: ", "Versi baharu: ") + update.optString("versionName"));
                label(update.optString("notes"), 15);
                // The browser gets the same apkUrl that passed the checks above; a missing browser
                // is reported on the page.
                button(local("Open update download", "Buka muat turun kemas kini"), () -> {
                    try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); }
                    catch (Exception browserMissing) {
                        message.setText(local("No browser available.", "Pelayar tidak tersedia."));
                    }
                });
            } catch (Exception invalidConfiguration) {
                message.setText(local("No compatible signed update is configured for this app.", "Tiada kemas kini bertandatangan yang serasi untuk app ini."));
            }
        }, () -> message.setText(local("Unable to check updates. Try again later.", "Tidak dapat menyemak kemas kini. Cuba kemudian.")));
    }

    /**
     * Copies every entry of the named preferences file into JSON. String sets become JSONArrays
     * and other values are put as they are; an empty file gives an empty object.
     */
    private JSONObject exportPrefs(String name) throws Exception {
        JSONObject object = new JSONObject();
        for (Map.Entry<String, ?> item : getSharedPreferences(name, 0).getAll().entrySet()) {
            if (item.getValue() instanceof Set) {
                JSONArray array = new JSONArray();
                for (Object value : (Set<?>) item.getValue()) array.put(value);
                object.put(item.getKey(), array);
            } else object.put(item.getKey(), item.getValue());
        }
        return object;
    }

}
