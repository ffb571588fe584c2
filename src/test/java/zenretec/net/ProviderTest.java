/*
 * Runs the provider flow against a local PlayerApiServer started for each test and stopped after
 * it. open() signs in as tester/secret and waits for the ACTIVE subscription and the Rumah Tepi
 * Sungai tile, so every test begins on a loaded provider home. The tests check home rows picked by
 * category, Live TV streams with their guide, collections that show 24 of 30 posters until more
 * are asked for, scroll listeners that do not pile up, catalogue counts, and large-catalogue
 * paging. Expected URLs are built from server.base() because the port changes each run.
 */
package zenretec.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.ScrollView;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import playerapi.PlayerApiServer;

/** Provider screens against the player-API stand-in, begun behind the panel check. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land")
public class ProviderTest {
    private PlayerApiServer server;
    private ViewActivity activity;

    @Before public void open() throws Exception {
        server = PlayerApiServer.start(0);
        activity = App.provider(server.base(), "tester", "secret");
        App.settle(() -> App.shows(activity, "ACTIVE") && App.described(App.root(activity), "Rumah Tepi Sungai") != null);
    }

    @After public void close() { server.stop(); }

    @Test public void homeShowsSubscriptionAndRowsByCategory() {
        // The expiry line counts the days left.
        assertTrue(App.texts(App.root(activity)).stream().anyMatch(text -> text.startsWith("Expires: ") && text.endsWith(" days left")));
        List<String> texts = App.texts(App.root(activity));
        int astro = texts.indexOf("Movies · Astro First"), hollywood = texts.indexOf("Movies · Hollywood");
        // Exactly one title lies between the first two movie row headers, so that row holds only
        // Kampung Lights.
        assertEquals(List.of("Kampung Lights"), texts.subList(astro + 1, hollywood));
        int malay = texts.indexOf("Series · Malaysia");
        // The Malaysia series row holds only Rumah Tepi Sungai before the All Series row starts.
        assertEquals("Rumah Tepi Sungai", texts.get(malay + 1));
        assertEquals("Series · All Series", texts.get(malay + 2));
    }

    @Test public void liveTvPlaysTheProviderStreamAndShowsItsGuide() {
        ((View) App.find(App.root(activity), "LIVE TV").getParent()).performClick();
        // Channel groups are shown with their counts: three in Malaysia and one in Sports.
        App.settle(() -> App.shows(activity, "Malaysia  (3)") && App.shows(activity, "Sports  (1)"));
        ListView channels = (ListView) ((android.view.ViewGroup) App.find(App.root(activity), "Search channels").getParent()).getChildAt(1);
        channels.performItemClick(channels.getChildAt(0), 0, 0);
        // The guide text puts a blank line after each programme, as in Selamat Pagi followed by
        // Berita Tengah Hari.
        App.settle(() -> App.texts(App.root(activity)).stream().anyMatch(text -> text.contains("Selamat Pagi\n\n")
                && text.contains("Berita Tengah Hari")));
        // Live streams use the .ts path with the credentials and stream id 11.
        assertEquals(server.base() + "/live/tester/secret/11.ts", App.playing(activity));
    }

    @Test public void collectionsLoadPostersInBatchesAndDetailsLeadToTheStreams() {
        App.click(activity, "Movies");
        // DOWN from Lantern Road loads the remaining six movies and moves focus onto Falcon Road
        // in the same key press, since both checks run without settling.
        App.settle(() -> App.shows(activity, "Scroll down to load more · 24 / 30"));
        View last = App.described(App.root(activity), "Lantern Road");
        last.requestFocus();
        App.press(activity, KeyEvent.KEYCODE_DPAD_DOWN);
        assertTrue(App.shows(activity, "All 30 movies loaded"));
        assertEquals("Falcon Road", App.root(activity).findFocus().getContentDescription());

        App.click(activity, "Harbour Night (2019)");
        App.settle(() -> App.shows(activity, "▶ Play"));
        // Detail lines come from the provider info, such as runtime 1h 52m, release date, cast and
        // rating.
        assertTrue(App.texts(App.root(activity)).containsAll(List.of("Runtime: 1h 52m", "Release date: 2019-05-01",
                "Cast: Lee, Tan & Kumar", "★: 7.4")));
        App.click(activity, "▶ Play");
        App.settle(() -> (server.base() + "/movie/tester/secret/301.mp4").equals(App.playing(activity)));

        App.click(activity, "Back");
        App.settle(() -> App.shows(activity, "▶ Play"));
        // The hardware Back from detail returns to the already complete movie collection.
        App.press(activity, KeyEvent.KEYCODE_BACK);
        App.settle(() -> App.shows(activity, "All 30 movies loaded"));
        App.click(activity, "Series");
        App.settle(() -> App.shows(activity, "All 2 series loaded"));
        App.click(activity, "Signal Lost");
        App.settle(() -> App.shows(activity, "▶ Play") && App.shows(activity, "Genre: Mystery"));
        App.click(activity, "▶ Play");
        App.settle(() -> App.shows(activity, "Season 1"));
        App.click(activity, "Season 1");
        App.settle(() -> App.shows(activity, "Signal Lost E1"));
        App.click(activity, "Signal Lost E1");
        App.settle(() -> (server.base() + "/series/tester/secret/5111.mp4").equals(App.playing(activity)));
    }

    /**
     * Counts the root ViewTreeObserver's scroll-changed listeners through a framework field,
     * taking null as zero; leaving and reopening Movies must keep the count, so each rebuilt
     * collection removes the listener it adds.
     */
    @Test public void rebuiltCollectionsLeaveNoScrollWatchersAndScrollingLoadsTheRest() {
        App.click(activity, "Movies");
        App.settle(() -> App.shows(activity, "Scroll down to load more · 24 / 30"));
        Object watchers = ReflectionHelpers.getField(App.root(activity).getViewTreeObserver(), "mOnScrollChangedListeners");
        int before = watchers == null ? 0 : (int) ReflectionHelpers.callInstanceMethod(watchers, "size");
        App.click(activity, "Series");
        App.settle(() -> App.shows(activity, "All 2 series loaded"));
        App.click(activity, "Movies");
        App.settle(() -> App.shows(activity, "Scroll down to load more · 24 / 30"));
        watchers = ReflectionHelpers.getField(App.root(activity).getViewTreeObserver(), "mOnScrollChangedListeners");
        assertEquals(before, watchers == null ? 0 : (int) ReflectionHelpers.callInstanceMethod(watchers, "size"));
        App.wait(java.time.Duration.ofMillis(100));
        View scroll = App.described(App.root(activity), "Lantern Road");
        while (!(scroll instanceof ScrollView)) scroll = (View) scroll.getParent();
        scroll.scrollTo(0, ((ScrollView) scroll).getChildAt(0).getHeight());
        App.settle(() -> App.shows(activity, "All 30 movies loaded"));
    }

    @Test public void updateContentCountsTheProviderCatalogue() {
        App.click(activity, "Settings");
        App.click(activity, "Update Content");
        App.settle(() -> App.shows(activity, "Content updated successfully"));
        // Update Content reports the provider's counts for live, movies and series.
        assertTrue(App.shows(activity, "Live TV: 3   ·   Movies: 30   ·   Series: 2"));
    }

    @Test public void largeCatalogueModeBrowsesMoviesPageByPage() {
        // Large-catalogue mode is a per-server boolean preference keyed by the base address.
        activity.getSharedPreferences("catalogue-mode", 0).edit().putBoolean(server.base(), true).commit();
        App.click(activity, "Movies");
        App.settle(() -> App.shows(activity, "30 movies loaded"));
        LargeMovieBrowser browser = App.first(App.root(activity), LargeMovieBrowser.class);
        // The grid shows all 30 movies, and the feed's offset has passed the last one with done
        // set.
        assertEquals(30, browser.grid.getCount());
        assertEquals(30, browser.feed.offset);
        assertTrue(browser.feed.done);
    }
}
