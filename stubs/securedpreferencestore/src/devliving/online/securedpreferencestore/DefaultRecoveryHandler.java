/*
 * Stand-in for the secured preference store library's default recovery: when a stored value can
 * no longer be decrypted, the store is wiped so the app starts over as logged out.
 */
package devliving.online.securedpreferencestore;

import android.content.SharedPreferences;
import android.util.Log;

public class DefaultRecoveryHandler {

    void recover(Exception cause, SharedPreferences prefs) {
        Log.e("SecuredPreferenceStore", "Stored value unreadable, clearing the store", cause);
        prefs.edit().clear().apply();
    }
}
