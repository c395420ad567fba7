/*
 * Handles broadcasts that carry fused location results. Only an intent with the processing action
 * and a LocationResult gets through, and each location in the batch is posted to the server
 * through the Api singleton, one call per location.
 */
package com.veltalia.stataclockapp.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;

import com.google.android.gms.location.LocationResult;
import com.veltalia.stataclockapp.api.Api;

/**
 * Receives the location updates requested by MainActivity and sends each one to the server.
 */
public class LocationUpdatesBroadcastReceiver extends BroadcastReceiver {
    public static final String ACTION_PROCESS_UPDATES =
            "com.google.android.gms.location.sample.backgroundlocationupdates.action.PROCESS_UPDATES";

    @Override
    public void onReceive(Context context, Intent intent) {
        // The action must match the one the sending PendingIntent used; any other broadcast, or
        // one without a result, is ignored.
        if (intent != null && ACTION_PROCESS_UPDATES.equals(intent.getAction()) && LocationResult.hasResult(intent)) {
            LocationResult result = LocationResult.extractResult(intent);
            for (Location location : result.getLocations()) {
                Api.getInstance(context).sendLocationToServer(location);
            }
        }
    }
}
