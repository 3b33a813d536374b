/*
 * Reloads data when the map camera comes to rest, but only if the visible bounds differ from those
 * of the last reload.
 */
package com.seltetix.surewin_live_map_for_pokemon_go;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLngBounds;

public class MapCameraIdleHandler implements GoogleMap.OnCameraIdleListener {

    private MainActivity activity;
    private LatLngBounds prevLatLngBounds;
    private GoogleMap mMap;

    public MapCameraIdleHandler(MainActivity activity) {
        this.activity = activity;
        mMap = activity.getmMap();
    }

    @Override
    public void onCameraIdle() {

        LatLngBounds latLngBounds = mMap.getProjection().getVisibleRegion().latLngBounds;
        // prevLatLngBounds starts null, so the first idle always reloads; a later idle with
        // unchanged bounds does nothing.
        if(!latLngBounds.equals(prevLatLngBounds)){
            prevLatLngBounds = latLngBounds;
            activity.loadPokeData(false);
        }

    }

}
