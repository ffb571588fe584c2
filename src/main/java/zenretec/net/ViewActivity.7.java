/*
 * Implements the app's main screen: encrypted backup and restore of accounts and preferences, the
 * live TV browser with channel preview and EPG text, and the movie and series collection lists.
 * Backup runs as a chain of steps: an optional PIN check, a password dialog, encryption in
 * accountTask, then a document picker whose result comes back through documentResult. Restore runs
 * the same chain the other way round, with validation and a confirmation dialog before anything is
 * overwritten. Live previews share the player, the fallback fields and the liveTv reference, so
 * callbacks from a screen that has been replaced are ignored. Collections are loaded off the UI
 * thread and sorted newest first before paging.
 */
package zenretec.net;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.util.Base64;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.media3.common.MediaItem;
import androidx.media3.exoplayer.ExoPlayer;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ViewActivity extends Activity {
    private Portal account;
    private AccountVault accountVault;
    /**
     * Holds the large-movie feed state; collection() clears it and the page field below when it
     * takes the normal paging path.
     */
    private MovieFeed activeLargeFeed;
    /**
     * Holds the most recent dialog, so the same dialog can be referred to after it is shown.
     */
    private Dialog activePrompt;
    private boolean automaticSession;
    /**
     * Set just before a document picker is launched and cleared when its result is handled;
     * documentResult rejects results that arrive while this is false.
     */
    private boolean documentFlow;
    /**
     * The EPG request currently running on epgWorker, kept so a new channel selection or cancelEpg
     * can cancel it.
     */
    private Future<?> epgJob;
    private int externalStage;
    private Runnable fallbackMonitor;
    private long fallbackPosition;
    private boolean forceExoOnce;
    private volatile int generation;
    private LargeMovieApi.MoviePage largeMoviePage;
    private LiveTvScreen liveTv;
    private TextView message;
    private boolean parentUnlocked;
    /**
     * Encrypted bytes waiting for the create-document picker (request 7501); consumed once by
     * documentResult and cleared on cancel or launch failure.
     */
    private byte[] pendingBackup;
    private int pendingExternalStage;
    private boolean pendingMedia3Failure;
    private JSONArray playbackEpisodes;
    private JSONObject playbackItem;
    private PlaybackWatchdog playbackWatchdog;
    private ExoPlayer player;
    private PlayerScreen playerScreen;
    private boolean playing;
    private JSONArray collectionCategories = new JSONArray();
    private String collectionFilter = "";
    /**
     * One thread for all EPG lookups, so rapid channel changes queue up instead of running side by
     * side.
     */
    private final ExecutorService epgWorker = Executors.newSingleThreadExecutor();
    private final Handler fallbackClock = new Handler(Looper.getMainLooper());
    private String fallbackLink = "";
    private String fallbackName = "";
    private String playbackKind = "";
    private int playbackEpisodeIndex = -1;

    /**
     * Callback that receives the value produced by a background task.
     */
    interface Result<T> {
        void show(T value);
    }

    /**
     * Replaces the whole named preference file with the JSON object's contents, because clear()
     * runs first. Arrays become string sets, Integer becomes int, any other Number becomes long
     * (2.7 is stored as 2), and nested objects are skipped.
     */
    private void importPrefs(String name, JSONObject object) throws Exception {
        SharedPreferences.Editor editor = getSharedPreferences(name, 0).edit().clear();
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = object.get(key);
            if (value instanceof JSONArray) {
                Set<String> set = new HashSet<>();
                JSONArray array = (JSONArray) value;
                for (int i = 0; i < array.length(); i++) {
                    set.add(array.getString(i));
                }
                editor.putStringSet(key, set);
            } else if (value instanceof Boolean) {
                editor.putBoolean(key, (Boolean) value);
            } else if (value instanceof Integer) {
                editor.putInt(key, (Integer) value);
            } else if (value instanceof Number) {
                editor.putLong(key, ((Number) value).longValue());
            } else if (value instanceof String) {
                editor.putString(key, (String) value);
            }
        }
        // A failed synchronous write aborts the restore.
        if (!editor.commit()) throw new IOException("Restore write failed");
    }

    /**
     * When a parental PIN hash is stored, backup and restore are reached only through pinPrompt;
     * otherwise the options open directly.
     */
    private void backupPage() {
        if (!getSharedPreferences("parental", 0).getString("hash", "").isEmpty()) {
            pinPrompt(false, this::backupOptions);
        } else {
            backupOptions();
        }
    }

    private void backupOptions() {
        screen("Backup & Restore");
        label(local("Backup includes Playlist passwords, settings, My List and episode history. Protect the backup with a password of at least 8 characters. Keep that password to restore on another device.",
                "Sandaran mengandungi password Senarai Akaun, tetapan, Senarai Saya dan sejarah episod. Lindungi dengan kata laluan sekurang-kurangnya 8 aksara. Simpan kata laluan untuk pulihkan pada peranti lain."), 16);
        // Creating a backup starts with the password dialog, with no encrypted bytes yet.
        button(local("Create encrypted backup", "Cipta sandaran bersulit"), () -> backupPassword(false, null));
        button(local("Restore backup", "Pulihkan sandaran"), () -> {
            try {
                // The flag is raised before launching, so the result is accepted; if the picker
                // cannot be started it is lowered again.
                documentFlow = true;
                startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("*/*")
                        .addCategory(Intent.CATEGORY_OPENABLE), 7502);
            } catch (Exception e) {
                documentFlow = false;
                message.setText(local("A file picker is required on this device.", "Pemilih fail diperlukan pada peranti ini."));
            }
        });
    }

    /**
     * Shared by create and restore: restore shows one password field, create adds a confirmation
     * field that must match.
     */
    private void backupPassword(boolean restore, byte[] encrypted) {
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        pad(box, 22, 8);
        EditText first = new EditText(this);
        first.setSingleLine(true);
        first.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        first.setHint(local("Backup password (8+ characters)", "Kata laluan sandaran (8+ aksara)"));
        box.addView(first);
        EditText second = new EditText(this);
        if (!restore) {
            second.setSingleLine(true);
            second.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            second.setHint(local("Confirm password", "Sahkan kata laluan"));
            box.addView(second);
        }
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(local(restore ? "Restore backup" : "Create backup", restore ? "Pulihkan sandaran" : "Cipta sandaran"))
                .setView(box).setPositiveButton("OK", null).setNegativeButton(UiText.t(this, "Cancel"), null).create();
        // The click listener is installed after show() so that a validation failure can return
        // without the dialog closing, which the default positive button would do.
        dialog.setOnShowListener(shown -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
            String value = first.getText().toString();
            // Rejects passwords shorter than eight characters; for a new backup the two fields
            // must also match, e.g. "abcdefgh" against "abcdefgi" fails.
            if (value.length() < 8 || (!restore && !value.equals(second.getText().toString()))) {
                first.setError(local("Check password and confirmation", "Semak kata laluan dan pengesahan"));
                return;
            }
            // The password moves to a char array and the fields are emptied; createBackup and
            // decodeBackup zero the array when they finish.
            char[] password = value.toCharArray();
            first.setText(""); second.setText("");
            dialog.dismiss();
            if (restore) decodeBackup(encrypted, password); else createBackup(password);
        }));
        activePrompt = dialog;
        dialog.show();
    }

    /**
     * Builds a JSON root with schema 1, the package name, the serialized vault and four exported
     * preference files, then encrypts it. A null result means any step failed.
     */
    private void createBackup(char[] password) {
        message.setText(local("Encrypting backup…", "Menyulitkan sandaran…"));
        accountTask(() -> {
            try {
                JSONObject root = new JSONObject().put("schema", 1).put("applicationId", getPackageName())
                        .put("accounts", vault().toJson());
                // Exports the same four preference names that restore later validates and imports.
                for (String name : new String[]{"settings", "parental", "saved", "last-episode"}) root.put(name, exportPrefs(name));
                return BackupCrypto.encrypt(password, root.toString().getBytes(StandardCharsets.UTF_8));
            } catch (Exception e) {
                return null;
            } finally {
                // Runs on success and on failure, so the password never outlives the task.
                Arrays.fill(password, '\0');
            }
        }, encrypted -> {
            if (encrypted == null) message.setText(local("Unable to create backup.", "Tidak dapat mencipta sandaran."));
            else {
                pendingBackup = encrypted;
                try {
                    documentFlow = true;
                    // The bytes wait in pendingBackup until the save picker returns under request
                    // code 7501.
                    startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT).setType("application/octet-stream")
                            .addCategory(Intent.CATEGORY_OPENABLE).putExtra(Intent.EXTRA_TITLE, "MY-ZENRETEC-backup.zusb"), 7501);
                } catch (Exception e) {
                    documentFlow = false;
                    pendingBackup = null;
                    message.setText(local("A file picker is required on this device.", "Pemilih fail diperlukan pada peranti ini."));
                }
            }
        });
    }

    /**
     * Checks a decrypted backup and rewrites its settings and parental sections into known fields
     * only. Any violation throws, so decodeBackup reports failure and changes nothing; a missing
     * section throws too.
     */
    private void validateBackupPrefs(JSONObject root) throws Exception {
        JSONObject settings = root.getJSONObject("settings");
        // A non-integer aspect is rejected instead of being coerced by optInt.
        if (settings.has("aspect") && !(settings.get("aspect") instanceof Integer)) throw new IOException();
        int aspect = settings.optInt("aspect", 0);
        String engine = settings.optString("engine", "Automatic");
        String language = settings.optString("language", "en");
        String streamType = settings.optString("streamType", "Auto");
        if ("MX Player".equals(engine)) engine = "Media3"; // map MX Player to Media3
        // Example: aspect 3, language "fr" or streamType "DASH" each abort the restore; an engine
        // of "MX Player" passes because it was remapped just above.
        if (aspect < 0 || aspect > 2 || !Arrays.asList("en", "ms").contains(language)
                || !Arrays.asList("Automatic", "Media3", "VLC").contains(engine)
                || !Arrays.asList("Auto", "TS", "HLS").contains(streamType)) throw new IOException();
        // Republish only typed, valid settings so hidden or malformed keys cannot survive restore.
        root.put("settings", new JSONObject().put("aspect", aspect).put("engine", engine)
                .put("language", language).put("streamType", streamType).put("automaticMigration1", true));
        JSONObject parental = root.getJSONObject("parental");
        JSONObject cleanParental = new JSONObject();
        String hash = parental.optString("hash", ""), salt = parental.optString("salt", "");
        // A stored hash must be 64 lowercase hex characters with a 32-character salt; when the
        // hash is empty the salt is dropped.
        if (!hash.isEmpty() && (!hash.matches("[0-9a-f]{64}") || !salt.matches("[0-9a-f]{32}"))) throw new IOException();
        if (!hash.isEmpty()) cleanParental.put("hash", hash).put("salt", salt);
        Iterator<String> keys = parental.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // Only keys starting with "locked:" are kept; each entry must start with live:, movie:
            // or series: and be at most 2048 characters.
            if (!key.startsWith("locked:")) continue;
            JSONArray old = parental.getJSONArray(key), clean = new JSONArray();
            for (int i = 0; i < old.length(); i++) {
                String id = old.getString(i);
                if (!id.matches("(live|movie|series):.+") || id.length() > 2048) throw new IOException();
                clean.put(id);
            }
            cleanParental.put(key, clean);
        }
        root.put("parental", cleanParental);
        // Every value in saved and last-episode must be a string, or the whole restore fails.
        for (String name : new String[]{"saved", "last-episode"}) {
            JSONObject prefs = root.getJSONObject(name);
            Iterator<String> it = prefs.keys();
            while (it.hasNext()) if (!(prefs.get(it.next()) instanceof String)) throw new IOException();
        }
    }

    /**
     * Decrypts, parses, checks schema and package name, rebuilds the vault and validates the
     * preferences, all inside accountTask. Any exception becomes null, so a wrong password and a
     * damaged file produce the same message.
     */
    private void decodeBackup(byte[] encrypted, char[] password) {
        message.setText(local("Decrypting backup…", "Menyahsulit sandaran…"));
        accountTask(() -> {
            try {
                JSONObject root = new JSONObject(new String(BackupCrypto.decrypt(password, encrypted), StandardCharsets.UTF_8));
                if (root.getInt("schema") != 1 || !getPackageName().equals(root.getString("applicationId"))) throw new Exception();
                AccountVault restored = AccountVault.fromJson(root.getJSONObject("accounts"));
                validateBackupPrefs(root);
                // The parsed root and the vault are returned together so the confirmation dialog
                // can show the account count before anything is written.
                return new Object[]{root, restored};
            } catch (Exception e) {
                return null;
            } finally {
                Arrays.fill(password, '\0');
            }
        }, payload -> {
            if (payload == null) {
                message.setText(local("Wrong password, damaged file or incompatible backup. Nothing was changed.",
                        "Kata laluan salah, fail rosak atau sandaran tidak serasi. Tiada perubahan dibuat."));
                return;
            }
            JSONObject root = (JSONObject) payload[0];
            AccountVault restored = (AccountVault) payload[1];
            activePrompt = new AlertDialog.Builder(this)
                    .setTitle(local("Restore " + restored.accounts.entries.size() + " accounts?", "Pulihkan " + restored.accounts.entries.size() + " akaun?"))
                    .setMessage(local("This replaces the current Playlist and settings on this device.",
                            "Ini menggantikan Senarai Akaun dan tetapan semasa dalam peranti ini."))
                    .setNegativeButton(UiText.t(this, "Cancel"), null)
                    .setPositiveButton(local("Restore", "Pulihkan"), (dialog, which) -> accountTask(() -> {
                        // Save the vault before replacing preferences and the session.
                        restored.save(this);
                        // Each of the four files is fully replaced in turn; a failed commit makes
                        // importPrefs throw.
                        for (String key : new String[]{"settings", "parental", "saved", "last-episode"}) {
                            importPrefs(key, root.getJSONObject(key));
                        }
                        // After the in-memory vault is swapped and the session cleared, the
                        // parental unlock is dropped and the user is logged out.
                        accountVault = restored;
                        Session.clear(this);
                        return true;
                    }, ignored -> { parentUnlocked = false; logout(); }))
                    .show();
        });
    }

    /**
     * Returns false for request codes it does not own, so the caller can pass them on; otherwise
     * it always consumes the result.
     */
    private boolean documentResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != 7501 && requestCode != 7502) return false;
        if (!documentFlow) {
            message.setText(local("File operation expired. Please try again.", "Operasi fail tamat. Sila cuba semula."));
            return true;
        }
        // The flag is lowered before the outcome is checked, so any later duplicate result counts
        // as expired.
        documentFlow = false;
        if (resultCode != RESULT_OK || data == null || data.getData() == null) {
            // A cancelled save discards the encrypted bytes; the user must create the backup
            // again.
            pendingBackup = null;
            message.setText(local("File operation cancelled.", "Operasi fail dibatalkan."));
            return true;
        }
        Uri uri = data.getData();
        if (requestCode == 7501) {
            byte[] encrypted = pendingBackup;
            pendingBackup = null;
            // The bytes are taken once; a second save result with nothing pending asks for a new
            // backup.
            if (encrypted == null) { message.setText(local("Backup expired. Please create it again.", "Sandaran tamat. Sila cipta semula.")); return true; }
            run(() -> {
                // Mode "wt" truncates the chosen file, so overwriting an existing document leaves
                // no old bytes behind.
                try (OutputStream out = getContentResolver().openOutputStream(uri, "wt")) {
                    if (out == null) throw new IOException();
                    out.write(encrypted);
                }
                return true;
            }, ignored -> message.setText(local("Encrypted backup saved.", "Sandaran bersulit disimpan.")),
                    () -> message.setText(local("Unable to save backup.", "Tidak dapat menyimpan sandaran.")));
        } else run(() -> Portal.read(getContentResolver().openInputStream(uri), 2_097_204),
                    bytes -> backupPassword(true, bytes), () -> message.setText(local("Unable to read backup, or file too large.", "Tidak dapat membaca sandaran, atau fail terlalu besar.")));
        return true;
    }

    /**
     * forceExoOnce overrides the saved engine setting.
     */
    private String engine() {
        if (forceExoOnce) return "Media3";
        return getSharedPreferences("settings", 0).getString("engine", "Automatic");
    }

    private void categories(String type) {
        // guardContent runs the unlocked path only after its parental check passes.
        guardContent(type, null, () -> categoriesUnlocked(type));
    }

    private void categoriesUnlocked(String type) {
        // Live TV has its own screen; movies and series open the collection with an empty filter,
        // meaning all categories.
        if (type.equals("live")) openLiveTv(); else collection(type, "");
    }

    private void openLiveTv() {
        // Increments generation before releasing playback and resets the system UI flags.
        generation++; release(); getWindow().getDecorView().setSystemUiVisibility(0);
        // The one-element array lets the Host callbacks reach the screen, which is created after
        // them.
        LiveTvScreen[] holder = new LiveTvScreen[1];
        LiveTvScreen live = new LiveTvScreen(this, new LiveTvScreen.Host() {
            @Override
            public void home() {
                navigateBack();
            }

            @Override
            public Set<String> favourites() {
                return liveFavouriteIds();
            }

            @Override
            public void favourite(JSONObject channel) {
                toggleLiveFavourite(channel);
            }

            @Override
            public void refresh() {
                // Refresh drops the cached catalogue before rebuilding the whole screen.
                if (account != null) account.clearLiveCatalogueCache();
                openLiveTv();
            }

            @Override
            public void select(JSONObject channel) {
                startLivePreview(channel, holder[0]);
            }

            @Override
            public void epg(String streamId, int requestId) {
                loadLiveEpg(holder[0], streamId, requestId);
            }

            @Override
            public void cancelEpg() {
                if (epgJob != null) { epgJob.cancel(true); epgJob = null; }
            }
        });
        holder[0] = live;
        liveTv = live;
        setContentView(live);
        // Categories and streams are both fetched in the background; the screen receives a
        // LiveCatalogue or a failure.
        run(() -> new LiveCatalogue(
                (JSONArray) account.request("get_live_categories", null, null),
                (JSONArray) account.request("get_live_streams", null, null)),
                live::loaded, live::failed);
    }

    private void startLivePreview(JSONObject channel, LiveTvScreen live) {
        guardContent("live", channel, () -> startLivePreviewUnlocked(channel, live));
    }

    private void startLivePreviewUnlocked(JSONObject channel, LiveTvScreen live) {
        // Drops callbacks from a live screen that has since been replaced.
        if (liveTv != live) return;
        String url;
        try { url = account.stream("live", channel.optString("stream_id"), liveExtension()); }
        catch (Exception e) { live.failed(); return; }
        playbackItem = channel;
        playbackKind = "live";
        playbackEpisodes = null;
        playbackEpisodeIndex = -1;
        // With VLC the preview is not embedded: a player screen is pushed, with openLiveTv as its
        // way back.
        if (engine().equals("VLC")) {
            push(this::openLiveTv, () -> play(url, channel.optString("name")));
            return;
        }
        // Pending fallback timers and the old player are released before a new player is built, so
        // only one stream plays.
        fallbackClock.removeCallbacksAndMessages(null);
        fallbackMonitor = null;
        playbackWatchdog = null;
        if (player != null) { player.release(); player = null; }
        playerScreen = null;
        // Stores the automatic-engine flag, the link, the name and a zero position in the fallback
        // fields, which monitorMedia3 reads.
        automaticSession = engine().equals("Automatic");
        pendingMedia3Failure = false;
        fallbackLink = url;
        fallbackName = channel.optString("name");
        fallbackPosition = 0;
        externalStage = pendingExternalStage = 0;
        player = new ExoPlayer.Builder(this).build();
        playing = true;
        playerScreen = new PlayerScreen(this, player, channel.optString("name"), live::exitFullScreen,
                () -> bookmark("live", channel), null, null);
        playerScreen.setLiveFavouriteMode();
        live.attachPlayer(playerScreen);
        monitorMedia3();
        player.setMediaItem(MediaItem.fromUri(url));
        player.prepare();
        player.play();
    }

    /**
     * Decodes an EPG field as Base64 only when the result contains no U+FFFD replacement
     * character; otherwise, or if decoding throws, the original text is shown.
     */
    private String liveEpgValue(String value) {
        try {
            String decoded = new String(Base64.decode(value, Base64.DEFAULT), "UTF-8");
            if (decoded.indexOf('\uFFFD') < 0) return decoded;
        } catch (Exception ignored) { }
        return value;
    }

    /**
     * Cancels any earlier EPG job so that at most one request is pending per screen.
     */
    private void loadLiveEpg(LiveTvScreen live, String streamId, int requestId) {
        if (liveTv != live) return;
        if (epgJob != null) epgJob.cancel(true);
        // The single worker keeps channel switching from starting one thread per request.
        epgJob = epgWorker.submit(() -> {
            String text = "No EPG found";
            try {
                JSONObject root = (JSONObject) account.request("get_short_epg", "stream_id", streamId);
                JSONArray epg = root.optJSONArray("epg_listings");
                if (epg != null && epg.length() > 0) {
                    StringBuilder upcoming = new StringBuilder();
                    // Only indexes 0 to 3 are read, so null entries still count towards the four;
                    // six listings with one null show three.
                    for (int i = 0; i < Math.min(4, epg.length()); i++) {
                        JSONObject item = epg.optJSONObject(i);
                        if (item == null) continue;
                        if (upcoming.length() > 0) upcoming.append("\n\n");
                        // Show up to four listings.
                        upcoming.append(item.optString("start")).append("\n")
                                .append(liveEpgValue(item.optString("title")));
                    }
                    if (upcoming.length() > 0) text = upcoming.toString();
                }
            } catch (Exception ignored) { }
            String result = text;
            // The result is posted only if the same screen is still showing; requestId lets the
            // screen match it to the channel that asked.
            runOnUiThread(() -> { if (liveTv == live) live.showEpg(requestId, result); });
        });
    }

    private void collection(String type, String filter) {
        // In large-movie mode movies go to the paged API instead of loading the whole list.
        if (type.equals("movie") && largeMovieMode()) { largeMovies(filter, 0, ""); return; }
        activeLargeFeed = null;
        largeMoviePage = null;
        screen(title(type));
        collectionFilter = filter;
        message.setText("Loading collection…");
        // The portal is captured so the background work and the failure handler use the same
        // account even if it changes.
        Portal portal = account;
        runMovie(() -> {
            String categoryAction = type.equals("movie") ? "get_vod_categories" : "get_series_categories";
            JSONArray categories = (JSONArray) portal.request(categoryAction, null, null);
            JSONArray items;
            try {
                items = (JSONArray) portal.request(listAction(type), filter.isEmpty() ? null : "category_id", filter);
            } catch (Exception e) {
                // An IOException on the movie list switches the portal to the large-movie API;
                // rethrowing sends control to the failure branch, which then opens that mode.
                if (type.equals("movie") && e instanceof IOException) LargeMovieApi.enable(portal, LargeMovieApi.oversized(e));
                throw e;
            }
            List<JSONObject> ordered = new ArrayList<>();
            for (int i = 0; i < items.length(); i++) { JSONObject item = items.optJSONObject(i); if (item != null) ordered.add(item); }
            String dateKey = type.equals("movie") ? "added" : "last_modified";
            // Sorts newest first by added or last_modified; items without the key count as 0 and
            // go last.
            Collections.sort(ordered, (left, right) -> Long.compare(right.optLong(dateKey), left.optLong(dateKey)));
            JSONArray sorted = new JSONArray(); for (JSONObject item : ordered) sorted.put(item); return new JSONArray[]{sorted, categories};
        }, result -> { collectionCategories = result[1]; page(type, result[0], 0); }, () -> {
            if (type.equals("movie") && LargeMovieApi.enabled(portal)) { rememberLargeMovies(); largeMovies(filter, 0, ""); }
            else unavailable();
        });
    }
}
