/*
 * Stand-in for LibVLC's MediaPlayer (see LibVLC in this folder). It keeps the playback clock of the
 * loaded Media without decoding it: play() opens the source, then reports buffering, playing, the
 * length and one audio track, and moves the time forward on the main looper every 250 ms while it
 * plays, counting 25 displayed pictures a second; the end of a known length reports EndReached. A
 * source that cannot be opened reports EncounteredError. Events reach the listener on the main
 * looper, as LibVLC delivers them.
 */
package org.videolan.libvlc;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.SurfaceView;

import java.util.ArrayList;
import java.util.List;

import org.videolan.libvlc.interfaces.IMedia;
import org.videolan.libvlc.interfaces.IVLCVout;

public class MediaPlayer {
    private static final long TICK = 250;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Output output = new Output();
    private volatile EventListener listener;
    private Media media;
    private boolean opened, playing, released;
    private long length = -1, time, resumedAt;
    private int audioTrack = -1;

    /**
     * The LibVLC argument is ignored here, whereas LibVLC creates the native player from that
     * instance.
     */
    public MediaPlayer(LibVLC vlc) { }

    public IVLCVout getVLCVout() { return output; }

    public void setEventListener(EventListener listener) { this.listener = listener; }

    public synchronized void setMedia(Media media) { stopClock(); this.media = media; opened = false; time = 0; }

    public synchronized IMedia getMedia() { return media; }

    public synchronized void play() {
        if (released || media == null || playing) return;
        if (!opened) {
            send(Event.Buffering, 0f, 0, false);
            try { length = media.open(); } catch (Exception failure) { send(Event.EncounteredError, 0, 0, false); return; }
            opened = true;
            audioTrack = 1;
            send(Event.LengthChanged, 0, length, false);
            send(Event.SeekableChanged, 0, 0, length > 0);
            send(Event.ESAdded, 0, 0, false);
        }
        playing = true;
        resumedAt = SystemClock.uptimeMillis();
        send(Event.Playing, 0, 0, false);
        send(Event.Buffering, 100f, 0, false);
        main.postDelayed(clock, TICK);
    }

    public synchronized void pause() {
        if (!playing) return;
        time = getTime();
        stopClock();
        send(Event.Paused, 0, 0, false);
    }

    public synchronized void stop() { stopClock(); opened = false; time = 0; audioTrack = -1; }

    public synchronized void release() { stopClock(); released = true; output.detachViews(); }

    public synchronized long getTime() { return playing ? time + SystemClock.uptimeMillis() - resumedAt : time; }

    public synchronized long getLength() { return opened ? length : -1; }

    public synchronized boolean isSeekable() { return opened && length > 0; }

    /**
     * Only the stored clock is moved, clamped to 0 and to a known length, with nothing read from
     * the source, whereas LibVLC seeks within the stream.
     */
    public synchronized void setTime(long target) {
        time = Math.max(0, length > 0 ? Math.min(target, length) : target);
        resumedAt = SystemClock.uptimeMillis();
        send(Event.TimeChanged, 0, time, false);
    }

    public synchronized TrackDescription[] getAudioTracks() { return opened ? new TrackDescription[] {new TrackDescription(1, "Track 1")} : null; }

    public TrackDescription[] getSpuTracks() { return null; }

    public synchronized int getAudioTrack() { return audioTrack; }

    /**
     * There are no subtitle tracks, so none is ever selected.
     */
    public int getSpuTrack() { return -1; }

    /**
     * Does nothing in this stub, whereas LibVLC switches the shown subtitles to the given track.
     */
    public void setSpuTrack(int id) { }

    public synchronized void setAudioTrack(int id) { if (opened && id == 1) audioTrack = id; }

    /**
     * Volume, scale and aspect ratio only shape the sound and picture, which are not produced.
     */
    public void setVolume(int volume) { }

    public void setScale(float scale) { }

    public void setAspectRatio(String ratio) { }

    private void stopClock() { playing = false; main.removeCallbacks(clock); }

    private final Runnable clock = new Runnable() {
        @Override public void run() {
            synchronized (MediaPlayer.this) {
                if (!playing) return;
                long now = SystemClock.uptimeMillis(), elapsed = now - resumedAt;
                media.displayedPictures += (int) (elapsed * 25 / 1000);
                time += elapsed;
                resumedAt = now;
                if (length > 0 && time >= length) {
                    time = length;
                    send(Event.TimeChanged, 0, time, false);
                    stopClock();
                    send(Event.EndReached, 0, 0, false);
                    return;
                }
                send(Event.TimeChanged, 0, time, false);
                main.postDelayed(this, TICK);
            }
        }
    };

    private void send(int type, float buffering, long value, boolean seekable) {
        Event event = new Event(type, buffering, value, seekable);
        main.post(() -> { EventListener target = listener; if (target != null && !released) target.onEvent(event); });
    }

    public interface EventListener {
        void onEvent(Event event);
    }

    public static class Event {
        public static final int Buffering = 0x103, Playing = 0x104, Paused = 0x105, EndReached = 0x109,
                EncounteredError = 0x10a, TimeChanged = 0x10b, SeekableChanged = 0x10e,
                LengthChanged = 0x111, ESAdded = 0x114, ESSelected = 0x116;
        public final int type;
        private final float buffering;
        private final long value;
        private final boolean seekable;

        Event(int type, float buffering, long value, boolean seekable) {
            this.type = type; this.buffering = buffering; this.value = value; this.seekable = seekable;
        }

        public float getBuffering() { return buffering; }

        public long getTimeChanged() { return value; }

        public long getLengthChanged() { return value; }

        public boolean getSeekable() { return seekable; }
    }

    public static class TrackDescription {
        public final int id;
        public final String name;

        TrackDescription(int id, String name) { this.id = id; this.name = name; }
    }

    /**
     * The video output: attaching the views creates the surfaces, then reports a layout as large
     * as the window (or the video view before a window size is set).
     */
    private final class Output implements IVLCVout {
        private final List<Callback> callbacks = new ArrayList<>();
        private SurfaceView video;
        private OnNewVideoLayoutListener layout;
        private int width, height;
        private boolean attached;

        @Override public void setVideoView(SurfaceView view) { video = view; }

        @Override public void setSubtitlesView(SurfaceView view) { }

        @Override public void addCallback(Callback callback) { callbacks.add(callback); }

        @Override public void attachViews(OnNewVideoLayoutListener listener) {
            if (video == null) throw new IllegalStateException("No video view");
            attached = true;
            layout = listener;
            main.post(() -> {
                if (!attached) return;
                for (Callback callback : new ArrayList<>(callbacks)) callback.onSurfacesCreated(this);
                report();
            });
        }

        @Override public void detachViews() {
            if (!attached) return;
            attached = false;
            main.post(() -> { for (Callback callback : new ArrayList<>(callbacks)) callback.onSurfacesDestroyed(this); });
        }

        @Override public void setWindowSize(int width, int height) {
            this.width = width;
            this.height = height;
            if (attached) main.post(this::report);
        }

        private void report() {
            int w = width > 0 ? width : video.getWidth(), h = height > 0 ? height : video.getHeight();
            if (attached && layout != null && w > 0 && h > 0) layout.onNewVideoLayout(this, w, h, w, h, 1, 1);
        }
    }
}
