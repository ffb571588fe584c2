/*
 * Decides which portal categories feed a named home row. A selection such as "astro" or
 * "hollywood" matches every category whose name has a word starting with it, in any letter case,
 * so "ASTRO FIRST" and "Movies | Astro" both belong to the Astro row and "malay" takes in
 * "Malaysia" too.
 */
package zenretec.net;

import java.util.Locale;
import java.util.regex.Pattern;

final class CategoryRules {
    static boolean matchesCategory(String selection, String categoryName) {
        String word = selection == null ? "" : selection.trim().toLowerCase(Locale.ROOT);
        if (word.isEmpty() || categoryName == null) return false;
        return Pattern.compile("(^|[^\\p{L}\\p{N}])" + Pattern.quote(word))
                .matcher(categoryName.toLowerCase(Locale.ROOT)).find();
    }
}
