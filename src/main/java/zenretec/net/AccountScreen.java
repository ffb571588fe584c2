/*
 * Builds the account view in code: profile and subscription panels, a playlist grid, two playlist
 * buttons, and renew and logout buttons. The panels sit side by side, or stacked when the screen
 * is narrower than 600dp. Every user action goes to the Actions callback given to the constructor.
 * Callers push data in afterwards: subscription() replaces the status text, and accounts() fills
 * the grid and sets the profile name from the selected entry. The constructor also wires explicit
 * D-pad focus links between the grid and the four buttons, so remote navigation moves in fixed
 * paths.
 */
package zenretec.net;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

// Account screen: profile, subscription status, saved playlists and account actions.
final class AccountScreen extends LinearLayout {
    /**
     * Callbacks the screen forwards to; choose receives the grid entry that was clicked, taken
     * from the list captured by the most recent accounts() call.
     */
    interface Actions { void add(); void manage(); void renew(); void logout(); void choose(SavedAccounts.Entry entry); }

    private static final int MATCH = LayoutParams.MATCH_PARENT, WRAP = LayoutParams.WRAP_CONTENT;

    private final TextView profileName;
    private final TextView subscription;
    private final GridView playlist;
    /**
     * addPlaylist and managePlaylist are assigned inside controls(), not here, so they stay null
     * until controls() has run; the grid key listener and the focus links depend on that call
     * coming first.
     */
    private final Actions actions; private Button addPlaylist, managePlaylist;

    AccountScreen(Context context, String initialName, String initialBase, Actions actions) {
        super(context); this.actions = actions; setOrientation(VERTICAL);
        TextView help = text(local("Manage your account and playlists", "Urus akaun dan playlist anda"), 14); help.setTextColor(0xFFB8C6F5); addView(help);
        // Below 600dp the panels stack vertically and the grid gets a fixed height; otherwise the
        // panels share one row and the grid fills the remaining height.
        LinearLayout row = new LinearLayout(context); boolean stacked = getResources().getConfiguration().screenWidthDp < 600;
        row.setOrientation(stacked ? VERTICAL : HORIZONTAL); addView(row, new LayoutParams(MATCH, WRAP){{topMargin=d(12);}});
        // In the wide layout each panel has width 0 and weight 1, so the row is split evenly
        // between them.
        LinearLayout profile=panel(), sub=panel(); if (stacked){ row.addView(profile,new LayoutParams(MATCH,WRAP)); row.addView(sub,new LayoutParams(MATCH,WRAP){{topMargin=d(10);}}); }
        else { row.addView(profile,new LayoutParams(0,MATCH,1){{rightMargin=d(12);}}); row.addView(sub,new LayoutParams(0,MATCH,1)); }
        heading(profile, local("PROFILE", "PROFIL")); LinearLayout identity = new LinearLayout(context); identity.setGravity(Gravity.CENTER_VERTICAL); profile.addView(identity);
        ImageView accountIcon = new ImageView(context); accountIcon.setImageDrawable(new NavIcon("Account")); accountIcon.setContentDescription(local("Profile", "Profil")); identity.addView(accountIcon,new LayoutParams(d(44),d(44)));
        LinearLayout identityText = new LinearLayout(context); identityText.setOrientation(VERTICAL); identity.addView(identityText,new LayoutParams(0,WRAP,1){{leftMargin=d(12);}});
        profileName=text(initialName,24); profileName.setTextColor(0xFFFFD67E);profileName.setTypeface(null,Typeface.BOLD); profileName.setMaxLines(2); profileName.setEllipsize(TextUtils.TruncateAt.END); identityText.addView(profileName);
        TextView server=text(ServerBrand.name(initialBase),14); server.setTextColor(0xFF6EDAFF);server.setTypeface(null,Typeface.BOLD); server.setPadding(0,d(3),0,d(3)); identityText.addView(server);
        TextView app=text("Android · "+appVersion(),11); app.setTextColor(0xFFB8C6F5); identityText.addView(app);
        // The polite live region makes screen readers announce later status updates; two minimum
        // lines keep the panel height steady when the placeholder is replaced.
        heading(sub, local("SUBSCRIPTION", "LANGGANAN")); subscription=text(local("Checking subscription status…","Menyemak status langganan…"),14); subscription.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE); subscription.setMinLines(2); sub.addView(subscription);
        LinearLayout lists=panel();
        LayoutParams listParams=new LayoutParams(MATCH,WRAP); listParams.topMargin=d(10);
        // Height 0 with weight 1 lets the playlist panel take whatever vertical space is left in
        // the wide layout.
        if(!stacked){listParams.height=0; listParams.weight=1;}
        addView(lists,listParams); heading(lists,"PLAYLIST");
        playlist=new GridView(context); playlist.setNumColumns(3); playlist.setStretchMode(GridView.STRETCH_COLUMN_WIDTH); playlist.setHorizontalSpacing(d(8)); playlist.setVerticalSpacing(d(8));
        playlist.setContentDescription("Account playlists");
        // Keep parent views from intercepting touches so the grid scrolls itself.
        playlist.setOnTouchListener((v,e)->{if(v.getParent()!=null)v.getParent().requestDisallowInterceptTouchEvent(true); return false;});
        playlist.setVerticalScrollBarEnabled(true); playlist.setScrollbarFadingEnabled(false);
        // Stacked layouts give the grid a fixed 120dp; wide layouts give it weight 1 inside its
        // panel so it stretches.
        lists.addView(playlist,stacked?new LayoutParams(MATCH,d(120)):new LayoutParams(MATCH,0,1));

        // controls() maps index 0 to addPlaylist and later indices to managePlaylist, so the order
        // of these arrays matters.
        controls(lists,new String[]{local("Add Playlist","Tambah Playlist"),local("Manage Playlists","Urus Playlist")},
                new String[]{"My List","Settings"}, new Runnable[]{actions::add,actions::manage});
        ListRemoteFocus.bind(playlist);
        // Down on the last row moves focus to Add Playlist; Up on the first row stays in the grid.
        playlist.setOnKeyListener((v,key,event)->{
            // Only key-down events are handled; ACTION_UP falls through unhandled.
            if(event.getAction()!=KeyEvent.ACTION_DOWN)return false;
            // getSelectedItemPosition returns -1 when nothing is selected; clamping to 0 treats
            // that as the first item.
            int selected=Math.max(0,playlist.getSelectedItemPosition());
            if(key==KeyEvent.KEYCODE_DPAD_DOWN){
                // This is the index of the first item in the next row. Example: selected 4 in
                // three columns gives 4/3=1, then (1+1)*3=6; with 6 or fewer items there is no
                // next row, so Down jumps to Add Playlist, while with 7 items the grid moves down
                // itself.
                int lastRow=(selected/3+1)*3;
                if(lastRow>=playlist.getCount()){addPlaylist.requestFocus();return true;}
            }
            return key==KeyEvent.KEYCODE_DPAD_UP&&selected<3;
        });

        LinearLayout account=new LinearLayout(context); account.setGravity(Gravity.END);
        addView(account,new LayoutParams(MATCH,WRAP){{topMargin=d(12);}});
        Button renew=button(local("Renew ID","Perbaharui ID"),"Renew ID",actions::renew); renew.setTypeface(null,Typeface.BOLD); renew.setBackground(renewStates()); renew.setElevation(d(8)); account.addView(renew,new LayoutParams(d(190),d(48)){{rightMargin=d(12);}});
        Button logout=button(local("Log out","Log keluar"),"Log out",actions::logout); account.addView(logout,new LayoutParams(d(150),d(48)));
        // Views built in code have no id, and setNextFocus*Id needs real ids, so each view gets a
        // generated one before the links are set.
        View[] focusable={playlist,addPlaylist,managePlaylist,renew,logout};
        for(View view:focusable)view.setId(View.generateViewId());
        addPlaylist.setNextFocusRightId(managePlaylist.getId());
        managePlaylist.setNextFocusLeftId(addPlaylist.getId());
        addPlaylist.setNextFocusUpId(playlist.getId());
        managePlaylist.setNextFocusUpId(playlist.getId());
        addPlaylist.setNextFocusDownId(renew.getId());
        managePlaylist.setNextFocusDownId(logout.getId());
        renew.setNextFocusUpId(addPlaylist.getId());
        logout.setNextFocusUpId(managePlaylist.getId());
        renew.setNextFocusRightId(logout.getId());
        logout.setNextFocusLeftId(renew.getId());
        // Down on renew and logout points back at the same button, so pressing Down on the bottom
        // row leaves focus where it is.
        renew.setNextFocusDownId(renew.getId());
        logout.setNextFocusDownId(logout.getId());
    }
    /**
     * Styles everything before the first newline, or the whole string if there is none, as bold
     * and coloured, and leaves the rest plain. Example: "Active\nExpires soon" styles only
     * "Active".
     */
    void subscription(String status){ SpannableString text=new SpannableString(status); int split=status.indexOf('\n'); if(split<0)split=status.length(); text.setSpan(new StyleSpan(Typeface.BOLD),0,split,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); text.setSpan(new ForegroundColorSpan(0xFF7DE3FF),0,split,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); subscription.setText(text); }
    /**
     * Copies the list so later changes to the caller's list cannot reach the adapter or the click
     * handler. Each call installs a new adapter, which rebuilds the grid. Entries match selected
     * by id; a null or unknown id highlights nothing.
     */
    void accounts(List<SavedAccounts.Entry> accounts,String selected){
        List<SavedAccounts.Entry> rows=new ArrayList<>(accounts);
        playlist.setAdapter(new BaseAdapter(){
            @Override public int getCount(){return rows.size();}
            @Override public SavedAccounts.Entry getItem(int index){return rows.get(index);}
            @Override public long getItemId(int index){return index;}
            @Override public View getView(int index,View old,ViewGroup parent){
                SavedAccounts.Entry account=getItem(index);boolean current=account.id.equals(selected);
                // Recycled rows are reused when they are TextViews, and every property is set
                // again below so a reused row keeps nothing from its previous entry.
                TextView row=old instanceof TextView?(TextView)old:text("",14);
                row.setText(AccountCaption.styled(account.user,ServerBrand.name(account.base),false));
                row.setTypeface(null,Typeface.BOLD);row.setGravity(Gravity.CENTER_VERTICAL);
                row.setSingleLine(false);row.setMaxLines(2);row.setTextSize(13);
                row.setEllipsize(TextUtils.TruncateAt.END);row.setPadding(d(10),d(4),d(10),d(4));
                row.setBackground(playlistStates(current));
                // The current account gets an extra spoken marker, because its different
                // background is only visible.
                row.setContentDescription(row.getText()+(current?" · Current account":""));
                // Grid children need AbsListView.LayoutParams; the fixed 58dp height keeps every
                // cell the same size whatever the caption length.
                row.setLayoutParams(new AbsListView.LayoutParams(MATCH,d(58)));
                return row;
            }
        });
        playlist.setOnItemClickListener((parent,view,position,id)->actions.choose(rows.get(position)));
        // When no entry matches, the profile keeps the name it was built with.
        for(SavedAccounts.Entry account:rows)if(account.id.equals(selected))profileName.setText(account.user);
    }
    private void controls(LinearLayout parent,String[] labels,String[] icons,Runnable[] callbacks){
        LinearLayout row=new LinearLayout(getContext()); parent.addView(row,new LayoutParams(MATCH,WRAP){{topMargin=d(12);}});
        // Each button has width 0 and weight 1, so the buttons share the row equally, with a 10dp
        // gap before every button after the first. Index 0 becomes addPlaylist; any later index
        // overwrites managePlaylist.
        for(int i=0;i<labels.length;i++){ LayoutParams params=new LayoutParams(0,d(54),1); if(i>0)params.leftMargin=d(10); Button button=button(labels[i],icons[i],callbacks[i]); if(i==0)addPlaylist=button;else managePlaylist=button; row.addView(button,params); }
    }
    /**
     * setCompoundDrawables uses the drawable's own bounds, so the icon is sized to 24dp first; a
     * click runs the supplied Runnable.
     */
    private Button button(String label,String icon,Runnable run){Button button=new Button(getContext());button.setText(label);button.setAllCaps(false);button.setTextSize(14);button.setTypeface(null,Typeface.BOLD);button.setTextColor(Color.WHITE);button.setGravity(Gravity.CENTER_VERTICAL|Gravity.START);button.setPadding(d(12),d(4),d(10),d(4));button.setBackground(states(0xFF1C306C));NavIcon drawable=new NavIcon(icon);drawable.setBounds(0,0,d(24),d(24));button.setCompoundDrawables(drawable,null,null,null);button.setCompoundDrawablePadding(d(8));button.setContentDescription(label);button.setOnClickListener(v->run.run());return button;}
    private LinearLayout panel(){LinearLayout panel=new LinearLayout(getContext());panel.setOrientation(VERTICAL);panel.setPadding(d(16),d(10),d(16),d(10));panel.setBackground(frame(0xFF142553));panel.setElevation(d(3));return panel;}
    private void heading(LinearLayout panel,String label){TextView heading=text(label,13);heading.setTypeface(null,Typeface.BOLD);heading.setTextColor(0xFFB8D5FF);heading.setPadding(0,0,0,d(10));panel.addView(heading);}
    private TextView text(String value,int size){TextView text=new TextView(getContext());text.setText(value);text.setTextSize(size);text.setLineSpacing(d(2),1);text.setTextColor(Color.WHITE);return text;}
    /**
     * 0xFF527AFF works as a marker for the focused or pressed button state: it is painted with
     * fill 0xFF1C306C and a 3dp stroke. 0xFF263982 keeps its fill and also gets the 3dp stroke.
     * Any other fill gets a 1dp stroke in 0xFF526BA4.
     */
    private GradientDrawable frame(int fill){GradientDrawable frame=new GradientDrawable();frame.setColor(fill==0xFF527AFF?0xFF1C306C:fill);frame.setStroke(d(fill==0xFF527AFF||fill==0xFF263982?3:1),fill==0xFF527AFF||fill==0xFF263982?0xFF8CE9FF:0xFF526BA4);frame.setCornerRadius(d(8));return frame;}
    /**
     * StateListDrawable uses the first state that matches, so the empty default set must come last
     * or it would hide the focused and pressed frames.
     */
    private StateListDrawable states(int fill){StateListDrawable states=new StateListDrawable();states.addState(new int[]{android.R.attr.state_focused},frame(0xFF527AFF));states.addState(new int[]{android.R.attr.state_pressed},frame(0xFF527AFF));states.addState(new int[0],frame(fill));return states;}
    /**
     * The current account gets its own default fill, while focus and press look the same for every
     * row.
     */
    private StateListDrawable playlistStates(boolean current){StateListDrawable states=new StateListDrawable();states.addState(new int[]{android.R.attr.state_focused},frame(0xFF263982));states.addState(new int[]{android.R.attr.state_pressed},frame(0xFF263982));states.addState(new int[0],frame(current?0xFF203E8D:0xFF1C306C));return states;}
    /**
     * Any lookup failure yields an empty version, so the label then reads just "Android · ".
     */
    private String appVersion(){try{return getContext().getPackageManager().getPackageInfo(getContext().getPackageName(),0).versionName;}catch(Exception ignored){return "";}}
    /**
     * Two layers: an outer glow frame, then a gradient body inset 2dp on every side. Focus
     * brightens the gradient's top colour and swaps the 2dp stroke for a 3dp white one.
     */
    private Drawable renewFrame(boolean focused){GradientDrawable glow=frame(0x334DCFFF);glow.setStroke(d(1),0x554DCFFF);GradientDrawable body=new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,new int[]{focused?0xFF478CF0:0xFF2863B9,0xFF18366D});body.setCornerRadius(d(8));body.setStroke(d(focused?3:2),focused?Color.WHITE:0xFF60D6FF);LayerDrawable layers=new LayerDrawable(new Drawable[]{glow,body});layers.setLayerInset(1,d(2),d(2),d(2),d(2));return layers;}
    private StateListDrawable renewStates(){StateListDrawable states=new StateListDrawable();states.addState(new int[]{android.R.attr.state_focused},renewFrame(true));states.addState(new int[]{android.R.attr.state_pressed},renewFrame(true));states.addState(new int[0],renewFrame(false));return states;}
    /**
     * The preference is read on every call. Only "ms" selects Malay; any other or missing value
     * gives English. Labels are fixed once built, so a language change shows only on a newly built
     * screen.
     */
    private String local(String english,String malay){SharedPreferences prefs=getContext().getSharedPreferences("settings",Context.MODE_PRIVATE);return prefs.getString("language","en").equals("ms")?malay:english;}
    /**
     * Converts dp to pixels with rounding; for example, 12dp at density 2.625 gives 31.5, rounded
     * to 32.
     */
    private int d(int dp){return Math.round(dp*getResources().getDisplayMetrics().density);}
}
