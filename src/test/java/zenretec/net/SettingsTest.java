/*
 * Drives the settings, account, parental-lock and back-key behaviour of ViewActivity under
 * Robolectric on a landscape 960×540 dp screen. Each test starts from App.demo(), clicks items by
 * their visible text and passes App.settle the text or dialog state that marks the next screen
 * before asserting. Dialogs are reached through ShadowAlertDialog and ShadowDialog, and stored
 * choices are read back from the activity's SharedPreferences. The pin helper fills and submits
 * whichever PIN prompt is showing, so the tests that use it rely on one prompt being open at a
 * time.
 */
package zenretec.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land")
public class SettingsTest {
    /**
     * Opens the demo session's Settings page, taking "Update Content" as the sign that the page is
     * on screen.
     */
    private static ViewActivity settings() {
        ViewActivity activity = App.demo();
        App.click(activity, "Settings");
        App.settle(() -> App.shows(activity, "Update Content"));
        return activity;
    }

    @Test public void accountPageShowsProfileSubscriptionAndPlaylistsAndLogsOut() {
        ViewActivity activity = App.demo();
        App.click(activity, "Account");
        App.settle(() -> App.shows(activity, "demo - MY DEMO"));
        // The demo profile line states that it has no purchase or expiry, so the subscription part
        // is fixed text here.
        assertTrue(App.shows(activity, "Demo account · Original samples\nNo purchase or expiry · local playback"));
        assertTrue(App.shows(activity, "MY DEMO"));
        App.click(activity, "Manage Playlists");
        App.settle(() -> App.shows(activity, "+ Add Playlist") && App.shows(activity, "demo - MY DEMO"));
        // Back from Manage Playlists is expected to land on a page still showing "Add Playlist"
        // before Log out is clicked.
        App.press(activity, KeyEvent.KEYCODE_BACK);
        App.settle(() -> App.shows(activity, "Add Playlist"));
        App.click(activity, "Log out");
        App.settle(() -> App.shows(activity, "LOG IN"));
    }

    @Test public void updateContentCountsTheCatalogue() {
        ViewActivity activity = settings();
        App.click(activity, "Update Content");
        App.settle(() -> App.shows(activity, "Content updated successfully"));
        // The counts come from the demo catalogue: 3 live channels, 3 movies and 2 series.
        assertTrue(App.shows(activity, "Live TV: 3   ·   Movies: 3   ·   Series: 2"));
        App.click(activity, "Home");
        App.settle(() -> App.shows(activity, "Demo Movies · Original samples"));
    }

    @Test public void choicesAreStoredAndMarked() {
        ViewActivity activity = settings();
        App.click(activity, "Stream Type");
        App.settle(() -> App.shows(activity, "Auto ✓"));
        App.click(activity, "HLS");
        App.settle(() -> App.shows(activity, "HLS ✓"));
        // The default "" makes the assertion fail when no streamType was saved at all, not only
        // when a different type was saved.
        assertEquals("HLS", activity.getSharedPreferences("settings", 0).getString("streamType", ""));
        // Clicking Settings again returns from each sub-page to the settings list before the next
        // item is opened.
        App.click(activity, "Settings");
        App.click(activity, "Player");
        App.settle(() -> App.shows(activity, "Automatic  ✓"));
        App.click(activity, "Settings");
        App.click(activity, "App Update");
        App.settle(() -> App.shows(activity, "Unable to check updates. Try again later."));
        App.click(activity, "Settings");
        App.click(activity, "Language");
        App.settle(() -> App.shows(activity, "English ✓"));
        App.click(activity, "Bahasa Melayu");
        App.settle(() -> App.shows(activity, "Bahasa Melayu ✓"));
        App.press(activity, KeyEvent.KEYCODE_BACK);
        // After Bahasa Melayu is chosen, the settings labels switch to Malay, so the following
        // click must use the Malay "Bantuan".
        App.settle(() -> App.shows(activity, "Kemas Kini Kandungan") && App.shows(activity, "Tetapan"));
        App.click(activity, "Bantuan");
        App.settle(() -> App.shows(activity, "BANTUAN WHATSAPP"));
    }

    @Test public void parentalPinLocksContentAndLimitsWrongEntries() {
        ViewActivity activity = settings();
        App.click(activity, "Parental Control");
        // A new PIN is entered twice, in the PIN field and the confirmation field; "Change PIN"
        // then shows that a PIN is set.
        pin(activity, "1234", "1234");
        App.settle(() -> App.shows(activity, "Change PIN"));
        App.click(activity, "Movies");
        App.settle(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog locks = ShadowAlertDialog.getLatestAlertDialog();
        // Ticks the first entry of the lock list, which must be Movies for the later lock on "Blue
        // Horizon" to hold, then confirms with the positive button.
        shadowOf(locks).clickOnItem(0);
        locks.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        App.settle(() -> App.shows(activity, "Change PIN"));
        App.click(activity, "Home");
        App.settle(() -> App.find(App.root(activity), "Blue Horizon") != null);

        App.click(activity, "Blue Horizon");
        // Five wrong PINs; confirm is null because the unlock prompt fills only its first field.
        for (int attempt = 0; attempt < 5; attempt++) pin(activity, "9999", null);
        assertFalse(App.shows(activity, "▶ Play"));
        App.click(activity, "Blue Horizon");
        assertEquals("Too many attempts. Wait 30 seconds.", ShadowToast.getTextOfLatestToast());
        // Clearing retryAfter stands in for the 30-second wait; commit() writes synchronously, so
        // the next click already sees the cleared value.
        activity.getSharedPreferences("parental", 0).edit().putLong("retryAfter", 0).commit();
        App.click(activity, "Blue Horizon");
        pin(activity, "1234", null);
        App.settle(() -> App.shows(activity, "▶ Play"));
    }

    @Test public void backReturnsAndThreeBackPressesAskToExit() {
        ViewActivity activity = App.demo();
        App.click(activity, "Movies");
        // Three results match the three demo movies.
        App.settle(() -> App.shows(activity, "3 results"));
        App.press(activity, KeyEvent.KEYCODE_BACK);
        App.settle(() -> App.shows(activity, "Demo Movies · Original samples"));
        App.press(activity, KeyEvent.KEYCODE_BACK);
        // After the back that left Movies, two more presses on Home open the exit dialog.
        App.press(activity, KeyEvent.KEYCODE_BACK);
        Dialog exit = ShadowDialog.getLatestDialog();
        assertTrue(exit.isShowing());
        assertTrue(App.find(exit.getWindow().getDecorView(), "Exit MY ZENRETEC?") != null);
        App.find(exit.getWindow().getDecorView(), "Cancel").performClick();
        assertFalse(exit.isShowing());
        // After Cancel, three presses are sent on Home before the newest dialog is looked up and
        // its Exit button clicked.
        for (int press = 0; press < 3; press++) App.press(activity, KeyEvent.KEYCODE_BACK);
        App.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Exit").performClick();
        assertTrue(activity.isFinishing());
    }

    /** Answers the PIN prompt that is showing. */
    private static void pin(ViewActivity activity, String pin, String confirm) {
        App.settle(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The prompt's custom view is expected to hold the PIN field first and the confirmation
        // field second; the casts fail if that layout changes.
        ViewGroup fields = (ViewGroup) shadowOf(dialog).getView();
        ((EditText) fields.getChildAt(0)).setText(pin);
        if (confirm != null) ((EditText) fields.getChildAt(1)).setText(confirm);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Settles when the positive button is enabled again or the dialog has closed, so both a
        // rejected and an accepted PIN end the wait.
        App.settle(() -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled() || !dialog.isShowing());
    }
}
