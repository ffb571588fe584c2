/*
 * Plays the intent's url full-screen through a VlcBridge shown inside a PlayerScreen, and records
 * watch progress in the "movie-history" preferences every 10 seconds, on pause, at the end of
 * playback and on exit. The screen's buttons, the back key and the bridge's own callback all leave
 * through complete(), which runs only once. complete() returns the episode step, the last position
 * and whether to retry with Media3 to the activity that started this one. The bookmark button
 * toggles the item in live favourites or in My List.
 */
package zenretec.net;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import androidx.media3.common.Player;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class VlcPlayerActivity extends Activity {
    private final Handler clock = new Handler(Looper.getMainLooper());
    private VlcBridge bridge;
    private PlayerScreen screen;
    private AudioManager audio;
    private boolean resume;
    private boolean finishing;
    private boolean started;
    private boolean ended;
    /**
     * Any negative focus change, transient or permanent, clears resume so that onResume will not
     * restart playback after the loss.
     */
    private final AudioManager.OnAudioFocusChangeListener focus=f->{if(f<0&&bridge!=null){resume=false;bridge.pause();}};
    /**
     * Reschedules itself every 10 seconds until the activity is finishing; onDestroy also removes
     * it.
     */
    private final Runnable history = new Runnable(){public void run(){if(isFinishing())return;save();clock.postDelayed(this,10_000);}};
    @Override public void onCreate(Bundle s){super.onCreate(s);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY|View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN|View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_LAYOUT_STABLE|View.SYSTEM_UI_FLAG_FULLSCREEN|View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        // A position in the saved state wins over the intent's start position, so a recreated
        // activity continues where it was.
        long p=s==null?getIntent().getLongExtra("position",0):s.getLong("position",0);
        // The bridge's callback finishes with retryMedia3 set, asking the caller to play the item
        // again with Media3.
        bridge=new VlcBridge(this,getIntent().getStringExtra("url"),getIntent().getBooleanExtra("live",false),p,()->complete(0,true));
        // Bookmark, previous and next get a null action when the intent lacks the matching extra;
        // previous and next finish with step -1 or 1.
        screen=new PlayerScreen(this,bridge,getIntent().getStringExtra("title"),()->complete(0,false),
            getIntent().hasExtra("bookmarkItem")?this::bookmark:null,
            getIntent().getBooleanExtra("previous",false)?()->complete(-1,false):null,
            getIntent().getBooleanExtra("next",false)?()->complete(1,false):null);
        if(getIntent().getBooleanExtra("live",false))screen.setLiveFavouriteMode();
        setContentView(screen);bridge.addListener(new Player.Listener(){public void onPlaybackStateChanged(int state){if(state==Player.STATE_READY){started=true;ended=false;}if(state==Player.STATE_ENDED){ended=true;save();}}});
        audio=(AudioManager)getSystemService(AUDIO_SERVICE);audio.requestAudioFocus(focus,AudioManager.STREAM_MUSIC,AudioManager.AUDIOFOCUS_GAIN);
        // Posted to the screen so that preparing starts after the view is attached, and skipped if
        // the activity is already finishing.
        screen.post(()->{if(!isFinishing()){bridge.prepare();bridge.play();}});
        clock.postDelayed(history,10_000);
    }
    /**
     * Nothing is written before a frame has been shown, or when the scope, the item or its
     * stream_id is missing. The new entry goes first, older entries with the same id are dropped,
     * and the list stops at 100. For example, 100 stored entries that include this id become the
     * new entry plus the first 99 others. Negative times are stored as 0, and any parse error
     * skips the write silently.
     */
    private void save(){if(bridge==null||!bridge.hasFrame())return;String scope=getIntent().getStringExtra("historyScope"),json=getIntent().getStringExtra("historyItem");if(scope==null||json==null)return;try{JSONObject o=new JSONObject(json);String id=o.optString("stream_id");if(id.isEmpty())return;long d=Math.max(0,bridge.getDuration()),p=Math.max(0,bridge.getCurrentPosition());SharedPreferences pref=getSharedPreferences("movie-history",MODE_PRIVATE);JSONArray old=new JSONArray(pref.getString(scope,"[]"));JSONArray a=new JSONArray();a.put(new JSONObject().put("id",id).put("item",o).put("position",p).put("duration",d).put("watchedAt",System.currentTimeMillis()));for(int i=0;i<old.length()&&a.length()<100;i++){JSONObject r=old.optJSONObject(i);if(r!=null&&!id.equals(r.optString("id")))a.put(r);}pref.edit().putString(scope,a.toString()).apply();}catch(Exception ignored){}}
    /**
     * Live items toggle their stream_id in a copied string set; other kinds toggle a
     * "kind:series_id" key, falling back to stream_id, and a new entry is appended at the end. Any
     * exception ends the method with no toast.
     */
    private void bookmark(){try{String scope=getIntent().getStringExtra("bookmarkScope"),kind=getIntent().getStringExtra("bookmarkKind");JSONObject item=new JSONObject(getIntent().getStringExtra("bookmarkItem"));String text;if("live".equals(kind)){Set<String>s=new HashSet<>(getSharedPreferences("live-favourites",MODE_PRIVATE).getStringSet(scope,Collections.emptySet()));String id=item.optString("stream_id");boolean remove=s.remove(id);if(!remove)s.add(id);getSharedPreferences("live-favourites",MODE_PRIVATE).edit().putStringSet(scope,s).apply();text=remove?"Removed from Live Favourites":"Added to Live Favourites";}else{String key=kind+":"+item.optString("series_id",item.optString("stream_id"));JSONArray a=new JSONArray(getSharedPreferences("saved",MODE_PRIVATE).getString(scope,"[]"));JSONArray n=new JSONArray();boolean remove=false;for(int i=0;i<a.length();i++){JSONObject r=a.optJSONObject(i);if(r==null)continue;if(key.equals(r.optString("key")))remove=true;else n.put(r);}if(!remove)n.put(new JSONObject().put("key",key).put("type",kind).put("item",item));getSharedPreferences("saved",MODE_PRIVATE).edit().putString(scope,n.toString()).apply();text=remove?"Removed from My List":"Added to My List";}Toast.makeText(this,text,Toast.LENGTH_SHORT).show();}catch(Exception ignored){}}
    /**
     * The finishing flag stops a second call, for example back and end arriving together, from
     * saving and finishing twice.
     */
    private void complete(int step,boolean retryMedia3){if(finishing)return;finishing=true;save();setResult(RESULT_OK,new Intent().putExtra("internalVlc",true).putExtra("episodeStep",step).putExtra("useMedia3",retryMedia3).putExtra("position",bridge.getCurrentPosition()));finish();}
    /**
     * The screen gets the first chance at every key; keys it does not consume go to the default
     * handling.
     */
    @Override public boolean dispatchKeyEvent(KeyEvent e){return (screen!=null&&screen.remote(e))||super.dispatchKeyEvent(e);}
    @Override public void onBackPressed(){complete(0,false);}
    /**
     * Records whether playback was wanted so that onResume restarts only in that case.
     */
    @Override protected void onPause(){save();if(bridge!=null){resume=bridge.wantsToPlay();bridge.pause();}super.onPause();}
    @Override protected void onResume(){super.onResume();if(resume&&bridge!=null){resume=false;bridge.play();}}
    @Override protected void onSaveInstanceState(Bundle o){if(bridge!=null)o.putLong("position",bridge.getCurrentPosition());super.onSaveInstanceState(o);}
    /**
     * Drops the pending history save before releasing the bridge and the audio focus.
     */
    @Override protected void onDestroy(){clock.removeCallbacksAndMessages(null);if(bridge!=null)bridge.close();if(audio!=null)audio.abandonAudioFocus(focus);super.onDestroy();}
}
