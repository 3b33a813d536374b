// Stand-in for Google Play services location (a device service): location updates. They come
// from the platform LocationManager's GPS provider, delivered on the main looper, so a location
// the platform reports (on a host, one that it simulates) reaches the app's listener.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;

public final class FusedLocationProviderApi {

    /**
     * The platform listener registered for each app listener.
     */
    private final HashMap<LocationListener, android.location.LocationListener> platformListeners =
            new HashMap<LocationListener, android.location.LocationListener>();

    FusedLocationProviderApi() {
    }

    /**
     * Asking again with the same listener replaces the earlier request. Every fix is passed on:
     * the platform is asked with no minimum time or distance. Throws SecurityException without
     * the location permission.
     */
    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request,
                                       final LocationListener listener) {
        // Neither this method nor removeLocationUpdates checks that the client is connected; the
        // real API throws IllegalStateException when it is not.
        removeLocationUpdates(client, listener);
        android.location.LocationListener platformListener = new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                listener.onLocationChanged(location);
            }
        };
        locationManager(client).requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0,
                platformListener, Looper.getMainLooper());
        platformListeners.put(listener, platformListener);
    }

    public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        android.location.LocationListener platformListener = platformListeners.remove(listener);
        if (platformListener != null) {
            locationManager(client).removeUpdates(platformListener);
        }
    }

    private LocationManager locationManager(GoogleApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }
}
