// Stand-in for Google Play services maps (a renderer): the part of the world the map view shows.
package com.google.android.gms.maps.model;

public final class VisibleRegion {

    /**
     * The rectangle spanned by the view's bottom-left and top-right corners.
     */
    public final LatLngBounds latLngBounds;

    /**
     * Only the bounds are kept, unlike the maps library, whose VisibleRegion also holds the four
     * corner points nearLeft, nearRight, farLeft and farRight.
     */
    public VisibleRegion(LatLngBounds latLngBounds) {
        this.latLngBounds = latLngBounds;
    }
}
