/*
 * Checks what the first and later map loads draw, at different zooms and camera areas. The
 * counters and side lists fill in, pokes merge into one untagged cluster marker when zoomed out
 * far, a count marker appears at the camera target when no cluster is in view, and the filter list
 * and display-IV floor decide which pokes show. Each test seeds the data server and moves the
 * camera with the AppTest helpers, then counts markers by tag type.
 */
package com.seltetix.surewin_live_map_for_pokemon_go;

import android.view.ViewGroup;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.seltetix.surewin_live_map_for_pokemon_go.module.GymInfo;
import com.seltetix.surewin_live_map_for_pokemon_go.module.PokeData;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class MapLoadTest extends AppTest {

    @Test
    public void firstLoadShowsCountersClustersAndLists() throws Exception {
        startServer(1, Arrays.asList(143),
                poke(143, LAT + 0.001, LNG, 20, 15, 15, 15),
                poke(16, LAT - 0.001, LNG, 20, 1, 1, 1),
                gym("g1", 1, LAT, LNG + 0.001, 150, 5, -10, 30, 2));
        MainActivity main = startMain();

        // The total counts both pokes; the refresh countdown must be plain digits.
        assertEquals("2", text(main, R.id.total_poke_num_txt));
        assertTrue(text(main, R.id.remain_refresh_time_txt).matches("\\d+"));
        // zoom 11: both pokes share one cluster, gyms are left out
        List<Marker> clusters = markers(main, null);
        assertEquals(1, clusters.size());
        assertEquals(0, markers(main, GymInfo.class).size());
        // Each side list shows one entry after the first load.
        assertEquals(1, ((ViewGroup) main.findViewById(R.id.nearest_notify_list_content)).getChildCount());
        assertEquals(1, ((ViewGroup) main.findViewById(R.id.high_iv_list_content)).getChildCount());

        // At zoom 16 the cluster gives way to one marker per poke and the gym.
        moveCamera(main, LAT, LNG, 16);
        assertEquals(2, markers(main, PokeData.class).size());
        assertEquals(1, markers(main, GymInfo.class).size());
        assertEquals(0, markers(main, null).size());
    }

    @Test
    public void clustersNeedLowZoomAndLargeArea() throws Exception {
        startServer(1, Arrays.asList(143), poke(16, LAT, LNG, 20, 1, 1, 1),
                gym("g1", 1, LAT, LNG + 0.001, 150, 5, -10, 30, 2));
        MainActivity main = startMain();
        // zoom 14 is below 15, but the visible area is under 12941250 m²
        moveCamera(main, LAT, LNG, 14);
        assertEquals(1, markers(main, PokeData.class).size());
        assertEquals(1, markers(main, GymInfo.class).size());
        // At zoom 13 both low zoom and a large area hold, so one cluster replaces the poke and the
        // gym markers.
        moveCamera(main, LAT, LNG, 13);
        assertEquals(0, markers(main, PokeData.class).size());
        assertEquals(0, markers(main, GymInfo.class).size());
        assertEquals(1, markers(main, null).size());
    }

    @Test
    public void countInRegionMarkerWhenNoClusterIsInView() throws Exception {
        // the poke's grid cell has its centre at 22.31
        double pokeLat = 22.318;
        startServer(1, Arrays.asList(143), poke(16, pokeLat, 114.13, 20, 1, 1, 1));
        MainActivity main = startMain();
        moveCamera(main, LAT, LNG, 13);
        LatLngBounds bounds = main.getmMap().getProjection().getVisibleRegion().latLngBounds;
        // Half the visible height at zoom 13, used to put the view's south edge just north of the
        // cell centre.
        double halfHeight = (bounds.northeast.latitude - bounds.southwest.latitude) / 2;
        // The target is pokeLat + halfHeight - 0.003, so the south edge sits near 22.318 - 0.003 =
        // 22.315: the poke is in view but 22.31 is not.
        moveCamera(main, pokeLat + halfHeight - 0.003, 114.13, 13);

        // the cluster marker stays at its cell's centre, out of view; the count sits at the target
        List<Marker> counts = markers(main, null);
        assertEquals(2, counts.size());
        // Assumes the cluster marker comes before the count marker in the map's marker order.
        assertEquals(new LatLng(22.31, 114.13).latitude, counts.get(0).getPosition().latitude, 1e-9);
        assertEquals(main.getmMap().getCameraPosition().target, counts.get(1).getPosition());
    }

    @Test
    public void whichPokesShow() throws Exception {
        startServer(1, Arrays.asList(131),
                poke(16, LAT, LNG, 20, 15, 15, 15),        // filtered out by number
                poke(19, LAT + 0.001, LNG, 20, 15, 15, 14), // shown: IV 97
                poke(41, LAT + 0.002, LNG, 20, 1, 1, 1),    // hidden: IV 6
                poke(131, LAT + 0.003, LNG, 20, 1, 1, 1));  // shown: rare
        // 16 is not in the filter list, and the IV floor is 50.
        CommonUtils.setPokeFilterList(context, new java.util.ArrayList<>(Arrays.asList(19, 41, 131)));
        CommonUtils.setMapPokeDisplayIV(context, 50);
        MainActivity main = startMain();
        moveCamera(main, LAT, LNG, 16);

        List<Marker> shown = markers(main, PokeData.class);
        assertEquals(2, shown.size());
        // Assumes the markers come back in the order the pokes were given: 19 before 131.
        assertEquals(19, (int) ((PokeData) shown.get(0).getTag()).getNumber());
        assertEquals(131, (int) ((PokeData) shown.get(1).getTag()).getNumber());
    }
}
