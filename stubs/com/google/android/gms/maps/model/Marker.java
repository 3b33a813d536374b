// Stand-in for Google Play services maps (a renderer): a marker placed on the map. Every change
// to what it shows redraws the map; remove() takes it off the map.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {

    private final List<Marker> markersOnMap;
    private final Runnable redraw;

    private LatLng position;
    private BitmapDescriptor icon;
    private final float zIndex;
    private final float anchorU;
    private final float anchorV;
    private float rotation = 0f;
    private Object tag;

    /**
     * Called by GoogleMap.addMarker, which has already put the marker into markersOnMap. redraw
     * asks the map view to draw again.
     */
    public Marker(MarkerOptions options, List<Marker> markersOnMap, Runnable redraw) {
        this.markersOnMap = markersOnMap;
        this.redraw = redraw;
        this.position = options.getPosition();
        this.icon = options.getIcon();
        this.zIndex = options.getZIndex();
        this.anchorU = options.getAnchorU();
        this.anchorV = options.getAnchorV();
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
        redraw.run();
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
        redraw.run();
    }

    /**
     * Degrees clockwise around the anchor point.
     */
    public void setRotation(float rotation) {
        this.rotation = rotation;
        redraw.run();
    }

    public void remove() {
        markersOnMap.remove(this);
        redraw.run();
    }

    /**
     * Null for a marker added without an icon, which the map draws as a red pin.
     */
    public BitmapDescriptor getIcon() {
        return icon;
    }

    public float getZIndex() {
        return zIndex;
    }

    public float getAnchorU() {
        return anchorU;
    }

    public float getAnchorV() {
        return anchorV;
    }

    public float getRotation() {
        return rotation;
    }
}
