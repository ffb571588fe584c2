package zenretec.net;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import keystore.AndroidKeyStoreProvider;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Launches the app the way the host does and reads what it shows. */
final class App {
    private App() { }

    static ActivityController<ViewActivity> launch() {
        AndroidKeyStoreProvider.install();
        ActivityController<ViewActivity> controller = Robolectric.buildActivity(ViewActivity.class).setup();
        return controller;
    }

    /** Runs the main looper and lets the app's worker threads finish until the condition holds. */
    static void settle(BooleanSupplier until) {
        long deadline = System.currentTimeMillis() + 20_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (until.getAsBoolean()) return;
            if (System.currentTimeMillis() > deadline) throw new AssertionError("The app did not settle");
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    /** Advances the app's clock in small steps, letting its workers run, until the condition holds. */
    static void until(BooleanSupplier condition) {
        for (int step = 0; step < 1200; step++) {
            settle(() -> true);
            if (condition.getAsBoolean()) return;
            wait(Duration.ofMillis(100));
        }
        throw new AssertionError("Not reached in two minutes of app time");
    }

    /**
     * Opens home for a provider account on the player-API stand-in. The panel check that signing
     * in needs cannot pass here, so this begins behind it, as the app does once the check passed.
     */
    static ViewActivity provider(String base, String user, String pass) throws Exception {
        ViewActivity activity = launch().get();
        settle(() -> shows(activity, "LOG IN"));
        org.robolectric.util.ReflectionHelpers.setField(activity, "account", new Portal(base, user, pass));
        org.robolectric.util.ReflectionHelpers.setField(activity, "config", new org.json.JSONObject());
        org.robolectric.util.ReflectionHelpers.callInstanceMethod(activity, "home");
        return activity;
    }

    /** Advances the app's clock, running what falls due. */
    static void wait(Duration time) { shadowOf(Looper.getMainLooper()).idleFor(time); }

    static View root(Activity activity) { return activity.getWindow().getDecorView(); }

    /** Every shown text, depth first. */
    static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
    }

    static boolean shows(Activity activity, String text) { return find(root(activity), text) != null; }

    /** The first shown view whose text or hint is the given text, else the first so described. */
    static View find(View view, String text) {
        View labelled = find(view, text, false);
        return labelled != null ? labelled : find(view, text, true);
    }

    /** The first shown view with that content description. */
    static View described(View view, String description) { return find(view, description, true); }

    private static View find(View view, String text, boolean description) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (description ? text.equals(String.valueOf(view.getContentDescription()))
                : view instanceof TextView && (text.equals(((TextView) view).getText().toString())
                || text.equals(String.valueOf(((TextView) view).getHint())))) return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text, description);
                if (found != null) return found;
            }
        return null;
    }

    /** The screen the activity shows. */
    static View content(Activity activity) {
        return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    static LoginScreen form(ViewActivity activity) { return (LoginScreen) content(activity); }

    /** Types the login and presses LOG IN on the login form. */
    static void signIn(ViewActivity activity, String user, String pass) {
        settle(() -> shows(activity, "LOG IN"));
        LoginScreen form = form(activity);
        settle(() -> form.enter.isEnabled());
        form.username.setText(user);
        form.password.setText(pass);
        form.enter.performClick();
    }

    /** Signs in with the demo login and waits for home. */
    static ViewActivity demo() {
        ViewActivity activity = launch().get();
        signIn(activity, "demo", "demo");
        settle(() -> shows(activity, "Demo Series · Seasons and episodes") && find(root(activity), "City Loop") != null);
        return activity;
    }

    /** Presses and releases a remote key, as the device delivers it to the activity. */
    static void press(Activity activity, int keyCode) {
        activity.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, keyCode));
        activity.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, keyCode));
        settle(() -> true);
    }

    /** The first view of that class, depth first. */
    static <T extends View> T first(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = first(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        return null;
    }

    /** What the app's Media3 player was given to play, or null. */
    static String playing(ViewActivity activity) {
        androidx.media3.exoplayer.ExoPlayer player = org.robolectric.util.ReflectionHelpers.getField(activity, "player");
        return player == null || player.getCurrentMediaItem() == null ? null
                : player.getCurrentMediaItem().localConfiguration.uri.toString();
    }

    /** Taps the view showing that text; like a touch, the tap lands on its nearest clickable holder. */
    static void click(Activity activity, String text) {
        View view = find(root(activity), text);
        if (view == null) throw new AssertionError("Not shown: " + text + " in " + texts(root(activity)));
        while (!view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performClick();
    }
}
