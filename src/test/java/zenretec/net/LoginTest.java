/*
 * Covers the login form and the pages reached from it. Demo credentials open the local demo home,
 * empty fields are refused, and provider credentials stop at the panel check message. Typed logins
 * are saved as accounts on the Playlist page, where they can be chosen, renamed through a
 * long-press menu and removed. The Subscription page opens from the form, and Renew ID opens a
 * similar page from the demo home; both have Malay back buttons.
 */
package zenretec.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land")
public class LoginTest {
    @Test public void demoLoginOpensHomeWithDemoRows() {
        ViewActivity activity = App.launch().get();
        App.signIn(activity, "demo", "demo");
        // The opening message is shown at once after sign-in, before the rows appear.
        assertTrue(App.shows(activity, "Opening local demo…"));
        App.settle(() -> App.find(App.root(activity), "City Loop") != null);
        assertTrue(App.shows(activity, "DEMO"));
        assertTrue(App.shows(activity, "Demo Live TV · Local previews"));
        ViewGroup tile = (ViewGroup) App.described(App.root(activity), "Blue Horizon");
        // Demo tiles draw DemoArtwork rather than loaded posters; the ImageView is the tile's
        // first child.
        assertTrue(((ImageView) tile.getChildAt(0)).getDrawable() instanceof DemoArtwork);
    }

    @Test public void providerLoginStopsAtThePanelCheckAndEmptyFieldsAreRefused() {
        ViewActivity activity = App.launch().get();
        App.signIn(activity, "", "");
        assertTrue(App.shows(activity, "Enter your username and password."));
        App.signIn(activity, "tester", "secret");
        App.settle(() -> App.shows(activity, "Unable to verify panel settings."));
    }

    @Test public void typedLoginIsSavedAndThePlaylistPageChoosesRenamesAndRemovesIt() {
        ViewActivity activity = App.launch().get();
        App.settle(() -> App.shows(activity, "LOG IN"));
        LoginScreen form = App.form(activity);
        form.username.setText("first");
        form.password.setText("one");
        // Two accounts are expected from the two typed pairs, with a one-second gap between them,
        // and the header names the first.
        App.wait(Duration.ofSeconds(1));
        form.username.setText("second");
        form.password.setText("two");
        App.click(activity, "Playlist");
        App.settle(() -> App.shows(activity, "first - MY IPTV"));
        ListView list = (ListView) App.find(App.root(activity), "Saved accounts");
        assertEquals(2, list.getCount());
        // Choosing row 1 refills the form with the first username.
        list.performItemClick(list.getChildAt(1), 1, 1);
        App.settle(() -> App.shows(activity, "LOG IN") && "first".contentEquals(form.username.getText()));

        App.click(activity, "Playlist");
        App.settle(() -> App.shows(activity, "Saved accounts"));
        ListView again = (ListView) App.find(App.root(activity), "Saved accounts");
        // In the long-press menu item 0 is rename and item 1 is remove, each confirmed with the
        // positive button.
        again.getOnItemLongClickListener().onItemLongClick(again, again.getChildAt(0), 0, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
        ((android.widget.EditText) shadowOf(rename).getView()).setText("Living room");
        rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Renaming and removing each rebuild the list, so the wait is for a new ListView object
        // rather than the old one.
        App.settle(() -> { View shown = App.find(App.root(activity), "Saved accounts"); return shown != null && shown != again; });
        ListView renamed = (ListView) App.find(App.root(activity), "Saved accounts");
        renamed.getOnItemLongClickListener().onItemLongClick(renamed, renamed.getChildAt(0), 0, 0);
        // The renamed account's name becomes the menu title.
        assertEquals("Living room", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        App.settle(() -> { View shown = App.find(App.root(activity), "Saved accounts"); return shown != null && shown != renamed; });
        assertEquals(1, ((ListView) App.find(App.root(activity), "Saved accounts")).getCount());

        App.click(activity, "+ Add account");
        // Adding an account returns to a blank form.
        App.settle(() -> App.shows(activity, "LOG IN") && form.username.getText().length() == 0);
    }

    @Test public void subscriptionPageOpensFromTheFormAndFromRenewId() {
        ViewActivity activity = App.launch().get();
        App.settle(() -> App.shows(activity, "LOG IN"));
        App.click(activity, "Subscription");
        App.settle(() -> App.shows(activity, "BANTUAN WHATSAPP"));
        App.click(activity, "Kembali ke Log Masuk");
        App.settle(() -> App.shows(activity, "LOG IN"));
        App.signIn(activity, "demo", "demo");
        App.settle(() -> App.shows(activity, "Renew ID"));
        // From the demo home, Renew ID opens a page with a contact number, and Kembali returns
        // home.
        App.click(activity, "Renew ID");
        App.settle(() -> App.shows(activity, "012 - 345 6789"));
        App.click(activity, "Kembali");
        App.settle(() -> App.shows(activity, "Demo Movies · Original samples"));
    }
}
