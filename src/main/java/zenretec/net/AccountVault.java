/*
 * Stores the saved playlist accounts as one JSON document, sealed by Session and kept under
 * "encrypted" in the "playlists" preferences. load() opens and parses that document when it
 * exists. Otherwise it moves any old single Session login into a new list, saves it, and clears
 * the old session. fromJson() checks every entry before accepting it, and toJson() writes the same
 * shape back, so saving and loading round-trip. Every failure reaches the caller as an exception.
 */
package zenretec.net;

import android.content.Context;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

// Saved accounts, stored encrypted in preferences. A single legacy session is
// migrated into the account list on first load.
final class AccountVault {
    final SavedAccounts accounts = new SavedAccounts();

    static AccountVault load(Context context) throws Exception {
        AccountVault vault = new AccountVault();
        String encoded = context.getSharedPreferences("playlists", Context.MODE_PRIVATE)
                .getString("encrypted", "");
        // Once sealed data exists, the old session store is never consulted.
        if (!encoded.isEmpty()) return fromJson(new JSONObject(Session.open(encoded)));

        Portal legacy = Session.load(context);
        if (legacy != null) {
            vault.accounts.put(legacy.username, legacy.password, legacy.base,
                    System.currentTimeMillis());
            // Saving comes before clearing, so if save throws, the old session survives for a
            // later attempt.
            vault.save(context);
            Session.clear(context);
        }
        return vault;
    }

    void save(Context context) throws Exception {
        String encrypted = Session.seal(toJson().toString());
        // commit() writes synchronously and returns false on failure, which becomes an IOException
        // for the caller.
        if (!context.getSharedPreferences("playlists", Context.MODE_PRIVATE).edit()
                .putString("encrypted", encrypted).commit())
            throw new IOException("Account could not be saved");
    }

    JSONObject toJson() throws Exception {
        JSONArray saved = new JSONArray();
        for (SavedAccounts.Entry account : accounts.entries)
            saved.put(new JSONObject().put("id", account.id).put("name", account.name)
                    .put("user", account.user).put("pass", account.pass)
                    .put("base", account.base).put("used", account.used));
        return new JSONObject().put("version", 1)
                .put("selected", accounts.selected).put("accounts", saved);
    }

    static AccountVault fromJson(JSONObject object) throws Exception {
        // Only version 1 is accepted.
        if (object.getInt("version") != 1) throw new IOException("Unsupported backup");
        AccountVault vault = new AccountVault();
        JSONArray saved = object.getJSONArray("accounts");
        // More than 2000 entries rejects the whole document.
        if (saved.length() > 2000) throw new IOException("Too many accounts");
        Set<String> identities = new HashSet<>();
        for (int i = 0; i < saved.length(); i++) {
            JSONObject account = saved.getJSONObject(i);
            String id = account.getString("id");
            String name = account.getString("name");
            String user = account.getString("user");
            String pass = account.getString("pass");
            String base = account.optString("base");
            // One bad entry rejects the whole document: an empty id, a repeated id (the set's add
            // returns false), a name over 1024 chars, an empty user or password, or a user or
            // password over 4096 chars.
            if (id.isEmpty() || !identities.add(id) || name.length() > 1024
                    || user.isEmpty() || pass.isEmpty() || user.length() > 4096
                    || pass.length() > 4096)
                throw new IOException("Invalid saved account");
            // The Portal object is built only as a check and then discarded, so whatever its
            // constructor throws for this base rejects the document; an empty base skips the
            // check.
            if (!base.isEmpty()) new Portal(base, user, pass);
            vault.accounts.entries.add(new SavedAccounts.Entry(id, name, user, pass,
                    base, account.optLong("used")));
        }
        // selected is not checked against the entry ids; when it is missing, it becomes an empty
        // string.
        vault.accounts.selected = object.optString("selected");
        return vault;
    }
}
