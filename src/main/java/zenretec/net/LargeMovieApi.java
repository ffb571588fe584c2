/*
 * Streams a portal's movie catalogue as JSON and cuts it into small filtered pages without
 * building the whole array in memory. moviePage caches one FutureTask per selection of category,
 * offset, page size and term, so concurrent callers asking for the same selection share one load.
 * Each load opens a MovieStream, reads a single page and then closes it. MovieStream skips ahead
 * to the offset, copies only a fixed set of fields from each movie and filters by a lowercased
 * name term. Per-portal mode flags and cached previews live in static maps with weak portal keys.
 */
package zenretec.net;

import android.net.Uri;
import android.os.SystemClock;
import android.util.JsonReader;
import android.util.JsonToken;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class LargeMovieApi {
    static final class CatalogueTooLarge extends IOException {
        CatalogueTooLarge() {
            super("CHOOSE_MOVIE_CATEGORY");
        }
    }

    /**
     * Holds the non-200 status seen by the MovieStream constructor; the message is a fixed code,
     * so callers read status for the detail.
     */
    static final class HttpFailure extends IOException {
        final int status;

        HttpFailure(int status) {
            super("HTTP_ERROR");
            this.status = status;
        }
    }

    /**
     * offset is the array index scanning began at, next is the raw index to resume from (counting
     * skipped and filtered entries), and more is true when the page filled or entries remained.
     */
    static final class MoviePage {
        final JSONArray items;
        final String category;
        final String term;
        final int offset;
        final int next;
        final boolean more;

        MoviePage(JSONArray items, String category, String term, int offset, int next, boolean more) {
            this.items = items;
            this.category = category;
            this.term = term;
            this.offset = offset;
            this.next = next;
            this.more = more;
        }
    }

    /**
     * created is set when the preview is built, not when its load finishes, so the expiry below
     * counts from creation.
     */
    private static final class Preview {
        final long created = SystemClock.elapsedRealtime();
        final FutureTask<MoviePage> task;

        Preview(Callable<MoviePage> callable){task=new FutureTask<>(callable);}
    }

    /**
     * A key's presence means the mode is on for that portal, and its value says whether it is
     * permanent.
     */
    private static final Map<Portal, Boolean> modes=Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Only these keys are copied from each movie object; every other value is skipped without
     * being built, which keeps per-entry memory small.
     */
    private static final Set<String> MOVIE_FIELDS=new HashSet<>(Arrays.asList(
            "stream_id", "name", "stream_icon", "cover", "container_extension",
            "category_id", "category_ids", "added", "rating", "rating_5based",
            "year", "direct_source"));
    /**
     * Not a synchronized map; every access below synchronizes on the map itself.
     */
    private static final Map<Portal, LinkedHashMap<String, Preview>> previews = new WeakHashMap<>();

    static boolean enabled(Portal portal){return portal!=null&&modes.containsKey(portal);}
    static boolean permanent(Portal portal){return portal!=null&&Boolean.TRUE.equals(modes.get(portal));}
    static void enable(Portal portal, boolean save){
        if(portal==null)return;
        // Once a portal is marked permanent it stays permanent.
        synchronized(modes){modes.put(portal,save||Boolean.TRUE.equals(modes.get(portal)));}
    }
    /**
     * Matches the size-limit failure either by its type or by a plain IOException carrying exactly
     * that message.
     */
    static boolean oversized(Throwable error){return error instanceof ResponseLimitStream.TooLarge||
            error instanceof IOException&&"Response exceeds the size limit.".equals(error.getMessage());}

    /**
     * Drops every cached selection for the portal, including loads still running; callers already
     * holding a task still get its result.
     */
    static void clearPreviews(Portal portal){synchronized(previews){previews.remove(portal);}}

    static MoviePage moviePage(Portal portal, String category, int offset, int pageSize, String term) throws Exception {
        // For example, category 12, offset 48, size 48 and term star give the key 12|48|48|star; a
        // null term concatenates as the text null.
        String selection=category+"|"+offset+"|"+pageSize+"|"+term;Preview preview;
        // Keep up to 8 recent previews per portal; finished ones expire after five minutes.
        synchronized(previews){LinkedHashMap<String,Preview>p=previews.get(portal);if(p==null)previews.put(portal,p=new LinkedHashMap<>());
            // A task that is still running is reused whatever its age; a finished one is replaced
            // only after 300000 ms.
            preview=p.get(selection);if(preview==null||(preview.task.isDone()&&SystemClock.elapsedRealtime()-preview.created>300_000L)){
                preview=new Preview(()->{try(MovieStream stream=new MovieStream(portal,category,offset,term)){return stream.next(pageSize);}});
                // LinkedHashMap keeps insertion order, so removing the first key evicts the oldest
                // inserted selection once a ninth is added; reading an entry does not move it.
                p.put(selection,preview);if(p.size()>8)p.remove(p.keySet().iterator().next());}}
        // run executes the load on the calling thread; if another thread already started or
        // finished it, run returns at once and get waits, so one request serves every caller of
        // the selection.
        preview.task.run();try{return preview.task.get();}catch(ExecutionException e){
            // The entry is removed only if it is still this preview, so a newer one put by another
            // thread survives and the next call retries.
            synchronized(previews){LinkedHashMap<String,Preview>p=previews.get(portal);if(p!=null&&p.get(selection)==preview)p.remove(selection);}
            // Exception causes are rethrown unchanged; any other cause becomes a generic
            // IOException.
            if(e.getCause()instanceof Exception)throw(Exception)e.getCause();throw new IOException("Unable to load movie preview.");}
    }

    /**
     * Converts the next JSON value to org.json types, recursing to depth 16; numbers keep their
     * source text, so 4.50 stays the string 4.50 and long ids lose no digits.
     */
    private static Object movieValue(JsonReader reader, int depth) throws Exception {
        if (depth > 16) throw new JSONException("Nesting limit");
        switch (reader.peek()) {
            case BEGIN_ARRAY:{JSONArray a=new JSONArray();reader.beginArray();while(reader.hasNext())a.put(movieValue(reader,depth+1));reader.endArray();return a;}
            case BEGIN_OBJECT:{JSONObject o=new JSONObject();reader.beginObject();while(reader.hasNext())o.put(reader.nextName(),movieValue(reader,depth+1));reader.endObject();return o;}
            case STRING: case NUMBER:return reader.nextString();case BOOLEAN:return reader.nextBoolean();case NULL:reader.nextNull();return JSONObject.NULL;
            default:throw new JSONException("Invalid movie value");
        }
    }

    /**
     * Owns one HTTP connection and a reader positioned inside the top-level array; scanned counts
     * the array elements consumed so far.
     */
    static final class MovieStream implements Closeable {
        final String category, term;final int initialOffset;boolean closed;final HttpURLConnection connection;
        JsonReader reader;int scanned;

        MovieStream(Portal portal,String category,int offset,String term)throws Exception{
            // Null category and term become empty, and the term is trimmed and lowercased once so
            // each name check is a plain contains; negative offsets clamp to 0. An empty category
            // omits category_id, requesting the whole catalogue.
            this.category=category==null?"":category;this.term=term==null?"":term.trim().toLowerCase(Locale.ROOT);this.initialOffset=Math.max(0,offset);
            Uri.Builder b=Uri.parse(portal.base+"/player_api.php").buildUpon()
                    .appendQueryParameter("username",portal.username).appendQueryParameter("password",portal.password)
                    .appendQueryParameter("action","get_vod_streams");if(!this.category.isEmpty())b.appendQueryParameter("category_id",this.category);
            // Redirects are not followed, so a 3xx response fails as HttpFailure.
            connection=(HttpURLConnection)new URL(b.build().toString()).openConnection();connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(10000);connection.setReadTimeout(30000);
            connection.setRequestProperty("Accept-Encoding","gzip");
            // Any failure closes the connection before rethrowing, because the caller never
            // receives an object it could close.
            try{int status=connection.getResponseCode();if(status!=200)throw new HttpFailure(status);InputStream input=connection.getInputStream();
                // The body is gunzipped only when the server labels it gzip, and
                // ResponseLimitStream wraps the decompressed bytes.
                InputStream body="gzip".equalsIgnoreCase(connection.getContentEncoding())?new GZIPInputStream(input):input;
                reader=new JsonReader(new InputStreamReader(new ResponseLimitStream(body,512L*1024L*1024L),StandardCharsets.UTF_8));
                // The body must start with an array; anything else fails here and the catch closes
                // the connection.
                if(reader.peek()!=JsonToken.BEGIN_ARRAY)throw new JSONException("Expected movie array");reader.beginArray();
            }catch(Exception e){close();throw e;}
        }

        /**
         * The page size clamps to 1..48, so 100 becomes 48 and 0 becomes 1; position is the array
         * index this page starts from.
         */
        MoviePage next(int pageSize)throws Exception{
            if(closed)throw new IOException("MOVIE_STREAM_CLOSED");int size=Math.max(1,Math.min(48,pageSize));int position=Math.max(scanned,initialOffset);
            // A 45 s budget for the whole page, separate from the 30 s read timeout, bounds long
            // scans through entries that do not match.
            long deadline=System.nanoTime()+45_000_000_000L;JSONArray page=new JSONArray();
            // scanned rises before the entry is inspected, so scanned-1 is the current index; any
            // failure closes the stream, logs it and rethrows, leaving the stream unusable.
            try{while(page.length()<size&&reader.hasNext()){if(Thread.currentThread().isInterrupted())throw new InterruptedIOException();if(System.nanoTime()>deadline)throw new SocketTimeoutException();scanned++;
                    // Skip entries before the requested offset and anything that is not an object.
                    if(scanned-1<initialOffset||reader.peek()!=JsonToken.BEGIN_OBJECT){reader.skipValue();continue;}
                    JSONObject movie=new JSONObject();reader.beginObject();while(reader.hasNext()){String name=reader.nextName();if(MOVIE_FIELDS.contains(name))movie.put(name,movieValue(reader,0));else reader.skipValue();}
                    // Entries rejected by the term still count in scanned, so next resumes after
                    // them.
                    reader.endObject();if(!term.isEmpty()&&!movie.optString("name").toLowerCase(Locale.ROOT).contains(term))continue;page.put(movie);}
                // A page that fills exactly at the array's end still reports more; for 48 matches
                // ending the array, the next read from next returns an empty page with more false.
                return new MoviePage(page,category,term,position,scanned,page.length()==size||reader.hasNext());
            }catch(Exception e){close();LoadDiagnostics.log("movie_stream",e);throw e;}
        }

        /**
         * closed is set first so later next calls fail at once; errors while closing the reader
         * are ignored.
         */
        @Override public void close(){closed=true;connection.disconnect();try{if(reader!=null)reader.close();}catch(Exception ignored){}}
    }
}
