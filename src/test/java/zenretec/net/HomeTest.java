/*
 * Drives the demo account's home screen on a landscape 960 x 540 dp screen through Robolectric. It
 * first waits for the banner title to change, then sends D-pad presses through App.press and
 * checks after each which view holds focus. Focus moves among the banner, the control described
 * "Renew ID", the LIVE TV tile, the "Home" sidebar entry and the movie, series and live rows.
 * Last, it opens LIVE TV.
 */
package zenretec.net;

import static android.view.KeyEvent.KEYCODE_DPAD_DOWN;
import static android.view.KeyEvent.KEYCODE_DPAD_LEFT;
import static android.view.KeyEvent.KEYCODE_DPAD_RIGHT;
import static android.view.KeyEvent.KEYCODE_DPAD_UP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land")
public class HomeTest {
    @Test public void bannerRotatesAndTheRemoteMovesBetweenSidebarBannerCardTilesAndRows() {
        ViewActivity activity = App.demo();
        View root = App.root(activity);
        // Reaches the banner's frame through the activity's activeBanner field by reflection.
        View banner = ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "activeBanner"), "frame");
        // Takes for granted that the frame's third child is a group whose first child is the
        // title.
        TextView title = (TextView) ((ViewGroup) ((ViewGroup) banner).getChildAt(2)).getChildAt(0);
        String first = title.getText().toString();
        // Passes only if the banner rotates within 12.1 seconds of app time.
        App.wait(Duration.ofMillis(12_100));
        assertNotEquals(first, title.getText().toString());

        banner.requestFocus();
        App.press(activity, KEYCODE_DPAD_DOWN);
        assertSame(App.described(root, "Renew ID"), root.findFocus());
        App.press(activity, KEYCODE_DPAD_DOWN);
        assertSame(App.find(root, "LIVE TV").getParent(), root.findFocus());
        App.press(activity, KEYCODE_DPAD_UP);
        App.press(activity, KEYCODE_DPAD_UP);
        assertSame(banner, root.findFocus());
        App.press(activity, KEYCODE_DPAD_LEFT);
        assertEquals("Home", root.findFocus().getContentDescription());
        App.press(activity, KEYCODE_DPAD_RIGHT);
        assertSame(banner, root.findFocus());

        // Focusing a movie card must also put that card's title in the banner, as the next check
        // shows.
        View movie = App.described(root, "Blue Horizon");
        movie.requestFocus();
        assertEquals("Blue Horizon", title.getText().toString());
        App.press(activity, KEYCODE_DPAD_RIGHT);
        assertEquals("Green Valley", root.findFocus().getContentDescription());
        App.press(activity, KEYCODE_DPAD_DOWN);
        assertEquals("City Loop", root.findFocus().getContentDescription());
        App.press(activity, KEYCODE_DPAD_UP);
        App.press(activity, KEYCODE_DPAD_UP);
        assertEquals("Demo Arena", root.findFocus().getContentDescription());
        App.press(activity, KEYCODE_DPAD_UP);
        // From the live row, a third press up lands back on the LIVE TV tile's clickable holder.
        assertSame(App.find(root, "LIVE TV").getParent(), root.findFocus());

        ((View) App.find(root, "LIVE TV").getParent()).performClick();
        // The label has two spaces and counts the three demo channels.
        App.settle(() -> App.shows(activity, "All channels  (3)"));
    }
}
