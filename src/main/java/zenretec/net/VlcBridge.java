/*
 * Wraps a LibVLC MediaPlayer behind the app's ScreenPlayer interface, so callers read position,
 * state, tracks and errors from fields that are only mirrored on the main thread. Every native
 * call goes through command() onto one daemon worker thread, and results come back to the main
 * thread through the ui Handler. Startup runs in this order: prepare() builds the engine on the
 * worker, and attach() then waits until the player, the video surface and the subtitle overlay all
 * exist. The surfaces-created callback runs open(), which loads the media. A 500 ms watch loop
 * polls stats and feeds VlcStartupGuard and PlaybackRecovery, which choose a software retry, a
 * reconnect or a final failure, and close() frees the native objects on the worker.
 */
package zenretec.net;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.TrackGroup;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.interfaces.IMedia;
import org.videolan.libvlc.interfaces.IVLCVout;

final class VlcBridge implements ScreenPlayer {
    private final Context context;
    private final String url;
    private final boolean live;
    private final Runnable fallback;
    /**
     * A single-thread executor runs native calls one at a time in the order they were submitted.
     * The thread is a daemon, so it never keeps the process alive.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "VLC-native");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Worker results are posted here, so the plain mirrored fields below are written on the main
     * thread.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    private final Set<Player.Listener> listeners = new LinkedHashSet<>();
    private final VlcStartupGuard guard = new VlcStartupGuard();
    /**
     * The recovery tracker's clock starts at construction time.
     */
    private final PlaybackRecovery recovery =
            new PlaybackRecovery(SystemClock.elapsedRealtime());
    private LibVLC engine;
    /**
     * Volatile because command bodies read it on the worker thread while the main thread assigns
     * it.
     */
    private volatile MediaPlayer nativePlayer;
    private SurfaceView surface;
    private SurfaceView subtitle;
    /**
     * Ensures the media is loaded only once per player; later loads go through restart().
     */
    private boolean opened;
    /**
     * Set once the vout views are attached, so the surfaces are never attached twice.
     */
    private boolean attached;
    /**
     * True once LibVLC reports at least one displayed picture since the last restart.
     */
    private boolean frame;
    /**
     * Allows at most one stats poll to be queued on the worker at a time.
     */
    private boolean statsPending;
    /**
     * Volatile so queued worker tasks see a close() that happened after they were queued.
     */
    private volatile boolean closed;
    private boolean released;
    /**
     * When true, the next Playing event seeks to the saved position.
     */
    private boolean resumePending = true;
    private boolean seekable;
    private boolean playing;
    /**
     * The caller's intent to play; it gates native play(), polling and reconnects.
     */
    private boolean want = true;
    /**
     * Once set, hardware decoding stays off for every later load of this instance.
     */
    private boolean software;
    private boolean prepared;
    /**
     * An empty string means no forced aspect ratio, and it is passed to LibVLC as null.
     */
    private String pictureRatio = "";
    private long position;
    private long duration = C.TIME_UNSET;
    private int state = Player.STATE_BUFFERING;
    /**
     * Generation counter raised on each restart so stats gathered before the restart are dropped.
     */
    private int attempt;
    private float volume = 1f;
    private VideoSize size = VideoSize.UNKNOWN;
    private PlaybackException error;
    private Tracks tracks = Tracks.EMPTY;
    private TrackSelectionParameters selection =
            TrackSelectionParameters.DEFAULT_WITHOUT_CONTEXT;

    VlcBridge(Context context, String url, boolean live, long resumeAtMs,
              Runnable fallback) {
        // Keeps the application context, so the native engine does not hold on to an activity.
        this.context = context.getApplicationContext();
        this.url = url;
        this.live = live;
        // A negative resume point is clamped to 0, which also leaves the resume seek unused.
        position = Math.max(0L, resumeAtMs);
        this.fallback = fallback;
    }

    /**
     * Listeners are dispatched from a snapshot, so a listener may add or remove listeners during a
     * callback without breaking iteration.
     */
    private List<Player.Listener> copy() {
        return new ArrayList<>(listeners);
    }

    @Override public void addListener(Player.Listener listener) {
        listeners.add(listener);
    }

    @Override public void removeListener(Player.Listener listener) {
        listeners.remove(listener);
    }

    boolean hasFrame() {
        return frame;
    }

    boolean loading() {
        return state == Player.STATE_BUFFERING;
    }

    @Override public long getCurrentPosition() {
        return position;
    }

    @Override public Tracks getCurrentTracks() {
        return tracks;
    }

    @Override public long getDuration() {
        return duration;
    }

    @Override public int getPlaybackState() {
        return state;
    }

    @Override public PlaybackException getPlayerError() {
        return error;
    }

    @Override public TrackSelectionParameters getTrackSelectionParameters() {
        return selection;
    }

    @Override public VideoSize getVideoSize() {
        return size;
    }

    @Override public float getVolume() {
        return volume;
    }

    @Override public boolean isCurrentMediaItemLive() {
        return live;
    }

    @Override public boolean isCurrentMediaItemSeekable() {
        return seekable;
    }

    @Override public boolean isPlaying() {
        // Reports playing only when native playback runs, the caller wants it and the state is
        // READY; a paused or buffering player reports false.
        return playing && want && state == Player.STATE_READY;
    }

    @Override public boolean wantsToPlay() {
        return want;
    }

    /**
     * Drops the body if the bridge is closed, and checks again on the worker because close() may
     * run between queueing and execution. A native RuntimeException or LinkageError is logged, and
     * fail() runs on the main thread with statsPending cleared so polling can resume. A rejected
     * task after shutdown fails only if the bridge is not closing.
     */
    private void command(Runnable body) {
        if (closed) return;
        try {
            worker.execute(() -> {
                if (closed) return;
                try {
                    body.run();
                } catch (RuntimeException | LinkageError stop) {
                    PlayerDiagnostics.error("VLC", "native_command", stop);
                    ui.post(() -> {
                        statsPending = false;
                        fail();
                    });
                }
            });
        } catch (RejectedExecutionException gone) {
            if (!closed) {
                PlayerDiagnostics.error("VLC", "command_rejected", gone);
                fail();
            }
        }
    }

    /**
     * The first call creates the engine asynchronously; later calls, such as Retry after an error,
     * reuse the player through restart(). Both paths reset the recovery budget, clear the error
     * and open a new startup-guard window.
     */
    @Override public void prepare() {
        if (closed) return;
        recovery.reset(SystemClock.elapsedRealtime(), position);
        error = null;
        state(Player.STATE_BUFFERING);
        guard.begin(SystemClock.elapsedRealtime(), software);
        if (!prepared) {
            prepared = true;
            // The watch loop is started only once, together with engine creation.
            ui.postDelayed(watch, 500);
            command(() -> {
                ArrayList<String> options = new ArrayList<>();
                // Live streams get a larger network cache (750) than on-demand media (450);
                // openNative() applies the same value per media.
                options.add("--network-caching=" + (live ? 750 : 450));
                options.add("--no-video-title-show");
                options.add("--stats");
                LibVLC vlc = new LibVLC(context, options);
                MediaPlayer player = new MediaPlayer(vlc);
                // The engine is published on the main thread. If close() ran meanwhile, the new
                // objects are disposed on a separate thread because the worker may already be shut
                // down.
                ui.post(() -> {
                    if (closed) {
                        new Thread(() -> dispose(player, vlc),
                                "VLC-discard").start();
                        return;
                    }
                    engine = vlc;
                    nativePlayer = player;
                    player.setEventListener(this::event);
                    // attach() returns early and is called again later if the surface or overlay
                    // is not set yet.
                    attach();
                });
            });
        } else restart();
    }

    @Override public void setVideoSurfaceView(SurfaceView view) {
        surface = view;
        attach();
    }

    /**
     * Creates a transparent SurfaceView that fills the layer and is stacked above the video
     * surface as a media overlay, so LibVLC subtitles draw over the picture.
     */
    void setSubtitleOverlay(FrameLayout layer) {
        subtitle = new SurfaceView(layer.getContext());
        subtitle.setZOrderMediaOverlay(true);
        subtitle.getHolder().setFormat(PixelFormat.TRANSPARENT);
        layer.addView(subtitle, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        attach();
    }

    /**
     * Needs the player, the video surface and the subtitle overlay; whichever of the three arrives
     * last triggers the real attach. The attached flag is set before the native calls, so a
     * failure reports fail() once and is not retried on every later call.
     */
    private void attach() {
        if (closed || attached || nativePlayer == null || surface == null
                || subtitle == null) return;
        try {
            attached = true;
            IVLCVout vout = nativePlayer.getVLCVout();
            vout.setVideoView(surface);
            vout.setSubtitlesView(subtitle);
            vout.addCallback(new IVLCVout.Callback() {
                @Override public void onSurfacesCreated(IVLCVout output) {
                    // Media is loaded only after LibVLC reports its surfaces ready.
                    open();
                }

                @Override public void onSurfacesDestroyed(IVLCVout output) {
                }
            });
            vout.attachViews((output, width, height, visibleWidth,
                              visibleHeight, sarNum, sarDen) ->
            {
                // LibVLC's visible size is preferred over the coded size, and the pixel aspect is
                // sarNum/sarDen. For example, 1920x1088 with a visible size of 1920x1080 and a SAR
                // of 1/1 gives VideoSize(1920, 1080, ratio 1.0); a sarDen of 0 is treated as ratio
                // 1.
                if (closed || width <= 0 || height <= 0) return;
                int trustedWidth = visibleWidth > 0 ? visibleWidth : width;
                int trustedHeight = visibleHeight > 0 ? visibleHeight : height;
                size = new VideoSize(trustedWidth, trustedHeight, 0,
                        sarDen == 0 ? 1f : (float) sarNum / sarDen);
                for (Player.Listener listener : copy()) {
                    listener.onVideoSizeChanged(size);
                }
            });
            // The window size is set only if the surface is already laid out; windowSize() updates
            // it later.
            if (surface.getWidth() > 0) {
                vout.setWindowSize(surface.getWidth(), surface.getHeight());
            }
        } catch (RuntimeException | LinkageError bad) {
            PlayerDiagnostics.error("VLC", "attach_surface", bad);
            fail();
        }
    }

    private void open() {
        // Runs once per player; a restart reopens through openNative() directly.
        if (closed || opened || nativePlayer == null) return;
        opened = true;
        command(this::openNative);
    }

    /**
     * Runs on the worker. It loads the media into the existing player and reapplies the decoder
     * choice, the cache, the scale, the current aspect ratio and the volume, so a restart keeps
     * these settings.
     */
    private void openNative() {
        MediaPlayer player = nativePlayer;
        if (player == null || closed) return;
        Media media = new Media(engine, mediaUri());
        try {
            // Hardware decoding stays off once a software retry was chosen.
            media.setHWDecoderEnabled(!software, false);
            media.addOption(":network-caching=" + (live ? 750 : 450));
            player.setMedia(media);
        } finally {
            // The local Media reference is released even if setup throws.
            media.release();
        }
        // A scale of 0 makes LibVLC fit the video to the window.
        player.setScale(0f);
        player.setAspectRatio(pictureRatio.isEmpty() ? null : pictureRatio);
        player.setVolume(Math.round(volume * 100f));
        // A paused caller gets the media loaded but not started; a later play() starts it.
        if (want) player.play();
    }

    /**
     * Only android.resource URIs are rewritten; any other URL goes to LibVLC unchanged. The
     * exceptions thrown here run on the worker, where command() turns them into fail().
     */
    private Uri mediaUri() {
        Uri remote = Uri.parse(url);
        if (!"android.resource".equals(remote.getScheme())) return remote;
        // Copies one of this package's bundled samples into the
        // private cache and hands LibVLC the file instead.
        if (!context.getPackageName().equals(remote.getAuthority())) {
            throw new IllegalArgumentException("Unknown sample authority");
        }
        String sample = remote.getLastPathSegment();
        // Only these three named raw samples are accepted; any other name is rejected before a
        // resource lookup.
        if (!Arrays.asList("demo", "demo_b", "demo_c").contains(sample)) {
            throw new IllegalArgumentException("Unknown sample");
        }
        File file = new File(
                context.getCacheDir(), "original-sample-" + sample + ".mp4");
        // An existing cached copy is reused. A new one is written to a .tmp file and then renamed,
        // so a partly written file never appears under the final name.
        if (!file.exists()) {
            try {
                int id = context.getResources().getIdentifier(
                        sample, "raw", context.getPackageName());
                File copy = new File(file.getPath() + ".tmp");
                try (InputStream input =
                             context.getResources().openRawResource(id);
                     OutputStream output = new FileOutputStream(copy)) {
                    byte[] buffer = new byte[8192];
                    for (int read; (read = input.read(buffer)) != -1; ) {
                        output.write(buffer, 0, read);
                    }
                }
                if (!copy.renameTo(file)) {
                    throw new IOException("Sample cache failed");
                }
            } catch (IOException cacheFailure) {
                // Wrapped as an unchecked exception so command() catches it and reports playback
                // failure.
                throw new IllegalStateException(cacheFailure);
            }
        }
        return Uri.fromFile(file);
    }

    /**
     * Increasing attempt invalidates any stats poll in flight. The flags are reset so the guard
     * and recovery judge the new load from scratch, and stop plus openNative reuse the same player
     * and attached surfaces.
     */
    private void restart() {
        if (nativePlayer == null || closed) return;
        attempt++;
        frame = false;
        statsPending = false;
        resumePending = true;
        recovery.restart(SystemClock.elapsedRealtime(), position);
        guard.begin(SystemClock.elapsedRealtime(), software);
        error = null;
        playing = false;
        state(Player.STATE_BUFFERING);
        command(() -> {
            nativePlayer.stop();
            openNative();
        });
    }

    /**
     * A caller-driven retry that forces software decoding, restores the play intent and gives
     * recovery a fresh budget.
     */
    void retrySoftware() {
        recovery.reset(SystemClock.elapsedRealtime(), position);
        want = true;
        software = true;
        restart();
    }

    void useExo() {
        fallback.run();
    }

    @Override public void pause() {
        // Clearing want here also keeps a pending openNative() from starting playback.
        want = false;
        playing = false;
        recovery.suspend(SystemClock.elapsedRealtime());
        // Before the media is opened there is nothing to pause natively.
        if (nativePlayer != null && opened) {
            command(() -> nativePlayer.pause());
        }
    }

    @Override public void play() {
        // Coming out of pause suspends the recovery clock again, so paused time does not count as
        // a stall. If startup was still buffering, the guard window restarts so pause time is not
        // charged to startup.
        boolean wasPaused = !want;
        want = true;
        if (wasPaused) recovery.suspend(SystemClock.elapsedRealtime());
        if (wasPaused && state == Player.STATE_BUFFERING) {
            guard.begin(SystemClock.elapsedRealtime(), software);
        }
        // After an error, play means retry: prepare() clears the error and restarts.
        if (error != null) {
            prepare();
            return;
        }
        if (nativePlayer != null && opened) {
            command(() -> nativePlayer.play());
        }
    }

    @Override public void seekTo(long target) {
        recovery.suspend(SystemClock.elapsedRealtime());
        // Clamps to [0, duration] when the duration is known; for example, a target of 90000 with
        // a duration of 60000 becomes 60000, and -5 becomes 0. With an unknown duration
        // (C.TIME_UNSET is negative) only the lower bound applies. The position updates at once
        // even if the stream cannot seek.
        long clamped = Math.max(0L, duration > 0
                ? Math.min(target, duration) : target);
        position = clamped;
        if (seekable && nativePlayer != null) {
            command(() -> nativePlayer.setTime(clamped));
        }
    }

    @Override public void setVolume(float value) {
        // Volume is clamped to 0..1 and sent as a rounded percentage; for example, 0.456 becomes
        // 46 and 1.7 becomes 100.
        volume = Math.max(0f, Math.min(1f, value));
        if (nativePlayer != null) {
            command(() -> nativePlayer.setVolume(
                    Math.round(volume * 100f)));
        }
    }

    /**
     * Listeners are notified on every call, even when the state does not change.
     */
    private void state(int value) {
        state = value;
        for (Player.Listener listener : copy()) {
            listener.onPlaybackStateChanged(value);
        }
    }

    /**
     * Runs at most once until the error is cleared. Clearing want stops polling and reconnects,
     * and listeners see IDLE before onPlayerError.
     */
    private void fail() {
        if (closed || error != null) return;
        playing = false;
        want = false;
        PlayerDiagnostics.event("VLC", "recovery_exhausted");
        error = new PlaybackException(
                "Playback interrupted. Select Retry or Use Exo.",
                null, PlaybackException.ERROR_CODE_UNSPECIFIED);
        state(Player.STATE_IDLE);
        for (Player.Listener listener : copy()) {
            listener.onPlayerError(error);
        }
    }

    private void event(MediaPlayer.Event event) {
        if (closed) return;
        switch (event.type) {
            case MediaPlayer.Event.Buffering -> {
                // A partial buffer always reports BUFFERING; a full buffer returns to READY only
                // if native playback is already running.
                if (event.getBuffering() < 100f) {
                    state(Player.STATE_BUFFERING);
                } else if (playing) {
                    state(Player.STATE_READY);
                }
            }
            case MediaPlayer.Event.Playing -> {
                playing = true;
                error = null;
                state(Player.STATE_READY);
                // Only the first Playing event after a start or restart seeks to the saved
                // position, and live streams are never seeked.
                if (resumePending) {
                    resumePending = false;
                    long saved = position;
                    if (saved > 0 && !live) {
                        command(() -> nativePlayer.setTime(saved));
                    }
                }
                refreshTracks();
            }
            case MediaPlayer.Event.Paused -> playing = false;
            case MediaPlayer.Event.EndReached -> {
                playing = false;
                // If playback is wanted, a live stream that ends, or a movie that PlaybackEnd
                // judges interrupted, reconnects instead of reporting ENDED.
                if (want && (live
                        || PlaybackEnd.interrupted(position, duration))) {
                    reconnect(live ? "live_stream_ended"
                            : "movie_ended_early");
                    return;
                }
                state(Player.STATE_ENDED);
            }
            case MediaPlayer.Event.EncounteredError -> {
                PlayerDiagnostics.event("VLC", "native_playback_error");
                // After frames have been shown, an error is treated as a stream drop and
                // reconnects. Before any frame, the first error switches to software decoding, and
                // a second one fails.
                if (frame) {
                    reconnect(live ? "live_stream_error"
                            : "movie_stream_error");
                } else if (!software) {
                    software = true;
                    restart();
                } else fail();
            }
            case MediaPlayer.Event.TimeChanged ->
                    position = Math.max(0L, event.getTimeChanged());
            case MediaPlayer.Event.LengthChanged ->
                    duration = event.getLengthChanged();
            case MediaPlayer.Event.SeekableChanged ->
                    seekable = event.getSeekable();
            // New or changed elementary streams rebuild the track groups.
            case MediaPlayer.Event.ESAdded, MediaPlayer.Event.ESSelected ->
                    refreshTracks();
            default -> {
            }
        }
    }

    // Reads position, length and rendered-frame stats on the native worker.
    private void pollFrames() {
        // Skips if a poll is already queued or no media is loaded. The attempt number is captured
        // so a result that arrives after a restart is ignored.
        if (statsPending || nativePlayer == null || !opened) return;
        statsPending = true;
        int generation = attempt;
        command(() -> {
            long time = nativePlayer.getTime();
            long length = nativePlayer.getLength();
            boolean seekable = nativePlayer.isSeekable();
            IMedia media = nativePlayer.getMedia();
            long rendered = 0L;
            try {
                IMedia.Stats stats = media == null ? null : media.getStats();
                // displayedPictures counts pictures shown for the current media; any positive
                // count marks that a frame was rendered.
                if (stats != null) rendered = Math.max(0, stats.displayedPictures);
            } finally {
                if (media != null) media.release();
            }
            long output = rendered;
            ui.post(() -> {
                statsPending = false;
                if (closed || generation != attempt) return;
                // Negative times and non-positive lengths from LibVLC leave the previous values in
                // place.
                if (time >= 0) position = time;
                if (length > 0) duration = length;
                this.seekable = seekable;
                // Recovery gets progress samples only while playback is wanted.
                if (want) {
                    recovery.sample(SystemClock.elapsedRealtime(), position, output);
                }
                if (output > 0) {
                    frame = true;
                    guard.rendered();
                }
            });
        });
    }

    /**
     * Reads track lists on the worker and publishes a new Tracks object on the main thread.
     */
    private void refreshTracks() {
        command(() -> {
            MediaPlayer player = nativePlayer;
            MediaPlayer.TrackDescription[] audio = player.getAudioTracks();
            MediaPlayer.TrackDescription[] text = player.getSpuTracks();
            int selectedAudio = player.getAudioTrack();
            int selectedText = player.getSpuTrack();
            List<Tracks.Group> nextGroups = new ArrayList<>();
            group(nextGroups, audio, selectedAudio, false);
            group(nextGroups, text, selectedText, true);
            ui.post(() -> {
                if (closed) return;
                tracks = new Tracks(nextGroups);
                for (Player.Listener listener : copy()) {
                    listener.onTracksChanged(tracks);
                }
            });
        });
    }

    /** Adds a track group built from LibVLC track descriptions; each
     * format id is the native track id used for selection. */
    private void group(List<Tracks.Group> out,
                       MediaPlayer.TrackDescription[] values, int selected,
                       boolean text) {
        // Builds one group of audio or text formats whose ids are the native track ids. Entries
        // with negative ids are left out, and no group is added when nothing is left.
        if (values == null) return;
        List<Format> formats = new ArrayList<>();
        for (MediaPlayer.TrackDescription value : values) {
            if (value.id < 0) continue;
            formats.add(new Format.Builder()
                    .setId(String.valueOf(value.id))
                    .setLabel(value.name)
                    .setSampleMimeType(text ? "text/vtt" : "audio/unknown")
                    .build());
        }
        if (!formats.isEmpty()) {
            boolean[] selectedFlags = new boolean[formats.size()];
            int[] support = new int[formats.size()];
            for (int index = 0; index < formats.size(); index++) {
                // Marks the format whose id equals the native selection; for example, selected 2
                // marks the format with id "2", and -1 marks none.
                selectedFlags[index] = Integer.parseInt(formats.get(index).id) == selected;
                support[index] = C.FORMAT_HANDLED;
            }
            // Groups are non-adaptive, and every track is reported as handled.
            out.add(new Tracks.Group(
                    new TrackGroup(text ? "vlc-text" : "vlc-audio",
                            formats.toArray(new Format[0])),
                    false, support, selectedFlags));
        }
    }

    /**
     * Applies the parameters on the worker in this order: subtitles off if text is disabled, then
     * the first valid audio track when no audio override exists, then the overrides, so an
     * explicit choice always wins.
     */
    @Override public void setTrackSelectionParameters(
            TrackSelectionParameters nextValue) {
        selection = nextValue;
        command(() -> {
            if (nativePlayer == null) return;
            // A disabled text track type turns subtitles off natively.
            if (nextValue.disabledTrackTypes.contains(C.TRACK_TYPE_TEXT)) {
                nativePlayer.setSpuTrack(-1);
            }
            // Without an audio override, select the first valid audio
            // track. Explicit overrides are applied below.
            boolean overrideAudio = false;
            for (TrackSelectionOverride override : nextValue.overrides.values()) {
                if (override.getType() == C.TRACK_TYPE_AUDIO) {
                    overrideAudio = true;
                }
            }
            if (!overrideAudio) {
                MediaPlayer.TrackDescription[] audio =
                        nativePlayer.getAudioTracks();
                if (audio != null) {
                    for (MediaPlayer.TrackDescription value : audio) {
                        if (value.id >= 0) {
                            nativePlayer.setAudioTrack(value.id);
                            break;
                        }
                    }
                }
            }
            for (TrackSelectionOverride override :
                    nextValue.overrides.values()) {
                // Only the first index of each override is used, since LibVLC selects one track
                // per type.
                if (override.trackIndices.isEmpty()) continue;
                String id = override.mediaTrackGroup.getFormat(
                        override.trackIndices.get(0)).id;
                // The id was written by group() from the native track id, so it parses back to
                // that id.
                int nativeId = Integer.parseInt(id);
                if (override.getType() == C.TRACK_TYPE_TEXT) {
                    nativePlayer.setSpuTrack(nativeId);
                } else if (override.getType() == C.TRACK_TYPE_AUDIO) {
                    nativePlayer.setAudioTrack(nativeId);
                }
            }
            refreshTracks();
        });
    }

    /**
     * Crop with a valid ratio forces "w:h", for example "16:9"; otherwise the ratio is cleared so
     * the native aspect is used. An unchanged value is skipped, and the stored value is reapplied
     * by openNative() after restarts.
     */
    void pictureSize(boolean crop, int ratioWidth, int ratioHeight) {
        String next = crop && ratioWidth > 0 && ratioHeight > 0
                ? ratioWidth + ":" + ratioHeight : "";
        if (next.equals(pictureRatio)) return;
        pictureRatio = next;
        command(() -> {
            if (nativePlayer == null) return;
            nativePlayer.setScale(0f);
            nativePlayer.setAspectRatio(next.isEmpty() ? null : next);
        });
    }

    /**
     * Ignored until the views are attached; a native failure ends playback with fail().
     */
    void windowSize(int width, int height) {
        if (!attached || nativePlayer == null || closed) return;
        try {
            nativePlayer.getVLCVout().setWindowSize(width, height);
        } catch (RuntimeException | LinkageError geometryFailure) {
            PlayerDiagnostics.error("VLC", "resize_surface", geometryFailure);
            fail();
        }
    }

    /**
     * PlaybackRecovery decides from time and position whether another reconnect is allowed; once
     * the budget is spent, playback fails.
     */
    private void reconnect(String reason) {
        if (closed || !want) return;
        if (!recovery.allowRetry(SystemClock.elapsedRealtime(), position)) {
            fail();
            return;
        }
        PlayerDiagnostics.event("VLC", reason);
        restart();
    }

    private final Runnable watch = new Runnable() {
        // Reposts itself every 500 ms until close() removes all callbacks on the handler.
        @Override public void run() {
            if (closed) return;
            // Polls native state every 500 ms while playback is wanted;
            // while paused only the stall detector is suspended.
            if (want) {
                pollFrames();
                int result = guard.action(SystemClock.elapsedRealtime());
                if (result == 1) {
                    // Startup guard asks for a software decoding retry.
                    PlayerDiagnostics.event("VLC", "startup_software_retry");
                    software = true;
                    restart();
                } else if (result == 2) {
                    // Startup guard gave up.
                    fail();
                } else if (error == null && state != Player.STATE_ENDED
                        && recovery.stalled(SystemClock.elapsedRealtime(),
                        true, frame)) {
                    reconnect("stalled");
                }
            } else {
                recovery.suspend(SystemClock.elapsedRealtime());
            }
            ui.postDelayed(this, 500);
        }
    };

    /**
     * Each release step is guarded separately, so a failing stop still releases the player and the
     * engine.
     */
    private static void dispose(MediaPlayer player, LibVLC vlc) {
        if (player != null) {
            try {
                player.stop();
            } catch (RuntimeException | LinkageError stop) {
                PlayerDiagnostics.error("VLC", "stop", stop);
            }
            try {
                player.release();
            } catch (RuntimeException | LinkageError release) {
                PlayerDiagnostics.error("VLC", "release", release);
            }
        }
        if (vlc != null) {
            try {
                vlc.release();
            } catch (RuntimeException | LinkageError release) {
                PlayerDiagnostics.error("VLC", "engine_release", release);
            }
        }
    }

    /**
     * Safe to call again, since the released flag makes later calls return. Views are detached on
     * the calling thread first; the native objects are freed on the worker after the tasks already
     * queued, which return early because closed is set. The worker is shut down in the same task.
     */
    void close() {
        if (released) return;
        released = true;
        closed = true;
        want = false;
        // Removes the watch loop; pending result posts see closed and return, and a pending engine
        // post disposes the new engine.
        ui.removeCallbacks(watch);
        listeners.clear();
        MediaPlayer player = nativePlayer;
        LibVLC vlc = engine;
        if (player != null) {
            try {
                player.setEventListener(null);
            } catch (RuntimeException | LinkageError detach) {
                PlayerDiagnostics.error("VLC", "detach_listener", detach);
            }
            try {
                if (attached) player.getVLCVout().detachViews();
            } catch (RuntimeException | LinkageError detach) {
                PlayerDiagnostics.error("VLC", "detach_surface", detach);
            }
        }
        try {
            worker.execute(() -> {
                try {
                    dispose(player, vlc);
                } finally {
                    worker.shutdown();
                }
            });
        } catch (RejectedExecutionException gone) {
            PlayerDiagnostics.error("VLC", "cleanup_rejected", gone);
            // If the worker already rejects tasks, cleanup still runs on a one-off thread.
            new Thread(() -> dispose(player, vlc), "VLC-cleanup").start();
        }
    }

    /**
     * Reads the two bundled licence texts from assets and shows them in a scrollable dialog. Any
     * failure, such as a missing asset, shows no dialog.
     */
    void licences(Activity activity) {
        try {
            StringBuilder text = new StringBuilder();
            for (String name : new String[] {
                    "LIBVLC-NOTICE.txt", "LGPL-2.1.txt"}) {
                try (BufferedReader reader = new BufferedReader(
                        new InputStreamReader(context.getAssets().open(
                                "licenses/" + name)))) {
                    for (String line; (line = reader.readLine()) != null;
                         ) {
                        text.append(line).append('\n');
                    }
                }
            }
            TextView content = new TextView(activity);
            content.setPadding(24, 16, 24, 16);
            content.setText(text);
            ScrollView scroll = new ScrollView(activity);
            scroll.addView(content);
            new AlertDialog.Builder(activity).setTitle("LibVLC licences")
                    .setView(scroll).setPositiveButton("Close", null)
                    .show();
        } catch (Exception ignored) {
        }
    }
}
