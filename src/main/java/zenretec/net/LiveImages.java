/*
 * Loads channel logos and posters into list rows; demo:// addresses get their DemoArtwork at once.
 * For an http(s) address, load fetches the image on a small worker pool through Portal.fetch,
 * decodes it down to maxSide pixels on its longer side, keeps it in a memory cache measured in
 * bytes, and sets it on the view only while that view still wants the same address, so a recycled
 * row never shows an older row's image. clearCache empties the caches of every open loader; close
 * stops the loader's work.
 */
package zenretec.net;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class LiveImages {
    private static final Set<LiveImages> OPEN = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));
    private final LruCache<String, Bitmap> cache;
    private final int maxSide;
    private final ExecutorService workers = Executors.newFixedThreadPool(2);
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * The address each view asked for last; read and written on the main thread only.
     */
    private final Map<ImageView, String> wanted = new WeakHashMap<>();
    private volatile boolean closed;

    LiveImages() { this(4 * 1024 * 1024, 256); }

    LiveImages(int cacheBytes, int maxSide) {
        this.maxSide = maxSide;
        cache = new LruCache<String, Bitmap>(cacheBytes) {
            @Override protected int sizeOf(String key, Bitmap value) { return value.getByteCount(); }
        };
        OPEN.add(this);
    }

    static void clearCache() {
        synchronized (OPEN) { for (LiveImages images : OPEN) images.cache.evictAll(); }
    }

    void load(ImageView view, String url) {
        // Demo artwork is drawn in place, as the poster loader does.
        view.setImageDrawable(url != null && url.startsWith("demo://") ? new DemoArtwork(url) : null);
        if (closed || url == null || !url.startsWith("https://") && !url.startsWith("http://")) {
            wanted.remove(view);
            return;
        }
        wanted.put(view, url);
        Bitmap cached = cache.get(url);
        if (cached != null) { view.setImageBitmap(cached); return; }
        workers.execute(() -> {
            Bitmap bitmap;
            try { bitmap = decode(Portal.fetch(url, 4 * 1024 * 1024)); } catch (Exception ignored) { return; }
            if (bitmap == null || closed) return;
            cache.put(url, bitmap);
            ui.post(() -> { if (!closed && url.equals(wanted.get(view))) view.setImageBitmap(bitmap); });
        });
    }

    /**
     * Halves the decoded size until the longer side fits, so a 1024 x 768 logo with maxSide 256
     * decodes at 256 x 192.
     */
    private Bitmap decode(byte[] data) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        options.inSampleSize = 1;
        while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > maxSide) options.inSampleSize *= 2;
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }

    void close() {
        closed = true;
        workers.shutdownNow();
        ui.removeCallbacksAndMessages(null);
        wanted.clear();
        OPEN.remove(this);
    }
}
