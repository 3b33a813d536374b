// Stand-in for Google Play services location (a device service): hears location updates asked
// for through LocationServices.FusedLocationApi.
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {

    void onLocationChanged(Location location);
}
