/*
 * Cleans the text values a portal sends for banner and detail lines. clean trims a value and turns
 * the empty placeholders some portals send ("null", "N/A", "-", a zero date) into "". year finds a
 * four-digit year in a date or a title, and duration turns seconds, or a clock or minutes value,
 * into a short running time such as "1h 52m".
 */
package zenretec.net;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class BannerText {
    private static final Pattern BRACKETED_YEAR = Pattern.compile("\\(((?:19|20)[0-9]{2})\\)");
    private static final Pattern YEAR = Pattern.compile("(?<![0-9])((?:19|20)[0-9]{2})(?![0-9])");
    private static final Pattern CLOCK = Pattern.compile("([0-9]{1,3}):([0-9]{1,2})(?::([0-9]{1,2}))?");
    private static final Pattern MINUTES = Pattern.compile("([0-9]{1,4})\\s*(?:m|min|mins|minutes?)?");

    static String clean(String value) {
        if (value == null) return "";
        String text = value.trim();
        switch (text.toLowerCase(Locale.ROOT)) {
            case "null": case "n/a": case "-": case "—": case "none": case "0000-00-00": return "";
            default: return text;
        }
    }

    /**
     * A year in brackets wins, so "2012 (2009)" gives 2009; otherwise the first standalone year
     * from 1900 to 2099, so "2019-05-01" gives 2019. No year gives "".
     */
    static String year(String value) {
        String text = clean(value);
        Matcher bracketed = BRACKETED_YEAR.matcher(text);
        if (bracketed.find()) return bracketed.group(1);
        Matcher plain = YEAR.matcher(text);
        return plain.find() ? plain.group(1) : "";
    }

    /**
     * Whole seconds win when they are positive; otherwise "01:52:00" is read as hours, minutes and
     * seconds, "52:30" as minutes and seconds, and "112 min" or "112" as minutes.
     */
    static String duration(String seconds, String value) {
        long total = -1;
        try { total = Long.parseLong(clean(seconds)); } catch (NumberFormatException ignored) { }
        if (total <= 0) total = parse(clean(value).toLowerCase(Locale.ROOT));
        if (total <= 0) return "";
        long hours = total / 3600, minutes = total % 3600 / 60;
        if (hours > 0) return minutes > 0 ? hours + "h " + minutes + "m" : hours + "h";
        return minutes > 0 ? minutes + "m" : total + "s";
    }

    private static long parse(String text) {
        Matcher clock = CLOCK.matcher(text);
        if (clock.matches()) {
            long first = Long.parseLong(clock.group(1)), second = Long.parseLong(clock.group(2));
            return clock.group(3) == null ? first * 60 + second
                    : first * 3600 + second * 60 + Long.parseLong(clock.group(3));
        }
        Matcher minutes = MINUTES.matcher(text);
        return minutes.matches() ? Long.parseLong(minutes.group(1)) * 60 : -1;
    }
}
