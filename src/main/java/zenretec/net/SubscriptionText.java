/*
 * Turns raw expiry and status fields into a two-line subscription summary.
 */
package zenretec.net;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

// Expiry fields may come in seconds or milliseconds; these pure helpers normalise them.
final class SubscriptionText {
    static long expiryMillis(String value) {
        if (value == null) return 0;
        try {
            long seconds = Long.parseLong(value.trim());
            // Null, non-numeric, zero or negative input all yield 0, which describe treats as an
            // unknown date.
            if (seconds <= 0) return 0;
            // Values below 100 billion are taken as seconds; for example, 86400 becomes
            // 86,400,000. Values past the upper limit yield 0.
            if (seconds < 100_000_000_000L) seconds *= 1000L;
            return seconds <= 253_402_300_799_000L ? seconds : 0;
        } catch (Exception ignored) {
            return 0;
        }
    }

    static String describe(String expiry, String status, long now) {
        String label = "Active".equalsIgnoreCase(status) ? "Active"
                : "Expired".equalsIgnoreCase(status) ? "Expired"
                : "Disabled".equalsIgnoreCase(status) ? "Disabled"
                : "Banned".equalsIgnoreCase(status) ? "Suspended" : "Status unavailable";
        long time = expiryMillis(expiry);
        if (time == 0) return "Subscription \u00b7 " + label + "\nExpiry date unavailable";
        // Formats in the device's default time zone.
        String date = new SimpleDateFormat("dd MMM yyyy, HH:mm", Locale.ENGLISH).format(new Date(time));
        // An Expired status wins even when the date is still ahead.
        if (time <= now || label.equals("Expired")) return "Subscription expired\nExpired: " + date;
        // Rounds up to whole days: 1 ms left gives 1 day, and one day plus 1 ms gives 2.
        long days = (time - now + 86_399_999L) / 86_400_000L;
        return "Subscription \u00b7 " + label + "\nExpires: " + date
                + " \u00b7 " + days + (days == 1 ? " day left" : " days left");
    }
}
