/*
 * Stand-in for the secured preference store library, which no registry serves: strings kept in
 * the app's shared preferences under the given file name, encrypted with AES under a key made from
 * the given seed. Only the members the app calls.
 */
package devliving.online.securedpreferencestore;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Strings are stored under prefix_key as Base64 of a random 12-byte IV followed by the AES-GCM
 * ciphertext and its 128-bit tag. A value that fails to decode or decrypt makes the recovery
 * handler clear the store, and the default is returned.
 */
public class SecuredPreferenceStore {
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    private static final int IV_LENGTH = 12;
    private static final int TAG_BITS = 128;

    private static SecuredPreferenceStore sharedInstance;

    private final SharedPreferences prefs;
    private final String keyPrefix;
    private final SecretKeySpec key;
    private final DefaultRecoveryHandler recoveryHandler;
    private final SecureRandom random = new SecureRandom();

    public static class MigrationFailedException extends Exception {
        public MigrationFailedException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    private SecuredPreferenceStore(Context context, String storeName, String keyPrefix, byte[] seed,
                                   DefaultRecoveryHandler recoveryHandler) throws NoSuchAlgorithmException {
        this.prefs = context.getSharedPreferences(storeName, Context.MODE_PRIVATE);
        this.keyPrefix = keyPrefix;
        // The key is the first 16 bytes of the seed's SHA-256 digest, so AES-128, and the same
        // seed always gives the same key.
        this.key = new SecretKeySpec(Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(seed), 16), "AES");
        this.recoveryHandler = recoveryHandler;
    }

    public static void init(Context context, String storeName, String keyPrefix, byte[] seed,
                            DefaultRecoveryHandler recoveryHandler)
            throws IOException, CertificateException, NoSuchAlgorithmException, KeyStoreException,
            UnrecoverableEntryException, InvalidAlgorithmParameterException, NoSuchPaddingException,
            InvalidKeyException, NoSuchProviderException, MigrationFailedException {
        // Of all the checked exceptions declared here, only NoSuchAlgorithmException can actually
        // arise, from the digest lookup in the constructor.
        sharedInstance = new SecuredPreferenceStore(context.getApplicationContext(), storeName, keyPrefix, seed, recoveryHandler);
    }

    public static SecuredPreferenceStore getSharedInstance() {
        if (sharedInstance == null) {
            throw new IllegalStateException("SecuredPreferenceStore is not initialized");
        }
        return sharedInstance;
    }

    public String getString(String key, String defaultValue) {
        String stored = prefs.getString(storedKey(key), null);
        if (stored == null) {
            return defaultValue;
        }
        try {
            byte[] data = Base64.decode(stored, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, this.key, new GCMParameterSpec(TAG_BITS, data, 0, IV_LENGTH));
            return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            recoveryHandler.recover(e, prefs);
            return defaultValue;
        }
    }

    public Editor edit() {
        return new Editor(prefs.edit());
    }

    private String storedKey(String key) {
        return keyPrefix + "_" + key;
    }

    private String encrypt(String value) {
        try {
            byte[] iv = new byte[IV_LENGTH];
            random.nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, iv));
            byte[] encrypted = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
            byte[] data = Arrays.copyOf(iv, IV_LENGTH + encrypted.length);
            System.arraycopy(encrypted, 0, data, IV_LENGTH, encrypted.length);
            return Base64.encodeToString(data, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Could not encrypt a preference", e);
        }
    }

    /**
     * Encrypts each value as it is put. A null value removes the entry.
     */
    public class Editor {
        private final SharedPreferences.Editor editor;

        Editor(SharedPreferences.Editor editor) {
            this.editor = editor;
        }

        public Editor putString(String key, String value) {
            if (value == null) {
                editor.remove(storedKey(key));
            } else {
                editor.putString(storedKey(key), encrypt(value));
            }
            return this;
        }

        public void apply() {
            editor.apply();
        }
    }
}
