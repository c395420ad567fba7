/*
 * Wraps the encrypted preference store that holds the signed-in account's credentials, ids and
 * names, plus cached Admin and User objects. The single instance sets up the library's shared
 * store in its constructor. After that, every method fetches
 * SecuredPreferenceStore.getSharedInstance() and reads or writes one of the public key strings,
 * which Api also reads directly when it adds request headers. Objects are saved as Gson JSON
 * strings and passwords as lowercase hex MD5 digests. logout and clearAllMembers erase overlapping
 * key sets; the second keeps email, password, account id and clock name.
 */
package com.veltalia.stataclockapp;

import android.content.Context;

import com.google.gson.Gson;
import com.veltalia.stataclockapp.model.Admin;
import com.veltalia.stataclockapp.model.User;

import devliving.online.securedpreferencestore.DefaultRecoveryHandler;
import devliving.online.securedpreferencestore.SecuredPreferenceStore;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;

import javax.crypto.NoSuchPaddingException;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;

public class VeltaLiaEncryptionManager {
    /**
     * Created lazily by getInstance; nothing here resets it once set.
     */
    private static VeltaLiaEncryptionManager mInstance;

    public static final String STATA_EMAIL_KEY = "EmailStata";
    public static final String STATA_PASSWORD_KEY = "PasswordStata";
    public static final String STATA_ACCOUNT_KEY = "AccountStata";
    public static final String STATA_CLOCK_KEY = "ClockStata";
    public static final String STATA_ADMIN_PIN_KEY = "AdminPinStata";
    public static final String STATA_ADMIN_KEY = "AdminStata";
    public static final String STATA_USER_KEY = "UsersStata";
    public static final String STATA_FIRST_NAME_KEY = "FirstNameStata";
    public static final String STATA_LAST_NAME_KEY = "LastNameStata";
    public static final String STATA_CLOCK_NAME = "ClockNameStata";

    private static final String STORE_SEED_KEY_STR = "StataSecureStoreSeedKey";
    private static final String STORE_FILE_NAME = "StataSecureStore";
    private static final String STORE_KEY_PREFIX = "sca";

    private Gson gson;

    /**
     * Builds the manager on the first call with the given context and returns that same instance
     * afterwards, ignoring the contexts passed later; VeltaLiaApplication makes the first call.
     */
    public static VeltaLiaEncryptionManager getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new VeltaLiaEncryptionManager(context);
        }

        return mInstance;
    }

    /**
     * The store is set up before any method can reach it; gson is needed by storeAdmin, getAdmin,
     * storeUser and getUser.
     */
    private VeltaLiaEncryptionManager(Context context) {
        setupEncryption(context);

        gson = new Gson();
    }

    private void setupEncryption(Context context) {
        try {
            // Opens or creates the named encrypted preferences file and makes it the library's
            // shared instance, which every getSharedInstance call in this class returns.
            // DefaultRecoveryHandler is given for cases where the library cannot recover its keys.
            SecuredPreferenceStore.init(
                    context,
                    STORE_FILE_NAME,
                    STORE_KEY_PREFIX,
                    STORE_SEED_KEY_STR.getBytes(),
                    new DefaultRecoveryHandler());
        } catch (IOException e) {
            // Each failure is only printed, so the constructor still finishes and returns a
            // manager even when the store did not initialize.
            e.printStackTrace();
        } catch (CertificateException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (KeyStoreException e) {
            e.printStackTrace();
        } catch (UnrecoverableEntryException e) {
            e.printStackTrace();
        } catch (InvalidAlgorithmParameterException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (NoSuchProviderException e) {
            e.printStackTrace();
        } catch (SecuredPreferenceStore.MigrationFailedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each setter writes one key and commits with apply, the SharedPreferences-style commit that
     * persists in the background without returning a result.
     */
    public void setEmail(String email) {
        SecuredPreferenceStore store = SecuredPreferenceStore.getSharedInstance();
        store.edit().putString(STATA_EMAIL_KEY, email).apply();
    }

    /**
     * Stored under STATA_CLOCK_KEY, which Api's interceptor adds as the Clock header for logged-in
     * requests.
     */
    public void setVeltaLiaKey(String clockId) {
        SecuredPreferenceStore store = SecuredPreferenceStore.getSharedInstance();
        store.edit().putString(STATA_CLOCK_KEY, clockId).apply();
    }

    public void setVeltaLiaName(String clockName) {
        SecuredPreferenceStore store = SecuredPreferenceStore.getSharedInstance();
        store.edit().putString(STATA_CLOCK_NAME, clockName).apply();
    }

    public void setStataAccountId(String accountId) {
        SecuredPreferenceStore store = SecuredPreferenceStore.getSharedInstance();
        store.edit().putString(STATA_ACCOUNT_KEY, accountId).apply();
    }

    public void setStataAdminPin(String adminPin) {
        SecuredPreferenceStore store = SecuredPreferenceStore.getSharedInstance();
        store.edit().putString(STATA_ADMIN_PIN_KEY, adminPin).apply();
    }

    /**
     * Writes null to all ten key constants this class declares, each through its own editor and
     * apply.
     */
    public void logout() {
        SecuredPreferenceStore store = SecuredPreferenceStore.getSharedInstance();
        store.edit().putString(STATA_EMAIL_KEY, null).apply();
        store.edit().putString(STATA_PASSWORD_KEY, null).apply();
        store.edit().putString(STATA_ACCOUNT_KEY, null).apply();
        store.edit().putString(STATA_CLOCK_KEY, null).apply();
        store.edit().putString(STATA_ADMIN_PIN_KEY, null).apply();
        store.edit().putString(STATA_ADMIN_KEY, null).apply();
        store.edit().putString(STATA_USER_KEY, null).apply();
        store.edit().putString(STATA_FIRST_NAME_KEY, null).apply();
        store.edit().putString(STATA_LAST_NAME_KEY, null).apply();
        store.edit().putString(STATA_CLOCK_NAME, null).apply();
    }

    /**
     * Static, unlike the other methods, so it runs without an instance but relies on the shared
     * store the constructor set up. Erases six keys: clock id, admin pin, cached admin and user,
     * first and last name.
     */
    public static void clearAllMembers() {
        SecuredPreferenceStore store = SecuredPreferenceStore.getSharedInstance();
        store.edit().putString(STATA_CLOCK_KEY, null).apply();
        store.edit().putString(STATA_ADMIN_PIN_KEY, null).apply();
        store.edit().putString(STATA_ADMIN_KEY, null).apply();
        store.edit().putString(STATA_USER_KEY, null).apply();
        store.edit().putString(STATA_FIRST_NAME_KEY, null).apply();
        store.edit().putString(STATA_LAST_NAME_KEY, null).apply();
    }

    /**
     * Hashes the string with DigestUtils, then hex-encodes the 16-byte digest into 32 lowercase
     * characters, two per byte; for example, a digest byte 0x0f becomes "0f".
     */
    private static String md5(String input) {
        byte[] digest = DigestUtils.md5(input);
        return new String(Hex.encodeHex(digest));
    }

    /**
     * Serializes the whole Admin with Gson into one JSON string under STATA_ADMIN_KEY, replacing
     * any earlier value.
     */
    public void storeAdmin(Admin admin) {
        SecuredPreferenceStore store = SecuredPreferenceStore.getSharedInstance();
        String json = gson.toJson(admin);
        store.edit().putString(STATA_ADMIN_KEY, json).apply();
    }

    /**
     * Returns null when nothing was stored; otherwise Gson builds a new Admin from the JSON, so
     * changes to it are not saved until storeAdmin is called again.
     */
    public Admin getAdmin() {
        SecuredPreferenceStore store = SecuredPreferenceStore.getSharedInstance();
        String saved = store.getString(STATA_ADMIN_KEY, null);

        return saved != null ? gson.fromJson(saved, Admin.class) : null;
    }

    /**
     * Same JSON round trip as getAdmin, for the cached User under STATA_USER_KEY.
     */
    public User getUser() {
        SecuredPreferenceStore store = SecuredPreferenceStore.getSharedInstance();
        String saved = store.getString(STATA_USER_KEY, null);

        return saved != null ? gson.fromJson(saved, User.class) : null;
    }

    public void storeUser(User user) {
        SecuredPreferenceStore store = SecuredPreferenceStore.getSharedInstance();
        String json = gson.toJson(user);
        store.edit().putString(STATA_USER_KEY, json).apply();
    }

    /**
     * Null when no account id was stored, whereas Api's interceptor defaults the Account header to
     * an empty string.
     */
    public String getAccountId() {
        SecuredPreferenceStore store = SecuredPreferenceStore.getSharedInstance();
        return store.getString(STATA_ACCOUNT_KEY, null);
    }

    public void setFirstName(String firstName) {
        SecuredPreferenceStore store = SecuredPreferenceStore.getSharedInstance();
        store.edit().putString(STATA_FIRST_NAME_KEY, firstName).apply();
    }

    public void setLastName(String lastName) {
        SecuredPreferenceStore store = SecuredPreferenceStore.getSharedInstance();
        store.edit().putString(STATA_LAST_NAME_KEY, lastName).apply();
    }

    public String getFirstName() {
        SecuredPreferenceStore store = SecuredPreferenceStore.getSharedInstance();
        return store.getString(STATA_FIRST_NAME_KEY, null);
    }

    public String getLastName() {
        SecuredPreferenceStore store = SecuredPreferenceStore.getSharedInstance();
        return store.getString(STATA_LAST_NAME_KEY, null);
    }

    /**
     * True only when some value is found under the password key; setHashedPassword and logout both
     * write that key.
     */
    public boolean isLegacyUser() {
        SecuredPreferenceStore store = SecuredPreferenceStore.getSharedInstance();
        return store.getString(STATA_PASSWORD_KEY, null) != null;
    }

    /**
     * Stores the hex digest from md5 rather than the given text, so getHashedPassword returns the
     * digest.
     */
    public void setHashedPassword(String password){
        SecuredPreferenceStore store = SecuredPreferenceStore.getSharedInstance();
        store.edit().putString(STATA_PASSWORD_KEY, md5(password)).apply();
    }

    /**
     * Defaults to an empty string rather than null, unlike the other getters.
     */
    public String getHashedPassword() {
        SecuredPreferenceStore store = SecuredPreferenceStore.getSharedInstance();
        return store.getString(STATA_PASSWORD_KEY, "");
    }

    /**
     * Returns the same digest that setHashedPassword would store, without writing anything.
     */
    public String hashPassword(String password) {
        return md5(password);
    }
}
