/*
 * Keeps one boolean flag under a fixed key in the default shared preferences, written by
 * setRequesting and read back by getRequesting.
 */
package com.veltalia.stataclockapp.helper;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Remembers in the app's shared preferences whether location updates have been requested.
 */
public class LocationRequestHelper {
    private static final String KEY_LOCATION_UPDATES_REQUESTED = "location-updates-requested";

    public static void setRequesting(Context context, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putBoolean(KEY_LOCATION_UPDATES_REQUESTED, value)
                .apply();
    }

    public static boolean getRequesting(Context context) {
        // Reads false until setRequesting has stored a value, as on a first run.
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(KEY_LOCATION_UPDATES_REQUESTED, false);
    }
}
