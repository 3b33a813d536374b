/*
 * Shared set-up for the Robolectric UI tests. Fixture builders turn pokes and gyms into JSON,
 * startServer serves that JSON and stores its address in the setting preferences, and init and
 * startMain bring the app up the way the splash screen does. Other helpers drive the map and read
 * its views. startServer must run before init, so the stored address points at the live server.
 * The helpers keep the main looper turning while real time passes, so loads on other threads can
 * finish and post their results; tearDown undoes what a test started.
 */
package com.seltetix.surewin_live_map_for_pokemon_go;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.seltetix.dataserver.DataServer;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app against the stand-in data server, started in-process on a free port with the
 * data each test gives it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /** The map's first camera position. */
    static final double LAT = 22.352734;
    static final double LNG = 114.1277;

    /**
     * One application context for the whole test; preferences written through it are the ones the
     * app reads.
     */
    final Context context = RuntimeEnvironment.getApplication();
    DataServer server;
    /**
     * Every activity built through start is recorded here, so tearDown can shut it down even when
     * the test fails partway.
     */
    private final List<ActivityController<?>> controllers = new ArrayList<>();

    @After
    public void tearDown() {
        // An activity the test already finished or destroyed makes these lifecycle calls throw;
        // that is swallowed so the remaining controllers and the server still get cleaned up.
        for (ActivityController<?> controller : controllers) {
            try {
                controller.pause().stop().destroy();
            } catch (RuntimeException alreadyGone) {
            }
        }
        // Null when the test never called startServer.
        if (server != null) {
            server.stop();
        }
        // Cancels requests still in flight, so they do not reach into the next test.
        CommonUtils.cancelAllHttpRequest();
    }

    /**
     * Builds one wild poke. att, def and st are the IV parts; the IVs labelled in the tests match
     * their sum out of 45, e.g. 12+12+12 = 36 and 36/45 = 80.
     */
    static JSONObject poke(int number, double lat, double lng, double minutesLeft, int att, int def, int st) {
        return new JSONObject().fluentPut("number", number).fluentPut("latitude", lat)
                .fluentPut("longitude", lng).fluentPut("minutes_left", minutesLeft).fluentPut("is_wild", 1)
                .fluentPut("att", att).fluentPut("def", def).fluentPut("st", st).fluentPut("m1", 13).fluentPut("m2", 14);
    }

    /** A gym with a raid; boss null is an egg. */
    static JSONObject gym(String id, int team, double lat, double lng, Integer boss, int level,
                          double startMinutes, double endMinutes, int defenders) {
        // The cp is null when boss is null, so an egg carries neither a boss nor a CP.
        JSONObject raid = new JSONObject().fluentPut("level", level).fluentPut("pokemon_id", boss)
                .fluentPut("cp", boss == null ? null : 30000).fluentPut("start_minutes", startMinutes)
                .fluentPut("end_minutes", endMinutes);
        JSONArray pokemon = new JSONArray();
        // Defender i gets id 10+i, CP 1000+i and trainer level 20+i, so two defenders give ids 10
        // and 11.
        for (int i = 0; i < defenders; i++) {
            pokemon.add(new JSONObject().fluentPut("pokemon_id", 10 + i).fluentPut("pokemon_cp", 1000 + i)
                    .fluentPut("trainer_level", 20 + i));
        }
        return new JSONObject().fluentPut("gym_id", id).fluentPut("name", "Gym " + id).fluentPut("team_id", team)
                .fluentPut("latitude", lat).fluentPut("longitude", lng).fluentPut("raid", raid).fluentPut("pokemon", pokemon);
    }

    /** Starts the data server with these pokes and gyms and points the config address at it. */
    void startServer(int showIv, List<Integer> rare, JSONObject... items) throws Exception {
        JSONArray pokes = new JSONArray();
        JSONArray gyms = new JSONArray();
        // Splits the items by whether they have a gym_id key: gym() output goes to gyms, poke()
        // output to pokes.
        for (JSONObject item : items) {
            (item.containsKey("gym_id") ? gyms : pokes).add(item);
        }
        String data = new JSONObject().fluentPut("showads", 1).fluentPut("showiv", showIv)
                .fluentPut("rarelist", rare).fluentPut("pokes", pokes).fluentPut("gyms", gyms).toJSONString();
        // Port 0 lets the server take any free port; its config URL is read back from the server
        // rather than built here.
        server = DataServer.start(data, 0);
        // commit writes synchronously, so the address is stored before any later init reads it.
        context.getSharedPreferences("setting", Context.MODE_PRIVATE).edit()
                .putString("config_url", server.getConfigUrl()).commit();
    }

    /** What the splash screen does before it opens the map. */
    void init() {
        // A one-element array, because the callback lambda cannot assign a local variable.
        final boolean[] done = {false};
        // Both exceptions are ignored here; this only waits for the callback. The failed-load test
        // checks them itself.
        CommonUtils.init(context, (dataFileException, configException) -> done[0] = true);
        waitUntil(() -> done[0]);
    }

    <T extends Activity> T start(Class<T> activityClass, Intent intent) {
        // setup takes the activity through its lifecycle up to resumed and visible.
        ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent).setup();
        controllers.add(controller);
        return controller.get();
    }

    /** Inits, opens the map and waits for its first load. */
    MainActivity startMain() {
        init();
        MainActivity main = start(MainActivity.class, null);
        // waitForLoad stops as soon as isLoadingPokeData is false, so idling first gives the load
        // a chance to start.
        idle(50);
        waitForLoad(main);
        return main;
    }

    /** Moves the camera; the camera-idle listener loads again. */
    void moveCamera(MainActivity main, double lat, double lng, float zoom) {
        main.getmMap().moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lng), zoom));
        idle(50);
        waitForLoad(main);
    }

    void waitForLoad(MainActivity main) {
        waitUntil(() -> !main.isLoadingPokeData);
        // the side lists and the gyms load after the pokes
        idle(300);
    }

    /** Runs the main looper while real time passes (the loads run on other threads). */
    static void idle(long millis) {
        // do-while, so the looper turns at least once even for zero millis. Each pass moves the
        // looper's clock 10 ms and sleeps 10 ms of real time, so idle(50) makes about five passes.
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        } while (System.currentTimeMillis() < end);
    }

    static void waitUntil(BooleanSupplier condition) {
        // Ten seconds of real time; fail then throws an AssertionError that ends the test.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            idle(10);
        }
    }

    /**
     * A null tagClass selects untagged markers, which the tests use for clusters, region counts
     * and the custom pin. Otherwise a marker counts when its tag is an instance of tagClass.
     */
    static List<Marker> markers(MainActivity main, Class<?> tagClass) {
        List<Marker> list = new ArrayList<>();
        for (Marker marker : main.getmMap().getMarkers()) {
            Object tag = marker.getTag();
            if (tagClass == null ? tag == null : tagClass.isInstance(tag)) {
                list.add(marker);
            }
        }
        return list;
    }

    /** Taps the map view at a point on the screen. */
    static void tapMap(MainActivity main, Point point) {
        View map = main.findViewById(R.id.map);
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same point, 50 ms apart, sent straight to the map view so it
        // sees a tap.
        map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, point.x, point.y, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, point.x, point.y, 0));
        idle(50);
    }

    static void tapMap(MainActivity main, LatLng position) {
        // Converts the position to a screen point with the camera's current projection, so it must
        // be called after any camera move has settled.
        tapMap(main, main.getmMap().getProjection().toScreenLocation(position));
    }

    static String text(Activity activity, int id) {
        // Throws ClassCastException if the view is not a TextView.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void click(Activity activity, int id) {
        // performClick returns false when the view has no click listener, so the assertion also
        // checks that the control is wired up.
        assertTrue(activity.findViewById(id).performClick());
        idle(20);
    }
}
