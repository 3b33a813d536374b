// Stand-in for Google Play services maps (a renderer): the view SupportMapFragment shows. It
// draws a plain light background and each marker's icon at its projected point, lowest zIndex
// first, and turns a tap into a marker click or a map click.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.google.android.gms.maps.model.Marker;

import java.util.List;

class MapCanvasView extends View {

    private static final int BACKGROUND_COLOR = Color.rgb(0xEE, 0xEE, 0xE6);
    private static final int DEFAULT_PIN_COLOR = Color.rgb(0xEA, 0x43, 0x35);
    private static final int DEFAULT_PIN_SIZE_DP = 24;

    private final GoogleMap map;
    private final Bitmap defaultPin;
    private final int touchSlop;

    private float downX;
    private float downY;

    MapCanvasView(Context context) {
        super(context);
        map = new GoogleMap(this);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

        // A marker added without an icon is drawn as a solid red circle.
        int size = Math.round(DEFAULT_PIN_SIZE_DP * getResources().getDisplayMetrics().density);
        defaultPin = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(DEFAULT_PIN_COLOR);
        new Canvas(defaultPin).drawCircle(size / 2f, size / 2f, size / 2f, paint);
    }

    GoogleMap getMap() {
        return map;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(BACKGROUND_COLOR);
        Projection projection = map.getProjection();
        for (Marker marker : map.markersInDrawOrder()) {
            Point point = projection.toScreenLocation(marker.getPosition());
            RectF rect = iconRect(marker, point);
            canvas.save();
            canvas.rotate(marker.getRotation(), point.x, point.y);
            canvas.drawBitmap(iconOf(marker), rect.left, rect.top, null);
            canvas.restore();
        }
    }

    /**
     * A press and release within the touch slop is a tap. The release goes to the topmost marker
     * whose icon covers the point, or else to the map.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                return true;
            case MotionEvent.ACTION_UP:
                if (Math.abs(event.getX() - downX) <= touchSlop && Math.abs(event.getY() - downY) <= touchSlop) {
                    tap(event.getX(), event.getY());
                }
                return true;
            // Drags and pinches move nothing here; the real map view pans and zooms the camera
            // with them.
            default:
                return super.onTouchEvent(event);
        }
    }

    private void tap(float x, float y) {
        Projection projection = map.getProjection();
        List<Marker> ordered = map.markersInDrawOrder();
        for (int i = ordered.size() - 1; i >= 0; i--) {
            Marker marker = ordered.get(i);
            Point point = projection.toScreenLocation(marker.getPosition());
            if (iconRect(marker, point).contains(x, y)) {
                map.clickMarker(marker);
                return;
            }
        }
        map.clickMap(projection.fromScreenLocation(new Point(Math.round(x), Math.round(y))));
    }

    private Bitmap iconOf(Marker marker) {
        if (marker.getIcon() == null) {
            return defaultPin;
        }
        return marker.getIcon().getBitmap();
    }

    // The unrotated icon, placed so that its anchor lies on point.
    private RectF iconRect(Marker marker, Point point) {
        Bitmap icon = iconOf(marker);
        float left = point.x - marker.getAnchorU() * icon.getWidth();
        float top = point.y - marker.getAnchorV() * icon.getHeight();
        return new RectF(left, top, left + icon.getWidth(), top + icon.getHeight());
    }
}
