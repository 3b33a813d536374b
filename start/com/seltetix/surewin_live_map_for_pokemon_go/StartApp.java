/*
 * Runs the app from its splash screen into the main screen against a local data server, then
 * reports the main screen as text and as a PNG. run advances real time and the main looper
 * together, and every wait in start is built from it: first polling the splash for its next
 * intent, then waiting for the countdown to show digits. Markers are labelled by their tag type,
 * and side-list rows get their poke number from their icon's resource name.
 */
package com.seltetix.surewin_live_map_for_pokemon_go;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;
import com.seltetix.dataserver.DataServer;
import com.seltetix.surewin_live_map_for_pokemon_go.module.GymInfo;
import com.seltetix.surewin_live_map_for_pokemon_go.module.PokeData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start in Robolectric, its host here (mvn -Pstart test): starts the stand-in data
 * server with stubs/sample-data.json, points the config address setting at it, starts the
 * launcher activity, follows it into MainActivity, lets the first load finish, then prints what
 * the main screen shows and saves target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        DataServer server = DataServer.start(DataServer.readDataFile("stubs/sample-data.json"), 0);
        Context context = RuntimeEnvironment.getApplication();
        // commit writes the config address synchronously, so it is stored before the splash
        // activity can read it.
        context.getSharedPreferences("setting", Context.MODE_PRIVATE).edit()
                .putString("config_url", server.getConfigUrl()).commit();

        Activity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        Intent next = null;
        // Polls every 100 ms, with no upper bound, until the splash has started its next activity.
        while (next == null) {
            run(100);
            next = shadowOf(splash).getNextStartedActivity();
        }
        // MainActivity is built with the splash's own intent, so it gets whatever extras the
        // splash passed.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        TextView countdown = main.findViewById(R.id.remain_refresh_time_txt);
        // Waits at most 100 rounds of 100 ms, about 10 s, for the countdown to read as a plain
        // number, then goes on either way.
        for (int i = 0; i < 100 && !countdown.getText().toString().matches("\\d+"); i++) {
            run(100);
        }
        // the side lists and the gyms arrive after the countdown starts
        run(1500);

        System.out.println("== Main screen");
        System.out.println("total pokes (bottom right): " + text(main, R.id.total_poke_num_txt));
        System.out.println("reload in (bottom left): " + countdown.getText() + " s");
        System.out.println("camera: " + main.getmMap().getCameraPosition().target
                + " zoom " + main.getmMap().getCameraPosition().zoom);
        System.out.println("markers:");
        for (Marker marker : main.getmMap().getMarkers()) {
            Object tag = marker.getTag();
            // Markers tagged as neither PokeData nor GymInfo are printed as "count".
            String kind = "count";
            if (tag instanceof PokeData) {
                int number = ((PokeData) tag).getNumber();
                kind = "poke #" + number + " " + CommonUtils.getPokeName(main, number);
            } else if (tag instanceof GymInfo) {
                kind = "gym " + ((GymInfo) tag).getName();
            }
            System.out.println("  " + kind + " at " + marker.getPosition());
        }
        printList(main, "nearest rare list", R.id.nearest_notify_list_content);
        printList(main, "high IV list", R.id.high_iv_list_content);

        View root = main.getWindow().getDecorView();
        // Native graphics mode lets the decor view draw real pixels into this ARGB bitmap, which
        // is then saved as a lossless PNG.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        new File("target").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: target/start-screen.png");
        server.stop();
    }

    /**
     * Sleeps for the real time first so that other threads can progress, then advances the main
     * looper's clock by the same amount so that delayed posts, such as the countdown's, run.
     */
    private static void run(long millis) throws InterruptedException {
        Thread.sleep(millis);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void printList(Activity activity, String name, int id) {
        ViewGroup list = activity.findViewById(id);
        System.out.println(name + ":");
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            int iconId = shadowOf(((android.widget.ImageView) row.findViewById(R.id.poke_icon))
                    .getDrawable()).getCreatedFromResId();
            // Drops the first five characters of the icon's resource entry name and parses the
            // rest, so a name with a five-character prefix before 143 gives 143.
            int number = Integer.parseInt(activity.getResources().getResourceEntryName(iconId).substring(5));
            System.out.println("  #" + number + " " + CommonUtils.getPokeName(activity, number)
                    + " IV " + ((TextView) row.findViewById(R.id.iv_txt)).getText());
        }
    }
}
