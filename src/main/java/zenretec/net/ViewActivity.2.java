/*
 * Drives the login, saved-account and support screens. Background jobs run on several executors
 * and hand their results back to the UI thread, where a generation counter discards results for a
 * screen the user has already left. Login fields autosave to an account vault through one serial
 * worker, so vault reads and writes happen one at a time in the order they were submitted.
 * Pressing enter loads panel settings, probes the enabled mirror servers until one accepts the
 * account, saves that server with the login and opens home. A stack of restore actions records how
 * to get back to the login form from the playlist and support pages.
 */
package zenretec.net;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ViewActivity extends Activity {
    /**
     * Shared by every instance of this activity. With no core threads, at most one thread and an
     * unbounded queue, account jobs run strictly one after another, and the idle thread ends after
     * 30 seconds. This keeps vault loads and saves from overlapping.
     */
    private static final ExecutorService accountWorker = new ThreadPoolExecutor(
            0, 1, 30, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
    /**
     * Per-activity pools: general screen loads use three threads, movie loads two and home loads
     * three, so one kind of load cannot queue behind another.
     */
    private final ExecutorService workers = Executors.newFixedThreadPool(3);
    private final ExecutorService movieWorkers = Executors.newFixedThreadPool(2);
    private final ThreadPoolExecutor homeWorkers =
            (ThreadPoolExecutor) Executors.newFixedThreadPool(3);

    /**
     * Callback that receives a job's value on the UI thread.
     */
    interface Result<T> {
        void show(T value);
    }

    /**
     * The generation is captured when the job is queued. The job is skipped if the generation
     * changed before it started, and its success or failure callback is dropped if it changed
     * before the UI thread got the result. Example: queue at generation 4, then the user navigates
     * and the count becomes 5, so the result is ignored.
     */
    private <T> void run(Callable<T> job, Result<T> ok, Runnable no) {
        final int stamp = generation;
        workers.execute(() -> {
            if (stamp != generation) return;
            try {
                T value = job.call();
                runOnUiThread(() -> {
                    if (stamp == generation) ok.show(value);
                });
            } catch (Exception problem) {
                // The failure is logged under a tag, and its text becomes the message
                // unavailable() shows, but only if the screen is still current.
                LoadDiagnostics.log("screen_load", problem);
                String details = LoadDiagnostics.message(problem);
                runOnUiThread(() -> {
                    if (stamp != generation) return;
                    lastLoadError = details;
                    no.run();
                });
            }
        });
    }

    /**
     * Same generation rules as run, on the two-thread movie pool and logged under its own tag.
     */
    private <T> void runMovie(Callable<T> job, Result<T> ok, Runnable no) {
        final int stamp = generation;
        movieWorkers.execute(() -> {
            if (stamp != generation) return;
            try {
                T value = job.call();
                runOnUiThread(() -> {
                    if (stamp == generation) ok.show(value);
                });
            } catch (Exception problem) {
                LoadDiagnostics.log("movie_load", problem);
                String details = LoadDiagnostics.message(problem);
                runOnUiThread(() -> {
                    if (stamp != generation) return;
                    lastLoadError = details;
                    no.run();
                });
            }
        });
    }

    /**
     * Same generation rules as run, on the home pool and logged under its own tag.
     */
    private <T> void runHome(Callable<T> job, Result<T> ok, Runnable no) {
        final int stamp = generation;
        homeWorkers.execute(() -> {
            if (stamp != generation) return;
            try {
                T value = job.call();
                runOnUiThread(() -> {
                    if (stamp == generation) ok.show(value);
                });
            } catch (Exception problem) {
                LoadDiagnostics.log("home_load", problem);
                String details = LoadDiagnostics.message(problem);
                runOnUiThread(() -> {
                    if (stamp != generation) return;
                    lastLoadError = details;
                    no.run();
                });
            }
        });
    }

    /**
     * Shows the most recent load failure text in the current status view, or the default retry
     * text if no failure has been recorded.
     */
    private void unavailable() {
        message.setVisibility(View.VISIBLE);
        message.setText(lastLoadError);
    }

    /**
     * Saves the way back onto the previous stack before running the new screen, so going back can
     * rebuild the old one.
     */
    private void push(Runnable old, Runnable now) { previous.push(old); now.run(); }
    private final Deque<Runnable> previous = new ArrayDeque<>();
    private final Handler accountClock = new Handler(Looper.getMainLooper());
    private JSONObject config;
    private Portal account;
    private TextView message;
    private LinearLayout body;
    private LoginScreen currentLogin;
    private AccountVault accountVault;
    private boolean demo;
    private boolean fillingLogin;
    /**
     * Bumped on every screen change. Worker threads read it, so it is volatile.
     */
    private volatile int generation;
    /**
     * Cached across screens after the first successful load. It is written from a worker thread.
     */
    private volatile Drawable[] loginMarks;
    private volatile Set<String> liveFormats = Collections.emptySet();
    private SavedAccounts.Entry loginEntry;
    private Runnable draftSave;
    /**
     * Default text until a load failure replaces it.
     */
    private String lastLoadError = "Unable to load content. Please retry.";

    /**
     * Unlike run, the job always runs even if the generation changed, so a queued vault save still
     * completes. Only the UI callback is gated. On failure, a visible login form is re-enabled and
     * shows the error; otherwise a toast appears.
     */
    private <T> void accountTask(Callable<T> job, Result<T> ok) {
        final int stamp = generation;
        accountWorker.execute(() -> {
            try {
                T value = job.call();
                runOnUiThread(() -> {
                    if (stamp == generation) ok.show(value);
                });
            } catch (Exception problem) {
                runOnUiThread(() -> {
                    if (stamp != generation) return;
                    LoginScreen form = currentLogin;
                    if (form != null) {
                        enableLogin(form, true);
                        currentLogin.status.setText("Unable to save accounts on this device. Please try again.");
                        return;
                    }
                    Toast.makeText(this, "Unable to update saved accounts.", Toast.LENGTH_LONG).show();
                });
            }
        });
    }

    /**
     * Loads the vault on first use and reuses it afterwards. It is only called from accountWorker
     * jobs, so the lazy load is not repeated at the same time.
     */
    private AccountVault vault() throws Exception {
        if (accountVault == null) {
            accountVault = AccountVault.load(this);
        }
        return accountVault;
    }

    private void enableLogin(LoginScreen form, boolean enabled) {
        form.enter.setEnabled(enabled);
        form.playlist.setEnabled(enabled);
        form.subscribe.setEnabled(enabled);
    }

    /**
     * The flag is set while the fields are filled in code, so the text watchers' scheduleDraft
     * calls return at once instead of autosaving what was just loaded. A null entry clears both
     * fields.
     */
    private void fillLogin(LoginScreen form, SavedAccounts.Entry entry) {
        fillingLogin = true;
        loginEntry = entry;
        form.fill(entry == null ? "" : entry.user, entry == null ? "" : entry.pass);
        fillingLogin = false;
    }

    /**
     * Reuses an existing form. The generation bump drops results still pending for the page being
     * left.
     */
    private void restoreLogin(LoginScreen form) {
        generation++;
        release();
        currentLogin = form;
        setContentView(form);
        message = form.status;
        enableLogin(form, true);
        loadLoginMarks(form);
    }

    /**
     * Debounces autosave. Each edit cancels the pending save and posts a new one, so typing three
     * characters within 900 ms saves once, 900 ms after the last one. Edits on a form that is no
     * longer current are ignored.
     */
    private void scheduleDraft(LoginScreen form) {
        if (fillingLogin || currentLogin != form) return;
        if (draftSave != null) accountClock.removeCallbacks(draftSave);
        draftSave = () -> saveLoginDraft(form, null);
        accountClock.postDelayed(draftSave, 900);
    }

    /**
     * Any pending debounced save is dropped because this call saves now. If either field is empty
     * nothing is stored, but then still runs, so navigation is not blocked.
     */
    private void saveLoginDraft(LoginScreen form, Runnable then) {
        if (draftSave != null) accountClock.removeCallbacks(draftSave);
        draftSave = null;
        String user = form.username.getText().toString().trim();
        String pass = form.password.getText().toString();
        if (user.isEmpty() || pass.isEmpty()) {
            if (then != null) then.run();
            return;
        }
        // The known server address is kept only when the username matches the loaded entry. A
        // changed username starts with no server.
        String base = loginEntry != null && loginEntry.user.equals(user) ? loginEntry.base : "";
        // The form is disabled only when an action waits on this save. A background autosave
        // leaves it usable.
        if (then != null) enableLogin(form, false);
        accountTask(() -> {
            AccountVault vault = vault();
            SavedAccounts.Entry saved = vault.accounts.put(user, pass, base, System.currentTimeMillis());
            vault.save(this);
            return saved;
        }, saved -> {
            // The stored entry is adopted only if the fields still hold what was saved. If the
            // user kept typing during the save, the later debounced save will update it.
            if (currentLogin == form && user.contentEquals(form.username.getText())
                    && pass.contentEquals(form.password.getText())) {
                loginEntry = saved;
            }
            if (then != null) {
                enableLogin(form, true);
                then.run();
            }
        });
    }

    /**
     * Resets everything to a fresh login form. The back stack, the account, demo mode and live
     * formats are cleared, and the form stays disabled until the vault has loaded and the selected
     * account is filled in.
     */
    private void login() {
        previous.clear();
        generation++;
        release();
        account = null;
        demo = false;
        liveFormats = Collections.emptySet();
        getWindow().getDecorView().setSystemUiVisibility(0);
        LoginScreen screen = new LoginScreen(this);
        currentLogin = screen;
        setContentView(screen);
        message = screen.status;
        loadLoginMarks(screen);
        enableLogin(screen, false);
        // This loads the vault directly, replacing any cached instance, and returns the selected
        // saved entry for the form.
        accountTask(() -> {
            accountVault = AccountVault.load(this);
            return accountVault.accounts.selected();
        }, entry -> {
            fillLogin(screen, entry);
            enableLogin(screen, true);
        });
        TextWatcher autosave = new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            public void onTextChanged(CharSequence s, int a, int b, int c) {}
            public void afterTextChanged(Editable s) { scheduleDraft(screen); }
        };
        screen.username.addTextChangedListener(autosave);
        screen.password.addTextChangedListener(autosave);
        // Both buttons save the current draft first, then push a way back to this same form before
        // opening their page.
        screen.subscribe.setOnClickListener(view -> saveLoginDraft(screen,
                () -> push(() -> restoreLogin(screen), this::subscriptionPage)));
        screen.playlist.setOnClickListener(view -> saveLoginDraft(screen,
                () -> push(() -> restoreLogin(screen), () -> playlistPage(screen))));
        screen.enter.setOnClickListener(view -> {
            String user = screen.username.getText().toString().trim();
            String pass = screen.password.getText().toString();
            if (user.isEmpty() || pass.isEmpty()) {
                screen.status.setText("Enter your username and password.");
                return;
            }
            // Demo credentials skip the draft save because authenticateLogin stores them itself
            // with a fixed server address.
            if (DemoPortal.credentials(user, pass)) {
                authenticateLogin(screen, user, pass);
                return;
            }
            saveLoginDraft(screen, () -> authenticateLogin(screen, user, pass));
        });
    }

    private void authenticateLogin(LoginScreen screen, String user, String pass) {
        // Demo path: cancelling the pending autosave keeps it from writing a second entry after
        // the demo one. The demo portal, the saved entry and the session are stored on the serial
        // account worker before home opens, using empty settings.
        if (DemoPortal.credentials(user, pass)) {
            if (draftSave != null) accountClock.removeCallbacks(draftSave);
            draftSave = null;
            enableLogin(screen, false);
            screen.status.setText("Opening local demo…");
            accountTask(() -> {
                DemoPortal local = new DemoPortal();
                AccountVault vault = vault();
                SavedAccounts.Entry saved = vault.accounts.put(user, pass, "https://demo.example",
                        System.currentTimeMillis());
                vault.save(this);
                Session.save(this, local);
                return new Object[]{local, saved};
            }, values -> {
                account = (Portal) values[0];
                loginEntry = (SavedAccounts.Entry) values[1];
                demo = true;
                config = new JSONObject();
                home();
            });
            return;
        }
        enableLogin(screen, false);
        screen.status.setText("Checking account…");
        String known = loginEntry != null && loginEntry.user.equals(user) ? loginEntry.base : "";
        // Runs on the general pool, so leaving the screen drops the result. The result array holds
        // the settings and either a working portal or null.
        run(() -> {
            JSONObject settings = Portal.config(this);
            // A retired or maintenance panel returns with no portal, so no server is contacted.
            if (settings.optBoolean("retired") || settings.optBoolean("maintenance")) {
                return new Object[]{settings, null};
            }
            JSONArray mirrors = settings.getJSONArray("servers");
            // First pass tries the last-used server, second pass the others.
            for (int pass2 = 0; pass2 < 2; pass2++) {
                for (int i = 0; i < mirrors.length(); i++) {
                    JSONObject mirror = mirrors.optJSONObject(i);
                    if (mirror == null || !mirror.optBoolean("enabled", true)) continue;
                    // Trailing slashes are stripped so the address compares equal to the stored
                    // server.
                    String base = mirror.optString("url").replaceAll("/+$", "");
                    // The test reads as (pass2 == 0) != base.equals(known). The first pass tries
                    // only the remembered server, and the second pass tries every other server.
                    // Example: known is A and the mirrors are [B, A], so A is tried first and B
                    // second. If known matches no mirror, the first pass tries nothing.
                    if (pass2 == 0 != base.equals(known)) continue;
                    try {
                        Portal candidate = new Portal(base, user, pass);
                        // The first candidate whose active() returns true wins. An exception from
                        // building or checking a candidate moves on to the next mirror.
                        if (candidate.active()) return new Object[]{settings, candidate};
                    } catch (Exception ignored) {}
                }
            }
            return new Object[]{settings, null};
        }, values -> {
            enableLogin(screen, true);
            config = (JSONObject) values[0];
            Portal usable = (Portal) values[1];
            // allowed() is checked before the portal result, so the maintenance message takes
            // priority over a connection failure.
            if (!allowed()) {
                screen.status.setText(config.optString("maintenanceMessage", "Service unavailable."));
                return;
            }
            if (usable == null) {
                screen.status.setText("Account or server connection failed.");
                return;
            }
            // Disabled again while the account and session are written, then home opens with the
            // verified portal.
            enableLogin(screen, false);
            accountTask(() -> {
                AccountVault vault = vault();
                SavedAccounts.Entry saved = vault.accounts.put(user, pass, usable.base, System.currentTimeMillis());
                vault.save(this);
                Session.save(this, usable);
                return saved;
            }, saved -> {
                loginEntry = saved;
                account = usable;
                demo = false;
                home();
            });
        }, () -> {
            // Reached only when the job threw, for example while reading settings. Failing mirrors
            // are caught inside the loop.
            enableLogin(screen, true);
            screen.status.setText("Unable to verify panel settings.");
        });
    }

    /**
     * Shows a placeholder with a back button while the vault is read, then replaces the content
     * with the account list. The entries are copied into a new list before they leave the worker
     * thread.
     */
    private void playlistPage(LoginScreen login) {
        screen("Playlist");
        label("Loading saved accounts…", 16);
        button("Back to Log In", this::navigateBack);
        accountTask(() -> {
            AccountVault vault = vault();
            return new Object[]{new ArrayList<>(vault.accounts.entries), vault.accounts.selected};
        }, values -> {
            @SuppressWarnings("unchecked") List<SavedAccounts.Entry> items = (List<SavedAccounts.Entry>) values[0];
            setContentView(new PlaylistScreen(this, items, (String) values[1], new PlaylistScreen.Actions() {
                @Override public void choose(SavedAccounts.Entry selected) {
                    // The selection is saved before the form is filled and the page closes, so the
                    // next login start selects the same account.
                    accountTask(() -> {
                        AccountVault vault = vault();
                        vault.accounts.select(selected.id);
                        vault.save(ViewActivity.this);
                        return selected;
                    }, selected2 -> {
                        fillLogin(login, selected2);
                        navigateBack();
                        login.enter.requestFocus();
                    });
                }

                @Override public void manage(SavedAccounts.Entry selected) { manageAccount(login, selected); }

                // Clears the form without saving anything, ready for a new account.
                @Override public void add() {
                    fillLogin(login, null);
                    navigateBack();
                    login.username.requestFocus();
                }

                @Override public void back() { navigateBack(); }
            }));
        });
    }

    /**
     * The first menu item renames and the second removes. Both save the vault and then rebuild the
     * playlist page to show the change.
     */
    private void manageAccount(LoginScreen login, SavedAccounts.Entry selected) {
        new AlertDialog.Builder(this).setTitle(selected.name)
                .setItems(new String[]{"Rename", "Remove"}, (dialog, option) -> {
                    if (option == 0) {
                        EditText name = new EditText(this);
                        name.setSingleLine(true);
                        name.setText(selected.name);
                        new AlertDialog.Builder(this).setTitle("Account name").setView(name)
                                .setPositiveButton("Save", (ignored, button) -> {
                                    String next = name.getText().toString().trim();
                                    // A blank name closes the dialog without changing anything.
                                    if (next.isEmpty()) return;
                                    accountTask(() -> {
                                        AccountVault vault = vault();
                                        vault.accounts.rename(selected.id, next);
                                        vault.save(this);
                                        return true;
                                    }, ignored2 -> playlistPage(login));
                                })
                                .setNegativeButton("Cancel", null).show();
                    } else {
                        new AlertDialog.Builder(this).setTitle("Remove saved account?")
                                .setMessage("This removes the saved login from this device only.")
                                .setPositiveButton("Remove", (ignored, button) -> accountTask(() -> {
                                    AccountVault vault = vault();
                                    vault.accounts.remove(selected.id);
                                    vault.save(this);
                                    return true;
                                }, ignored2 -> {
                                    // If the account that was removed is the one loaded in the
                                    // form, the form is cleared so it is not saved again by
                                    // autosave.
                                    if (loginEntry != null && loginEntry.id.equals(selected.id)) {
                                        fillLogin(login, null);
                                    }
                                    playlistPage(login);
                                }))
                                .setNegativeButton("Cancel", null).show();
                    }
                }).show();
    }

    /**
     * Uses the cached marks when they exist. Otherwise the load stores them in loginMarks on the
     * worker thread, so later screens reuse them. A failure leaves the form without marks.
     */
    private void loadLoginMarks(LoginScreen screen) {
        if (loginMarks != null) {
            screen.setMarks(loginMarks);
            return;
        }
        run(() -> loginMarks = LoginScreen.loadMarks(this), screen::setMarks, () -> {});
    }

    /**
     * Support page with two side-by-side cards. The help text and back label depend on whether
     * there is no account and demo mode is off, which is the case when the page was opened from
     * the login form.
     */
    private void subscriptionPage() {
        screen("Langganan & Bantuan");
        TextView topic = label("Pertanyaan akaun dan bantuan pembaharuan langganan", 16);
        topic.setTextColor(0xFFB8DFFF);

        LinearLayout cards = new LinearLayout(this);
        body.addView(cards, new LinearLayout.LayoutParams(-1, -2));
        cards.setBaselineAligned(false);
        cards.setPadding(0, dp(22), 0, dp(20));
        LinearLayout web = supportCard(cards, false, "LAMAN WEB", "streamhub.example",
                "Buka browser telefon dan buat carian diatas untuk melanggan pakej IPTV yang kami tawarkan.");
        // Only the first card gets a right margin, giving a gap between the two equal-weight
        // cards.
        LinearLayout.LayoutParams webParams = (LinearLayout.LayoutParams) web.getLayoutParams();
        webParams.rightMargin = dp(12);
        web.setLayoutParams(webParams);
        supportCard(cards, true, "BANTUAN WHATSAPP", "012 - 345 6789",
                "Simpan nombor Whatsapp kami untuk bantuan akaun, pengaktifan dan pembaharuan langganan.");

        TextView help = label(account == null && !demo
                ? "Sudah mempunyai akaun? Kembali ke log masuk dengan nama pengguna dan kata laluan anda."
                : "Gunakan maklumat akaun semasa anda untuk urusan pembaharuan.", 15);
        help.setTextColor(0xFFC7D8F7);
        help.setGravity(Gravity.CENTER);
        pad(help, 8, 8);
        Button back = button(account == null && !demo ? "Kembali ke Log Masuk" : "Kembali", this::navigateBack);
        back.setGravity(Gravity.CENTER);
        back.setBackground(supportFrame());
        // Opens the policy page in a browser. If no app can handle the link, a dialog shows the
        // same details.
        button(local("Privacy Policy & Data Deletion", "Dasar Privasi & Pemadaman Data"), () -> {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://privacy.streamhub.example/")));
            } catch (ActivityNotFoundException noBrowser) {
                new AlertDialog.Builder(this).setTitle("Privacy Policy")
                        .setMessage("https://privacy.streamhub.example/\n\nData deletion: support@exampletech.example (48 hours for records controlled by EXAMPLETECH MY). Do not send your password.")
                        .setPositiveButton("OK", null).show();
            }
        });
        TextView author = label("MY STREAMHUB - EXAMPLETECH", 11);
        author.setGravity(Gravity.CENTER);
        author.setTextColor(0xFFB1C5EB);
        pad(author, 0, 14);
    }

    /**
     * Three stacked layers inset by 0, 2 and 4 dp, each with its own fill and stroke, give the
     * frame a layered border.
     */
    private Drawable supportFrame() {
        GradientDrawable outer = shape(0x222B89DB), raised = shape(0x443E9EDB), pressed = shape(0xE60B214E);
        outer.setStroke(dp(1), 0x334DCFFF);
        raised.setStroke(dp(1), 0x774DCFFF);
        pressed.setStroke(dp(2), 0xFF4DCFFF);
        LayerDrawable layers = new LayerDrawable(new Drawable[]{outer, raised, pressed});
        layers.setLayerInset(1, dp(2), dp(2), dp(2), dp(2));
        layers.setLayerInset(2, dp(4), dp(4), dp(4), dp(4));
        return layers;
    }

    /**
     * The card is added to the row with zero width and weight 1, so the cards share the row width
     * equally. It is returned so the caller can adjust its margins. The support flag picks the
     * icon and the heading colour.
     */
    private LinearLayout supportCard(LinearLayout row, boolean support, String title,
                                     String value, String text) {
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        pad(card, 20, 22);
        card.setBackground(supportFrame());
        card.setMinimumHeight(dp(205));
        card.setElevation(dp(5));
        row.addView(card, new LinearLayout.LayoutParams(0, -1, 1));

        LinearLayout head = new LinearLayout(this);
        head.setGravity(Gravity.CENTER_VERTICAL);
        card.addView(head, new LinearLayout.LayoutParams(-1, -2));
        ImageView badge = new ImageView(this);
        badge.setImageDrawable(new SupportIcon(support));
        badge.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // The icon is hidden from accessibility services because the title next to it already says
        // the same thing.
        badge.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        head.addView(badge, new LinearLayout.LayoutParams(dp(36), dp(36)));
        TextView label = new TextView(this);
        label.setText(title);
        label.setTextColor(0xFFC7EAFF);
        label.setTextSize(17);
        label.setTypeface((Typeface) null, Typeface.BOLD);
        label.setPadding(dp(12), 0, 0, 0);
        head.addView(label, new LinearLayout.LayoutParams(0, -2, 1));

        TextView heading = new TextView(this);
        heading.setText(value);
        heading.setTextColor(support ? 0xFF67FFB5 : 0xFFFFDF7E);
        heading.setShadowLayer(dp(1), 0, dp(1), 0x66000000);
        heading.setTextSize(34);
        heading.setTypeface((Typeface) null, Typeface.BOLD);
        heading.setSingleLine(true);
        heading.setPadding(0, dp(10), 0, dp(10));
        // On API 26 and later, the single-line heading shrinks from 34 sp down to 20 sp in 1 sp
        // steps so long values fit. Older devices keep a fixed 34 sp.
        if (Build.VERSION.SDK_INT >= 26) {
            heading.setAutoSizeTextTypeUniformWithConfiguration(
                    20, 34, 1, TypedValue.COMPLEX_UNIT_SP);
        }
        card.addView(heading, new LinearLayout.LayoutParams(-1, -2));

        TextView copy = new TextView(this);
        copy.setText(text);
        copy.setTextColor(0xFFC7DFF8);
        copy.setTextSize(16);
        card.addView(copy, new LinearLayout.LayoutParams(-1, -2));
        return card;
    }

}
