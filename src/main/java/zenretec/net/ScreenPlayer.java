/*
 * Gives screen code a narrow player facade for playback, volume, seeking, track selection and the
 * video surface, without holding the concrete Media3 player. Exo forwards every call straight to
 * one ExoPlayer, so listeners, tracks, errors and position all live in that player and are shared
 * by everyone holding the facade. Callers attach listeners and a surface, then call prepare before
 * play.
 */
package zenretec.net;

import android.view.SurfaceView;

import androidx.media3.common.C;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;
import androidx.media3.exoplayer.ExoPlayer;

// Screen code only talks to this facade instead of the concrete player.
interface ScreenPlayer {
    void prepare();

    void play();

    void pause();

    void setVolume(float volume);

    void setVideoSurfaceView(SurfaceView surfaceView);

    void addListener(Player.Listener listener);

    void removeListener(Player.Listener listener);

    long getDuration();

    long getCurrentPosition();

    boolean isCurrentMediaItemLive();

    boolean isCurrentMediaItemSeekable();

    void seekTo(long position);

    boolean isPlaying();

    /**
     * True when playback has been requested, which can hold while the player is still buffering,
     * unlike isPlaying.
     */
    boolean wantsToPlay();

    int getPlaybackState();

    PlaybackException getPlayerError();

    float getVolume();

    Tracks getCurrentTracks();

    TrackSelectionParameters getTrackSelectionParameters();

    void setTrackSelectionParameters(TrackSelectionParameters parameters);

    VideoSize getVideoSize();

    final class Exo implements ScreenPlayer {
        private final ExoPlayer player;

        /**
         * Sets the scaling mode once, so decoded frames are scaled to the surface's dimensions;
         * keeping the aspect ratio then depends on how the surface view itself is sized.
         */
        Exo(ExoPlayer player) {
            this.player = player;
            player.setVideoScalingMode(C.VIDEO_SCALING_MODE_SCALE_TO_FIT);
        }

        /**
         * Listeners go onto the wrapped player itself, so removeListener must receive the same
         * instance that was added.
         */
        public void addListener(Player.Listener listener) {
            player.addListener(listener);
        }

        public void removeListener(Player.Listener listener) {
            player.removeListener(listener);
        }

        public long getDuration() {
            return player.getDuration();
        }

        public long getCurrentPosition() {
            return player.getCurrentPosition();
        }

        public boolean isCurrentMediaItemLive() {
            return player.isCurrentMediaItemLive();
        }

        public boolean isCurrentMediaItemSeekable() {
            return player.isCurrentMediaItemSeekable();
        }

        public void seekTo(long position) {
            player.seekTo(position);
        }

        public boolean isPlaying() {
            return player.isPlaying();
        }

        /**
         * Maps to the play-when-ready flag rather than the playback state, so it stays true
         * through buffering.
         */
        public boolean wantsToPlay() {
            return player.getPlayWhenReady();
        }

        public int getPlaybackState() {
            return player.getPlaybackState();
        }

        public PlaybackException getPlayerError() {
            return player.getPlayerError();
        }

        /**
         * Starts loading the current media; until this runs the player stays idle and play alone
         * produces no output.
         */
        public void prepare() {
            player.prepare();
        }

        public void play() {
            player.play();
        }

        public void pause() {
            player.pause();
        }

        public float getVolume() {
            return player.getVolume();
        }

        public void setVolume(float volume) {
            player.setVolume(volume);
        }

        public Tracks getCurrentTracks() {
            return player.getCurrentTracks();
        }

        public TrackSelectionParameters getTrackSelectionParameters() {
            return player.getTrackSelectionParameters();
        }

        public void setTrackSelectionParameters(TrackSelectionParameters parameters) {
            player.setTrackSelectionParameters(parameters);
        }

        public VideoSize getVideoSize() {
            return player.getVideoSize();
        }

        public void setVideoSurfaceView(SurfaceView surfaceView) {
            player.setVideoSurfaceView(surfaceView);
        }
    }
}
