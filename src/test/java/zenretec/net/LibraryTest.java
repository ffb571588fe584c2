/*
 * Drives the demo catalogue through its movie and series collections, detail pages, episode
 * stepping and the My List page. Each test starts from App.demo() and acts only through visible
 * text and content descriptions, so renaming a label breaks these tests as surely as a change in
 * behaviour. Playback is checked by comparing App.playing with a raw-resource URI built from RAW.
 * History for My List is seeded straight into the movie-history preference as a JSON array of
 * entries with id, item, position and duration.
 */
package zenretec.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land")
public class LibraryTest {
    /**
     * Prefix of the packaged raw-resource URIs the demo plays; tests append a resource name such
     * as demo or demo_b.
     */
    private static final String RAW = "android.resource://zenretec.net/raw/";

    @Test public void collectionsFilterByCategorySearchAndReload() {
        ViewActivity activity = App.demo();
        App.click(activity, "Movies");
        // Opening Movies must both list the three demo movies and report that all of them loaded.
        App.settle(() -> App.shows(activity, "3 results") && App.shows(activity, "All 3 movies loaded"));
        Spinner picker = (Spinner) App.find(App.root(activity), "Movies category");
        // Index 2 of the category picker is expected to be Demo Comedy, which holds only Green
        // Valley; index 0 brings back the unfiltered list of three.
        picker.setSelection(2);
        App.settle(() -> App.shows(activity, "1 results") && App.find(App.root(activity), "Green Valley") != null);
        // Looked up again after filtering so the assertion reads the picker that is shown now.
        picker = (Spinner) App.find(App.root(activity), "Movies category");
        assertEquals("Demo Comedy", picker.getSelectedItem());
        picker.setSelection(0);
        App.settle(() -> App.shows(activity, "3 results"));
        EditText search = (EditText) App.find(App.root(activity), "Search all movies…");
        // The query is submitted with the IME search action; the upper-case SIGNAL still finds Red
        // Signal, so matching ignores case.
        search.setText("SIGNAL");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        App.settle(() -> App.shows(activity, "1 results") && App.find(App.root(activity), "Red Signal") != null);
        // Back clears the search and returns to the full three-item list rather than leaving
        // Movies.
        App.press(activity, android.view.KeyEvent.KEYCODE_BACK);
        App.settle(() -> App.shows(activity, "3 results"));
        // Reloading must end in the same fully loaded state.
        App.click(activity, "Reload Movies content");
        App.settle(() -> App.shows(activity, "All 3 movies loaded"));

        // Series loads its own two demo items, City Loop among them.
        App.click(activity, "Series");
        App.settle(() -> App.shows(activity, "All 2 series loaded") && App.find(App.root(activity), "City Loop") != null);
    }

    /**
     * My List toggles: the first press adds with a toast, and the press after returning from the
     * player removes, so the saved state survives a trip through playback.
     */
    @Test public void movieDetailPlaysAndTogglesMyList() {
        ViewActivity activity = App.demo();
        App.click(activity, "Green Valley");
        App.settle(() -> App.shows(activity, "▶ Play"));
        // The demo clip's runtime is shown as 4s on the detail page.
        assertTrue(App.texts(App.root(activity)).containsAll(java.util.List.of("Director: Demo Studio", "Runtime: 4s", "Genre: Comedy")));
        App.click(activity, "♡ My List");
        assertEquals("Added to My List", ShadowToast.getTextOfLatestToast());
        App.click(activity, "▶ Play");
        App.settle(() -> RAW.concat("demo_b").equals(App.playing(activity)));
        App.click(activity, "Back");
        App.settle(() -> App.shows(activity, "▶ Play"));
        App.click(activity, "♡ My List");
        assertEquals("Removed from My List", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Play on a series opens its season list instead of starting playback; seeing Season 2
     * confirms there is more than one season.
     */
    @Test public void seriesSeasonsEpisodesAndEpisodeSteps() {
        ViewActivity activity = App.demo();
        App.click(activity, "Harbour Lights");
        App.settle(() -> App.shows(activity, "▶ Play"));
        App.click(activity, "▶ Play");
        App.settle(() -> App.shows(activity, "Season 2"));
        App.click(activity, "Season 1");
        App.settle(() -> App.shows(activity, "Harbour Lights S1E2"));
        App.click(activity, "Harbour Lights S1E1");
        App.settle(() -> RAW.concat("demo").equals(App.playing(activity)));
        // At S1E1 no Previous episode control is offered, and at S1E2 no Next episode, while each
        // step swaps both the raw resource and the shown title.
        assertEquals(null, App.find(App.root(activity), "Previous episode"));
        App.click(activity, "Next episode");
        App.settle(() -> RAW.concat("demo_b").equals(App.playing(activity)) && App.shows(activity, "Harbour Lights S1E2"));
        assertEquals(null, App.find(App.root(activity), "Next episode"));
        App.click(activity, "Previous episode");
        App.settle(() -> RAW.concat("demo").equals(App.playing(activity)) && App.shows(activity, "Harbour Lights S1E1"));
    }

    /**
     * Starts with an empty My List, saves Red Signal from its detail page, then seeds a
     * half-watched Blue Horizon entry (2000 of 4000 ms) under the demo key.
     */
    @Test public void myListShowsSavedMoviesAndLastWatching() {
        ViewActivity activity = App.demo();
        App.click(activity, "My List");
        App.settle(() -> App.shows(activity, "No saved movies yet."));
        App.click(activity, "Home");
        App.settle(() -> App.find(App.root(activity), "Red Signal") != null);
        App.click(activity, "Red Signal");
        App.settle(() -> App.shows(activity, "♡ My List"));
        App.click(activity, "♡ My List");
        // commit() writes synchronously, so the history is stored before My List is opened again.
        activity.getSharedPreferences("movie-history", 0).edit().putString("demo",
                "[{\"id\":\"101\",\"item\":{\"stream_id\":\"101\",\"name\":\"Blue Horizon\",\"stream_icon\":\"demo://movie/101\"},\"position\":2000,\"duration\":4000}]").commit();
        App.press(activity, android.view.KeyEvent.KEYCODE_BACK);
        App.click(activity, "My List");
        App.settle(() -> App.shows(activity, "Last Watching"));
        View saved = App.find(App.root(activity), "Red Signal"), watched = App.find(App.root(activity), "Blue Horizon");
        assertTrue(saved != null && watched != null);
        // The saved movie is visible alongside the Last Watching row.
        assertEquals(View.VISIBLE, saved.getVisibility());
    }
}
