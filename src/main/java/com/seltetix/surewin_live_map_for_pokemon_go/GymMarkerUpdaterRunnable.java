/*
 * Refreshes the icons of a given list of gym markers every 500 ms and drops markers whose raid end
 * time has passed. startUpdate replaces the list and starts the loop on the shared handler;
 * stopUpdate clears the list and removes pending runs. Icons get extra detail only when the camera
 * zoom is at least 18.5 and the user setting for remaining time and distance is on.
 */
package com.seltetix.surewin_live_map_for_pokemon_go;

import android.graphics.Bitmap;

import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import com.seltetix.surewin_live_map_for_pokemon_go.module.GymInfo;

import java.util.ArrayList;
import java.util.Date;

public class GymMarkerUpdaterRunnable implements Runnable {

    public static final int UPDATE_TIME_IN_MILLISECOND = 500;
    private MainActivity activity;

    private ArrayList<Marker> gymMarkerList;

    public GymMarkerUpdaterRunnable(MainActivity activity) {
        this.activity = activity;
    }

    public void startUpdate(ArrayList<Marker> gymMarkerList) {
        stopUpdate();

        this.gymMarkerList = gymMarkerList;

        CommonUtils.HANDLER.post(this);
    }

    public void stopUpdate() {
        gymMarkerList = null;
        CommonUtils.HANDLER.removeCallbacks(this);
    }

    @Override
    public void run() {
        // Reposted before the work so the loop keeps going until stopUpdate.
        CommonUtils.HANDLER.postDelayed(this, UPDATE_TIME_IN_MILLISECOND);

        if (gymMarkerList != null) {

            boolean showMoreFlag = activity.getmMap().getCameraPosition().zoom >= 18.5f;
            // True only when both the zoom test and the setting hold; the non-short-circuit &
            // reads the setting on every tick.
            showMoreFlag = showMoreFlag & CommonUtils.getShowPokeRemainTimeAndDistanceFlag(activity);

            ArrayList<Marker> removeList = new ArrayList<Marker>();
            for (Marker marker : gymMarkerList) {
                GymInfo gymInfo = (GymInfo) marker.getTag();
                if (gymInfo != null) {

                    // remove markers whose raid has ended
                    Date expireDate = gymInfo.getRaid().getEndDate();
                    Date now = new Date();
                    // A raid whose end time is already behind the current time goes to removeList
                    // instead of getting a new icon.
                    if (now.after(expireDate)) {
                        removeList.add(marker);
                        continue;
                    }
                    Bitmap icon = activity.getGymIconBitmap(gymInfo, showMoreFlag);
                    marker.setIcon(BitmapDescriptorFactory.fromBitmap(icon));
                }
            }

            // Expired markers are removed only after the loop over gymMarkerList has finished.
            for (Marker marker : removeList) {
                activity.removePokeMarker(marker);
            }
        }
    }
}
