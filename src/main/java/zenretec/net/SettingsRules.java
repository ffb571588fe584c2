/*
 * Holds two pure decisions: which live stream extension to request, and whether parental control
 * locks an item.
 */
package zenretec.net;

import java.util.List;
import java.util.Set;

// Pure settings rules kept free of Android dependencies.
final class SettingsRules {
    static String liveExtension(String streamType, Set<String> advertised) {
        // HLS prefers m3u8 and everything else prefers ts; for example, HLS with only ts
        // advertised returns ts, and an empty set keeps the preference.
        String preferred = "HLS".equals(streamType) ? "m3u8" : "ts";
        if (advertised.isEmpty() || advertised.contains(preferred)) return preferred;
        if (advertised.contains("ts")) return "ts";
        if (advertised.contains("m3u8")) return "m3u8";
        return preferred;
    }

    static boolean locked(String provider, String title, List<String> categories,
                          Set<String> lockedItems, boolean adultContentVisible, boolean enabled) {
        // Lock keys are provider:* for everything, provider:title, or provider:category. A null
        // title checks only the wildcard, and an empty title with no categories matches any key
        // for that provider.
        if (adultContentVisible || !enabled) return false;
        if (lockedItems.contains(provider + ":*")) return true;
        if (title == null) return false;
        if (lockedItems.contains(provider + ":" + title)) return true;
        for (String category : categories) if (lockedItems.contains(provider + ":" + category)) return true;
        if (title.isEmpty() && categories.isEmpty()) {
            for (String item : lockedItems) if (item.startsWith(provider + ":")) return true;
        }
        return false;
    }
}
