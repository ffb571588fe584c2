/*
 * Walks the demo Live TV screen from the home tile through channel search, inline preview, full
 * screen, favourites and refresh. The channel list is reached by position, as the second child of
 * the search field's parent, so a change to that layout breaks channelList. Each search edit is
 * followed by a 200 ms wait before the channel count is checked.
 */
package zenretec.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land")
public class LiveTvTest {
    @Test public void channelsSearchPreviewFullScreenFavouritesGuideAndRefresh() {
        ViewActivity activity = App.demo();
        View root = App.root(activity);
        ((View) App.find(root, "LIVE TV").getParent()).performClick();
        App.settle(() -> App.shows(activity, "Demo News  (2)"));
        LiveTvScreen live = (LiveTvScreen) App.content(activity);
        ListView channels = channelList(live);

        ((EditText) App.find(root, "Search channels")).setText("arena");
        // Typing arena should leave one of the three channels; clearing the text restores all
        // three.
        App.wait(Duration.ofMillis(200));
        App.settle(() -> channels.getCount() == 1);
        ((EditText) App.find(root, "Search channels")).setText("");
        App.wait(Duration.ofMillis(200));
        App.settle(() -> channels.getCount() == 3);

        // A first click on row 1 previews Demo Arena inline with its guide; a second click on the
        // same row goes full screen, and Back only leaves full screen.
        channels.performItemClick(channels.getChildAt(1), 1, 1);
        App.settle(() -> App.shows(activity, "MY ZENRETEC · Demo Arena") && App.texts(root).toString().contains("Demo Arena · Headlines"));
        assertEquals("android.resource://zenretec.net/raw/demo_b", App.playing(activity));
        assertTrue(App.first(live, PlayerScreen.class) != null);
        channels.performItemClick(channels.getChildAt(1), 1, 1);
        assertTrue(live.isFullScreen());
        App.press(activity, android.view.KeyEvent.KEYCODE_BACK);
        assertFalse(live.isFullScreen());

        App.click(activity, "☆ Favourite");
        assertEquals("Added to Live Favourites", ShadowToast.getTextOfLatestToast());
        // The favourite shows up as a new category with a count of one, and the button switches to
        // the filled star.
        App.settle(() -> App.shows(activity, "★ Live Favourites  (1)") && App.shows(activity, "★ Favourite"));

        App.click(activity, "Refresh");
        // Refresh builds a new LiveTvScreen, so content is compared by identity, and no channel is
        // previewed afterwards.
        App.settle(() -> App.content(activity) != live && App.shows(activity, "Choose a channel to preview"));
    }

    private static ListView channelList(LiveTvScreen live) {
        return (ListView) ((ViewGroup) App.find(live, "Search channels").getParent()).getChildAt(1);
    }
}
