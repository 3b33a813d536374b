/*
 * Checks how the map draws, resizes, expires and explains poke and gym markers, driving
 * MainActivity against a server started with fixed pokes and gyms. Each test starts the server,
 * opens the main screen and moves the camera so markers exist, then finds markers by the PokeData
 * number or GymInfo gym id in their tag. tapMarker taps a marker's map position and waits for its
 * info window to turn visible, and assertAbove then checks that the window sits centred just above
 * that marker on screen.
 */
package com.seltetix.surewin_live_map_for_pokemon_go;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.Point;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.seltetix.surewin_live_map_for_pokemon_go.module.GymInfo;
import com.seltetix.surewin_live_map_for_pokemon_go.module.PokeData;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.robolectric.annotation.Config;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// markerUpkeep's short-lived items must not pay the sandbox's cold start, which the first test does
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MapMarkerTest extends AppTest {
    // six decimals survive the JSON round trip and "%f" unchanged
    static final double P_LAT = 22.3537;

    /**
     * Reads the text of a TextView inside any view; SideListTest reuses it for the poke window.
     */
    static String text(View window, int id) {
        return ((TextView) window.findViewById(id)).getText().toString();
    }

    /**
     * Icon bitmap height in pixels, the measure the tests use for a marker's drawn size.
     */
    static int iconHeight(Marker marker) {
        return marker.getIcon().getBitmap().getHeight();
    }

    /**
     * Scans every marker on the map and returns the first whose tag matches: an Integer id matches
     * a PokeData number and a String id matches a GymInfo gym id, so 143 finds the poke and "g1"
     * finds the gym. Returns null when nothing matches, which the tests use to see that a marker
     * was removed.
     */
    static Marker marker(MainActivity main, Object id) {
        for (Marker marker : main.getmMap().getMarkers()) {
            Object tag = marker.getTag();
            if (tag instanceof PokeData && id.equals(((PokeData) tag).getNumber())
                    || tag instanceof GymInfo && id.equals(((GymInfo) tag).getGym_id())) {
                return marker;
            }
        }
        return null;
    }

    /** Taps the marker and waits for the window to show and settle. */
    static View tapMarker(MainActivity main, Object id, int windowId) {
        tapMap(main, marker(main, id).getPosition());
        View window = main.findViewById(windowId);
        waitUntil(() -> window.getVisibility() == View.VISIBLE);
        idle(200);
        return window;
    }

    static void assertAbove(MainActivity main, View window, Marker marker) {
        idle(200);
        Point point = main.getMapToScreenPosition(marker.getPosition());
        AbsoluteLayout.LayoutParams lp = (AbsoluteLayout.LayoutParams) window.getLayoutParams();
        // The window's centre must be within 1 px of the marker's screen x, and its bottom must be
        // above the marker's point but less than 28 dp above it; for example, with the marker at y
        // 500 and 28 dp as 84 px, the bottom must fall between 417 and 499.
        assertEquals(point.x, lp.x + window.getWidth() / 2, 1);
        int bottom = lp.y + window.getHeight();
        assertTrue(bottom < point.y && bottom > point.y - CommonUtils.pxFromDp(main, 28));
    }

    @Test
    public void markerUpkeep() throws Exception {
        startServer(1, Arrays.asList(143), poke(143, LAT, LNG, 20, 15, 15, 15),
                poke(16, LAT - 0.0002, LNG, 0.1, 1, 1, 1),
                gym("g1", 1, LAT, LNG + 0.0003, 150, 5, -10, 30, 1),
                gym("g2", 1, LAT, LNG - 0.0003, 150, 5, -10, 0.1, 1));
        MainActivity main = startMain();
        moveCamera(main, LAT, LNG, 16);
        // Poke 16 and gym g2 get 0.1 where the others get 20 or 30; both appear first, then must
        // vanish while the others stay.
        assertTrue(marker(main, 16) != null && marker(main, "g2") != null);
        waitUntil(() -> marker(main, 16) == null && marker(main, "g2") == null);

        int pokeSmall = iconHeight(marker(main, 143));
        int gymSmall = iconHeight(marker(main, "g1"));
        // Zooming in to 18.5 must enlarge both remaining icons; idling 600 ms covers at least one
        // 500 ms upkeep pass.
        moveCamera(main, LAT, LNG, 18.5f);
        idle(600);
        assertTrue(iconHeight(marker(main, 143)) > pokeSmall);
        assertTrue(iconHeight(marker(main, "g1")) > gymSmall);
        // no reload follows: only the 500 ms upkeep redraws the icons
        CommonUtils.setShowPokeRemainTimeAndDistanceFlag(context, false);
        idle(600);
        // With the flag off, the icons at zoom 18.5 return to exactly their zoom-16 heights.
        assertEquals(pokeSmall, iconHeight(marker(main, 143)));
        assertEquals(gymSmall, iconHeight(marker(main, "g1")));
    }

    @Test
    public void pokeInfoWindow() throws Exception {
        startServer(1, Arrays.asList(143), poke(143, P_LAT, LNG, 20, 15, 14, 13));
        MainActivity main = startMain();
        moveCamera(main, LAT, LNG, 16);
        View window = tapMarker(main, 143, R.id.my_info_window);
        waitForLoad(main);

        assertEquals("#143 Snorlax", text(window, R.id.poke_name));
        assertEquals("22.353700,114.127700", text(window, R.id.poke_location));
        // The poke is served with 20 and time passes before the window opens, so the remaining
        // time reads below 20:00.
        assertTrue(text(window, R.id.poke_remain_time).matches("19:\\d\\d"));
        assertEquals("N/A", text(window, R.id.poke_distance));
        assertEquals("Yes", text(window, R.id.poke_is_wild));
        assertEquals("15 ", text(window, R.id.poke_att));
        assertEquals("13 ", text(window, R.id.poke_st));
        // IV is (15 + 14 + 13) / 45 = 42 / 45 = 93.3 %, shown as 93%; att and st show the first
        // and last of those three values.
        assertEquals("93%", text(window, R.id.poke_iv));
        assertEquals("Wrap", text(window, R.id.poke_m1));
        assertEquals("Hyper Beam", text(window, R.id.poke_m2));
        assertAbove(main, window, marker(main, 143));
        moveCamera(main, LAT, LNG + 0.001, 16);
        assertEquals(View.VISIBLE, window.getVisibility());
        assertAbove(main, window, marker(main, 143));

        window.findViewById(R.id.btn_driving_navigate_to_poke).performClick();
        // The driving button starts an ACTION_VIEW intent whose google.navigation URI carries the
        // poke's six-decimal coordinates and mode d.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("google.navigation:q=22.353700,114.127700&mode=d", intent.getDataString());
        // leaving for another activity closes the window
        tapMarker(main, 143, R.id.my_info_window).findViewById(R.id.btn_walking_navigate_to_poke).performClick();
        assertEquals("google.navigation:q=22.353700,114.127700&mode=w",
                shadowOf(main).getNextStartedActivity().getDataString());
    }

    /**
     * Counts visible defender blocks over three rows of left and right blocks, so at most 6: g1,
     * served with 7, shows 6, and g2, served with 2, shows 2.
     */
    static int visibleDefenders(View window) {
        int count = 0;
        for (int row : new int[]{R.id.row_1, R.id.row_2, R.id.row_3}) {
            for (int block : new int[]{R.id.left_block, R.id.right_block}) {
                count += window.findViewById(row).findViewById(block).getVisibility() == View.VISIBLE ? 1 : 0;
            }
        }
        return count;
    }

    static Bitmap icon(View window, int id) {
        return ((BitmapDrawable) ((ImageView) window.findViewById(id)).getDrawable()).getBitmap();
    }

    /**
     * A fixed 360 x 640 dp screen makes the window's placement checks repeatable.
     */
    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void gymInfoWindow() throws Exception {
        startServer(1, Arrays.asList(143), gym("g1", 2, LAT + 0.001, LNG, 150, 5, -10, 30, 7),
                gym("g2", 3, LAT + 0.001, LNG + 0.002, null, 3, 5, 50, 2));
        MainActivity main = startMain();
        moveCamera(main, LAT, LNG, 16);
        LatLng target = main.getmMap().getCameraPosition().target;
        View window = tapMarker(main, "g1", R.id.gym_info_window);
        // Tapping a gym pans the camera (here the gym is 0.001 north of centre), and the window's
        // top must still land at or below the screen's top.
        assertNotEquals(target, main.getmMap().getCameraPosition().target);
        waitForLoad(main);
        assertAbove(main, window, marker(main, "g1"));
        assertTrue(((AbsoluteLayout.LayoutParams) window.getLayoutParams()).y >= 0);

        GymInfo.Raid raid = ((GymInfo) marker(main, "g1").getTag()).getRaid();
        Bitmap red = icon(window, R.id.gym_team_icon);
        // g1 is served with 150 and shows a 28 dp raid icon and CP 30000, while g2, served with
        // null, shows a 22 dp icon and "-". The start and end times show only the part after the
        // first space of the raid's strings.
        assertEquals((int) CommonUtils.pxFromDp(main, 28), icon(window, R.id.poke_icon).getHeight());
        assertEquals("30000", text(window, R.id.poke_cp));
        assertEquals("5", text(window, R.id.poke_level));
        assertEquals(raid.getStr_start().split(" ")[1], text(window, R.id.gym_start_time));
        assertEquals(raid.getStr_end().split(" ")[1], text(window, R.id.gym_end_time));
        assertEquals(6, visibleDefenders(window));

        tapMarker(main, "g2", R.id.gym_info_window);
        // Tapping g2 reuses the same window view, so its team icon must now differ from g1's.
        assertFalse(red.sameAs(icon(window, R.id.gym_team_icon)));
        assertEquals((int) CommonUtils.pxFromDp(main, 22), icon(window, R.id.poke_icon).getHeight());
        assertEquals("-", text(window, R.id.poke_cp));
        assertEquals("3", text(window, R.id.poke_level));
        assertEquals(2, visibleDefenders(window));
    }

    @Test
    public void mapTapClosesWindows() throws Exception {
        startServer(1, Arrays.asList(143), poke(143, P_LAT, LNG, 20, 15, 14, 13),
                gym("g1", 1, LAT - 0.001, LNG, 150, 5, -10, 30, 1));
        MainActivity main = startMain();
        moveCamera(main, LAT, LNG, 16);
        int markerCount = main.getmMap().getMarkers().size();
        View pokeWindow = tapMarker(main, 143, R.id.my_info_window);
        View gymWindow = tapMarker(main, "g1", R.id.gym_info_window);
        // Opening the gym window hides the poke window, so only one window shows at a time.
        assertEquals(View.GONE, pokeWindow.getVisibility());
        // A tap at (5, 5), away from both markers, closes whichever window is open.
        tapMap(main, new Point(5, 5));
        assertEquals(View.GONE, gymWindow.getVisibility());
        tapMarker(main, 143, R.id.my_info_window);
        tapMap(main, new Point(5, 5));
        assertEquals(View.GONE, pokeWindow.getVisibility());
        assertEquals(markerCount, main.getmMap().getMarkers().size());
    }
}
