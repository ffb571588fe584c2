/*
 * Plays a chosen stream either in an embedded ExoPlayer screen or by launching VlcPlayerActivity,
 * depending on engine(), and moves between the two when one fails or returns. playAt resets the
 * per-session fields and builds the player and PlayerScreen. monitorMedia3 then adds a listener
 * and a once-per-second poll on fallbackClock that feed PlaybackRecovery and PlaybackWatchdog.
 * Failures go through queueMedia3Recovery to failMedia3, which reconnects in place, hands off to
 * VLC in Automatic mode, or shows a retry prompt. Callbacks capture the player they were built
 * for, so those left over from an older session do nothing. A burst of Back presses opens an exit
 * dialog.
 */
package zenretec.net;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All fields are read and written on the main thread; both Handlers post to the main looper, so
 * poll ticks never run alongside view code.
 */
public final class ViewActivity extends Activity {
    private Portal account;
    private Runnable fallbackMonitor;
    /**
     * Current source, title and start offset, kept so a VLC handoff or a Media3 restart can reopen
     * the same stream at the same point.
     */
    private String fallbackLink = "", fallbackName = "";
    private long fallbackPosition;
    private JSONObject playbackItem;
    private String playbackKind = "";
    private JSONArray playbackEpisodes;
    /**
     * -1 means no episode context; previous is offered only when the index is above 0, and next
     * only when index + 1 is below the episode count.
     */
    private int playbackEpisodeIndex = -1;
    /**
     * Set to 1 while VlcPlayerActivity is open and back to 0 when its result arrives.
     */
    private int externalStage;
    private int pendingExternalStage;
    /**
     * Bumped by every playAt; posted tasks compare a captured copy and skip their work if another
     * playback has started since.
     */
    private volatile int generation;
    /**
     * forceExoOnce is true only while the playAt call inside onActivityResult is running.
     */
    private boolean forceExoOnce, playing, exitOnBackRelease, appForeground, bannerVisible;
    /**
     * media3Recovering stops a second failure being queued while one is pending; media3Failed
     * pauses poll sampling until the user retries.
     */
    private boolean automaticSession, pendingMedia3Failure, media3Recovering, media3Failed;
    /**
     * resumeAfterBackground is played again in onResume, but only if it is still the current
     * player.
     */
    private ExoPlayer player, resumeAfterBackground;
    private long media3Position, media3Duration;

    private TextView message; private LiveTvScreen liveTv; private PlayerScreen playerScreen;
    private Dialog exitPrompt;
    private View lastContentFocus;
    private PlaybackWatchdog playbackWatchdog; private PlaybackRecovery media3Recovery;
    private Runnable bannerTick;
    /**
     * Back-navigation stack; failMedia3 pushes openLiveTv here before a live VLC handoff.
     */
    private final Deque<Runnable> previous = new ArrayDeque<>();
    private final Handler fallbackClock = new Handler(Looper.getMainLooper()), bannerClock = new Handler(Looper.getMainLooper());
    private final List<View> sidebarButtons = new ArrayList<>();
    private String pendingMenuFocus = "";
    private final BackBurst exitBacks = new BackBurst();

    /**
     * Up and Down move focus within the list and stop at its ends, so Up on row 0 stays on row 0.
     * Right is consumed so focus cannot leave sideways; Left and other keys fall through to
     * default handling.
     */
    private void focusSeriesChoices(List<Button> controls) {
        pendingMenuFocus = "";
        if (controls.isEmpty()) return;
        // Captured so the deferred focus request below is dropped if playback starts before it
        // runs.
        int taskGeneration = generation;
        for (int i = 0; i < controls.size(); i++) {
            Button control = controls.get(i);
            control.setId(View.generateViewId());
            int row = i;
            control.setOnKeyListener((v, keyCode, event) -> {
                if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
                if (keyCode == KeyEvent.KEYCODE_DPAD_UP) controls.get(Math.max(0, row - 1)).requestFocus();
                else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) controls.get(Math.min(controls.size() - 1, row + 1)).requestFocus();
                else return keyCode == KeyEvent.KEYCODE_DPAD_RIGHT;
                return true;
            });
        }
        // Posted so focus is taken after layout; it is skipped when the view is detached or the
        // generation has moved on.
        controls.get(0).post(() -> { if (taskGeneration == generation && controls.get(0).isAttachedToWindow()) controls.get(0).requestFocus(); });
    }

    private void sourceOrStream(String url, String type, String id, String extension, String title) {
        // A live request clears any movie or series context, so bookmark and episode controls are
        // not carried over.
        if (type.equals("live")) { playbackItem = null; playbackKind = "live"; playbackEpisodes = null; playbackEpisodeIndex = -1; }
        // Full http(s) URLs are played as given; anything else is treated as an id and resolved
        // through account.
        if (url.startsWith("https://") || url.startsWith("http://")) play(url, title); else stream(type, id, extension, title);
    }

    private void stream(String type, String id, String extension, String title) {
        try {
            // Live streams take liveExtension() as their format; other types use the caller's
            // extension. Any failure while building the URL ends in unavailable().
            String outputFormat = type.equals("live") ? liveExtension() : extension;
            play(account.stream(type, id, outputFormat), title);
        } catch (Exception ignored) { unavailable(); }
    }

    /**
     * The start offset comes from resumeMovie().
     */
    private void play(String url, String title) { playAt(url, title, resumeMovie()); }
    private void playAt(String url, String title, long start) {
        // A negative start is clamped to 0, and 0 means no seek later.
        long position = Math.max(0L, start);
        // Clears every per-session flag so a failure left over from the previous stream cannot
        // carry into this one.
        fallbackLink = url; fallbackName = title; fallbackPosition = position; externalStage = 0; pendingExternalStage = 0; pendingMedia3Failure = false;
        automaticSession = engine().equals("Automatic");
        // The VLC engine hands off to the VLC activity and returns before any ExoPlayer is built.
        if (engine().equals("VLC")) { if (openInternalVlc()) return; Toast.makeText(this, "External player unavailable. Opening Media3.", Toast.LENGTH_SHORT).show(); automaticSession = false; }
        // generation is bumped before release() so any posted work tied to the old player sees a
        // mismatch and does nothing.
        generation++; release(); playing = true; getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        player = new ExoPlayer.Builder(this).build();
        Runnable bookmark = null; if (playbackItem != null) bookmark = () -> bookmark(playbackKind, playbackItem);

        // Each episode step is only wired when its neighbour exists. For example, index 0 of 3
        // episodes gets next but not previous.
        Runnable previousEpisode = playbackEpisodes != null && playbackEpisodeIndex > 0 ? () -> stepEpisode(-1) : null; Runnable nextEpisode = playbackEpisodes != null && playbackEpisodeIndex + 1 < playbackEpisodes.length() ? () -> stepEpisode(1) : null; setContentView(playerScreen = new PlayerScreen(this, player, title, this::navigateBack, bookmark, previousEpisode, nextEpisode)); if ("live".equals(playbackKind)) { playerScreen.setLiveFavouriteMode(); }
        // The monitor is attached before prepare() so early errors are caught; the seek runs only
        // when the start is positive.
        monitorMedia3(); player.setMediaItem(MediaItem.fromUri(url)); if (position > 0) player.seekTo(position); startMovieWatch(); player.prepare(); player.play();
    }

    private void monitorMedia3() {
        // Live playback outside Automatic mode gets no listener and no poll, so its errors are
        // never routed to recovery here.
        boolean live = liveTv != null || "live".equals(playbackKind); if (live && !automaticSession) return;
        ExoPlayer expected = player; media3Position = Math.max(0L, fallbackPosition); media3Duration = 0L; media3Recovering = false; media3Failed = false;
        // The watchdog allows 20000 ms for live and 10000 ms otherwise, measured on the
        // elapsedRealtime clock.
        media3Recovery = new PlaybackRecovery(SystemClock.elapsedRealtime()); playbackWatchdog = new PlaybackWatchdog(SystemClock.elapsedRealtime(), media3Position, liveTv != null || "live".equals(playbackKind) ? 20000L : 10000L);
        player.addListener(new Player.Listener() {
            @Override public void onRenderedFirstFrame() { if (player == expected && playbackWatchdog != null) playbackWatchdog.renderedFrame(); }
            // After a user seek, the new position is recorded and the watchdog suspended, so the
            // jump is not read as a stall.
            @Override public void onPositionDiscontinuity(Player.PositionInfo oldPosition, Player.PositionInfo newPosition, int reason) { if (player == expected && reason == Player.DISCONTINUITY_REASON_SEEK) { media3Position = Math.max(0L, newPosition.positionMs); playbackWatchdog.suspend(SystemClock.elapsedRealtime(), media3Position); } }
            // An ended state counts as a failure only when PlaybackEnd.interrupted rejects the
            // last known position and duration as a real end.
            @Override public void onPlaybackStateChanged(int playbackState) { if (player == expected && !live && playbackState == Player.STATE_ENDED && PlaybackEnd.interrupted(media3Position, media3Duration)) queueMedia3Recovery(expected); }
            @Override public void onPlayerError(PlaybackException ignored) { if (player == expected) queueMedia3Recovery(expected); }
        });
        // The chain reposts itself only while this player is current, the app is in the foreground
        // and a watchdog exists; once any of these fails, the poll stops. Progress is sampled only
        // while the player is actually playing, otherwise recovery timing is suspended.
        fallbackMonitor = new Runnable() { @Override public void run() { if (player == expected && appForeground && playbackWatchdog != null) { if (!media3Failed) { long now = SystemClock.elapsedRealtime(); if (player.getPlaybackState() != Player.STATE_ENDED && player.getPlayerError() == null) { media3Position = Math.max(0L, player.getCurrentPosition()); if (player.getDuration() > 0L) media3Duration = player.getDuration(); if (player.getPlayWhenReady() && player.getPlaybackSuppressionReason() == Player.PLAYBACK_SUPPRESSION_REASON_NONE) media3Recovery.sample(now, media3Position, 0L); else media3Recovery.suspend(now); }
            boolean active = player.getPlayWhenReady() && player.getPlaybackSuppressionReason() == Player.PLAYBACK_SUPPRESSION_REASON_NONE; if (playbackWatchdog.expired(now, media3Position, active, player.getPlaybackState() == Player.STATE_BUFFERING, player.getPlaybackState() == Player.STATE_ENDED)) queueMedia3Recovery(expected); }
            fallbackClock.postDelayed(this, 1000L); } } };
        // The first tick runs one second after setup.
        fallbackClock.postDelayed(fallbackMonitor, 1000L);
    }

    /**
     * pendingMedia3Failure is set before posting, so a failure raised in the background is
     * replayed by onResume instead of being lost.
     */
    private void queueMedia3Recovery(ExoPlayer expected) { if (player != expected || media3Recovering || media3Failed) return; pendingMedia3Failure = true; media3Recovering = true; if (appForeground) fallbackClock.post(() -> failMedia3(expected)); }
    private void failMedia3(ExoPlayer expected) {
        if (player != expected || media3Failed) return;
        // In the background the failure is kept for onResume rather than handled now.
        if (!appForeground) { pendingMedia3Failure = true; return; }
        // A player the user paused is not recovered, and the in-progress flag is cleared.
        pendingMedia3Failure = false; if (!expected.getPlayWhenReady()) { media3Recovering = false; return; }
        long now = SystemClock.elapsedRealtime();
        boolean continuousLive = liveTv != null || "live".equals(playbackKind);
        // On-demand streams that PlaybackRecovery still allows restart the same player at the last
        // position, with a fresh 20000 ms watchdog.
        if (!continuousLive && media3Recovery.allowRetry(now, media3Position)) { PlayerDiagnostics.event("Exo", "reconnect"); expected.stop(); expected.seekTo(media3Position); playbackWatchdog = new PlaybackWatchdog(now, media3Position, 20000L); expected.prepare(); expected.play(); media3Recovering = false; return; }
        media3Recovering = false;
        // Automatic mode hands off to VLC at the last Media3 position. From live TV it first
        // pushes openLiveTv so Back returns there.
        if (automaticSession) { PlayerDiagnostics.event("Exo", "automatic_fallback"); fallbackPosition = media3Position; if (liveTv != null) previous.push(this::openLiveTv); screen("Automatic Player"); message.setText("Media3 could not play this video. Trying VLC…"); openInternalVlc(); return; }
        // Otherwise playback is paused and a retry prompt is shown. Retry resets recovery and
        // requeues, so it passes back through the reconnect path above.
        media3Failed = true; expected.pause(); if (playerScreen != null) playerScreen.playbackFailed(() -> { if (player != expected) return; media3Recovery.reset(SystemClock.elapsedRealtime(), media3Position); media3Failed = false; media3Recovering = false; expected.play(); queueMedia3Recovery(expected); });
    }

    private boolean openInternalVlc() {
        // The previous and next flags use the same bounds as the in-app player's episode buttons.
        Intent intent = new Intent(this, VlcPlayerActivity.class).putExtra("url", fallbackLink).putExtra("title", fallbackName).putExtra("position", fallbackPosition).putExtra("automatic", automaticSession).putExtra("live", "live".equals(playbackKind)).putExtra("previous", playbackEpisodes != null && playbackEpisodeIndex > 0).putExtra("next", playbackEpisodes != null && playbackEpisodeIndex + 1 < playbackEpisodes.length());
        // History gets only a fixed subset of movie keys; any JSON error drops the history extras
        // and the launch still goes ahead.
        if (account != null && "movie".equals(playbackKind) && playbackItem != null) { try { JSONObject item = new JSONObject(); String[] keys = {"stream_id", "name", "stream_icon", "cover", "container_extension", "rating", "rating_5based"}; for (String key : keys) if (playbackItem.has(key)) item.put(key, playbackItem.opt(key)); intent.putExtra("historyScope", savedKey()).putExtra("historyItem", item.toString()); } catch (Exception ignored) { } }
        if (account != null && playbackItem != null) { intent.putExtra("bookmarkScope", savedKey()).putExtra("bookmarkKind", playbackKind).putExtra("bookmarkItem", playbackItem.toString()); }
        // ExoPlayer is released before launch; request code 7401 is the one onActivityResult waits
        // for.
        release(); externalStage = 1; startActivityForResult(intent, 7401); return true;
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // documentResult gets the first chance at every result; any other request code is ignored.
        super.onActivityResult(requestCode, resultCode, data); if (documentResult(requestCode, resultCode, data)) return; if (requestCode != 7401) return; externalStage = 0;
        // The VLC side can ask for Media3 at a given position. forceExoOnce is cleared in finally
        // even if playAt throws.
        if (data != null && data.getBooleanExtra("useMedia3", false)) { long p = data.getLongExtra("position", fallbackPosition); fallbackPosition = p; forceExoOnce = true; try { playAt(fallbackLink, fallbackName, p); } finally { forceExoOnce = false; } return; }
        // A nonzero episodeStep moves through episodes; a missing result or a zero step navigates
        // back.
        int step = data == null ? 0 : data.getIntExtra("episodeStep", 0); if (step != 0) stepEpisode(step); else navigateBack();
    }

    /**
     * Restarts the player paused for the background only if it is still current, then handles any
     * failure deferred while away.
     */
    @Override protected void onResume() { super.onResume(); appForeground = true; ExoPlayer resumed = resumeAfterBackground; resumeAfterBackground = null; if (resumed != null && resumed == player && playing) resumed.play(); if (pendingMedia3Failure && player != null) failMedia3(player); }

    @Override public boolean dispatchKeyEvent(KeyEvent key) {
        if (key.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (key.getAction() == KeyEvent.ACTION_DOWN) {
                // Back auto-repeats are swallowed while an exit is armed.
                if (key.getRepeatCount() > 0 && exitOnBackRelease) return true;
                // Only the first down of each Back press counts towards the burst; once exitBacks
                // reports one, the key is consumed and the dialog waits for the release.
                if (key.getRepeatCount() == 0 && exitBacks.press(SystemClock.elapsedRealtime())) { exitOnBackRelease = true; return true; }
            }
            if (key.getAction() == KeyEvent.ACTION_UP && exitOnBackRelease) { exitOnBackRelease = false; showExitConfirmation(); return true; }
        } else if (key.getAction() == KeyEvent.ACTION_DOWN) { exitBacks.reset(); exitOnBackRelease = false; }
        // Remembers the last focused content view, leaving out sidebar buttons, so focus can
        // return to it later.
        View focused = getCurrentFocus(); if (focused != null && !sidebarButtons.contains(focused) && focused.isAttachedToWindow()) lastContentFocus = focused;
        // While playing, PlayerScreen handles remote keys before normal dispatch.
        if (playing && playerScreen != null && playerScreen.remote(key)) return true; return super.dispatchKeyEvent(key);
    }

    private void showExitConfirmation() {
        // Does nothing while finishing or while a prompt is already showing.
        if (isFinishing() || (exitPrompt != null && exitPrompt.isShowing())) return;
        exitBacks.reset();
        View focused = getCurrentFocus();
        // The banner is treated as hidden while the dialog is up; its old state is restored on
        // dismiss.
        boolean restoreBanner = bannerVisible;
        bannerVisible = false;
        Dialog dialog = new Dialog(this);
        exitPrompt = dialog;
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(false);

        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER_HORIZONTAL);
        pad(content, 24, 22);
        content.setBackground(supportFrame());

        ImageView icon = new ImageView(this);
        icon.setImageDrawable(new NavIcon("Power"));
        icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(dp(48), dp(48));
        content.addView(icon, iconParams);

        TextView title = new TextView(this);
        title.setText("Exit MY ZENRETEC?");
        title.setTextSize(23);
        title.setTextColor(0xFFFFFFFF);
        title.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        title.setGravity(Gravity.CENTER);
        pad(title, 0, 12);
        content.addView(title, new LinearLayout.LayoutParams(-1, -2));

        TextView helper = new TextView(this);
        helper.setText("Are you sure you want to close the app?");
        helper.setTextColor(0xFFB8DFFF);
        helper.setTextSize(15);
        helper.setGravity(Gravity.CENTER);
        content.addView(helper, new LinearLayout.LayoutParams(-1, -2));

        LinearLayout actions = new LinearLayout(this);
        LinearLayout.LayoutParams actionParams = new LinearLayout.LayoutParams(-1, -2);
        actionParams.topMargin = dp(22);
        content.addView(actions, actionParams);

        Button cancel = new Button(this);
        Button exit = new Button(this);
        // Two equal-weight buttons with an 8 dp gap between them.
        Button[] buttons = {cancel, exit};
        String[] labels = {"Cancel", "Exit"};
        for (int i = 0; i < buttons.length; i++) {
            Button button = buttons[i];
            button.setText(labels[i]);
            button.setAllCaps(false);
            button.setTextColor(0xFFFFFFFF);
            button.setTextSize(18);
            button.setTypeface(null, Typeface.BOLD);
            button.setBackground(focusBackground());
            button.setId(View.generateViewId());
            LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(0, dp(52), 1);
            int spacing = dp(8);
            if (i == 0) buttonParams.rightMargin = spacing;
            else buttonParams.leftMargin = spacing;
            actions.addView(button, buttonParams);
        }
        cancel.setNextFocusRightId(exit.getId());
        exit.setNextFocusLeftId(cancel.getId());
        // Up, Down and each outer edge point at the button itself, so the D-pad cannot move focus
        // out of the pair.
        for (Button button : buttons) {
            button.setNextFocusUpId(button.getId());
            button.setNextFocusDownId(button.getId());
        }
        cancel.setNextFocusLeftId(cancel.getId());
        exit.setNextFocusRightId(exit.getId());
        cancel.setOnClickListener(clicked -> dialog.dismiss());
        exit.setOnClickListener(clicked -> {
            // Progress is saved before the task is finished and removed.
            saveMovieProgress();
            dialog.dismiss();
            finishAndRemoveTask();
        });

        TextView hint = new TextView(this);
        hint.setText("Use ◀ ▶ to choose · Press OK to confirm");
        hint.setTextColor(0xFFB8DFFF);
        hint.setTextSize(12);
        hint.setGravity(Gravity.CENTER);
        pad(hint, 0, 18);
        content.addView(hint, new LinearLayout.LayoutParams(-1, -2));

        dialog.setContentView(content);
        // Back is consumed on both down and up but dismisses only on up, so the key does not reach
        // the activity underneath.
        dialog.setOnKeyListener((d, keyCode, event) -> {
            if (keyCode != KeyEvent.KEYCODE_BACK) return false;
            if (event.getAction() == KeyEvent.ACTION_UP) dialog.dismiss();
            return true;
        });
        // Clears the exit state so the next burst starts from zero; when the activity is
        // finishing, nothing is restored.
        dialog.setOnDismissListener(d -> {
            exitPrompt = null;
            exitBacks.reset();
            exitOnBackRelease = false;
            if (isFinishing()) return;
            bannerVisible = restoreBanner;
            // Restarts the banner hide timer with a full 6000 ms instead of resuming the old one.
            if (restoreBanner && bannerTick != null) {
                bannerClock.removeCallbacks(bannerTick);
                bannerClock.postDelayed(bannerTick, 6000);
            }
            if (focused != null && focused.isAttachedToWindow()) focused.requestFocus();
        });
        dialog.show();
        // Window attributes are set after show(). The width is the smaller of 550 dp and the
        // screen width minus 48 dp.
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            WindowManager.LayoutParams attrs = window.getAttributes();
            attrs.dimAmount = 0.72f;
            attrs.width = Math.min(dp(550), getResources().getDisplayMetrics().widthPixels - dp(48));
            attrs.height = WindowManager.LayoutParams.WRAP_CONTENT;
            window.setAttributes(attrs);
        }
        // Cancel takes focus first, so a stray OK does not close the app.
        cancel.requestFocus();
    }

}
