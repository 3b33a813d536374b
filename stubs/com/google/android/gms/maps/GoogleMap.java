// Stand-in for Google Play services maps (a renderer): the map owned by a MapCanvasView. It keeps
// the camera, the markers and the listeners; the view draws the markers and reports taps. There
// are no map tiles and no camera animation: a camera change jumps at once, and a camera move ends
// with the camera-idle listener, posted to the main looper.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class GoogleMap {

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    public interface OnMarkerClickListener {
        /**
         * Returning false lets the map do its default, which moves the camera to the marker.
         */
        boolean onMarkerClick(Marker marker);
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    private final MapCanvasView view;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    /**
     * In the order added; Marker.remove() takes a marker out of this list.
     */
    private final ArrayList<Marker> markers = new ArrayList<Marker>();

    private LatLng cameraTarget = new LatLng(0, 0);
    private float cameraZoom = 2f;

    private OnMapClickListener onMapClickListener;
    private OnMarkerClickListener onMarkerClickListener;
    private OnCameraIdleListener onCameraIdleListener;

    private final Runnable redraw = new Runnable() {
        @Override
        public void run() {
            view.postInvalidate();
        }
    };

    // The listener is read when the call runs, so one set right after a camera change still hears
    // of it. Moves made before it runs share a single call.
    private final Runnable cameraIdle = new Runnable() {
        @Override
        public void run() {
            if (onCameraIdleListener != null) {
                onCameraIdleListener.onCameraIdle();
            }
        }
    };

    GoogleMap(MapCanvasView view) {
        this.view = view;
    }

    public CameraPosition getCameraPosition() {
        return new CameraPosition(cameraTarget, cameraZoom);
    }

    public void moveCamera(CameraUpdate update) {
        applyCamera(update);
    }

    /**
     * Not animated: the camera is set at once, as with moveCamera.
     */
    public void animateCamera(CameraUpdate update) {
        applyCamera(update);
    }

    private void applyCamera(CameraUpdate update) {
        cameraTarget = update.target;
        if (update.zoom != null) {
            // Any zoom is taken as given; the real map clamps it between its minimum and maximum
            // zoom levels.
            cameraZoom = update.zoom;
        }
        redraw.run();
        mainHandler.removeCallbacks(cameraIdle);
        mainHandler.post(cameraIdle);
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, markers, redraw);
        markers.add(marker);
        redraw.run();
        return marker;
    }

    /**
     * For the host (tests and the start program): the markers now on the map, in the order added.
     */
    public List<Marker> getMarkers() {
        return new ArrayList<Marker>(markers);
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    /**
     * A snapshot for the current camera and view size. Before the view is laid out, the display
     * size stands in for it.
     */
    public Projection getProjection() {
        DisplayMetrics metrics = view.getResources().getDisplayMetrics();
        int width = view.getWidth() > 0 ? view.getWidth() : metrics.widthPixels;
        int height = view.getHeight() > 0 ? view.getHeight() : metrics.heightPixels;
        return new Projection(cameraTarget, cameraZoom, width, height);
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        onMapClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        onCameraIdleListener = listener;
    }

    /**
     * The markers from bottom to top: by zIndex, and in the order added within one zIndex.
     */
    List<Marker> markersInDrawOrder() {
        ArrayList<Marker> ordered = new ArrayList<Marker>(markers);
        // The real map gives no fixed order among markers with the same zIndex.
        Collections.sort(ordered, new Comparator<Marker>() {
            @Override
            public int compare(Marker marker1, Marker marker2) {
                return Float.compare(marker1.getZIndex(), marker2.getZIndex());
            }
        });
        return ordered;
    }

    // Called by the view for a tap on a marker.
    void clickMarker(Marker marker) {
        boolean consumed = onMarkerClickListener != null && onMarkerClickListener.onMarkerClick(marker);
        if (!consumed) {
            // No info window opens here; the real map's default also shows the marker's info
            // window.
            animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
        }
    }

    // Called by the view for a tap on no marker.
    void clickMap(LatLng latLng) {
        if (onMapClickListener != null) {
            onMapClickListener.onMapClick(latLng);
        }
    }
}
