/*
 * Turns the portal's category and stream arrays into in-memory lists, indexing each channel under
 * every category it belongs to, and answers category and name-search queries from that index.
 * Non-object entries in either array are skipped.
 */
package zenretec.net;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class LiveCatalogue {
    final List<JSONObject> channels = new ArrayList<>();
    final List<JSONObject> categories = new ArrayList<>();
    /**
     * Maps a category id to its channels; a channel listed under several ids appears in each list,
     * and keys follow the order of first appearance.
     */
    final Map<String, List<JSONObject>> grouped = new LinkedHashMap<>();

    LiveCatalogue(JSONArray remoteCategories, JSONArray streams) {
        for (int i = 0; i < remoteCategories.length(); i++) {
            JSONObject category = remoteCategories.optJSONObject(i);
            if (category != null) categories.add(category);
        }
        Set<String> seen = new HashSet<>();
        for (int i = 0; i < streams.length(); i++) {
            JSONObject channel = streams.optJSONObject(i);
            if (channel == null) continue;
            String id = channel.optString("stream_id");
            // Drop duplicate streams; entries without an id are always kept.
            if (!id.isEmpty() && !seen.add(id)) continue;
            channels.add(channel);
            // The set keeps a channel from being added twice when category_ids repeats its primary
            // id; unlike the primary, empty ids from category_ids are not filtered.
            Set<String> categoryIds = new LinkedHashSet<>();
            String primary = channel.optString("category_id");
            if (!primary.isEmpty()) categoryIds.add(primary);
            JSONArray additional = channel.optJSONArray("category_ids");
            if (additional != null) {
                for (int j = 0; j < additional.length(); j++) categoryIds.add(additional.optString(j));
            }
            for (String category : categoryIds) {
                List<JSONObject> items = grouped.get(category);
                if (items == null) {
                    items = new ArrayList<>();
                    grouped.put(category, items);
                }
                items.add(channel);
            }
        }
    }

    List<JSONObject> category(String category) {
        // An empty category returns all channels; the returned lists are the catalogue's own
        // lists, and an unknown id gives an immutable empty list.
        if (category.isEmpty()) return channels;
        List<JSONObject> items = grouped.get(category);
        return items == null ? Collections.emptyList() : items;
    }

    List<JSONObject> search(String category, String term) {
        List<JSONObject> base = category(category);
        String search = term.trim().toLowerCase(Locale.ROOT);
        // A blank term returns the category list itself; otherwise matching is a lowercase
        // substring test on name, so star matches Lone Star.
        if (search.isEmpty()) return base;
        List<JSONObject> matches = new ArrayList<>();
        for (JSONObject item : base) {
            if (item.optString("name").toLowerCase(Locale.ROOT).contains(search)) matches.add(item);
        }
        return matches;
    }
}
