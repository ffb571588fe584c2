/*
 * A full-screen video player view that puts a video surface, a subtitle layer and an auto-hiding
 * control overlay over a ScreenPlayer. The constructor builds every widget and starts two
 * main-thread loops: a 500 ms progress tick and a 5 second hide timer. Touch, remote keys, player
 * callbacks and attach or detach events all feed back into those loops through showControls and
 * scheduleHide. While attached, the view also takes over the window's brightness and
 * keep-screen-on flag, and it puts the original brightness back when it is detached.
 */
package zenretec.net;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.Player;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.common.text.Cue;
import androidx.media3.common.text.CueGroup;
import androidx.media3.exoplayer.ExoPlayer;

import java.util.ArrayList;
import java.util.Locale;
import java.util.WeakHashMap;

final class PlayerScreen extends FrameLayout {
    private final Activity activity;
    /**
     * Runs all timed work (the tick, the hide timer and every reschedule) on the main thread, so
     * the view fields are only touched there.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final SurfaceView surface;
    private final FrameLayout subtitles;
    private final FrameLayout controls;
    private final SeekBar seek;
    private final TextView elapsed;
    private final TextView total;
    private final TextView status;
    private final ImageButton toggle;
    private final ScreenPlayer player;
    private final Runnable back;
    private ImageButton muteControl;
    private ImageButton pictureControl;
    private ImageButton bookmarkControl;
    /**
     * A retry action given by playbackFailed; while it is set, the toggle button runs it once
     * instead of play or pause, and the controls stay up.
     */
    private Runnable recoveryRetry;
    /**
     * 0 means Fit and 1 means Full Screen; it is also the index into the picture-size menu
     * options.
     */
    private int aspect = 0;
    private PopupWindow pictureMenu;
    private final float originalBrightness;
    private float requestedBrightness;
    /**
     * Keyed weakly by activity, so the brightness seen before the first player screen is kept.
     * Later screens restore that value, not a value left by an earlier screen's slider.
     */
    private static final WeakHashMap<Activity, Float> WINDOW_BRIGHTNESS = new WeakHashMap<>();
    private boolean listenerAttached;
    private boolean scrubbing;
    /**
     * While true, the controls stay hidden and remote() ignores every key.
     */
    private boolean previewMode;
    /**
     * The last size sent to the VlcBridge window, so the same size is not sent again on every
     * layout pass.
     */
    private int lastOutputWidth, lastOutputHeight;
    /**
     * The hide timer checks again when it fires, so a menu, error, buffering or end state that
     * appeared after it was scheduled keeps the controls shown; while buffering it checks again five
     * seconds later.
     */
    private final Runnable hide = () -> { if (!keepControlsVisible()) controlsVisibility(false); else if (PlayerScreen.this.player.getPlaybackState()==Player.STATE_BUFFERING) scheduleHide(); };

    PlayerScreen(Activity activity, ExoPlayer player, String title, Runnable back, Runnable bookmark,
                 Runnable previous, Runnable next) {
        // Wraps a plain ExoPlayer so that the rest of the class only deals with the ScreenPlayer
        // interface.
        this(activity, new ScreenPlayer.Exo(player), title, back, bookmark, previous, next);
    }

    PlayerScreen(Activity activity, ScreenPlayer player, String title, Runnable back, Runnable bookmark,
                 Runnable previous, Runnable next) {
        super(activity); this.activity = activity; this.player = player; this.back = back;
        // Only the first screen for an activity records the window brightness. A later screen
        // reuses the saved value even if a slider changed the window since then.
        Float saved = WINDOW_BRIGHTNESS.get(activity);
        if (saved == null) { saved = activity.getWindow().getAttributes().screenBrightness;
            WINDOW_BRIGHTNESS.put(activity, saved); }
        originalBrightness = saved;
        // Unlike originalBrightness, this follows the slider, and onAttachedToWindow applies it
        // again.
        requestedBrightness = activity.getWindow().getAttributes().screenBrightness;
        setBackgroundColor(0xff030816); setFocusable(true); setFocusableInTouchMode(true);
        // Child views stack in the order they are added, so the surface sits under the subtitles,
        // which sit under the controls.
        surface = new SurfaceView(activity); addView(surface, new LayoutParams(MATCH_PARENT,MATCH_PARENT,Gravity.CENTER));
        player.setVideoSurfaceView(surface);
        subtitles = new FrameLayout(activity); subtitles.setClickable(false);
        addView(subtitles, new LayoutParams(MATCH_PARENT,MATCH_PARENT));
        boolean vlc = player instanceof VlcBridge;
        // With VlcBridge the subtitle layer is handed to the bridge; the onCues listener below
        // fills the same layer from player cues.
        if (vlc) ((VlcBridge) player).setSubtitleOverlay(subtitles);

        controls = new FrameLayout(activity); controls.setBackgroundColor(0x33000000);
        addView(controls, new LayoutParams(MATCH_PARENT,MATCH_PARENT));
        LinearLayout top = new LinearLayout(activity); top.setGravity(Gravity.CENTER_VERTICAL);
        controls.addView(top, new LayoutParams(MATCH_PARENT,dp(56),Gravity.TOP));
        addIcon(top,"back","Back",back); TextView heading=text(title,18); heading.setMaxLines(1); heading.setEllipsize(android.text.TextUtils.TruncateAt.END);
        top.addView(heading,new LinearLayout.LayoutParams(0,WRAP_CONTENT,1));

        LinearLayout bottom = new LinearLayout(activity); bottom.setOrientation(LinearLayout.VERTICAL);
        bottom.setPadding(dp(20),0,dp(20),dp(8)); bottom.setBackgroundColor(0x99000000);
        controls.addView(bottom,new LayoutParams(MATCH_PARENT,WRAP_CONTENT,Gravity.BOTTOM));
        LinearLayout row=new LinearLayout(activity); row.setGravity(Gravity.CENTER_VERTICAL); bottom.addView(row,MATCH_PARENT,dp(40));
        elapsed=text("00:00", 13); total=text("--:--", 13);
        row.addView(elapsed,new LinearLayout.LayoutParams(dp(65),WRAP_CONTENT)); seek=new SeekBar(activity); seek.setMax(1000); seek.setProgressTintList(ColorStateList.valueOf(0xff527aff)); seek.setThumbTintList(ColorStateList.valueOf(0xffffffff)); seek.setContentDescription("Playback position");
        row.addView(seek,new LinearLayout.LayoutParams(0,WRAP_CONTENT,1)); row.addView(total,new LinearLayout.LayoutParams(dp(65),WRAP_CONTENT));
        // The bar runs from 0 to 1000 in thousandths of the duration. Dragging to 250 on a 600000
        // ms item seeks to 150000 ms. Only user changes seek, and only when the duration is known
        // and the item can be seeked. Scrubbing stops the hide timer and stops the tick from
        // moving the bar.
        seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){public void onProgressChanged(SeekBar s,int p,boolean u){if(u&&player.getDuration()>0&&player.isCurrentMediaItemSeekable()){player.seekTo(player.getDuration()*p/1000);scheduleHide();}}public void onStartTrackingTouch(SeekBar s){scrubbing=true;handler.removeCallbacks(hide);}public void onStopTrackingTouch(SeekBar s){scrubbing=false;scheduleHide();}});

        // The button row scrolls sideways when the optional buttons do not fit; fillViewport keeps
        // it centred when they do.
        HorizontalScrollView controlScroll=new HorizontalScrollView(activity); controlScroll.setHorizontalScrollBarEnabled(false); bottom.addView(controlScroll,MATCH_PARENT,dp(56)); LinearLayout controlRow=new LinearLayout(activity); controlRow.setGravity(Gravity.CENTER); controlScroll.setFillViewport(true); controlScroll.addView(controlRow,new FrameLayout.LayoutParams(MATCH_PARENT,MATCH_PARENT));
        if(previous != null) addIcon(controlRow,"previous","Previous episode",previous);
        addIcon(controlRow,"rewind", "Back 10 seconds",() -> jump(-10000));
        // Order matters: a pending recovery retry is cleared before it runs so it fires once; a
        // player error re-prepares and plays; otherwise the button toggles play and pause.
        toggle = addIcon(controlRow,"pause","Pause",() -> { if(recoveryRetry != null){Runnable r=recoveryRetry;recoveryRetry=null;r.run();return;} if(player.getPlayerError()!=null){player.prepare();player.play();} else if(player.isPlaying()) player.pause(); else player.play(); });
        addIcon(controlRow,"forward","Forward 10 seconds",() -> jump(10000));
        if(next != null) addIcon(controlRow,"next","Next episode",next);
        addIcon(controlRow,"audio","Audio track",() -> chooseTrack(C.TRACK_TYPE_AUDIO));
        addIcon(controlRow,"cc","Subtitles",() -> chooseTrack(C.TRACK_TYPE_TEXT));
        if(vlc){
            VlcBridge v=(VlcBridge)player;
            addIcon(controlRow,"retry","Software decoder",v::retrySoftware);
            addIcon(controlRow,"play","Use Exo",v::useExo);
            addIcon(controlRow,"cc","Open source licences",()->v.licences(activity));
        }
        // Any stored value other than 1, including a missing one, gives Fit.
        aspect = activity.getSharedPreferences("settings",Context.MODE_PRIVATE).getInt("picture_size",0)==1?1:0;
        pictureControl = addIcon(controlRow,"aspect","Picture size",this::choosePictureSize);
        AudioManager audio=(AudioManager)activity.getSystemService(Context.AUDIO_SERVICE);
        // Volume only flips between 0 and 1, so unmuting always gives full player volume, not the
        // level before muting.
        muteControl = addIcon(controlRow,"sound","Mute",()->{player.setVolume(player.getVolume() > 0f ? 0f : 1f);updateMuteIcon();Toast.makeText(activity,player.getVolume()==0f?"Muted":"Sound on",Toast.LENGTH_SHORT).show();});
        updateMuteIcon();
        if(bookmark != null) bookmarkControl = addIcon(controlRow,"heart","Add / remove from My List",bookmark);
        // The slider value v from 0 to 100 maps to window brightness v/100 with a floor of 0.05,
        // so v=3 gives 0.05. A window brightness of zero or below (the system default) starts the
        // slider at 60.
        sideSlider("\u2600","Brightness",true,v->{WindowManager.LayoutParams a=activity.getWindow().getAttributes();a.screenBrightness=requestedBrightness=Math.max(.05f,v/100f);activity.getWindow().setAttributes(a);},activity.getWindow().getAttributes().screenBrightness>0?Math.round(activity.getWindow().getAttributes().screenBrightness*100):60);
        // Converts slider percent to stream steps with integer division, so with max 15, v=50
        // gives 7. The starting value reverses this, so 7 of 15 shows 46. A max of 0 starts the
        // slider at 0.
        int max=audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC); sideSlider("\u266A","Volume",false,v-> audio.setStreamVolume(AudioManager.STREAM_MUSIC,max*v/100,0),max==0?0:audio.getStreamVolume(AudioManager.STREAM_MUSIC)*100/max);

        // The top margin places the status line just under the 56 dp top bar.
        status=text("Loading…",15); status.setGravity(Gravity.CENTER); FrameLayout.LayoutParams sp=new LayoutParams(MATCH_PARENT,dp(40),Gravity.TOP); sp.topMargin=dp(58); controls.addView(status,sp);
        // Every touch is consumed; a finger lift toggles the controls, and showing them also
        // restarts the hide timer.
        setOnTouchListener((v,e)->{if(e.getAction()==MotionEvent.ACTION_UP){if(controls.getVisibility()==VISIBLE)controlsVisibility(false);else {showControls();}}return true;});
        // Any change in the view's bounds recomputes the surface size for the current aspect mode.
        addOnLayoutChangeListener((v,l,t,r,b,ol,ot,or,ob)->sizeVideo());
        // The flag keeps onAttachedToWindow from adding the same listener twice. The tick and hide
        // timer start here, before attach, and the tick returns at once until the view is
        // attached.
        player.addListener(playerListener); listenerAttached=true; toggle.requestFocus(); handler.post(tick); scheduleHide();
        }

    /**
     * True while the picture menu is open, a retry is pending, the player has an error, or the
     * state is buffering or ended; the hide timer then leaves the controls shown.
     */
    private boolean keepControlsVisible(){return pictureMenu != null && pictureMenu.isShowing() || recoveryRetry != null
            || player.getPlayerError() != null || player.getPlaybackState()==Player.STATE_BUFFERING
            || player.getPlaybackState()==Player.STATE_ENDED;}

    /**
     * Converts dp to pixels, rounded; at density 2.0, 56 gives 112.
     */
    private int dp(int value){return Math.round(value*getResources().getDisplayMetrics().density);}
    private TextView text(String s,int sp){TextView t=new TextView(activity);t.setText(s);t.setTextSize(sp);t.setTextColor(0xffffffff);return t;}
    /**
     * Each button cancels the hide timer before its action and reschedules it after, so a slow
     * action cannot race the hide. Gaining focus also restarts the timer, so moving through
     * buttons with a remote keeps the controls up.
     */
    private ImageButton addIcon(LinearLayout row,String code,String d,Runnable r){ImageButton b=new ImageButton(activity); b.setImageDrawable(new ControlIcon(code));b.setContentDescription(d);b.setFocusable(true); b.setImageTintList(ColorStateList.valueOf(0xffffffff)); b.setPadding(dp(12),dp(12),dp(12),dp(12));
        GradientDrawable innerFocus=new GradientDrawable();innerFocus.setColor(0xcc315fba);innerFocus.setStroke(dp(3),0xff8ce9ff);innerFocus.setCornerRadius(dp(12));StateListDrawable back=new StateListDrawable();back.addState(new int[]{android.R.attr.state_focused},innerFocus);back.addState(new int[]{android.R.attr.state_pressed},innerFocus);back.addState(new int[]{},new ColorDrawable(Color.TRANSPARENT));b.setBackground(back);
        row.addView(b,new LinearLayout.LayoutParams(dp(50),dp(50)));b.setOnClickListener(x->{handler.removeCallbacks(hide); r.run(); scheduleHide();});b.setOnFocusChangeListener((focused,hasFocus)->{if(hasFocus) scheduleHide();});
        if(Build.VERSION.SDK_INT>=26) b.setTooltipText(d);return b;}
    private interface Level{void set(int value);}
    /**
     * The vertical slider reports only user changes to the Level action and pauses the hide timer
     * while dragged; left picks the screen side. Preview mode hides the controls and cancels the
     * timer, and leaving it shows the controls again.
     */
    private void sideSlider(String icon,String label,boolean left,Level action,int value){LinearLayout f=new LinearLayout(activity);f.setOrientation(LinearLayout.VERTICAL);f.setGravity(Gravity.CENTER);f.addView(text(icon,24));VerticalSlider s=new VerticalSlider(activity);s.setMax(100);s.setProgress(value);s.setContentDescription(label);s.setProgressTintList(ColorStateList.valueOf(0xff527aff));s.setThumbTintList(ColorStateList.valueOf(0xffffffff));f.addView(s,new LinearLayout.LayoutParams(dp(40),dp(115)));s.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){public void onProgressChanged(SeekBar z,int p,boolean u){if(u){action.set(p);scheduleHide();}}public void onStartTrackingTouch(SeekBar z){handler.removeCallbacks(hide);}public void onStopTrackingTouch(SeekBar z){scheduleHide();}});FrameLayout.LayoutParams lp=new LayoutParams(dp(52),dp(160),(left?Gravity.LEFT:Gravity.RIGHT)|Gravity.CENTER_VERTICAL);lp.leftMargin=lp.rightMargin=dp(24);controls.addView(f,lp);}    void setPreviewMode(boolean active){previewMode=active; if(active){handler.removeCallbacks(hide); controls.setVisibility(GONE);} else showControls();}
    /**
     * Keeps the retry so the toggle button turns into Retry, and shows the controls;
     * keepControlsVisible keeps them up until the retry runs.
     */
    void playbackFailed(Runnable retry){recoveryRetry=retry;status.setText("Playback interrupted · Select Retry");showControls();}
    /**
     * Does nothing in preview mode; otherwise it focuses the toggle button and restarts the
     * five-second timer.
     */
    void showControls(){if(previewMode)return;controlsVisibility(true);toggle.requestFocus();scheduleHide();}
    /**
     * When hiding, focus goes back to this view so remote keys still reach it once the buttons are
     * gone.
     */
    private void controlsVisibility(boolean visible){controls.setVisibility(visible?VISIBLE:GONE);if(!visible)requestFocus();}
    /**
     * Removing first ensures only one hide is ever queued, so each interaction restarts the full
     * five seconds.
     */
    private void scheduleHide(){handler.removeCallbacks(hide);handler.postDelayed(hide,5000);}
    /**
     * Handles a remote key on key-down only and returns true when consumed, so the caller can skip
     * its own handling.
     */
    boolean remote(KeyEvent e){
        if(previewMode) return false;
        if(e.getAction()!=KeyEvent.ACTION_DOWN)return false;int k=e.getKeyCode();
        // While the picture menu is open, only Back is taken here, to close it; other keys go to
        // the popup.
        if(pictureMenu!=null&&pictureMenu.isShowing()){if(k==KeyEvent.KEYCODE_BACK){pictureMenu.dismiss();return true;}return false;}
        if(k==KeyEvent.KEYCODE_BACK&&controls.getVisibility()==VISIBLE){controlsVisibility(false);return true;}
        if(k==KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE){if(player.isPlaying())player.pause();else player.play();showControls();return true;}
        // When the controls are hidden, the first centre, enter or arrow press only reveals them
        // and is not passed on as navigation.
        if(controls.getVisibility()!=VISIBLE&&(k==KeyEvent.KEYCODE_DPAD_CENTER||k==KeyEvent.KEYCODE_ENTER||k==KeyEvent.KEYCODE_DPAD_UP||k==KeyEvent.KEYCODE_DPAD_DOWN||k==KeyEvent.KEYCODE_DPAD_LEFT||k==KeyEvent.KEYCODE_DPAD_RIGHT)){showControls();return true;}
        if(k==KeyEvent.KEYCODE_MEDIA_REWIND){jump(-10000);showControls();return true;}
        if(k==KeyEvent.KEYCODE_MEDIA_FAST_FORWARD){jump(10000);showControls();return true;}
        // Unhandled keys still restart the hide timer and return false, so normal focus movement
        // goes on.
        scheduleHide();return false;
    }
    /**
     * jump clamps the target to 0 and, when the duration is known, to the duration; at 5000 ms,
     * -10000 seeks to 0. chooseTrack keeps names and overrides in parallel lists with a null first
     * entry for Off or Automatic. Unlabelled tracks are numbered from the list size, so the first
     * one is Track 1. Choosing an item clears the type's overrides and disables text only for Off.
     */
    private void jump(long millis){if(!player.isCurrentMediaItemSeekable()){Toast.makeText(activity,"Seeking unavailable for this stream",Toast.LENGTH_SHORT).show();return;}long position=Math.max(0,player.getCurrentPosition()+millis);if(player.getDuration()>0)position=Math.min(position,player.getDuration());player.seekTo(position);}private void chooseTrack(int type){handler.removeCallbacks(hide);ArrayList<String>names=new ArrayList<>();ArrayList<TrackSelectionOverride>values=new ArrayList<>();names.add(type==C.TRACK_TYPE_TEXT?"Off":"Automatic");values.add(null);for(Tracks.Group g:player.getCurrentTracks().getGroups()){if(g.getType()!=type)continue;for(int i=0;i<g.length;i++)if(g.isTrackSupported(i)){Format f=g.getTrackFormat(i);names.add(f.label!=null?f.label:f.language!=null?f.language:"Track "+values.size());values.add(new TrackSelectionOverride(g.getMediaTrackGroup(),i));}}if(values.size()==1){Toast.makeText(activity,type==C.TRACK_TYPE_TEXT?"No subtitles available":"No alternative audio tracks",Toast.LENGTH_SHORT).show();scheduleHide();return;}new AlertDialog.Builder(activity).setTitle(type==C.TRACK_TYPE_TEXT?"Subtitles":"Audio track").setItems(names.toArray(new String[0]),(d,i)->{TrackSelectionParameters.Builder b=player.getTrackSelectionParameters().buildUpon().clearOverridesOfType(type).setTrackTypeDisabled(type,type==C.TRACK_TYPE_TEXT&&i==0);if(values.get(i)!=null)b.addOverride(values.get(i));player.setTrackSelectionParameters(b.build());scheduleHide();}).setOnCancelListener(d->scheduleHide()).show();}
    /**
     * The picture button toggles the menu: pressing it again while the menu is open just closes
     * it.
     */
    private void choosePictureSize(){
        if(pictureMenu!=null&&pictureMenu.isShowing()){pictureMenu.dismiss();return;}
        handler.removeCallbacks(hide);LinearLayout sheet=new LinearLayout(activity);sheet.setGravity(Gravity.CENTER_VERTICAL);sheet.setPadding(dp(5),dp(5),dp(5),dp(5));GradientDrawable bg=new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,new int[]{0xee10384c,0xee041423});bg.setCornerRadius(dp(24));bg.setStroke(dp(1),0xff35dff2);sheet.setBackground(bg);
        // The menu width is the view width minus 24 dp, clamped between 220 and 290 dp. The popup
        // is focusable, so remote keys go to its options while it is open.
        int menuWidth=Math.min(dp(290),Math.max(dp(220),getWidth()-dp(24)));pictureMenu=new PopupWindow(sheet,menuWidth,dp(54),true);pictureMenu.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));pictureMenu.setOutsideTouchable(true);pictureMenu.setElevation(dp(10));TextView[]options=new TextView[2];
        for(int i=0;i<options.length;i++){
            // The current choice gets a check mark and a tinted background. Full Screen gets
            // weight 1.5 against Fit's 1, for its longer label.
            int choice=i;TextView option=text((choice==0?"Fit":"Full Screen")+(aspect==choice?"  \u2713":""),14);options[choice]=option;option.setGravity(Gravity.CENTER);option.setTypeface(Typeface.create("sans-serif-medium",Typeface.NORMAL));option.setSingleLine(true);ControlIcon icon=new ControlIcon("aspect");int iconSize=dp(18);icon.setBounds(0,0,iconSize,iconSize);option.setCompoundDrawables(icon,null,null,null);option.setCompoundDrawablePadding(dp(5));option.setPadding(dp(8),0,dp(8),0);option.setFocusable(true);option.setClickable(true);option.setId(View.generateViewId());option.setContentDescription(choice==0?"Fit: original proportions":"Full Screen: stretch without cropping");
            GradientDrawable on=new GradientDrawable();on.setColor(0xdd126c83);on.setCornerRadius(dp(20));on.setStroke(dp(2),0xff6cf4ff);GradientDrawable off=new GradientDrawable();off.setCornerRadius(dp(20));off.setColor(aspect==choice?0x99308a9d:Color.TRANSPARENT);StateListDrawable back=new StateListDrawable();back.addState(new int[]{android.R.attr.state_focused},on);back.addState(new int[]{android.R.attr.state_pressed},on);back.addState(new int[]{},off);option.setBackground(back);sheet.addView(option,new LinearLayout.LayoutParams(0,MATCH_PARENT,choice==0?1:1.5f));
            // A choice is saved to preferences and applied at once through sizeVideo before the
            // menu closes.
            option.setOnClickListener(v->{aspect=choice;activity.getSharedPreferences("settings",Context.MODE_PRIVATE).edit().putInt("picture_size",aspect).apply();sizeVideo();pictureMenu.dismiss();scheduleHide();});
        }
        // Focus links join the two options for left and right. The x offset lines the menu's right
        // edge up with the 50 dp button, and the negative y lifts it above the button. Dismissing
        // puts focus back on the button only when the controls are still shown.
        options[0].setNextFocusRightId(options[1].getId());options[1].setNextFocusLeftId(options[0].getId());pictureMenu.setOnDismissListener(()->{if(isAttachedToWindow()&&controls.getVisibility()==VISIBLE)pictureControl.requestFocus();scheduleHide();});pictureMenu.showAsDropDown(pictureControl,dp(50)-menuWidth,-dp(114));options[aspect].requestFocus();
    }
    /**
     * Hides the system bars with sticky immersive flags, resizes the surface and hides the
     * controls.
     */
    void fullScreen(){activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN|View.SYSTEM_UI_FLAG_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);sizeVideo();controlsVisibility(false);}
    /**
     * Skips work until the view has a size. Layout params are set only when the size differs;
     * setting them causes a new layout, which fires the layout listener and calls this method
     * again, and the check ends that cycle.
     */
    private void sizeVideo(){if(getWidth()==0||getHeight()==0)return;androidx.media3.common.VideoSize v=player.getVideoSize();int[]size=VideoFit.dimensions(getWidth(),getHeight(),v.width,v.height,v.pixelWidthHeightRatio,aspect==1);FrameLayout.LayoutParams p=(LayoutParams)surface.getLayoutParams();if(p.width!=size[0]||p.height!=size[1]){p.width=size[0];p.height=size[1];p.gravity=Gravity.CENTER;surface.setLayoutParams(p);}
        // The bridge is told the output size only when it changes.
        if(player instanceof VlcBridge && (lastOutputWidth!=size[0] || lastOutputHeight!=size[1])){lastOutputWidth=size[0];lastOutputHeight=size[1];((VlcBridge)player).windowSize(lastOutputWidth,lastOutputHeight);}
        // The bridge gets the aspect mode and full view size on every call, even if the surface
        // size did not change.
        if(player instanceof VlcBridge)((VlcBridge)player).pictureSize(aspect==1,getWidth(),getHeight());}

    /**
     * Keeps the screen on while attached playback is buffering or playing without an error.
     */
    private void updateScreenAwake() {
        // Also called from the tick, the error callback and attach, so the flag follows state
        // changes within about half a second.
        boolean active = isAttachedToWindow() && player.wantsToPlay() && player.getPlayerError() == null
                && (player.getPlaybackState() == Player.STATE_BUFFERING
                || player.getPlaybackState() == Player.STATE_READY);
        setKeepScreenOn(active);
    }

    /**
     * Refreshes every 500 ms while attached; detach removes its callbacks. An unknown duration
     * shows LIVE or --:--, turns off the bar and leaves its position as it was. At 90000 ms of
     * 360000 the bar shows 250. time() gives h:mm:ss from one hour, so 3725000 ms is 1:02:05 and
     * 65000 ms is 01:05.
     */
    private final Runnable tick=new Runnable(){public void run(){if(!isAttachedToWindow())return;long duration=player.getDuration();long position=Math.max(0,player.getCurrentPosition());elapsed.setText(time(position));total.setText(duration>0?time(duration):(player.isCurrentMediaItemLive()?"LIVE":"--:--"));seek.setEnabled(duration>0 && player.isCurrentMediaItemSeekable());if(!scrubbing&&duration>0)seek.setProgress((int)Math.min(1000,position*1000/duration));toggle.setImageDrawable(new ControlIcon(recoveryRetry!=null||player.getPlayerError()!=null?"retry":(player.isPlaying()?"pause":"play")));toggle.setContentDescription(recoveryRetry!=null||player.getPlayerError()!=null?"Retry":(player.isPlaying()?"Pause":"Play"));updateMuteIcon();updateScreenAwake();handler.postDelayed(this,500);}};private static String time(long ms){long s=Math.max(0,ms/1000);return s>=3600?String.format(Locale.ROOT,"%d:%02d:%02d",s/3600,(s/60)%60,s%60):String.format(Locale.ROOT,"%02d:%02d",s/60,s%60);} 
    /**
     * Any volume at or below zero counts as muted; the null check covers calls made before the
     * mute button exists.
     */
    private void updateMuteIcon(){if(muteControl!=null){boolean muted=player.getVolume() <= 0f;muteControl.setImageDrawable(new ControlIcon(muted?"mute":"sound"));muteControl.setContentDescription(muted?"Unmute":"Mute");if(Build.VERSION.SDK_INT>=26)muteControl.setTooltipText(muted?"Unmute":"Mute");}}

    /**
     * Only relabels an existing bookmark button; the click action stays the one given to the
     * constructor.
     */
    void setLiveFavouriteMode(){if(bookmarkControl!=null){bookmarkControl.setContentDescription("Add / remove Live Favourite");if(Build.VERSION.SDK_INT>=26)bookmarkControl.setTooltipText("Live Favourites");}}
    private final Player.Listener playerListener=new Player.Listener(){
        // Posted rather than run directly, so the resize happens on this view's thread after the
        // current callback.
        @Override public void onVideoSizeChanged(androidx.media3.common.VideoSize v){post(PlayerScreen.this::sizeVideo);}
        // Clears the status text in any state other than buffering or ended, which includes
        // clearing an earlier failure message.
        @Override public void onPlaybackStateChanged(int s){status.setText(s==Player.STATE_BUFFERING?"Loading…":(s==Player.STATE_ENDED?"Playback ended":""));if(s==Player.STATE_ENDED||s==Player.STATE_BUFFERING)showControls();}
        // Logs the error tagged by back end, drops the keep-screen-on flag at once, and shows the
        // retry hint.
        @Override public void onPlayerError(androidx.media3.common.PlaybackException error){PlayerDiagnostics.error(player instanceof VlcBridge?"VLC":"Exo","playback_error",error);updateScreenAwake();status.setText("Playback failed · Select Retry");showControls();}
        // Rebuilds the whole overlay on every cue update, so an empty group clears the subtitles.
        // Text cues become shadowed TextViews, bitmap cues become ImageViews, and any other cue is
        // skipped.
        @Override public void onCues(CueGroup cueGroup){subtitles.removeAllViews();for(Cue cue:cueGroup.cues){android.view.View view;if(cue.text!=null){TextView t=new TextView(activity);view=t;t.setText(cue.text);t.setTextColor(0xffffffff);t.setTextSize(21);t.setGravity(Gravity.CENTER);t.setShadowLayer(3,1,1,0xff030816);t.setBackgroundColor(0x77000000);}else if(cue.bitmap!=null){ImageView image=new ImageView(activity);view=image;image.setImageBitmap(cue.bitmap);image.setScaleType(ImageView.ScaleType.FIT_CENTER);}else continue;
        // The bottom margin is fixed when the cue arrives, so the text clears the control bar if
        // the controls were visible then; it does not move when the controls later hide. Bitmap
        // cues get a fixed 400 by 100 dp box.
        FrameLayout.LayoutParams p=new LayoutParams(WRAP_CONTENT,WRAP_CONTENT,Gravity.CENTER_HORIZONTAL|Gravity.BOTTOM);p.bottomMargin=dp(controls.getVisibility()==VISIBLE?125:30);p.leftMargin=dp(60);p.rightMargin=dp(60); if(cue.bitmap!=null){p.width=dp(400);p.height=dp(100);} subtitles.addView(view,p);}}
    };

    /**
     * Reapplies the slider brightness on attach, and removes any queued tick before posting one so
     * only one tick loop runs.
     */
    @Override protected void onAttachedToWindow(){super.onAttachedToWindow(); if(!listenerAttached){player.addListener(playerListener); listenerAttached=true;} WindowManager.LayoutParams a=activity.getWindow().getAttributes();a.screenBrightness=requestedBrightness;activity.getWindow().setAttributes(a);updateScreenAwake();handler.removeCallbacks(tick);handler.post(tick);}
    /**
     * Removing all handler messages stops both the tick and the hide timer. The listener is
     * removed, and the brightness saved for this activity is put back.
     */
    @Override protected void onDetachedFromWindow(){if(pictureMenu!=null)pictureMenu.dismiss();handler.removeCallbacksAndMessages(null);setKeepScreenOn(false);if(listenerAttached){player.removeListener(playerListener);listenerAttached=false;}WindowManager.LayoutParams a=activity.getWindow().getAttributes();a.screenBrightness=originalBrightness;activity.getWindow().setAttributes(a);super.onDetachedFromWindow();}

    /**
     * Draws each control glyph in a 32 by 32 unit space, scaled to the bounds, so one drawing
     * works at any button size.
     */
    static final class ControlIcon extends Drawable {
        final String type; final Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);
        ControlIcon(String type){this.type=type;}
        /**
         * Every glyph starts as a white rounded stroke; save and restore keep the scale and
         * translation from leaking to other drawing.
         */
        @Override public void draw(Canvas c){c.save();android.graphics.Rect b=getBounds();c.translate(b.left,b.top);c.scale(b.width()/32f,b.height()/32f);paint.setColor(0xffffffff);paint.setStrokeWidth(2.3f);paint.setStyle(Paint.Style.STROKE);paint.setStrokeCap(Paint.Cap.ROUND);
        // Types are matched by string, and any unmatched type, including sound and mute, falls
        // through to the speaker; mute only adds a diagonal line. Some branches switch the paint
        // to fill for text, and the next draw resets it to stroke.
        if(type.equals("play")){Path p=new Path();p.moveTo(10,5);p.lineTo(27,16);p.lineTo(10,27);p.close();c.drawPath(p,paint);}else if(type.equals("pause")){c.drawLine(11,6,11,26,paint);c.drawLine(22,6,22,26,paint);}else if(type.equals("back")){c.drawLine(27,16,5,16,paint);c.drawLine(5,16,14,6,paint);c.drawLine(5,16,14,26,paint);}else if(type.equals("rewind")||type.equals("forward")||type.equals("retry")){c.drawArc(4,4,28,28,40,290,false,paint);paint.setStyle(Paint.Style.FILL);paint.setTextSize(12);paint.setTextAlign(Paint.Align.CENTER);c.drawText(type.equals("retry")?"\u21bb":"10",16,21,paint);c.drawLine(type.equals("forward")?27:5,5,type.equals("forward")?27:5,12,paint);}else if(type.equals("cc")){c.drawRoundRect(2,6,30,26,3,3,paint);paint.setStyle(Paint.Style.FILL);paint.setTextSize(15);paint.setTextAlign(Paint.Align.CENTER);c.drawText("CC",16,22,paint);}else if(type.equals("aspect")){c.drawRect(2,6,30,26,paint);c.drawLine(7,11,12,11,paint);c.drawLine(7,11,7,16,paint);c.drawLine(25,21,20,21,paint);c.drawLine(25,21,25,16,paint);}else if(type.equals("heart")){Path h=new Path();h.moveTo(16,28);h.cubicTo(-8,12,8,-1,16,10);h.cubicTo(24,-1,40,12,16,28);c.drawPath(h,paint);}else if(type.equals("previous")||type.equals("next")){boolean nx=type.equals("next");c.drawLine(nx?26:6,5,nx?26:6,27,paint);Path p=new Path();p.moveTo(nx?7:25,5);p.lineTo(nx?23:9,16);p.lineTo(nx?7:25,27);p.close();c.drawPath(p,paint);}else{Path speaker=new Path();speaker.moveTo(4,12);speaker.lineTo(10,12);speaker.lineTo(19,5);speaker.lineTo(19,27);speaker.lineTo(10,20);speaker.lineTo(4,20);speaker.close();c.drawPath(speaker,paint);c.drawArc(14,8,29,24,-70,140,false,paint);if(type.equals("mute"))c.drawLine(3,3,29,29,paint);} c.restore();}
        /**
         * Alpha and colour filter go to the shared paint, which is how the button's white image
         * tint reaches the drawing.
         */
        @Override public void setAlpha(int a){paint.setAlpha(a);}@Override public void setColorFilter(android.graphics.ColorFilter c){paint.setColorFilter(c);}@Override public int getOpacity(){return PixelFormat.TRANSLUCENT;}
    }
    /**
     * A SeekBar laid out and drawn on its side, with its own touch and key handling for vertical
     * movement.
     */
    static final class VerticalSlider extends SeekBar {
        /**
         * The listener is kept here and not passed to SeekBar, so SeekBar's built-in callbacks
         * never fire; only this class's touch and key code calls it.
         */
        private OnSeekBarChangeListener change;
        VerticalSlider(Context c){super(c);setFocusable(true);}
        @Override public void setOnSeekBarChangeListener(OnSeekBarChangeListener l){change=l;}
        /**
         * Measures with the width and height specs swapped, then swaps the result, so the bar's
         * length runs along the height.
         */
        @Override protected synchronized void onMeasure(int widthSpec,int heightSpec){super.onMeasure(heightSpec,widthSpec);setMeasuredDimension(getMeasuredHeight(),getMeasuredWidth());}
        /**
         * Passes swapped sizes so the base class lays out its track along the height.
         */
        @Override protected void onSizeChanged(int w,int h,int oldw,int oldh){super.onSizeChanged(h,w,oldh,oldw);}
        /**
         * Forces a size pass after each change so the thumb is placed again for the rotated
         * layout.
         */
        @Override public synchronized void setProgress(int p){super.setProgress(p);if(getWidth()>0&&getHeight()>0)onSizeChanged(getWidth(),getHeight(),0,0);invalidate();}
        /**
         * Rotating by -90 degrees and shifting by the height draws the horizontal bar bottom to
         * top.
         */
        @Override protected synchronized void onDraw(Canvas c){int restore=c.save();c.rotate(-90);c.translate(-getHeight(),0);super.onDraw(c);c.restoreToCount(restore);}
        /**
         * Progress comes from distance above the bottom: with height 230 px, a touch at y=46 gives
         * 100*(1-0.2)=80, clamped to the range. Parents are told not to intercept so a drag is not
         * taken as a scroll, and the stop callback also fires on cancel.
         */
        @Override public boolean onTouchEvent(MotionEvent e){if(!isEnabled())return false;int a=e.getAction();if(a==MotionEvent.ACTION_DOWN){getParent().requestDisallowInterceptTouchEvent(true);if(change!=null)change.onStartTrackingTouch(this);}if(a==MotionEvent.ACTION_DOWN||a==MotionEvent.ACTION_MOVE||a==MotionEvent.ACTION_UP){float y=e.getY();int p=Math.round(getMax()*(1f-y/Math.max(1,getHeight())));setProgress(Math.max(0,Math.min(getMax(),p)));if(change!=null)change.onProgressChanged(this,getProgress(),true);invalidate();}if(a==MotionEvent.ACTION_UP||a==MotionEvent.ACTION_CANCEL){getParent().requestDisallowInterceptTouchEvent(false);if(change!=null)change.onStopTrackingTouch(this);performClick();}return true;}
        /**
         * Always reports the click as handled.
         */
        @Override public boolean performClick(){super.performClick();return true;}
        /**
         * Up and down move by 5 within the range and report a user change; other keys keep the
         * default SeekBar behaviour.
         */
        @Override public boolean onKeyDown(int key,KeyEvent event){if(key==KeyEvent.KEYCODE_DPAD_UP||key==KeyEvent.KEYCODE_DPAD_DOWN){setProgress(Math.max(0,Math.min(getMax(),getProgress()+(key==KeyEvent.KEYCODE_DPAD_UP?5:-5))));if(change!=null)change.onProgressChanged(this,getProgress(),true);invalidate();return true;}return super.onKeyDown(key,event);}  
    }
}
