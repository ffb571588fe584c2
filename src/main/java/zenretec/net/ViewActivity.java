/*
 * Hosts the app's screens as code-built views. At startup it restores a saved portal session in
 * the background and checks it against a remotely fetched config with maintenance and retired
 * flags and a server list; then it opens home or login, or shows a notice with retry. Every screen
 * build bumps `generation` and repoints `body`, the container that label, button and navButton
 * append to. Delayed callbacks compare a captured `generation` so they drop work from an older
 * screen. D-pad focus is wired by hand between the icon sidebar and the poster rows.
 */
package zenretec.net;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Base64;
import android.util.LruCache;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ViewActivity extends Activity {

    /**
     * WHITE is opaque white. CARD is the idle fill for buttons and BLUE is the screen background.
     */
    static final int WHITE=Color.WHITE,CARD=0xff1C306C,BLUE=0xff142369;
    private static final int VLC_REQUEST=7401,BACKUP_REQUEST=7501,RESTORE_REQUEST=7502;

    private LinearLayout contentRoot;

    @Override public void onCreate(Bundle state){
        super.onCreate(state);
        SharedPreferences settings=getSharedPreferences("settings",MODE_PRIVATE);
        // Runs once per install: the flag is written together with the forced "Automatic" engine,
        // so later user choices are kept. Older stored "MX Player" values are then rewritten to
        // "Media3" on every launch.
        if(!settings.getBoolean("automaticMigration1",false)) settings.edit().putString("engine","Automatic").putBoolean("automaticMigration1",true).apply();
        if("MX Player".equals(settings.getString("engine","")))settings.edit().putString("engine","Media3").apply();
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // On API 33 and above, system back gestures go to navigateBack through the dispatcher.
        if(Build.VERSION.SDK_INT>=33)ModernBack.register(this);
        account=null;
        restoreSession();
    }

    /**
     * Replaces the whole content with a centred notice and makes it `body`, so the label and
     * button helpers add to it. The text label becomes `message`. Bumping generation first drops
     * callbacks from the previous screen.
     */
    private void sessionNotice(String text,boolean retry){
        generation++;
        release();
        currentLogin=null;
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        LinearLayout notice=new LinearLayout(this);
        notice.setOrientation(LinearLayout.VERTICAL);
        notice.setGravity(Gravity.CENTER);
        notice.setPadding(dp(28),dp(28),dp(28),dp(28));
        notice.setBackgroundColor(0xff071326);
        body=notice;
        setContentView(notice);
        label("MY ZENRETEC",25).setGravity(Gravity.CENTER);
        message=label(text,16);
        message.setGravity(Gravity.CENTER);
        // Retry reruns the full restore; Sign Out is always offered.
        if(retry)button(local("Retry connection","Cuba sambungan semula"),this::restoreSession);
        button(local("Sign Out","Log Keluar"),this::logout);
    }

    /**
     * Loads the stored session off the UI thread and branches on it. No session leads to login;
     * the demo portal goes straight to home. Otherwise the remote config must allow service and
     * still list the account's server before the session is saved again and home opens.
     */
    private void restoreSession(){
        sessionNotice(local("Restoring your account…","Memulihkan akaun anda…"),false);
        accountTask(()->{
            Portal saved=Session.load(this);
            SharedPreferences state=getSharedPreferences("account",MODE_PRIVATE);
            // The legacy import is tried at most once: the flag is committed before the entry is
            // read, so an incomplete entry is not retried on later launches.
            if(saved==null&&!state.getBoolean("restore_legacy_done",false)){
                state.edit().putBoolean("restore_legacy_done",true).commit();
                SavedAccounts.Entry legacy=vault().accounts.selected();
                // A legacy entry counts only when base, user and password are all non-empty.
                if(legacy!=null&&!legacy.base.isEmpty()&&!legacy.user.isEmpty()&&!legacy.pass.isEmpty())
                    saved=new Portal(legacy.base,legacy.user,legacy.pass);
            }
            return saved;
        },saved->{
            if(saved==null){login();return;}
            // Only the demo base with matching demo credentials takes this path. It saves a fresh
            // DemoPortal and uses an empty config, so it skips the remote server check.
            if("https://demo.zenretec.invalid".equals(saved.base)&&DemoPortal.credentials(saved.username,saved.password)){
                accountTask(()->{DemoPortal demoAccount=new DemoPortal();Session.save(this,demoAccount);return demoAccount;},value->{
                    account=value;demo=true;config=new JSONObject();PlayerDiagnostics.event("Session","restored_demo");home();
                }); return;
            }
            run(()->{JSONObject latest=Portal.config(this);JSONArray servers=latest.optJSONArray("servers");boolean active=false;
                if(servers!=null)for(int i=0;i<servers.length();i++){JSONObject server=servers.optJSONObject(i);if(server!=null&&server.optBoolean("enabled",true)
                    &&saved.base.equals(server.optString("url").replaceAll("/+$","")))active=true;}
                boolean allowed=!latest.optBoolean("maintenance")&&!latest.optBoolean("retired");return new Object[]{latest,allowed,active,allowed&&active&&saved.active()};
            },result->{
                // Maintenance or retirement shows the config's own message with Retry, and the
                // session is kept.
                config=(JSONObject)result[0];if(!(boolean)result[1]){sessionNotice(config.optString("maintenanceMessage",local("Service temporarily unavailable.","Perkhidmatan tidak tersedia buat sementara.")),true);return;}
                // An unlisted server or an inactive account clears the session. This line relies
                // on login() having set currentLogin before its status text is written.
                if(!(boolean)result[2]||!(boolean)result[3]){Session.clear(this);login();currentLogin.status.setText(local("Account inactive or provider no longer enabled. Please sign in again.","Akaun tidak aktif atau penyedia tidak lagi tersedia. Sila log masuk semula."));return;}
                accountTask(()->{Session.save(this,saved);return saved;},account->{this.account=account;demo=false;PlayerDiagnostics.event("Session","restored_provider");home();});
            },()->{PlayerDiagnostics.event("Session","restore_connection_failed");sessionNotice(local("Unable to reconnect. Your saved account is kept. Check the connection and retry.","Tidak dapat menyambung. Akaun tersimpan dikekalkan. Semak sambungan dan cuba semula."),true);});
        });
    }

    private void restart(){recreate();}

    /**
     * Resets the parental unlock, so the next sign-in starts locked.
     */
    private void logout(){parentUnlocked=false;Session.clear(this);account=null;demo=false;login();}

    /**
     * Uses the same trailing-slash matching as the restore check, against the current config. It
     * returns false when the config has no "servers" array.
     */
    private boolean configured(String base){JSONArray servers=config.optJSONArray("servers");if(servers==null)return false;
        for(int i=0;i<servers.length();i++){JSONObject server=servers.optJSONObject(i);if(server!=null&&server.optBoolean("enabled",true)
            &&base.equals(server.optString("url").replaceAll("/+$","")))return true;}return false;}
    /**
     * Missing flags read as false, so a config without them counts as allowed.
     */
    private boolean allowed(){return !config.optBoolean("maintenance")&&!config.optBoolean("retired");}

    /**
     * Rounds to the nearest pixel: at density 1.5, dp(45) is 67.5 and becomes 68.
     */
    private int dp(int value){return Math.round(value*getResources().getDisplayMetrics().density);}
    private void pad(View view,int horizontal,int vertical){view.setPadding(dp(horizontal),dp(vertical),dp(horizontal),dp(vertical));}

    private View selectedNavigation;
    /**
     * Depth-first, pre-order search. Invisible or gone subtrees are skipped entirely, and a
     * focusable, enabled group is returned before its children.
     */
    private View firstFocusable(View view){
        if(view==null||view.getVisibility()!=View.VISIBLE)return null;
        if(view.isFocusable()&&view.isEnabled())return view;
        if(view instanceof ViewGroup){ViewGroup group=(ViewGroup)view;for(int i=0;i<group.getChildCount();i++){View result=firstFocusable(group.getChildAt(i));if(result!=null)return result;}}
        return null;
    }
    /**
     * Prefers the highlighted section's button, then the first sidebar button; with no sidebar it
     * does nothing.
     */
    private void focusSidebar(){View target=selectedNavigation!=null?selectedNavigation:(sidebarButtons.isEmpty()?null:sidebarButtons.get(0));if(target!=null)target.requestFocus();}

    /**
     * The order rows are registered in sets the up and down order used by the tile key handler.
     */
    private void wirePosterRow(List<View> row){posterRows.add(row);}
    /**
     * The tile's position is looked up at key time, so tiles added to the row later are handled
     * too. Right on the last tile is consumed, so focus never leaves the row sideways.
     */
    private void wirePosterTile(View tile,List<View> row){
        tile.setOnKeyListener((view,key,event)->{
            if(event.getAction()!=KeyEvent.ACTION_DOWN)return false;
            int index=row.indexOf(view);if(index<0)return false;
            if(key==KeyEvent.KEYCODE_DPAD_LEFT){if(index==0)focusSidebar();else row.get(index-1).requestFocus();return true;}
            if(key==KeyEvent.KEYCODE_DPAD_RIGHT){if(index+1<row.size())row.get(index+1).requestFocus();return true;}
            // Up from the first poster row returns to the live tile or the banner.
            if(key==KeyEvent.KEYCODE_DPAD_UP&&posterRows.indexOf(row)==0){
                // The live tile wins over the banner frame. With neither present, the key falls
                // through to the row search, which finds nothing above row 0.
                View banner=homeLiveTile!=null?homeLiveTile:(activeBanner==null?null:activeBanner.frame);
                if(banner!=null){banner.requestFocus();return true;}
            }
            int direction=key==KeyEvent.KEYCODE_DPAD_UP?-1:(key==KeyEvent.KEYCODE_DPAD_DOWN?1:0);
            if(direction==0)return false;
            int rowIndex=posterRows.indexOf(row);
            // Empty rows are skipped, and the column is clamped to the target row: moving from
            // slot 5 into a three-tile row focuses slot 2.
            while((rowIndex+=direction)>=0&&rowIndex<posterRows.size()){List<View>target=posterRows.get(rowIndex);if(!target.isEmpty()){target.get(Math.min(index,target.size()-1)).requestFocus();return true;}}
            return false;
        });
    }
    private void screen(String section){
        // Only queued home jobs are dropped; tasks already running continue, and generation guards
        // their results.
        homeWorkers.getQueue().clear();
        currentLogin=null;
        sidebarButtons.clear();selectedNavigation=null;lastContentFocus=null;contentRoot=null;posterRows.clear();bannerNext=null;homeRenew=null;homeLiveTile=null;homeFirstChannel=null;cataloguePrevious=null;
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        generation++;
        release();
        ScrollView scroll=new ScrollView(this);scroll.setFillViewport(true);scroll.setBackgroundColor(BLUE);
        body=new LinearLayout(this);body.setOrientation(LinearLayout.VERTICAL);pad(body,36,20);scroll.addView(body);
        // Without an account or demo there is no sidebar, only the scrolling column.
        if(account==null&&!demo)setContentView(scroll);else{
            LinearLayout outer=new LinearLayout(this);outer.setBackgroundColor(BLUE);
            LinearLayout nav=new LinearLayout(this);nav.setOrientation(LinearLayout.VERTICAL);nav.setGravity(Gravity.CENTER);
            nav.setBackgroundColor(0xff14235F);
            pad(nav,10,12);
            ScrollView navScroll=new ScrollView(this);
            navScroll.setFillViewport(true);
            navScroll.setVerticalScrollBarEnabled(false);
            navScroll.setScrollbarFadingEnabled(false);
            navScroll.setClipToPadding(false);
            navScroll.addView(nav,new FrameLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT));
            outer.addView(navScroll,new LinearLayout.LayoutParams(dp(76),MATCH_PARENT));outer.addView(scroll,new LinearLayout.LayoutParams(0,MATCH_PARENT,1));
            setContentView(outer);
            // body is temporarily the sidebar so navButton appends there; it is restored to the
            // content column below.
            contentRoot=body;body=nav;navButton("Home",section.equals("MY ZENRETEC"),this::home);
            for(String type:new String[]{"live","movie","series"})
                navButton(title(type),section.equals(title(type)),()->push(this::home,()->categories(type)));
            navButton("My List",section.equals("My List"),()->push(this::home,this::saved));
            navButton("Account",section.equals("Account"),()->push(this::home,this::accountPage));
            // Settings stays highlighted for each of its subsection titles.
            navButton("Settings",section.startsWith("Settings")||section.equals("Player Settings")||section.equals("Stream Type")||
                section.equals("App Update")||section.equals("Language"),()->push(this::home,this::settings));
            body=contentRoot;
        }
        // Movies, Series and My List get no large title label.
        if(!section.equals("Movies")&&!section.equals("Series")&&!section.equals("My List"))
            label(section,30).setTypeface(null,Typeface.BOLD);
        // message starts empty; as a polite live region, text set on it later is announced by
        // accessibility services.
        message=label("",15);message.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
    }

    private void navButton(String label,boolean active,Runnable action){
        ImageButton button=new ImageButton(this);
        button.setImageDrawable(new NavIcon(label));
        button.setScaleType(ImageView.ScaleType.FIT_CENTER);
        button.setContentDescription(UiText.t(this,label));
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O)button.setTooltipText(label);
        button.setFocusable(true);button.setClickable(true);pad(button,15,13);
        GradientDrawable idleShape=new GradientDrawable();
        idleShape.setColor(0xff14235F);
        idleShape.setCornerRadius(dp(6));
        button.setImageTintList(ColorStateList.valueOf(WHITE));
        StateListDrawable drawable=new StateListDrawable();
        // State lists match the first entry that fits, so the empty default state must come last;
        // focused and pressed share one highlight.
        drawable.addState(new int[]{android.R.attr.state_focused},shape(0xff527AFF));
        drawable.addState(new int[]{android.R.attr.state_pressed},shape(0xff527AFF));
        drawable.addState(new int[]{},idleShape);button.setBackground(drawable);
        LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(MATCH_PARENT,dp(48));
        params.topMargin=dp(4);params.bottomMargin=dp(4);body.addView(button,params);
        // A generated id is needed so the focus links below can point at this button.
        button.setId(View.generateViewId());sidebarButtons.add(button);if(active)selectedNavigation=button;
        // All links are rebuilt on each addition. The first button's up, the last button's down
        // and every left link point back at the same button, so focus cannot leave the sidebar at
        // its edges.
        for(int i=0;i<sidebarButtons.size();i++){
            View item=sidebarButtons.get(i);
            item.setNextFocusUpId(sidebarButtons.get(Math.max(0,i-1)).getId());
            item.setNextFocusDownId(sidebarButtons.get(Math.min(sidebarButtons.size()-1,i+1)).getId());
            item.setNextFocusLeftId(item.getId());
        }
        button.setOnKeyListener((view,key,event)->{
            if(event.getAction()!=KeyEvent.ACTION_DOWN)return false;
            // Right always enters the content. Down enters it only from the button just clicked,
            // whose label is still in pendingMenuFocus; the banner frame takes priority over the
            // first focusable content view.
            if(key==KeyEvent.KEYCODE_DPAD_RIGHT||(key==KeyEvent.KEYCODE_DPAD_DOWN&&label.equals(pendingMenuFocus))){
                View first=activeBanner!=null?activeBanner.frame:firstFocusable(contentRoot);
                pendingMenuFocus="";
                if(first!=null)first.requestFocus();return true;
            }
            // Any other vertical move clears the pending label, so later downs move within the
            // sidebar.
            if(key==KeyEvent.KEYCODE_DPAD_UP||key==KeyEvent.KEYCODE_DPAD_DOWN)pendingMenuFocus="";
            return false;
        });
        // After a click rebuilds the screen, the clicked button takes focus once laid out. The
        // captured generation stops a stale post from stealing focus after a later rebuild.
        if(label.equals(pendingMenuFocus)){int expected=generation;button.post(()->{
            if(expected==generation&&label.equals(pendingMenuFocus)&&button.isAttachedToWindow())button.requestFocus();});}
        // The label is recorded before the action runs, because the action rebuilds the sidebar
        // and the new button checks it.
        button.setOnClickListener(view->{pendingMenuFocus=label;action.run();});
    }

    private void brandLogo(int height){
        ImageView logo=new ImageView(this);
        logo.setContentDescription("Logo MY ZENRETEC");
        logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // If the asset cannot be opened, the view is still added at the requested height, just
        // without an image.
        try(InputStream source=getAssets().open("my-zenretec-logo.png")){logo.setImageDrawable(Drawable.createFromStream(source,null));}catch(IOException ignored){}
        body.addView(logo,new LinearLayout.LayoutParams(MATCH_PARENT,dp(height)));
    }

    /**
     * Text is passed through UiText.t before display, and the view is appended to the current
     * body.
     */
    private TextView label(String text,int size){TextView view=new TextView(this);view.setText(UiText.t(this,text));view.setTextSize(size);
        view.setTextColor(WHITE);body.addView(view);return view;}

    private GradientDrawable shape(int fill){GradientDrawable drawable=new GradientDrawable();drawable.setCornerRadius(dp(8));
        // The focus highlight fill is special-cased: passing it gives a different fill, a 3dp
        // stroke and its own stroke colour. Any other fill is used as given with a 1dp stroke.
        drawable.setColor(fill==0xff527AFF?0xff315FBA:fill);drawable.setStroke(dp(fill==0xff527AFF?3:1),fill==0xff527AFF?0xff8CE9FF:0xff526BA4);return drawable;}

    /**
     * Full-width and 45dp tall with a 5dp top margin, appended to body. It is returned so callers
     * can adjust it further.
     */
    private Button button(String text,Runnable action){
        Button button=new Button(this);button.setText(UiText.t(this,text));button.setTextSize(16);button.setTextColor(WHITE);button.setAllCaps(false);
        StateListDrawable drawable=new StateListDrawable();
        drawable.addState(new int[]{android.R.attr.state_focused},shape(0xff527AFF));
        drawable.addState(new int[]{},shape(CARD));
        button.setBackground(drawable);
        button.setGravity(Gravity.START|Gravity.CENTER_VERTICAL);pad(button,16,5);
        LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(MATCH_PARENT,dp(45));params.topMargin=dp(5);
        body.addView(button,params);button.setOnClickListener(view->action.run());return button;
    }

    /*
     * Drives the login, saved-account and support screens. Background jobs run on several executors
     * and hand their results back to the UI thread, where a generation counter discards results for a
     * screen the user has already left. Login fields autosave to an account vault through one serial
     * worker, so vault reads and writes happen one at a time in the order they were submitted.
     * Pressing enter loads panel settings, probes the enabled mirror servers until one accepts the
     * account, saves that server with the login and opens home. A stack of restore actions records how
     * to get back to the login form from the playlist and support pages.
     */

    /**
     * With zero core threads, one maximum thread and an unbounded queue, submitted tasks run one
     * at a time in order, and the single thread exits after 30 idle seconds. Being static, it is
     * shared by every instance, including ones made by recreate().
     */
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

    private JSONObject config;

    private TextView message;

    private LoginScreen currentLogin;
    private AccountVault accountVault;
    private boolean demo;
    private boolean fillingLogin;

    /**
     * Cached across screens after the first successful load. It is written from a worker thread.
     */
    private volatile Drawable[] loginMarks;

    private SavedAccounts.Entry loginEntry;
    private Runnable draftSave;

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
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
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
            for (int round = 0; round < 2; round++) {
                for (int i = 0; i < mirrors.length(); i++) {
                    JSONObject mirror = mirrors.optJSONObject(i);
                    if (mirror == null || !mirror.optBoolean("enabled", true)) continue;
                    // Trailing slashes are stripped so the address compares equal to the stored
                    // server.
                    String base = mirror.optString("url").replaceAll("/+$", "");
                    // The test reads as (round == 0) != base.equals(known). The first pass tries
                    // only the remembered server, and the second pass tries every other server.
                    // Example: known is A and the mirrors are [B, A], so A is tried first and B
                    // second. If known matches no mirror, the first pass tries nothing.
                    if (round == 0 != base.equals(known)) continue;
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
                    }, chosen -> {
                        fillLogin(login, chosen);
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
                                    }, renamed -> playlistPage(login));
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
                                }, removed -> {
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
        body.addView(cards, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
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
        row.addView(card, new LinearLayout.LayoutParams(0, MATCH_PARENT, 1));

        LinearLayout head = new LinearLayout(this);
        head.setGravity(Gravity.CENTER_VERTICAL);
        card.addView(head, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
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
        label.setTypeface(null, Typeface.BOLD);
        label.setPadding(dp(12), 0, 0, 0);
        head.addView(label, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));

        TextView heading = new TextView(this);
        heading.setText(value);
        heading.setTextColor(support ? 0xFF67FFB5 : 0xFFFFDF7E);
        heading.setShadowLayer(dp(1), 0, dp(1), 0x66000000);
        heading.setTextSize(34);
        heading.setTypeface(null, Typeface.BOLD);
        heading.setSingleLine(true);
        heading.setPadding(0, dp(10), 0, dp(10));
        // On API 26 and later, the single-line heading shrinks from 34 sp down to 20 sp in 1 sp
        // steps so long values fit. Older devices keep a fixed 34 sp.
        if (Build.VERSION.SDK_INT >= 26) {
            heading.setAutoSizeTextTypeUniformWithConfiguration(
                    20, 34, 1, TypedValue.COMPLEX_UNIT_SP);
        }
        card.addView(heading, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        TextView copy = new TextView(this);
        copy.setText(text);
        copy.setTextColor(0xFFC7DFF8);
        copy.setTextSize(16);
        card.addView(copy, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        return card;
    }

    /*
     * Builds the TV home screen and the paged movie catalogue for the current portal account, and
     * wires remote-control focus between the shortcut tiles, the subscription card, the banner and the
     * content rows. home assembles the banner, subscription card, announcement, shortcut tiles and
     * category rows, then fetches the remote config in the background and rebuilds itself if the hero
     * image or announcement changed. Row contents come from rowItems. It either filters the full list
     * for a content type or, when a movie catalogue is too big to list at once, switches to a
     * per-category paged mode that is remembered per server base URL. largeMovies and
     * renderLargeMovieFeed load and show such a paged feed, comparing a generation value before and
     * after loading so that a load started under an older value is dropped. Fields such as account,
     * config, body and the focus targets are shared by these methods and reassigned whenever a screen
     * is rebuilt.
     */

    private View cataloguePrevious, homeLiveTile, homeRenew;
    private LinearLayout movieControls;
    /**
     * generation is incremented by every screen and notice build; posted callbacks capture it and
     * act only if it is unchanged.
     */
    /**
     * Bumped on every screen change. Worker threads read it, so it is volatile.
     */
    /**
     * A load copies this as a token when it starts and compares it later; if the value has
     * changed, the result is stale. It is volatile because the comparison runs inside the work
     * passed to runMovie.
     */
    /**
     * Posted focus requests capture this value and act only if it is unchanged when they run.
     */
    /**
     * refreshContents captures this as a token, and its progress updates apply only while the
     * value is unchanged.
     */
    /**
     * Deferred callbacks compare this counter with the copy they captured, so work queued for an
     * older screen is dropped.
     */
    /**
     * Incremented when libraryDetailsUnlocked builds a new screen; poster listeners and downloads
     * captured under an older value then stop.
     */
    /**
     * Bumped by every playAt; posted tasks compare a captured copy and skip their work if another
     * playback has started since.
     */
  /**
   * Raised only in onDestroy; volatile so a worker thread reading it sees the latest value when it
   * checks for a stale page.
   */
    /**
     * Captured by a movie load when it starts and compared again when it ends; if the two differ,
     * the load's result is treated as stale. Volatile so a load running off the UI thread reads
     * the latest value.
     */
    private volatile int generation;
    /**
     * Starts empty and is passed with the stored Stream Type to SettingsRules.liveExtension.
     */
    /**
     * Lower-cased output formats the account allows. It is always replaced by a new set and never
     * changed in place, so a reader on another thread sees either the old set or the new one.
     */
    private volatile Set<String> liveFormats = Collections.emptySet();

    private String collectionFilter = "";

    /**
     * Clears the history and rebuilds the whole home screen from scratch. Focus targets such as
     * homeLiveTile and homeRenew are reassigned on every rebuild, so the key listeners always
     * reach the views of the current screen.
     */
    private void home() {
        previous.clear();
        screen("MY ZENRETEC");
        body.removeAllViews();
        message = label("", 15);
        homeBanner();
        subscriptionCard();
        if (demo) {
            body.addView(new AnnouncementStrip(this,
                "DEMO MODE · Original local samples only · Not a live broadcast or paid subscription"),
                    new LinearLayout.LayoutParams(MATCH_PARENT, dp(40)));
        }

        if (!demo) {
            // Only a non-blank announcement gets a strip; whitespace alone shows nothing.
            String announcement = config.optString("announcement").trim();
            if (!announcement.isEmpty()) {
                AnnouncementStrip strip = new AnnouncementStrip(this, announcement);
                LinearLayout.LayoutParams announcementParams = new LinearLayout.LayoutParams(MATCH_PARENT, dp(46));
                announcementParams.topMargin = dp(10);
                announcementParams.bottomMargin = dp(2);
                body.addView(strip, announcementParams);
            }
        }

        LinearLayout shortcuts = new LinearLayout(this);
        body.addView(shortcuts, MATCH_PARENT, WRAP_CONTENT);
        // One shortcut tile per content type, each opening that type's category list.
        for (String type : new String[]{"live", "movie", "series"}) {
            LinearLayout card = new LinearLayout(this);
            card.setGravity(Gravity.CENTER);
            card.setOrientation(LinearLayout.HORIZONTAL);
            pad(card, 12, 8);
            card.setBackground(focusBackground());
            card.setFocusable(true);
            card.setClickable(true);
            card.setContentDescription(title(type));

            ImageView cardIcon = new ImageView(this);
            cardIcon.setImageDrawable(new NavIcon(title(type)));
            cardIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
            card.addView(cardIcon, new LinearLayout.LayoutParams(dp(30), dp(30)));

            TextView cardLabel = new TextView(this);
            cardLabel.setText(title(type).toUpperCase(Locale.ROOT));
            cardLabel.setTextColor(WHITE);
            cardLabel.setTextSize(17);
            cardLabel.setTypeface(null, Typeface.BOLD);
            cardLabel.setGravity(Gravity.CENTER_VERTICAL);
            cardLabel.setPadding(dp(14), 0, 0, 0);
            card.addView(cardLabel, new LinearLayout.LayoutParams(WRAP_CONTENT, MATCH_PARENT));
            // Zero width with weight 1 splits the row evenly, so each of the three tiles takes a
            // third of it.
            LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(0, dp(62), 1);
            cardParams.setMargins(dp(4), dp(12), dp(4), dp(12));
            shortcuts.addView(card, cardParams);
            if (type.equals("live")) {
                homeLiveTile = card;
            }
            // Up jumps to the Renew button and down to the first channel, and each jump happens
            // only when its target exists. Key releases and other keys return false, so default
            // focus search still handles them.
            card.setOnKeyListener((view, keyCode, event) -> {
                if (event.getAction() != KeyEvent.ACTION_DOWN) {
                    return false;
                }
                if (keyCode == KeyEvent.KEYCODE_DPAD_UP && homeRenew != null) {
                    homeRenew.requestFocus();
                    return true;
                }
                if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN && homeFirstChannel != null) {
                    homeFirstChannel.requestFocus();
                    return true;
                }
                return false;
            });
            // The click pairs home with the category screen, so the screen being left can be
            // rebuilt.
            card.setOnClickListener(view -> push(this::home, () -> categories(type)));
        }

        // Demo mode shows only a few local samples per type. A live account shows fixed, named
        // category rows, with each row limit capping how many items rowItems returns.
        if (demo) {
            homeRow("Demo Live TV · Local previews", "live", "all", 3);
            homeRow("Demo Movies · Original samples", "movie", "all", 3);
            homeRow("Demo Series · Seasons and episodes", "series", "all", 2);
        } else {
            homeRow("Live On", "live", "malaysia", 15);
            homeRow("Movies · Recently Added", "movie", "recent", 20);
            homeRow("Movies · Astro First", "movie", "astro", 20);
            homeRow("Movies · Hollywood", "movie", "hollywood", 20);
            homeRow("Movies · Bollywood", "movie", "bollywood", 20);
            homeRow("Series · Recently Added", "series", "recent", 15);
            homeRow("Series · Malaysia", "series", "malay", 12);
            homeRow("Series · All Series", "series", "all", 12);
        }

        if (!demo) {
            // Refreshes the config in the background and ignores failures. A rebuild through home
            // starts this fetch again, so the cycle stops only once the hero image and
            // announcement stop changing between fetches.
            run(() -> Portal.config(this), fresh -> {
                // Compares against the config in use before it is replaced on the next line;
                // swapping first would always give false.
                boolean changed = !fresh.optString("heroImage").equals(config.optString("heroImage")) ||
                        !fresh.optString("announcement").equals(config.optString("announcement"));
                config = fresh;
                // Maintenance takes priority over any change: the home content is replaced by the
                // maintenance screen and its message.
                if (!allowed()) {
                    screen("Maintenance");
                    message.setText(config.optString("maintenanceMessage"));
                } else if (changed) {
                    home();
                }
            }, () -> {});
        }
    }

    /**
     * Focused and pressed states share one highlighted drawable with a light outline. The empty
     * state set matches any state, so it must be added last; StateListDrawable uses the first
     * match in order, and adding it earlier would hide the highlight.
     */
    private StateListDrawable focusBackground() {
        StateListDrawable states = new StateListDrawable();
        GradientDrawable focused = shape(0xff294d99);
        focused.setStroke(dp(3), 0xff8ce9ff);
        states.addState(new int[]{android.R.attr.state_focused}, focused);
        states.addState(new int[]{android.R.attr.state_pressed}, focused);
        states.addState(new int[]{}, shape(CARD));
        return states;
    }

    /**
     * Adds the subscription card with a status badge, an expiry line and a Renew button. In live
     * mode it fills them from the account info, which arrives in the background.
     */
    private void subscriptionCard() {
        LinearLayout subscriptionCard = new LinearLayout(this);
        subscriptionCard.setOrientation(LinearLayout.HORIZONTAL);
        subscriptionCard.setGravity(Gravity.CENTER_VERTICAL);
        subscriptionCard.setBackground(supportFrame());
        subscriptionCard.setElevation(dp(6));
        pad(subscriptionCard, 16, 10);

        ImageView subscriptionIcon = new ImageView(this);
        subscriptionIcon.setImageDrawable(new NavIcon("Subscription"));
        subscriptionIcon.setContentDescription("Subscription protection");
        subscriptionIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        subscriptionCard.addView(subscriptionIcon, new LinearLayout.LayoutParams(dp(30), dp(30)));

        View separator = new View(this);
        separator.setBackgroundColor(0x665abaff);
        LinearLayout.LayoutParams separatorParams = new LinearLayout.LayoutParams(dp(1), dp(30));
        separatorParams.leftMargin = dp(12);
        separatorParams.rightMargin = dp(12);
        subscriptionCard.addView(separator, separatorParams);

        LinearLayout details = new LinearLayout(this);
        details.setOrientation(LinearLayout.VERTICAL);
        subscriptionCard.addView(details, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));

        LinearLayout heading = new LinearLayout(this);
        heading.setGravity(Gravity.CENTER_VERTICAL);
        details.addView(heading);

        TextView subscriptionLabel = new TextView(this);
        subscriptionLabel.setText("SUBSCRIPTION");
        subscriptionLabel.setTextColor(WHITE);
        subscriptionLabel.setTextSize(14);
        subscriptionLabel.setTypeface(null, Typeface.BOLD);
        heading.addView(subscriptionLabel);

        TextView status = new TextView(this);
        status.setTextSize(11);
        status.setTypeface(null, Typeface.BOLD);
        pad(status, 6, 1);
        LinearLayout.LayoutParams statusParams = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        statusParams.leftMargin = dp(8);
        heading.addView(status, statusParams);

        TextView expiry = new TextView(this);
        expiry.setTextColor(0xffbae5ff);
        expiry.setTextSize(12);
        expiry.setMaxLines(2);
        expiry.setContentDescription("Subscription status");
        details.addView(expiry, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        LinearLayout renew = new LinearLayout(this);
        renew.setGravity(Gravity.CENTER);
        renew.setFocusable(true);
        renew.setClickable(true);
        renew.setContentDescription("Renew ID");
        renew.setBackground(focusBackground());
        pad(renew, 10, 4);

        ImageView renewIcon = new ImageView(this);
        renewIcon.setImageDrawable(new NavIcon("Renew ID"));
        renew.addView(renewIcon, new LinearLayout.LayoutParams(dp(20), dp(20)));

        TextView submit = new TextView(this);
        submit.setText("Renew ID");
        submit.setTextColor(WHITE);
        submit.setTextSize(13);
        submit.setTypeface(null, Typeface.BOLD);
        submit.setPadding(dp(8), 0, 0, 0);
        renew.addView(submit);
        subscriptionCard.addView(renew, new LinearLayout.LayoutParams(WRAP_CONTENT, dp(32)));
        // The Renew button is kept as both homeRenew, which the shortcut tiles move up to, and
        // bannerNext.
        homeRenew = renew;
        bannerNext = renew;
        // Up goes to the banner frame and down to the Live tile, so the card sits between them in
        // D-pad order.
        renew.setOnKeyListener((view, keyCode, event) -> {
            if (event.getAction() != KeyEvent.ACTION_DOWN) {
                return false;
            }
            if (keyCode == KeyEvent.KEYCODE_DPAD_UP && activeBanner != null) {
                activeBanner.frame.requestFocus();
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN && homeLiveTile != null) {
                homeLiveTile.requestFocus();
                return true;
            }
            return false;
        });
        renew.setOnClickListener(view -> push(this::home, this::subscriptionPage));

        LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        cardParams.topMargin = dp(12);
        cardParams.bottomMargin = dp(6);
        body.addView(subscriptionCard, cardParams);

        // Demo mode never queries the account, and its text always shows a Demo badge.
        if (demo) {
            bindSubscription(status, expiry,
                    "Subscription · Demo\nOriginal samples · no purchase or expiry");
            return;
        }
        // Shows a Checking badge at once, which the callback below overwrites with the real status
        // or with Unavailable.
        bindSubscription(status, expiry,
                "Subscription · Checking\nChecking subscription status…");
        // Snapshot of the account the request was made for; the callback drops its result if
        // account has been replaced by the time it arrives, so an older account's status never
        // overwrites the current one.
        Portal subscriptionAccount = account;
        run(subscriptionAccount::accountInfo,
                info -> {
                    if (account != subscriptionAccount) {
                        return;
                    }
                    // A missing allowed_output_formats array leaves the set empty, which still
                    // replaces the previous account's formats.
                    Set<String> formats = new HashSet<>();
                    JSONArray allowed = info.optJSONArray("allowed_output_formats");
                    if (allowed != null) {
                        for (int i = 0; i < allowed.length(); i++) {
                            formats.add(allowed.optString(i).toLowerCase(Locale.ROOT));
                        }
                    }
                    liveFormats = formats;
                    bindSubscription(status, expiry,
                            SubscriptionText.describe(info.optString("exp_date", ""),
                                    info.optString("status", ""), System.currentTimeMillis()));
                },
                () -> bindSubscription(status, expiry,
                        "Subscription · Unavailable\nUnable to verify expiry date. Try again later."));
    }

    /**
     * Splits the text at the first newline into a badge line and an expiry line. The badge text is
     * whatever follows " · " on the first line: "Subscription · Checking\nChecking…" gives
     * CHECKING on the neutral blue-grey background with white text, while "Active" gets the green
     * background with dark text and "Expired" the red one.
     */
    private void bindSubscription(TextView status, TextView expiry, String info) {
        String[] lines = info.split("\n", 2);
        // With no separator the state is guessed from the line: any mention of "expired", in any
        // case, gives Expired, and anything else gives Unavailable.
        String state = lines[0].contains(" · ")
                ? lines[0].substring(lines[0].indexOf(" · ") + 3)
                : lines[0].toLowerCase(Locale.ROOT).contains("expired") ? "Expired" : "Unavailable";
        boolean active = "Active".equalsIgnoreCase(state);
        boolean expired = "Expired".equalsIgnoreCase(state);
        status.setText(state.toUpperCase(Locale.ROOT));
        status.setTextColor(active ? 0xff062916 : WHITE);
        status.setBackground(shape(active ? 0xff45ed88 : expired ? 0xffae354e : 0xff364e78));
        // A single-line input has no second part, so a fixed fallback expiry text is shown.
        expiry.setText(lines.length > 1 ? lines[1] : "Expiry date unavailable");
        status.setContentDescription("Subscription status: " + state);
    }

    /**
     * Returns up to limit items of a type for one home row. For "all" and for live rows the items
     * keep list order; for other movie and series selections the newest by timestamp come first.
     * Throws when a request fails, except when a too-large movie list switches to paged mode.
     */
    private List<JSONObject> rowItems(String type, String category, int limit) throws Exception {
        Portal portal = account;
        // Accounts already known to have a large movie catalogue skip the full list request
        // entirely.
        if (type.equals("movie") && largeMovieMode()) {
            return largeHomeMovies(portal, category, limit);
        }
        JSONArray items;
        try {
            items = (JSONArray) portal.request(listAction(type), null, null);
        } catch (Exception e) {
            // Only an IOException on the movie list triggers the fallback to paged mode; any other
            // failure, or any failure for live or series, is rethrown to the caller.
            if (!type.equals("movie") || !(e instanceof IOException)) {
                throw e;
            }
            LargeMovieApi.enable(portal, LargeMovieApi.oversized(e));
            rememberLargeMovies();
            return largeHomeMovies(portal, category, limit);
        }
        Set<String> allowed = new HashSet<>();
        // "all" and "recent" mean no category filter. Demo mode also skips the category lookup,
        // and every item passes the check below.
        boolean filter = !category.equals("all") && !category.equals("recent");
        if (filter && !demo) {
            String action = type.equals("live") ? "get_live_categories"
                : type.equals("movie") ? "get_vod_categories" : "get_series_categories";
            JSONArray categories = (JSONArray) portal.request(action, null, null);
            for (int i = 0; i < categories.length(); i++) {
                JSONObject item = categories.optJSONObject(i);
                // Collects every category ID whose name matches the selection, so one selection
                // can span several portal categories.
                if (item != null && CategoryRules.matchesCategory(category,
                        item.optString("category_name"))) {
                    allowed.add(item.optString("category_id"));
                }
            }
        }
        List<JSONObject> result = new ArrayList<>();
        // Series are ranked by last_modified and other types by added. An item without the key
        // ranks as 0, which makes it the oldest.
        String key = type.equals("series") ? "last_modified" : "added";
        // Min-heap on the timestamp holding at most limit items. With limit 2 and timestamps 5, 9,
        // 3 and 7, the heap first drops 3, then drops 5 once 7 arrives, and keeps 7 and 9.
        PriorityQueue<JSONObject> newest = new PriorityQueue<>(limit + 1,
                (a, b) -> Long.compare(a.optLong(key), b.optLong(key)));
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item != null) {
                // An item passes if its main category_id or any entry of its category_ids array is
                // among the matched IDs.
                boolean keep = !filter || demo
                    || allowed.contains(item.optString("category_id"));
                JSONArray ids = item.optJSONArray("category_ids");
                if (!keep && ids != null) {
                    for (int j = 0; j < ids.length(); j++) {
                        keep |= allowed.contains(ids.optString(j));
                    }
                }
                if (keep) {
                    // Live rows and "all" rows take the first limit matches in list order and stop
                    // scanning early.
                    if (category.equals("all") || type.equals("live")) {
                        result.add(item);
                        if (result.size() == limit) {
                            break;
                        }
                    } else {
                        // Keep only the newest candidates.
                        newest.offer(item);
                        if (newest.size() > limit) {
                            newest.poll();
                        }
                    }
                }
            }
        }
        // Polling yields the oldest item first, and each one is inserted at the front. In the
        // example above, 7 is added and then 9 goes before it, giving [9, 7], newest first.
        while (!category.equals("all") && !type.equals("live") && !newest.isEmpty()) {
            result.add(0, newest.poll());
        }
        return result;
    }

    /**
     * Decides whether the current account uses paged movie browsing. A flag stored under the base
     * URL, or a fixed marker in the server fingerprint, turns the mode on permanently for that
     * account.
     */
    private boolean largeMovieMode() {
        if (demo || account == null) {
            return false;
        }
        if (LargeMovieApi.enabled(account)) {
            return true;
        }
        boolean known = getSharedPreferences("catalogue-mode", MODE_PRIVATE)
                .getBoolean(account.base, false);
        // The fingerprint starts with the base URL and adds the name, label and title of each
        // configured server whose URL, with trailing slashes removed, equals the base.
        String fingerprint = account.base.toLowerCase(Locale.ROOT);
        JSONArray servers = config.optJSONArray("servers");
        if (servers != null) {
            for (int i = 0; i < servers.length(); i++) {
                JSONObject server = servers.optJSONObject(i);
                if (server != null && account.base.equals(
                        server.optString("url").replaceAll("/+$", ""))) {
                    fingerprint += " " + server.optString("name") + " "
                            + server.optString("label") + " " + server.optString("title");
                }
            }
        }
        if (known || fingerprint.toLowerCase(Locale.ROOT).contains("fantom")) {
            LargeMovieApi.enable(account, true);
        }
        return LargeMovieApi.enabled(account);
    }

    /**
     * Writes the flag under the base URL only when LargeMovieApi reports the mode as permanent, so
     * largeMovieMode finds it on later launches.
     */
    private void rememberLargeMovies() {
        if (account != null && LargeMovieApi.permanent(account)) {
            getSharedPreferences("catalogue-mode", MODE_PRIVATE).edit()
                    .putBoolean(account.base, true).apply();
        }
    }

    /**
     * Fills a movie row from the first page of up to two matching categories, at most 24 items
     * each, stopping once limit is reached. With limit 20 and a first category of 24 items, 20 are
     * taken and the loop ends.
     */
    private List<JSONObject> largeHomeMovies(Portal portal, String selection, int limit)
            throws Exception {
        // Only the current account's mode is stored; a portal captured before an account switch is
        // not written under the new account.
        if (portal == account) {
            rememberLargeMovies();
        }
        JSONArray categories = (JSONArray) portal.request("get_vod_categories", null, null);
        List<JSONObject> result = new ArrayList<>();
        int checked = 0;
        for (int i = 0; i < categories.length() && checked < 2; i++) {
            JSONObject category = categories.optJSONObject(i);
            if (category == null) {
                continue;
            }
            String name = category.optString("category_name");
            String id = category.optString("category_id");
            // For "recent" and "all", every category with an ID counts, apart from a generic
            // catch-all group.
            boolean showAll = selection.equals("recent") || selection.equals("all");
            if (id.isEmpty() || !showAll && !CategoryRules.matchesCategory(selection, name)) {
                continue;
            }
            // Skip a generic "All" group unless it is the only one.
            if (showAll && categories.length() > 1
                    && name.trim().toLowerCase(Locale.ROOT).matches("all( movies)?|semua.*")) {
                continue;
            }
            // The count rises before the request, so a category that fails still uses one of the
            // two checks.
            checked++;
            try {
                LargeMovieApi.MoviePage page = LargeMovieApi.moviePage(portal, id, 0, 24, "");
                for (int j = 0; j < page.items.length() && result.size() < limit; j++) {
                    JSONObject item = page.items.optJSONObject(j);
                    if (item != null) {
                        // Tags each item with the name of its source category so the row can show
                        // which group it came from.
                        item.put("_homeGroup", name);
                        result.add(item);
                    }
                }
            } catch (Exception e) {
                // A failing category is logged and skipped, so the row can still fill from the
                // other category.
                LoadDiagnostics.log("home_movie_category", e);
            }
            if (result.size() >= limit) {
                break;
            }
        }
        return result;
    }

    /**
     * Closes any previous feed's stream, then loads the category list and a new feed for the
     * category and search term. Any failure of the category request goes to unavailable, and a
     * failed feed load shows a Retry button.
     */
    private void largeMovies(String category, int selection, String term) {
        if (activeLargeFeed != null) {
            activeLargeFeed.closeStream();
        }
        activeLargeFeed = null;
        screen("Movies");
        message.setText("Loading movies…");
        rememberLargeMovies();
        Portal portal = account;
        run(() -> (JSONArray) portal.request("get_vod_categories", null, null), categories -> {
            collectionCategories = categories;
            MovieFeed feed = activeLargeFeed = new MovieFeed(this, portal, category, term);
            // If generation changes while the feed loads, the load is told to stop, and the
            // finally block closes the stream even when loading throws.
            int load = generation;
            runMovie(() -> {
                try {
                    feed.load(() -> load != generation);
                } finally {
                    if (load != generation) {
                        feed.closeStream();
                    }
                }
                return feed;
            }, loaded -> renderLargeMovieFeed(loaded, -1),
                    () -> {
                        message.setText(lastLoadError);
                        // Retry reloads with the same category and term.
                        button("Retry", () -> largeMovies(category, 0, term));
                    });
        }, this::unavailable);
    }

    /**
     * Draws a loaded feed: a carousel header, a search box and the browser. A non-negative restore
     * puts focus back on that item; -1 leaves focus alone.
     */
    private void renderLargeMovieFeed(MovieFeed feed, int restore) {
        screen("Movies");
        activeLargeFeed = feed;
        collectionFilter = feed.category;
        message.setVisibility(View.GONE);
        JSONArray carousel = new JSONArray();
        // The carousel takes the first 15 stored items, or fewer if the feed holds fewer.
        for (int i = 0; i < Math.min(15, feed.store.size); i++) {
            carousel.put(feed.store.get(i));
        }
        collectionHeader("movie", carousel);
        EditText search = new EditText(this);
        search.setSingleLine(true);
        search.setTextColor(WHITE);
        search.setHintTextColor(0xffc4d1f4);
        search.setHint(feed.category.isEmpty() ? "Search all movies…" : "Search in category…");
        search.setText(feed.term);
        search.setTextSize(14);
        search.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        search.setBackground(shape(CARD));
        pad(search, 12, 4);
        LinearLayout.LayoutParams searchParams = new LinearLayout.LayoutParams(0, dp(40), 1);
        searchParams.leftMargin = dp(10);
        movieControls.addView(search, searchParams);
        // One-element array so the Host's load callback can reach the browser, which is only
        // assigned after the Host object is built.
        LargeMovieBrowser[] browserReference = new LargeMovieBrowser[1];
        LargeMovieBrowser browser = browserReference[0] = new LargeMovieBrowser(this, feed,
                new LargeMovieBrowser.Host() {
                    public void load() {
                        loadMovieFeed(feed, browserReference[0]);
                    }

                    public void choose(JSONObject item, int selection) {
                        // The choice is paired with a rebuild of this feed that restores the
                        // chosen position, so coming back from the detail screen lands on the same
                        // movie.
                        push(() -> renderLargeMovieFeed(feed, selection),
                                () -> detail("movie", item));
                    }

                    public void focus(JSONObject item) {
                        if (activeBanner != null) {
                            activeBanner.focus("movie", item, "");
                        }
                    }

                    public void sidebar() {
                        focusSidebar();
                    }

                    public void controls() {
                        search.requestFocus();
                    }
                });
        body.addView(browser, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        // A search reloads the feed for the same category with the trimmed, lower-cased term. Both
        // the IME search action and a hardware Enter key trigger it.
        search.setOnEditorActionListener((view, action, event) -> {
            if (action == EditorInfo.IME_ACTION_SEARCH
                    || event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                largeMovies(feed.category, 0, search.getText().toString().trim()
                        .toLowerCase(Locale.ROOT));
                return true;
            }
            return false;
        });
        search.setOnKeyListener((view, keyCode, event) -> {
            if (event.getAction() != KeyEvent.ACTION_DOWN) {
                return false;
            }
            if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                // Down returns focus to the feed's current position in the browser instead of
                // letting default focus search choose a view.
                browser.restore(feed.position);
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                // Up moves focus to cataloguePrevious.
                cataloguePrevious.requestFocus();
                return true;
            }
            return false;
        });
        if (restore >= 0) {
            browser.restore(restore);
        }
    }

    /*
     * Builds the app's screens in code: home rows of posters under a movie and series banner, search
     * and recently-added lists, banner detail text, and playback that resolves an item to a direct
     * source or stream. Work passed to run, runHome and runMovie comes with a success callback and a
     * failure callback that usually shows lastLoadError or calls unavailable. The volatile generation
     * counter lets a load that has already started notice it has been superseded. Per-account state
     * lives in SharedPreferences: saved titles as a JSON array, the last episode played for each
     * series, and live favourites as a string set. Live entries found in the saved list are moved into
     * the favourites set whenever it is read.
     */

    /**
     * Preferences file holding the My List JSON array, stored under savedKey().
     */
    private static final String PREFS = "saved";
    /**
     * Preferences file mapping episodeKey(seriesId) to the id of the episode last chosen for
     * playback.
     */
    private static final String LAST_EPISODES_PREFS = "last-episode";
    /**
     * Preferences file holding a string set of live stream ids under savedKey().
     */
    private static final String LIVE_FAVOURITES_PREFS = "live-favourites";

    private LiveTvScreen liveTv;
    /**
     * First tile of the live "malaysia" home row, or null if that row has not been built.
     */
    private View homeFirstChannel;

    private String playbackKind = "";
    /**
     * Banner currently on the home screen; late results for an older banner are dropped, and
     * focused tiles push their item to it.
     */
    private MovieBanner activeBanner;
    /**
     * Default text until a load failure replaces it.
     */
    /**
     * Shown next to a Retry button when a movie feed fails to load.
     */
    /**
     * Text shown by failure callbacks and by tappable error placeholders.
     */
    private String lastLoadError = "Unable to load content. Please retry.";

    /**
     * The guard stops overlapping or useless loads: no browser, a load already running, a feed
     * marked done, or a feed that is no longer active all return without work.
     */
    private void loadMovieFeed(MovieFeed feed, LargeMovieBrowser browser) {
        if (browser == null || feed.loading || feed.done || feed != activeLargeFeed) return;
        feed.loading = true;
        browser.loading();
        int token = generation;
        runMovie(() -> {
            try {
                // The cancel check lets feed.load stop early once generation moves on.
                feed.load(() -> token != generation);
            } finally {
                // Runs in finally so a throwing load still clears the flag and the feed can be
                // retried; a superseded load also closes its stream.
                feed.loading = false;
                if (token != generation) feed.closeStream();
            }
            return feed;
        }, ignored -> browser.dataChanged(), () -> browser.error(lastLoadError));
    }

    /**
     * Categories without a category_id are skipped. Labels and ids are kept as parallel lists so
     * the dialog index maps to an id; with [{id:"", name:"A"}, {id:"7", name:"B"}] only "B" is
     * listed, and choosing it calls largeMovies("7", 0, "").
     */
    private void largeCategoryPicker(JSONArray source) {
        List<String> labels = new ArrayList<>();
        List<String> ids = new ArrayList<>();
        for (int index = 0; index < source.length(); index++) {
            JSONObject category = source.optJSONObject(index);
            if (category == null || category.optString("category_id").isEmpty()) continue;
            labels.add(category.optString("category_name"));
            ids.add(category.optString("category_id"));
        }
        new AlertDialog.Builder(this)
            .setTitle("Movie Categories")
            .setItems(labels.toArray(new String[0]), (dialog, index) -> largeMovies(ids.get(index), 0, ""))
            .setNegativeButton("Cancel", null)
            .show();
    }

    /**
     * Adds a heading and a horizontal row that first shows a "Loading…" placeholder, then fills it
     * with one focusable poster tile per item returned by rowItems. On failure the placeholder
     * shows the error text, and tapping it rebuilds home.
     */
    private void homeRow(String title, String view, String category, int count) {
        TextView heading = sectionHeading(title);

        HorizontalScrollView scroller = new HorizontalScrollView(this);
        scroller.setHorizontalScrollBarEnabled(true);
        LinearLayout row = new LinearLayout(this);
        scroller.addView(row);
        body.addView(scroller, MATCH_PARENT, WRAP_CONTENT);
        List<View> posterTiles = new ArrayList<>();
        wirePosterRow(posterTiles);

        TextView loading = new TextView(this); loading.setText("Loading…"); loading.setTextColor(Color.WHITE); pad(loading, 8, 12); row.addView(loading);
        runHome(() -> rowItems(view, category, count), items -> {
            row.removeAllViews();
            // For the large movie API's recent row, the heading takes the _homeGroup of the first
            // item, or "Featured" if it has none.
            if (view.equals("movie") && account != null && LargeMovieApi.enabled(account)
                && category.equals("recent") && !items.isEmpty()) {
                heading.setText("Movies · " + items.get(0).optString("_homeGroup", "Featured"));
            }
            // The placeholder view is reused for the empty-row message.
            if (items.isEmpty()) { loading.setText("No content in this category."); row.addView(loading); return; }
            for (JSONObject item : items) {
                LinearLayout tile = new LinearLayout(this);
                tile.setOrientation(LinearLayout.VERTICAL);
                tile.setBackground(shape(CARD));
                // Live tiles are wide (180x100dp) to suit channel logos; movie and series tiles
                // are portrait (132x150dp).
                int width = view.equals("live") ? 180 : 132, height = view.equals("live") ? 100 : 150;
                LinearLayout.LayoutParams tileParams = new LinearLayout.LayoutParams(dp(width), dp(height));
                tileParams.setMargins(dp(4), dp(8), dp(4), dp(10));
                row.addView(tile, tileParams);
                posterTiles.add(tile);
                wirePosterTile(tile, posterTiles);
                // posterTiles.size() is 1 only right after the row's first tile is added, so only
                // that tile is recorded.
                if (view.equals("live") && category.equals("malaysia") && posterTiles.size() == 1) {
                    homeFirstChannel = tile;
                }

                ImageView poster = new ImageView(this);
                poster.setScaleType(ImageView.ScaleType.FIT_XY);
                tile.setClipToOutline(true);
                tile.addView(poster, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
                loadPoster(poster, item.optString("cover", item.optString("stream_icon")));
                TextView name = new TextView(this);
                name.setText(item.optString("name"));
                name.setTextColor(Color.WHITE);
                name.setTextSize(12);
                name.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
                name.setMaxLines(2);
                name.setIncludeFontPadding(false);
                name.setEllipsize(TextUtils.TruncateAt.END);
                name.setGravity(Gravity.CENTER_VERTICAL);
                pad(name, 7, 2);
                // The title strip height depends on the system font scale, so two ellipsized lines
                // still fit at larger text sizes.
                tile.addView(name, MATCH_PARENT, dp(PosterLayout.titleHeight(
                    getResources().getConfiguration().fontScale)));
                tile.setFocusable(true);
                tile.setClickable(true);
                tile.setContentDescription(item.optString("name"));
                tile.setOnFocusChangeListener((ignored, focused) -> {
                    tile.setBackground(shape(focused ? 0xff527aff : CARD));
                    // Focus also updates the home banner with this item and the row title.
                    if (focused && activeBanner != null) activeBanner.focus(view, item, title);
                });
                // push takes the screen to return to (home) and the screen to open (the item's
                // detail).
                tile.setOnClickListener(ignored -> push(this::home, () -> detail(view, item)));
            }
        }, () -> {
            loading.setText(lastLoadError);
            loading.setOnClickListener(ignored -> home());
        });
    }

    private void fitBanner(FrameLayout banner) {
        banner.setClipToOutline(true);
        banner.addOnLayoutChangeListener((ignored, left, top, right, bottom,
                                          oldLeft, oldTop, oldRight, oldBottom) -> {
            int width = right - left;
            if (width <= 0) return;
            // Banner height follows a 21:9 ratio, clamped between 190dp and 280dp.
            int height = Math.max(dp(190), Math.min(dp(280), Math.round(width * 9f / 21f)));
            ViewGroup.LayoutParams params = banner.getLayoutParams();
            // setLayoutParams causes a new layout pass, which fires this listener again; changing
            // the height only when it differs stops that loop. At density 1 a width of 1050px
            // gives 450, which is clamped to 280.
            if (params.height != height) {
                params.height = height;
                banner.setLayoutParams(params);
            }
        });
    }

    /**
     * Returns the first cleaned value that is not empty, trying keys in the order given; a null
     * object or no match gives "".
     */
    private String bannerValue(JSONObject object, String... keys) {
        if (object == null) return "";
        for (String key : keys) {
            String value = BannerText.clean(object.optString(key));
            if (!value.isEmpty()) return value;
        }
        return "";
    }

    /**
     * Colours each star rating in the text gold and bold. The pattern matches "★" with an optional
     * colon and an optional value such as 7.5, 7,5, 8/10 or a dash, so "★ 7.2 · 2020" styles only
     * "★ 7.2". Spans are applied to a copy, which then replaces the view's text.
     */
    private void goldRating(TextView view) {
        Spannable text = new SpannableString(view.getText());
        Matcher rating = Pattern.compile("★\\s*:?\\s*(?:[0-9]+(?:[.,][0-9]+)?(?:/10)?|—)?")
            .matcher(text);
        while (rating.find()) {
            text.setSpan(new ForegroundColorSpan(0xffffd166), rating.start(), rating.end(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            text.setSpan(new StyleSpan(Typeface.BOLD), rating.start(), rating.end(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        view.setText(text);
    }

    private void bannerText(TextView view, String value) {
        view.setText(value);
        goldRating(view);
        // Empty lines are hidden (GONE) so they take no space in the banner.
        view.setVisibility(value.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /**
     * lines must hold at least four views: title, meta line, cast and description. For each field,
     * values from _bannerInfo are preferred, and the item's own fields are the fallback.
     */
    private void fillMovieBanner(TextView[] lines, JSONObject item, String category) {
        JSONObject info = item.optJSONObject("_bannerInfo");
        String title = bannerValue(item, "name", "title");
        bannerText(lines[0], title);
        String rating = bannerValue(info, "rating", "rating_5based");
        if (rating.isEmpty()) rating = bannerValue(item, "rating");
        // A rating of "0" or "0.0" is treated as missing rather than shown as a zero score.
        if (rating.equals("0") || rating.equals("0.0")) rating = "";
        String year = BannerText.year(bannerValue(info, "releasedate", "releaseDate",
            "release_date", "year"));
        // As a last resort the year is taken from the name, through BannerText.year.
        if (year.isEmpty()) year = BannerText.year(bannerValue(item, "year", "release_date", "name"));
        String duration = BannerText.duration(bannerValue(info, "duration_secs"),
            bannerValue(info, "duration"));
        if (duration.isEmpty()) duration = BannerText.duration(bannerValue(item, "duration_secs"),
            bannerValue(item, "duration"));
        // Only non-empty parts are joined with " · ": rating "7.2", category "Action" and year
        // "2020" give "★ 7.2 · Action · 2020".
        List<String> meta = new ArrayList<>();
        if (!rating.isEmpty()) meta.add("★ " + rating);
        if (!BannerText.clean(category).isEmpty()) meta.add(BannerText.clean(category));
        if (!year.isEmpty()) meta.add(year);
        if (!duration.isEmpty()) meta.add(duration);
        StringBuilder line = new StringBuilder();
        for (String part : meta) {
            if (line.length() > 0) line.append(" · ");
            line.append(part);
        }
        bannerText(lines[1], line.toString());

        // Cast from _bannerInfo wins over the item's cast; Html.fromHtml turns entities and markup
        // into plain text.
        String cast = Html.fromHtml(bannerValue(info, "cast", "actors").isEmpty()
            ? bannerValue(item, "cast", "actors") : bannerValue(info, "cast", "actors"))
            .toString().trim();
        bannerText(lines[2], cast.isEmpty() ? "" : "Cast: " + cast);
        String description = bannerValue(info, "plot", "description", "overview");
        if (description.isEmpty()) description = bannerValue(item, "plot", "description", "overview");
        if (!description.isEmpty()) description = Html.fromHtml(description).toString().trim();
        bannerText(lines[3], description);
    }

    private TextView bannerLine(int size, int color, int lines) {
        TextView line = new TextView(this);
        line.setTextSize(size);
        line.setTextColor(color);
        line.setMaxLines(lines);
        line.setEllipsize(TextUtils.TruncateAt.END);
        return line;
    }

    /**
     * Each call replaces activeBanner, then asks for 10 recent movies and 10 recent series. A
     * result is added only if its banner is still active, so responses that arrive after home was
     * rebuilt are ignored. Failures are silent.
     */
    private void homeBanner() {
        MovieBanner banner = new MovieBanner(this::home);
        activeBanner = banner;
        for (String kind : new String[]{"movie", "series"}) {
            runHome(() -> rowItems(kind, "recent", 10), items -> {
                if (activeBanner == banner) banner.add(kind, items);
            }, () -> {});
        }
    }

    private TextView sectionHeading(String value) {
        TextView heading = label(value, 14);
        heading.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        heading.setTextColor(0xffd8e6ff);
        pad(heading, 0, 4);
        return heading;
    }

    /**
     * Key has the form base|username|seriesId, or demo|seriesId when there is no account.
     */
    private String episodeKey(String seriesId) {
        String source = account == null ? "demo" : account.base + "|" + account.username;
        return source + "|" + seriesId;
    }

    private void playBanner(String kind, JSONObject item) {
        // guardContent decides whether playback may go ahead; only the unlocked variant does the
        // work.
        guardContent(kind, item, () -> playBannerUnlocked(kind, item));
    }

    /**
     * In demo mode, movies play from the item directly and series open their detail screen.
     * Otherwise the info call's result decides: for a movie, movie_data fields win and the item
     * fills gaps, with "mp4" as the default container. For a series, an episode is chosen from the
     * episodes map and remembered.
     */
    private void playBannerUnlocked(String kind, JSONObject item) {
        String name = item.optString("name");
        if (demo) {
            playbackItem = item; playbackKind = kind;
            if (kind.equals("series")) { detail(kind, item); return; }
            sourceOrStream(item.optString("direct_source"), kind, item.optString("stream_id"), "mp4", name); return;
        }
        screen(name); message.setText("Opening player…");
        boolean series = kind.equals("series"); String id = item.optString(series ? "series_id" : "stream_id");
        run(() -> (JSONObject) account.request(series ? "get_series_info" : "get_vod_info", series ? "series_id" : "vod_id", id), info -> {
            if (!series) {
                JSONObject movie = info.optJSONObject("movie_data"); if (movie == null) movie = item;
                sourceOrStream(movie.optString("direct_source", item.optString("direct_source")), "movie", id, movie.optString("container_extension", item.optString("container_extension", "mp4")), name); return;
            }
            JSONObject episodes = info.optJSONObject("episodes");
            if (episodes == null) { message.setText("No episodes available."); return; }
            String lastKey = getSharedPreferences(LAST_EPISODES_PREFS, MODE_PRIVATE).getString(episodeKey(id), "");
            List<String> seasons = new ArrayList<>(); Iterator<String> keys = episodes.keys(); while (keys.hasNext()) seasons.add(keys.next());
            // Season keys are ordered by number(), so "10", "2", "1" become 1, 2, 10 rather than
            // string order.
            Collections.sort(seasons, (a, b) -> Integer.compare(number(a), number(b)));
            // fallback begins as the first episode found, but a season "1" episode whose
            // episode_num is 1 (or missing) replaces it. last is the episode whose id matches the
            // stored one.
            JSONObject fallback = null, last = null; for (String season : seasons) { JSONArray source = episodes.optJSONArray(season); if (source == null) continue; for (int index = 0; index < source.length(); index++) { JSONObject episode = source.optJSONObject(index); if (episode == null) continue; if (fallback == null || (season.equals("1") && episode.optInt("episode_num", 1) == 1)) fallback = episode; if (lastKey.equals(episode.optString("id"))) last = episode; } }
            JSONObject selected = last == null ? fallback : last; if (selected == null) { message.setText("No episodes available."); return; }
            // The chosen id is written back, so the next play of this series resumes the same
            // episode until it changes.
            getSharedPreferences(LAST_EPISODES_PREFS, MODE_PRIVATE).edit().putString(episodeKey(id), selected.optString("id")).apply();
            sourceOrStream(selected.optString("direct_source"), "series", selected.optString("id"), selected.optString("container_extension", "mp4"), selected.optString("title", name));
        }, this::unavailable);
    }

    private void search() {
        screen("Search");
        EditText input = new EditText(this); input.setSingleLine(); input.setHint("Channel, movie or series title"); body.addView(input);
        button("Search", () -> {
            // Query is trimmed and lowercased with Locale.ROOT, matching how names are lowercased
            // in searchResults.
            String query = input.getText().toString().trim().toLowerCase(Locale.ROOT);
            if (query.isEmpty()) { message.setText("Enter a title."); return; }
            push(this::search, () -> searchResults(query));
        });
    }

    private String listAction(String kind) {
        // Any kind other than "live" or "movie" is listed with get_series.
        if (kind.equals("live")) return "get_live_streams"; if (kind.equals("movie")) return "get_vod_streams"; return "get_series";
    }

    /**
     * Sends three requests, one per kind, and keeps counters in one-element arrays so the
     * callbacks can change them. Each success or failure decrements pending, and the summary is
     * written only after all three finish. With 5 live matches, a failed movie list and 2 series
     * matches it reads "7 titles shown · Some categories could not be loaded."
     */
    private void searchResults(String query) {
        screen("Search · " + query); message.setText("Loading results…");
        final int[] pending = {3};
        final int[] found = {0};
        final int[] failed = {0};
        Runnable update = () -> {
            if (--pending[0] == 0) message.setText(found[0] + " titles shown" + (failed[0] > 0 ? " · Some categories could not be loaded." : ""));
        };
        for (String kind : new String[]{"live", "movie", "series"}) {
            run(() -> {
                JSONArray source = (JSONArray) account.request(listAction(kind), null, null); JSONArray matches = new JSONArray();
                // Matching is a case-insensitive substring test on the name, capped at 24 items
                // per kind.
                for (int index = 0; index < source.length() && matches.length() < 24; index++) { JSONObject item = source.optJSONObject(index); if (item != null && item.optString("name").toLowerCase(Locale.ROOT).contains(query)) matches.put(item); }
                return matches;
            }, matches -> {
                // The section heading is added only when this kind has matches.
                if (matches.length() > 0) label(title(kind), 19);
                found[0] += matches.length();
                for (int index = 0; index < matches.length(); index++) { JSONObject item = matches.optJSONObject(index); button(item.optString("name"), () -> push(() -> searchResults(query), () -> detail(kind, item))); }
                update.run();
            }, () -> {
                failed[0]++;
                update.run();
            });
        }
    }

    private void recent(String kind) {
        screen("Recently Added · " + title(kind)); message.setText("Loading titles…");
        run(() -> {
            // Series are ranked by last_modified and other kinds by added; optLong treats a
            // missing value as 0, which ranks as oldest.
            JSONArray source = (JSONArray) account.request(listAction(kind), null, null); String field = kind.equals("series") ? "last_modified" : "added";
            // Min-heap on the timestamp: once it holds more than 8, poll drops the oldest, so at
            // most the 8 newest remain. Capacity 9 covers the brief ninth entry.
            PriorityQueue<JSONObject> newest = new PriorityQueue<>(9, (a, b) -> Long.compare(a.optLong(field), b.optLong(field)));
            for (int index = 0; index < source.length(); index++) { JSONObject item = source.optJSONObject(index); if (item == null) continue; newest.offer(item); if (newest.size() > 8) newest.poll(); }
            // poll yields oldest first; inserting each at index 0 reverses that into newest-first
            // order.
            List<JSONObject> matches = new ArrayList<>(); while (!newest.isEmpty()) matches.add(0, newest.poll()); return matches;
        }, matches -> {
            message.setText(matches.isEmpty() ? "No titles." : "");
            for (JSONObject item : matches) button(item.optString("name"), () -> push(() -> recent(kind), () -> detail(kind, item)));
        }, this::unavailable);
    }

    /**
     * Base and username are Uri-encoded so a "|" inside either is escaped and cannot be mistaken
     * for the separator.
     */
    private String savedKey() { if (demo) return "demo"; return Uri.encode(account.base) + "|" + Uri.encode(account.username); }

    /**
     * Missing or malformed stored JSON gives an empty list instead of an error.
     */
    private JSONArray savedTitles() { try { return new JSONArray(getSharedPreferences(PREFS, MODE_PRIVATE).getString(savedKey(), "[]")); } catch (JSONException ignored) { return new JSONArray(); } }

    /**
     * Uses series_id, then stream_id, then "demo", giving keys such as "movie:123".
     */
    private String identity(String kind, JSONObject item) { return kind + ":" + item.optString("series_id", item.optString("stream_id", "demo")); }

    /**
     * Live items go to the favourites set. For other kinds the list is rebuilt without the entry
     * whose key matches; if nothing was removed, a compact copy is appended as {key, type, item}
     * holding only the listed fields. A JSON error returns before anything is saved.
     */
    private void bookmark(String kind, JSONObject item) {
        if (kind.equals("live")) { toggleLiveFavourite(item); return; }
            JSONArray source = savedTitles(); JSONArray updated = new JSONArray(); String key = identity(kind, item); boolean removed = false;
        for (int index = 0; index < source.length(); index++) { JSONObject existing = source.optJSONObject(index); if (existing == null) continue; if (key.equals(existing.optString("key"))) removed = true; else updated.put(existing); }
        if (!removed) try { JSONObject compact = new JSONObject(); for (String field : new String[]{"name", "series_id", "stream_id", "container_extension", "cover", "stream_icon"}) if (item.has(field)) compact.put(field, item.opt(field)); updated.put(new JSONObject().put("key", key).put("type", kind).put("item", compact)); } catch (JSONException ignored) { return; }
        getSharedPreferences(PREFS, MODE_PRIVATE).edit().putString(savedKey(), updated.toString()).apply();
        Toast.makeText(this, removed ? "Removed from My List" : "Added to My List", Toast.LENGTH_SHORT).show();
    }

    /**
     * The returned string set is copied into a new HashSet before it is changed, because Android
     * does not allow changes to the set SharedPreferences returns. Live entries left in the
     * saved-titles list are moved here and removed from that list; entries without a stream_id are
     * dropped. Both stores are rewritten only if something moved.
     */
    private Set<String> liveFavouriteIds() {
        String key = savedKey();
        Set<String> favourites = new HashSet<>(getSharedPreferences(LIVE_FAVOURITES_PREFS, MODE_PRIVATE)
            .getStringSet(key, Collections.emptySet()));
        JSONArray source = savedTitles();
        JSONArray updated = new JSONArray();
        boolean migrated = false;
        for (int index = 0; index < source.length(); index++) {
            JSONObject entry = source.optJSONObject(index);
            if (entry == null) continue;
            if ("live".equals(entry.optString("type"))) {
                JSONObject item = entry.optJSONObject("item");
                if (item != null && !item.optString("stream_id").isEmpty()) {
                    favourites.add(item.optString("stream_id"));
                }
                migrated = true;
            } else {
                updated.put(entry);
            }
        }
        if (migrated) {
            getSharedPreferences(LIVE_FAVOURITES_PREFS, MODE_PRIVATE).edit()
                .putStringSet(key, favourites).apply();
            getSharedPreferences(PREFS, MODE_PRIVATE).edit()
                .putString(key, updated.toString()).apply();
        }
        return favourites;
    }

    private void toggleLiveFavourite(JSONObject item) {
        String streamId = item.optString("stream_id");
        // Items without a stream_id cannot be favourited and are ignored.
        if (streamId.isEmpty()) return;
        Set<String> favourites = liveFavouriteIds();
        // remove reports whether the id was present, so one call both tests and removes; if it was
        // absent it is added.
        boolean removed = favourites.remove(streamId);
        if (!removed) favourites.add(streamId);
        getSharedPreferences(LIVE_FAVOURITES_PREFS, MODE_PRIVATE).edit()
            .putStringSet(savedKey(), favourites).apply();
        Toast.makeText(this, removed ? "Removed from Live Favourites" : "Added to Live Favourites",
            Toast.LENGTH_SHORT).show();
        // Lets an open live TV screen refresh its favourites.
        if (liveTv != null) liveTv.favouritesChanged();
    }

    /*
     * Builds the screens of a remote-driven activity by filling the shared body layout: the My List
     * library of saved and recently watched movies, the account and playlist pages, the settings grid
     * and the preference panels. Movie progress is kept as a per-account JSON array in the
     * movie-history preferences. startMovieWatch attaches listeners and a ten-second clock to the
     * current ExoPlayer, saveMovieProgress writes the newest entry first, and resumeMovie and saved
     * read that array back. Asynchronous results are dropped when the screen has moved on, by
     * comparing generation, activeBanner, currentLogin or account with the value captured when the
     * work began.
     */

    /**
     * Callback that receives a job's value on the UI thread.
     */
    /**
     * Callback that receives the value produced by a background task.
     */
    /**
     * Callback that receives one value; here it passes a focused poster's item to the banner.
     */
    interface Result<T> {
        void show(T value);
    }

    /**
     * Last duration and position reported by Media3; saveMovieProgress uses them instead of the
     * player's own values once playback has ended.
     */
    private long media3Duration;
    private long media3Position;

    /**
     * Set only on the demo playback path, together with playbackKind.
     */
    /**
     * Stream JSON now playing; together with playbackKind "movie" it drives resume and progress
     * tracking.
     */
    private JSONObject playbackItem;

    /**
     * Trimmed copy of playbackItem that progress is saved under; null until startMovieWatch
     * accepts an item.
     */
    private JSONObject watchMovie;
    /**
     * History key captured when tracking starts, so every save for this playback goes to the same
     * scope.
     */
    private String watchScope;
    /**
     * Set on the first rendered frame; nothing is saved before it, so a stream that never renders
     * leaves the history untouched.
     */
    private boolean watchStarted;

    /**
     * When it equals "Settings", settings() does not give initial focus to the refresh button.
     */
    private String pendingMenuFocus = "";
    /**
     * Main-looper handler that runs the periodic progress save.
     */
    private final Handler watchClock = new Handler(Looper.getMainLooper());

    /**
     * Builds My List from up to 15 saved movies and up to 15 history entries, then gives both
     * lists to a new banner. The banner is stored in activeBanner so the fallback load of recent
     * movies adds items only while this same screen is showing.
     */
    private void saved() {
        screen("My List");
        message.setVisibility(View.GONE);
        MovieBanner banner = new MovieBanner(this::saved);
        activeBanner = banner;
        // Time of the last poster focus, shared by both rows.
        long[] focusedAt = { 0L };
        Result<JSONObject> focus = item -> banner.focus("movie", item, "Movies");
        List<JSONObject> savedMovies = new ArrayList<>();
        List<JSONObject> watched = new ArrayList<>();
        JSONArray titles = savedTitles();
        // Walks savedTitles from the end so the latest entries come first, and counts only movie
        // entries that have an item object. Example: 20 such entries at indices 0 to 19 give
        // indices 19 down to 5.
        for (int index = titles.length() - 1; index >= 0 && savedMovies.size() < 15; index--) {
            JSONObject entry = titles.optJSONObject(index);
            if (entry != null && "movie".equals(entry.optString("type")) && entry.optJSONObject("item") != null)
                savedMovies.add(entry.optJSONObject("item"));
        }
        JSONArray history = watchHistory(savedKey());
        // saveMovieProgress already stores history newest first, so it is read forward; entries
        // without an item are skipped.
        for (int index = 0; index < history.length() && watched.size() < 15; index++) {
            JSONObject entry = history.optJSONObject(index);
            if (entry != null && entry.optJSONObject("item") != null) watched.add(entry.optJSONObject("item"));
        }
        movieLibraryRow("My List", savedMovies, "No saved movies yet.", focus, focusedAt);
        movieLibraryRow("Last Watching", watched, "No movie viewing history yet.", focus, focusedAt);
        banner.add("movie", savedMovies);
        banner.add("movie", watched);
        // When nothing is saved or watched, the banner is filled with the 10 most recent movies
        // instead, and a failure does nothing.
        if (savedMovies.isEmpty() && watched.isEmpty()) {
            runMovie(() -> rowItems("movie", "recent", 10), recent -> {
                if (activeBanner == banner) banner.add("movie", recent);
            }, () -> { });
        }
    }

    private double movieRating(JSONObject item) {
        // Absent rating keys arrive as empty strings.
        return WatchRules.rating(item.optString("rating"), item.optString("rating_5based"));
    }

    /**
     * A heading followed by either a poster strip or an empty-state note.
     */
    private void movieLibraryRow(String heading, List<JSONObject> items, String empty,
            Result<JSONObject> focus, long[] focusedAt) {
        sectionHeading(heading);
        movieLibraryStrip(items, empty, focus, focusedAt);
    }

    private void movieLibraryStrip(List<JSONObject> items, String empty, Result<JSONObject> focus,
            long[] focusedAt) {
        // An empty list shows only the muted note and builds no scroll row.
        if (items.isEmpty()) {
            TextView note = label(empty, 14);
            note.setTextColor(0xffaabfe8);
            pad(note, 4, 10);
            return;
        }
        HorizontalScrollView scroll = new HorizontalScrollView(this);
        LinearLayout row = new LinearLayout(this);
        scroll.addView(row);
        body.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        List<View> tiles = new ArrayList<>();
        // wirePosterRow receives the list before it is filled; the tiles added below reach it
        // through the same list object.
        wirePosterRow(tiles);
        for (JSONObject item : items) {
            LinearLayout tile = new LinearLayout(this);
            tile.setOrientation(LinearLayout.VERTICAL);
            tile.setBackground(shape(CARD));
            tile.setClipToOutline(true);
            // Each tile is 132 by 150 dp; the poster takes the height left after the title,
            // through height 0 with weight 1.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(132), dp(150));
            params.setMargins(dp(4), dp(8), dp(4), dp(10));
            row.addView(tile, params);
            tiles.add(tile);
            wirePosterTile(tile, tiles);
            ImageView poster = new ImageView(this);
            poster.setScaleType(ImageView.ScaleType.FIT_XY);
            tile.addView(poster, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
            // Uses stream_icon when present, otherwise cover.
            loadPoster(poster, item.optString("stream_icon", item.optString("cover")));
            TextView name = new TextView(this);
            name.setText(item.optString("name"));
            name.setTextColor(WHITE);
            name.setTextSize(12);
            name.setMaxLines(2);
            name.setEllipsize(TextUtils.TruncateAt.END);
            pad(name, 7, 2);
            // The title height comes from PosterLayout.titleHeight for the current system font
            // scale.
            tile.addView(name, new LinearLayout.LayoutParams(MATCH_PARENT,
                    dp(PosterLayout.titleHeight(getResources().getConfiguration().fontScale))));
            tile.setFocusable(true);
            tile.setClickable(true);
            tile.setContentDescription(item.optString("name"));
            // Focus highlights the tile, stamps focusedAt, which is shared with the other row, and
            // shows this item in the banner.
            tile.setOnFocusChangeListener((view, hasFocus) -> {
                tile.setBackground(shape(hasFocus ? 0xff527aff : CARD));
                if (hasFocus) {
                    focusedAt[0] = SystemClock.elapsedRealtime();
                    focus.show(item);
                }
            });
            tile.setOnClickListener(view -> push(this::saved, () -> detail("movie", item)));
        }
    }

    private String title(String type) {
        // Any type other than live or movie, including an unknown one, maps to Series.
        return type.equals("live") ? "Live TV" : type.equals("movie") ? "Movies" : "Series";
    }

    /**
     * Returns the position to resume the current movie from. It returns 0 when nothing is playing
     * as a movie, when no history entry matches stream_id, or when WatchRules.unfinished rejects
     * the saved position and duration. Only the first match counts, which is the newest because
     * saves put it first.
     */
    private long resumeMovie() {
        if (account == null || !"movie".equals(playbackKind) || playbackItem == null) return 0;
        JSONArray history = watchHistory(savedKey());
        for (int index = 0; index < history.length(); index++) {
            JSONObject saved = history.optJSONObject(index);
            if (saved != null && saved.optString("id").equals(playbackItem.optString("stream_id"))) {
                long position = saved.optLong("position");
                return WatchRules.unfinished(position, saved.optLong("duration")) ? position : 0;
            }
        }
        return 0;
    }

    private void startMovieWatch() {
        // Tracking also needs an account and a live player, otherwise nothing is set up.
        if (!"movie".equals(playbackKind) || playbackItem == null || account == null || player == null) return;
        try {
            JSONObject item = new JSONObject();
            // Copies only these keys so the history holds a small item. With no stream_id nothing
            // is tracked, and a JSON failure also returns before any listener or timer is set.
            for (String key : new String[] { "stream_id", "name", "stream_icon", "cover",
                    "container_extension", "rating", "rating_5based" }) {
                if (playbackItem.has(key)) item.put(key, playbackItem.opt(key));
            }
            if (item.optString("stream_id").isEmpty()) return;
            watchMovie = item;
            watchScope = savedKey();
            watchStarted = false;
        } catch (Exception ignored) { return; }
        // owner pins the player this tracking belongs to; each callback checks player == owner, so
        // after the player is replaced its old listener and clock stop saving.
        final ExoPlayer owner = player;
        owner.addListener(new Player.Listener() {
            @Override public void onPlaybackStateChanged(int state) {
                // Ending writes a final entry, which uses the Media3 position.
                if (player == owner && state == Player.STATE_ENDED) saveMovieProgress();
            }
            @Override public void onRenderedFirstFrame() {
                // The first frame marks playback as truly started and saves at once.
                if (player == owner && watchMovie != null) {
                    watchStarted = true;
                    saveMovieProgress();
                }
            }
        });
        // Runs every 10 seconds and posts itself again until the player changes or watchMovie is
        // cleared.
        watchClock.postDelayed(new Runnable() {
            @Override public void run() {
                if (player != owner || watchMovie == null) return;
                saveMovieProgress();
                watchClock.postDelayed(this, 10_000);
            }
        }, 10_000);
    }

    /**
     * Puts the current movie first in its scope's history, then copies older entries except those
     * with the same id, up to 100 entries in all. Example: history [B, A, C] while watching A
     * becomes [A, B, C]. Any exception drops this save silently.
     */
    private void saveMovieProgress() {
        if (!watchStarted || watchMovie == null || watchScope == null || player == null) return;
        try {
            // Negative values, such as an unknown duration, are clamped to 0.
            long position = Math.max(0, player.getCurrentPosition());
            long duration = Math.max(0, player.getDuration());
            // Once playback has ended, use the last position and duration reported by Media3.
            if (player.getPlaybackState() == Player.STATE_ENDED) {
                position = media3Position;
                if (media3Duration > 0) duration = media3Duration;
            }
            JSONArray updated = new JSONArray();
            updated.put(new JSONObject().put("id", watchMovie.optString("stream_id")).put("item", watchMovie)
                    .put("position", position).put("duration", duration)
                    .put("watchedAt", System.currentTimeMillis()));
            JSONArray old = watchHistory(watchScope);
            for (int index = 0; index < old.length() && updated.length() < 100; index++) {
                JSONObject saved = old.optJSONObject(index);
                if (saved != null && !watchMovie.optString("stream_id").equals(saved.optString("id")))
                    updated.put(saved);
            }
            // apply writes in the background; the next read through watchHistory already sees the
            // new value.
            getSharedPreferences("movie-history", MODE_PRIVATE).edit()
                    .putString(watchScope, updated.toString()).apply();
        } catch (Exception ignored) {}
    }

    /**
     * A missing key reads as an empty array, and malformed JSON also gives an empty array instead
     * of an exception.
     */
    private JSONArray watchHistory(String scope) {
        try {
            return new JSONArray(getSharedPreferences("movie-history", MODE_PRIVATE)
                    .getString(scope, "[]"));
        } catch (Exception error) {
            return new JSONArray();
        }
    }

    /**
     * Builds the account page around an AccountScreen whose actions push the renew and manage
     * pages or reopen login. Saved accounts load through accountTask, and the id of the current
     * loginEntry marks the selected one.
     */
    private void accountPage() {
        screen("Account");
        message.setVisibility(View.GONE);
        AccountScreen page = new AccountScreen(this, account.username, account.base, new AccountScreen.Actions() {
            @Override public void renew() {
                push(ViewActivity.this::accountPage, ViewActivity.this::subscriptionPage);
            }
            @Override public void add() { openAccountLogin(null); }
            @Override public void manage() {
                push(ViewActivity.this::accountPage, ViewActivity.this::accountPlaylistManager);
            }
            @Override public void choose(SavedAccounts.Entry entry) { openAccountLogin(entry); }
            @Override public void logout() { ViewActivity.this.logout(); }
        });
        // Screens at least 600 dp wide get padding and let the account view fill the remaining
        // height with weight 1; narrower screens wrap its content.
        boolean tablet = getResources().getConfiguration().screenWidthDp >= 600;
        if (tablet) pad(body, 24, 12);
        body.addView(page, tablet
                ? new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1)
                : new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        accountTask(() -> new ArrayList<>(vault().accounts.entries), saved ->
                page.accounts(saved, loginEntry == null ? "" : loginEntry.id));
        // A demo account shows fixed text and never queries the portal.
        if (demo) {
            page.subscription("Demo account · Original samples\nNo purchase or expiry · local playback");
            return;
        }
        // portal is captured so a reply that arrives after logout or an account switch is ignored.
        Portal portal = account;
        run(portal::accountInfo, info -> {
            if (account == portal)
                page.subscription(SubscriptionText.describe(info.optString("exp_date", ""),
                        info.optString("status", ""), System.currentTimeMillis()));
        }, () -> page.subscription(local("Unable to verify subscription. Try again later.",
                "Tidak dapat menyemak langganan. Cuba lagi nanti.")));
    }

    /**
     * Logs out first, then captures the resulting currentLogin. A chosen entry is marked as
     * selected in the vault and saved. The form is filled and focused only if the same login
     * screen is still showing, and a null entry leaves it for a new account.
     */
    private void openAccountLogin(SavedAccounts.Entry entry) {
        logout();
        LoginScreen login = currentLogin;
        accountTask(() -> {
            if (entry != null) {
                AccountVault vault = vault();
                vault.accounts.select(entry.id);
                vault.save(this);
            }
            return entry;
        }, selected -> {
            if (currentLogin == login) {
                fillLogin(login, selected);
                login.username.requestFocus();
            }
        });
    }

    private Button accountCaptionButton(SavedAccounts.Entry entry, Runnable action) {
        // The button is created with plain text, then that text is replaced by AccountCaption's
        // styled user and server name.
        Button item = button(entry.user + " - " + ServerBrand.name(entry.base), action);
        item.setText(AccountCaption.styled(entry.user, ServerBrand.name(entry.base), false));
        return item;
    }

    /**
     * Lists saved accounts as buttons that open a Rename/Remove menu. Each change is saved to the
     * vault and the page is rebuilt to show it.
     */
    private void accountPlaylistManager() {
        screen("Manage Playlists");
        label(local("Select a saved account to rename or remove it.",
                "Pilih akaun tersimpan untuk menukar nama atau membuangnya."), 15);
        accountTask(() -> new ArrayList<>(vault().accounts.entries), saved -> {
            if (saved.isEmpty()) label(local("No saved accounts.", "Tiada akaun tersimpan."), 16);
            for (SavedAccounts.Entry entry : saved) accountCaptionButton(entry, () ->
                    new AlertDialog.Builder(this).setTitle(entry.name).setItems(new String[] {
                            local("Rename", "Tukar nama"), local("Remove", "Buang") }, (dialog, option) -> {
                        // Option 0 is Rename; any other option is Remove.
                        if (option == 0) {
                            EditText input = new EditText(this);
                            input.setSingleLine(true); input.setText(entry.name);
                            new AlertDialog.Builder(this)
                                    .setTitle(local("Account name", "Nama akaun"))
                                    .setView(input)
                                    .setNegativeButton(UiText.t(this, "Cancel"), null)
                                    .setPositiveButton(UiText.t(this, "Save"), (ignored, choice) -> {
                                        String edited = input.getText().toString().trim();
                                        // A blank name is ignored and the dialog closes with no
                                        // change.
                                        if (!edited.isEmpty()) accountTask(() -> {
                                            AccountVault vault = vault();
                                            vault.accounts.rename(entry.id, edited);
                                            vault.save(this);
                                            return true;
                                        }, changed -> accountPlaylistManager());
                                    })
                                    .show();
                        } else new AlertDialog.Builder(this)
                                .setTitle(local("Remove saved account?", "Buang akaun tersimpan?"))
                                .setMessage(local("This removes the saved login from this device only.",
                                        "Ini hanya membuang login tersimpan pada peranti ini."))
                                .setNegativeButton(UiText.t(this, "Cancel"), null)
                                .setPositiveButton(local("Remove", "Buang"), (ignored, choice) ->
                                        accountTask(() -> {
                                            AccountVault vault = vault();
                                            vault.accounts.remove(entry.id);
                                            vault.save(this);
                                            return true;
                                        }, changed -> accountPlaylistManager()))
                                .show();
                    }).show());
        });
        // Adding a playlist takes the same logout-and-login path as the account page.
        button(local("+ Add Playlist", "+ Tambah Playlist"), () -> openAccountLogin(null));
    }

    private String local(String english, String malay) {
        // Malay is returned only when the language setting is "ms"; any other or missing value
        // gives English.
        return getSharedPreferences("settings", MODE_PRIVATE).getString("language", "en")
                .equals("ms") ? malay : english;
    }

    /**
     * Builds a framed panel holding a large refresh button and a 2x2 grid, followed by a footer
     * row of four buttons. Every button is added to controls in order, so SettingsFocusRules can
     * turn an index and a direction into the next index to focus.
     */
    private void settings() {
        screen("Settings"); message.setVisibility(View.GONE);
        List<View> controls = new ArrayList<>();
        LinearLayout page = body;
        LinearLayout panel = new LinearLayout(this); panel.setOrientation(LinearLayout.VERTICAL);
        pad(panel, 20, 18); panel.setBackground(supportFrame()); page.addView(panel, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        // body points at the panel so helper-created views land inside it; it is set back to page
        // before the footer is built.
        body = panel;
        Button refresh = button(local("Update Content", "Kemas Kini Kandungan"), this::refreshFromSettings);
        refresh.setTextSize(22); refresh.setTypeface(null, Typeface.BOLD);
        refresh.setGravity(Gravity.CENTER_VERTICAL); refresh.setBackground(focusBackground());
        SettingsIcon refreshIcon = new SettingsIcon("Update Contents");
        refreshIcon.setBounds(0, 0, dp(58), dp(58));
        refresh.setCompoundDrawables(refreshIcon, null, null, null);
        refresh.setCompoundDrawablePadding(dp(20)); refresh.getLayoutParams().height = dp(88);
        refresh.requestLayout(); controls.add(refresh);
        label(local("Refresh Live TV, Movies and Series together.",
                "Segarkan Live TV, Filem dan Siri serentak."), 14).setTextColor(0xffb8dfff);
        String[] names = { "Stream Type", "Player", "App Update", "Language" };
        Runnable[] destinations = { this::streamTypePage, this::playerSettings,
                this::checkAppUpdate, this::languagePage };
        // Two buttons per row inside the panel.
        for (int row = 0; row < 4; row += 2) {
            LinearLayout pair = new LinearLayout(this); panel.addView(pair, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
            for (int column = row; column < row + 2; column++) {
                final Runnable destination = destinations[column];
                final Button choice = button(names[column], () -> openFromSettings(destination));
                // Detaches the button from panel in case button() put it there, since pair can only
                // take a view that has no parent.
                panel.removeView(choice); choice.setGravity(Gravity.CENTER_VERTICAL);
                SettingsIcon icon = new SettingsIcon(names[column]);
                icon.setBounds(0, 0, dp(28), dp(28));
                choice.setCompoundDrawables(icon, null, null, null);
                choice.setCompoundDrawablePadding(dp(12));
                // Zero width with weight 1 splits the row evenly; the 8 dp gap sits on the inner
                // side of each button.
                LinearLayout.LayoutParams item = new LinearLayout.LayoutParams(0, dp(58), 1);
                item.setMargins(column == row ? 0 : dp(8), dp(10), column == row ? dp(8) : 0, 0);
                pair.addView(choice, item); controls.add(choice);
            }
        }
        body = page;
        LinearLayout footer = new LinearLayout(this);
        page.addView(footer, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        String[] footerNames = { "Account", "Parental Control", "Support", "Sign Out" };
        Runnable[] footerActions = { this::accountPage, this::parentalPage,
                this::subscriptionPage, this::logout };
        for (int index = 0; index < footerActions.length; index++) {
            final Runnable action = footerActions[index];
            final Button item = button(footerNames[index], () -> openFromSettingsFooter(action));
            // Same detaching as in the grid, this time from page, because body is page again.
            page.removeView(item);
            item.setTextSize(14); item.setTypeface(null, Typeface.BOLD);
            item.setGravity(Gravity.CENTER); item.setMaxLines(2);
            SettingsIcon icon = new SettingsIcon(footerNames[index]);
            icon.setBounds(0, 0, dp(30), dp(30));
            // Footer icons sit above the text, while grid icons sit beside it.
            item.setCompoundDrawables(null, icon, null, null);
            item.setCompoundDrawablePadding(dp(7)); pad(item, 8, 10);
            LinearLayout.LayoutParams bottom = new LinearLayout.LayoutParams(
                    0, dp(90), 1);
            bottom.setMargins(dp(3), dp(12), dp(3), 0);
            footer.addView(item, bottom); controls.add(item);
        }
        // Index order in controls: 0 is refresh, 1 to 4 are the grid, 5 to 8 are the footer.
        for (int index = 0; index < controls.size(); index++) {
            final int source = index;
            controls.get(index).setOnKeyListener((v, code, event) -> {
                // Only key-down is handled; key-up and other keys fall through to default
                // handling.
                if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
                int direction = code == KeyEvent.KEYCODE_DPAD_LEFT ? SettingsFocusRules.LEFT
                        : code == KeyEvent.KEYCODE_DPAD_RIGHT ? SettingsFocusRules.RIGHT
                        : code == KeyEvent.KEYCODE_DPAD_UP ? SettingsFocusRules.UP
                        : code == KeyEvent.KEYCODE_DPAD_DOWN ? SettingsFocusRules.DOWN : -1;
                if (direction < 0) return false;
                int target = SettingsFocusRules.target(source, direction);
                // A negative target sends focus to the sidebar; any direction key is consumed
                // either way.
                if (target < 0) focusSidebar(); else controls.get(target).requestFocus();
                return true;
            });
        }
        // The posted focus runs only if no other screen was built since then and the button is
        // still attached.
        int shown = generation;
        if (!"Settings".equals(pendingMenuFocus))
            refresh.post(() -> { if (shown == generation && refresh.isAttachedToWindow()) refresh.requestFocus(); });
    }

    private void refreshFromSettings() {
        // Each settings action goes through push paired with this::settings, like the grid and
        // footer buttons below.
        push(this::settings, this::refreshContents);
    }

    private void openFromSettings(Runnable destination) {
        push(this::settings, destination);
    }

    private void openFromSettingsFooter(Runnable action) {
        push(this::settings, action);
    }

    private void openLicenses() {
        // licensesPage pushes appPage as its own way back.
        licensesPage();
    }

    /**
     * Starts a sub-settings page. A framed panel becomes body and message is recreated inside it,
     * so later helper calls and messages land in the panel. After layout, focus goes to the first
     * focusable view unless another screen has been built.
     */
    private void preferencePanel(String title) {
        screen(title); message.setVisibility(View.GONE);
        LinearLayout panel = new LinearLayout(this); panel.setOrientation(LinearLayout.VERTICAL);
        pad(panel, 20, 16); panel.setBackground(supportFrame());
        body.addView(panel, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)); body = panel;
        message = label("", 15); message.setVisibility(View.GONE);
        int shown = generation;
        panel.post(() -> { if (shown == generation) {
            View first = firstFocusable(panel);
            if (first != null) first.requestFocus();
        }});
    }

    private void playerSettings() {
        preferencePanel("Player Settings"); label("Choose your preferred player.", 17);
        // Stored engine values are Automatic, Media3 and VLC, and the current one gets a check
        // mark. Choosing one saves it and rebuilds the page so the mark moves.
        for (String value : new String[] { "Automatic", "Media3", "VLC" }) {
            button((value.equals("VLC") ? "VLC (Built-in)"
                    : value.equals("Media3") ? "Exo (Built-in)" : UiText.t(this, value))
                    + (engine().equals(value) ? "  ✓" : ""), () -> {
                getSharedPreferences("settings", MODE_PRIVATE).edit().putString("engine", value).apply();
                playerSettings();
            });
        }
        label(local("Automatic: Exo → VLC. Both players are built in.",
                "Automatik: Exo → VLC. Kedua-dua pemain terbina dalam app."), 14);
    }

    private void appPage() {
        // Shows the app name, the installed version and a licenses button.
        screen("App"); label("MY TVPORTAL", 26);
        label("Version " + installedVersionName() + " · tvportal.example", 16);
        button("Open-source licenses", this::openLicenses);
    }

    /*
     * Builds the app's settings-style pages on one shared body layout, one page at a time. Each page
     * starts with screen or preferencePanel, then adds labels and buttons, and many pages call
     * themselves again after saving a choice so the ✓ mark moves. Choices are stored in the
     * SharedPreferences files "settings" and "parental". Earlier pages are kept as Runnables in the
     * previous deque. Async callbacks in refreshContents check the generation token and the account
     * reference before touching views. Parental control stores a salted PIN hash, keeps locked
     * categories per account under a SHA-256 scope, and limits wrong PIN entries; other pages refresh
     * the catalogue, clear artwork caches and check for an update.
     */

    /**
     * Five wrong PIN entries in a row start the cooldown below, which blocks PIN checks for 30
     * seconds.
     */
    private static final int PIN_MAX_ATTEMPTS = 5;
    private static final long PIN_COOLDOWN_MS = 30_000L;
    /**
     * Index 0 of the Video Size labels ("Fit") is the default when "aspect" has never been saved.
     */
    private static final int ASPECT_FIT = 0;

    /**
     * Sized in bytes through getByteCount, so eviction follows pixel memory rather than entry
     * count: a 500x750 ARGB_8888 poster takes 1,500,000 bytes, so about 8 fit in the
     * 12,582,912-byte budget.
     */
    /**
     * Cache limit is counted in bitmap bytes through sizeOf, so 12 * 1024 * 1024 = 12582912 bytes
     * of decoded pixels, not a number of entries.
     */
  // Artwork cache bounded by bitmap byte size (12 MiB).
    // Sizes in bytes, so one 1280x720 ARGB_8888 bitmap counts as 1280*720*4 = 3,686,400 and only
    // three such bitmaps fit before the least recently used is evicted.
    /**
     * Bitmaps are limited by total bytes rather than by count, with a 12 MiB budget. For example,
     * a 1920×1080 ARGB_8888 bitmap counts 8,294,400 bytes, so only one of those fits before older
     * entries are evicted.
     */
    private final LruCache<String, Bitmap> artwork = new LruCache<String, Bitmap>(
                12 * 1024 * 1024) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    };
    /**
     * Stack of actions that rebuild earlier screens; home clears it, so reaching home starts a
     * fresh history.
     */
    /**
     * Back-navigation stack; failMedia3 pushes openLiveTv here before a live VLC handoff.
     */
  /**
   * Back stack of screens: navigateBack pops and runs the newest entry, and an empty stack makes
   * back do nothing.
   */
    /**
     * Earlier pages kept as Runnables; the Home button in refreshContents clears it so Back cannot
     * return to the update page.
     */
    private final Deque<Runnable> previous = new ArrayDeque<>();

    /**
     * Source of the catalog info requests made in detailUnlocked.
     */
    /**
     * When this is null, parentScope falls back to the "demo" scope, and refreshContents returns
     * before starting any request.
     */
    private Portal account;

    /**
     * Set by guardContent after a correct PIN and cleared when locks are saved or parental control
     * is disabled, so a new lock set always needs the PIN again.
     */
    private boolean parentUnlocked;

    /**
     * The back action is appPage. The Apache license text is read with a 30000 limit and each file
     * under assets/licenses with a 300000 limit, all decoded as UTF-8.
     */
    private void licensesPage() {
        push(this::appPage, () -> {
            screen("Open-source licenses");
            try {
                label(new String(Portal.read(
                        getAssets().open("LICENSE-Apache-2.0.txt"), 30000),
                        "UTF-8"), 14);
                for (String name : getAssets().list("licenses")) {
                    label(name, 16);
                    label(new String(Portal.read(
                            getAssets().open("licenses/" + name), 300000),
                            "UTF-8"), 13);
                }
            } catch (Exception ignored) {
            }
        });
    }

    private void videoSizePage() {
        screen("Video Size");
        String[] labels = {"Fit", "Fill / crop", "Stretch"};
        for (int i = 0; i < labels.length; i++) {
            final int index = i;
            // The stored "aspect" index is compared with the loop index, so the ✓ follows the
            // saved choice. Redrawing the page after the write moves it.
            button(UiText.t(this, labels[i]) + (getSharedPreferences("settings", MODE_PRIVATE).getInt(
                    "aspect", ASPECT_FIT) == i ? " ✓" : ""), () -> {
                getSharedPreferences("settings", MODE_PRIVATE).edit().putInt(
                        "aspect", index).apply();
                videoSizePage();
            });
        }
        label(local("Applies to both built-in Exo and VLC players.", "Untuk kedua-dua pemain Exo dan VLC dalaman."), 15);
    }

    private void streamTypePage() {
        preferencePanel("Stream Type");
        for (String value : new String[]{"Auto", "TS", "HLS"}) {
            // The literal label is stored as the value, with "Auto" as the default when nothing
            // has been saved.
            button(value + (getSharedPreferences(
                    "settings", MODE_PRIVATE).getString("streamType", "Auto")
                    .equals(value) ? " ✓" : ""), () -> {
                getSharedPreferences("settings", MODE_PRIVATE).edit().putString(
                        "streamType", value).apply();
                streamTypePage();
            });
        }
        label(local("Live TV only; the selected format must be supported by your server. Movies and series keep their original file format.", "TV Langsung sahaja; format mesti disokong server anda. Format asal filem dan siri dikekalkan."), 15);
    }

    /**
     * Combines the saved Stream Type with liveFormats; both inputs are read at call time, so a
     * later setting change takes effect on the next call.
     */
    private String liveExtension() {
        return SettingsRules.liveExtension(getSharedPreferences(
                "settings", MODE_PRIVATE).getString("streamType", "Auto"), liveFormats);
    }

    /**
     * Shows a progress page, then refetches six catalogue lists in order after emptying the image
     * and catalogue caches. The progress maximum of 6 matches the six requests.
     */
    private void refreshContents() {
        preferencePanel(local("Update Content", "Kemas Kini Kandungan"));
        ImageView icon = new ImageView(this);
        icon.setImageDrawable(new SettingsIcon("Update Contents"));
        icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(
                dp(70), dp(70));
        iconParams.gravity = Gravity.CENTER_HORIZONTAL;
        body.addView(icon, iconParams);
        TextView title = label(local("Preparing content update…", "Menyediakan kemas kini kandungan…"), 20);
        title.setTypeface(null, Typeface.BOLD);
        title.setGravity(Gravity.CENTER);
        ProgressBar progress = new ProgressBar(this, null,
                android.R.attr.progressBarStyleHorizontal);
        progress.setMax(6);
        body.addView(progress, new LinearLayout.LayoutParams(MATCH_PARENT, dp(12)));
        TextView counts = label(local("Live TV · Movies · Series", "Live TV · Filem · Siri"), 15);
        counts.setTextColor(0xffb8dfff);
        button(local("Back to Settings", "Kembali ke Tetapan"), this::navigateBack);
        Portal current = account;
        if (current == null) return;
        // Captured along with current so updates posted later can tell whether the page or account
        // has changed since this refresh started.
        int token = generation;
        clearImages();
        current.clearCatalogueCache();
        runMovie(() -> {
            String[] paths = {"get_live_categories", "get_live_streams",
                    "get_vod_categories", "get_vod_streams",
                    "get_series_categories", "get_series"};
            String[] names = {"Live TV categories", "Live TV",
                    "Movie categories", "Movies",
                    "Series categories", "Series"};
            List<String> issues = new ArrayList<>();
            // Only the list requests (odd i) record a count, at i / 2. For example, i=1 stores
            // Live TV at 0, i=3 stores Movies at 1 and i=5 stores Series at 2. Category requests
            // (even i) only matter when they fail.
            int[] sizes = new int[3];
            for (int i = 0; i < paths.length; i++) {
                int step = i;
                // Each step posts its title to the UI through runOnUiThread, and the post is
                // dropped if generation or account changed meanwhile.
                runOnUiThread(() -> {
                    if (generation == token && account == current)
                        title.setText(local("Updating ", "Mengemas kini ")
                                + names[step] + "…");
                });
                try {
                    // In large-movie mode the full movie list is skipped. A count of -1 is stored,
                    // which the result shows as "categories ready".
                    if (i == 3 && largeMovieMode()) {
                        sizes[1] = -1;
                    } else {
                        JSONArray array = (JSONArray) current.request(
                                paths[i], null, null);
                        if (i % 2 == 1) sizes[i / 2] = array.length();
                    }
                } catch (Exception e) {
                    // An IOException on the movie list turns on LargeMovieApi with the result of
                    // oversized(e), and the step is treated like a skip rather than a failure.
                    if (i == 3 && e instanceof IOException) {
                        LargeMovieApi.enable(current,
                                LargeMovieApi.oversized(e));
                        sizes[1] = -1;
                    } else {
                        // Other failures are collected by name and the loop goes on, so one
                        // failing list does not stop the rest.
                        issues.add(names[i]);
                    }
                }
                runOnUiThread(() -> {
                    if (generation == token && account == current)
                        progress.setProgress(step + 1);
                });
            }
            return new Object[]{sizes, issues};
        }, value -> {
                    // Drops the result if the account was switched while the requests ran.
                    if (account != current) return;
                    int[] sizes = (int[]) value[0];
                    @SuppressWarnings("unchecked")
                    List<String> issues = (List<String>) value[1];
                    title.setText(issues.isEmpty()
                            ? local("Content updated successfully", "Kandungan berjaya dikemas kini")
                            : local("Some content could not be updated", "Sebahagian kandungan gagal dikemas kini"));
                    // When issues is non-empty, the failed names are joined onto the counts line,
                    // for example "Retry: Movie categories, Series".
                    counts.setText("Live TV: " + sizes[0]
                            + "   ·   Movies: " + (sizes[1] < 0
                                    ? "categories ready" : String.valueOf(sizes[1]))
                            + "   ·   Series: " + sizes[2]
                            + (issues.isEmpty() ? "" :
                            "\n" + local("Retry: ", "Cuba semula: ")
                                    + TextUtils.join(", ", issues)));
                    if (!issues.isEmpty())
                        button(local("Retry Update", "Cuba Semula"), this::refreshContents);
                    button("Home", () -> {
                        previous.clear();
                        home();
                    });
                }, () -> {
                    title.setText(local("Update failed. Please try again.", "Kemas kini gagal. Sila cuba semula."));
                    button(local("Retry Update", "Cuba Semula"), this::refreshContents);
                });
    }

    /**
     * Empties the local bitmap cache and the LiveImages cache together, and increments
     * artworkEpoch on each clear.
     */
    private void clearImages() {
        artworkEpoch++;
        artwork.evictAll();
        LiveImages.clearCache();
    }

    private void otherSettings() {
        screen("Other Settings");
        button("Clear Image Cache", () -> {
            clearImages();
            message.setText(local("Image cache cleared. Saved accounts are kept.", "Cache gambar dikosongkan. Akaun tersimpan dikekalkan."));
        });
        // Logs out first, and captures currentLogin before the async account lookup. The filled
        // login page is then pushed with restoreLogin as its back action.
        button(local("Switch account / Playlist", "Tukar akaun / Senarai Akaun"), () -> {
            logout();
            LoginScreen page = currentLogin;
            accountTask(() -> vault().accounts.selected(), chosen -> {
                fillLogin(page, chosen);
                push(() -> restoreLogin(page), () -> playlistPage(page));
            });
        });
        label(local("Playlist is available beside Log In. Saved accounts remain encrypted on this device.", "Senarai Akaun berada di sebelah Log Masuk. Akaun tersimpan disulitkan dalam peranti."), 15);
    }

    private void remotePage() {
        screen("Remote Control");
        label(local(
                "↑ ↓ ← →  Move between items\nOK  Select / show player controls\nBack  Return to the previous screen\nLive TV: select a channel to preview; select it again for full screen\nHold OK on a Playlist account to rename or remove it\nPlayback: seek with the timeline or ±10-second buttons",
                "↑ ↓ ← →  Gerak antara pilihan\nOK  Pilih / papar kawalan pemain\nBack  Kembali\nTV Langsung: pilih saluran untuk pratonton; pilih semula untuk skrin penuh\nTekan lama OK pada akaun untuk tukar nama atau buang\nPemain: guna bar masa atau butang ±10 saat"), 18);
    }

    /**
     * "en" is the default, so English shows the ✓ until another language is saved.
     */
    private void languagePage() {
        preferencePanel("Language");
        for (String code : new String[]{"en", "ms"}) {
            button((code.equals("en") ? "English" : "Bahasa Melayu")
                    + (getSharedPreferences("settings", MODE_PRIVATE).getString("language", "en").equals(code) ? " ✓" : ""), () -> {
                getSharedPreferences("settings", MODE_PRIVATE).edit().putString("language", code).apply();
                languagePage();
            });
        }
    }

    /**
     * The key is account.base and username joined by "|", or "demo" when no account is set. Its
     * SHA-256 digest is returned as 64 lowercase hex characters, so each account gets its own lock
     * set. A missing digest algorithm is rethrown as IllegalStateException.
     */
    private String parentScope() {
        try {
            String value = account == null ? "demo" : account.base + "|" + account.username;
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder out = new StringBuilder();
            for (byte item : hash) out.append(String.format(Locale.ROOT, "%02x", item & 255));
            return out.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private String lockedKey() { return "locked:" + parentScope(); }

    /**
     * Gathers category_id and every entry of the category_ids array. These go to
     * SettingsRules.locked with this account's locked set, the unlock flag and whether a PIN hash
     * exists. A null item passes a null category and an empty genre list.
     */
    private boolean contentLocked(String kind, JSONObject item) {
        SharedPreferences preferences =
                getSharedPreferences("parental", MODE_PRIVATE);
        String categoryId = item == null ? null : item.optString("category_id");
        List<String> genres = new ArrayList<>();
        if (item != null) {
            JSONArray values = item.optJSONArray("category_ids");
            if (values != null)
                for (int index = 0; index < values.length(); index++)
                    genres.add(values.optString(index));
        }
        return SettingsRules.locked(kind, categoryId, genres,
                preferences.getStringSet(lockedKey(),
                        Collections.emptySet()), parentUnlocked,
                !preferences.getString("hash", "").isEmpty());
    }

    /**
     * In verify mode the prompt first checks the stored retryAfter time and refuses to open while
     * the cooldown runs; creating a PIN skips that check.
     */
    private void pinPrompt(boolean creating, Runnable success) {
        SharedPreferences preferences = getSharedPreferences("parental", MODE_PRIVATE);
        if (!creating && System.currentTimeMillis()
                < preferences.getLong("retryAfter", 0L)) {
            Toast.makeText(this, local("Too many attempts. Wait 30 seconds.", "Terlalu banyak cubaan. Tunggu 30 saat."), Toast.LENGTH_SHORT).show();
            return;
        }
        LinearLayout fields = new LinearLayout(this);
        fields.setOrientation(LinearLayout.VERTICAL); pad(fields, 24, 10);
        EditText pin = new EditText(this);
        pin.setSingleLine(true);
        pin.setInputType(android.text.InputType.TYPE_CLASS_NUMBER
                | android.text.InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        pin.setHint(local("PIN (4–8 digits)", "PIN (4–8 digit)"));
        fields.addView(pin);
        EditText confirm = new EditText(this);
        if (creating) {
            confirm.setSingleLine(true);
            confirm.setInputType(android.text.InputType.TYPE_CLASS_NUMBER
                    | android.text.InputType.TYPE_NUMBER_VARIATION_PASSWORD);
            confirm.setHint(local("Confirm PIN", "Sahkan PIN"));
            fields.addView(confirm);
        }
        // The positive button gets a null listener here and is rewired once the dialog is shown.
        // This keeps the dialog open when the input is invalid.
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(local(creating
                        ? "Set parental PIN" : "Enter parental PIN", creating
                        ? "Tetapkan PIN ibu bapa" : "Masukkan PIN ibu bapa"))
                .setView(fields).setPositiveButton("OK", null)
                .setNegativeButton(UiText.t(this, "Cancel"), null).create();
        dialog.setOnShowListener(created -> dialog.getButton(
                AlertDialog.BUTTON_POSITIVE).setOnClickListener(ignored -> {
                    String value = pin.getText().toString();
                    // The value must be 4 to 8 digits, and in create mode the confirmation must
                    // match it exactly.
                    if (!value.matches("[0-9]{4,8}") || (creating
                            && !value.equals(confirm.getText().toString()))) {
                        pin.setError(local("Check PIN and confirmation", "Semak PIN dan pengesahan"));
                        return;
                    }
                    // Disabled while the hash work runs so one entry cannot be submitted twice; a
                    // wrong PIN enables it again.
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                    accountTask(() -> {
                        if (creating) {
                            String salt = BackupCrypto.newSalt();
                            // commit is synchronous, and its false result is thrown as IOException
                            // so a PIN that was not saved is never reported as created.
                            if (!preferences.edit().putString("salt", salt)
                                    .putString("hash", BackupCrypto.pinHash(value, salt))
                                    .putInt("failures", 0).putLong("retryAfter", 0L).commit())
                                throw new IOException();
                            return true;
                        }
                        boolean matches = BackupCrypto.pinMatches(value,
                                preferences.getString("salt", ""),
                                preferences.getString("hash", ""));
                        // For example, with 4 stored failures another wrong PIN makes 5, which
                        // reaches the limit: the stored count goes back to 0 and retryAfter
                        // becomes now plus 30000 ms. A correct PIN stores 0 and clears retryAfter.
                        int failures = matches ? 0 : preferences.getInt("failures", 0) + 1;
                        preferences.edit()
                                .putInt("failures", failures < PIN_MAX_ATTEMPTS ? failures : 0)
                                .putLong("retryAfter", failures >= PIN_MAX_ATTEMPTS
                                        ? System.currentTimeMillis() + PIN_COOLDOWN_MS : 0L)
                                .commit();
                        return matches;
                    }, matches -> {
                        if (matches) {
                            dialog.dismiss(); success.run();
                        } else {
                            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                            pin.setText(""); pin.setError(local("Incorrect PIN", "PIN salah"));
                            // Closes the dialog once the cooldown has just started, so the next
                            // try goes through the blocked check at the top.
                            if (preferences.getLong("retryAfter", 0L) > System.currentTimeMillis())
                                dialog.dismiss();
                        }
                    });
                }));
        activePrompt = dialog; dialog.show();
    }

    /**
     * Runs the action at once when nothing locks the item. Otherwise it asks for the PIN and sets
     * parentUnlocked before running the action.
     */
    private void guardContent(String kind, JSONObject item, Runnable allowed) {
        if (!contentLocked(kind, item)) { allowed.run(); return; }
        pinPrompt(false, () -> { parentUnlocked = true; allowed.run(); });
    }

    /**
     * With no stored hash the prompt opens in create mode, so the first visit sets a PIN instead
     * of asking for one.
     */
    private void parentalPage() {
        pinPrompt(getSharedPreferences("parental", MODE_PRIVATE)
                .getString("hash", "").isEmpty(), this::parentalOptions);
    }

    private void parentalOptions() {
        screen("Parental Control");
        label(local("Locks apply to this account. PIN access resets when the app leaves the foreground.", "Kunci mengikut akaun ini. Akses PIN ditetapkan semula apabila keluar app."), 15);
        for (String kind : new String[]{"live", "movie", "series"})
            button(title(kind), () -> parentalCategories(kind));
        // Create mode writes a new salt and hash and resets the failure count and the cooldown.
        button(local("Change PIN", "Tukar PIN"), () -> pinPrompt(true, this::parentalOptions));
        button(local("Disable parental control", "Matikan kawalan ibu bapa"), () -> {
            // clear() removes the whole "parental" file: the PIN, the counters and the lock sets
            // of every account scope.
            getSharedPreferences("parental", MODE_PRIVATE).edit().clear().apply();
            parentUnlocked = false; settings();
        });
    }

    private void parentalCategories(String kind) {
        screen("Parental Control");
        message.setText(local("Loading categories…", "Memuatkan kategori…"));
        // Picks the category request from kind: "live", "movie", and anything else falls through
        // to series.
        run(() -> (JSONArray) account.request(kind.equals("live") ? "get_live_categories" : kind.equals("movie") ? "get_vod_categories" : "get_series_categories", null, null), categories -> {
            message.setText(title(kind));
            List<String> keys = new ArrayList<>(), labels = new ArrayList<>();
            // Each entry is stored as kind:category_id, and "kind:*" stands for the whole content
            // type.
            keys.add(kind + ":*"); labels.add(local("All ", "Semua ") + title(kind));
            for (int i = 0; i < categories.length(); i++) {
                JSONObject item = categories.optJSONObject(i);
                if (item != null) {
                    keys.add(kind + ":" + item.optString("category_id"));
                    labels.add(item.optString("category_name"));
                }
            }
            // Edits are made on a copy, because the set returned by getStringSet should not be
            // changed in place.
            Set<String> selected = new HashSet<>(getSharedPreferences("parental", MODE_PRIVATE).getStringSet(lockedKey(), Collections.emptySet()));
            boolean[] checked = new boolean[keys.size()];
            for (int i = 0; i < checked.length; i++) checked[i] = selected.contains(keys.get(i));
            // The key is computed once here, so Save writes to the scope that was open when the
            // dialog appeared.
            String scoped = lockedKey();
            activePrompt = new AlertDialog.Builder(this)
                    .setTitle(title(kind))
                    .setMultiChoiceItems(labels.toArray(new String[0]), checked, (ignored, which, value) -> {
                        if (value) selected.add(keys.get(which));
                        else selected.remove(keys.get(which));
                    })
                    .setPositiveButton(UiText.t(this, "Save"), (ignored, which) -> {
                        getSharedPreferences("parental", MODE_PRIVATE)
                                .edit().putStringSet(scoped, selected).apply();
                        // Clearing the unlock flag makes newly saved locks take effect straight
                        // away.
                        parentUnlocked = false; parentalOptions();
                    })
                    .setNegativeButton(UiText.t(this, "Cancel"), (ignored, which) -> parentalOptions())
                    .show();
        }, this::unavailable);
    }

    private String installedVersionName() {
        try { return getPackageManager().getPackageInfo(getPackageName(), 0).versionName; }
        catch (Exception e) { return "Unknown"; }
    }

    /**
     * Integer.MAX_VALUE on failure makes any offered versionCode compare as not newer, so no
     * update is shown.
     */
    private int installedVersionCode() {
        try { return getPackageManager().getPackageInfo(getPackageName(), 0).versionCode; }
        catch (Exception e) { return Integer.MAX_VALUE; }
    }

    /**
     * An offer is shown only when all of these hold: its versionCode is higher than the installed
     * one, its applicationId equals this package, its certificateSha256 equals the SHA-256 of the
     * first installed signature, and apkUrl is https with a host and no user info. Any mismatch is
     * thrown into the "no compatible signed update" message.
     */
    private void checkAppUpdate() {
        preferencePanel("App Update"); message.setVisibility(View.VISIBLE);
        message.setText(local("Checking for updates…", "Menyemak kemas kini…"));
        run(() -> Portal.config(this), config -> {
            JSONObject update = config.optJSONObject("update");
            if (update == null || update.optInt("versionCode")
                    <= installedVersionCode()) {
                message.setText(local("No newer update is available in the panel.", "Tiada kemas kini lebih baharu tersedia dalam panel."));
                return;
            }
            // The expected digest is normalised to match the hex built below, for example
            // "AB:CD:…" becomes "abcd…".
            String expected = update.optString("certificateSha256")
                    .replace(":", "").toLowerCase(Locale.ROOT);
            String url = update.optString("apkUrl");
            try {
                PackageInfo info = getPackageManager().getPackageInfo(
                        getPackageName(), PackageManager.GET_SIGNATURES);
                byte[] hash = MessageDigest.getInstance("SHA-256")
                        .digest(info.signatures[0].toByteArray());
                StringBuilder installed = new StringBuilder();
                for (byte value : hash)
                    installed.append(String.format(Locale.ROOT, "%02x", value & 255));
                Uri uri = Uri.parse(url);
                if (!getPackageName().equals(update.optString("applicationId"))
                        || !expected.equals(installed.toString())
                        || !"https".equals(uri.getScheme()) || uri.getHost() == null
                        || uri.getUserInfo() != null)
                    throw new Exception();
                message.setText(local("New version: ", "Versi baharu: ") + update.optString("versionName"));
                label(update.optString("notes"), 15);
                // The browser gets the same apkUrl that passed the checks above; a missing browser
                // is reported on the page.
                button(local("Open update download", "Buka muat turun kemas kini"), () -> {
                    try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); }
                    catch (Exception browserMissing) {
                        message.setText(local("No browser available.", "Pelayar tidak tersedia."));
                    }
                });
            } catch (Exception invalidConfiguration) {
                message.setText(local("No compatible signed update is configured for this app.", "Tiada kemas kini bertandatangan yang serasi untuk app ini."));
            }
        }, () -> message.setText(local("Unable to check updates. Try again later.", "Tidak dapat menyemak kemas kini. Cuba kemudian.")));
    }

    /**
     * Copies every entry of the named preferences file into JSON. String sets become JSONArrays
     * and other values are put as they are; an empty file gives an empty object.
     */
    private JSONObject exportPrefs(String name) throws Exception {
        JSONObject object = new JSONObject();
        for (Map.Entry<String, ?> item : getSharedPreferences(name, MODE_PRIVATE).getAll().entrySet()) {
            if (item.getValue() instanceof Set) {
                JSONArray array = new JSONArray();
                for (Object value : (Set<?>) item.getValue()) array.put(value);
                object.put(item.getKey(), array);
            } else object.put(item.getKey(), item.getValue());
        }
        return object;
    }

    /*
     * Implements the app's main screen: encrypted backup and restore of accounts and preferences, the
     * live TV browser with channel preview and EPG text, and the movie and series collection lists.
     * Backup runs as a chain of steps: an optional PIN check, a password dialog, encryption in
     * accountTask, then a document picker whose result comes back through documentResult. Restore runs
     * the same chain the other way round, with validation and a confirmation dialog before anything is
     * overwritten. Live previews share the player, the fallback fields and the liveTv reference, so
     * callbacks from a screen that has been replaced are ignored. Collections are loaded off the UI
     * thread and sorted newest first before paging.
     */

    /**
     * Only this feed is allowed to load; calls made for any other feed return at once.
     */
    /**
     * Holds the large-movie feed state; collection() clears it and the page field below when it
     * takes the normal paging path.
     */
    private MovieFeed activeLargeFeed;
    /**
     * Holds the most recent dialog, so the same dialog can be referred to after it is shown.
     */
    private Dialog activePrompt;

    /**
     * Set just before a document picker is launched and cleared when its result is handled;
     * documentResult rejects results that arrive while this is false.
     */
    private boolean documentFlow;
    /**
     * The EPG request currently running on epgWorker, kept so a new channel selection or cancelEpg
     * can cancel it.
     */
    private Future<?> epgJob;

    private Runnable fallbackMonitor;
    private long fallbackPosition;

    private LargeMovieApi.MoviePage largeMoviePage;

    /**
     * Encrypted bytes waiting for the create-document picker (BACKUP_REQUEST); consumed once by
     * documentResult and cleared on cancel or launch failure.
     */
    private byte[] pendingBackup;
    private int pendingExternalStage;

    private PlaybackWatchdog playbackWatchdog;

    private PlayerScreen playerScreen;

    /**
     * One thread for all EPG lookups, so rapid channel changes queue up instead of running side by
     * side.
     */
    private final ExecutorService epgWorker = Executors.newSingleThreadExecutor();
    private final Handler fallbackClock = new Handler(Looper.getMainLooper());

    /**
     * Replaces the whole named preference file with the JSON object's contents, because clear()
     * runs first. Arrays become string sets, Integer becomes int, any other Number becomes long
     * (2.7 is stored as 2), and nested objects are skipped.
     */
    private void importPrefs(String name, JSONObject object) throws Exception {
        SharedPreferences.Editor editor = getSharedPreferences(name, MODE_PRIVATE).edit().clear();
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = object.get(key);
            if (value instanceof JSONArray) {
                Set<String> set = new HashSet<>();
                JSONArray array = (JSONArray) value;
                for (int i = 0; i < array.length(); i++) {
                    set.add(array.getString(i));
                }
                editor.putStringSet(key, set);
            } else if (value instanceof Boolean) {
                editor.putBoolean(key, (Boolean) value);
            } else if (value instanceof Integer) {
                editor.putInt(key, (Integer) value);
            } else if (value instanceof Number) {
                editor.putLong(key, ((Number) value).longValue());
            } else if (value instanceof String) {
                editor.putString(key, (String) value);
            }
        }
        // A failed synchronous write aborts the restore.
        if (!editor.commit()) throw new IOException("Restore write failed");
    }

    /**
     * When a parental PIN hash is stored, backup and restore are reached only through pinPrompt;
     * otherwise the options open directly.
     */
    private void backupPage() {
        if (!getSharedPreferences("parental", MODE_PRIVATE).getString("hash", "").isEmpty()) {
            pinPrompt(false, this::backupOptions);
        } else {
            backupOptions();
        }
    }

    private void backupOptions() {
        screen("Backup & Restore");
        label(local("Backup includes Playlist passwords, settings, My List and episode history. Protect the backup with a password of at least 8 characters. Keep that password to restore on another device.",
                "Sandaran mengandungi password Senarai Akaun, tetapan, Senarai Saya dan sejarah episod. Lindungi dengan kata laluan sekurang-kurangnya 8 aksara. Simpan kata laluan untuk pulihkan pada peranti lain."), 16);
        // Creating a backup starts with the password dialog, with no encrypted bytes yet.
        button(local("Create encrypted backup", "Cipta sandaran bersulit"), () -> backupPassword(false, null));
        button(local("Restore backup", "Pulihkan sandaran"), () -> {
            try {
                // The flag is raised before launching, so the result is accepted; if the picker
                // cannot be started it is lowered again.
                documentFlow = true;
                startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("*/*")
                        .addCategory(Intent.CATEGORY_OPENABLE), RESTORE_REQUEST);
            } catch (Exception e) {
                documentFlow = false;
                message.setText(local("A file picker is required on this device.", "Pemilih fail diperlukan pada peranti ini."));
            }
        });
    }

    /**
     * Shared by create and restore: restore shows one password field, create adds a confirmation
     * field that must match.
     */
    private void backupPassword(boolean restore, byte[] encrypted) {
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        pad(box, 22, 8);
        EditText first = new EditText(this);
        first.setSingleLine(true);
        first.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        first.setHint(local("Backup password (8+ characters)", "Kata laluan sandaran (8+ aksara)"));
        box.addView(first);
        EditText second = new EditText(this);
        if (!restore) {
            second.setSingleLine(true);
            second.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            second.setHint(local("Confirm password", "Sahkan kata laluan"));
            box.addView(second);
        }
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(local(restore ? "Restore backup" : "Create backup", restore ? "Pulihkan sandaran" : "Cipta sandaran"))
                .setView(box).setPositiveButton("OK", null).setNegativeButton(UiText.t(this, "Cancel"), null).create();
        // The click listener is installed after show() so that a validation failure can return
        // without the dialog closing, which the default positive button would do.
        dialog.setOnShowListener(shown -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
            String value = first.getText().toString();
            // Rejects passwords shorter than eight characters; for a new backup the two fields
            // must also match, e.g. "abcdefgh" against "abcdefgi" fails.
            if (value.length() < 8 || (!restore && !value.equals(second.getText().toString()))) {
                first.setError(local("Check password and confirmation", "Semak kata laluan dan pengesahan"));
                return;
            }
            // The password moves to a char array and the fields are emptied; createBackup and
            // decodeBackup zero the array when they finish.
            char[] password = value.toCharArray();
            first.setText(""); second.setText("");
            dialog.dismiss();
            if (restore) decodeBackup(encrypted, password); else createBackup(password);
        }));
        activePrompt = dialog;
        dialog.show();
    }

    /**
     * Builds a JSON root with schema 1, the package name, the serialized vault and four exported
     * preference files, then encrypts it. A null result means any step failed.
     */
    private void createBackup(char[] password) {
        message.setText(local("Encrypting backup…", "Menyulitkan sandaran…"));
        accountTask(() -> {
            try {
                JSONObject root = new JSONObject().put("schema", 1).put("applicationId", getPackageName())
                        .put("accounts", vault().toJson());
                // Exports the same four preference names that restore later validates and imports.
                for (String name : new String[]{"settings", "parental", "saved", "last-episode"}) root.put(name, exportPrefs(name));
                return BackupCrypto.encrypt(password, root.toString().getBytes(StandardCharsets.UTF_8));
            } catch (Exception e) {
                return null;
            } finally {
                // Runs on success and on failure, so the password never outlives the task.
                Arrays.fill(password, '\0');
            }
        }, encrypted -> {
            if (encrypted == null) message.setText(local("Unable to create backup.", "Tidak dapat mencipta sandaran."));
            else {
                pendingBackup = encrypted;
                try {
                    documentFlow = true;
                    // The bytes wait in pendingBackup until the save picker returns under
                    // BACKUP_REQUEST.
                    startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT).setType("application/octet-stream")
                            .addCategory(Intent.CATEGORY_OPENABLE).putExtra(Intent.EXTRA_TITLE, "MY-ZENRETEC-backup.zusb"), BACKUP_REQUEST);
                } catch (Exception e) {
                    documentFlow = false;
                    pendingBackup = null;
                    message.setText(local("A file picker is required on this device.", "Pemilih fail diperlukan pada peranti ini."));
                }
            }
        });
    }

    /**
     * Checks a decrypted backup and rewrites its settings and parental sections into known fields
     * only. Any violation throws, so decodeBackup reports failure and changes nothing; a missing
     * section throws too.
     */
    private void validateBackupPrefs(JSONObject root) throws Exception {
        JSONObject settings = root.getJSONObject("settings");
        // A non-integer aspect is rejected instead of being coerced by optInt.
        if (settings.has("aspect") && !(settings.get("aspect") instanceof Integer)) throw new IOException();
        int aspect = settings.optInt("aspect", 0);
        String engine = settings.optString("engine", "Automatic");
        String language = settings.optString("language", "en");
        String streamType = settings.optString("streamType", "Auto");
        if ("MX Player".equals(engine)) engine = "Media3"; // map MX Player to Media3
        // Example: aspect 3, language "fr" or streamType "DASH" each abort the restore; an engine
        // of "MX Player" passes because it was remapped just above.
        if (aspect < 0 || aspect > 2 || !Arrays.asList("en", "ms").contains(language)
                || !Arrays.asList("Automatic", "Media3", "VLC").contains(engine)
                || !Arrays.asList("Auto", "TS", "HLS").contains(streamType)) throw new IOException();
        // Republish only typed, valid settings so hidden or malformed keys cannot survive restore.
        root.put("settings", new JSONObject().put("aspect", aspect).put("engine", engine)
                .put("language", language).put("streamType", streamType).put("automaticMigration1", true));
        JSONObject parental = root.getJSONObject("parental");
        JSONObject cleanParental = new JSONObject();
        String hash = parental.optString("hash", ""), salt = parental.optString("salt", "");
        // A stored hash must be 64 lowercase hex characters with a 32-character salt; when the
        // hash is empty the salt is dropped.
        if (!hash.isEmpty() && (!hash.matches("[0-9a-f]{64}") || !salt.matches("[0-9a-f]{32}"))) throw new IOException();
        if (!hash.isEmpty()) cleanParental.put("hash", hash).put("salt", salt);
        Iterator<String> keys = parental.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // Only keys starting with "locked:" are kept; each entry must start with live:, movie:
            // or series: and be at most 2048 characters.
            if (!key.startsWith("locked:")) continue;
            JSONArray old = parental.getJSONArray(key), clean = new JSONArray();
            for (int i = 0; i < old.length(); i++) {
                String id = old.getString(i);
                if (!id.matches("(live|movie|series):.+") || id.length() > 2048) throw new IOException();
                clean.put(id);
            }
            cleanParental.put(key, clean);
        }
        root.put("parental", cleanParental);
        // Every value in saved and last-episode must be a string, or the whole restore fails.
        for (String name : new String[]{"saved", "last-episode"}) {
            JSONObject prefs = root.getJSONObject(name);
            Iterator<String> it = prefs.keys();
            while (it.hasNext()) if (!(prefs.get(it.next()) instanceof String)) throw new IOException();
        }
    }

    /**
     * Decrypts, parses, checks schema and package name, rebuilds the vault and validates the
     * preferences, all inside accountTask. Any exception becomes null, so a wrong password and a
     * damaged file produce the same message.
     */
    private void decodeBackup(byte[] encrypted, char[] password) {
        message.setText(local("Decrypting backup…", "Menyahsulit sandaran…"));
        accountTask(() -> {
            try {
                JSONObject root = new JSONObject(new String(BackupCrypto.decrypt(password, encrypted), StandardCharsets.UTF_8));
                if (root.getInt("schema") != 1 || !getPackageName().equals(root.getString("applicationId"))) throw new Exception();
                AccountVault restored = AccountVault.fromJson(root.getJSONObject("accounts"));
                validateBackupPrefs(root);
                // The parsed root and the vault are returned together so the confirmation dialog
                // can show the account count before anything is written.
                return new Object[]{root, restored};
            } catch (Exception e) {
                return null;
            } finally {
                Arrays.fill(password, '\0');
            }
        }, payload -> {
            if (payload == null) {
                message.setText(local("Wrong password, damaged file or incompatible backup. Nothing was changed.",
                        "Kata laluan salah, fail rosak atau sandaran tidak serasi. Tiada perubahan dibuat."));
                return;
            }
            JSONObject root = (JSONObject) payload[0];
            AccountVault restored = (AccountVault) payload[1];
            activePrompt = new AlertDialog.Builder(this)
                    .setTitle(local("Restore " + restored.accounts.entries.size() + " accounts?", "Pulihkan " + restored.accounts.entries.size() + " akaun?"))
                    .setMessage(local("This replaces the current Playlist and settings on this device.",
                            "Ini menggantikan Senarai Akaun dan tetapan semasa dalam peranti ini."))
                    .setNegativeButton(UiText.t(this, "Cancel"), null)
                    .setPositiveButton(local("Restore", "Pulihkan"), (dialog, which) -> accountTask(() -> {
                        // Save the vault before replacing preferences and the session.
                        restored.save(this);
                        // Each of the four files is fully replaced in turn; a failed commit makes
                        // importPrefs throw.
                        for (String key : new String[]{"settings", "parental", "saved", "last-episode"}) {
                            importPrefs(key, root.getJSONObject(key));
                        }
                        // After the in-memory vault is swapped and the session cleared, the
                        // parental unlock is dropped and the user is logged out.
                        accountVault = restored;
                        Session.clear(this);
                        return true;
                    }, ignored -> { parentUnlocked = false; logout(); }))
                    .show();
        });
    }

    /**
     * Returns false for request codes it does not own, so the caller can pass them on; otherwise
     * it always consumes the result.
     */
    private boolean documentResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != BACKUP_REQUEST && requestCode != RESTORE_REQUEST) return false;
        if (!documentFlow) {
            message.setText(local("File operation expired. Please try again.", "Operasi fail tamat. Sila cuba semula."));
            return true;
        }
        // The flag is lowered before the outcome is checked, so any later duplicate result counts
        // as expired.
        documentFlow = false;
        if (resultCode != RESULT_OK || data == null || data.getData() == null) {
            // A cancelled save discards the encrypted bytes; the user must create the backup
            // again.
            pendingBackup = null;
            message.setText(local("File operation cancelled.", "Operasi fail dibatalkan."));
            return true;
        }
        Uri uri = data.getData();
        if (requestCode == BACKUP_REQUEST) {
            byte[] encrypted = pendingBackup;
            pendingBackup = null;
            // The bytes are taken once; a second save result with nothing pending asks for a new
            // backup.
            if (encrypted == null) { message.setText(local("Backup expired. Please create it again.", "Sandaran tamat. Sila cipta semula.")); return true; }
            run(() -> {
                // Mode "wt" truncates the chosen file, so overwriting an existing document leaves
                // no old bytes behind.
                try (OutputStream out = getContentResolver().openOutputStream(uri, "wt")) {
                    if (out == null) throw new IOException();
                    out.write(encrypted);
                }
                return true;
            }, ignored -> message.setText(local("Encrypted backup saved.", "Sandaran bersulit disimpan.")),
                    () -> message.setText(local("Unable to save backup.", "Tidak dapat menyimpan sandaran.")));
        } else run(() -> Portal.read(getContentResolver().openInputStream(uri), 2_097_204),
                    bytes -> backupPassword(true, bytes), () -> message.setText(local("Unable to read backup, or file too large.", "Tidak dapat membaca sandaran, atau fail terlalu besar.")));
        return true;
    }

    /**
     * forceExoOnce overrides the saved engine setting.
     */
    private String engine() {
        if (forceExoOnce) return "Media3";
        return getSharedPreferences("settings", MODE_PRIVATE).getString("engine", "Automatic");
    }

    private void categories(String type) {
        // guardContent runs the unlocked path only after its parental check passes.
        guardContent(type, null, () -> categoriesUnlocked(type));
    }

    private void categoriesUnlocked(String type) {
        // Live TV has its own screen; movies and series open the collection with an empty filter,
        // meaning all categories.
        if (type.equals("live")) openLiveTv(); else collection(type, "");
    }

    private void openLiveTv() {
        // Increments generation before releasing playback and resets the system UI flags.
        generation++; release(); getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        // The one-element array lets the Host callbacks reach the screen, which is created after
        // them.
        LiveTvScreen[] holder = new LiveTvScreen[1];
        LiveTvScreen live = new LiveTvScreen(this, new LiveTvScreen.Host() {
            @Override
            public void home() {
                navigateBack();
            }

            @Override
            public Set<String> favourites() {
                return liveFavouriteIds();
            }

            @Override
            public void favourite(JSONObject channel) {
                toggleLiveFavourite(channel);
            }

            @Override
            public void refresh() {
                // Refresh drops the cached catalogue before rebuilding the whole screen.
                if (account != null) account.clearLiveCatalogueCache();
                openLiveTv();
            }

            @Override
            public void select(JSONObject channel) {
                startLivePreview(channel, holder[0]);
            }

            @Override
            public void epg(String streamId, int requestId) {
                loadLiveEpg(holder[0], streamId, requestId);
            }

            @Override
            public void cancelEpg() {
                if (epgJob != null) { epgJob.cancel(true); epgJob = null; }
            }
        });
        holder[0] = live;
        liveTv = live;
        setContentView(live);
        // Categories and streams are both fetched in the background; the screen receives a
        // LiveCatalogue or a failure.
        run(() -> new LiveCatalogue(
                (JSONArray) account.request("get_live_categories", null, null),
                (JSONArray) account.request("get_live_streams", null, null)),
                live::loaded, live::failed);
    }

    private void startLivePreview(JSONObject channel, LiveTvScreen live) {
        guardContent("live", channel, () -> startLivePreviewUnlocked(channel, live));
    }

    private void startLivePreviewUnlocked(JSONObject channel, LiveTvScreen live) {
        // Drops callbacks from a live screen that has since been replaced.
        if (liveTv != live) return;
        String url;
        try { url = account.stream("live", channel.optString("stream_id"), liveExtension()); }
        catch (Exception e) { live.failed(); return; }
        playbackItem = channel;
        playbackKind = "live";
        playbackEpisodes = null;
        playbackEpisodeIndex = -1;
        // With VLC the preview is not embedded: a player screen is pushed, with openLiveTv as its
        // way back.
        if (engine().equals("VLC")) {
            push(this::openLiveTv, () -> play(url, channel.optString("name")));
            return;
        }
        // Pending fallback timers and the old player are released before a new player is built, so
        // only one stream plays.
        fallbackClock.removeCallbacksAndMessages(null);
        fallbackMonitor = null;
        playbackWatchdog = null;
        if (player != null) { player.release(); player = null; }
        playerScreen = null;
        // Stores the automatic-engine flag, the link, the name and a zero position in the fallback
        // fields, which monitorMedia3 reads.
        automaticSession = engine().equals("Automatic");
        pendingMedia3Failure = false;
        fallbackLink = url;
        fallbackName = channel.optString("name");
        fallbackPosition = 0;
        externalStage = pendingExternalStage = 0;
        player = new ExoPlayer.Builder(this).build();
        playing = true;
        playerScreen = new PlayerScreen(this, player, channel.optString("name"), live::exitFullScreen,
                () -> bookmark("live", channel), null, null);
        playerScreen.setLiveFavouriteMode();
        live.attachPlayer(playerScreen);
        monitorMedia3();
        player.setMediaItem(MediaItem.fromUri(url));
        player.prepare();
        player.play();
    }

    /**
     * Decodes an EPG field as Base64 only when the result contains no U+FFFD replacement
     * character; otherwise, or if decoding throws, the original text is shown.
     */
    private String liveEpgValue(String value) {
        try {
            String decoded = new String(Base64.decode(value, Base64.DEFAULT), "UTF-8");
            if (decoded.indexOf('\uFFFD') < 0) return decoded;
        } catch (Exception ignored) { }
        return value;
    }

    /**
     * Cancels any earlier EPG job so that at most one request is pending per screen.
     */
    private void loadLiveEpg(LiveTvScreen live, String streamId, int requestId) {
        if (liveTv != live) return;
        if (epgJob != null) epgJob.cancel(true);
        // The single worker keeps channel switching from starting one thread per request.
        epgJob = epgWorker.submit(() -> {
            String text = "No EPG found";
            try {
                JSONObject root = (JSONObject) account.request("get_short_epg", "stream_id", streamId);
                JSONArray epg = root.optJSONArray("epg_listings");
                if (epg != null && epg.length() > 0) {
                    StringBuilder upcoming = new StringBuilder();
                    // Only indexes 0 to 3 are read, so null entries still count towards the four;
                    // six listings with one null show three.
                    for (int i = 0; i < Math.min(4, epg.length()); i++) {
                        JSONObject item = epg.optJSONObject(i);
                        if (item == null) continue;
                        if (upcoming.length() > 0) upcoming.append("\n\n");
                        // Show up to four listings.
                        upcoming.append(item.optString("start")).append("\n")
                                .append(liveEpgValue(item.optString("title")));
                    }
                    if (upcoming.length() > 0) text = upcoming.toString();
                }
            } catch (Exception ignored) { }
            String result = text;
            // The result is posted only if the same screen is still showing; requestId lets the
            // screen match it to the channel that asked.
            runOnUiThread(() -> { if (liveTv == live) live.showEpg(requestId, result); });
        });
    }

    private void collection(String type, String filter) {
        // In large-movie mode movies go to the paged API instead of loading the whole list.
        if (type.equals("movie") && largeMovieMode()) { largeMovies(filter, 0, ""); return; }
        activeLargeFeed = null;
        largeMoviePage = null;
        screen(title(type));
        collectionFilter = filter;
        message.setText("Loading collection…");
        // The portal is captured so the background work and the failure handler use the same
        // account even if it changes.
        Portal portal = account;
        runMovie(() -> {
            String categoryAction = type.equals("movie") ? "get_vod_categories" : "get_series_categories";
            JSONArray categories = (JSONArray) portal.request(categoryAction, null, null);
            JSONArray items;
            try {
                items = (JSONArray) portal.request(listAction(type), filter.isEmpty() ? null : "category_id", filter);
            } catch (Exception e) {
                // An IOException on the movie list switches the portal to the large-movie API;
                // rethrowing sends control to the failure branch, which then opens that mode.
                if (type.equals("movie") && e instanceof IOException) LargeMovieApi.enable(portal, LargeMovieApi.oversized(e));
                throw e;
            }
            List<JSONObject> ordered = new ArrayList<>();
            for (int i = 0; i < items.length(); i++) { JSONObject item = items.optJSONObject(i); if (item != null) ordered.add(item); }
            String dateKey = type.equals("movie") ? "added" : "last_modified";
            // Sorts newest first by added or last_modified; items without the key count as 0 and
            // go last.
            Collections.sort(ordered, (left, right) -> Long.compare(right.optLong(dateKey), left.optLong(dateKey)));
            JSONArray sorted = new JSONArray(); for (JSONObject item : ordered) sorted.put(item); return new JSONArray[]{sorted, categories};
        }, result -> { collectionCategories = result[1]; page(type, result[0], 0); }, () -> {
            if (type.equals("movie") && LargeMovieApi.enabled(portal)) { rememberLargeMovies(); largeMovies(filter, 0, ""); }
            else unavailable();
        });
    }

    /*
     * Builds the catalogue screens for live, movie and series listings. catalog fetches a stream list
     * on a background run, and page sends movies and series to libraryPage; other types get a simple
     * grid of 24 items per page with Previous and Next buttons. libraryPageLoaded builds a header
     * through collectionHeader (banner, reload button, category spinner) and adds a search field. It
     * then fills a poster grid in batches of 24 as the user scrolls or moves focus past the loaded
     * posters. Callbacks copy the generation counter and do nothing once it has changed; push takes a
     * restore runnable and a target runnable for navigation.
     */

    /**
     * collectionCategories supplies the spinner entries. collectionFilter is the selected category
     * id, where the empty string means all categories.
     */
    private JSONArray collectionCategories = new JSONArray();

    /**
     * Focus anchors shared between screens: the poster grid sends D-pad down to largePagingFirst
     * or largePagingNext, and largeLastPoster ends up holding the last poster built in large movie
     * mode.
     */
    private View bannerNext, largePagingFirst, largePagingNext, largeLastPoster;

      private boolean cataloguePending;

    /**
     * Adds the banner and a control row to body. The control row holds the reload button at index
     * 0 and the category spinner at index 1. libraryPageLoaded later appends the search field at
     * index 2, and the key handlers here depend on that order.
     */
    private void collectionHeader(String type, JSONArray categories){
        // For movies the active large feed is captured when the header is built, so the banner
        // callback redraws that feed at its saved position. Otherwise it reloads the library from
        // offset 0 with the given list.
        MovieFeed largeFeed = type.equals("movie") ? activeLargeFeed : null;
        activeBanner = new MovieBanner(() -> { if (largeFeed != null) renderLargeMovieFeed(largeFeed, largeFeed.position); else libraryPage(type, categories, 0); });
        List<JSONObject> items = new ArrayList<>();
        // The banner gets at most the first 15 entries; null entries are skipped.
        for (int i = 0; i < Math.min(15, categories.length()); i++) { JSONObject item = categories.optJSONObject(i); if (item != null) items.add(item); }
        activeBanner.add(type, items);
        movieControls = new LinearLayout(this); movieControls.setGravity(Gravity.CENTER_VERTICAL); LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(MATCH_PARENT, dp(44)); rowParams.topMargin = dp(16); rowParams.bottomMargin = dp(10); body.addView(movieControls, rowParams);
        // The button shows only a 22dp icon with empty text. The tooltip is set only on API 26 and
        // later, where setTooltipText exists.
        Button reload = new Button(this); reload.setText(""); reload.setAllCaps(false); reload.setTextSize(12); reload.setTextColor(WHITE); reload.setContentDescription("Reload " + title(type) + " content"); reload.setBackground(focusBackground()); SettingsIcon reloadIcon = new SettingsIcon("Update Contents"); reloadIcon.setBounds(0, 0, dp(22), dp(22)); reload.setCompoundDrawables(null, reloadIcon, null, null); reload.setCompoundDrawablePadding(0); reload.setGravity(Gravity.CENTER); pad(reload, 6, 6); if (Build.VERSION.SDK_INT >= 26) reload.setTooltipText("Reload Content");
        movieControls.addView(reload, new LinearLayout.LayoutParams(dp(44), dp(40))); bannerNext = reload;
        // The catalogue cache is cleared before collection is called again with the same filter,
        // so the list is fetched again instead of served from the cache.
        reload.setOnClickListener(v -> { if (account != null) account.clearCatalogueCache(); collection(type, collectionFilter); });
        // labels and ids stay parallel, with "All" paired to the empty id. An unknown filter gives
        // indexOf -1, which is clamped to position 0.
        Spinner picker = new Spinner(this); List<String> labels = new ArrayList<>(); List<String> ids = new ArrayList<>(); labels.add("All"); ids.add("");
        for (int i = 0; i < collectionCategories.length(); i++) { JSONObject category = collectionCategories.optJSONObject(i); if (category == null) continue; labels.add(category.optString("category_name")); ids.add(category.optString("category_id")); }
        picker.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, labels)); picker.setSelection(Math.max(0, ids.indexOf(collectionFilter))); picker.setBackground(shape(CARD)); picker.setContentDescription(title(type) + " category");
        LinearLayout.LayoutParams pickerParams = new LinearLayout.LayoutParams(dp(190), dp(40)); pickerParams.leftMargin = dp(8); movieControls.addView(picker, pickerParams); cataloguePrevious = picker;
        View bannerButton = movieControls.getChildAt(0);
        bannerButton.setOnKeyListener((v, keyCode, event) -> { if (event.getAction() != KeyEvent.ACTION_DOWN) return false; if (keyCode == KeyEvent.KEYCODE_DPAD_UP && activeBanner != null) { activeBanner.frame.requestFocus(); return true; } if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) { picker.requestFocus(); return true; } return false; });
        // D-pad down goes to the third child, the search field, only when that child exists.
        picker.setOnKeyListener((v, keyCode, event) -> { if (event.getAction() != KeyEvent.ACTION_DOWN) return false; if (keyCode == KeyEvent.KEYCODE_DPAD_UP) { bannerButton.requestFocus(); return true; } if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN && movieControls.getChildCount() > 2) { movieControls.getChildAt(2).requestFocus(); return true; } return false; });
        // Reloads only when the chosen id differs from the current filter, so selecting the
        // current category, including the initial setSelection, does not start another load.
        picker.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() { public void onItemSelected(AdapterView<?> p, View v, int i, long id) { if (!ids.get(i).equals(collectionFilter)) collection(type, ids.get(i)); } public void onNothingSelected(AdapterView<?> p) {} });
    }
    /**
     * The request action follows the type: live and movie have their own actions, and any other
     * type uses get_series. run calls page with the result or unavailable on failure.
     */
    private void catalog(String type,String category){screen(title(type));final String a=type.equals("live")?"get_live_streams":type.equals("movie")?"get_vod_streams":"get_series";message.setText("Loading titles…");run(()->(JSONArray)account.request(a,"category_id",category),items->page(type,items,0),this::unavailable);}
    private void moviePage(JSONArray movies, int offset){libraryPage("movie",movies,offset);}
    /**
     * initialLoad covers at least one batch and reaches past the requested offset; for example,
     * offset 48 loads 72 posters. A restoreIndex of -1 means no poster gets focus afterwards.
     */
    private void libraryPage(String type, JSONArray items, int offset){libraryPageLoaded(type,items,Math.max(24,offset+24),-1);}
    /**
     * restoreIndex is the item to focus once the grid is built, as used when returning from a
     * detail screen.
     */
    private void libraryPageLoaded(String type, JSONArray items, int initialLoad, int restoreIndex){
        final boolean movie=type.equals("movie");
        screen(title(type)); message.setVisibility(View.GONE);
        collectionHeader(type,items);
        // Search fetches the whole list for the current category; an empty query reloads the collection.
        final EditText search=new EditText(this); search.setSingleLine(); search.setTextColor(WHITE); search.setHintTextColor(-3878412); search.setHint(collectionFilter.isEmpty()?(type.equals("movie")?"Search all movies…":"Search all series…"):"Search in category…"); search.setTextSize(14);
        search.setImeOptions(EditorInfo.IME_ACTION_SEARCH); search.setBackground(shape(CARD)); pad(search,12,4);
        // In large movie mode the field is prefilled with the term of the current large page.
        if(movie&&account!=null&&LargeMovieApi.enabled(account)&&largeMoviePage!=null) search.setText(largeMoviePage.term);
        LinearLayout.LayoutParams searchParams=new LinearLayout.LayoutParams(0,dp(40),1); searchParams.leftMargin=dp(10); movieControls.addView(search,searchParams);
        // In large movie mode the query goes to largeMovies at offset 0. Otherwise an empty query
        // reloads the collection. A non-empty query fetches the whole list in the background, with
        // no category key when the filter is empty, and keeps items whose lowercased name contains
        // the query. The result is pushed with a restore step that shows the current list again.
        final Runnable filter=()->{final String q=search.getText().toString().trim().toLowerCase(Locale.ROOT); final String group=collectionFilter; if(type.equals("movie")&&largeMovieMode()){largeMovies(group,0,q); return;} if(q.isEmpty()){collection(type,group);return;} final Portal searchAccount=account; runMovie(()->{JSONArray all=(JSONArray)searchAccount.request(listAction(type),group.isEmpty()?null:"category_id",group); JSONArray found=new JSONArray(); for(int i=0;i<all.length();i++){JSONObject item=all.optJSONObject(i); if(item!=null&&item.optString("name").toLowerCase(Locale.ROOT).contains(q)) found.put(item);} return found;},found->push(()->libraryPage(type,items,0),()->libraryPage(type,found,0)),()->Toast.makeText(this,local("Unable to search. Please try again.","Carian gagal. Sila cuba semula."),Toast.LENGTH_SHORT).show());};
        // Handles the IME search action or a hardware Enter key-down; every other event is passed
        // on.
        search.setOnEditorActionListener((v,id,event)->{if(id!=EditorInfo.IME_ACTION_SEARCH&&(event==null||event.getKeyCode()!=KeyEvent.KEYCODE_ENTER||event.getAction()!=KeyEvent.ACTION_DOWN))return false;filter.run();return true;});
        label(items.length()+(movie&&account!=null&&LargeMovieApi.enabled(account)?" titles on this page":" results"),13);
        // The empty message is held back while cataloguePending is set. Returning here skips the
        // grid and the scroll listener.
        if(items.length()==0){if(!cataloguePending)label(type.equals("movie")?"No movies found.":"No series found.",17);return;}
        final int generation=this.generation;
        final LinearLayout catalogue=new LinearLayout(this); catalogue.setOrientation(LinearLayout.VERTICAL); body.addView(catalogue,MATCH_PARENT,WRAP_CONTENT);
        final TextView progress=label("",13); pad(progress,5,12); progress.setFocusable(false);
        final List<View>posters=new ArrayList<>();
        search.setOnKeyListener((v,keyCode,event)->{if(event.getAction()!=KeyEvent.ACTION_DOWN)return false;if(keyCode==KeyEvent.KEYCODE_DPAD_UP&&cataloguePrevious!=null){cataloguePrevious.requestFocus();return true;}if(keyCode==KeyEvent.KEYCODE_DPAD_DOWN&&!posters.isEmpty()){posters.get(0).requestFocus();return true;}return false;});
        // Single-element arrays let the lambdas change this state. loadRows holds loadRow so that
        // key listeners created inside loadRow can call it.
        final int[]loaded={0}; final boolean[]loading={false}; final Runnable[]loadRows={null};
        // This requires body's parent to be a ScrollView; the cast fails otherwise.
        ScrollView scroll=(ScrollView)body.getParent();
        // Adds the next 24 posters in rows of six; stale generations are ignored.
        final Runnable loadRow=()->{
            if(generation!=this.generation||loading[0]||loaded[0]>=items.length())return; loading[0]=true;
            // For example, with 24 loaded and 30 items, target is 30, so one row of six is added.
            int target=Math.min(loaded[0]+24,items.length());
            for(int start=loaded[0];start<target;start+=6){final LinearLayout row=new LinearLayout(this);catalogue.addView(row,MATCH_PARENT,WRAP_CONTENT);
                for(int column=0;column<6;column++){final int i=start+column;final LinearLayout poster=new LinearLayout(this);poster.setOrientation(LinearLayout.VERTICAL);LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(0,dp(210),1);params.setMargins(dp(5),dp(8),dp(5),dp(8));row.addView(poster,params);
                    // Cells past target stay in the row at zero height, so a short last row keeps
                    // the same column widths.
                    if(i>=target){params.height=0; poster.setLayoutParams(params);continue;}
                    // Cells for null items are still added here, so a poster's index in posters
                    // always matches its item index.
                    posters.add(poster);
                    if(movie&&account!=null&&LargeMovieApi.enabled(account))largeLastPoster=poster;
                    JSONObject item=items.optJSONObject(i); if(item==null)continue; poster.setBackground(shape(CARD)); poster.setFocusable(true);poster.setClickable(true);poster.setContentDescription(item.optString("name"));
                    final ImageView image=new ImageView(this);image.setScaleType(ImageView.ScaleType.FIT_XY);image.setBackgroundColor(-15259297);poster.setClipToOutline(true);poster.addView(image,new LinearLayout.LayoutParams(MATCH_PARENT,0,1));
                    // Height follows width: 1.2 times the width plus the title height, so a
                    // 150px-wide poster gets 180px plus the title. The height is written only when
                    // it changes, so the layout pass does not repeat.
                    poster.addOnLayoutChangeListener((view,left,top,right,bottom,oldLeft,oldTop,oldRight,oldBottom)->{int width=right-left;if(width>0){int desired=Math.round(width*1.2f)+dp(PosterLayout.titleHeight(getResources().getConfiguration().fontScale));ViewGroup.LayoutParams measured=poster.getLayoutParams();if(measured.height!=desired){measured.height=desired;poster.setLayoutParams(measured);}}});
                    // On click, resumePage records how many posters are loaded, so going back
                    // rebuilds that many and focuses item i. In large movie mode the restore step
                    // reloads the large page with its category, offset and term instead.
                    TextView posterText=new TextView(this);posterText.setText(item.optString("name"));posterText.setTextColor(WHITE);posterText.setTextSize(12);posterText.setTypeface(Typeface.create("sans-serif",Typeface.NORMAL));posterText.setMaxLines(2);posterText.setIncludeFontPadding(false);posterText.setEllipsize(TextUtils.TruncateAt.END);posterText.setGravity(Gravity.CENTER_VERTICAL);pad(posterText,7,2);poster.addView(posterText,MATCH_PARENT,dp(PosterLayout.titleHeight(getResources().getConfiguration().fontScale)));poster.setOnFocusChangeListener((v,focused)->{poster.setBackground(shape(focused?-11371777:-14929812));if(focused&&activeBanner!=null)activeBanner.focus(type,item,title(type));});poster.setOnClickListener(v->{int resumePage=loaded[0]; LargeMovieApi.MoviePage currentPage=largeMoviePage; if(movie&&account!=null&&LargeMovieApi.enabled(account)&&currentPage!=null)push(()->largeMovies(currentPage.category,currentPage.offset,currentPage.term),()->detail(type,item)); else push(()->libraryPageLoaded(type,items,resumePage,i),()->detail(type,item));});
                    // Maps the D-pad key to a RemoteGridRules direction and asks it for the next
                    // index. -1 sends focus to the sidebar and -2 to the search field.
                    // Pressing down when the index stays the same in large mode moves to the
                    // paging buttons. An index past the loaded posters loads a batch first. The
                    // posted scroll runs only if the generation is unchanged.
                    poster.setOnKeyListener((v,keyCode,event)->{if(event.getAction()!=KeyEvent.ACTION_DOWN)return false;int direction=keyCode==KeyEvent.KEYCODE_DPAD_LEFT?RemoteGridRules.LEFT:keyCode==KeyEvent.KEYCODE_DPAD_RIGHT?RemoteGridRules.RIGHT:keyCode==KeyEvent.KEYCODE_DPAD_UP?RemoteGridRules.UP:keyCode==KeyEvent.KEYCODE_DPAD_DOWN?RemoteGridRules.DOWN:-1;if(direction<0)return false;int next=RemoteGridRules.target(i,items.length(),6,direction);if(direction==RemoteGridRules.DOWN&&next==i&&movie&&account!=null&&LargeMovieApi.enabled(account)){View first=largePagingFirst!=null?largePagingFirst:largePagingNext;if(first!=null)first.requestFocus();return true;}if(next==-1){focusSidebar();return true;}if(next==-2){search.requestFocus();return true;}if(next>=loaded[0])loadRows[0].run();if(next<posters.size()){View destination=posters.get(next);destination.requestFocus();destination.post(()->{if(generation==this.generation){Rect bounds=new Rect();destination.getDrawingRect(bounds);destination.requestRectangleOnScreen(bounds,false);}});}return true;});
                    // Uses stream_icon, falling back to cover.
                    loadPoster(image,item.optString("stream_icon",item.optString("cover")));
                }}
            // The loading flag is cleared here, after the rows are built, so a scroll event cannot
            // start a second batch while this one is being built.
            loaded[0]=target;loading[0]=false;progress.setText(target<items.length()?"Scroll down to load more · "+target+" / "+items.length():"All "+items.length()+(type.equals("movie")?" movies loaded":" series loaded"));
        };
        // Runs batches until initialLoad is reached or the list ends; initialLoad 72 with 100
        // items runs three batches.
        loadRows[0]=loadRow;while(loaded[0]<Math.min(Math.max(24,initialLoad),items.length()))loadRow.run();
        // Loads the next batch when the bottom of the view is within 120dp of the content end.
        // Ignored at scroll position 0, once everything is loaded, and after the generation
        // changes.
        scroll.setOnScrollChangeListener((v,x,y,oldX,oldY)->{if(generation!=this.generation||scroll.getScrollY()<=0||loaded[0]>=items.length())return;View child=scroll.getChildAt(0);if(child!=null&&scroll.getScrollY()+scroll.getHeight()>=child.getHeight()-dp(120))loadRows[0].run();});
        // Posted so that focus and the immediate scroll happen after the new rows are laid out.
        if(restoreIndex>=0&&restoreIndex<posters.size())catalogue.post(()->{if(generation==this.generation){View restored=posters.get(restoreIndex);restored.requestFocus();Rect bounds=new Rect();restored.getDrawingRect(bounds);restored.requestRectangleOnScreen(bounds,true);}});
    }
    /**
     * Movies and series always go to libraryPage. Other types show 24 items per page from offset,
     * rebuilt on each page change.
     */
    private void page(String type,JSONArray items,int offset){
        if(type.equals("movie")||type.equals("series")){libraryPage(type,items,offset);return;}
        // Live listings get no banner header. The message shows a one-based range; offset 24 with
        // 60 items gives "25–48 / 60".
        screen(title(type));if(!type.equals("live"))collectionHeader(type,items);message.setText(items.length()==0?"No titles.":(offset+1)+"–"+Math.min(offset+24,items.length())+" / "+items.length());
        // Search appears only on the first page of a list with more than one item. It filters the
        // items already in memory, and an empty query does nothing.
        if(offset==0&&items.length()>1){final EditText search=new EditText(this);search.setSingleLine();search.setHint("Search this category");body.addView(search);button("Search",()->{String q=search.getText().toString().trim().toLowerCase(Locale.ROOT);if(q.isEmpty())return;JSONArray found=new JSONArray();for(int i=0;i<items.length();i++){JSONObject item=items.optJSONObject(i);if(item!=null&&item.optString("name").toLowerCase(Locale.ROOT).contains(q))found.put(item);}push(()->page(type,items,0),()->page(type,found,0));});}
        if(offset>0)button("Previous",()->page(type,items,offset-24));
        // Four columns of 112dp cells. Cells past the end of the list stay empty to keep the
        // columns aligned. Clicking a poster pushes a restore step back to this same page offset.
        for(int r=offset;r<Math.min(offset+24,items.length());r+=4){LinearLayout row=new LinearLayout(this);body.addView(row,MATCH_PARENT,WRAP_CONTENT);for(int c=0;c<4;c++){int i=r+c;LinearLayout poster=new LinearLayout(this);poster.setOrientation(LinearLayout.VERTICAL);LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(0,dp(112),1);params.setMargins(dp(5),dp(6),dp(5),dp(6));row.addView(poster,params);if(i>=items.length())continue;JSONObject item=items.optJSONObject(i);if(item==null)continue;poster.setBackground(shape(CARD));poster.setFocusable(true);poster.setClickable(true);final ImageView image=new ImageView(this);image.setScaleType(ImageView.ScaleType.FIT_XY);image.setBackgroundColor(-15259297);image.setContentDescription(item.optString("name"));poster.setClipToOutline(true);poster.addView(image,new LinearLayout.LayoutParams(MATCH_PARENT,0,1));TextView text=new TextView(this);text.setText(item.optString("name"));text.setTextColor(WHITE);text.setTextSize(15);text.setMaxLines(2);text.setIncludeFontPadding(false);text.setEllipsize(TextUtils.TruncateAt.END);text.setGravity(Gravity.CENTER_VERTICAL);pad(text,8,2);poster.addView(text,MATCH_PARENT,dp(PosterLayout.titleHeight(getResources().getConfiguration().fontScale)));poster.setOnClickListener(v->push(()->page(type,items,offset),()->detail(type,item)));poster.setOnFocusChangeListener((v,focused)->{poster.setBackground(shape(focused?-11371777:-14929812));if(focused&&activeBanner!=null)activeBanner.focus(type,item,title(type));});loadPoster(image,item.optString("stream_icon",item.optString("cover")));}}
        if(offset+24<items.length())button("Next",()->page(type,items,offset+24));
    }

    /*
     * Shows the detail screens for live, movie and series catalog items and leads from a chosen item
     * to playback, building every view in code. A detail request is routed through guardContent, then
     * fetched with account.request, and the result is handed to libraryDetails, or to renderDetails
     * for other kinds. Series lead on to season and episode lists and then to sourceOrStream. The
     * playback fields record the chosen item and episode list so stepEpisode can move to a
     * neighbouring episode. Poster loading is lazy and cached, and the generation and artworkEpoch
     * counters let late downloads for an old screen drop out.
     */

    /**
     * Container that the label and button calls fill; methods point it at a nested layout for a
     * while and then restore it.
     */
    private LinearLayout body;

    /**
     * Three worker threads shared by all poster downloads, so at most three decode at once.
     */
    private final ExecutorService pictures = Executors.newFixedThreadPool(3);

    /**
     * Incremented by clearImages each time the artwork caches are emptied.
     */
    /**
     * Captured by each poster download; when it no longer matches, the result is neither cached
     * nor shown.
     */
    private volatile int artworkEpoch;
    /**
     * Episode list and position that stepEpisode moves through; null with index -1 means no
     * episode is in play.
     */
    private JSONArray playbackEpisodes;

    private String playbackSeriesId = "";

    // Remote posters are only fetched once the view is actually visible on screen.
    private void loadPoster(ImageView view, String url) {
        // The tag marks which URL this view currently wants; listeners and finished downloads
        // compare against it, so a later call on the same view wins.
        view.setTag(url);
        if (url != null && url.startsWith("demo://")) { view.setImageDrawable(new DemoArtwork(url)); return; }
        view.setImageDrawable(new BrandPlaceholder(this));
        // Anything that is not an http(s) URL keeps the placeholder.
        if (url == null || !url.startsWith("https://") && !url.startsWith("http://")) return;
        view.setTag(url);
        // Captures the screen generation; if the screen is rebuilt before the view becomes
        // visible, the listener just removes itself.
        final int page = generation;
        final ViewTreeObserver.OnPreDrawListener listener = new ViewTreeObserver.OnPreDrawListener() {
            @Override public boolean onPreDraw() {
                // Stale listener for an old screen or an older URL on this view: detach and let
                // drawing continue.
                if (page != generation || !url.equals(view.getTag())) {
                    view.getViewTreeObserver().removeOnPreDrawListener(this);
                    return true;
                }
                Rect bounds = new Rect();
                // Stays registered until the view has a non-empty visible area, so off-screen
                // posters cost no download.
                if (!view.getGlobalVisibleRect(bounds) || bounds.isEmpty()) return true;
                view.getViewTreeObserver().removeOnPreDrawListener(this);
                // Width clamped to 320..1280, e.g. a 200 px view uses 320 and a 2000 px view uses
                // 1280.
                final int targetWidth = Math.max(320, Math.min(1280, view.getWidth()));
                // Cache key includes the width, so the same URL shown at two sizes is cached
                // twice.
                final String key = url + "@" + targetWidth;
                final int epoch = artworkEpoch;
                Bitmap cached = artwork.get(key);
                if (cached != null) { view.setImageBitmap(cached); return true; }
                pictures.execute(() -> {
                    try {
                        byte[] data = Portal.fetch(url, 6 * 1024 * 1024);
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inJustDecodeBounds = true;
                        // First pass only reads the image size, without allocating pixels.
                        BitmapFactory.decodeByteArray(data, 0, data.length, options);
                        options.inSampleSize = 1;
                        // Doubles the sample size until both sides fit within twice the target,
                        // e.g. a 3000x2000 image with target 640 (limit 1280) goes 1 → 2 (1500
                        // still too wide) → 4 (750x500).
                        while (options.outWidth / options.inSampleSize > targetWidth * 2 ||
                                options.outHeight / options.inSampleSize > targetWidth * 2) options.inSampleSize *= 2;
                        options.inJustDecodeBounds = false;
                        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
                        if (bitmap == null) return;
                        // Caching happens on the worker thread; a changed epoch means this bitmap
                        // belongs to an outdated cache state.
                        if (epoch == artworkEpoch) artwork.put(key, bitmap);
                        // Re-checks epoch, generation and tag on the UI thread because the view
                        // may have been reused while the download ran.
                        runOnUiThread(() -> { if (epoch == artworkEpoch && page == generation && url.equals(view.getTag())) view.setImageBitmap(bitmap); });
                    } catch (Exception ignored) {}
                });
                return true;
            }
        };
        view.getViewTreeObserver().addOnPreDrawListener(listener);
        // Forces a draw pass so onPreDraw runs at least once even if nothing else changes.
        view.invalidate();
    }

    /**
     * Banner image for the current body; non-http(s) values add nothing.
     */
    private void art(String image) {
        if (!image.startsWith("https://") && !image.startsWith("http://")) return;
        final ImageView art = new ImageView(this);
        art.setScaleType(ImageView.ScaleType.FIT_XY);
        // Added before the download starts so the layout keeps a 135 dp slot; the last callback
        // hides the view instead.
        body.addView(art, MATCH_PARENT, dp(135));
        run(
                () -> {
                    byte[] data = Portal.fetch(image, 4 * 1024 * 1024);
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeByteArray(data, 0, data.length, options);
                    int sample = 1;
                    while (options.outWidth / sample > 1200 || options.outHeight / sample > 800) sample *= 2;
                    options.inSampleSize = sample;
                    options.inJustDecodeBounds = false;
                    return BitmapFactory.decodeByteArray(data, 0, data.length, options);
                },
                art::setImageBitmap,
                () -> art.setVisibility(View.GONE));
    }

    private void detail(String kind, JSONObject item) {
        // Every detail view passes through guardContent; the real work runs only through the
        // callback.
        guardContent(kind, item, () -> detailUnlocked(kind, item));
    }

    private void detailUnlocked(String kind, JSONObject item) {
        String name = item.optString("name", title(kind) + " demo");
        screen(name);
        // Live items skip the info request and go straight to sourceOrStream with a "ts"
        // extension.
        if (kind.equals("live")) {
            String id = item.optString("stream_id");
            String source = item.optString("direct_source");
            sourceOrStream(source, kind, id, "ts", name);
            return;
        }
        boolean series = kind.equals("series");
        // Series are looked up by series_id, movies by stream_id sent as vod_id.
        String id = item.optString(series ? "series_id" : "stream_id");
        message.setText("Loading details…");
        run(() -> (JSONObject) account.request(series ? "get_series_info" : "get_vod_info", series ? "series_id" : "vod_id", id),
                response -> renderDetails(kind, item, response.optJSONObject("info"), response), this::unavailable);
    }

    private void renderDetails(String kind, JSONObject item, JSONObject rawInfo, JSONObject root) {
        // Movie and series responses are drawn by libraryDetails, which runs its own guardContent
        // check.
        if (kind.equals("movie") || kind.equals("series")) { libraryDetails(kind,item,rawInfo,root); return; }
        if (kind.equals("series")) { playbackItem = item; playbackKind = "series"; }
        // Missing info becomes an empty object so every optString below falls back to its default.
        JSONObject info = rawInfo == null ? new JSONObject() : rawInfo;
        String name = item.optString("name", title(kind) + " demo");
        message.setText("");
        FrameLayout hero = new FrameLayout(this);
        fitBanner(hero);
        hero.setBackground(shape(BLUE));
        body.addView(hero, MATCH_PARENT, dp(240));
        ImageView backdrop = new ImageView(this);
        backdrop.setAlpha(0.24f);
        backdrop.setScaleType(ImageView.ScaleType.FIT_XY);
        backdrop.setBackgroundColor(0xFF030816);
        hero.addView(backdrop, MATCH_PARENT, MATCH_PARENT);
        JSONArray backdrops = info.optJSONArray("backdrop_path");
        if (backdrops != null) loadPoster(backdrop, backdrops.optString(0));
        LinearLayout row = new LinearLayout(this);
        pad(row, 20, 20);
        hero.addView(row, MATCH_PARENT, MATCH_PARENT);
        LinearLayout text = new LinearLayout(this);
        text.setOrientation(LinearLayout.VERTICAL);
        row.addView(text, new LinearLayout.LayoutParams(0, MATCH_PARENT, 1));
        // Points body at the hero text column so the labels and buttons below land there; restored
        // before the poster is added.
        LinearLayout oldBody = body;
        body = text;
        label(kind.equals("series") ? "SERIES" : "MOVIE", 12);
        TextView title = label(name, 28);
        title.setTypeface(null, android.graphics.Typeface.BOLD);
        String released = info.optString("releasedate", info.optString("releaseDate", info.optString("release_date")));
        // Keeps only the year, e.g. "2019-05-01" becomes "2019".
        if (released.length() > 4) released = released.substring(0, 4);
        goldRating(label(released + "  " + info.optString("genre") + "  ★ " + info.optString("rating",
                item.optString("rating", "—")), 15));
        String duration = info.optString("duration");
        if (!duration.isEmpty()) label(duration, 15);
        // Starts with an empty action; the branches below attach the real click handler.
        Button primary = button(kind.equals("series") ? "Choose Episode" : "Watch Now", () -> {});
        button("Add / remove from My List", () -> bookmark(kind, item));
        body = oldBody;
        ImageView poster = new ImageView(this);
        poster.setScaleType(ImageView.ScaleType.FIT_XY);
        LinearLayout.LayoutParams posterParams = new LinearLayout.LayoutParams(dp(126), MATCH_PARENT);
        posterParams.leftMargin = dp(16);
        row.addView(poster, posterParams);
        loadPoster(poster, info.optString("movie_image", info.optString("cover",
                item.optString("cover", item.optString("stream_icon")))));
        label("Synopsis", 22).setTypeface(null, android.graphics.Typeface.BOLD);
        label(info.optString("plot", info.optString("description", demo ? "Demo clip with video and audio." : "Details are unavailable.")), 17);
        String cast = info.optString("cast");
        String director = info.optString("director");
        if (!cast.isEmpty()) label("Cast · " + cast, 15);
        if (!director.isEmpty()) label("Director · " + director, 15);
        if (demo) {
            primary.setOnClickListener(v -> push(() -> detail(kind, item),
                    () -> play("android.resource://" + getPackageName() + "/raw/demo", name)));
        } else if (!kind.equals("series")) {
            JSONObject movieData = root.optJSONObject("movie_data");
            // Prefers the container extension and source from movie_data, then the item, with
            // "mp4" as the last fallback.
            String extension = movieData == null ? item.optString("container_extension", "mp4")
                    : movieData.optString("container_extension", "mp4");
            String source = movieData == null ? item.optString("direct_source")
                    : movieData.optString("direct_source", item.optString("direct_source"));
            primary.setOnClickListener(v -> push(() -> detail(kind, item),
                    () -> sourceOrStream(source, kind, item.optString("stream_id"), extension, name)));
        } else {
            JSONObject episodes = root.optJSONObject("episodes");
            if (episodes == null) {
                primary.setEnabled(false);
                label("No episodes available.", 16);
            } else {
                List<String> seasons = new ArrayList<>();
                java.util.Iterator<String> keys = episodes.keys();
                while (keys.hasNext()) seasons.add(keys.next());
                // Numeric order, so "10" follows "2"; non-numeric keys sort last because number
                // returns Integer.MAX_VALUE.
                Collections.sort(seasons, (left, right) -> Integer.compare(number(left), number(right)));
                label("Seasons and Episodes", 22);
                // One-element array because the lambda below needs an effectively final holder
                // that the loop fills in.
                Button[] firstSeason = new Button[1];
                for (String season : seasons) {
                    Button button = button("Season " + season, () -> push(() -> detail(kind, item),
                            () -> episodes(item.optString("series_id"), name, season, episodes.optJSONArray(season))));
                    if (firstSeason[0] == null) firstSeason[0] = button;
                }
                // Watch on a series focuses and opens the first season in sorted order.
                primary.setOnClickListener(v -> { if (firstSeason[0] != null) { firstSeason[0].requestFocus(); firstSeason[0].performClick(); } });
            }
        }
    }

    private void libraryDetails(String kind,JSONObject item,JSONObject info,JSONObject root){
        guardContent(kind,item,()->libraryDetailsUnlocked(kind,item,info,root));
    }
    private void libraryDetailsUnlocked(String kind,JSONObject item,JSONObject info,JSONObject root){
        JSONObject data=info==null?new JSONObject():info; String name=item.optString("name",title(kind));
        // Bumping generation drops poster listeners from the previous screen; the flags hide the
        // system bars while this screen is up.
        generation++; release(); getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_FULLSCREEN|View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        // Replaces the whole content view instead of appending to the old body.
        FrameLayout screenRoot=new FrameLayout(this); screenRoot.setBackgroundColor(BLUE); setContentView(screenRoot);
        ImageView back=new ImageView(this); back.setScaleType(ImageView.ScaleType.FIT_XY); back.setAlpha(.32f); screenRoot.addView(back,MATCH_PARENT,MATCH_PARENT);
        // Uses the first backdrop_path entry, else the cover candidates passed to bannerValue.
        JSONArray backdrops=data.optJSONArray("backdrop_path"); String backdrop=backdrops==null?"":backdrops.optString(0); loadPoster(back,backdrop.isEmpty()?bannerValue(data,"cover_big","movie_image"):backdrop);
        // Left-to-right tint from nearly opaque to faint, keeping the text side readable over the
        // backdrop.
        View shade=new View(this); shade.setBackground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,new int[]{0xED142369,0xA6142369,0x1F142369})); screenRoot.addView(shade,MATCH_PARENT,MATCH_PARENT);
        ScrollView scroll=new ScrollView(this); scroll.setFillViewport(true); screenRoot.addView(scroll,MATCH_PARENT,MATCH_PARENT);
        body=new LinearLayout(this); body.setOrientation(LinearLayout.VERTICAL); pad(body,28,20); scroll.addView(body);
        LinearLayout top=new LinearLayout(this); top.setGravity(Gravity.CENTER_VERTICAL); body.addView(top,MATCH_PARENT,WRAP_CONTENT);
        // Swaps body so the title goes into the top row, then restores it.
        LinearLayout old=body; body=top;
        TextView title=label(name,25); title.setTypeface(null,android.graphics.Typeface.BOLD); title.setMaxLines(2); title.setLayoutParams(new LinearLayout.LayoutParams(0,WRAP_CONTENT,1));
        body=old;
        LinearLayout hero=new LinearLayout(this); LinearLayout.LayoutParams hp=new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT); hp.topMargin=dp(18); body.addView(hero,hp);
        ImageView poster=new ImageView(this); poster.setScaleType(ImageView.ScaleType.FIT_XY); LinearLayout.LayoutParams pp=new LinearLayout.LayoutParams(dp(155),dp(232)); pp.rightMargin=dp(25); hero.addView(poster,pp);
        String img=bannerValue(data,"movie_image","cover_big","cover"); loadPoster(poster,img.isEmpty()?bannerValue(item,"stream_icon","cover"):img);
        LinearLayout meta=new LinearLayout(this); meta.setOrientation(LinearLayout.VERTICAL); hero.addView(meta,new LinearLayout.LayoutParams(0,WRAP_CONTENT,1)); body=meta;
        movieDetailLine("Director",bannerValue(data,"director")); movieDetailLine("Release date",bannerValue(data,"releasedate","releaseDate","release_date","year"));
        movieDetailLine("Runtime",BannerText.duration(bannerValue(data,"duration_secs"),bannerValue(data,"duration","episode_run_time")));
        movieDetailLine("Genre",bannerValue(data,"genre")); movieDetailLine("Cast",bannerValue(data,"cast","actors"));
        // A rating of "0" or "0.0" is treated as unrated and adds no star line.
        String rating=bannerValue(data,"rating"); if(rating.isEmpty())rating=bannerValue(item,"rating"); if(!rating.equals("0")&&!rating.equals("0.0"))movieDetailLine("★",rating);
        LinearLayout actions=new LinearLayout(this); meta.addView(actions,MATCH_PARENT,WRAP_CONTENT); body=actions;
        Button play=button("▶ Play",()->{}); play.setLayoutParams(new LinearLayout.LayoutParams(dp(145),dp(48)));
        Button save=button("♡ My List",()->bookmark(kind,item)); LinearLayout.LayoutParams sp=new LinearLayout.LayoutParams(dp(160),dp(48)); sp.leftMargin=dp(12); save.setLayoutParams(sp);
        // Plot from info, else from the item; Html.fromHtml turns any markup into plain text.
        body=meta; String plot=bannerValue(data,"plot","description","overview"); if(plot.isEmpty())plot=bannerValue(item,"plot","description","overview"); if(!plot.isEmpty()){TextView plotView=label(android.text.Html.fromHtml(plot).toString().trim(),15); pad(plotView,0,12);}
        body=old;
        // Clearing the episode list and index makes stepEpisode do nothing until an episode is
        // picked; series open the season list, and movies use movie_data or, without it, the item
        // itself.
        play.setOnClickListener(v->{playbackItem=item;playbackKind=kind;playbackEpisodes=null;playbackEpisodeIndex=-1;if(kind.equals("series"))push(()->detail(kind,item),()->seriesSeasons(item,root));
            else push(()->detail(kind,item),()->{JSONObject movieData=root==null?null:root.optJSONObject("movie_data");if(movieData==null)movieData=item;sourceOrStream(movieData.optString("direct_source",item.optString("direct_source")),"movie",
                    item.optString("stream_id"),movieData.optString("container_extension",item.optString("container_extension","mp4")),name);});});
        // Gives the play button the first focus on the new screen.
        play.requestFocus();
    }

    private void seriesSeasons(JSONObject item,JSONObject root){
        guardContent("series",item,()->seriesSeasonsUnlocked(item,root));
    }
    private void seriesSeasonsUnlocked(JSONObject item,JSONObject root){
        // Records the series as the playback item so the episodes guard can reuse it.
        String name=item.optString("name","Series"); screen(name+" · Seasons"); playbackItem=item; playbackKind="series";
        JSONObject episodes=root==null?null:root.optJSONObject("episodes");
        if(episodes==null||episodes.length()==0){message.setText("No episodes available.");return;}
        List<String> seasons=new ArrayList<>(); java.util.Iterator<String> keys=episodes.keys(); while(keys.hasNext())seasons.add(keys.next());
        // Each season button pushes a back action that reopens this season list before showing its
        // episodes.
        Collections.sort(seasons,(a,b)->Integer.compare(number(a),number(b))); List<Button> buttons=new ArrayList<>(); message.setText("Choose a season"); for(String season:seasons)buttons.add(button("Season "+season,()->push(()->seriesSeasons(item,root),()->episodes(item.optString("series_id"),name,season,episodes.optJSONArray(season)))));
        focusSeriesChoices(buttons);
    }
    /**
     * Empty values after BannerText.clean add no line; the "★" line also gets the gold rating
     * style.
     */
    private void movieDetailLine(String label,String value){value=BannerText.clean(value);if(value.isEmpty())return;TextView text=label(UiText.t(this,label)+": "+android.text.Html.fromHtml(value).toString().trim(),15);if(label.equals("★"))goldRating(text);pad(text,0,3);}

    private void stepEpisode(int delta){
        JSONArray episodes=playbackEpisodes; if(episodes==null)return;
        // Out-of-range moves, e.g. previous from index 0 or next from the last episode, are
        // ignored.
        int next=playbackEpisodeIndex+delta; if(next<0||next>=episodes.length())return;
        JSONObject episode=episodes.optJSONObject(next); if(episode==null)return;
        // Saves the new episode id under the series key before starting it, as selecting an
        // episode does.
        playbackEpisodeIndex=next; getSharedPreferences("last-episode",MODE_PRIVATE).edit().putString(episodeKey(playbackSeriesId),episode.optString("id")).apply();
        // Untitled episodes fall back to their position, e.g. index 0 shows "Episode 1".
        sourceOrStream(episode.optString("direct_source"),"series",episode.optString("id"),episode.optString("container_extension","mp4"),episode.optString("title","Episode "+(next+1)));
    }

    private int number(String value) {
        // Non-numeric text maps to Integer.MAX_VALUE so it sorts after all numbered seasons.
        try { return Integer.parseInt(value); } catch (Exception ignored) { return Integer.MAX_VALUE; }
    }

    private void episodes(String seriesId, String seriesTitle, String season, JSONArray list) {
        // Guard check uses the series recorded in playbackItem, or an empty object if none is set.
        JSONObject seriesItem=playbackItem==null?new JSONObject():playbackItem;
        guardContent("series",seriesItem,()->episodesUnlocked(seriesId,seriesTitle,season,list));
    }
    private void episodesUnlocked(String seriesId, String seriesTitle, String season, JSONArray list) {
        screen(seriesTitle + " · Season " + season);
        if (list == null) return;
        List<Button> buttons=new ArrayList<>();
        for (int i = 0; i < list.length(); i++) {
        // Null entries are skipped but keep their position, so fallback titles and indexes follow
        // the array.
        JSONObject episode = list.optJSONObject(i); if (episode == null) continue;
        String title = episode.optString("title", "Episode " + (i+1)); final int index=i;
        buttons.add(button(title, () -> {
            // Stores the list, index and series id that stepEpisode reads for later next or
            // previous moves.
            playbackEpisodes=list; playbackEpisodeIndex=index; playbackSeriesId=seriesId;
            getSharedPreferences("last-episode", MODE_PRIVATE).edit().putString(episodeKey(seriesId), episode.optString("id")).apply();
            // Back action returns to this same season's episode list.
            push(() -> episodes(seriesId, seriesTitle, season, list), () ->
                sourceOrStream(episode.optString("direct_source"), "series", episode.optString("id"),
                        episode.optString("container_extension", "mp4"), title));
        }));
        }
        focusSeriesChoices(buttons);
    }

    /*
     * Plays a chosen stream either in an embedded ExoPlayer screen or by launching VlcPlayerActivity,
     * depending on engine(), and moves between the two when one fails or returns. playAt resets the
     * per-session fields and builds the player and PlayerScreen. monitorMedia3 then adds a listener
     * and a once-per-second poll on fallbackClock that feed PlaybackRecovery and PlaybackWatchdog.
     * Failures go through queueMedia3Recovery to failMedia3, which reconnects in place, hands off to
     * VLC in Automatic mode, or shows a retry prompt. Callbacks capture the player they were built
     * for, so those left over from an older session do nothing. A burst of Back presses opens an exit
     * dialog.
     */
    /**
     * All fields are read and written on the main thread; both Handlers post to the main looper, so
     * poll ticks never run alongside view code.
     */

    /**
     * Current source, title and start offset, kept so a VLC handoff or a Media3 restart can reopen
     * the same stream at the same point.
     */
    private String fallbackLink = "", fallbackName = "";

    /**
     * -1 means no episode context; previous is offered only when the index is above 0, and next
     * only when index + 1 is below the episode count.
     */
    private int playbackEpisodeIndex = -1;
    /**
     * Set to 1 while VlcPlayerActivity is open and back to 0 when its result arrives.
     */
    private int externalStage;

    /**
     * forceExoOnce is true only while the playAt call inside onActivityResult is running.
     */
    private boolean forceExoOnce, playing, exitOnBackRelease, appForeground, bannerVisible;
    /**
     * media3Recovering stops a second failure being queued while one is pending; media3Failed
     * pauses poll sampling until the user retries.
     */
    private boolean automaticSession, pendingMedia3Failure, media3Recovering, media3Failed;
  /**
   * Set in onStop only when the player had playWhenReady set, and cleared by release.
   */
    /**
     * resumeAfterBackground is played again in onResume, but only if it is still the current
     * player.
     */
    private ExoPlayer player, resumeAfterBackground;

    private Dialog exitPrompt;
    private View lastContentFocus;
     private PlaybackRecovery media3Recovery;
    private Runnable bannerTick;

    private final Handler bannerClock = new Handler(Looper.getMainLooper());
    private final List<View> sidebarButtons = new ArrayList<>();

    private final BackBurst exitBacks = new BackBurst();

    /**
     * Up and Down move focus within the list and stop at its ends, so Up on row 0 stays on row 0.
     * Right is consumed so focus cannot leave sideways; Left and other keys fall through to
     * default handling.
     */
    private void focusSeriesChoices(List<Button> controls) {
        pendingMenuFocus = "";
        if (controls.isEmpty()) return;
        // Captured so the deferred focus request below is dropped if playback starts before it
        // runs.
        int taskGeneration = generation;
        for (int i = 0; i < controls.size(); i++) {
            Button control = controls.get(i);
            control.setId(View.generateViewId());
            int row = i;
            control.setOnKeyListener((v, keyCode, event) -> {
                if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
                if (keyCode == KeyEvent.KEYCODE_DPAD_UP) controls.get(Math.max(0, row - 1)).requestFocus();
                else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) controls.get(Math.min(controls.size() - 1, row + 1)).requestFocus();
                else return keyCode == KeyEvent.KEYCODE_DPAD_RIGHT;
                return true;
            });
        }
        // Posted so focus is taken after layout; it is skipped when the view is detached or the
        // generation has moved on.
        controls.get(0).post(() -> { if (taskGeneration == generation && controls.get(0).isAttachedToWindow()) controls.get(0).requestFocus(); });
    }

    private void sourceOrStream(String url, String type, String id, String extension, String title) {
        // A live request clears any movie or series context, so bookmark and episode controls are
        // not carried over.
        if (type.equals("live")) { playbackItem = null; playbackKind = "live"; playbackEpisodes = null; playbackEpisodeIndex = -1; }
        // Full http(s) URLs are played as given; anything else is treated as an id and resolved
        // through account.
        if (url.startsWith("https://") || url.startsWith("http://")) play(url, title); else stream(type, id, extension, title);
    }

    private void stream(String type, String id, String extension, String title) {
        try {
            // Live streams take liveExtension() as their format; other types use the caller's
            // extension. Any failure while building the URL ends in unavailable().
            String outputFormat = type.equals("live") ? liveExtension() : extension;
            play(account.stream(type, id, outputFormat), title);
        } catch (Exception ignored) { unavailable(); }
    }

    /**
     * The start offset comes from resumeMovie().
     */
    private void play(String url, String title) { playAt(url, title, resumeMovie()); }
    private void playAt(String url, String title, long start) {
        // A negative start is clamped to 0, and 0 means no seek later.
        long position = Math.max(0L, start);
        // Clears every per-session flag so a failure left over from the previous stream cannot
        // carry into this one.
        fallbackLink = url; fallbackName = title; fallbackPosition = position; externalStage = 0; pendingExternalStage = 0; pendingMedia3Failure = false;
        automaticSession = engine().equals("Automatic");
        // The VLC engine hands off to the VLC activity and returns before any ExoPlayer is built.
        if (engine().equals("VLC")) { if (openInternalVlc()) return; Toast.makeText(this, "External player unavailable. Opening Media3.", Toast.LENGTH_SHORT).show(); automaticSession = false; }
        // generation is bumped before release() so any posted work tied to the old player sees a
        // mismatch and does nothing.
        generation++; release(); playing = true; getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        player = new ExoPlayer.Builder(this).build();
        Runnable bookmark = null; if (playbackItem != null) bookmark = () -> bookmark(playbackKind, playbackItem);

        // Each episode step is only wired when its neighbour exists. For example, index 0 of 3
        // episodes gets next but not previous.
        Runnable previousEpisode = playbackEpisodes != null && playbackEpisodeIndex > 0 ? () -> stepEpisode(-1) : null; Runnable nextEpisode = playbackEpisodes != null && playbackEpisodeIndex + 1 < playbackEpisodes.length() ? () -> stepEpisode(1) : null; setContentView(playerScreen = new PlayerScreen(this, player, title, this::navigateBack, bookmark, previousEpisode, nextEpisode)); if ("live".equals(playbackKind)) { playerScreen.setLiveFavouriteMode(); }
        // The monitor is attached before prepare() so early errors are caught; the seek runs only
        // when the start is positive.
        monitorMedia3(); player.setMediaItem(MediaItem.fromUri(url)); if (position > 0) player.seekTo(position); startMovieWatch(); player.prepare(); player.play();
    }

    private void monitorMedia3() {
        // Live playback outside Automatic mode gets no listener and no poll, so its errors are
        // never routed to recovery here.
        boolean live = liveTv != null || "live".equals(playbackKind); if (live && !automaticSession) return;
        ExoPlayer expected = player; media3Position = Math.max(0L, fallbackPosition); media3Duration = 0L; media3Recovering = false; media3Failed = false;
        // The watchdog allows 20000 ms for live and 10000 ms otherwise, measured on the
        // elapsedRealtime clock.
        media3Recovery = new PlaybackRecovery(SystemClock.elapsedRealtime()); playbackWatchdog = new PlaybackWatchdog(SystemClock.elapsedRealtime(), media3Position, liveTv != null || "live".equals(playbackKind) ? 20000L : 10000L);
        player.addListener(new Player.Listener() {
            @Override public void onRenderedFirstFrame() { if (player == expected && playbackWatchdog != null) playbackWatchdog.renderedFrame(); }
            // After a user seek, the new position is recorded and the watchdog suspended, so the
            // jump is not read as a stall.
            @Override public void onPositionDiscontinuity(Player.PositionInfo oldPosition, Player.PositionInfo newPosition, int reason) { if (player == expected && reason == Player.DISCONTINUITY_REASON_SEEK) { media3Position = Math.max(0L, newPosition.positionMs); playbackWatchdog.suspend(SystemClock.elapsedRealtime(), media3Position); } }
            // An ended state counts as a failure only when PlaybackEnd.interrupted rejects the
            // last known position and duration as a real end.
            @Override public void onPlaybackStateChanged(int playbackState) { if (player == expected && !live && playbackState == Player.STATE_ENDED && PlaybackEnd.interrupted(media3Position, media3Duration)) queueMedia3Recovery(expected); }
            @Override public void onPlayerError(PlaybackException ignored) { if (player == expected) queueMedia3Recovery(expected); }
        });
        // The chain reposts itself only while this player is current, the app is in the foreground
        // and a watchdog exists; once any of these fails, the poll stops. Progress is sampled only
        // while the player is actually playing, otherwise recovery timing is suspended.
        fallbackMonitor = new Runnable() { @Override public void run() { if (player == expected && appForeground && playbackWatchdog != null) { if (!media3Failed) { long now = SystemClock.elapsedRealtime(); if (player.getPlaybackState() != Player.STATE_ENDED && player.getPlayerError() == null) { media3Position = Math.max(0L, player.getCurrentPosition()); if (player.getDuration() > 0L) media3Duration = player.getDuration(); if (player.getPlayWhenReady() && player.getPlaybackSuppressionReason() == Player.PLAYBACK_SUPPRESSION_REASON_NONE) media3Recovery.sample(now, media3Position, 0L); else media3Recovery.suspend(now); }
            boolean active = player.getPlayWhenReady() && player.getPlaybackSuppressionReason() == Player.PLAYBACK_SUPPRESSION_REASON_NONE; if (playbackWatchdog.expired(now, media3Position, active, player.getPlaybackState() == Player.STATE_BUFFERING, player.getPlaybackState() == Player.STATE_ENDED)) queueMedia3Recovery(expected); }
            fallbackClock.postDelayed(this, 1000L); } } };
        // The first tick runs one second after setup.
        fallbackClock.postDelayed(fallbackMonitor, 1000L);
    }

    /**
     * pendingMedia3Failure is set before posting, so a failure raised in the background is
     * replayed by onResume instead of being lost.
     */
    private void queueMedia3Recovery(ExoPlayer expected) { if (player != expected || media3Recovering || media3Failed) return; pendingMedia3Failure = true; media3Recovering = true; if (appForeground) fallbackClock.post(() -> failMedia3(expected)); }
    private void failMedia3(ExoPlayer expected) {
        if (player != expected || media3Failed) return;
        // In the background the failure is kept for onResume rather than handled now.
        if (!appForeground) { pendingMedia3Failure = true; return; }
        // A player the user paused is not recovered, and the in-progress flag is cleared.
        pendingMedia3Failure = false; if (!expected.getPlayWhenReady()) { media3Recovering = false; return; }
        long now = SystemClock.elapsedRealtime();
        boolean continuousLive = liveTv != null || "live".equals(playbackKind);
        // On-demand streams that PlaybackRecovery still allows restart the same player at the last
        // position, with a fresh 20000 ms watchdog.
        if (!continuousLive && media3Recovery.allowRetry(now, media3Position)) { PlayerDiagnostics.event("Exo", "reconnect"); expected.stop(); expected.seekTo(media3Position); playbackWatchdog = new PlaybackWatchdog(now, media3Position, 20000L); expected.prepare(); expected.play(); media3Recovering = false; return; }
        media3Recovering = false;
        // Automatic mode hands off to VLC at the last Media3 position. From live TV it first
        // pushes openLiveTv so Back returns there.
        if (automaticSession) { PlayerDiagnostics.event("Exo", "automatic_fallback"); fallbackPosition = media3Position; if (liveTv != null) previous.push(this::openLiveTv); screen("Automatic Player"); message.setText("Media3 could not play this video. Trying VLC…"); openInternalVlc(); return; }
        // Otherwise playback is paused and a retry prompt is shown. Retry resets recovery and
        // requeues, so it passes back through the reconnect path above.
        media3Failed = true; expected.pause(); if (playerScreen != null) playerScreen.playbackFailed(() -> { if (player != expected) return; media3Recovery.reset(SystemClock.elapsedRealtime(), media3Position); media3Failed = false; media3Recovering = false; expected.play(); queueMedia3Recovery(expected); });
    }

    private boolean openInternalVlc() {
        // The previous and next flags use the same bounds as the in-app player's episode buttons.
        Intent intent = new Intent(this, VlcPlayerActivity.class).putExtra("url", fallbackLink).putExtra("title", fallbackName).putExtra("position", fallbackPosition).putExtra("automatic", automaticSession).putExtra("live", "live".equals(playbackKind)).putExtra("previous", playbackEpisodes != null && playbackEpisodeIndex > 0).putExtra("next", playbackEpisodes != null && playbackEpisodeIndex + 1 < playbackEpisodes.length());
        // History gets only a fixed subset of movie keys; any JSON error drops the history extras
        // and the launch still goes ahead.
        if (account != null && "movie".equals(playbackKind) && playbackItem != null) { try { JSONObject item = new JSONObject(); String[] keys = {"stream_id", "name", "stream_icon", "cover", "container_extension", "rating", "rating_5based"}; for (String key : keys) if (playbackItem.has(key)) item.put(key, playbackItem.opt(key)); intent.putExtra("historyScope", savedKey()).putExtra("historyItem", item.toString()); } catch (Exception ignored) { } }
        if (account != null && playbackItem != null) { intent.putExtra("bookmarkScope", savedKey()).putExtra("bookmarkKind", playbackKind).putExtra("bookmarkItem", playbackItem.toString()); }
        // ExoPlayer is released before launch; VLC_REQUEST is the request code onActivityResult
        // waits for.
        release(); externalStage = 1; startActivityForResult(intent, VLC_REQUEST); return true;
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // documentResult gets the first chance at every result; any other request code is ignored.
        super.onActivityResult(requestCode, resultCode, data); if (documentResult(requestCode, resultCode, data)) return; if (requestCode != VLC_REQUEST) return; externalStage = 0;
        // The VLC side can ask for Media3 at a given position. forceExoOnce is cleared in finally
        // even if playAt throws.
        if (data != null && data.getBooleanExtra("useMedia3", false)) { fallbackPosition = data.getLongExtra("position", fallbackPosition); forceExoOnce = true; try { playAt(fallbackLink, fallbackName, fallbackPosition); } finally { forceExoOnce = false; } return; }
        // A nonzero episodeStep moves through episodes; a missing result or a zero step navigates
        // back.
        int step = data == null ? 0 : data.getIntExtra("episodeStep", 0); if (step != 0) stepEpisode(step); else navigateBack();
    }

    /**
     * Restarts the player paused for the background only if it is still current, then handles any
     * failure deferred while away.
     */
    @Override protected void onResume() { super.onResume(); appForeground = true; ExoPlayer resumed = resumeAfterBackground; resumeAfterBackground = null; if (resumed != null && resumed == player && playing) resumed.play(); if (pendingMedia3Failure && player != null) failMedia3(player); }

    @Override public boolean dispatchKeyEvent(KeyEvent key) {
        if (key.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (key.getAction() == KeyEvent.ACTION_DOWN) {
                // Back auto-repeats are swallowed while an exit is armed.
                if (key.getRepeatCount() > 0 && exitOnBackRelease) return true;
                // Only the first down of each Back press counts towards the burst; once exitBacks
                // reports one, the key is consumed and the dialog waits for the release.
                if (key.getRepeatCount() == 0 && exitBacks.press(SystemClock.elapsedRealtime())) { exitOnBackRelease = true; return true; }
            }
            if (key.getAction() == KeyEvent.ACTION_UP && exitOnBackRelease) { exitOnBackRelease = false; showExitConfirmation(); return true; }
        } else if (key.getAction() == KeyEvent.ACTION_DOWN) { exitBacks.reset(); exitOnBackRelease = false; }
        // Remembers the last focused content view, leaving out sidebar buttons, so focus can
        // return to it later.
        View focused = getCurrentFocus(); if (focused != null && !sidebarButtons.contains(focused) && focused.isAttachedToWindow()) lastContentFocus = focused;
        // While playing, PlayerScreen handles remote keys before normal dispatch.
        if (playing && playerScreen != null && playerScreen.remote(key)) return true; return super.dispatchKeyEvent(key);
    }

    private void showExitConfirmation() {
        // Does nothing while finishing or while a prompt is already showing.
        if (isFinishing() || (exitPrompt != null && exitPrompt.isShowing())) return;
        exitBacks.reset();
        View focused = getCurrentFocus();
        // The banner is treated as hidden while the dialog is up; its old state is restored on
        // dismiss.
        boolean restoreBanner = bannerVisible;
        bannerVisible = false;
        Dialog dialog = new Dialog(this);
        exitPrompt = dialog;
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(false);

        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER_HORIZONTAL);
        pad(content, 24, 22);
        content.setBackground(supportFrame());

        ImageView icon = new ImageView(this);
        icon.setImageDrawable(new NavIcon("Power"));
        icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(dp(48), dp(48));
        content.addView(icon, iconParams);

        TextView title = new TextView(this);
        title.setText("Exit MY ZENRETEC?");
        title.setTextSize(23);
        title.setTextColor(WHITE);
        title.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        title.setGravity(Gravity.CENTER);
        pad(title, 0, 12);
        content.addView(title, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        TextView helper = new TextView(this);
        helper.setText("Are you sure you want to close the app?");
        helper.setTextColor(0xFFB8DFFF);
        helper.setTextSize(15);
        helper.setGravity(Gravity.CENTER);
        content.addView(helper, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        LinearLayout actions = new LinearLayout(this);
        LinearLayout.LayoutParams actionParams = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        actionParams.topMargin = dp(22);
        content.addView(actions, actionParams);

        Button cancel = new Button(this);
        Button exit = new Button(this);
        // Two equal-weight buttons with an 8 dp gap between them.
        Button[] buttons = {cancel, exit};
        String[] labels = {"Cancel", "Exit"};
        for (int i = 0; i < buttons.length; i++) {
            Button button = buttons[i];
            button.setText(labels[i]);
            button.setAllCaps(false);
            button.setTextColor(WHITE);
            button.setTextSize(18);
            button.setTypeface(null, Typeface.BOLD);
            button.setBackground(focusBackground());
            button.setId(View.generateViewId());
            LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(0, dp(52), 1);
            int spacing = dp(8);
            if (i == 0) buttonParams.rightMargin = spacing;
            else buttonParams.leftMargin = spacing;
            actions.addView(button, buttonParams);
        }
        cancel.setNextFocusRightId(exit.getId());
        exit.setNextFocusLeftId(cancel.getId());
        // Up, Down and each outer edge point at the button itself, so the D-pad cannot move focus
        // out of the pair.
        for (Button button : buttons) {
            button.setNextFocusUpId(button.getId());
            button.setNextFocusDownId(button.getId());
        }
        cancel.setNextFocusLeftId(cancel.getId());
        exit.setNextFocusRightId(exit.getId());
        cancel.setOnClickListener(clicked -> dialog.dismiss());
        exit.setOnClickListener(clicked -> {
            // Progress is saved before the task is finished and removed.
            saveMovieProgress();
            dialog.dismiss();
            finishAndRemoveTask();
        });

        TextView hint = new TextView(this);
        hint.setText("Use ◀ ▶ to choose · Press OK to confirm");
        hint.setTextColor(0xFFB8DFFF);
        hint.setTextSize(12);
        hint.setGravity(Gravity.CENTER);
        pad(hint, 0, 18);
        content.addView(hint, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        dialog.setContentView(content);
        // Back is consumed on both down and up but dismisses only on up, so the key does not reach
        // the activity underneath.
        dialog.setOnKeyListener((d, keyCode, event) -> {
            if (keyCode != KeyEvent.KEYCODE_BACK) return false;
            if (event.getAction() == KeyEvent.ACTION_UP) dialog.dismiss();
            return true;
        });
        // Clears the exit state so the next burst starts from zero; when the activity is
        // finishing, nothing is restored.
        dialog.setOnDismissListener(d -> {
            exitPrompt = null;
            exitBacks.reset();
            exitOnBackRelease = false;
            if (isFinishing()) return;
            bannerVisible = restoreBanner;
            // Restarts the banner hide timer with a full 6000 ms instead of resuming the old one.
            if (restoreBanner && bannerTick != null) {
                bannerClock.removeCallbacks(bannerTick);
                bannerClock.postDelayed(bannerTick, 6000);
            }
            if (focused != null && focused.isAttachedToWindow()) focused.requestFocus();
        });
        dialog.show();
        // Window attributes are set after show(). The width is the smaller of 550 dp and the
        // screen width minus 48 dp.
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            WindowManager.LayoutParams attrs = window.getAttributes();
            attrs.dimAmount = 0.72f;
            attrs.width = Math.min(dp(550), getResources().getDisplayMetrics().widthPixels - dp(48));
            attrs.height = WindowManager.LayoutParams.WRAP_CONTENT;
            window.setAttributes(attrs);
        }
        // Cancel takes focus first, so a stray OK does not close the app.
        cancel.requestFocus();
    }

    /*
     * Hosts the app's screens in one activity and owns what they share: worker pools for background
     * calls, a byte-bounded artwork cache, main-thread handlers for timers, a back stack of runnables
     * and a single ExoPlayer. A generation counter is raised in onDestroy, and objects that captured
     * an earlier value, such as MovieBanner, compare it before acting so their late callbacks do
     * nothing. onStop pauses playback, dismisses prompts and clears timers, and onStart reposts the
     * fallback monitor and banner tick. MovieBanner builds a rotating banner into body, cycles through
     * up to 30 slides and fetches extra info per item through account, keeping up to 50 results.
     */

    /**
     * Typed as ThreadPoolExecutor so screen() can reach and clear its pending queue.
     */
  /**
   * Typed as ThreadPoolExecutor so pool-specific methods are reachable; the cast relies on
   * newFixedThreadPool returning that class.
   */
  private final ThreadPoolExecutor homeWorkers = (ThreadPoolExecutor) Executors.newFixedThreadPool(3);

  /**
   * Each timer group has its own main-looper handler, so removeCallbacksAndMessages(null) on one
   * never cancels another group's callbacks, and all callbacks run on the UI thread.
   */
  private final Handler accountClock = new Handler(Looper.getMainLooper());

  private final Handler clock = new Handler(Looper.getMainLooper());
    // A row change keeps the previous horizontal slot instead of returning to the first poster.
  /**
   * The banner's DPAD_DOWN handler reads these rows to focus the first view of the first non-empty
   * row.
   */
  private final List<List<View>> posterRows = new ArrayList<>();

  /**
   * Tears down all playback and screen timers; progress is saved before the watch fields are
   * cleared, and the player is released last, after its monitors are removed.
   */
  private void release() {
    resumeAfterBackground = null;
    activeBanner = null;
    saveMovieProgress();
    watchClock.removeCallbacksAndMessages(null);
    watchMovie = null;
    watchScope = null;
    watchStarted = false;
    LiveTvScreen screen = liveTv;
    if (screen != null) {
      // The field is cleared before close() so liveTv never refers to a screen that has been
      // closed.
      liveTv = null;
      screen.close();
    }
    fallbackClock.removeCallbacksAndMessages(null);
    fallbackMonitor = null;
    playbackWatchdog = null;
    playerScreen = null;
    bannerClock.removeCallbacksAndMessages(null);
    bannerTick = null;
    bannerVisible = false;
    clock.removeCallbacksAndMessages(null);
    ExoPlayer current = player;
    if (current != null) {
      current.release();
      player = null;
    }
    playing = false;
  }

  /**
   * A full-screen live TV view consumes the back press by leaving full screen; only otherwise is a
   * back-stack entry popped.
   */
  private void navigateBack() {
    LiveTvScreen screen = liveTv;
    if (screen != null && screen.isFullScreen()) {
      liveTv.exitFullScreen();
      return;
    }
    if (!previous.isEmpty()) previous.pop().run();
  }

  @Override public void onBackPressed() { navigateBack(); }

  @Override protected void onStart() {
    super.onStart();
    appForeground = true;
    // Calls suspend with the current clock and player position, then restarts the fallback monitor
    // after 1 s; both need a player as well as a watchdog.
    PlaybackWatchdog watchdog = playbackWatchdog;
    if (watchdog != null && player != null) {
      watchdog.suspend(SystemClock.elapsedRealtime(), player.getCurrentPosition());
      Runnable monitor = fallbackMonitor;
      if (monitor != null) fallbackClock.postDelayed(monitor, 1000L);
    }
    bannerVisible = true;
    if (bannerTick != null) {
      // Pending ticks are cleared first so only one rotation loop is scheduled.
      bannerClock.removeCallbacksAndMessages(null);
      bannerClock.postDelayed(bannerTick, 6000L);
    }
  }

  @Override protected void onStop() {
    Dialog prompt = exitPrompt;
    if (prompt != null) prompt.dismiss();
    // Resets the back-burst counter and release flag so a half-finished exit sequence does not
    // carry over to the next visit.
    exitBacks.reset();
    exitOnBackRelease = false;
    saveMovieProgress();
    Dialog active = activePrompt;
    if (active != null) {
      active.dismiss();
      activePrompt = null;
    }
    LoginScreen login = currentLogin;
    if (login != null) saveLoginDraft(login, null);
    // Cleared on every stop, whatever screen is showing.
    parentUnlocked = false;
    super.onStop();
    appForeground = false;
    // Timers stop while in the background; onStart reposts the monitor and tick.
    fallbackClock.removeCallbacksAndMessages(null);
    PlaybackWatchdog watchdog = playbackWatchdog;
    if (watchdog != null && player != null) {
      watchdog.suspend(SystemClock.elapsedRealtime(), player.getCurrentPosition());
    }
    bannerVisible = false;
    bannerClock.removeCallbacksAndMessages(null);
    if (playing && player != null) {
      // Remember the player only if it was actually playing when the app went to the background.
      resumeAfterBackground = player.getPlayWhenReady() ? player : null;
      player.pause();
    }
  }

  @Override protected void onDestroy() {
    // Raised before release so callbacks already queued see a mismatched page and return;
    // shutdownNow then interrupts running tasks and evictAll drops cached bitmaps.
    generation++;
    release();
    accountClock.removeCallbacksAndMessages(null);
    workers.shutdownNow();
    movieWorkers.shutdownNow();
    homeWorkers.shutdownNow();
    pictures.shutdownNow();
    epgWorker.shutdownNow();
    artwork.evictAll();
    super.onDestroy();
  }

    /**
     * Keeps the OnBackInvokedDispatcher reference in its own class, so ViewActivity touches that
     * API only inside the SDK check.
     */
  /**
   * Routes system back gestures to navigateBack through OnBackInvokedDispatcher at default
   * priority; the dispatcher call lives only inside register.
   */
  private static final class ModernBack {
    static void register(ViewActivity activity) {
      activity.getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
        OnBackInvokedDispatcher.PRIORITY_DEFAULT, activity::navigateBack);
    }
  }

  /**
   * Draws one of two stroked icons on a 24x24 design grid scaled to its bounds; at 48x48 the scale
   * is 2, so the 1.8 stroke also draws 3.6 px wide.
   */
  private static final class SupportIcon extends Drawable {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final boolean whatsapp;

    SupportIcon(boolean whatsapp) {
      this.whatsapp = whatsapp;
      paint.setColor(whatsapp ? -13179525 : -11674369);
      paint.setStyle(Paint.Style.STROKE);
      paint.setStrokeWidth(1.8f);
      paint.setStrokeCap(Paint.Cap.ROUND);
      paint.setStrokeJoin(Paint.Join.ROUND);
    }

    @Override public void draw(Canvas canvas) {
      Rect bounds = getBounds();
      // Saving and restoring to this count keeps the translate and scale from leaking into the
      // caller's canvas.
      int save = canvas.save();
      canvas.translate(bounds.left, bounds.top);
      canvas.scale(bounds.width() / 24f, bounds.height() / 24f);
      // The whatsapp variant strokes a speech bubble with a tail at the lower left plus a handset
      // path; the other draws a circle, a meridian oval and three horizontal lines.
      if (whatsapp) {
        Path bubble = new Path();
        bubble.moveTo(4f, 17f);
        bubble.cubicTo(-1f, 9f, 4f, 2f, 12f, 2f);
        bubble.cubicTo(25f, 2f, 25f, 21f, 12f, 22f);
        bubble.lineTo(7f, 21f);
        bubble.lineTo(2f, 23f);
        bubble.close();
        canvas.drawPath(bubble, paint);
        Path phone = new Path();
        phone.moveTo(8f, 7f);
        phone.lineTo(6f, 9f);
        phone.cubicTo(7f, 14f, 11f, 17f, 16f, 18f);
        phone.lineTo(18f, 15f);
        phone.lineTo(14f, 13f);
        phone.lineTo(13f, 15f);
        phone.cubicTo(10f, 14f, 9f, 12f, 9f, 11f);
        phone.lineTo(11f, 10f);
        phone.close();
        canvas.drawPath(phone, paint);
      } else {
        canvas.drawCircle(12f, 12f, 10f, paint);
        canvas.drawOval(7f, 2f, 17f, 22f, paint);
        canvas.drawLine(2f, 12f, 22f, 12f, paint);
        canvas.drawLine(4f, 6f, 20f, 6f, paint);
        canvas.drawLine(4f, 18f, 20f, 18f, paint);
      }
      canvas.restoreToCount(save);
    }

    @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); }
    @Override public void setColorFilter(ColorFilter filter) { paint.setColorFilter(filter); }
    /**
     * Anti-aliased strokes leave partly covered pixels, so the drawable reports itself as
     * translucent.
     */
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
  }

  private final class MovieSlide {
    final String type;
    final JSONObject item;
    MovieSlide(String type, JSONObject item) { this.type = type; this.item = item; }
  }

  private final class MovieBanner {
    /**
     * Captures the generation at construction; every callback compares it before touching views.
     */
    final int page = generation;
    final Runnable back;
    final FrameLayout frame;
    final ImageView image;
    final TextView[] texts;
    final List<MovieSlide> slides = new ArrayList<>();
    /**
     * Insertion order lets the oldest fetched entry be evicted first once 50 are held.
     */
    final Map<String, JSONObject> infoCache = new LinkedHashMap<>();
    /**
     * Keys with a request in flight, so the same item is not fetched twice at once.
     */
    final Set<String> loading = new HashSet<>();
    /**
     * Set by focus; the tick skips rotation for 9 s after it.
     */
    long lastInteraction;
    int next = 0;
    JSONObject selected;
    String selectedType = "", selectedKey = "", category = "";
    Runnable enrichment;
    MovieBanner(Runnable back) {
      this.back = back;
      frame = new FrameLayout(ViewActivity.this);
      fitBanner(frame);
      frame.setBackground(shape(CARD));
      // Added to body at full width and 220 dp high, so body must exist before a banner is built.
      body.addView(frame, new LinearLayout.LayoutParams(MATCH_PARENT, dp(220)));
      image = new ImageView(ViewActivity.this);
      image.setScaleType(ImageView.ScaleType.FIT_XY);
      image.setImageDrawable(new BrandPlaceholder(ViewActivity.this));
      frame.addView(image, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
      View shade = new View(ViewActivity.this);
      shade.setBackground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{-317447319, -1508629655, 521413481}));
      frame.addView(shade, MATCH_PARENT, MATCH_PARENT);
      LinearLayout copy = new LinearLayout(ViewActivity.this);
      copy.setOrientation(LinearLayout.VERTICAL);
      copy.setGravity(Gravity.BOTTOM);
      pad(copy, 24, 16);
      frame.addView(copy, MATCH_PARENT, MATCH_PARENT);
      TextView brand = bannerLine(24, WHITE, 2);
      brand.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
      brand.setText("MY ZENRETEC");
      texts = new TextView[]{brand, bannerLine(13, -3616001, 1), bannerLine(12, WHITE, 1), bannerLine(12, WHITE, 2)};
      for (TextView text : texts) copy.addView(text);
      frame.setFocusable(true);
      frame.setClickable(true);
      frame.setContentDescription("Movie and series banner");
      frame.setOnFocusChangeListener((view, focused) -> { GradientDrawable ring = shape(357726975); ring.setStroke(dp(3), -7542273); frame.setForeground(focused ? ring : null); });
      frame.setOnKeyListener((view, code, event) -> {
        // Only key-down events are handled; DPAD_UP is swallowed so focus cannot leave upward, and
        // DPAD_DOWN falls through to false when neither bannerNext nor any poster row has a view.
        if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
        if (code == KeyEvent.KEYCODE_DPAD_UP) return true;
        if (code == KeyEvent.KEYCODE_DPAD_LEFT) { focusSidebar(); return true; }
        if (code == KeyEvent.KEYCODE_DPAD_DOWN) {
          if (bannerNext != null) { bannerNext.requestFocus(); return true; }
          for (List<View> row : posterRows) if (!row.isEmpty()) { row.get(0).requestFocus(); return true; }
        }
        return false;
      });
      frame.setOnClickListener(view -> {
        // Copies the current selection into locals so the pushed screen opens the item shown at
        // click time even if the banner rotates later.
        if (selected != null) {
          String type = selectedType;
          JSONObject item = selected;
          push(back, () -> detail(type, item));
        }
      });
      bannerVisible = true;
      // Rotates to the next slide every 6 s unless the banner is focused or was used in the last 9 s.
      bannerTick = new Runnable() {
        @Override public void run() {
          // Returning here without reposting ends the loop when the page is stale, the banner was
          // replaced or it is hidden; onStart reposts it.
          if (page != generation || activeBanner != MovieBanner.this || !bannerVisible) return;
          if (!slides.isEmpty() && !frame.hasFocus() && SystemClock.elapsedRealtime() - lastInteraction >= 9000L) {
            // Cycles with modulo: with 3 slides and next at 4, slide index 1 is shown and next
            // becomes 5.
            MovieSlide slide = slides.get(next++ % slides.size());
            display(slide.type, slide.item, title(slide.type));
          }
          bannerClock.postDelayed(this, 6000L);
        }
      };
      bannerClock.postDelayed(bannerTick, 6000L);
    }

    void add(String type, List<JSONObject> items) {
      for (JSONObject item : items) {
        boolean duplicate = false;
        // Duplicates are found by identity against every held slide, including ones appended
        // earlier in this call; once 30 slides are held, further items are dropped.
        for (MovieSlide slide : slides) if (identity(type, item).equals(identity(slide.type, slide.item))) duplicate = true;
        if (!duplicate && slides.size() < 30) slides.add(new MovieSlide(type, item));
      }
      // The first slide is shown immediately if nothing is selected, and next is set to 1 so
      // rotation continues with the second.
      if (selected == null && !slides.isEmpty()) { MovieSlide slide = slides.get(0); next = 1; display(slide.type, slide.item, title(slide.type)); }
    }

    void focus(String type, JSONObject item, String categoryName) {
      if (!type.equals("movie") && !type.equals("series")) return;
      lastInteraction = SystemClock.elapsedRealtime();
      display(type, item, categoryName);
      // Continue the rotation with the slide after the focused one.
      for (int i = 0; i < slides.size(); i++) if (identity(type, item).equals(identity(slides.get(i).type, slides.get(i).item))) { next = i + 1; break; }
    }

    /**
     * A stale page returns at once; cached info is applied before render, and the fade runs only
     * when the identity key changes, so re-showing the same item does not flicker.
     */
    void display(String type, JSONObject item, String categoryName) {
      if (page != generation) return;
      String key = identity(type, item);
      boolean changed = !key.equals(selectedKey);
      selectedKey = key; selectedType = type; selected = item; category = categoryName;
      JSONObject info = infoCache.get(key);
      if (info != null) applyInfo(item, info);
      render();
      if (changed) { image.animate().cancel(); image.setAlpha(0.6f); image.animate().alpha(1f).setDuration(350).start(); }
      // Cancelling the pending fetch and delaying the new one by 350 ms means rapid focus moves
      // fetch only for the item held longest.
      if (enrichment != null) bannerClock.removeCallbacks(enrichment);
      if (demo || info != null || loading.contains(key)) return;
      String id = item.optString(type.equals("movie") ? "stream_id" : "series_id");
      if (id.isEmpty()) return;
      // A fetch started for one account is dropped if account has changed by the time it runs.
      Portal expected = account;
      enrichment = () -> {
        if (page != generation || !key.equals(selectedKey) || expected != account) return;
        loading.add(key);
        run(() -> (JSONObject) expected.request(type.equals("movie") ? "get_vod_info" : "get_series_info",
          type.equals("movie") ? "vod_id" : "series_id", id), result -> {
          loading.remove(key);
          JSONObject detail = result.optJSONObject("info");
          if (detail == null) return;
          // Removes the earliest inserted key before adding, keeping at most 50 entries.
          if (infoCache.size() >= 50) infoCache.remove(infoCache.keySet().iterator().next());
          infoCache.put(key, detail);
          if (key.equals(selectedKey) && selected != null) { applyInfo(selected, detail); render(); }
        }, () -> loading.remove(key));
      };
      bannerClock.postDelayed(enrichment, 350);
    }

    /**
     * Stores the detail and chosen image on the item itself, so later displays and render read
     * them without the cache; the first backdrop is preferred, otherwise bannerValue is tried over
     * cover_big, movie_image and cover.
     */
    void applyInfo(JSONObject item, JSONObject detail) {
      try {
        item.put("_bannerInfo", detail);
        JSONArray backdrops = detail.optJSONArray("backdrop_path");
        String backdrop = backdrops == null ? "" : backdrops.optString(0);
        if (backdrop.isEmpty()) backdrop = bannerValue(detail, "cover_big", "movie_image", "cover");
        if (!backdrop.isEmpty()) item.put("_bannerImage", backdrop);
      } catch (JSONException ignored) {}
    }

    void render() {
      // Requires selected to be non-null; the image falls back from _bannerImage to cover to
      // stream_icon.
      fillMovieBanner(texts, selected, category);
      loadPoster(image, selected.optString("_bannerImage", selected.optString("cover", selected.optString("stream_icon"))));
      frame.setContentDescription(selected.optString("name"));
    }
  }
}
