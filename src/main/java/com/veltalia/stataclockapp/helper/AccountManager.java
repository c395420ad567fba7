/*
 * Keeps the signed-in account's state in one place for the rest of the app. Reads go straight to
 * the shared SecuredPreferenceStore, using key constants from VeltaLiaEncryptionManager, and
 * return null when nothing is stored under a key. Setters and save methods hand their values to
 * VeltaLiaEncryptionManager.getInstance. The login, admin and member checks are true whenever any
 * value sits under the matching key. The user record is read back as a JSON string and parsed with
 * Gson on each call, so getUserId and getTracking each parse it anew.
 */
package com.veltalia.stataclockapp.helper;

import android.content.Context;

import com.google.gson.Gson;
import com.veltalia.stataclockapp.VeltaLiaEncryptionManager;
import com.veltalia.stataclockapp.model.Admin;
import com.veltalia.stataclockapp.model.User;

import devliving.online.securedpreferencestore.SecuredPreferenceStore;

/**
 * Reads account state straight from the shared SecuredPreferenceStore by fixed key names. Every
 * write goes through VeltaLiaEncryptionManager instead.
 */
public class AccountManager {
    public static final String STATA_PASSWORD_KEY = "PasswordStata";

    /**
     * Shared by every getUser call to turn the stored JSON string into a User.
     */
    private Gson mGson = new Gson();
    /**
     * Lazily created singleton, shared by all callers of getInstance.
     */
    private static  AccountManager mInstance;

    /**
     * Creates the instance on the first call only, passing the application context. Later calls
     * return that same object and ignore the context they are given.
     */
    public static AccountManager getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new AccountManager(context.getApplicationContext());
        }

        return mInstance;
    }

    /**
     * Keeps nothing from the context, so an instance's only state is its Gson object. Because the
     * constructor is public, callers can also build instances beside the singleton.
     */
    public AccountManager(Context context){

    }

    /**
     * The static setters need a Context only to reach VeltaLiaEncryptionManager.
     */
    public static void setFirstName(Context activity, String firstName){
        VeltaLiaEncryptionManager.getInstance(activity).setFirstName(firstName);

    }

    public static void setLastName(Context activity, String lastName){
        VeltaLiaEncryptionManager.getInstance(activity).setLastName(lastName);
    }

    /**
     * Returns whatever VeltaLiaEncryptionManager computes. This method stores nothing, so the
     * result must be passed to setHashedPassword or setEmailAndPassword to be kept.
     */
    public static String hashPassword(Context activity, String password){
        return VeltaLiaEncryptionManager.getInstance(activity).hashPassword(password);
    }

    public String getFirstName(Context activity){
        return VeltaLiaEncryptionManager.getInstance(activity).getFirstName();
    }

    public String getLastName(Context activity){
        return VeltaLiaEncryptionManager.getInstance(activity).getLastName();
    }

    /**
     * Checks only that an account id is present. Its value is never compared or parsed.
     */
    public boolean userIsLoggedIn(){
        String key = SecuredPreferenceStore.getSharedInstance()
                .getString(VeltaLiaEncryptionManager.STATA_ACCOUNT_KEY,null);

        return key != null;
    }

    public boolean userIsAdmin(){
        String key = SecuredPreferenceStore.getSharedInstance()
                .getString(VeltaLiaEncryptionManager.STATA_ADMIN_PIN_KEY,null);
        return key != null;
    }

    /**
     * Checks only that a user string is stored. It doesn't parse it, so malformed JSON still
     * counts as a member here, while getUser would fail on it.
     */
    public boolean userIsMember(Context activity){
        String key = SecuredPreferenceStore.getSharedInstance()
                .getString(VeltaLiaEncryptionManager.STATA_USER_KEY,null);
        return key != null;
    }

    /**
     * Writes the email first, then the password through setHashedPassword. The password must
     * already be hashed, for example by hashPassword.
     */
    public static void setEmailAndPassword(Context activity, String email, String hashedPassword){
        VeltaLiaEncryptionManager.getInstance(activity).setEmail(email);
        setHashedPassword(activity, hashedPassword);
    }

    public static void setHashedPassword(Context activity, String hashedPassword){
        VeltaLiaEncryptionManager.getInstance(activity).setHashedPassword(hashedPassword);
    }

    public static String getHashedPassword(Context activity){
        return VeltaLiaEncryptionManager.getInstance(activity).getHashedPassword();
    }

    public static void setAccountId(Context activity, String accountId){
        VeltaLiaEncryptionManager.getInstance(activity).setStataAccountId(accountId);
    }

    public static void setClockId(Context activity, String clockId){
        VeltaLiaEncryptionManager.getInstance(activity).setVeltaLiaKey(clockId);
    }

    public static void setAdminPin(Context activity, String adminPin){
        VeltaLiaEncryptionManager.getInstance(activity).setStataAdminPin(adminPin);
    }

    public String getEmail() {
        return SecuredPreferenceStore.getSharedInstance()
                .getString(VeltaLiaEncryptionManager.STATA_EMAIL_KEY,null);
    }

    public String getAccountId() {
        return SecuredPreferenceStore.getSharedInstance()
                .getString(VeltaLiaEncryptionManager.STATA_ACCOUNT_KEY,null);
    }

    public String getAdminPin(){
        return SecuredPreferenceStore.getSharedInstance()
                .getString(VeltaLiaEncryptionManager.STATA_ADMIN_PIN_KEY,null);
    }

    /**
     * Returns a freshly parsed User on each call, or null when none is stored. Changing the
     * returned object doesn't change storage unless it is passed to saveUser.
     */
    public User getUser(){
        String user =  SecuredPreferenceStore.getSharedInstance()
                .getString(VeltaLiaEncryptionManager.STATA_USER_KEY,null);
        if(user == null){
            return null;
        }else{
            return mGson.fromJson(user,User.class);
        }
    }

    /**
     * Returns null rather than throwing when no user is stored.
     */
    public String getUserId(){
        User user = getUser();
        if(user == null){
            return null;
        }else{
            return user.getId();
        }
    }

    public String getClockId() {
        return SecuredPreferenceStore.getSharedInstance()
                .getString(VeltaLiaEncryptionManager.STATA_CLOCK_KEY,null);
    }


    /**
     * Treats a missing user as not tracking.
     */
    public boolean getTracking(){
        User u = getUser();
        if(u == null){
            return false;
        }else{
            return u.isTracking();
        }
    }

    public String getClockName(){
        return SecuredPreferenceStore.getSharedInstance()
                .getString(VeltaLiaEncryptionManager.STATA_CLOCK_NAME,null);
    }

    /**
     * Delegates to a static method, so no Context is needed.
     */
    public void clearAllMembers(){
        VeltaLiaEncryptionManager.clearAllMembers();
    }

    public void saveUser(Context context, User user){
        VeltaLiaEncryptionManager.getInstance(context).storeUser(user);
    }

    /**
     * Stores the admin record, then records its PIN in a separate call. The admin must not be
     * null, because its getAdminPin is read.
     */
    public void saveAdmin(Context context, Admin admin){
        VeltaLiaEncryptionManager.getInstance(context).storeAdmin(admin);
        setAdminPin(context,admin.getAdminPin());
    }

    /**
     * Writes the clock id, then the clock name, each through its own setter.
     */
    public void saveClock(Context context, String clockName, String clockId, String accountId){
        setClockId(context,clockId);
        setClockName(context,clockName);
    }

    public void setClockName(Context context, String clockName){
        VeltaLiaEncryptionManager.getInstance(context).setVeltaLiaName(clockName);
    }

}
