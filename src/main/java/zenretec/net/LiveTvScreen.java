/*
 * Builds a three-pane Live TV browser, with categories, channels and a preview plus guide pane,
 * and hands channel choice, guide loading, favourites, refresh and navigation to a Host. loaded()
 * supplies the catalogue, and typing or category clicks start a debounced channel search. That
 * search runs on one worker thread and posts its results back to the main thread, where stale
 * results are dropped by sequence number. attachPlayer() places the player in the preview box, and
 * enterFullScreen() and exitFullScreen() switch the layout between the panes and the video. After
 * close(), the closed flag makes every later callback do nothing.
 */
package zenretec.net;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONObject;

final class LiveTvScreen extends LinearLayout {
    /**
     * Callbacks the screen makes outward. The int passed to epg is a token that must come back
     * through showEpg so that guide text for a channel no longer selected can be ignored.
     */
    interface Host {
        void select(JSONObject channel);
        void epg(String id, int token);
        void favourite(JSONObject channel);
        Set<String> favourites();
        void refresh();
        void cancelEpg();
        void home();
    }

    private static final int MATCH = LayoutParams.MATCH_PARENT;
    private final Activity activity;
    private final Host host;
    private final LiveImages images = new LiveImages();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LiveCatalogue catalogue;
    /**
     * Snapshot of the host's favourite stream ids, taken in loaded() and favouritesChanged(). The
     * adapters and the favourite button read this snapshot rather than asking the host on every
     * row.
     */
    private Set<String> favouriteIds = new HashSet<>();
    private List<JSONObject> groups = new ArrayList<>();
    private List<JSONObject> channels = new ArrayList<>();
    private JSONObject selected;
    /**
     * Increases on each new channel pick and serves as the EPG token. Only showEpg calls carrying
     * the latest value update the guide text.
     */
    private int selection;
    /**
     * Empty string means all channels, FAVOURITES means the favourites row, and any other value is
     * a category_id from the catalogue.
     */
    private String category = "";
    /**
     * Sentinel category value for the favourites row. It is replaced by "" before
     * catalogue.search, then the results are filtered by favouriteIds.
     */
    private static final String FAVOURITES = "__live_favourites__";
    private PlayerScreen playbackView;
    private boolean full;
    /**
     * Set once by close(). Every posted runnable and public entry point checks it, so work queued
     * before closing does not touch views afterwards.
     */
    private boolean closed;
    /**
     * Debounced search runnable waiting on the handler. It is removed before a new one is queued,
     * so only the last keystroke in a burst runs.
     */
    private Runnable pendingSearch;
    private final ExecutorService searchWorker = Executors.newSingleThreadExecutor();
    private Future<?> searchJob;
    /**
     * Incremented per filter request. A result is applied only if its captured value still equals
     * this field, so a slower earlier search cannot overwrite a newer list.
     */
    private int searchSequence;

    private final LinearLayout toolbar;
    private final TextView title;
    private final Button favourite;
    private final LinearLayout categoryPane;
    private final LinearLayout channelPane;
    private final LinearLayout right;
    private final EditText categorySearch;
    private final EditText channelSearch;
    private final ListView categoryList;
    private final ListView channelList;
    private final FrameLayout video;
    private final Button previewClick;
    private final TextView status;
    private final TextView epg;
    private final CategoryAdapter groupAdapter = new CategoryAdapter();
    private final ChannelAdapter channelAdapter = new ChannelAdapter();

    LiveTvScreen(Activity activity, Host host) {
        super(activity);
        this.activity = activity;
        this.host = host;
        setOrientation(VERTICAL);
        setBackgroundColor(0xff142369);
        setPadding(dp(12), dp(8), dp(12), dp(8));

        toolbar = new LinearLayout(activity); toolbar.setGravity(Gravity.CENTER_VERTICAL);
        addView(toolbar, MATCH, dp(44));
        title = text("MY ZENRETEC - Live TV - Pilihan Anda", 20); title.setTypeface(null, Typeface.BOLD);
        toolbar.addView(title, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        favourite = button(toolbar, "☆ Favourite", () -> { if (selected != null) host.favourite(selected); });
        favourite.getLayoutParams().width = dp(118);
        favourite.setEnabled(false);
        button(toolbar, "Home", host::home);
        button(toolbar, "Refresh", host::refresh);

        LinearLayout body = new LinearLayout(activity);
        addView(body, new LayoutParams(MATCH, 0, 1));
        categoryPane = pane(body, .95f);
        channelPane = pane(body, 1.15f);
        right = pane(body, 1.4f);

        categorySearch = search("Search categories");
        channelSearch = search("Search channels");
        categoryPane.addView(categorySearch);
        channelPane.addView(channelSearch);
        categoryList = list(categoryPane);
        channelList = list(channelPane);
        categoryList.setAdapter(groupAdapter);
        channelList.setAdapter(channelAdapter);
        ListRemoteFocus.bind(categoryList);
        ListRemoteFocus.bind(channelList);
        // One-element array so the key and click lambdas can share and change the last category
        // position.
        final int[] lastCategory = {0};
        categoryList.setOnKeyListener((v, code, e) -> {
            // DPAD_RIGHT is always consumed, even with no channels to move to. Selection is reset
            // to the top now and again after the focus change settles, because the focus request
            // can move the selection.
            if (e.getAction() == KeyEvent.ACTION_DOWN && code == KeyEvent.KEYCODE_DPAD_RIGHT) {
                lastCategory[0] = Math.max(0, categoryList.getSelectedItemPosition());
                if (channelAdapter.getCount() > 0) { channelList.requestFocus(View.FOCUS_DOWN); channelList.setSelectionFromTop(0, 0); channelList.post(() -> { if (!closed && channelList.hasFocus()) channelList.setSelectionFromTop(0, 0); }); }
                return true;
            }
            return false;
        });
        channelList.setOnKeyListener((v, code, e) -> {
            if (e.getAction() == KeyEvent.ACTION_DOWN && code == KeyEvent.KEYCODE_DPAD_LEFT) {
                categoryList.requestFocus(View.FOCUS_LEFT);
                // Restores the remembered category, clamped to the last row. For example, a
                // remembered 7 with 5 rows gives 4.
                categoryList.setSelection(Math.min(lastCategory[0], Math.max(0, groupAdapter.getCount() - 1)));
                return true;
            }
            return false;
        });
        categoryList.setOnItemClickListener((p, v, position, id) -> {
            lastCategory[0] = position;
            // Row 0 is All channels and row 1 is Favourites, so group rows are offset by two. For
            // example, position 3 maps to groups.get(1).
            category = position == 0 ? "" : position == 1 ? FAVOURITES : groups.get(position - 2).optString("category_id");
            // Clearing the search text first fires the text watcher's unfocused filter. The
            // filterChannels(true) call then cancels that pending run, so the focusing version is
            // the one that executes.
            channelSearch.setText(""); filterChannels(true); categoryList.setItemChecked(position, true);
        });

        video = new FrameLayout(activity); video.setBackgroundColor(0xff030816);
        right.addView(video, new LayoutParams(MATCH, dp(180)));
        previewClick = new Button(activity); previewClick.setText("Select a channel"); previewClick.setTextColor(Color.WHITE); previewClick.setBackground(controlFocus()); previewClick.setContentDescription("Open live video full screen"); previewClick.setEnabled(false); video.addView(previewClick, new FrameLayout.LayoutParams(MATCH, MATCH));
        previewClick.setOnClickListener(v -> enterFullScreen());
        status = text("Loading channels…", 15); status.setPadding(dp(5), dp(10), dp(5), dp(5));
        right.addView(status, MATCH, LayoutParams.WRAP_CONTENT);
        epg = text("", 13); epg.setTextColor(0xffced7ff);
        // The "epg" tag is how the full-screen methods find this scroll view to hide and show it.
        ScrollView scroll = new ScrollView(activity); scroll.setTag("epg"); scroll.addView(epg);
        right.addView(scroll, new LayoutParams(MATCH, 0, 1));

        channelList.setOnItemClickListener((p, v, position, id) -> {
            if (position >= channels.size()) return;
            JSONObject item = channels.get(position);
            // Clicking the stream that is already selected, once a player is attached, opens full
            // screen instead of reloading. An empty stream_id never counts as a match.
            if (selected != null && playbackView != null && !item.optString("stream_id").isEmpty() && item.optString("stream_id").equals(selected.optString("stream_id"))) {
                enterFullScreen();
                return;
            }
            selected = item; updateFavouriteButton(); selection++; channelAdapter.notifyDataSetChanged();
            title.setText("MY ZENRETEC · " + selected.optString("name"));
            status.setText("Loading…"); epg.setText("");
            // The guide request carries the new selection value as its token, so showEpg can
            // reject replies for earlier picks.
            host.select(selected); host.epg(selected.optString("stream_id"), selection);
        });
        channelList.setOnItemLongClickListener((p, v, position, id) -> { if (position < channels.size()) host.favourite(channels.get(position)); return true; });
        video.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, orr, ob) -> {
            // Keeps the preview at 16:9 of its width whenever it is laid out outside full screen.
            // For example, 640 px wide gives 640*9/16 = 360 px high. A zero-width pass is skipped.
            if (full || r <= l) return;
            LayoutParams lp = (LayoutParams) video.getLayoutParams();
            int h = (r - l) * 9 / 16;
            // Layout params are only reset when the height differs, which stops the listener from
            // triggering endless relayouts.
            if (lp.height != h) { lp.height = h; lp.weight = 0; video.setLayoutParams(lp); }
        });

        watch(categorySearch, () -> {
            if (catalogue == null) return;
            // A new list is built rather than clearing groups, because after loaded() groups is
            // the catalogue's own categories list.
            groups = new ArrayList<>();
            String query = categorySearch.getText().toString().trim().toLowerCase(Locale.ROOT);
            // Case-insensitive substring match on category_name. An empty query matches every
            // category.
            for (JSONObject item : catalogue.categories) if (item.optString("category_name").toLowerCase(Locale.ROOT).contains(query)) groups.add(item);
            groupAdapter.notifyDataSetChanged();
        });
        watch(channelSearch, this::filterChannels);
        // Generated ids exist only so the setNextFocus calls below can reference these views for
        // remote-control navigation.
        categorySearch.setId(View.generateViewId()); channelSearch.setId(View.generateViewId()); categoryList.setId(View.generateViewId()); channelList.setId(View.generateViewId()); previewClick.setId(View.generateViewId());
        categoryList.setNextFocusUpId(categorySearch.getId()); channelList.setNextFocusUpId(channelSearch.getId());
        // Left from the category list points at itself, so focus cannot leave the screen on that
        // side.
        categoryList.setNextFocusLeftId(categoryList.getId()); categoryList.setNextFocusRightId(channelList.getId()); channelList.setNextFocusLeftId(categoryList.getId()); channelList.setNextFocusRightId(previewClick.getId()); previewClick.setNextFocusLeftId(channelList.getId());
        categorySearch.setNextFocusRightId(channelSearch.getId()); categorySearch.setNextFocusDownId(categoryList.getId()); channelSearch.setNextFocusDownId(channelList.getId());
    }

    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    private TextView text(String value, int size) { TextView v = new TextView(activity); v.setText(value); v.setTextColor(Color.WHITE); v.setTextSize(size); return v; }
    private Drawable focusRing() {
        GradientDrawable base = new GradientDrawable(); base.setColor(0x15527aff); base.setCornerRadius(dp(6)); base.setStroke(dp(1), 0x668ce9ff);
        GradientDrawable accent = new GradientDrawable(); accent.setColor(0x15527aff); accent.setCornerRadius(dp(5)); accent.setStroke(dp(3), 0xff8ce9ff);
        LayerDrawable ring = new LayerDrawable(new Drawable[]{base, accent}); ring.setLayerInset(1, dp(2), dp(2), dp(2), dp(2)); return ring;
    }
    private Drawable controlFocus() {
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[]{android.R.attr.state_focused}, focusRing());
        states.addState(new int[]{android.R.attr.state_pressed}, focusRing());
        states.addState(new int[]{}, background(0x221c306c));
        return states;
    }
    /**
     * Translucent colours fill flat. Any fully opaque colour is replaced by the same fixed
     * two-stop gradient, so opaque inputs do not differ from one another.
     */
    private GradientDrawable background(int color) { GradientDrawable d = new GradientDrawable(); if (Color.alpha(color) < 255) d.setColor(color); else d.setColors(new int[]{color, 0xff1b306f}); d.setCornerRadius(dp(5)); d.setStroke(dp(1), 0xff526ba4); return d; }
    private LinearLayout pane(LinearLayout parent, float weight) { LinearLayout l = new LinearLayout(activity); l.setOrientation(VERTICAL); l.setPadding(dp(4), dp(6), dp(4), dp(4)); parent.addView(l, new LayoutParams(0, MATCH, weight)); return l; }
    private EditText search(String hint) { EditText e = new EditText(activity); e.setSingleLine(); e.setTextColor(Color.WHITE); e.setHintTextColor(0xffc4d1f4); e.setHint(hint); e.setTextSize(14); e.setPadding(dp(7), 0, dp(7), 0); e.setBackground(background(0xff1c306c)); e.setLayoutParams(new LayoutParams(MATCH, dp(42))); return e; }
    private ListView list(LinearLayout parent) { ListView v = new ListView(activity); v.setChoiceMode(ListView.CHOICE_MODE_SINGLE); v.setDivider(new ColorDrawable(0xff526ba4)); v.setDividerHeight(dp(3)); v.setSelector(focusRing()); v.setDrawSelectorOnTop(true); v.setCacheColorHint(0); LayoutParams lp = new LayoutParams(MATCH, 0, 1); lp.topMargin = dp(6); parent.addView(v, lp); return v; }
    private Button button(LinearLayout parent, String label, Runnable action) { Button b = new Button(activity); b.setText(label); b.setAllCaps(false); b.setTextSize(13); b.setTextColor(Color.WHITE); b.setBackground(controlFocus()); LayoutParams lp = new LayoutParams(dp(82), dp(38)); lp.leftMargin = dp(6); parent.addView(b, lp); b.setOnClickListener(v -> action.run()); return b; }
    private void watch(EditText edit, Runnable action) { edit.addTextChangedListener(new TextWatcher() { @Override public void beforeTextChanged(CharSequence s,int a,int b,int c) {} @Override public void onTextChanged(CharSequence s,int a,int b,int c) { action.run(); } @Override public void afterTextChanged(Editable s) {} }); }

    /**
     * groups and channels take the catalogue lists directly, and the favourite snapshot is
     * refreshed. Focus moves to the top of the category list after layout, because requesting it
     * before the lists are populated would have no rows to land on.
     */
    void loaded(LiveCatalogue data) {
        if (closed) return;
        catalogue = data; favouriteIds = new HashSet<>(host.favourites()); groups = data.categories; groupAdapter.notifyDataSetChanged(); channels = data.channels; channelAdapter.notifyDataSetChanged();
        status.setText(channels.isEmpty() ? "No channels available" : "Choose a channel to preview");
        title.setText("MY ZENRETEC - Live TV - Pilihan Anda");
        categoryList.post(() -> { if (!closed) { channelList.clearFocus(); categoryList.requestFocus(View.FOCUS_DOWN); categoryList.setSelectionFromTop(0, 0); } });
    }
    void failed() { status.setText("Unable to load channels. Use Refresh to retry."); }
    private void filterChannels() { filterChannels(false); }
    /**
     * Snapshots the category, query and favourites on the main thread, then waits 150 ms. It then
     * runs the search on the worker and posts results back to the main thread. A new call cancels
     * both the pending delay and any running job.
     */
    private void filterChannels(boolean focusResults) {
        if (catalogue == null || closed) return;
        if (pendingSearch != null) handler.removeCallbacks(pendingSearch);
        if (searchJob != null) searchJob.cancel(true);
        final int sequence = ++searchSequence;
        final String selectedCategory = category, query = channelSearch.getText().toString();
        // Copied so the worker thread reads a fixed set even if favouritesChanged replaces
        // favouriteIds meanwhile.
        final Set<String> saved = new HashSet<>(favouriteIds);
        pendingSearch = () -> {
            if (closed) return;
            searchJob = searchWorker.submit(() -> {
            List<JSONObject> found = catalogue.search(FAVOURITES.equals(selectedCategory) ? "" : selectedCategory, query);
            if (FAVOURITES.equals(selectedCategory)) { List<JSONObject> filtered = new ArrayList<>(); for (JSONObject item : found) if (saved.contains(item.optString("stream_id"))) filtered.add(item); found = filtered; }
            List<JSONObject> result = found;
            handler.post(() -> {
                // Only the newest request updates the list. The status text changes only while no
                // channel is selected, so it does not overwrite the playing channel's name.
                if (!closed && sequence == searchSequence) { channels = result; channelAdapter.notifyDataSetChanged(); channelList.setSelection(0); if (focusResults && !result.isEmpty()) { channelList.requestFocus(View.FOCUS_DOWN); channelList.setSelectionFromTop(0, 0); channelList.post(() -> { if (!closed && channelList.hasFocus()) channelList.setSelectionFromTop(0, 0); }); } if (selected == null) status.setText(result.isEmpty() ? "No matching channels" : "Choose a channel to preview"); }
            });
            });
        };
        handler.postDelayed(pendingSearch, 150);
    }
    /**
     * Refreshes the snapshot and redraws both lists, since the category counts and channel stars
     * depend on it. It re-filters only when the favourites row is the active category.
     */
    void favouritesChanged() { if (!closed) { favouriteIds = new HashSet<>(host.favourites()); updateFavouriteButton(); groupAdapter.notifyDataSetChanged(); channelAdapter.notifyDataSetChanged(); if (FAVOURITES.equals(category)) filterChannels(); } }
    private void updateFavouriteButton() { favourite.setEnabled(selected != null); favourite.setText(selected != null && favouriteIds.contains(selected.optString("stream_id")) ? "★ Favourite" : "☆ Favourite"); favourite.setContentDescription(selected != null && favouriteIds.contains(selected.optString("stream_id")) ? "Remove Live Favourite" : "Add Live Favourite"); }
    /**
     * Counts favourites over the full catalogue, not the filtered list, so the row count does not
     * change with the channel search.
     */
    private int favouriteCount() { if (catalogue == null) return 0; int c = 0; for (JSONObject item : catalogue.channels) if (favouriteIds.contains(item.optString("stream_id"))) c++; return c; }
    /**
     * Clears the box and re-adds the player with previewClick on top. In preview mode the button
     * catches clicks to open full screen, and it is hidden when already full.
     */
    void attachPlayer(PlayerScreen player) { if (closed) return; playbackView = player; video.removeAllViews(); video.addView(player, new FrameLayout.LayoutParams(MATCH, MATCH)); previewClick.setText(""); previewClick.setEnabled(true); video.addView(previewClick, new FrameLayout.LayoutParams(MATCH, MATCH)); player.setPreviewMode(!full); previewClick.setVisibility(full ? GONE : VISIBLE); status.setText(selected == null ? "Live TV" : selected.optString("name")); if (!full) channelList.requestFocus(); }
    /**
     * Guide text is applied only if the token matches the current selection and the screen is
     * open.
     */
    void showEpg(int token, String text) { if (!closed && token == selection) epg.setText(text); }
    boolean isFullScreen() { return full; }

    void enterFullScreen() {
        // Hides everything except the video box, which takes all remaining height through weight
        // 1. It requires an attached player, and the system bars are hidden in sticky immersive
        // mode.
        if (playbackView == null || closed) return; full = true; toolbar.setVisibility(GONE); categoryPane.setVisibility(GONE); channelPane.setVisibility(GONE); status.setVisibility(GONE); right.findViewWithTag("epg").setVisibility(GONE); right.setPadding(0,0,0,0); setPadding(0,0,0,0);
        LayoutParams lp = (LayoutParams) video.getLayoutParams(); lp.height = 0; lp.weight = 1; video.setLayoutParams(lp); previewClick.setVisibility(GONE); playbackView.setPreviewMode(false); playbackView.fullScreen();
        activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    void exitFullScreen() {
        full = false; toolbar.setVisibility(VISIBLE); categoryPane.setVisibility(VISIBLE); channelPane.setVisibility(VISIBLE); status.setVisibility(VISIBLE); right.findViewWithTag("epg").setVisibility(VISIBLE); right.setPadding(dp(4), dp(6), dp(4), dp(4)); setPadding(dp(12), dp(8), dp(12), dp(8));
        // Restores the 180 dp preview height. With full false again, the layout listener then
        // resizes it to 16:9 on the next layout pass.
        LayoutParams lp = (LayoutParams) video.getLayoutParams(); lp.height = dp(180); lp.weight = 0; video.setLayoutParams(lp); previewClick.setVisibility(VISIBLE); if (playbackView != null) playbackView.setPreviewMode(true); channelList.requestFocus(); activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
    }

    /**
     * Stops queued handler work, interrupts and shuts down the search worker, and releases images
     * and guide loading. Once shut down, the worker cannot take further jobs, which the closed
     * checks prevent.
     */
    void close() { closed = true; handler.removeCallbacksAndMessages(null); if (searchJob != null) searchJob.cancel(true); searchWorker.shutdownNow(); images.close(); host.cancelEpg(); }

    private static final class ChannelRow { LinearLayout root; ImageView image; TextView title; }
    private final class ChannelAdapter extends BaseAdapter {
        @Override public int getCount() { return channels.size(); } @Override public Object getItem(int p) { return channels.get(p); } @Override public long getItemId(int p) { return p; }
        @Override public View getView(int p, View convert, ViewGroup parent) {
            // Reuse a recycled row when it carries a ChannelRow holder.
            final ChannelRow row;
            // Rows without a ChannelRow tag are rebuilt rather than cast.
            if (convert == null || !(convert.getTag() instanceof ChannelRow)) {
                row = new ChannelRow();
                row.root = new LinearLayout(activity); row.root.setGravity(Gravity.CENTER_VERTICAL); row.root.setPadding(dp(5), dp(4), dp(5), dp(4));
                row.root.setLayoutParams(new AbsListView.LayoutParams(MATCH, dp(60)));
                row.image = new ImageView(activity); row.image.setScaleType(ImageView.ScaleType.FIT_CENTER); row.root.addView(row.image, new LayoutParams(dp(44), dp(44)));
                row.title = text("", 13); row.title.setMaxLines(2); row.title.setPadding(dp(8), 0, 0, 0); row.root.addView(row.title, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1)); row.root.setTag(row);
            } else row = (ChannelRow) convert.getTag();
            JSONObject item = channels.get(p);
            // Uses the channel's num field when present, otherwise its 1-based position. For
            // example, the third row without num shows "3".
            row.title.setText(item.optString("num", String.valueOf(p + 1)) + "  " + (favouriteIds.contains(item.optString("stream_id")) ? "★ " : "") + item.optString("name"));
            row.root.setContentDescription(item.optString("name"));
            // Marks the row whose stream_id equals the selected channel's, with a different
            // background colour requested.
            boolean playing = selected != null && selected.optString("stream_id").equals(item.optString("stream_id"));
            row.root.setBackground(background(playing ? 0xff203e8d : 0xff1c306c)); images.load(row.image, item.optString("stream_icon")); return row.root;
        }
    }
    private final class CategoryAdapter extends BaseAdapter {
        /**
         * Shows no rows until a catalogue exists. After that there are two fixed rows ahead of the
         * groups, and getItem returns null for those two.
         */
        @Override public int getCount() { return catalogue == null ? 0 : groups.size() + 2; } @Override public Object getItem(int p) { return p < 2 ? null : groups.get(p - 2); } @Override public long getItemId(int p) { return p; }
        @Override public View getView(int p, View convert, ViewGroup parent) {
            TextView v = convert instanceof TextView ? (TextView) convert : text("", 14); v.setGravity(Gravity.CENTER_VERTICAL); v.setPadding(dp(10), dp(8), dp(8), dp(8)); v.setMinHeight(dp(54));
            v.setLayoutParams(new AbsListView.LayoutParams(MATCH, dp(54))); JSONObject item = p < 2 ? null : groups.get(p - 2); String id = p == 0 ? "" : p == 1 ? FAVOURITES : item.optString("category_id"); String name = p == 0 ? "All channels" : p == 1 ? "★ Live Favourites" : item.optString("category_name");
            // The favourites count comes from favouriteCount(), and every other row's count comes
            // from catalogue.category(id). The row whose id equals the active category gets the
            // highlight colour.
            int count = p == 1 ? favouriteCount() : catalogue.category(id).size(); v.setText(name + "  (" + count + ")"); v.setBackground(background(category.equals(id) ? 0xff203e8d : 0xff1c306c)); return v;
        }
    }
}
