/*
 * Shows a scrolling list built from a name map whose keys are numeric strings. Each row has a
 * zero-padded number, an icon, a name, an optional count and a button that opens the detail screen
 * for that number. The adapter inflates each row once, caches it in rowMap by number and ignores
 * convertView, so a row keeps its content and any embedded ad for the life of the activity.
 * onDestroy passes every cached row to CommonUtils.destroyRowAds. Counts appear only when the
 * launching intent carries a serialized map under EXTRA_NAME_POKE_NUM_MAP.
 */
package com.seltetix.surewin_live_map_for_pokemon_go;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.HashMap;
import java.util.LinkedHashMap;

public class PokeStatisticActivity extends Activity {

	public final static String EXTRA_NAME_POKE_NUM_MAP = "poke_num_map";

	public final static String EXTRA_DATA_POKE_NO = "poke_no";

	private RelativeLayout adContainer;

	private AdView adView;

	private ListView listView;

	private LayoutInflater layoutInflater;

	// Inflated rows cached by poke number
	private HashMap<Integer, View> rowMap = new HashMap<Integer, View>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_poke_statistic);

		adContainer = (RelativeLayout) this.findViewById(R.id.ad_container);
		renewBannerAd();

		View backBtn = this.findViewById(R.id.backBtn);
		backBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				PokeStatisticActivity.this.finish();
			}
		});

		layoutInflater = this.getLayoutInflater();

		listView = (ListView) this.findViewById(R.id.poke_list);
		listView.setDivider(null);

		PokeListAdapter adapter = new PokeListAdapter();
		listView.setAdapter(adapter);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		renewBannerAd();
	}

	/**
	 * Removes the current banner view and destroys the old AdView before building a new one, so
	 * each call leaves exactly one banner in adContainer. onCreate and onConfigurationChanged both
	 * call it, so a smart banner is rebuilt and reloaded whenever the configuration, such as
	 * orientation, changes.
	 */
	public void renewBannerAd() {
		adContainer.removeAllViews();
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		if (adView != null) {
			adView.destroy();
		}
		adView = new AdView(this);
		adView.setAdSize(AdSize.SMART_BANNER);
		adView.setAdUnitId(getString(R.string.banner_ad_for_bottom_unit_id));
		adView.setLayoutParams(params);
		adContainer.addView(adView);

		AdRequest adRequest = CommonUtils.getAdRequest();
		adView.loadAd(adRequest);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		adView.destroy();
		// Rows are inflated once per number and never recycled, so the map's values hold every row
		// this adapter built, including any with a row ad.
		CommonUtils.destroyRowAds(rowMap.values());
	}

	public void showStatisticDetail(int pokeNo) {

		Intent intent = new Intent(this, PokeStatisticDetailActivity.class);
		intent.putExtra(EXTRA_DATA_POKE_NO, pokeNo);

		this.startActivity(intent);
	}

	class PokeListAdapter extends BaseAdapter {

		private LinkedHashMap<String, String> pokeNameMap;

		private HashMap<String, Integer> pokeNumMap;

		private boolean showPokeNumFlag = false;

		public PokeListAdapter() {
			pokeNameMap = CommonUtils.getPokeNameMap(PokeStatisticActivity.this);
			// getSerializableExtra returns null when the extra is absent, which leaves
			// showPokeNumFlag false and the count views unset.
			pokeNumMap = (HashMap<String, Integer>) PokeStatisticActivity.this.getIntent()
					.getSerializableExtra(EXTRA_NAME_POKE_NUM_MAP);
			if(pokeNumMap != null)
			{
				showPokeNumFlag = true;
			}
		}

		@Override
		public int getCount() {
			return pokeNameMap.size();
		}

		@Override
		public String getItem(int position) {
			// Position indexes the LinkedHashMap's insertion order, so position 0 maps to the
			// first key. The key array is rebuilt on every call, so each lookup costs time
			// proportional to the list size.
			String key = (String) pokeNameMap.keySet().toArray()[position];
			return pokeNameMap.get(key);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			String pokeNoStr = (String) pokeNameMap.keySet().toArray()[position];
			final int pokeNo = Integer.parseInt(pokeNoStr);

			String pokeName = getItem(position);

			// The cache is keyed by number, not position, and convertView is never reused. A
			// cached row is returned unchanged, so its stripe and ad stay as they were when it was
			// first built.
			View row = rowMap.get(pokeNo);

			if (row == null) {
				row = layoutInflater.inflate(R.layout.poke_statistic_row, null);

				// Even positions (0, 2, 4, ...) get a light grey background, giving alternating
				// stripes.
				if(position % 2 == 0){
					View contentRow = row.findViewById(R.id.content_row);
					contentRow.setBackgroundColor(Color.rgb(245, 245, 245));
				}

				TextView pokeNoTxtView = (TextView) row.findViewById(R.id.pokeNoTxt);
				ImageView pokeIconImgView = (ImageView) row.findViewById(R.id.pokeIcon);
				TextView pokeNameTxtView = (TextView) row.findViewById(R.id.pokeNameTxt);
				View showStatisticDetailBtn = row.findViewById(R.id.poke_statistic_btn);

				// Zero-pads to three digits, so 7 becomes "007" and 151 stays "151".
				pokeNoTxtView.setText(String.format("%03d", pokeNo));

				String iconName = CommonUtils.getPokeIconName(pokeNo);

				int iconResId = PokeStatisticActivity.this.getResources()
						.getIdentifier(iconName, "drawable", PokeStatisticActivity.this.getPackageName());
				pokeIconImgView.setImageResource(iconResId);

				pokeNameTxtView.setText(pokeName);

				showStatisticDetailBtn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The number is read from the button's tag, which is set just below.
						int pokeNo = (Integer) v.getTag();
						showStatisticDetail(pokeNo);
					}
				});
				showStatisticDetailBtn.setTag(pokeNo);
				
				if(showPokeNumFlag){
					// If the map has no entry for this key, get returns null and intValue throws.
					// The empty catch then leaves 0, so the row shows "(0)".
					int pokeNum = 0;
					try{
						pokeNum = pokeNumMap.get(pokeNoStr).intValue();
					}catch (Exception exception){
					}
					TextView pokeCountTxtView = (TextView) row.findViewById(R.id.pokeCountTxt);
					pokeCountTxtView.setText("(" + pokeNum + ")");
				}

				// A row ad appears at positions 8, 16, 24 and so on, never at 0, and only if the
				// flag is true when the row is first built. The local adContainer and adView
				// shadow the fields, so the bottom banner is untouched.
				if (position != 0 && position % 8 == 0 && CommonUtils.getShowRowAdFlag()) {
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.WRAP_CONTENT);
					RelativeLayout adContainer = (RelativeLayout) row
							.findViewById(R.id.ad_container);
					adContainer.setVisibility(View.VISIBLE);
					AdView adView = new AdView(PokeStatisticActivity.this);
					adView.setAdSize(AdSize.BANNER);
					adView.setAdUnitId(getString(R.string.banner_ad_btw_rows_unit_id));
					adView.setLayoutParams(params);
					adContainer.addView(adView);

					AdRequest adRequest = CommonUtils.getAdRequest();
					adView.loadAd(adRequest);
				}

				// Caching the row keeps its ad alive and lets onDestroy reach it through rowMap.
				rowMap.put(pokeNo, row);
			}

			return row;
		}

	}

}
