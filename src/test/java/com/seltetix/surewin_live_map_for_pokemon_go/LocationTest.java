/*
 * Tests the my-location button through its states: first a permission request, then a GPS-off
 * dialog, then tracking GPS fixes with a marker that turns with the compass. A tapped custom pin
 * replaces the GPS marker. The helpers feed fake GPS fixes and sensor readings into Robolectric's
 * shadow services, and read back the location marker and camera.
 */
package com.seltetix.surewin_live_map_for_pokemon_go;

import android.Manifest;
import android.content.Context;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowSensor;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LocationTest extends AppTest {
    /**
     * Order matters: assertArrayEquals compares it with the request's permissions element by
     * element.
     */
    static final String[] PERMISSIONS = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    /**
     * Turns the GPS provider on or off and returns the shadow manager, which locate needs to send
     * fixes.
     */
    static ShadowLocationManager gps(MainActivity main, boolean enabled) {
        ShadowLocationManager manager = shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE));
        manager.setProviderEnabled(LocationManager.GPS_PROVIDER, enabled);
        return manager;
    }

    static void locate(ShadowLocationManager manager, double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        // Delivers the fix to every registered location listener.
        manager.simulateLocation(location);
        idle(50);
    }

    /**
     * Sends an accelerometer reading of gravity straight down, as for a device lying flat, and
     * then the given magnetic field. It returns the location marker's rotation after both
     * readings.
     */
    static float turn(MainActivity main, float... magneticField) {
        SensorManager manager = (SensorManager) main.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(manager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)).setValues(new float[]{0, 0, 9.8f}).build());
        shadowOf(manager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD)).setValues(magneticField).build());
        return main.getLocationMarker().getRotation();
    }

    @Test
    public void myLocation() throws Exception {
        startServer(1, Arrays.asList(143));
        MainActivity main = startMain();
        View button = main.findViewById(R.id.my_location_btn);
        click(main, R.id.my_location_btn);
        // Without granted permissions the first click only requests them, so tracking stays off.
        assertArrayEquals(PERMISSIONS, shadowOf(main).getLastRequestedPermission().requestedPermissions);
        assertFalse(button.isActivated());

        shadowOf(main.getApplication()).grantPermissions(PERMISSIONS);
        // With permission but GPS off, the click shows a dialog instead of tracking.
        ShadowLocationManager manager = gps(main, false);
        click(main, R.id.my_location_btn);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertFalse(button.isActivated());

        gps(main, true);
        click(main, R.id.my_location_btn);
        assertTrue(button.isActivated());
        // The first fix moves both the marker and the camera there, zoomed to at least 17.
        locate(manager, LAT + 0.01, LNG);
        LatLng position = new LatLng(LAT + 0.01, LNG);
        assertEquals(position, main.getLocationMarker().getPosition());
        assertEquals(position, main.getmMap().getCameraPosition().target);
        assertTrue(main.getmMap().getCameraPosition().zoom >= 17);
        // The test moves the camera itself; the next fix moves only the marker, and the camera's
        // target and zoom 16 stay as they were.
        moveCamera(main, LAT, LNG, 16);
        locate(manager, LAT, LNG + 0.001);
        assertEquals(new LatLng(LAT, LNG + 0.001), main.getLocationMarker().getPosition());
        assertEquals(16, main.getmMap().getCameraPosition().zoom, 0);
        assertEquals(new LatLng(LAT, LNG), main.getmMap().getCameraPosition().target);

        // Two fields that point different ways must give rotations more than one degree apart.
        assertNotEquals(turn(main, 30, 0, -40), turn(main, 0, 30, -40), 1);
        // A third click stops tracking and removes the marker altogether.
        click(main, R.id.my_location_btn);
        assertFalse(button.isActivated());
        assertNull(main.getLocationMarker());
    }

    @Test
    public void customMarker() throws Exception {
        startServer(1, Arrays.asList(143));
        MainActivity main = startMain();
        shadowOf(main.getApplication()).grantPermissions(PERMISSIONS);
        ShadowLocationManager manager = gps(main, true);
        click(main, R.id.my_location_btn);
        locate(manager, LAT, LNG);
        // The first fix moves the camera, which starts a new load, so the test waits for it before
        // touching the buttons.
        waitForLoad(main);
        assertTrue(main.findViewById(R.id.my_location_btn).isActivated());

        click(main, R.id.more_btn);
        assertEquals(View.VISIBLE, main.findViewById(R.id.more_part).getVisibility());
        click(main, R.id.add_marker_btn);
        Point point = new Point(100, 120);
        // The first tap drops the pin and leaves add-marker mode, so the second tap at (200, 300)
        // adds nothing, leaving exactly one untagged marker.
        tapMap(main, point);
        tapMap(main, new Point(200, 300));
        List<Marker> pins = markers(main, null);
        assertEquals(1, pins.size());
        assertEquals(main.getmMap().getProjection().fromScreenLocation(point), pins.get(0).getPosition());
        // The pin becomes the location marker, and both modes switch off.
        assertSame(pins.get(0), main.getLocationMarker());
        assertFalse(main.findViewById(R.id.add_marker_btn).isActivated());
        assertFalse(main.findViewById(R.id.my_location_btn).isActivated());

        click(main, R.id.clear_marker_btn);
        assertEquals(0, markers(main, null).size());
        click(main, R.id.close_more_btn);
        assertEquals(View.GONE, main.findViewById(R.id.more_part).getVisibility());
    }
}
