/*
 * Keeps a custom info window view pinned above one map marker and fills it with that marker's
 * creature data. startUpdate binds a marker and its PokeData, fills the fixed fields through
 * setContent, and posts this runnable to CommonUtils.HANDLER. run() then reposts itself every 100
 * ms, refreshes the countdown and distance, and moves the view to the marker's screen point. The
 * window is revealed only once it has a measured size. stopUpdate hides the window and cancels the
 * loop, and run() calls it itself when the data expires. The two buttons open Google Maps
 * navigation to the bound marker.
 */
package com.seltetix.surewin_live_map_for_pokemon_go;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Typeface;
import android.location.Location;
import android.net.Uri;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.seltetix.surewin_live_map_for_pokemon_go.module.PokeData;

import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class PokeInfoWindowUpdaterRunnable implements Runnable {
	public static final int POKE_INFO_WINDOW_POSITION_UPDATE_TIME_IN_MILLISECOND = 100;
	/**
	 * Values for the mode parameter of the google.navigation URI that navigateToPoke builds.
	 */
	public static final String GOOGLE_MAP_NAVIGATION_MODE_DRIVING = "d";
	public static final String GOOGLE_MAP_NAVIGATION_MODE_WALKING = "w";
	public static final String GOOGLE_MAP_NAVIGATION_MODE_BICYCLING = "b";
	
	private MainActivity activity;
	private Marker belongToMarker;
	private PokeData belongToPokeData;
	private View myInfoWindow;
	/**
	 * Set by startUpdate so that run() makes the window visible once, on its first tick with a
	 * measured size.
	 */
	private boolean showFlag = false;
	/**
	 * Last layout position written. MIN_VALUE means none yet, so the first tick after a start
	 * always positions the window.
	 */
	private int prevX = Integer.MIN_VALUE;
	private int prevY = Integer.MIN_VALUE;
	/**
	 * Marker icon height in pixels (28 dp), used to lift the window above the marker.
	 */
	private int markerSize;

	private AbsoluteLayout.LayoutParams params;
	private ImageView infoWindowPokeIcon;
	private TextView infoWindowPokeName; 
	private TextView infoWindowPokeLocation; 
	private TextView infoWindowPokeRemainTime; 
	private TextView infoWindowPokeDistance; 
	private TextView infoWindowPokeIsWild; 
	
	private View infoWindowPokeStatusPart; 
	private TextView infoWindowPokeAtt; 
	private TextView infoWindowPokeDef; 
	private TextView infoWindowPokeSt; 
	private TextView infoWindowPokeIv; 
	private View infoWindowPokeSkillPart; 
	private TextView infoWindowPokeM1; 
	private TextView infoWindowPokeM2; 
	
	public PokeInfoWindowUpdaterRunnable(MainActivity activity, View myInfoWindow){
		this.activity = activity;
		this.myInfoWindow = myInfoWindow;
		this.markerSize = (int) CommonUtils.pxFromDp(activity,28);
		// The window must sit in an AbsoluteLayout. This params object is changed and re-applied
		// on every move.
		params = (AbsoluteLayout.LayoutParams) myInfoWindow.getLayoutParams();
		
		infoWindowPokeIcon = (ImageView)myInfoWindow.findViewById(R.id.poke_icon);
		infoWindowPokeName = (TextView)myInfoWindow.findViewById(R.id.poke_name); 
		infoWindowPokeLocation = (TextView)myInfoWindow.findViewById(R.id.poke_location); 
		infoWindowPokeRemainTime = (TextView)myInfoWindow.findViewById(R.id.poke_remain_time); 
		infoWindowPokeDistance = (TextView)myInfoWindow.findViewById(R.id.poke_distance); 
		infoWindowPokeIsWild = (TextView)myInfoWindow.findViewById(R.id.poke_is_wild); 
		
		infoWindowPokeStatusPart = myInfoWindow.findViewById(R.id.poke_status_part); 
		infoWindowPokeAtt = (TextView)myInfoWindow.findViewById(R.id.poke_att); 
		infoWindowPokeDef = (TextView)myInfoWindow.findViewById(R.id.poke_def); 
		infoWindowPokeSt = (TextView)myInfoWindow.findViewById(R.id.poke_st); 
		infoWindowPokeIv = (TextView)myInfoWindow.findViewById(R.id.poke_iv); 
		
		infoWindowPokeSkillPart = myInfoWindow.findViewById(R.id.poke_skill_part); 
		infoWindowPokeM1 = (TextView)myInfoWindow.findViewById(R.id.poke_m1); 
		infoWindowPokeM2 = (TextView)myInfoWindow.findViewById(R.id.poke_m2); 
		
		View drivingToBtn = myInfoWindow.findViewById(R.id.btn_driving_navigate_to_poke);
		drivingToBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				navigateToPoke(belongToMarker.getPosition(), GOOGLE_MAP_NAVIGATION_MODE_DRIVING);
			}
		});
		View walkingToBtn = myInfoWindow.findViewById(R.id.btn_walking_navigate_to_poke);
		walkingToBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Ignores taps while no marker is bound, for example after stopUpdate.
				if(belongToMarker!=null)
				navigateToPoke(belongToMarker.getPosition(), GOOGLE_MAP_NAVIGATION_MODE_WALKING);
			}
		});
	}
	
	public void startUpdate(Marker belongToMarker, PokeData belongToPokeData){
		// Clears the previous binding and removes any pending callback first, so only one update
		// loop runs at a time.
		stopUpdate();
		this.belongToMarker = belongToMarker;
		this.belongToPokeData = belongToPokeData;
		this.showFlag = true;
		
		setContent();
		CommonUtils.HANDLER.post(this);
	}
	public void stopUpdate(){
		// Resetting these forces a fresh position after the next startUpdate.
		prevX = Integer.MIN_VALUE;
		prevY = Integer.MIN_VALUE;
		belongToMarker = null;
		belongToPokeData = null;
		myInfoWindow.setVisibility(View.GONE);
		// Removes the pending post. When called from inside run(), this cancels the repost made at
		// the start of that run and so ends the loop.
		CommonUtils.HANDLER.removeCallbacks(this);
	}
	
	public void setContent(){
		// Does nothing when no data is bound.
		if(belongToPokeData!=null){
			int pokeNo = belongToPokeData.getNumber();
			
			Bitmap bitmap = activity.getPokeIconOnlyBitmap(belongToPokeData);
			infoWindowPokeIcon.setImageBitmap(bitmap);
			
			String pokeName = CommonUtils.getPokeName(activity, pokeNo);
			infoWindowPokeName.setText(String.format("#%d %s",pokeNo,pokeName));
			
			double pokeLat = belongToPokeData.getLatitude();
			double pokeLng = belongToPokeData.getLongitude();
			infoWindowPokeLocation.setText(String.format("%f,%f",pokeLat,pokeLng));
			
			// Fills the time-dependent fields right away, so they are not blank until the first
			// tick.
			refreshContent();
			
			boolean isWild = belongToPokeData.isWild();
			infoWindowPokeIsWild.setText(isWild?activity.getString(R.string.txt_yes):activity.getString(R.string.txt_no));
			
			int iv = belongToPokeData.getIV();
			// The stats section is shown only for a positive IV, and the skills section only when
			// either move id is positive. Otherwise each section is hidden.
			if(iv>0){
				infoWindowPokeStatusPart.setVisibility(View.VISIBLE);
				int att = belongToPokeData.getAtt();
				int def = belongToPokeData.getDef();
				int st = belongToPokeData.getSt();
				
				this.setStatusTextView(infoWindowPokeAtt, att);
				this.setStatusTextView(infoWindowPokeDef, def);
				this.setStatusTextView(infoWindowPokeSt, st);
				this.setIVTextView(infoWindowPokeIv, iv);
			}else{
				infoWindowPokeStatusPart.setVisibility(View.GONE);
			}
			
			int m1 = belongToPokeData.getM1();
			int m2 = belongToPokeData.getM2();
			if(m1>0 || m2>0){
				infoWindowPokeSkillPart.setVisibility(View.VISIBLE);
				this.setSkillTextView(infoWindowPokeM1, m1);
				this.setSkillTextView(infoWindowPokeM2, m2);
			}else{
				infoWindowPokeSkillPart.setVisibility(View.GONE);
			}
		}
	}
	
	private void refreshContent(){
		// remain time
		Date expireDate = belongToPokeData.getExpireDate();
		Date now = new Date();
		long remainTime = expireDate.getTime() - now.getTime();
		// With 125000 ms left, this gives 125 s % 60 = 5 seconds and 2 whole minutes, shown as
		// "2:05".
		int remainSec = (int) TimeUnit.MILLISECONDS.toSeconds(remainTime) % 60;
		int remainMin = (int) TimeUnit.MILLISECONDS.toMinutes(remainTime);
		infoWindowPokeRemainTime.setText(String.format("%d:%02d", remainMin, remainSec));
		
		// location
		double pokeLat = belongToPokeData.getLatitude();
		double pokeLng = belongToPokeData.getLongitude();
		
		// distance
		String distanceStr = "N/A";
		Marker locationMarker = activity.getLocationMarker();
		if(locationMarker!=null){
			LatLng myPosition = locationMarker.getPosition();
			float[] distanceResult = new float[1];
			Location.distanceBetween(pokeLat, pokeLng, myPosition.latitude, myPosition.longitude, distanceResult);
			// distanceBetween returns meters, so 1534 m becomes 1.534 and shows as "1.53".
			distanceResult[0] /= 1000;// unit to kilometer
			distanceStr = String.format("%.2f",distanceResult[0]);
		}
		infoWindowPokeDistance.setText(distanceStr);
	}
	
	private void setStatusTextView(TextView view, int value){
		int textColor = CommonUtils.getStatusTextColor(value);
		view.setText(value + " ");
		view.setTextColor(textColor);
		view.setTypeface(null, Typeface.BOLD);
	}
	private void setIVTextView(TextView view, int value){
		int textColor = CommonUtils.getIVTextColor(value);
		// IV is shown as a percentage, so 87 becomes "87%", colored by CommonUtils.getIVTextColor.
		view.setText(value + "%");
		view.setTextColor(textColor);
	}
	private void setSkillTextView(TextView view, int value){
		String skillName = CommonUtils.getPokeSkillName(activity, value);
		view.setText(skillName);
	}
	
	@Override
	public void run() {
		/*
		 * repeat
		 */
		CommonUtils.HANDLER.postDelayed(this, POKE_INFO_WINDOW_POSITION_UPDATE_TIME_IN_MILLISECOND);
			
		int myInfoWindowWidth = myInfoWindow.getWidth();
		int myInfoWindowHeight = myInfoWindow.getHeight();
		// A zero width or height means the view has not been laid out yet. INVISIBLE, unlike GONE,
		// keeps it in the layout so it gets measured for a later tick.
		if(myInfoWindowWidth!=0 && myInfoWindowHeight!=0){
			if(showFlag){
				myInfoWindow.setVisibility(View.VISIBLE);
				showFlag = false;
			}
			
			if(belongToMarker!=null && myInfoWindow.getVisibility()==View.VISIBLE){
				/*
				 * stop updater if expired
				 */
				Date now = new Date();
				if(now.after(belongToPokeData.getExpireDate())){
					// Expiry hides the window and ends the loop.
					stopUpdate();
				}else{
					// Refreshed on every tick so the countdown and distance stay current.
					refreshContent();
					
					/*
					 * refresh layout if poke moved
					 */
					Point targetPosition = activity.getMapToScreenPosition(belongToMarker.getPosition());
					int x = targetPosition.x;
					int y = targetPosition.y;
					if(x!=prevX || y!=prevY){
						// Centers the window horizontally on the marker and puts its bottom edge
						// half a marker above the marker point. A marker at (500, 800) with a 300
						// by 200 window and markerSize 84 px gives (350, 558).
						x -= (myInfoWindowWidth / 2);
						y -= (markerSize / 2 + myInfoWindowHeight);
						prevX = x;
						prevY = y;
						params.x = x;
						params.y = y;
						myInfoWindow.setLayoutParams(params);
					}	
				}
			}
		}else{
			myInfoWindow.setVisibility(View.INVISIBLE);
		}
	}
	
	public void navigateToPoke(LatLng position, String mode){
		// coordinates need a dot as decimal separator whatever the device locale
		Uri gmmIntentUri = Uri.parse(String.format(Locale.US, "google.navigation:q=%f,%f&mode=%s",position.latitude, position.longitude, mode));
		Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
		// Restricts the intent to the Google Maps app.
		mapIntent.setPackage("com.google.android.apps.maps");
		activity.startActivity(mapIntent);
	}
	
	public Marker getBelongToMarker() {
		return belongToMarker;
	}
	public PokeData getBelongToPokeData() {
		return belongToPokeData;
	}
}
