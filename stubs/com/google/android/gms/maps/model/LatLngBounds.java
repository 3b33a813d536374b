// Stand-in for Google Play services maps (a renderer): a rectangle of latitude and longitude,
// given by its south-west and north-east corners and compared by value.
package com.google.android.gms.maps.model;

public final class LatLngBounds {

    public final LatLng southwest;
    public final LatLng northeast;

    public LatLngBounds(LatLng southwest, LatLng northeast) {
        // Keeps the corners as given, unlike the maps library, which throws
        // IllegalArgumentException when the north-east latitude lies below the south-west
        // latitude.
        this.southwest = southwest;
        this.northeast = northeast;
    }

    /**
     * Edges count as inside. When the west edge lies east of the east edge, the bounds cross the
     * 180th meridian and the longitude range wraps.
     */
    public boolean contains(LatLng point) {
        boolean latInside = southwest.latitude <= point.latitude && point.latitude <= northeast.latitude;
        boolean lngInside;
        if (southwest.longitude <= northeast.longitude) {
            lngInside = southwest.longitude <= point.longitude && point.longitude <= northeast.longitude;
        } else {
            lngInside = southwest.longitude <= point.longitude || point.longitude <= northeast.longitude;
        }
        return latInside && lngInside;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof LatLngBounds)) {
            return false;
        }
        LatLngBounds other = (LatLngBounds) o;
        return southwest.equals(other.southwest) && northeast.equals(other.northeast);
    }

    @Override
    public int hashCode() {
        return 31 * southwest.hashCode() + northeast.hashCode();
    }

    @Override
    public String toString() {
        return "LatLngBounds{southwest=" + southwest + ", northeast=" + northeast + "}";
    }
}
