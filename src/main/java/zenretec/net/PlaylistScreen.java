/*
 * Builds a full-screen account picker with a title and hints, then either an empty-state message
 * or a list of saved accounts, then two buttons. Each row shows the account caption and a details
 * line, and the entry whose id equals selected gets its own resting colour. Taps, long presses and
 * button clicks do nothing locally. They are handed to the Actions callbacks, so the caller
 * decides what happens and rebuilds the screen if the list changes.
 */
package zenretec.net;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

final class PlaylistScreen extends LinearLayout {
    /**
     * Callbacks the screen invokes: choose on a row tap, manage on a long press, and add or back
     * from the two bottom buttons.
     */
    interface Actions { void choose(SavedAccounts.Entry e); void manage(SavedAccounts.Entry e); void add(); void back(); }

    PlaylistScreen(Context context, List<SavedAccounts.Entry> entries, String selected, Actions actions) {
        super(context);
        setOrientation(VERTICAL);
        setBackgroundColor(0xff142369);
        setPadding(dp(32), dp(20), dp(32), dp(20));

        TextView title = label("Playlist", 28);
        title.setTypeface(null, Typeface.BOLD);
        addView(title);
        addView(label("Select an account, then press Log In.", 15));
        TextView hint = label("Hold OK / long-press an account to rename or remove it.", 12);
        hint.setTextColor(0xffb8c6f5);
        hint.setPadding(0, dp(6), 0, dp(10));
        addView(hint);

        if (entries.isEmpty()) {
            TextView empty = label("No saved accounts yet. Add an account to get started.", 18);
            empty.setGravity(Gravity.CENTER);
            // Full width, and a zero height with weight 1 makes the message fill the
            // vertical space between the header and the button row; the list below uses the same
            // params.
            addView(empty, new LayoutParams(MATCH_PARENT, 0, 1));
        } else {
            ListView list = new ListView(context);
            list.setContentDescription("Saved accounts");
            list.setDividerHeight(dp(8));
            list.setPadding(0, dp(4), 0, dp(4));
            list.setClipToPadding(false);
            list.setAdapter(new BaseAdapter() {
                @Override public int getCount() { return entries.size(); }
                @Override public SavedAccounts.Entry getItem(int i) { return entries.get(i); }
                @Override public long getItemId(int i) { return i; }
                @Override public View getView(int i, View convert, ViewGroup parent) {
                    // A recycled row is reused only if it is a LinearLayout. A new row gets its
                    // three labels once here, and every bind then fetches them by child index 0 to
                    // 2, so their order must not change.
                    LinearLayout row = convert instanceof LinearLayout ? (LinearLayout) convert : new LinearLayout(context);
                    if (!(convert instanceof LinearLayout)) {
                        row.setOrientation(VERTICAL);
                        row.setPadding(dp(18), dp(14), dp(18), dp(14));
                        row.addView(label("", 16));
                        row.addView(label("", 13));
                        row.addView(label("", 12));
                    }
                    SavedAccounts.Entry e = getItem(i);
                    TextView top = (TextView) row.getChildAt(0);
                    // The caption receives the selected flag so the current account is styled
                    // differently; long captions are cut to two lines with an ellipsis.
                    top.setText(AccountCaption.styled(e.user, ServerBrand.name(e.base), e.id.equals(selected)));
                    top.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
                    top.setMaxLines(2);
                    top.setEllipsize(TextUtils.TruncateAt.END);
                    top.setLineSpacing(dp(3), 1.0f);
                    // The middle label is always hidden, leaving only the caption and the details
                    // line visible.
                    row.getChildAt(1).setVisibility(GONE);
                    TextView details = (TextView) row.getChildAt(2);
                    details.setTextColor(0xffb8c6f5);
                    // Entries with an empty base read as a saved login and others as previously
                    // connected; e.used is formatted with English month names whatever the device
                    // locale.
                    details.setText((e.base.isEmpty() ? "Saved login" : "Previously connected")
                        + " · Saved: " + new SimpleDateFormat("dd MMM yyyy, HH:mm", Locale.ENGLISH).format(new Date(e.used)));
                    StateListDrawable bg = new StateListDrawable();
                    bg.addState(new int[] { android.R.attr.state_pressed }, box(0xff263982));
                    bg.addState(new int[] { android.R.attr.state_focused }, box(0xff263982));
                    bg.addState(new int[] { android.R.attr.state_selected }, box(0xff263982));
                    // States match in the order added, so pressed, focused or selected rows all
                    // use the highlighted box; only this fallback state tells the selected account
                    // apart from the rest.
                    bg.addState(new int[0], box(e.id.equals(selected) ? 0xff203e8d : 0xff1c306c));
                    row.setBackground(bg);
                    return row;
                }
            });
            list.setOnItemClickListener((parent, view, i, id) -> actions.choose(entries.get(i)));
            // Returning true consumes the long press, so the item click listener does not also
            // fire and choose the account.
            list.setOnItemLongClickListener((parent, view, i, id) -> {
                actions.manage(entries.get(i));
                return true;
            });
            addView(list, new LayoutParams(MATCH_PARENT, 0, 1));
        }

        LinearLayout controls = new LinearLayout(context);
        controls.setPadding(0, dp(12), 0, 0);
        addView(controls);
        // The click listener picks the action from the untranslated label, so editing these
        // strings, especially the leading plus sign, changes which callback runs.
        for (String text : new String[] { "+ Add account", "Back to Log In" }) {
            Button button = new Button(context);
            button.setText(UiText.t(context, text));
            button.setTextColor(Color.WHITE);
            button.setTextSize(15);
            button.setAllCaps(false);
            StateListDrawable bg = new StateListDrawable();
            bg.addState(new int[] { android.R.attr.state_focused }, box(0xff263982));
            bg.addState(new int[0], box(0xff1c306c));
            button.setBackground(bg);
            // Zero width with weight 1 splits the row evenly between the two buttons.
            LayoutParams params = new LayoutParams(0, dp(48), 1);
            params.setMargins(dp(4), 0, dp(4), 0);
            controls.addView(button, params);
            button.setOnClickListener(v -> { if (text.startsWith("+")) actions.add(); else actions.back(); });
        }
    }
    /**
     * Converts density-independent units to pixels with rounding, e.g. 8 at density 2.0 gives 16
     * and 1 at density 1.5 gives 2.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    /**
     * Every label, including the empty placeholders in list rows, goes through UiText.t and is
     * sized in sp and coloured white.
     */
    private TextView label(String text, int size) { TextView v = new TextView(getContext()); v.setText(UiText.t(getContext(), text)); v.setTextSize(size); v.setTextColor(Color.WHITE); return v; }
    /**
     * Rounded box with an 8-unit radius. The highlight colour gets a 3-unit stroke in a lighter
     * outline, and every other fill a 1-unit stroke, so focus shows as a thicker border.
     */
    private GradientDrawable box(int color) { GradientDrawable d = new GradientDrawable(); d.setColor(color); d.setCornerRadius(dp(8)); d.setStroke(dp(color == 0xff263982 ? 3 : 1), color == 0xff263982 ? 0xff8ce9ff : 0xff526ba4); return d; }
}
