// Stand-in for Google Play services maps (a renderer): a camera change made by
// CameraUpdateFactory and applied by GoogleMap.moveCamera or animateCamera.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {

    final LatLng target;
    /**
     * Null keeps the current zoom.
     */
    final Float zoom;

    CameraUpdate(LatLng target, Float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
