/*
 * Checks MainActivity's back-key exit dialog and its two side lists. The nearest list and the
 * high-IV list toggle so that at most one shows, and the nearest list drops an entry once it
 * expires. Tapping an entry centres the map on that poke and opens its window, and repeated taps
 * are counted to check when other screens can be opened.
 */
package com.seltetix.surewin_live_map_for_pokemon_go;

import android.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// sideLists' short-lived entry must not pay the sandbox's cold start, which the first test does
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SideListTest extends AppTest {

    /**
     * Compares the visibilities of the nearest list's scroll view and the high-IV container.
     */
    static void assertLists(MainActivity main, int nearest, int highIv) {
        assertEquals(nearest, main.findViewById(R.id.nearest_notify_list_scroll).getVisibility());
        assertEquals(highIv, main.findViewById(R.id.high_iv_list_container).getVisibility());
    }

    @Test
    public void exitAsksFirst() throws Exception {
        startServer(1, Arrays.asList(143));
        MainActivity main = startMain();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        main.dispatchKeyEvent(back);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Exit the app?", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle(20);
        // Cancelling closes the dialog and keeps the activity; a second back press shows the same
        // dialog object again.
        assertFalse(dialog.isShowing());
        assertFalse(main.isFinishing());
        main.dispatchKeyEvent(back);
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(20);
        assertTrue(main.isFinishing());
    }

    @Test
    public void sideLists() throws Exception {
        startServer(1, Arrays.asList(143, 131), poke(143, 22.3537, 114.1297, 20, 15, 15, 15),
                poke(131, LAT, LNG, 0.1, 1, 1, 1));
        MainActivity main = startMain();
        ViewGroup nearest = main.findViewById(R.id.nearest_notify_list_content);
        // Both served pokes appear in the nearest list.
        assertEquals(2, nearest.getChildCount());
        click(main, R.id.toggle_nearest_notify_list_btn);
        assertLists(main, View.VISIBLE, View.GONE);
        // Opening either list closes the other, and clicking the open list's own toggle again
        // closes both.
        click(main, R.id.toggle_high_iv_list_btn);
        assertLists(main, View.GONE, View.VISIBLE);
        click(main, R.id.toggle_nearest_notify_list_btn);
        assertLists(main, View.VISIBLE, View.GONE);
        click(main, R.id.toggle_nearest_notify_list_btn);
        assertLists(main, View.GONE, View.GONE);
        // no load runs meanwhile: the list's own expiry removes the entry
        waitUntil(() -> nearest.getChildCount() == 1);

        View window = main.findViewById(R.id.my_info_window);
        nearest.getChildAt(0).performClick();
        waitUntil(() -> window.getVisibility() == View.VISIBLE);
        CameraPosition camera = main.getmMap().getCameraPosition();
        // The map centres exactly on the poke's coordinates at zoom 17 or closer, and the window
        // shows that poke.
        assertEquals(new LatLng(22.3537, 114.1297), camera.target);
        assertTrue(camera.zoom >= 17);
        assertEquals("#143 Snorlax", MapMarkerTest.text(window, R.id.poke_name));

        // Taps two to nine leave navigation free, since the filter button still starts an
        // activity.
        for (int tap = 2; tap <= 9; tap++) {
            nearest.getChildAt(0).performClick();
            idle(20);
        }
        click(main, R.id.poke_filter_btn);
        assertNotNull(shadowOf(main).getNextStartedActivity());
        // the 10th tap's interstitial blocks leaving until it fails to load
        nearest.getChildAt(0).performClick();
        // performClick reports the click as handled even though no activity starts.
        assertTrue(main.findViewById(R.id.poke_filter_btn).performClick());
        assertNull(shadowOf(main).getNextStartedActivity());
        idle(50);
        click(main, R.id.poke_filter_btn);
        assertNotNull(shadowOf(main).getNextStartedActivity());
    }
}
