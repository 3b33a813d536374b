/*
 * Counts down from a given number of seconds on its own thread, posting the remaining whole
 * seconds to the activity's refresh-time text once per tick. When the count reaches zero or below,
 * it calls activity.loadPokeData(). Each tick sleeps, measures the real elapsed time and subtracts
 * that, so the shown value follows wall-clock time rather than the nominal one second. cancel()
 * sets a flag and interrupts the sleep, and the loop checks the flag before and after sleeping, so
 * a cancelled count ends without reloading.
 */
package com.seltetix.surewin_live_map_for_pokemon_go;

import java.util.Date;
import java.util.concurrent.TimeUnit;

public class CountDownReloadPokeDataThread extends Thread {

    public static final int DEFAULT_SLEEP_TIME = 1000;
    private MainActivity activity;
    private long milliSecond;
    private boolean isCancelled = false;

    public CountDownReloadPokeDataThread(MainActivity activity, int second) {
        this.activity = activity;
        this.milliSecond = TimeUnit.SECONDS.toMillis(second);
    }

    public void cancel() {
        isCancelled = true;
        this.interrupt();
    }

    @Override
    public void run() {

        long sleepTimeOffset = DEFAULT_SLEEP_TIME;

        while (!isCancelled) {

            // counter
            CommonUtils.HANDLER.post(new Runnable() {

                @Override
                public void run() {

                    long second = TimeUnit.MILLISECONDS.toSeconds(milliSecond);

                    // Example: 2300 ms left gives toSeconds 2 with remainder 300, so the text
                    // shows 3.
                    if(milliSecond % 1000 > 0){
                        // round a partial second up to a whole second
                        second++;
                    }

                    activity.setRemainRefreshTimeText("" + second);

                }

            });
            // counter end

            if (isCancelled) {
                break;
            }

            if (milliSecond > 0) {

                Date start = new Date();

                try {
                    // An interrupt from cancel() lands here; the exception is swallowed and the
                    // flag check below ends the loop.
                    Thread.sleep(sleepTimeOffset);
                } catch (Exception e) {
                }

                Date end = new Date();
                // Now holds the real elapsed milliseconds, for example 1003 when the sleep overran
                // by 3.
                sleepTimeOffset = end.getTime() - start.getTime();
                milliSecond = milliSecond - sleepTimeOffset;

                if (isCancelled) {
                    break;
                }

                // rebalance the next sleep time by the drift of the last one
                sleepTimeOffset = DEFAULT_SLEEP_TIME - sleepTimeOffset;
                // Together these lines set the next sleep to 2000 minus the elapsed time, for
                // example 1003 elapsed gives 997, so an overrun is taken back on the next tick.
                sleepTimeOffset = DEFAULT_SLEEP_TIME + sleepTimeOffset;

            } else {
                // Runs on this background thread, not through the handler, once the remaining time
                // is zero or negative.
                activity.loadPokeData();
                break;
            }
        }

    }

}
