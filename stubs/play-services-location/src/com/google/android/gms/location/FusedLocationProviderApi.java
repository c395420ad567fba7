/*
 * Stand-in for Google Play services' fused location provider: requests and removes updates and
 * reads the last location through Android's LocationManager, so a location the phone reports
 * reaches the PendingIntent's receiver (see LocationResult). Only the members the app calls.
 */
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.common.api.GoogleApiClient;

public class FusedLocationProviderApi {

    private static LocationManager locationManager(GoogleApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * High accuracy asks the GPS provider, anything else the network provider. Throws
     * SecurityException without location permission.
     */
    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, PendingIntent callbackIntent) {
        String provider = request.getPriority() == LocationRequest.PRIORITY_HIGH_ACCURACY
                ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
        locationManager(client).requestLocationUpdates(provider, request.getFastestInterval(), 0, callbackIntent);
    }

    public void removeLocationUpdates(GoogleApiClient client, PendingIntent callbackIntent) {
        locationManager(client).removeUpdates(callbackIntent);
    }

    /**
     * The newest of the providers' last known locations, or null when none has one.
     */
    public Location getLastLocation(GoogleApiClient client) {
        LocationManager manager = locationManager(client);
        Location newest = null;
        for (String provider : manager.getProviders(true)) {
            Location location = manager.getLastKnownLocation(provider);
            if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                newest = location;
            }
        }
        return newest;
    }
}
