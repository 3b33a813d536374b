/*
 * Lets the user pick which numbered creatures trigger notifications and set the notification
 * distance. onCreate loads the saved selection list from CommonUtils. PokeListAdapter then builds
 * one row per name-map entry, and each row's tick toggles that number in the shared in-memory
 * notificationList. The list is written back only in finish(), while the distance is saved as soon
 * as its dialog is confirmed. A bottom banner ad is rebuilt on start and on every configuration
 * change, and some list rows carry their own ads, which onDestroy releases along with the cached
 * rows.
 */
package com.seltetix.surewin_live_map_for_pokemon_go;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;

public class NotificationSettingActivity extends Activity{
	private LayoutInflater layoutInflater;
	private ListView listView;
	private ArrayList<Integer> notificationList;
	/**
	 * Caches each inflated row by creature number. getView returns the cached row instead of
	 * recycling convertView, so tick states and row ads survive scrolling, and onDestroy hands
	 * these rows to CommonUtils.destroyRowAds.
	 */
	private HashMap<Integer, View> rowMap = new HashMap<Integer, View>();
	private View notificationDistanceContainer;
	private TextView notificationDistanceText;
	private AdView adView;
	private RelativeLayout adContainer;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_notification_setting);
		
		adContainer = (RelativeLayout)findViewById(R.id.ad_container);
		
		// Needs adContainer assigned just above, because renewBannerAd clears and refills it.
		renewBannerAd();
		
		// Loaded before the adapter is set, because getView reads this list to preset each row's
		// tick.
		notificationList = CommonUtils.getPokeNotificationList(this);
    	
		View view;

		view = findViewById(R.id.backBtn);
		view.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				finish();
			}
		});
		
		layoutInflater = getLayoutInflater();
		
		listView = (ListView) findViewById(R.id.poke_list);
		listView.setDivider(null);
		listView.setAdapter(new PokeListAdapter());
		
		notificationDistanceContainer = findViewById(R.id.notification_distance_container);
		notificationDistanceText = (TextView)findViewById(R.id.notification_distance_txt);
		updateDistanceText();
		notificationDistanceContainer.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				showDistanceInputDialog();
			}
		});
	}
	
	public String getDistanceText(){
		float distance = CommonUtils.getPokeNotificationDistance(this);
		String distanceStr = String.format(Locale.US, "%.1f", distance);
		// Drops the decimal for whole values, so 5.0 shows as "5" and 2.5 as "2.5". Locale.US
		// keeps a dot separator, so the dialog's prefilled text parses back with Float.parseFloat.
		if(distance == (int)distance) distanceStr = String.format(Locale.US, "%d", (int)distance);
		return distanceStr;
	}
	
	public void updateDistanceText(){
		String distanceStr = getDistanceText();
		notificationDistanceText.setText(distanceStr);
	}
	
	public void showDistanceInputDialog(){
		final EditText inputEditText = new EditText(NotificationSettingActivity.this);
		inputEditText.setSingleLine(true);
		inputEditText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		inputEditText.setText(getDistanceText());
		
		AlertDialog.Builder builder = new AlertDialog.Builder(NotificationSettingActivity.this);
		builder.setMessage(R.string.txt_notification_distance_input);
		builder.setView(inputEditText);
		builder.setPositiveButton(R.string.txt_confirm, new AlertDialog.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Empty or unparsable text leaves 0, which the clamp below raises to 0.1. An input
				// of 250 becomes 100, and 3.5 stays 3.5.
				float distance = 0f;
				try{
					distance = Float.parseFloat(inputEditText.getText().toString());
				}catch(Exception e){}
				distance = Math.max(Math.min(distance, 100), 0.1f);
				CommonUtils.setPokeNotificationDistance(NotificationSettingActivity.this, distance);
				updateDistanceText();
			}
			
		});
		builder.setNegativeButton(R.string.txt_cancel, new AlertDialog.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
			
		});
		builder.show();
	}
	
	@Override
	public void finish(){
		super.finish();
		// Ticks are kept only in memory while the screen is open and are saved here, so any close
		// that goes through finish(), including the back button, persists them.
		CommonUtils.setPokeNotificationList(NotificationSettingActivity.this, notificationList);
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	  super.onConfigurationChanged(newConfig);
	  // SMART_BANNER sizes itself to the screen width, so a new banner is built after a rotation
	  // or other configuration change.
	  renewBannerAd();
	}
	
	public void renewBannerAd(){
		// Clearing the container and destroying the previous AdView keeps only one bottom banner
		// alive at a time.
		adContainer.removeAllViews();
		RelativeLayout.LayoutParams adContainerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    	if(adView!=null){
    		adView.destroy();
    	}
    	adView = new AdView(this);
        adView.setAdSize(AdSize.SMART_BANNER);
        adView.setAdUnitId(getString(R.string.banner_ad_for_bottom_unit_id));
        adView.setLayoutParams(adContainerParams);
        adContainer.addView(adView);
        AdRequest adRequest = CommonUtils.getAdRequest();
        adView.loadAd(adRequest);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		adView.destroy();
		CommonUtils.destroyRowAds(rowMap.values());
	}
	
	/**
	 * Rows follow the insertion order of the LinkedHashMap from CommonUtils.getPokeNameMap, whose
	 * keys are number strings and whose values are display names.
	 */
	class PokeListAdapter extends BaseAdapter{
		private LinkedHashMap<String, String> pokeNameMap;
		
		public PokeListAdapter(){
			pokeNameMap = CommonUtils.getPokeNameMap(NotificationSettingActivity.this);
		}
		@Override
		public int getCount() {
			return pokeNameMap.size();
		}
		@Override
		public String getItem(int position) {			
			// The position indexes the key set in insertion order. The array is rebuilt on every
			// call, so each lookup costs time linear in the map size.
			String pokeNoStr = (String) pokeNameMap.keySet().toArray()[position];
			return pokeNameMap.get(pokeNoStr);
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final String pokeNoStr = (String) pokeNameMap.keySet().toArray()[position];
			final int pokeNo = Integer.parseInt(pokeNoStr);
			final String pokeName = getItem(position);
			// A cached row is returned untouched, so its tick shows the user's clicks rather than
			// a fresh read of notificationList.
			View rowView = rowMap.get(pokeNo);
			if(rowView==null){
				boolean selectedFlag = notificationList.contains(pokeNo);
				rowView = layoutInflater.inflate(R.layout.notification_setting_row, null);
				// Even positions get a light grey background, which gives alternating stripes.
				if(position%2==0){
					View contentRow = rowView.findViewById(R.id.content_row);
					contentRow.setBackgroundColor(Color.rgb(245,245,245));
				}
				
				TextView pokeNoTxtView = (TextView)rowView.findViewById(R.id.pokeNoTxt);
				ImageView pokeIconImgView = (ImageView)rowView.findViewById(R.id.pokeIcon);
				TextView pokeNameTxtView = (TextView)rowView.findViewById(R.id.pokeNameTxt);
				View tickSelectionView = rowView.findViewById(R.id.tick_selection);
				
				// Zero-pads to three digits, so 7 becomes "007".
				pokeNoTxtView.setText(String.format("%03d", pokeNo));
				
				final String iconName = CommonUtils.getPokeIconName(pokeNo);
				// Resolves at runtime the drawable whose name CommonUtils builds for this number.
				int iconResId = getResources().getIdentifier(iconName, "drawable", getPackageName());
				pokeIconImgView.setImageResource(iconResId);
				
				pokeNameTxtView.setText(pokeName);
				
				tickSelectionView.setActivated(selectedFlag);
				
				tickSelectionView.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						// The tick view's activated state drives the toggle. Flipping it also adds
						// the number to, or removes it from, the shared list.
						boolean selectedFlag = v.isActivated();
						selectedFlag = !selectedFlag ? true : false;
						v.setActivated(selectedFlag);
						// Adding does not check for duplicates, so removal loops until none
						// remain. Boxing pokeNo makes remove(Object) delete by value rather than
						// by index.
						if(selectedFlag){
							notificationList.add(pokeNo);
						}else{
							while(notificationList.contains(pokeNo)) notificationList.remove(new Integer(pokeNo));
						}
					}
				});
				
				// Adds an inline banner to every eighth row except the first (positions 8, 16, 24
				// and so on) when CommonUtils allows row ads. Because rows are cached, each such
				// ad is created only once.
				if(position!=0 && position%8==0 && CommonUtils.getShowRowAdFlag()){
					RelativeLayout.LayoutParams adContainerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			        RelativeLayout adContainer = (RelativeLayout)rowView.findViewById(R.id.ad_container);
			        adContainer.setVisibility(View.VISIBLE);
			        AdView adView = new AdView(NotificationSettingActivity.this);
			        adView.setAdSize(AdSize.BANNER);
			        adView.setAdUnitId(getString(R.string.banner_ad_btw_rows_unit_id));
			        adView.setLayoutParams(adContainerParams);
			        adContainer.addView(adView);
			        AdRequest adRequest = CommonUtils.getAdRequest();
			        adView.loadAd(adRequest);
				}
				
				rowMap.put(pokeNo, rowView);
			}
			return rowView;
		}
	}
}
