// Stand-in for Google Play services maps (a renderer): the fragment that shows the map. Its view
// is a MapCanvasView, and getMapAsync hands over that view's GoogleMap.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public class SupportMapFragment extends Fragment {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Callbacks asked for before the view exists.
     */
    private final ArrayList<OnMapReadyCallback> waitingCallbacks = new ArrayList<OnMapReadyCallback>();
    private MapCanvasView mapView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mapView = new MapCanvasView(inflater.getContext());
        for (OnMapReadyCallback callback : waitingCallbacks) {
            deliverMap(callback);
        }
        waitingCallbacks.clear();
        return mapView;
    }

    /**
     * The callback always runs later on the main looper, never inside this call.
     */
    public void getMapAsync(OnMapReadyCallback callback) {
        // No thread check is made; the real fragment throws IllegalStateException when getMapAsync
        // is called off the main thread.
        if (mapView != null) {
            deliverMap(callback);
        } else {
            waitingCallbacks.add(callback);
        }
    }

    private void deliverMap(final OnMapReadyCallback callback) {
        final GoogleMap map = mapView.getMap();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(map);
            }
        });
    }
}
