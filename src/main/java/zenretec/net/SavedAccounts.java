/*
 * Keeps an in-memory list of saved logins, newest first, plus the id of the selected one. put
 * merges a login into a matching entry, moves it to the front and selects it. Entries are
 * immutable, so rename swaps in a copy.
 */
package zenretec.net;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

final class SavedAccounts {
    static final class Entry { final String id, name, user, pass, base; final long used;
        Entry(String id, String name, String user, String pass, String base, long used) { this.id = id; this.name = name; this.user = user; this.pass = pass; this.base = base; this.used = used; } }
    final List<Entry> entries = new ArrayList<>(); String selected = "";

    Entry put(String user, String pass, String base, long now) {
        String u = user.trim(); if (u.isEmpty() || pass.isEmpty()) throw new IllegalArgumentException("Missing credentials");
        // Matching runs in priority order. First comes the same user and base. For a login without
        // a base, it is then the same user and password. For a login with a base, it is a
        // base-less entry with the same user and password, which gets upgraded.
        String b = base == null ? "" : base.replaceAll("/+$", ""); SavedAccounts.Entry target = null; for (SavedAccounts.Entry candidate : entries) if (candidate.user.equals(u) && candidate.base.equals(b)) { target = candidate; break; }
        if (target == null && b.isEmpty()) for (SavedAccounts.Entry candidate : entries) if (candidate.user.equals(u) && candidate.pass.equals(pass)) { target = candidate; break; }
        if (target == null && !b.isEmpty()) for (SavedAccounts.Entry candidate : entries) if (candidate.base.isEmpty() && candidate.user.equals(u) && candidate.pass.equals(pass)) { target = candidate; break; }
        // A matched entry keeps its id and name, and keeps its old base when the new login has
        // none.
        SavedAccounts.Entry entry = new SavedAccounts.Entry(target == null ? UUID.randomUUID().toString() : target.id, target == null ? u : target.name, u, pass, b.isEmpty() && target != null ? target.base : b, now);
        // The old copy is removed by id. When a base is given, any base-less entry with the same
        // user and password goes too, so one account never appears twice.
        String id = entry.id; for (var i = entries.iterator(); i.hasNext();) { var row = i.next(); if (row.id.equals(id) || !b.isEmpty() && row.base.isEmpty() && row.user.equals(u) && row.pass.equals(pass)) i.remove(); }
        entries.add(0, entry); selected = entry.id; return entry;
    }
    /**
     * Falls back to the first entry when the selected id is gone, and returns null only for an
     * empty list.
     */
    Entry selected() { for (Entry e : entries) if (e.id.equals(selected)) return e; return entries.isEmpty() ? null : entries.get(0); }
    void select(String id) { for (Entry e : entries) if (e.id.equals(id)) { selected = id; return; } throw new IllegalArgumentException("Account no longer exists"); }
    /**
     * Removing the selected account selects the new first entry, or the empty id when none remain.
     */
    void remove(String id) { for (var i = entries.iterator(); i.hasNext();) if (i.next().id.equals(id)) i.remove(); if (selected.equals(id)) selected = entries.isEmpty() ? "" : entries.get(0).id; }
    void rename(String id, String name) { String n = name.trim(); if (n.isEmpty()) throw new IllegalArgumentException("Enter a name"); for (int i = 0; i < entries.size(); i++) { Entry e = entries.get(i); if (e.id.equals(id)) { entries.set(i, new Entry(e.id, n, e.user, e.pass, e.base, e.used)); return; } } throw new IllegalArgumentException("Account no longer exists"); }
}
