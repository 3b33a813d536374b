/*
 * Shows a splash layout while CommonUtils.init loads data, then starts MainActivity and finishes.
 * The activity switch is delayed so that the load time plus the wait comes to about 1.5 seconds,
 * unless the load alone takes longer. The callback goes on the same way whatever its two exception
 * arguments hold, and the back button is ignored in the meantime.
 */
package com.seltetix.surewin_live_map_for_pokemon_go;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.Date;

public class SplashScreenActivity extends Activity {

    private long startLoadTime, endLoadTime;
    /**
     * Minimum splash time in milliseconds; onFinish subtracts the measured load time from it to
     * get the remaining wait.
     */
    private long sleepTime = 1500;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);

        // Get start load time
        startLoadTime = new Date().getTime();
        CommonUtils.init(this, new CommonUtils.InitCallback() {
            @Override
            public void onFinish(Exception loadDataFileException, Exception loadConfigException) {

                endLoadTime = new Date().getTime();

                // Get dTime
                long dTime = endLoadTime - startLoadTime;

                // Get delay time
                sleepTime -= dTime;
                // Example: a 400 ms load leaves 1500 - 400 = 1100 ms to wait, while a 2000 ms load
                // gives -500, which is floored to 0 so the next screen opens at once.
                sleepTime = Math.max(sleepTime, 0);

                // Waits on a new thread so the thread running the callback is not blocked, then
                // posts the activity switch through CommonUtils.HANDLER.
                new Thread(){
                    public void run() {
                        try {
                            Thread.sleep(sleepTime);
                        } catch (Exception e) {}
                        CommonUtils.HANDLER.post(new Runnable() {
                            @Override
                            public void run() {
                                startActivity(new Intent(SplashScreenActivity.this, MainActivity.class));
                                finish();
                            }
                        });
                    }
                }.start();
            }
        });

    }

    /**
     * The empty override stops the back button from closing the splash before MainActivity opens.
     */
    @Override
    public void onBackPressed() {

    }
}
