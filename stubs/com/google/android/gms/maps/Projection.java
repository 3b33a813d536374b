// Stand-in for Google Play services maps (a renderer): converts between map points and pixels of
// the map view. Web Mercator with 256 px tiles: the whole world is 256 * 2^zoom px wide, and the
// camera target sits at the centre of the view.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {

    private final double worldSize;
    private final double centreX;
    private final double centreY;
    private final int width;
    private final int height;

    /**
     * Only target and zoom shape the mapping; the real projection also takes the camera's tilt and
     * bearing into account.
     */
    Projection(LatLng target, float zoom, int width, int height) {
        this.worldSize = 256 * Math.pow(2, zoom);
        this.centreX = worldX(target.longitude);
        this.centreY = worldY(target.latitude);
        this.width = width;
        this.height = height;
    }

    public VisibleRegion getVisibleRegion() {
        LatLng southwest = fromScreenLocation(new Point(0, height));
        LatLng northeast = fromScreenLocation(new Point(width, 0));
        return new VisibleRegion(new LatLngBounds(southwest, northeast));
    }

    public Point toScreenLocation(LatLng location) {
        double x = worldX(location.longitude) - centreX + width / 2.0;
        double y = worldY(location.latitude) - centreY + height / 2.0;
        return new Point((int) Math.round(x), (int) Math.round(y));
    }

    public LatLng fromScreenLocation(Point point) {
        double x = centreX + point.x - width / 2.0;
        double y = centreY + point.y - height / 2.0;
        double longitude = x / worldSize * 360 - 180;
        double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / worldSize))));
        return new LatLng(latitude, longitude);
    }

    // Pixels from the world's west edge (longitude -180).
    private double worldX(double longitude) {
        return (longitude + 180) / 360 * worldSize;
    }

    // Pixels from the world's north edge. The sine is kept off +-1, where the Mercator y is
    // infinite.
    private double worldY(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        sin = Math.max(-0.9999, Math.min(0.9999, sin));
        return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * worldSize;
    }
}
