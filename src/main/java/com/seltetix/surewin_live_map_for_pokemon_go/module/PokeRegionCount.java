/*
 * Carries a count of pokes at one point, and getPosition turns the boxed coordinates into a LatLng
 * on the first call. It caches that LatLng in a transient field, so serialization skips it.
 */
package com.seltetix.surewin_live_map_for_pokemon_go.module;

import com.google.android.gms.maps.model.LatLng;

public class PokeRegionCount {
    private Double latitude;
    private Double longitude;
    private Integer count;

    public Double getLatitude() {
        return latitude;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    public Integer getCount() {
        return count;
    }

    public void setCount(Integer count) {
        this.count = count;
    }

    private transient LatLng latLng;
    /**
     * Both coordinates must be non-null on the first call, because unboxing a null Double throws.
     */
    public LatLng getPosition() {
        if (latLng == null) {
            latLng = new LatLng(getLatitude().doubleValue(), getLongitude().doubleValue());
        }

        return latLng;
    }
}
