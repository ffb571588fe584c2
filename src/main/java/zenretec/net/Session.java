/*
 * Keeps one saved account encrypted with an AES-GCM key held in the Android Keystore. save packs
 * base, username and password into a JSON array, seals it as Base64 IV and ciphertext joined by a
 * dot, and writes it to the account preferences; load reverses those steps, and clear wipes the
 * preferences. Any format, decryption or parsing failure during load yields null.
 */
package zenretec.net;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONArray;

// One Keystore-backed account, stored encrypted in shared preferences.
final class Session {
    private static final String ALIAS = "zenretec-play-session";

    /**
     * Synchronized so concurrent first calls cannot both generate a key under the alias; later
     * calls reuse the stored key.
     */
    private static synchronized Key key() throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        if (store.containsAlias(ALIAS)) {
            return store.getKey(ALIAS, null);
        }
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        generator.init(new KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build());
        return generator.generateKey();
    }

    static void save(Context context, Portal portal) throws Exception {
        // Array order is the storage format: load reads indices 0, 1 and 2 back as base, username
        // and password.
        String data = new JSONArray().put(portal.base).put(portal.username).put(portal.password).toString();
        String stored = seal(data);
        // commit writes synchronously, so a failed write surfaces as an exception here, whereas
        // clear uses apply and reports nothing.
        boolean ok = context.getSharedPreferences("account", Context.MODE_PRIVATE).edit()
                .putString("v", stored).putBoolean("restore_legacy_done", true).commit();
        if (!ok) throw new IOException("Session could not be saved");
    }

    static String seal(String value) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key());
        // The cipher picks a fresh IV on each init, so it is stored beside the ciphertext for open
        // to read back.
        return Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP) + "."
                + Base64.encodeToString(cipher.doFinal(value.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
    }

    static String open(String stored) throws Exception {
        String[] parts = stored.split("\\.");
        // A missing entry, or text that does not split into two dot-separated parts, fails here
        // before any decryption.
        if (parts.length != 2) throw new IOException("Invalid account storage");
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // A wrong key or altered data makes doFinal throw instead of returning text.
        cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, Base64.decode(parts[0], Base64.NO_WRAP)));
        return new String(cipher.doFinal(Base64.decode(parts[1], Base64.NO_WRAP)), StandardCharsets.UTF_8);
    }

    static Portal load(Context context) {
        try {
            String stored = context.getSharedPreferences("account", Context.MODE_PRIVATE).getString("v", "");
            JSONArray value = new JSONArray(open(stored));
            return new Portal(value.getString(0), value.getString(1), value.getString(2));
        } catch (Exception ignored) {
            return null;
        }
    }

    static void clear(Context context) {
        context.getSharedPreferences("account", Context.MODE_PRIVATE).edit().clear()
                .putBoolean("restore_legacy_done", true).apply();
    }
}
