/*
 * Shows the detail screens for live, movie and series catalog items and leads from a chosen item
 * to playback, building every view in code. A detail request is routed through guardContent, then
 * fetched with account.request, and the result is handed to libraryDetails, or to renderDetails
 * for other kinds. Series lead on to season and episode lists and then to sourceOrStream. The
 * playback fields record the chosen item and episode list so stepEpisode can move to a
 * neighbouring episode. Poster loading is lazy and cached, and the generation and artworkEpoch
 * counters let late downloads for an old screen drop out.
 */
package zenretec.net;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.util.LruCache;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ViewActivity extends Activity {
    /**
     * Source of the catalog info requests made in detailUnlocked.
     */
    private Portal account;
    /**
     * Container that the label and button calls fill; methods point it at a nested layout for a
     * while and then restore it.
     */
    private LinearLayout body;
    private TextView message;
    private boolean demo;
    /**
     * Three worker threads shared by all poster downloads, so at most three decode at once.
     */
    private final ExecutorService pictures = Executors.newFixedThreadPool(3);
    /**
     * Cache limit is counted in bitmap bytes through sizeOf, so 12 * 1024 * 1024 = 12582912 bytes
     * of decoded pixels, not a number of entries.
     */
    private final LruCache<String, Bitmap> artwork = new LruCache<String, Bitmap>(12 * 1024 * 1024) {
        @Override protected int sizeOf(String key, Bitmap value) { return value.getByteCount(); }
    };
    /**
     * Incremented when libraryDetailsUnlocked builds a new screen; poster listeners and downloads
     * captured under an older value then stop.
     */
    private volatile int generation;
    /**
     * Captured by each poster download; when it no longer matches, the result is neither cached
     * nor shown.
     */
    private volatile int artworkEpoch;
    /**
     * Episode list and position that stepEpisode moves through; null with index -1 means no
     * episode is in play.
     */
    private JSONArray playbackEpisodes;
    private int playbackEpisodeIndex = -1;
    private String playbackSeriesId = "";
    private String playbackKind = "";
    private JSONObject playbackItem;


    // Remote posters are only fetched once the view is actually visible on screen.
    private void loadPoster(ImageView view, String url) {
        // The tag marks which URL this view currently wants; listeners and finished downloads
        // compare against it, so a later call on the same view wins.
        view.setTag(url);
        if (url != null && url.startsWith("demo://")) { view.setImageDrawable(new DemoArtwork(url)); return; }
        view.setImageDrawable(new BrandPlaceholder(this));
        // Anything that is not an http(s) URL keeps the placeholder.
        if (url == null || !url.startsWith("https://") && !url.startsWith("http://")) return;
        view.setTag(url);
        // Captures the screen generation; if the screen is rebuilt before the view becomes
        // visible, the listener just removes itself.
        final int page = generation;
        final ViewTreeObserver.OnPreDrawListener listener = new ViewTreeObserver.OnPreDrawListener() {
            @Override public boolean onPreDraw() {
                // Stale listener for an old screen or an older URL on this view: detach and let
                // drawing continue.
                if (page != generation || !url.equals(view.getTag())) {
                    view.getViewTreeObserver().removeOnPreDrawListener(this);
                    return true;
                }
                Rect bounds = new Rect();
                // Stays registered until the view has a non-empty visible area, so off-screen
                // posters cost no download.
                if (!view.getGlobalVisibleRect(bounds) || bounds.isEmpty()) return true;
                view.getViewTreeObserver().removeOnPreDrawListener(this);
                // Width clamped to 320..1280, e.g. a 200 px view uses 320 and a 2000 px view uses
                // 1280.
                final int target_width = Math.max(320, Math.min(1280, view.getWidth()));
                // Cache key includes the width, so the same URL shown at two sizes is cached
                // twice.
                final String key = url + "@" + target_width;
                final int epoch = artworkEpoch;
                Bitmap cached = artwork.get(key);
                if (cached != null) { view.setImageBitmap(cached); return true; }
                pictures.execute(() -> {
                    try {
                        byte[] data = Portal.fetch(url, 6 * 1024 * 1024);
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inJustDecodeBounds = true;
                        // First pass only reads the image size, without allocating pixels.
                        BitmapFactory.decodeByteArray(data, 0, data.length, options);
                        options.inSampleSize = 1;
                        // Doubles the sample size until both sides fit within twice the target,
                        // e.g. a 3000x2000 image with target 640 (limit 1280) goes 1 → 2 (1500
                        // still too wide) → 4 (750x500).
                        while (options.outWidth / options.inSampleSize > target_width * 2 ||
                                options.outHeight / options.inSampleSize > target_width * 2) options.inSampleSize *= 2;
                        options.inJustDecodeBounds = false;
                        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
                        if (bitmap == null) return;
                        // Caching happens on the worker thread; a changed epoch means this bitmap
                        // belongs to an outdated cache state.
                        if (epoch == artworkEpoch) artwork.put(key, bitmap);
                        // Re-checks epoch, generation and tag on the UI thread because the view
                        // may have been reused while the download ran.
                        runOnUiThread(() -> { if (epoch == artworkEpoch && page == generation && url.equals(view.getTag())) view.setImageBitmap(bitmap); });
                    } catch (Exception ignored) {}
                });
                return true;
            }
        };
        view.getViewTreeObserver().addOnPreDrawListener(listener);
        // Forces a draw pass so onPreDraw runs at least once even if nothing else changes.
        view.invalidate();
    }

    /**
     * Banner image for the current body; non-http(s) values add nothing.
     */
    private void art(String image) {
        if (!image.startsWith("https://") && !image.startsWith("http://")) return;
        final ImageView art = new ImageView(this);
        art.setScaleType(ImageView.ScaleType.FIT_XY);
        // Added before the download starts so the layout keeps a 135 dp slot; the last callback
        // hides the view instead.
        body.addView(art, -1, dp(135));
        run(
                () -> {
                    byte[] data = Portal.fetch(image, 4 * 1024 * 1024);
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeByteArray(data, 0, data.length, options);
                    int sample = 1;
                    while (options.outWidth / sample > 1200 || options.outHeight / sample > 800) sample *= 2;
                    options.inSampleSize = sample;
                    options.inJustDecodeBounds = false;
                    return BitmapFactory.decodeByteArray(data, 0, data.length, options);
                },
                art::setImageBitmap,
                () -> art.setVisibility(View.GONE));
    }

    private void detail(String kind, JSONObject item) {
        // Every detail view passes through guardContent; the real work runs only through the
        // callback.
        guardContent(kind, item, () -> detailUnlocked(kind, item));
    }

    private void detailUnlocked(String kind, JSONObject item) {
        String name = item.optString("name", title(kind) + " demo");
        screen(name);
        // Live items skip the info request and go straight to sourceOrStream with a "ts"
        // extension.
        if (kind.equals("live")) {
            String id = item.optString("stream_id");
            String source = item.optString("direct_source");
            sourceOrStream(source, kind, id, "ts", name);
            return;
        }
        boolean series = kind.equals("series");
        // Series are looked up by series_id, movies by stream_id sent as vod_id.
        String id = item.optString(series ? "series_id" : "stream_id");
        message.setText("Loading details…");
        run(() -> (JSONObject) account.request(series ? "get_series_info" : "get_vod_info", series ? "series_id" : "vod_id", id),
                response -> renderDetails(kind, item, response.optJSONObject("info"), response), this::unavailable);
    }

    private void renderDetails(String kind, JSONObject item, JSONObject rawInfo, JSONObject root) {
        // Movie and series responses are drawn by libraryDetails, which runs its own guardContent
        // check.
        if (kind.equals("movie") || kind.equals("series")) { libraryDetails(kind,item,rawInfo,root); return; }
        if (kind.equals("series")) { playbackItem = item; playbackKind = "series"; }
        // Missing info becomes an empty object so every optString below falls back to its default.
        JSONObject info = rawInfo == null ? new JSONObject() : rawInfo;
        String name = item.optString("name", title(kind) + " demo");
        message.setText("");
        FrameLayout hero = new FrameLayout(this);
        fitBanner(hero);
        hero.setBackground(shape(0xFF142369));
        body.addView(hero, -1, dp(240));
        ImageView backdrop = new ImageView(this);
        backdrop.setAlpha(0.24f);
        backdrop.setScaleType(ImageView.ScaleType.FIT_XY);
        backdrop.setBackgroundColor(0xFF030816);
        hero.addView(backdrop, -1, -1);
        JSONArray backdrops = info.optJSONArray("backdrop_path");
        if (backdrops != null) loadPoster(backdrop, backdrops.optString(0));
        LinearLayout row = new LinearLayout(this);
        pad(row, 20, 20);
        hero.addView(row, -1, -1);
        LinearLayout text = new LinearLayout(this);
        text.setOrientation(LinearLayout.VERTICAL);
        row.addView(text, new LinearLayout.LayoutParams(0, -1, 1));
        // Points body at the hero text column so the labels and buttons below land there; restored
        // before the poster is added.
        LinearLayout oldBody = body;
        body = text;
        label(kind.equals("series") ? "SERIES" : "MOVIE", 12);
        TextView title = label(name, 28);
        title.setTypeface(null, android.graphics.Typeface.BOLD);
        String released = info.optString("releasedate", info.optString("releaseDate", info.optString("release_date")));
        // Keeps only the year, e.g. "2019-05-01" becomes "2019".
        if (released.length() > 4) released = released.substring(0, 4);
        goldRating(label(released + "  " + info.optString("genre") + "  ★ " + info.optString("rating",
                item.optString("rating", "—")), 15));
        String duration = info.optString("duration");
        if (!duration.isEmpty()) label(duration, 15);
        // Starts with an empty action; the branches below attach the real click handler.
        Button primary = button(kind.equals("series") ? "Choose Episode" : "Watch Now", () -> {});
        button("Add / remove from My List", () -> bookmark(kind, item));
        body = oldBody;
        ImageView poster = new ImageView(this);
        poster.setScaleType(ImageView.ScaleType.FIT_XY);
        LinearLayout.LayoutParams posterParams = new LinearLayout.LayoutParams(dp(126), -1);
        posterParams.leftMargin = dp(16);
        row.addView(poster, posterParams);
        loadPoster(poster, info.optString("movie_image", info.optString("cover",
                item.optString("cover", item.optString("stream_icon")))));
        label("Synopsis", 22).setTypeface(null, android.graphics.Typeface.BOLD);
        label(info.optString("plot", info.optString("description", demo ? "Demo clip with video and audio." : "Details are unavailable.")), 17);
        String cast = info.optString("cast");
        String director = info.optString("director");
        if (!cast.isEmpty()) label("Cast · " + cast, 15);
        if (!director.isEmpty()) label("Director · " + director, 15);
        if (demo) {
            primary.setOnClickListener(v -> push(() -> detail(kind, item),
                    () -> play("android.resource://" + getPackageName() + "/raw/demo", name)));
        } else if (!kind.equals("series")) {
            JSONObject movieData = root.optJSONObject("movie_data");
            // Prefers the container extension and source from movie_data, then the item, with
            // "mp4" as the last fallback.
            String extension = movieData == null ? item.optString("container_extension", "mp4")
                    : movieData.optString("container_extension", "mp4");
            String source = movieData == null ? item.optString("direct_source")
                    : movieData.optString("direct_source", item.optString("direct_source"));
            primary.setOnClickListener(v -> push(() -> detail(kind, item),
                    () -> sourceOrStream(source, kind, item.optString("stream_id"), extension, name)));
        } else {
            JSONObject episodes = root.optJSONObject("episodes");
            if (episodes == null) {
                primary.setEnabled(false);
                label("No episodes available.", 16);
            } else {
                List<String> seasons = new ArrayList<>();
                java.util.Iterator<String> keys = episodes.keys();
                while (keys.hasNext()) seasons.add(keys.next());
                // Numeric order, so "10" follows "2"; non-numeric keys sort last because number
                // returns Integer.MAX_VALUE.
                Collections.sort(seasons, (left, right) -> Integer.compare(number(left), number(right)));
                label("Seasons and Episodes", 22);
                // One-element array because the lambda below needs an effectively final holder
                // that the loop fills in.
                Button[] firstSeason = new Button[1];
                for (String season : seasons) {
                    Button button = button("Season " + season, () -> push(() -> detail(kind, item),
                            () -> episodes(item.optString("series_id"), name, season, episodes.optJSONArray(season))));
                    if (firstSeason[0] == null) firstSeason[0] = button;
                }
                // Watch on a series focuses and opens the first season in sorted order.
                primary.setOnClickListener(v -> { if (firstSeason[0] != null) { firstSeason[0].requestFocus(); firstSeason[0].performClick(); } });
            }
        }
    }

    private void libraryDetails(String kind,JSONObject item,JSONObject info,JSONObject root){
        guardContent(kind,item,()->libraryDetailsUnlocked(kind,item,info,root));
    }
    private void libraryDetailsUnlocked(String kind,JSONObject item,JSONObject info,JSONObject root){
        JSONObject data=info==null?new JSONObject():info; String name=item.optString("name",title(kind));
        // Bumping generation drops poster listeners from the previous screen; the flags hide the
        // system bars while this screen is up.
        generation++; release(); getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_FULLSCREEN|View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        // Replaces the whole content view instead of appending to the old body.
        FrameLayout root2=new FrameLayout(this); root2.setBackgroundColor(0xFF142369); setContentView(root2);
        ImageView back=new ImageView(this); back.setScaleType(ImageView.ScaleType.FIT_XY); back.setAlpha(.32f); root2.addView(back,-1,-1);
        // Uses the first backdrop_path entry, else the cover candidates passed to bannerValue.
        JSONArray ba=data.optJSONArray("backdrop_path"); String backdrop=ba==null?"":ba.optString(0); loadPoster(back,backdrop.isEmpty()?bannerValue(data,"cover_big","movie_image"):backdrop);
        // Left-to-right tint from nearly opaque to faint, keeping the text side readable over the
        // backdrop.
        View shade=new View(this); shade.setBackground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,new int[]{0xED142369,0xA6142369,0x1F142369})); root2.addView(shade,-1,-1);
        ScrollView scroll=new ScrollView(this); scroll.setFillViewport(true); root2.addView(scroll,-1,-1);
        body=new LinearLayout(this); body.setOrientation(LinearLayout.VERTICAL); pad(body,28,20); scroll.addView(body);
        LinearLayout top=new LinearLayout(this); top.setGravity(Gravity.CENTER_VERTICAL); body.addView(top,-1,-2);
        // Swaps body so the title goes into the top row, then restores it.
        LinearLayout old=body; body=top;
        TextView title=label(name,25); title.setTypeface(null,android.graphics.Typeface.BOLD); title.setMaxLines(2); title.setLayoutParams(new LinearLayout.LayoutParams(0,-2,1));
        body=old;
        LinearLayout hero=new LinearLayout(this); LinearLayout.LayoutParams hp=new LinearLayout.LayoutParams(-1,-2); hp.topMargin=dp(18); body.addView(hero,hp);
        ImageView poster=new ImageView(this); poster.setScaleType(ImageView.ScaleType.FIT_XY); LinearLayout.LayoutParams pp=new LinearLayout.LayoutParams(dp(155),dp(232)); pp.rightMargin=dp(25); hero.addView(poster,pp);
        String img=bannerValue(data,"movie_image","cover_big","cover"); loadPoster(poster,img.isEmpty()?bannerValue(item,"stream_icon","cover"):img);
        LinearLayout meta=new LinearLayout(this); meta.setOrientation(LinearLayout.VERTICAL); hero.addView(meta,new LinearLayout.LayoutParams(0,-2,1)); body=meta;
        movieDetailLine("Director",bannerValue(data,"director")); movieDetailLine("Release date",bannerValue(data,"releasedate","releaseDate","release_date","year"));
        movieDetailLine("Runtime",BannerText.duration(bannerValue(data,"duration_secs"),bannerValue(data,"duration","episode_run_time")));
        movieDetailLine("Genre",bannerValue(data,"genre")); movieDetailLine("Cast",bannerValue(data,"cast","actors"));
        // A rating of "0" or "0.0" is treated as unrated and adds no star line.
        String rating=bannerValue(data,"rating"); if(rating.isEmpty())rating=bannerValue(item,"rating"); if(!rating.equals("0")&&!rating.equals("0.0"))movieDetailLine("★",rating);
        LinearLayout actions=new LinearLayout(this); meta.addView(actions,-1,-2); body=actions;
        Button play=button("▶ Play",()->{}); play.setLayoutParams(new LinearLayout.LayoutParams(dp(145),dp(48)));
        Button save=button("♡ My List",()->bookmark(kind,item)); LinearLayout.LayoutParams sp=new LinearLayout.LayoutParams(dp(160),dp(48)); sp.leftMargin=dp(12); save.setLayoutParams(sp);
        // Plot from info, else from the item; Html.fromHtml turns any markup into plain text.
        body=meta; String plot=bannerValue(data,"plot","description","overview"); if(plot.isEmpty())plot=bannerValue(item,"plot","description","overview"); if(!plot.isEmpty()){TextView plotView=label(android.text.Html.fromHtml(plot).toString().trim(),15); pad(plotView,0,12);}
        body=old;
        // Clearing the episode list and index makes stepEpisode do nothing until an episode is
        // picked; series open the season list, and movies use movie_data or, without it, the item
        // itself.
        play.setOnClickListener(v->{playbackItem=item;playbackKind=kind;playbackEpisodes=null;playbackEpisodeIndex=-1;if(kind.equals("series"))push(()->detail(kind,item),()->seriesSeasons(item,root));
            else push(()->detail(kind,item),()->{JSONObject md=root==null?null:root.optJSONObject("movie_data");if(md==null)md=item;sourceOrStream(md.optString("direct_source",item.optString("direct_source")),"movie",
                    item.optString("stream_id"),md.optString("container_extension",item.optString("container_extension","mp4")),name);});});
        // Gives the play button the first focus on the new screen.
        play.requestFocus();
    }

    private void seriesSeasons(JSONObject item,JSONObject root){
        guardContent("series",item,()->seriesSeasonsUnlocked(item,root));
    }
    private void seriesSeasonsUnlocked(JSONObject item,JSONObject root){
        // Records the series as the playback item so the episodes guard can reuse it.
        String name=item.optString("name","Series"); screen(name+" · Seasons"); playbackItem=item; playbackKind="series";
        JSONObject episodes=root==null?null:root.optJSONObject("episodes");
        if(episodes==null||episodes.length()==0){message.setText("No episodes available.");return;}
        List<String> seasons=new ArrayList<>(); java.util.Iterator<String> keys=episodes.keys(); while(keys.hasNext())seasons.add(keys.next());
        // Each season button pushes a back action that reopens this season list before showing its
        // episodes.
        Collections.sort(seasons,(a,b)->Integer.compare(number(a),number(b))); List<Button> buttons=new ArrayList<>(); message.setText("Choose a season"); for(String season:seasons)buttons.add(button("Season "+season,()->push(()->seriesSeasons(item,root),()->episodes(item.optString("series_id"),name,season,episodes.optJSONArray(season)))));
        focusSeriesChoices(buttons);
    }
    /**
     * Empty values after BannerText.clean add no line; the "★" line also gets the gold rating
     * style.
     */
    private void movieDetailLine(String label,String value){value=BannerText.clean(value);if(value.isEmpty())return;TextView text=label(UiText.t(this,label)+": "+android.text.Html.fromHtml(value).toString().trim(),15);if(label.equals("★"))goldRating(text);pad(text,0,3);}

    private void stepEpisode(int delta){
        JSONArray episodes=playbackEpisodes; if(episodes==null)return;
        // Out-of-range moves, e.g. previous from index 0 or next from the last episode, are
        // ignored.
        int next=playbackEpisodeIndex+delta; if(next<0||next>=episodes.length())return;
        JSONObject episode=episodes.optJSONObject(next); if(episode==null)return;
        // Saves the new episode id under the series key before starting it, as selecting an
        // episode does.
        playbackEpisodeIndex=next; getSharedPreferences("last-episode",MODE_PRIVATE).edit().putString(episodeKey(playbackSeriesId),episode.optString("id")).apply();
        // Untitled episodes fall back to their position, e.g. index 0 shows "Episode 1".
        sourceOrStream(episode.optString("direct_source"),"series",episode.optString("id"),episode.optString("container_extension","mp4"),episode.optString("title","Episode "+(next+1)));
    }

    private int number(String value) {
        // Non-numeric text maps to Integer.MAX_VALUE so it sorts after all numbered seasons.
        try { return Integer.parseInt(value); } catch (Exception ignored) { return Integer.MAX_VALUE; }
    }

    private void episodes(String seriesId, String seriesTitle, String season, JSONArray list) {
        // Guard check uses the series recorded in playbackItem, or an empty object if none is set.
        JSONObject seriesItem=playbackItem==null?new JSONObject():playbackItem;
        guardContent("series",seriesItem,()->episodesUnlocked(seriesId,seriesTitle,season,list));
    }
    private void episodesUnlocked(String seriesId, String seriesTitle, String season, JSONArray list) {
        screen(seriesTitle + " · Season " + season);
        if (list == null) return;
        List<Button> buttons=new ArrayList<>();
        for (int i = 0; i < list.length(); i++) {
        // Null entries are skipped but keep their position, so fallback titles and indexes follow
        // the array.
        JSONObject episode = list.optJSONObject(i); if (episode == null) continue;
        String title = episode.optString("title", "Episode " + (i+1)); final int index=i;
        buttons.add(button(title, () -> {
            // Stores the list, index and series id that stepEpisode reads for later next or
            // previous moves.
            playbackEpisodes=list; playbackEpisodeIndex=index; playbackSeriesId=seriesId;
            getSharedPreferences("last-episode", MODE_PRIVATE).edit().putString(episodeKey(seriesId), episode.optString("id")).apply();
            // Back action returns to this same season's episode list.
            push(() -> episodes(seriesId, seriesTitle, season, list), () ->
                sourceOrStream(episode.optString("direct_source"), "series", episode.optString("id"),
                        episode.optString("container_extension", "mp4"), title));
        }));
        }
        focusSeriesChoices(buttons);
    }


}
