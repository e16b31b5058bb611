package nl.obbetix.custom;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * SharedPreferences store whose values are AES encrypted with a key made from the secret. With
 * encryptKeys the key names are encrypted too, always to the same stored name, so they can be
 * looked up. getString returns null for a key that was never put.
 */
public class SecurePreferences {

    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final int IV_LENGTH = 16;

    private final SharedPreferences preferences;
    private final boolean encryptKeys;
    private final SecretKeySpec secretKey;
    private final IvParameterSpec keyNameIv;
    private final SecureRandom random = new SecureRandom();

    public SecurePreferences(Context context, String preferenceName, String secureKey, boolean encryptKeys) {
        this.preferences = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
        this.encryptKeys = encryptKeys;
        byte[] hash;
        try {
            hash = MessageDigest.getInstance("SHA-256").digest(secureKey.getBytes(StandardCharsets.UTF_8));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        this.secretKey = new SecretKeySpec(hash, "AES");
        // Key names use a fixed IV (from the secret) so one name always encrypts the same way.
        this.keyNameIv = new IvParameterSpec(Arrays.copyOfRange(hash, hash.length - IV_LENGTH, hash.length));
    }

    /** Stores the value encrypted. */
    public void put(String key, String value) {
        byte[] iv = new byte[IV_LENGTH];
        random.nextBytes(iv);
        byte[] encrypted = crypt(Cipher.ENCRYPT_MODE, new IvParameterSpec(iv), value.getBytes(StandardCharsets.UTF_8));
        byte[] stored = new byte[IV_LENGTH + encrypted.length];
        System.arraycopy(iv, 0, stored, 0, IV_LENGTH);
        System.arraycopy(encrypted, 0, stored, IV_LENGTH, encrypted.length);
        preferences.edit().putString(toStoredKey(key), Base64.encodeToString(stored, Base64.NO_WRAP)).apply();
    }

    /** Returns the decrypted value, or null when the key is absent. */
    public String getString(String key) {
        String stored = preferences.getString(toStoredKey(key), null);
        if (stored == null) {
            return null;
        }
        byte[] bytes = Base64.decode(stored, Base64.NO_WRAP);
        IvParameterSpec iv = new IvParameterSpec(Arrays.copyOfRange(bytes, 0, IV_LENGTH));
        byte[] plain = crypt(Cipher.DECRYPT_MODE, iv, Arrays.copyOfRange(bytes, IV_LENGTH, bytes.length));
        return new String(plain, StandardCharsets.UTF_8);
    }

    private String toStoredKey(String key) {
        if (!encryptKeys) {
            return key;
        }
        byte[] encrypted = crypt(Cipher.ENCRYPT_MODE, keyNameIv, key.getBytes(StandardCharsets.UTF_8));
        return Base64.encodeToString(encrypted, Base64.NO_WRAP);
    }

    private byte[] crypt(int mode, IvParameterSpec iv, byte[] input) {
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(mode, secretKey, iv);
            return cipher.doFinal(input);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
