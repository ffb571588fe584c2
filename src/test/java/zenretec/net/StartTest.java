/*
 * Checks that start-up depends on a saved session: with none the login form shows, after a demo
 * session a fresh launch opens Home directly, and Sign Out in Settings clears the session so that
 * a third launch shows the login form again.
 */
package zenretec.net;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land")
public class StartTest {
    @Test public void withoutSavedSessionTheLoginFormShows() {
        ViewActivity activity = App.launch().get();
        App.settle(() -> App.shows(activity, "LOG IN"));
        assertTrue(App.texts(App.root(activity)).containsAll(List.of("Welcome Back", "Playlist", "Subscription")));
    }

    @Test public void savedDemoSessionOpensHomeAndSignOutReturnsToTheForm() {
        // Finishing the demo activity leaves its saved session behind for the next launch.
        App.demo().finish();
        ViewActivity again = App.launch().get();
        App.settle(() -> App.shows(again, "Demo Movies · Original samples"));
        assertFalse(App.shows(again, "LOG IN"));
        App.click(again, "Settings");
        App.settle(() -> App.shows(again, "Sign Out"));
        App.click(again, "Sign Out");
        App.settle(() -> App.shows(again, "LOG IN"));
        again.finish();
        ViewActivity third = App.launch().get();
        App.settle(() -> App.shows(third, "LOG IN"));
    }
}
