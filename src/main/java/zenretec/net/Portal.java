/*
 * Talks to a player API over HTTP and loads a signed configuration. Static helpers fetch a URL
 * with a size cap and no redirects, and verified checks an RSA signature over a base64 payload
 * using a bundled public key. config prefers a freshly fetched envelope over the one stored in
 * shared preferences unless its revision is older. Instances hold a base URL and credentials,
 * build player_api.php queries, and memoise account info and catalogue lists for five minutes in
 * FutureTask entries guarded by the catalogueCache lock, so concurrent callers share one in-flight
 * request.
 */
package zenretec.net;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.SystemClock;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

class Portal {
    static final String PANEL = "https://www.vendor.example/apps/api/player/config";
    final String base, username, password;
    /**
     * Copies the whole stream into memory and closes it, failing as soon as the next chunk would
     * push the total past max rather than truncating.
     */
    static byte[] read(InputStream input, int max) throws IOException { try (InputStream source = input; ByteArrayOutputStream out = new ByteArrayOutputStream()) { byte[] b = new byte[8192]; for (int n; (n = source.read(b)) != -1;) { if (out.size() + n > max) throw new IOException("Response exceeds the size limit."); out.write(b, 0, n); } return out.toByteArray(); } }
    static byte[] fetch(String address, int max) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(address).openConnection();
        // Redirects are not followed, so any 3xx answer is a non-200 code and fails below; connect
        // and read timeouts are 5 and 9 seconds.
        c.setInstanceFollowRedirects(false); c.setConnectTimeout(5000); c.setReadTimeout(9000);
        try { if (c.getResponseCode() != 200) throw new IOException("Server is unavailable."); return read(c.getInputStream(), max); }
        finally { c.disconnect(); }
    }
    static JSONObject verified(Context context, String envelope) throws Exception {
        JSONObject object = new JSONObject(envelope);
        byte[] payload = Base64.decode(object.getString("payload"), Base64.DEFAULT);
        Signature signature = Signature.getInstance("SHA256withRSA");
        // The key is read from the DER X.509 asset panel-public.der, and the signature must cover
        // the decoded payload bytes, not the base64 text.
        signature.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(read(context.getAssets().open("panel-public.der"), 8192))));
        signature.update(payload);
        if (!signature.verify(Base64.decode(object.getString("signature"), Base64.DEFAULT))) throw new GeneralSecurityException("Invalid signature.");
        JSONObject result = new JSONObject(new String(payload, StandardCharsets.UTF_8));
        // Only schema 1 with a non-negative revision and at most 20 servers is accepted; anything
        // else is reported as a JSON error.
        if (result.getInt("schema") != 1 || result.getLong("revision") < 0 || result.getJSONArray("servers").length() > 20) throw new JSONException("Invalid panel format.");
        return result;
    }
    static JSONObject config(Context context) throws Exception {
        SharedPreferences prefs = context.getSharedPreferences("panel", 0);
        // A missing or unverifiable stored envelope simply leaves cached null.
        JSONObject cached = null; try { cached = verified(context, prefs.getString("envelope", "")); } catch (Exception ignored) {}
        try {
            String envelope = new String(fetch(PANEL, 250000), StandardCharsets.UTF_8);
            JSONObject fresh = verified(context, envelope);
            // The fresh envelope is stored and returned only when nothing valid is cached or its
            // revision is not lower. For example, cached 7 and fresh 5 keeps 7, while an equal
            // revision replaces the stored copy.
            if (cached == null || fresh.getLong("revision") >= cached.getLong("revision")) { prefs.edit().putString("envelope", envelope).apply(); return fresh; }
        } catch (Exception e) { if (cached == null) throw e; }
        return cached;
    }
    Portal(String base, String username, String password) throws Exception { URI uri = new URI(base); if (!Arrays.asList("http", "https").contains(uri.getScheme()) || uri.getHost() == null || uri.getUserInfo() != null || uri.getQuery() != null || uri.getFragment() != null) throw new IOException(); this.base = base.replaceAll("/+$", ""); this.username = username; this.password = password; }
    JSONObject accountInfo() throws Exception {
        FutureTask<Object> task;
        synchronized (catalogueCache) {
            // The entry is replaced only when absent, or when finished and older than 300000 ms; a
            // running task is never replaced, so concurrent callers share it.
            if (accountCache == null || (accountCache.task.isDone() && SystemClock.elapsedRealtime() - accountCache.created > 300_000)) {
                accountCache = new Cached(() -> {
                    JSONObject object = (JSONObject) requestUncached("", null, null);
                    JSONObject user = object.optJSONObject("user_info");
                    if (user == null) throw new IOException("Account information unavailable");
                    return user;
                });
            }
            task = accountCache.task;
        }
        // FutureTask runs its callable once, so the first caller does the network work on its own
        // thread and later run calls return at once before get waits or reuses the result.
        task.run();
        // On failure the entry is dropped only if it is still this task, so a newer entry is kept
        // and the next call retries.
        try { return (JSONObject) task.get(); }
        catch (Exception error) { synchronized (catalogueCache) { if (accountCache != null && accountCache.task == task) accountCache = null; } throw error; }
    }
    void clearLiveCatalogueCache() {
        synchronized (catalogueCache) {
            catalogueCache.remove("get_live_categories");
            catalogueCache.remove("get_live_streams");
        }
    }

    void clearCatalogueCache() {
        synchronized (catalogueCache) {
            catalogueCache.clear();
        }
        LargeMovieApi.clearPreviews(this);
    }

    Object request(String action, String key, String value) throws Exception {
        // Only whole-catalogue actions without an extra parameter are cached, keyed by action
        // name; everything else goes straight to the server.
        if (key == null && (action.equals("get_live_streams") || action.equals("get_vod_streams") || action.equals("get_series") || action.endsWith("_categories"))) {
            Cached cache;
            synchronized (catalogueCache) {
                cache = catalogueCache.get(action);
                if (cache == null || (cache.task.isDone() && SystemClock.elapsedRealtime() - cache.created > 300_000)) {
                    cache = new Cached(() -> requestUncached(action, key, value));
                    catalogueCache.put(action, cache);
                    // Eviction follows insertion order, so a ninth key removes the first inserted;
                    // a key re-put after expiry keeps its original position in a LinkedHashMap.
                    if (catalogueCache.size() > 8) {
                        String eldest = catalogueCache.keySet().iterator().next();
                        catalogueCache.remove(eldest);
                    }
                }
            }
            cache.task.run();
            try { return cache.task.get(); }
            catch (ExecutionException error) {
                // Dropping the failed entry lets the next call retry instead of replaying the
                // error; the cause is rethrown unwrapped when it is an Exception.
                synchronized (catalogueCache) { if (catalogueCache.get(action) == cache) catalogueCache.remove(action); }
                if (error.getCause() instanceof Exception) throw (Exception) error.getCause();
                throw new IOException("Unable to read the server response.");
            }
        }
        return requestUncached(action, key, value);
    }
    private static final class Cached {
        final long created = SystemClock.elapsedRealtime();
        final FutureTask<Object> task;
        Cached(Callable<Object> action) { task = new FutureTask<>(action); }
    }
    /**
     * Locking this map guards both caches, including accountCache.
     */
    private final LinkedHashMap<String, Cached> catalogueCache = new LinkedHashMap<>();
    private Cached accountCache;

    private Object requestUncached(String action, String key, String value) throws Exception {
        // Credentials go as username and password query parameters; an empty action gives the
        // plain account response that accountInfo reads user_info from.
        Uri.Builder b = Uri.parse(base + "/player_api.php").buildUpon().appendQueryParameter("username", username).appendQueryParameter("password", password);
        if (!action.isEmpty()) b.appendQueryParameter("action", action);
        if (key != null) b.appendQueryParameter(key, value);
        // Bodies up to 12582912 bytes (12 MiB) are decoded as UTF-8, and nextValue returns the
        // first JSON value, object or array, so callers cast.
        return new JSONTokener(new String(fetch(b.build().toString(), 12_582_912), StandardCharsets.UTF_8)).nextValue();
    }
    /**
     * Active means auth given as 1 or true and a status of active in any letter case.
     */
    boolean active() throws Exception { JSONObject user = accountInfo(); return user != null && (user.optInt("auth") == 1 || user.optBoolean("auth")) && ("active".equalsIgnoreCase(user.optString("status"))); }
    /**
     * Needs a numeric id and a one-to-eight character alphanumeric extension, then builds
     * base/type/username/password/id.extension from encoded path segments.
     */
    String stream(String type, String id, String extension) throws Exception { if (!id.matches("[0-9]+") || !extension.matches("[a-zA-Z0-9]{1,8}")) throw new IOException(); return Uri.parse(base).buildUpon().appendPath(type).appendPath(username).appendPath(password).appendPath(id + "." + extension).build().toString(); }
}
