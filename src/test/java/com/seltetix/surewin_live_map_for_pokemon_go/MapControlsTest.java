/*
 * Tests the map's controls and load side effects. They cover the splash delay, the rubbish and
 * high-IV toggles that persist and reload, notifications for ticked pokes and raids near a custom
 * pin, notification taps that move the camera, and recovery after a failed load. Each test seeds
 * the data server, drives the screen with the AppTest helpers and checks markers, preferences,
 * notifications or view text.
 */
package com.seltetix.surewin_live_map_for_pokemon_go;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.seltetix.dataserver.DataServer;
import com.seltetix.surewin_live_map_for_pokemon_go.module.PokeData;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class MapControlsTest extends AppTest {

    private ActivityController<MainActivity> mainController;

    @After
    public void destroyMain() {
        if (mainController != null) {
            mainController.pause().stop().destroy();
        }
    }

    /**
     * Sorted, so the assertions do not depend on the order markers were added.
     */
    static List<Integer> shownNumbers(MainActivity main) {
        List<Integer> numbers = new ArrayList<>();
        for (Marker marker : markers(main, PokeData.class)) {
            numbers.add(((PokeData) marker.getTag()).getNumber());
        }
        Collections.sort(numbers);
        return numbers;
    }

    @Test
    public void splashOpensMapAfterAtLeastOneAndHalfSecondsAndIgnoresBack() throws Exception {
        startServer(1, Arrays.asList());
        long started = System.currentTimeMillis();
        SplashScreenActivity splash = start(SplashScreenActivity.class, null);
        // Back is ignored: the splash must not be finishing after it.
        splash.onBackPressed();
        assertFalse(splash.isFinishing());
        Intent[] next = {null};
        // The map activity is started at least 1.5 s after the splash began, measured in real
        // time.
        waitUntil(() -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null);
        assertTrue(System.currentTimeMillis() - started >= 1500);
        assertEquals(MainActivity.class.getName(), next[0].getComponent().getClassName());
    }

    @Test
    public void bottomTogglesStoreAndReload() throws Exception {
        // 131 is the only rare number; 19 and 131 have IV 3/45, while 16 has full IV.
        startServer(1, Arrays.asList(131), poke(16, LAT, LNG + 0.001, 20, 15, 15, 15),
                poke(19, LAT + 0.001, LNG, 20, 1, 1, 1), poke(131, LAT - 0.001, LNG, 20, 1, 1, 1));
        MainActivity main = startMain();
        moveCamera(main, LAT, LNG, 16);
        assertEquals(Arrays.asList(16, 19, 131), shownNumbers(main));

        // The rubbish toggle is stored in CommonUtils and reloads; here it hides 19 but keeps 131
        // and 16.
        click(main, R.id.filter_rubbish_btn);
        waitForLoad(main);
        assertTrue(CommonUtils.getFilerRubbishFlag(context));
        assertEquals(Arrays.asList(16, 131), shownNumbers(main));

        // With high-IV-only added as well, only the full-IV 16 is left.
        click(main, R.id.high_iv_only_btn);
        waitForLoad(main);
        assertTrue(CommonUtils.getHighIvOnlyFlag(context));
        assertEquals(Arrays.asList(16), shownNumbers(main));
    }

    @Test
    public void loadNotifiesNearbyTickedPokesAndRaidsAndTapZooms() throws Exception {
        double gymLat = LAT - 0.003;
        startServer(1, Arrays.asList(),
                poke(16, LAT + 0.002, LNG, 20, 15, 15, 15), poke(16, LAT + 0.003, LNG, 20, 15, 15, 15),
                poke(16, LAT + 0.004, LNG, 20, 15, 15, 15), poke(16, LAT, LNG + 0.003, 20, 15, 15, 15),
                poke(16, LAT + 0.02, LNG, 20, 15, 15, 15),   // beyond 1 km
                poke(19, LAT - 0.002, LNG, 20, 12, 12, 12),  // IV 80: notified
                poke(19, LAT, LNG - 0.002, 20, 12, 12, 11),  // IV 77: too low
                gym("g1", 1, gymLat, LNG, 150, 5, -10, 30, 1),
                gym("g2", 1, LAT + 0.03, LNG, 150, 5, -10, 30, 1),
                gym("g3", 2, LAT, LNG - 0.003, 3, 3, -10, 30, 1),
                gym("g4", 3, LAT + 0.001, LNG - 0.003, null, 5, 10, 50, 1));
        // Ticks 16, 19 and 150 for notifications and sets the IV floor to 80, before init, so the
        // first load sees them.
        CommonUtils.setPokeNotificationList(context, new ArrayList<>(Arrays.asList(16, 19, 150)));
        CommonUtils.setPokeNotificationIV(context, 80);
        init();
        mainController = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = mainController.get();
        idle(50);
        waitForLoad(main);
        moveCamera(main, LAT, LNG, 16);
        click(main, R.id.more_btn);
        // Drops a custom pin at the camera target; the 1 km limit in the poke comments is measured
        // from around here.
        click(main, R.id.add_marker_btn);
        tapMap(main, new LatLng(LAT, LNG));

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        click(main, R.id.reload_btn);
        waitForLoad(main);
        // Waits for at least five notifications, then idles a little longer, so any surplus
        // notification makes the title check below fail.
        waitUntil(() -> shadowOf(manager).getAllNotifications().size() >= 5);
        idle(300);
        List<String> titles = new ArrayList<>();
        Intent gymIntent = null;
        Intent pokeIntent = null;
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            titles.add(notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
            Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
            // Raid notifications carry a gym_info extra; any other notification is taken as a poke
            // one.
            if (intent.hasExtra("gym_info")) {
                gymIntent = intent;
            } else {
                pokeIntent = intent;
            }
        }
        Collections.sort(titles);
        List<String> expected = new ArrayList<>();
        // Three titles for 16, one for 19 (IV 80) and one for 150 from g1. g2 is about 3 km away,
        // g3's boss 3 is not ticked, and g4 is an egg.
        for (int number : new int[]{16, 16, 16, 19, 150}) {
            expected.add(CommonUtils.getPokeName(context, number));
        }
        Collections.sort(expected);
        assertEquals(expected, titles);

        // Delivering the raid notification's intent centres the camera on g1 at zoom 17 or more.
        mainController.newIntent(gymIntent);
        idle(50);
        CameraPosition camera = main.getmMap().getCameraPosition();
        assertEquals(gymLat, camera.target.latitude, 1e-9);
        assertEquals(LNG, camera.target.longitude, 1e-9);
        assertTrue(camera.zoom >= 17);
        // A poke intent centres the camera on the position of its serialized poke_data.
        mainController.newIntent(pokeIntent);
        idle(50);
        assertEquals(((PokeData) pokeIntent.getSerializableExtra("poke_data")).getPosition(),
                main.getmMap().getCameraPosition().target);
    }

    @Test
    public void failedLoadEndsLoadingAndScreenStaysUsable() throws Exception {
        startServer(1, Arrays.asList(), poke(16, LAT, LNG, 20, 1, 1, 1));
        MainActivity main = startMain();
        // With the server gone, init still calls back, with a config exception but no data file
        // exception.
        server.stop();
        Exception[] configException = {null};
        boolean[] done = {false};
        CommonUtils.init(context, (dataFileException, loadConfigException) -> {
            assertNull(dataFileException);
            configException[0] = loadConfigException;
            done[0] = true;
        });
        waitUntil(() -> done[0]);
        assertNotNull(configException[0]);

        click(main, R.id.reload_btn);
        // A reload against a dead server must still end with isLoadingPokeData false, or later
        // loads and waits would hang.
        waitUntil(() -> !main.isLoadingPokeData);
        // Restarts on the same port, so the config URL already stored still points at it; the new
        // data has two pokes.
        server = DataServer.start(new JSONObject().fluentPut("showads", 1).fluentPut("showiv", 1)
                .fluentPut("rarelist", new JSONArray()).fluentPut("gyms", new JSONArray())
                .fluentPut("pokes", Arrays.asList(poke(16, LAT, LNG, 20, 1, 1, 1), poke(19, LAT, LNG, 20, 1, 1, 1)))
                .toJSONString(), server.getPort());
        click(main, R.id.reload_btn);
        waitUntil(() -> text(main, R.id.total_poke_num_txt).equals("2"));
    }
}
