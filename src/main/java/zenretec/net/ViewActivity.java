/*
 * Hosts the app's screens as code-built views. At startup it restores a saved portal session in
 * the background and checks it against a remotely fetched config with maintenance and retired
 * flags and a server list; then it opens home or login, or shows a notice with retry. Every screen
 * build bumps `generation` and repoints `body`, the container that label, button and navButton
 * append to. Delayed callbacks compare a captured `generation` so they drop work from an older
 * screen. D-pad focus is wired by hand between the icon sidebar and the poster rows.
 */
package zenretec.net;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.window.OnBackInvokedDispatcher;
import androidx.media3.exoplayer.ExoPlayer;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ViewActivity extends Activity {
    /**
     * WHITE is -1, which is 0xFFFFFFFF as an ARGB int, so opaque white. CARD is the idle fill for
     * buttons and BLUE is the screen background.
     */
    static final int WHITE=-1,CARD=0xff1C306C,BLUE=0xff142369;
    private static final int VLC_REQUEST=7401,BACKUP_REQUEST=7501,RESTORE_REQUEST=7502;
    /**
     * With zero core threads, one maximum thread and an unbounded queue, submitted tasks run one
     * at a time in order, and the single thread exits after 30 idle seconds. Being static, it is
     * shared by every instance, including ones made by recreate().
     */
    private static final ExecutorService accountWorker=new ThreadPoolExecutor(0,1,30L,TimeUnit.SECONDS,new LinkedBlockingQueue<>());

    private Portal account;private JSONObject config,watchMovie,playbackItem;private JSONArray playbackEpisodes;private boolean demo,automaticSession,documentFlow,parentUnlocked;
    private final ExecutorService workers=Executors.newFixedThreadPool(3),movieWorkers=Executors.newFixedThreadPool(2),pictures=Executors.newFixedThreadPool(3);
    /**
     * Typed as ThreadPoolExecutor so screen() can reach and clear its pending queue.
     */
    private final ThreadPoolExecutor homeWorkers=(ThreadPoolExecutor)Executors.newFixedThreadPool(3);
    /**
     * generation is incremented by every screen and notice build; posted callbacks capture it and
     * act only if it is unchanged.
     */
    private volatile int generation,artworkEpoch;private LinearLayout body;private LinearLayout contentRoot;private TextView message;private LoginScreen currentLogin;
    /**
     * Sized in bytes through getByteCount, so eviction follows pixel memory rather than entry
     * count: a 500x750 ARGB_8888 poster takes 1,500,000 bytes, so about 8 fit in the
     * 12,582,912-byte budget.
     */
    private final LruCache<String,Bitmap> artwork=new LruCache<String,Bitmap>(12*1024*1024){@Override protected int sizeOf(String key,Bitmap bitmap){
        return bitmap.getByteCount();}};
    private final Deque<Runnable> previous=new ArrayDeque<>();
    private SavedAccounts.Entry loginEntry;private AccountVault accountVault;private boolean fillingLogin;private volatile Drawable[] loginMarks;
    private byte[] pendingBackup;private boolean cataloguePending;
    private final Handler accountClock=new Handler(android.os.Looper.getMainLooper());
    private View largeLastPoster;private MovieFeed activeLargeFeed;
    private MovieBanner activeBanner;private Dialog activePrompt,exitPrompt;private boolean appForeground,bannerVisible,exitOnBackRelease,forceExoOnce,media3Failed,media3Recovering,pendingMedia3Failure,playing,watchStarted;
    private View bannerNext,cataloguePrevious,homeFirstChannel,homeLiveTile,homeRenew,largePagingFirst,largePagingNext;private Runnable bannerTick,draftSave,fallbackMonitor;
    private Future<?> epgJob;private int externalStage,pendingExternalStage;private long fallbackPosition,media3Duration,media3Position;
    private LargeMovieApi.MoviePage largeMoviePage;private LiveTvScreen liveTv;private PlaybackRecovery media3Recovery;private LinearLayout movieControls;
    private PlaybackWatchdog playbackWatchdog;private ExoPlayer player,resumeAfterBackground;private PlayerScreen playerScreen;private String watchScope;
    private volatile Set<String> liveFormats=Collections.emptySet();private JSONArray collectionCategories=new JSONArray();private String collectionFilter="";
    private final ExecutorService epgWorker=Executors.newSingleThreadExecutor();private final Handler fallbackClock=new Handler(Looper.getMainLooper());
    private String fallbackLink="",fallbackName="",playbackKind="",playbackSeriesId="";private int playbackEpisodeIndex=-1;
    private final Handler bannerClock=new Handler(Looper.getMainLooper()),clock=new Handler(Looper.getMainLooper()),watchClock=new Handler(Looper.getMainLooper());
    private String lastLoadError="Unable to load content. Please retry.";private final BackBurst exitBacks=new BackBurst();

    @Override public void onCreate(Bundle state){
        super.onCreate(state);
        SharedPreferences settings=getSharedPreferences("settings",0);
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
     * Keeps the OnBackInvokedDispatcher reference in its own class, so ViewActivity touches that
     * API only inside the SDK check.
     */
    private static final class ModernBack{
        static void register(ViewActivity activity){activity.getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                OnBackInvokedDispatcher.PRIORITY_DEFAULT,activity::navigateBack);}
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
            SharedPreferences state=getSharedPreferences("account",0);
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
    private final List<View> sidebarButtons=new ArrayList<>();
    private View selectedNavigation,lastContentFocus;private String pendingMenuFocus="";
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
    // A row change keeps the previous horizontal slot instead of returning to the first poster.
    private final List<List<View>> posterRows=new ArrayList<>();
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
            int row2=posterRows.indexOf(row);
            // Empty rows are skipped, and the column is clamped to the target row: moving from
            // slot 5 into a three-tile row focuses slot 2.
            while((row2+=direction)>=0&&row2<posterRows.size()){List<View>target=posterRows.get(row2);if(!target.isEmpty()){target.get(Math.min(index,target.size()-1)).requestFocus();return true;}}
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
            navScroll.addView(nav,new FrameLayout.LayoutParams(-1,-2));
            outer.addView(navScroll,new LinearLayout.LayoutParams(dp(76),-1));outer.addView(scroll,new LinearLayout.LayoutParams(0,-1,1));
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
        LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(-1,dp(48));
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
        body.addView(logo,new LinearLayout.LayoutParams(-1,dp(height)));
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
        LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(-1,dp(45));params.topMargin=dp(5);
        body.addView(button,params);button.setOnClickListener(view->action.run());return button;
    }

}
