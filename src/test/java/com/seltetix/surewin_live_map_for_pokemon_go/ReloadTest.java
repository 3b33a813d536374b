/*
 * Checks that the main screen loads again when its one-second countdown runs out and when the
 * reload button is clicked, and that one poke marker still shows afterwards.
 */
package com.seltetix.surewin_live_map_for_pokemon_go;

import com.seltetix.surewin_live_map_for_pokemon_go.module.PokeData;

import org.junit.Test;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ReloadTest extends AppTest {

    @Test
    public void reloadButtonCountdownAndCameraEachLoadAgain() throws Exception {
        startServer(1, Arrays.asList(143), poke(16, LAT, LNG, 20, 1, 1, 1));
        CommonUtils.setPokeDataReloadTime(context, 1);
        MainActivity main = startMain();
        assertEquals("1", text(main, R.id.total_poke_num_txt));

        // the countdown reaches zero and loads again
        waitUntil(() -> main.isLoadingPokeData);
        waitForLoad(main);

        click(main, R.id.reload_btn);
        // The click starts a load at once, before any idling.
        assertTrue(main.isLoadingPokeData);
        waitForLoad(main);

        moveCamera(main, LAT, LNG, 16);
        assertEquals(1, markers(main, PokeData.class).size());
    }
}
