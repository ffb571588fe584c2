/*
 * Password and PIN cryptography. The parental PIN is stored as a random 16-byte salt and a
 * PBKDF2-HMAC-SHA256 hash, both as lowercase hex (32 and 64 characters). Backups are sealed with
 * AES-256-GCM under a key derived from the backup password by PBKDF2 with a fresh salt; the file
 * holds a format marker, the salt, the IV and the ciphertext, and the GCM tag makes a wrong
 * password or a damaged file fail to decrypt.
 */
package zenretec.net;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

final class BackupCrypto {
    private static final byte[] MAGIC = "ZUSB1".getBytes(StandardCharsets.US_ASCII);
    private static final int PIN_ROUNDS = 60_000, BACKUP_ROUNDS = 150_000, SALT = 16, IV = 12;
    private static final SecureRandom RANDOM = new SecureRandom();

    static String newSalt() { return hex(random(SALT)); }

    static String pinHash(String pin, String salt) throws Exception {
        return hex(derive(pin.toCharArray(), salt.getBytes(StandardCharsets.UTF_8), PIN_ROUNDS));
    }

    /**
     * A missing salt or hash never matches; the comparison takes the same time wherever the
     * hashes differ.
     */
    static boolean pinMatches(String pin, String salt, String hash) throws Exception {
        if (salt.isEmpty() || hash.isEmpty()) return false;
        return MessageDigest.isEqual(pinHash(pin, salt).getBytes(StandardCharsets.US_ASCII),
                hash.toLowerCase(Locale.ROOT).getBytes(StandardCharsets.US_ASCII));
    }

    static byte[] encrypt(char[] password, byte[] data) throws Exception {
        byte[] salt = random(SALT), iv = random(IV);
        Cipher cipher = cipher(Cipher.ENCRYPT_MODE, password, salt, iv);
        byte[] sealed = cipher.doFinal(data);
        return ByteBuffer.allocate(MAGIC.length + SALT + IV + sealed.length)
                .put(MAGIC).put(salt).put(iv).put(sealed).array();
    }

    static byte[] decrypt(char[] password, byte[] file) throws Exception {
        if (file.length < MAGIC.length + SALT + IV + 16
                || !Arrays.equals(Arrays.copyOf(file, MAGIC.length), MAGIC)) throw new IOException("Not a backup");
        int at = MAGIC.length;
        byte[] salt = Arrays.copyOfRange(file, at, at + SALT), iv = Arrays.copyOfRange(file, at + SALT, at + SALT + IV);
        return cipher(Cipher.DECRYPT_MODE, password, salt, iv).doFinal(file, at + SALT + IV, file.length - at - SALT - IV);
    }

    private static Cipher cipher(int mode, char[] password, byte[] salt, byte[] iv) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, new SecretKeySpec(derive(password, salt, BACKUP_ROUNDS), "AES"), new GCMParameterSpec(128, iv));
        cipher.updateAAD(MAGIC);
        return cipher;
    }

    private static byte[] derive(char[] secret, byte[] salt, int rounds) throws Exception {
        PBEKeySpec spec = new PBEKeySpec(secret, salt, rounds, 256);
        try { return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded(); }
        finally { spec.clearPassword(); }
    }

    private static byte[] random(int size) { byte[] bytes = new byte[size]; RANDOM.nextBytes(bytes); return bytes; }

    private static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder();
        for (byte value : bytes) out.append(String.format(Locale.ROOT, "%02x", value & 255));
        return out.toString();
    }
}
