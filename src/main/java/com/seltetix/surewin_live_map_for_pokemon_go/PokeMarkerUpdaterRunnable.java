/*
 * Every 500 ms on CommonUtils.HANDLER, walks the markers given to startUpdate, redraws each icon
 * in its detailed or plain form, and removes markers whose PokeData has expired. The detailed icon
 * is used only when the camera zoom is at least 18.5 and the remaining-time-and-distance setting
 * is on. stopUpdate clears the list and cancels the pending post.
 */
package com.seltetix.surewin_live_map_for_pokemon_go;

import android.graphics.Bitmap;

import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import com.seltetix.surewin_live_map_for_pokemon_go.module.PokeData;

import java.util.ArrayList;
import java.util.Date;

public class PokeMarkerUpdaterRunnable implements Runnable{
	public static final int UPDATE_TIME_IN_MILLISECOND = 500;
	private MainActivity activity;
	private ArrayList<Marker> pokeMarkerList;
	public PokeMarkerUpdaterRunnable(MainActivity activity){
		this.activity = activity;
	}
	public void startUpdate(ArrayList<Marker> pokeMarkerList){
		stopUpdate();
		this.pokeMarkerList = pokeMarkerList;
		
		CommonUtils.HANDLER.post(this);
	}
	public void stopUpdate(){
		pokeMarkerList = null;
		CommonUtils.HANDLER.removeCallbacks(this);
	}
	@Override
	public void run() {
		/*
		 * Repeat
		 */
		CommonUtils.HANDLER.postDelayed(this, UPDATE_TIME_IN_MILLISECOND);
		
		if(pokeMarkerList!=null){
			boolean showMoreFlag = activity.getmMap().getCameraPosition().zoom >= 18.5f;
			showMoreFlag &= CommonUtils.getShowPokeRemainTimeAndDistanceFlag(activity);
			// Expired markers are collected here and removed after the loop, so the list is not
			// changed while it is being iterated.
			ArrayList<Marker> removeList = new ArrayList<Marker>();
			for(Marker marker : pokeMarkerList){
				// Each marker's tag must hold its PokeData.
				PokeData pokeData = (PokeData) marker.getTag();
				Date expireDate = pokeData.getExpireDate();
				Date now = new Date();
				if(now.after(expireDate)){
					removeList.add(marker);
					continue;
				}
				if(showMoreFlag){
					Bitmap iconBitmap = activity.getPokeIconBitmap(pokeData, true);
					marker.setIcon(BitmapDescriptorFactory.fromBitmap(iconBitmap));
				}else{
					Bitmap iconBitmap = activity.getPokeIconBitmap(pokeData, false);
					marker.setIcon(BitmapDescriptorFactory.fromBitmap(iconBitmap));
				}
			}
			
			for(Marker marker : removeList){
				activity.removePokeMarker(marker);
			}
		}
	}
}
