/*
 * Builds the catalogue screens for live, movie and series listings. catalog fetches a stream list
 * on a background run, and page sends movies and series to libraryPage; other types get a simple
 * grid of 24 items per page with Previous and Next buttons. libraryPageLoaded builds a header
 * through collectionHeader (banner, reload button, category spinner) and adds a search field. It
 * then fills a poster grid in batches of 24 as the user scrolls or moves focus past the loaded
 * posters. Callbacks copy the generation counter and do nothing once it has changed; push takes a
 * restore runnable and a target runnable for navigation.
 */
package zenretec.net;

import android.app.Activity;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ViewActivity extends Activity {
    private LinearLayout body; private TextView message; private Portal account;

    /**
     * collectionCategories supplies the spinner entries. collectionFilter is the selected category
     * id, where the empty string means all categories.
     */
    private JSONArray collectionCategories = new JSONArray(); private String collectionFilter = "";
    private View cataloguePrevious;
    /**
     * Deferred callbacks compare this counter with the copy they captured, so work queued for an
     * older screen is dropped.
     */
    private volatile int generation;
    /**
     * Focus anchors shared between screens: the poster grid sends D-pad down to largePagingFirst
     * or largePagingNext, and largeLastPoster ends up holding the last poster built in large movie
     * mode.
     */
    private View bannerNext, largePagingFirst, largePagingNext, largeLastPoster; private MovieBanner activeBanner;
    private LinearLayout movieControls;
    private MovieFeed activeLargeFeed; private LargeMovieApi.MoviePage largeMoviePage; private boolean cataloguePending;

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
        movieControls = new LinearLayout(this); movieControls.setGravity(Gravity.CENTER_VERTICAL); LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(-1, dp(44)); rowParams.topMargin = dp(16); rowParams.bottomMargin = dp(10); body.addView(movieControls, rowParams);
        // The button shows only a 22dp icon with empty text. The tooltip is set only on API 26 and
        // later, where setTooltipText exists.
        Button reload = new Button(this); reload.setText(""); reload.setAllCaps(false); reload.setTextSize(12); reload.setTextColor(-1); reload.setContentDescription("Reload " + title(type) + " content"); reload.setBackground(focusBackground()); SettingsIcon reloadIcon = new SettingsIcon("Update Contents"); reloadIcon.setBounds(0, 0, dp(22), dp(22)); reload.setCompoundDrawables(null, reloadIcon, null, null); reload.setCompoundDrawablePadding(0); reload.setGravity(Gravity.CENTER); pad(reload, 6, 6); if (Build.VERSION.SDK_INT >= 26) reload.setTooltipText("Reload Content");
        movieControls.addView(reload, new LinearLayout.LayoutParams(dp(44), dp(40))); bannerNext = reload;
        // The catalogue cache is cleared before collection is called again with the same filter,
        // so the list is fetched again instead of served from the cache.
        reload.setOnClickListener(v -> { if (account != null) account.clearCatalogueCache(); collection(type, collectionFilter); });
        // labels and ids stay parallel, with "All" paired to the empty id. An unknown filter gives
        // indexOf -1, which is clamped to position 0.
        Spinner picker = new Spinner(this); List<String> labels = new ArrayList<>(); List<String> ids = new ArrayList<>(); labels.add("All"); ids.add("");
        for (int i = 0; i < collectionCategories.length(); i++) { JSONObject category = collectionCategories.optJSONObject(i); if (category == null) continue; labels.add(category.optString("category_name")); ids.add(category.optString("category_id")); }
        picker.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, labels)); picker.setSelection(Math.max(0, ids.indexOf(collectionFilter))); picker.setBackground(shape(-14929812)); picker.setContentDescription(title(type) + " category");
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
        final String targetType = type;
        final boolean movie=targetType.equals("movie");
        final JSONArray listedItems=items;
        screen(title(targetType)); message.setVisibility(View.GONE);
        collectionHeader(targetType,items);
        // Search fetches the whole list for the current category; an empty query reloads the collection.
        final EditText search=new EditText(this); search.setSingleLine(); search.setTextColor(-1); search.setHintTextColor(-3878412); search.setHint(collectionFilter.isEmpty()?(targetType.equals("movie")?"Search all movies…":"Search all series…"):"Search in category…"); search.setTextSize(14);
        search.setImeOptions(EditorInfo.IME_ACTION_SEARCH); search.setBackground(shape(-14929812)); pad(search,12,4);
        // In large movie mode the field is prefilled with the term of the current large page.
        if(movie&&account!=null&&LargeMovieApi.enabled(account)&&largeMoviePage!=null) search.setText(largeMoviePage.term);
        LinearLayout.LayoutParams searchParams=new LinearLayout.LayoutParams(0,dp(40),1); searchParams.leftMargin=dp(10); movieControls.addView(search,searchParams);
        // In large movie mode the query goes to largeMovies at offset 0. Otherwise an empty query
        // reloads the collection. A non-empty query fetches the whole list in the background, with
        // no category key when the filter is empty, and keeps items whose lowercased name contains
        // the query. The result is pushed with a restore step that shows the current list again.
        final Runnable filter=()->{final String q=search.getText().toString().trim().toLowerCase(Locale.ROOT); final String group=collectionFilter; if(targetType.equals("movie")&&largeMovieMode()){largeMovies(group,0,q); return;} if(q.isEmpty()){collection(targetType,group);return;} final Portal searchAccount=account; runMovie(()->{JSONArray all=(JSONArray)searchAccount.request(listAction(targetType),group.isEmpty()?null:"category_id",group); JSONArray found=new JSONArray(); for(int i=0;i<all.length();i++){JSONObject item=all.optJSONObject(i); if(item!=null&&item.optString("name").toLowerCase(Locale.ROOT).contains(q)) found.put(item);} return found;},found->push(()->libraryPage(targetType,listedItems,0),()->libraryPage(targetType,found,0)),()->Toast.makeText(this,local("Unable to search. Please try again.","Carian gagal. Sila cuba semula."),Toast.LENGTH_SHORT).show());};
        // Handles the IME search action or a hardware Enter key-down; every other event is passed
        // on.
        search.setOnEditorActionListener((v,id,event)->{if(id!=EditorInfo.IME_ACTION_SEARCH&&(event==null||event.getKeyCode()!=KeyEvent.KEYCODE_ENTER||event.getAction()!=KeyEvent.ACTION_DOWN))return false;filter.run();return true;});
        label(items.length()+(movie&&account!=null&&LargeMovieApi.enabled(account)?" titles on this page":" results"),13);
        // The empty message is held back while cataloguePending is set. Returning here skips the
        // grid and the scroll listener.
        if(items.length()==0){if(!cataloguePending)label(targetType.equals("movie")?"No movies found.":"No series found.",17);return;}
        final int generation=this.generation;
        final LinearLayout catalogue=new LinearLayout(this); catalogue.setOrientation(LinearLayout.VERTICAL); body.addView(catalogue,-1,-2);
        final TextView progress=label("",13); pad(progress,5,12); progress.setFocusable(false);
        final List<View>posters=new ArrayList<>();
        search.setOnKeyListener((v,keyCode,event)->{if(event.getAction()!=KeyEvent.ACTION_DOWN)return false;if(keyCode==KeyEvent.KEYCODE_DPAD_UP&&cataloguePrevious!=null){cataloguePrevious.requestFocus();return true;}if(keyCode==KeyEvent.KEYCODE_DPAD_DOWN&&!posters.isEmpty()){posters.get(0).requestFocus();return true;}return false;});
        // Single-element arrays let the lambdas change this state. loadRows holds loadRow so that
        // key listeners created inside loadRow can call it.
        final int[]loaded={0}; final boolean[]loading={false}; final Runnable[]loadRows={null};
        // This requires body's parent to be a ScrollView; the cast fails otherwise.
        ScrollView scroll=(ScrollView)body.getParent(); final List<View>posterGrid=posters;
        // Adds the next 24 posters in rows of six; stale generations are ignored.
        final Runnable loadRow=()->{
            if(generation!=this.generation||loading[0]||loaded[0]>=items.length())return; loading[0]=true;
            // For example, with 24 loaded and 30 items, target is 30, so one row of six is added.
            int target=Math.min(loaded[0]+24,items.length());
            for(int start=loaded[0];start<target;start+=6){final LinearLayout row=new LinearLayout(this);catalogue.addView(row,-1,-2);
                for(int column=0;column<6;column++){final int i=start+column;final LinearLayout poster=new LinearLayout(this);poster.setOrientation(LinearLayout.VERTICAL);LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(0,dp(210),1);params.setMargins(dp(5),dp(8),dp(5),dp(8));row.addView(poster,params);
                    // Cells past target stay in the row at zero height, so a short last row keeps
                    // the same column widths.
                    if(i>=target){params.height=0; poster.setLayoutParams(params);continue;}
                    // Cells for null items are still added here, so a poster's index in posterGrid
                    // always matches its item index.
                    posterGrid.add(poster);
                    if(movie&&account!=null&&LargeMovieApi.enabled(account))largeLastPoster=poster;
                    JSONObject item=items.optJSONObject(i); if(item==null)continue; poster.setBackground(shape(-14929812)); poster.setFocusable(true);poster.setClickable(true);poster.setContentDescription(item.optString("name"));
                    final ImageView image=new ImageView(this);image.setScaleType(ImageView.ScaleType.FIT_XY);image.setBackgroundColor(-15259297);poster.setClipToOutline(true);poster.addView(image,new LinearLayout.LayoutParams(-1,0,1));
                    // Height follows width: 1.2 times the width plus the title height, so a
                    // 150px-wide poster gets 180px plus the title. The height is written only when
                    // it changes, so the layout pass does not repeat.
                    poster.addOnLayoutChangeListener((view,left,top,right,bottom,oldLeft,oldTop,oldRight,oldBottom)->{int width=right-left;if(width>0){int desired=Math.round(width*1.2f)+dp(PosterLayout.titleHeight(getResources().getConfiguration().fontScale));ViewGroup.LayoutParams measured=poster.getLayoutParams();if(measured.height!=desired){measured.height=desired;poster.setLayoutParams(measured);}}});
                    // On click, resumePage records how many posters are loaded, so going back
                    // rebuilds that many and focuses item i. In large movie mode the restore step
                    // reloads the large page with its category, offset and term instead.
                    TextView poster_text=new TextView(this);poster_text.setText(item.optString("name"));poster_text.setTextColor(-1);poster_text.setTextSize(12);poster_text.setTypeface(Typeface.create("sans-serif",Typeface.NORMAL));poster_text.setMaxLines(2);poster_text.setIncludeFontPadding(false);poster_text.setEllipsize(TextUtils.TruncateAt.END);poster_text.setGravity(Gravity.CENTER_VERTICAL);pad(poster_text,7,2);poster.addView(poster_text,-1,dp(PosterLayout.titleHeight(getResources().getConfiguration().fontScale)));poster.setOnFocusChangeListener((v,focused)->{poster.setBackground(shape(focused?-11371777:-14929812));if(focused&&activeBanner!=null)activeBanner.focus(targetType,item,title(targetType));});poster.setOnClickListener(v->{int resumePage=loaded[0]; LargeMovieApi.MoviePage currentPage=largeMoviePage; if(movie&&account!=null&&LargeMovieApi.enabled(account)&&currentPage!=null)push(()->largeMovies(currentPage.category,currentPage.offset,currentPage.term),()->detail(targetType,item)); else push(()->libraryPageLoaded(targetType,items,resumePage,i),()->detail(targetType,item));});
                    // Maps the D-pad key to a direction from 0 to 3 and asks RemoteGridRules for
                    // the next index. -1 sends focus to the sidebar and -2 to the search field.
                    // Pressing down when the index stays the same in large mode moves to the
                    // paging buttons. An index past the loaded posters loads a batch first. The
                    // posted scroll runs only if the generation is unchanged.
                    poster.setOnKeyListener((v,keyCode,event)->{if(event.getAction()!=KeyEvent.ACTION_DOWN)return false;int direction=keyCode==KeyEvent.KEYCODE_DPAD_LEFT?0:keyCode==KeyEvent.KEYCODE_DPAD_RIGHT?1:keyCode==KeyEvent.KEYCODE_DPAD_UP?2:keyCode==KeyEvent.KEYCODE_DPAD_DOWN?3:-1;if(direction<0)return false;int next=RemoteGridRules.target(i,items.length(),6,direction);if(direction==3&&next==i&&movie&&account!=null&&LargeMovieApi.enabled(account)){View first=largePagingFirst!=null?largePagingFirst:largePagingNext;if(first!=null)first.requestFocus();return true;}if(next==-1){focusSidebar();return true;}if(next==-2){search.requestFocus();return true;}if(next>=loaded[0])loadRows[0].run();if(next<posterGrid.size()){View destination=posterGrid.get(next);destination.requestFocus();destination.post(()->{if(generation==this.generation){Rect bounds=new Rect();destination.getDrawingRect(bounds);destination.requestRectangleOnScreen(bounds,false);}});}return true;});
                    // Uses stream_icon, falling back to cover.
                    loadPoster(image,item.optString("stream_icon",item.optString("cover")));
                }}
            // The loading flag is cleared here, after the rows are built, so a scroll event cannot
            // start a second batch while this one is being built.
            loaded[0]=target;loading[0]=false;progress.setText(target<items.length()?"Scroll down to load more · "+target+" / "+items.length():"All "+items.length()+(targetType.equals("movie")?" movies loaded":" series loaded"));
        };
        // Runs batches until initialLoad is reached or the list ends; initialLoad 72 with 100
        // items runs three batches.
        loadRows[0]=loadRow;while(loaded[0]<Math.min(Math.max(24,initialLoad),items.length()))loadRow.run();
        // Loads the next batch when the bottom of the view is within 120dp of the content end.
        // Ignored at scroll position 0, once everything is loaded, and after the generation
        // changes.
        scroll.getViewTreeObserver().addOnScrollChangedListener(()->{if(generation!=this.generation||scroll.getScrollY()<=0||loaded[0]>=items.length())return;View child=scroll.getChildAt(0);if(child!=null&&scroll.getScrollY()+scroll.getHeight()>=child.getHeight()-dp(120))loadRows[0].run();});
        // Posted so that focus and the immediate scroll happen after the new rows are laid out.
        if(restoreIndex>=0&&restoreIndex<posterGrid.size())catalogue.post(()->{if(generation==this.generation){View restored=posterGrid.get(restoreIndex);restored.requestFocus();Rect bounds=new Rect();restored.getDrawingRect(bounds);restored.requestRectangleOnScreen(bounds,true);}});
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
        for(int r=offset;r<Math.min(offset+24,items.length());r+=4){LinearLayout row=new LinearLayout(this);body.addView(row,-1,-2);for(int c=0;c<4;c++){int i=r+c;LinearLayout poster=new LinearLayout(this);poster.setOrientation(LinearLayout.VERTICAL);LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(0,dp(112),1);params.setMargins(dp(5),dp(6),dp(5),dp(6));row.addView(poster,params);if(i>=items.length())continue;JSONObject item=items.optJSONObject(i);if(item==null)continue;poster.setBackground(shape(-14929812));poster.setFocusable(true);poster.setClickable(true);final ImageView image=new ImageView(this);image.setScaleType(ImageView.ScaleType.FIT_XY);image.setBackgroundColor(-15259297);image.setContentDescription(item.optString("name"));poster.setClipToOutline(true);poster.addView(image,new LinearLayout.LayoutParams(-1,0,1));TextView text=new TextView(this);text.setText(item.optString("name"));text.setTextColor(-1);text.setTextSize(15);text.setMaxLines(2);text.setIncludeFontPadding(false);text.setEllipsize(TextUtils.TruncateAt.END);text.setGravity(Gravity.CENTER_VERTICAL);pad(text,8,2);poster.addView(text,-1,dp(PosterLayout.titleHeight(getResources().getConfiguration().fontScale)));poster.setOnClickListener(v->push(()->page(type,items,offset),()->detail(type,item)));poster.setOnFocusChangeListener((v,focused)->{poster.setBackground(shape(focused?-11371777:-14929812));if(focused&&activeBanner!=null)activeBanner.focus(type,item,title(type));});loadPoster(image,item.optString("stream_icon",item.optString("cover")));}}
        if(offset+24<items.length())button("Next",()->page(type,items,offset+24));
    }
}
