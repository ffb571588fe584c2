package zenretec.net;

import static org.junit.Assert.assertTrue;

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
        assertTrue(App.texts(App.root(activity)).containsAll(java.util.List.of("Welcome Back", "Playlist", "Subscription")));
    }
}
