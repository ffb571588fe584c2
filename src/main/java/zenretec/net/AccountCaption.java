/*
 * Styles a saved account's caption, "user - SERVER", for the playlist and account lists: the user
 * name in bold and the server name in a lighter blue, so the two read apart. The selected account
 * shows its user name in green as well.
 */
package zenretec.net;

import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;

final class AccountCaption {
    static CharSequence styled(String user, String serverName, boolean selected) {
        SpannableString text = new SpannableString(user + " - " + serverName);
        int split = user.length();
        text.setSpan(new StyleSpan(Typeface.BOLD), 0, split, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        text.setSpan(new ForegroundColorSpan(selected ? 0xFF67FFB5 : 0xFFFFFFFF), 0, split,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        text.setSpan(new ForegroundColorSpan(0xFF8CE9FF), split + 3, text.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return text;
    }
}
