/*
 * Shows a MovieFeed's loaded movies in a six-column poster grid, with a footer that reports load
 * status. The adapter reads feed.store directly, so dataChanged must be called after the store
 * changes. More movies are requested from the Host when scrolling comes within 12 items of the
 * end, when Down is pressed on the last loaded row, or when the error footer is selected. Remote
 * arrow keys move the selection through RemoteGridRules, and moves off an edge go to the host's
 * sidebar or controls. Detaching closes the image loader and the feed's stream.
 */
package zenretec.net;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

final class LargeMovieBrowser extends LinearLayout {
    /**
     * load asks for the next page, choose handles a click, and focus receives the selected movie
     * while the grid has focus.
     */
    interface Host { void load(); void choose(JSONObject movie, int position); void focus(JSONObject movie); void sidebar(); void controls(); }

    /**
     * The image loader belongs to this view and is closed when it detaches.
     */
    final MovieFeed feed; private final Host host; final GridView grid; private final TextView footer; private final LiveImages images = new LiveImages(6*1024*1024,512);
    /**
     * Index to select after the next data change; -1 means none.
     */
    private int pending=-1;

    private int dp(int value){return Math.round(value * getResources().getDisplayMetrics().density);}

    LargeMovieBrowser(Context context, MovieFeed feed, Host host){
        super(context);this.feed=feed;this.host=host;setOrientation(VERTICAL);
        grid=new GridView(context);grid.setNumColumns(6);grid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        grid.setHorizontalSpacing(dp(8));grid.setVerticalSpacing(dp(10));
        // The touch listener stops ancestors from intercepting touches, so vertical drags scroll
        // the grid, and returns false so the grid still handles the event.
        grid.setContentDescription("Movies");ListRemoteFocus.bind(grid);grid.setOnTouchListener((view,event)->{view.getParent().requestDisallowInterceptTouchEvent(true);return false;});
        // The height clamps to 210..420 dp: a screenHeightDp of 800 gives 420, and 450 gives 150,
        // raised to 210.
        int height=Math.max(210,Math.min(420,getResources().getConfiguration().screenHeightDp-300));
        addView(grid,new LayoutParams(MATCH_PARENT,dp(height)));
        footer=new TextView(context);footer.setTextColor(0xffb8dfff);footer.setTextSize(13);footer.setPadding(dp(4),dp(10),dp(4),dp(8));addView(footer,new LayoutParams(MATCH_PARENT,WRAP_CONTENT));footer.setOnClickListener(view->host.load());

        grid.setAdapter(new BaseAdapter() {
            @Override public int getCount(){return feed.store.size;}
            @Override public Object getItem(int position){return feed.store.get(position);}
            @Override public long getItemId(int position){return position;}
            @Override public boolean hasStableIds(){return true;}
            // A recycled card already has the poster at child 0 and the title at child 1, so only
            // new cards build children.
            @Override public View getView(int position,View reuse,ViewGroup parent){LinearLayout card=reuse instanceof LinearLayout?(LinearLayout)reuse:new LinearLayout(context);
                if(!(reuse instanceof LinearLayout)){card.setOrientation(VERTICAL);GradientDrawable g=new GradientDrawable();g.setColor(0xff1c306c);g.setCornerRadius(dp(8));
                    card.setBackground(g);card.setClipToOutline(true);ImageView poster=new ImageView(context);poster.setScaleType(ImageView.ScaleType.FIT_XY);
                    card.addView(poster,new LayoutParams(MATCH_PARENT,0,1));TextView title=new TextView(context);title.setTextSize(12);title.setTextColor(0xffffffff);title.setMaxLines(2);title.setEllipsize(TextUtils.TruncateAt.END);title.setPadding(dp(7),dp(2),dp(7),dp(2));card.addView(title,new LayoutParams(MATCH_PARENT,dp(40)));}
                JSONObject movie=feed.store.get(position);((TextView)card.getChildAt(1)).setText(movie.optString("name"));
                // stream_icon is preferred, and cover is used only when stream_icon is absent.
                images.load((ImageView)card.getChildAt(0),movie.optString("stream_icon",movie.optString("cover")));
                // With density 1 and a grid 1240 px wide, each column is (1240-40)/6=200, giving a
                // card 240+40=280 px tall; the column never drops below 80 dp.
                card.setContentDescription(movie.optString("name"));
                // Poster height follows the column width at a 1.2 aspect, plus the title row.
                int column=Math.max(dp(80),(grid.getWidth()-dp(40))/6);card.setLayoutParams(new AbsListView.LayoutParams(MATCH_PARENT,Math.round(column*1.2f)+dp(40)));return card;}
        });
        grid.setOnItemClickListener((parent,view,position,id)->host.choose(feed.store.get(position),position));
        grid.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
            @Override public void onItemSelected(AdapterView<?> parent,View view,int position,long id){
                // Selections made while focus is elsewhere, such as the selection set by restore,
                // do not update feed.position or notify the host.
                if(grid.hasFocus()){feed.position=position;host.focus(feed.store.get(position));}
            }
            @Override public void onNothingSelected(AdapterView<?> parent){}
        });
        grid.setOnScrollListener(new AbsListView.OnScrollListener(){
            @Override public void onScrollStateChanged(AbsListView view,int state){}
            @Override public void onScroll(AbsListView view,int first,int visible,int total){
                // With total 96, first 80 and visible 6, 86 >= 84 triggers a load; the done and
                // loading checks stop duplicate requests.
                if(visible>0&&first+visible>=total-12&&!feed.done&&!feed.loading)host.load();
            }
        });
        grid.setOnKeyListener((view,key,event)->{
            // With nothing selected, position is treated as 0; arrow keys map to RemoteGridRules
            // directions, and other keys pass through.
            if(event.getAction()!=KeyEvent.ACTION_DOWN)return false;int position=Math.max(0,grid.getSelectedItemPosition());int count=feed.store.size;int direction=key==KeyEvent.KEYCODE_DPAD_LEFT?RemoteGridRules.LEFT:key==KeyEvent.KEYCODE_DPAD_RIGHT?RemoteGridRules.RIGHT:key==KeyEvent.KEYCODE_DPAD_UP?RemoteGridRules.UP:key==KeyEvent.KEYCODE_DPAD_DOWN?RemoteGridRules.DOWN:-1;if(direction<0)return false;
            // Moving down past the loaded rows requests more and remembers the target.
            if(direction==RemoteGridRules.DOWN&&position+6>=count&&!feed.done){pending=position+6;host.load();return true;}
            // -1 and -2 hand off to the host; every arrow is consumed, even when the grid is
            // empty.
            int target=RemoteGridRules.target(position,count,6,direction);if(target==-1)host.sidebar();else if(target==-2)host.controls();
            else if(count>0)grid.setSelection(target);return true;
        });dataChanged();
    }

    /**
     * The error footer becomes focusable so the remote can reach it and select it to retry.
     */
    void loading(){footer.setText("Loading more movies…");footer.setFocusable(false);}void error(String message){footer.setText(message+"  Select here to retry, or press Down at the last row.");footer.setFocusable(true);}
    /**
     * pending clamps to the last loaded index, so a short load selects the last item; it stays set
     * until the store has items.
     */
    void dataChanged(){((BaseAdapter)grid.getAdapter()).notifyDataSetChanged();footer.setFocusable(false);footer.setText(feed.store.size==0?(feed.done?"No matching movies.":"Loading movies…"):(feed.store.size+" movies loaded"+(feed.done?"":" · Scroll for more")));if(pending>=0&&feed.store.size>0){grid.setSelection(Math.min(pending,feed.store.size-1));pending=-1;}}
    /**
     * restore is posted so it runs after layout, and it does nothing when detached or empty.
     */
    void restore(int position){post(()->{if(isAttachedToWindow()&&feed.store.size>0){grid.requestFocus(View.FOCUS_DOWN);grid.setSelection(Math.min(position,feed.store.size-1));}});}    @Override protected void onDetachedFromWindow(){images.close();feed.closeStream();super.onDetachedFromWindow();}
}
