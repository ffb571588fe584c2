/*
 * Hosts the app's screens in one activity and owns what they share: worker pools for background
 * calls, a byte-bounded artwork cache, main-thread handlers for timers, a back stack of runnables
 * and a single ExoPlayer. A generation counter is raised in onDestroy, and objects that captured
 * an earlier value, such as MovieBanner, compare it before acting so their late callbacks do
 * nothing. onStop pauses playback, dismisses prompts and clears timers, and onStart reposts the
 * fallback monitor and banner tick. MovieBanner builds a rotating banner into body, cycles through
 * up to 30 slides and fetches extra info per item through account, keeping up to 50 results.
 */
package zenretec.net;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.LruCache;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.window.OnBackInvokedDispatcher;
import androidx.media3.exoplayer.ExoPlayer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ViewActivity extends Activity {
  private Portal account;
  private MovieBanner activeBanner;
  private Dialog activePrompt;
  private boolean appForeground;
  private View bannerNext;
  private Runnable bannerTick;
  private boolean bannerVisible;
  private LinearLayout body;
  private LoginScreen currentLogin;
  private boolean demo;
  private boolean exitOnBackRelease;
  private Dialog exitPrompt;
  private Runnable fallbackMonitor;
  /**
   * Raised only in onDestroy; volatile so a worker thread reading it sees the latest value when it
   * checks for a stale page.
   */
  private volatile int generation;
  private LiveTvScreen liveTv;
  private boolean parentUnlocked;
  private PlaybackWatchdog playbackWatchdog;
  private ExoPlayer player;
  private PlayerScreen playerScreen;
  private boolean playing;
  /**
   * Set in onStop only when the player had playWhenReady set, and cleared by release.
   */
  private ExoPlayer resumeAfterBackground;
  private JSONObject watchMovie;
  private String watchScope;
  private boolean watchStarted;
  private final ExecutorService workers = Executors.newFixedThreadPool(3);
  private final ExecutorService movieWorkers = Executors.newFixedThreadPool(2);
  /**
   * Typed as ThreadPoolExecutor so pool-specific methods are reachable; the cast relies on
   * newFixedThreadPool returning that class.
   */
  private final ThreadPoolExecutor homeWorkers = (ThreadPoolExecutor) Executors.newFixedThreadPool(3);
  private final ExecutorService pictures = Executors.newFixedThreadPool(3);
  // Artwork cache bounded by bitmap byte size (12 MiB).
  private final LruCache<String, Bitmap> artwork = new LruCache<String, Bitmap>(12582912) {
    // Sizes in bytes, so one 1280x720 ARGB_8888 bitmap counts as 1280*720*4 = 3,686,400 and only
    // three such bitmaps fit before the least recently used is evicted.
    @Override protected int sizeOf(String key, Bitmap bitmap) { return bitmap.getByteCount(); }
  };
  /**
   * Back stack of screens: navigateBack pops and runs the newest entry, and an empty stack makes
   * back do nothing.
   */
  private final Deque<Runnable> previous = new ArrayDeque<>();
  /**
   * Each timer group has its own main-looper handler, so removeCallbacksAndMessages(null) on one
   * never cancels another group's callbacks, and all callbacks run on the UI thread.
   */
  private final Handler accountClock = new Handler(Looper.getMainLooper());
  private final ExecutorService epgWorker = Executors.newSingleThreadExecutor();
  private final Handler fallbackClock = new Handler(Looper.getMainLooper());
  private final Handler bannerClock = new Handler(Looper.getMainLooper());
  private final Handler clock = new Handler(Looper.getMainLooper());
  /**
   * The banner's DPAD_DOWN handler reads these rows to focus the first view of the first non-empty
   * row.
   */
  private final List<List<View>> posterRows = new ArrayList<>();
  private final Handler watchClock = new Handler(Looper.getMainLooper());
  private final BackBurst exitBacks = new BackBurst();

  interface Result<T> { void show(T value); }

  /**
   * Tears down all playback and screen timers; progress is saved before the watch fields are
   * cleared, and the player is released last, after its monitors are removed.
   */
  private void release() {
    resumeAfterBackground = null;
    activeBanner = null;
    saveMovieProgress();
    watchClock.removeCallbacksAndMessages(null);
    watchMovie = null;
    watchScope = null;
    watchStarted = false;
    LiveTvScreen screen = liveTv;
    if (screen != null) {
      // The field is cleared before close() so liveTv never refers to a screen that has been
      // closed.
      liveTv = null;
      screen.close();
    }
    fallbackClock.removeCallbacksAndMessages(null);
    fallbackMonitor = null;
    playbackWatchdog = null;
    playerScreen = null;
    bannerClock.removeCallbacksAndMessages(null);
    bannerTick = null;
    bannerVisible = false;
    clock.removeCallbacksAndMessages(null);
    ExoPlayer current = player;
    if (current != null) {
      current.release();
      player = null;
    }
    playing = false;
  }

  /**
   * A full-screen live TV view consumes the back press by leaving full screen; only otherwise is a
   * back-stack entry popped.
   */
  private void navigateBack() {
    LiveTvScreen screen = liveTv;
    if (screen != null && screen.isFullScreen()) {
      liveTv.exitFullScreen();
      return;
    }
    if (!previous.isEmpty()) previous.pop().run();
  }

  @Override public void onBackPressed() { navigateBack(); }

  @Override protected void onStart() {
    super.onStart();
    appForeground = true;
    // Calls suspend with the current clock and player position, then restarts the fallback monitor
    // after 1 s; both need a player as well as a watchdog.
    PlaybackWatchdog watchdog = playbackWatchdog;
    if (watchdog != null && player != null) {
      watchdog.suspend(SystemClock.elapsedRealtime(), player.getCurrentPosition());
      Runnable monitor = fallbackMonitor;
      if (monitor != null) fallbackClock.postDelayed(monitor, 1000L);
    }
    bannerVisible = true;
    if (bannerTick != null) {
      // Pending ticks are cleared first so only one rotation loop is scheduled.
      bannerClock.removeCallbacksAndMessages(null);
      bannerClock.postDelayed(bannerTick, 6000L);
    }
  }

  @Override protected void onStop() {
    Dialog prompt = exitPrompt;
    if (prompt != null) prompt.dismiss();
    // Resets the back-burst counter and release flag so a half-finished exit sequence does not
    // carry over to the next visit.
    exitBacks.reset();
    exitOnBackRelease = false;
    saveMovieProgress();
    Dialog active = activePrompt;
    if (active != null) {
      active.dismiss();
      activePrompt = null;
    }
    LoginScreen login = currentLogin;
    if (login != null) saveLoginDraft(login, null);
    // Cleared on every stop, whatever screen is showing.
    parentUnlocked = false;
    super.onStop();
    appForeground = false;
    // Timers stop while in the background; onStart reposts the monitor and tick.
    fallbackClock.removeCallbacksAndMessages(null);
    PlaybackWatchdog watchdog = playbackWatchdog;
    if (watchdog != null && player != null) {
      watchdog.suspend(SystemClock.elapsedRealtime(), player.getCurrentPosition());
    }
    bannerVisible = false;
    bannerClock.removeCallbacksAndMessages(null);
    if (playing && player != null) {
      // Remember the player only if it was actually playing when the app went to the background.
      resumeAfterBackground = player.getPlayWhenReady() ? player : null;
      player.pause();
    }
  }

  @Override protected void onDestroy() {
    // Raised before release so callbacks already queued see a mismatched page and return;
    // shutdownNow then interrupts running tasks and evictAll drops cached bitmaps.
    generation++;
    release();
    accountClock.removeCallbacksAndMessages(null);
    workers.shutdownNow();
    movieWorkers.shutdownNow();
    homeWorkers.shutdownNow();
    pictures.shutdownNow();
    epgWorker.shutdownNow();
    artwork.evictAll();
    super.onDestroy();
  }

  /**
   * Routes system back gestures to navigateBack through OnBackInvokedDispatcher at default
   * priority; the dispatcher call lives only inside register.
   */
  private static final class ModernBack {
    static void register(ViewActivity activity) {
      activity.getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
        OnBackInvokedDispatcher.PRIORITY_DEFAULT, activity::navigateBack);
    }
  }

  /**
   * Draws one of two stroked icons on a 24x24 design grid scaled to its bounds; at 48x48 the scale
   * is 2, so the 1.8 stroke also draws 3.6 px wide.
   */
  private static final class SupportIcon extends Drawable {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final boolean whatsapp;

    SupportIcon(boolean whatsapp) {
      this.whatsapp = whatsapp;
      paint.setColor(whatsapp ? -13179525 : -11674369);
      paint.setStyle(Paint.Style.STROKE);
      paint.setStrokeWidth(1.8f);
      paint.setStrokeCap(Paint.Cap.ROUND);
      paint.setStrokeJoin(Paint.Join.ROUND);
    }

    @Override public void draw(Canvas canvas) {
      Rect bounds = getBounds();
      // Saving and restoring to this count keeps the translate and scale from leaking into the
      // caller's canvas.
      int save = canvas.save();
      canvas.translate(bounds.left, bounds.top);
      canvas.scale(bounds.width() / 24f, bounds.height() / 24f);
      // The whatsapp variant strokes a speech bubble with a tail at the lower left plus a handset
      // path; the other draws a circle, a meridian oval and three horizontal lines.
      if (whatsapp) {
        Path bubble = new Path();
        bubble.moveTo(4f, 17f);
        bubble.cubicTo(-1f, 9f, 4f, 2f, 12f, 2f);
        bubble.cubicTo(25f, 2f, 25f, 21f, 12f, 22f);
        bubble.lineTo(7f, 21f);
        bubble.lineTo(2f, 23f);
        bubble.close();
        canvas.drawPath(bubble, paint);
        Path phone = new Path();
        phone.moveTo(8f, 7f);
        phone.lineTo(6f, 9f);
        phone.cubicTo(7f, 14f, 11f, 17f, 16f, 18f);
        phone.lineTo(18f, 15f);
        phone.lineTo(14f, 13f);
        phone.lineTo(13f, 15f);
        phone.cubicTo(10f, 14f, 9f, 12f, 9f, 11f);
        phone.lineTo(11f, 10f);
        phone.close();
        canvas.drawPath(phone, paint);
      } else {
        canvas.drawCircle(12f, 12f, 10f, paint);
        canvas.drawOval(7f, 2f, 17f, 22f, paint);
        canvas.drawLine(2f, 12f, 22f, 12f, paint);
        canvas.drawLine(4f, 6f, 20f, 6f, paint);
        canvas.drawLine(4f, 18f, 20f, 18f, paint);
      }
      canvas.restoreToCount(save);
    }

    @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); }
    @Override public void setColorFilter(ColorFilter filter) { paint.setColorFilter(filter); }
    /**
     * Anti-aliased strokes leave partly covered pixels, so the drawable reports itself as
     * translucent.
     */
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
  }

  private final class MovieSlide {
    final String type;
    final JSONObject item;
    MovieSlide(String type, JSONObject item) { this.type = type; this.item = item; }
  }

  private final class MovieBanner {
    /**
     * Captures the generation at construction; every callback compares it before touching views.
     */
    final int page = generation;
    final Runnable back;
    final FrameLayout frame;
    final ImageView image;
    final TextView[] texts;
    final List<MovieSlide> slides = new ArrayList<>();
    /**
     * Insertion order lets the oldest fetched entry be evicted first once 50 are held.
     */
    final Map<String, JSONObject> infoCache = new LinkedHashMap<>();
    /**
     * Keys with a request in flight, so the same item is not fetched twice at once.
     */
    final Set<String> loading = new HashSet<>();
    /**
     * Set by focus; the tick skips rotation for 9 s after it.
     */
    long lastInteraction;
    int next = 0;
    JSONObject selected;
    String selectedType = "", selectedKey = "", category = "";
    Runnable enrichment;
    MovieBanner(Runnable back) {
      this.back = back;
      frame = new FrameLayout(ViewActivity.this);
      fitBanner(frame);
      frame.setBackground(shape(-14929812));
      // Added to body at full width and 220 dp high, so body must exist before a banner is built.
      body.addView(frame, new LinearLayout.LayoutParams(-1, dp(220)));
      image = new ImageView(ViewActivity.this);
      image.setScaleType(ImageView.ScaleType.FIT_XY);
      image.setImageDrawable(new BrandPlaceholder(ViewActivity.this));
      frame.addView(image, new FrameLayout.LayoutParams(-1, -1));
      View shade = new View(ViewActivity.this);
      shade.setBackground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{-317447319, -1508629655, 521413481}));
      frame.addView(shade, -1, -1);
      LinearLayout copy = new LinearLayout(ViewActivity.this);
      copy.setOrientation(LinearLayout.VERTICAL);
      copy.setGravity(Gravity.BOTTOM);
      pad(copy, 24, 16);
      frame.addView(copy, -1, -1);
      TextView brand = bannerLine(24, 0xFFFFFFFF, 2);
      brand.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
      brand.setText("MY ZENRETEC");
      texts = new TextView[]{brand, bannerLine(13, -3616001, 1), bannerLine(12, 0xFFFFFFFF, 1), bannerLine(12, 0xFFFFFFFF, 2)};
      for (TextView text : texts) copy.addView(text);
      frame.setFocusable(true);
      frame.setClickable(true);
      frame.setContentDescription("Movie and series banner");
      frame.setOnFocusChangeListener((view, focused) -> { GradientDrawable ring = shape(357726975); ring.setStroke(dp(3), -7542273); frame.setForeground(focused ? ring : null); });
      frame.setOnKeyListener((view, code, event) -> {
        // Only key-down events are handled; DPAD_UP is swallowed so focus cannot leave upward, and
        // DPAD_DOWN falls through to false when neither bannerNext nor any poster row has a view.
        if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
        if (code == KeyEvent.KEYCODE_DPAD_UP) return true;
        if (code == KeyEvent.KEYCODE_DPAD_LEFT) { focusSidebar(); return true; }
        if (code == KeyEvent.KEYCODE_DPAD_DOWN) {
          if (bannerNext != null) { bannerNext.requestFocus(); return true; }
          for (List<View> row : posterRows) if (!row.isEmpty()) { row.get(0).requestFocus(); return true; }
        }
        return false;
      });
      frame.setOnClickListener(view -> {
        // Copies the current selection into locals so the pushed screen opens the item shown at
        // click time even if the banner rotates later.
        if (selected != null) {
          String type = selectedType;
          JSONObject item = selected;
          push(back, () -> detail(type, item));
        }
      });
      bannerVisible = true;
      // Rotates to the next slide every 6 s unless the banner is focused or was used in the last 9 s.
      bannerTick = new Runnable() {
        @Override public void run() {
          // Returning here without reposting ends the loop when the page is stale, the banner was
          // replaced or it is hidden; onStart reposts it.
          if (page != generation || activeBanner != MovieBanner.this || !bannerVisible) return;
          if (!slides.isEmpty() && !frame.hasFocus() && SystemClock.elapsedRealtime() - lastInteraction >= 9000L) {
            // Cycles with modulo: with 3 slides and next at 4, slide index 1 is shown and next
            // becomes 5.
            MovieSlide slide = slides.get(next++ % slides.size());
            display(slide.type, slide.item, title(slide.type));
          }
          bannerClock.postDelayed(this, 6000L);
        }
      };
      bannerClock.postDelayed(bannerTick, 6000L);
    }

    void add(String type, List<JSONObject> items) {
      for (JSONObject item : items) {
        boolean duplicate = false;
        // Duplicates are found by identity against every held slide, including ones appended
        // earlier in this call; once 30 slides are held, further items are dropped.
        for (MovieSlide slide : slides) if (identity(type, item).equals(identity(slide.type, slide.item))) duplicate = true;
        if (!duplicate && slides.size() < 30) slides.add(new MovieSlide(type, item));
      }
      // The first slide is shown immediately if nothing is selected, and next is set to 1 so
      // rotation continues with the second.
      if (selected == null && !slides.isEmpty()) { MovieSlide slide = slides.get(0); next = 1; display(slide.type, slide.item, title(slide.type)); }
    }

    void focus(String type, JSONObject item, String categoryName) {
      if (!type.equals("movie") && !type.equals("series")) return;
      lastInteraction = SystemClock.elapsedRealtime();
      display(type, item, categoryName);
      // Continue the rotation with the slide after the focused one.
      for (int i = 0; i < slides.size(); i++) if (identity(type, item).equals(identity(slides.get(i).type, slides.get(i).item))) { next = i + 1; break; }
    }

    /**
     * A stale page returns at once; cached info is applied before render, and the fade runs only
     * when the identity key changes, so re-showing the same item does not flicker.
     */
    void display(String type, JSONObject item, String categoryName) {
      if (page != generation) return;
      String key = identity(type, item);
      boolean changed = !key.equals(selectedKey);
      selectedKey = key; selectedType = type; selected = item; category = categoryName;
      JSONObject info = infoCache.get(key);
      if (info != null) applyInfo(item, info);
      render();
      if (changed) { image.animate().cancel(); image.setAlpha(0.6f); image.animate().alpha(1f).setDuration(350).start(); }
      // Cancelling the pending fetch and delaying the new one by 350 ms means rapid focus moves
      // fetch only for the item held longest.
      if (enrichment != null) bannerClock.removeCallbacks(enrichment);
      if (demo || info != null || loading.contains(key)) return;
      String id = item.optString(type.equals("movie") ? "stream_id" : "series_id");
      if (id.isEmpty()) return;
      // A fetch started for one account is dropped if account has changed by the time it runs.
      Portal expected = account;
      enrichment = () -> {
        if (page != generation || !key.equals(selectedKey) || expected != account) return;
        loading.add(key);
        run(() -> (JSONObject) expected.request(type.equals("movie") ? "get_vod_info" : "get_series_info",
          type.equals("movie") ? "vod_id" : "series_id", id), result -> {
          loading.remove(key);
          JSONObject detail = result.optJSONObject("info");
          if (detail == null) return;
          // Removes the earliest inserted key before adding, keeping at most 50 entries.
          if (infoCache.size() >= 50) infoCache.remove(infoCache.keySet().iterator().next());
          infoCache.put(key, detail);
          if (key.equals(selectedKey) && selected != null) { applyInfo(selected, detail); render(); }
        }, () -> loading.remove(key));
      };
      bannerClock.postDelayed(enrichment, 350);
    }

    /**
     * Stores the detail and chosen image on the item itself, so later displays and render read
     * them without the cache; the first backdrop is preferred, otherwise bannerValue is tried over
     * cover_big, movie_image and cover.
     */
    void applyInfo(JSONObject item, JSONObject detail) {
      try {
        item.put("_bannerInfo", detail);
        JSONArray backdrops = detail.optJSONArray("backdrop_path");
        String backdrop = backdrops == null ? "" : backdrops.optString(0);
        if (backdrop.isEmpty()) backdrop = bannerValue(detail, "cover_big", "movie_image", "cover");
        if (!backdrop.isEmpty()) item.put("_bannerImage", backdrop);
      } catch (JSONException ignored) {}
    }

    void render() {
      // Requires selected to be non-null; the image falls back from _bannerImage to cover to
      // stream_icon.
      fillMovieBanner(texts, selected, category);
      loadPoster(image, selected.optString("_bannerImage", selected.optString("cover", selected.optString("stream_icon"))));
      frame.setContentDescription(selected.optString("name"));
    }
  }
}
