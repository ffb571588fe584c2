/*
 * Exercises the two playback engines, Media3 ExoPlayer inside ViewActivity and the separate
 * VlcPlayerActivity, with demo and provider content. Tests read private fields (player,
 * media3Recovery, bridge) by reflection, so renaming those fields breaks them. VLC is started for
 * result: a test captures the intent, builds the VLC activity from it, and hands its result back
 * with receiveResult, which is how the main activity returns to the detail page or starts another
 * episode. The controls helper shows hidden VLC controls with one key press.
 */
package zenretec.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import androidx.media3.common.C;
import androidx.media3.exoplayer.ExoPlayer;

import java.time.Duration;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land")
public class PlaybackTest {
    @Test public void media3ResumesAndShowsItsControls() {
        ViewActivity activity = App.demo();
        // 60 000 of 600 000 ms counts as unfinished under WatchRules, so Play resumes from there.
        activity.getSharedPreferences("movie-history", 0).edit().putString("demo",
                "[{\"id\":\"101\",\"item\":{\"stream_id\":\"101\",\"name\":\"Blue Horizon\"},\"position\":60000,\"duration\":600000}]").commit();
        App.click(activity, "Blue Horizon");
        App.settle(() -> App.shows(activity, "▶ Play"));
        App.click(activity, "▶ Play");
        ExoPlayer player = ReflectionHelpers.getField(activity, "player");
        // The resume position is already set when Play returns, before anything settles.
        assertEquals(60_000, player.getCurrentPosition());
        App.settle(() -> true);
        // Each player control is found by its content description.
        for (String control : new String[] {"Back", "Play", "Back 10 seconds", "Forward 10 seconds", "Audio track", "Subtitles", "Picture size", "Mute", "Add / remove from My List"})
            assertTrue(control, App.find(App.root(activity), control) != null);
        App.click(activity, "Mute");
        // Mute sets the ExoPlayer volume to exactly zero.
        assertEquals(0f, player.getVolume(), 0f);
        App.click(activity, "Back");
        App.settle(() -> App.shows(activity, "▶ Play"));
    }

    /**
     * Stopping the server after the detail page loads makes the stream fail; recovery retries
     * once, then VLC is started for result with the same URL, the automatic flag and an on-screen
     * message.
     */
    @Test public void media3FailureReconnectsThenHandsOverToVlc() throws Exception {
        // Port 0 lets the system pick a free port; server.base() gives the resulting address.
        playerapi.PlayerApiServer server = playerapi.PlayerApiServer.start(0);
        ViewActivity activity = App.provider(server.base(), "tester", "secret");
        App.settle(() -> App.find(App.root(activity), "Desert Song") != null);
        App.click(activity, "Desert Song");
        App.settle(() -> App.shows(activity, "▶ Play"));
        server.stop();
        App.click(activity, "▶ Play");
        String url = App.playing(activity);
        // The URL path carries user, password, stream id 302 and the container extension.
        assertTrue(url, url.endsWith("/movie/tester/secret/302.mp4"));
        App.until(() -> ((PlaybackRecovery) ReflectionHelpers.getField(activity, "media3Recovery")).retries() == 1);
        App.until(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        Intent vlc = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(VlcPlayerActivity.class.getName(), vlc.getComponent().getClassName());
        assertEquals(url, vlc.getStringExtra("url"));
        assertTrue(vlc.getBooleanExtra("automatic", false));
        assertTrue(App.shows(activity, "Media3 could not play this video. Trying VLC…"));
    }

    @Test public void vlcPlaysKeepsHistoryBookmarksShowsLicencesAndReturns() throws Exception {
        ViewActivity activity = App.demo();
        // Choosing VLC (Built-in) under Settings then Player makes Play start VlcPlayerActivity
        // instead of Media3.
        App.click(activity, "Settings");
        App.settle(() -> App.shows(activity, "Player"));
        App.click(activity, "Player");
        App.settle(() -> App.shows(activity, "VLC (Built-in)"));
        App.click(activity, "VLC (Built-in)");
        App.click(activity, "Home");
        App.settle(() -> App.find(App.root(activity), "Red Signal") != null);
        App.click(activity, "Red Signal");
        App.settle(() -> App.shows(activity, "▶ Play"));
        App.click(activity, "▶ Play");
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;

        VlcPlayerActivity vlc = Robolectric.buildActivity(VlcPlayerActivity.class, request).setup().get();
        VlcBridge bridge = ReflectionHelpers.getField(vlc, "bridge");
        // VlcBridge takes Media3 TrackSelectionParameters; text tracks are switched off here
        // before playback is checked.
        bridge.setTrackSelectionParameters(bridge.getTrackSelectionParameters().buildUpon().setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true).build());
        // The clip runs 4000 ms, so 00:02 is mid-clip.
        App.until(() -> controls(vlc) && App.shows(vlc, "00:02"));
        App.click(vlc, "Pause");
        // A full second after Pause the clock still reads 00:02, showing playback stopped.
        App.wait(Duration.ofSeconds(1));
        App.settle(() -> App.shows(vlc, "Play"));
        assertTrue(App.shows(vlc, "00:02"));
        App.click(vlc, "Play");
        controls(vlc);
        App.click(vlc, "Add / remove from My List");
        assertEquals("Added to My List", ShadowToast.getTextOfLatestToast());
        App.click(vlc, "Open source licences");
        assertEquals("LibVLC licences", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        App.until(() -> App.shows(vlc, "Playback ended"));
        // When playback ends, VLC stores the item as the first movie-history entry under the demo
        // key, with id 103 and its 4000 ms duration.
        JSONArray history = new JSONArray(vlc.getSharedPreferences("movie-history", 0).getString("demo", "[]"));
        assertEquals("103", history.getJSONObject(0).getString("id"));
        assertEquals(4000, history.getJSONObject(0).getLong("duration"));

        App.click(vlc, "Back");
        assertTrue(vlc.isFinishing());
        // The VLC result is delivered by hand, after which the detail page is shown again.
        shadowOf(activity).receiveResult(request, shadowOf(vlc).getResultCode(), shadowOf(vlc).getResultIntent());
        App.settle(() -> App.shows(activity, "▶ Play"));
    }

    @Test public void vlcEpisodeStepAsksForTheNextEpisode() {
        ViewActivity activity = App.demo();
        // Writing the engine preference picks VLC without going through Settings.
        activity.getSharedPreferences("settings", 0).edit().putString("engine", "VLC").commit();
        App.click(activity, "City Loop");
        App.settle(() -> App.shows(activity, "▶ Play"));
        App.click(activity, "▶ Play");
        App.settle(() -> App.shows(activity, "Season 1"));
        App.click(activity, "Season 1");
        App.settle(() -> App.shows(activity, "City Loop S1E2"));
        App.click(activity, "City Loop S1E2");
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        // S1E2 has episodes on both sides, so the request carries both previous and next flags.
        assertTrue(request.getBooleanExtra("previous", false) && request.getBooleanExtra("next", false));
        Activity vlc = Robolectric.buildActivity(VlcPlayerActivity.class, request).setup().get();
        App.settle(() -> App.shows(vlc, "Next episode"));
        controls(vlc);
        App.click(vlc, "Next episode");
        // Next episode finishes VLC with episodeStep 1; on receiving it, the main activity starts
        // VLC again for S1E3 with demo_c.
        assertEquals(1, shadowOf(vlc).getResultIntent().getIntExtra("episodeStep", 0));
        shadowOf(activity).receiveResult(request, shadowOf(vlc).getResultCode(), shadowOf(vlc).getResultIntent());
        Intent next = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("android.resource://zenretec.net/raw/demo_c", next.getStringExtra("url"));
        assertEquals("City Loop S1E3", next.getStringExtra("title"));
    }

    /** The remote's first arrow press shows hidden player controls. */
    private static boolean controls(Activity player) {
        // Returns true whether or not it pressed a key, so it can lead an App.until condition
        // joined with &&.
        if (!App.shows(player, "Back")) App.press(player, android.view.KeyEvent.KEYCODE_DPAD_UP);
        return true;
    }
}
