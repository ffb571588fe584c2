/*
 * Persists movie tiles in one SQLite table shared by all instances, keyed per instance by a random
 * session id. append gives each stored tile the next consecutive position and skips duplicates.
 * get reads a position through a 64-entry LRU cache, falling back to the database.
 */
package zenretec.net;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/** SQLite-backed store of movie tiles for one feed session, with a small in-memory cache. */
final class MovieFeedStore {
  /**
   * Opened once per process, under the class lock in the constructor, and shared by every store.
   */
  private static SQLiteDatabase db;
  final String session = UUID.randomUUID().toString();
  volatile int size;
  /**
   * Access-ordered LinkedHashMap, so removeEldestEntry drops the least recently used entry once a
   * 65th is added.
   */
  private final Map<Integer, JSONObject> cache = new LinkedHashMap<Integer, JSONObject>(64, 0.75f, true) {
    @Override protected boolean removeEldestEntry(Map.Entry<Integer, JSONObject> eldest) { return size() > 64; }
  };

  MovieFeedStore(Context c) {
    synchronized (MovieFeedStore.class) {
      if (db == null) {
        db = c.getApplicationContext().openOrCreateDatabase("movie-feed.db", Context.MODE_PRIVATE, null);
        db.execSQL("CREATE TABLE IF NOT EXISTS movie_tiles (session TEXT NOT NULL, position INTEGER NOT NULL, identity TEXT NOT NULL, data TEXT NOT NULL, PRIMARY KEY(session,position), UNIQUE(session,identity))");
        // Rows from earlier processes are discarded on first open.
        db.execSQL("DELETE FROM movie_tiles");
      }
    }
  }

  synchronized int append(JSONArray items) throws Exception {
    int start = size;
    // accepted is both the running count and the next free position, so a session's rows stay
    // numbered 0 to size-1 with no gaps, even when items are skipped.
    int accepted = start;
    db.beginTransaction();
    try {
      for (int i = 0; i < items.length(); i++) {
        JSONObject source = items.optJSONObject(i);
        if (source == null) continue;
        // Copied so that removing direct_source leaves the caller's array unchanged.
        JSONObject item = new JSONObject(source.toString());
        item.remove("direct_source");
        String identity = item.optString("stream_id");
        // Without a stream_id the identity becomes name|stream_icon. Two items with the same
        // identity in one session collide on UNIQUE(session,identity).
        if (identity.isEmpty()) identity = item.optString("name") + "|" + item.optString("stream_icon");
        ContentValues values = new ContentValues();
        values.put("session", session);
        values.put("position", accepted);
        values.put("identity", identity);
        values.put("data", item.toString());
        // CONFLICT_IGNORE makes a duplicate insert return -1, so accepted advances only for stored
        // rows. For example, three items where the second repeats the first get positions 0 and 1,
        // and append returns 2.
        if (db.insertWithOnConflict("movie_tiles", null, values, SQLiteDatabase.CONFLICT_IGNORE) >= 0L) accepted++;
      }
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
    int added = accepted - start;
    // size changes only after the transaction has ended; if the loop throws, it keeps its old
    // value.
    size = accepted;
    return added;
  }

  JSONObject get(int index) {
    synchronized (cache) {
      JSONObject cached = cache.get(index);
      if (cached != null) return cached;
    }
    JSONObject row = new JSONObject();
    try (Cursor c = db.rawQuery("SELECT data FROM movie_tiles WHERE session=? AND position=?", new String[] { session, String.valueOf(index) })) {
      // An absent row or a failed read leaves an empty object, which is cached just like a real
      // row.
      if (c.moveToFirst()) row = new JSONObject(c.getString(0));
    } catch (Exception e) {
      LoadDiagnostics.log("movie_cache", e);
    }
    synchronized (cache) { cache.put(index, row); }
    return row;
  }

}
