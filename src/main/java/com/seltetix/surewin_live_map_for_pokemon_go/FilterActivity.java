/*
 * Lets the user choose which Pokémon numbers are in the filter list, showing one ticked row per
 * entry of the name map. The list is loaded from CommonUtils at creation, edited in place by the
 * row ticks and the All/None buttons, and saved back in finish(). Each row is inflated once per
 * number and cached, so later getView calls return the same view with its tick state. The tick
 * views are also kept by number so All/None can update rows already built. A bottom banner ad is
 * rebuilt on creation and on each configuration change, and some rows carry their own ad.
 */
package com.seltetix.surewin_live_map_for_pokemon_go;

import android.app.Activity;
import android.content.Context;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

public class FilterActivity extends Activity {
    /**
     * Tick views keyed by Pokémon number, filled only as rows are first built; All/None reach only
     * the entries in this map.
     */
    private HashMap<Integer, View> pokeChooseViewMap = new HashMap<Integer, View>();
    /**
     * Cached row per Pokémon number; onDestroy passes these rows to destroyRowAds.
     */
    private HashMap<Integer, View> rowMap = new HashMap<Integer, View>();
    /**
     * Mutable list of selected numbers, loaded in onCreate and written back in finish().
     */
    private ArrayList<Integer> filterPkmList;
    private LayoutInflater layoutInflater;
    private ListView listView;
    private RelativeLayout adContainer;
    private AdView adView;
    /**
     * Keys are number strings read with Integer.parseInt; their iteration order sets each entry's
     * list position.
     */
    private LinkedHashMap<String, String> pokeNameMap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_filter);

        adContainer = (RelativeLayout) findViewById(R.id.relativeFilterAds);
        renewBannerAd();

        filterPkmList = CommonUtils.getPokeFilterList(this);
        pokeNameMap = CommonUtils.getPokeNameMap(this);

        View backBtn = findViewById(R.id.backBtn);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FilterActivity.this.finish();
            }
        });

        ImageView allBtn = (ImageView) findViewById(R.id.filterBtnAll);
        allBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing first keeps the list free of duplicates when every key is added back
                // below.
                filterPkmList.clear();
                for(Integer pokeNo : pokeChooseViewMap.keySet()){
                    pokeChooseViewMap.get(pokeNo).setActivated(true);
                }
                // Walks the name map rather than the built rows, so numbers whose rows don't exist
                // yet are still selected; those rows read the list when first built.
                for (String pokeNoStr : pokeNameMap.keySet()) {
                    int pokeNo = Integer.parseInt(pokeNoStr);
                    filterPkmList.add(pokeNo);
                }
            }
        });

        ImageView noneBtn = (ImageView) findViewById(R.id.filterBtnNone);
        noneBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Rows not built yet read the empty list and start unticked.
                filterPkmList.clear();
                for(Integer pokeNo : pokeChooseViewMap.keySet()){
                    pokeChooseViewMap.get(pokeNo).setActivated(false);
                }
            }
        });

        layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        listView = (ListView) findViewById(R.id.poke_list);
        listView.setDivider(null);
        listView.setAdapter(new PokeListAdapter());

    }

    @Override
    public void finish() {
        super.finish();
        // Saves the edited list whichever way finish() is reached, including the back button.
        CommonUtils.setPokeFilterList(this, filterPkmList);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        renewBannerAd();
    }

    public void renewBannerAd() {
        // The old banner is removed and destroyed before a new one is made, so the container holds
        // one banner.
        adContainer.removeAllViews();

        RelativeLayout.LayoutParams params =
                new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);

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
        CommonUtils.destroyRowAds(rowMap.values());
    }

    class PokeListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return pokeNameMap.size();
        }

        @Override
        public String getItem(int i) {
            // Maps position i to the i-th key in the map's order; the keys are copied to an array
            // on every call, so the cost grows with the map size.
            String key = (String) pokeNameMap.keySet().toArray()[i];
            return pokeNameMap.get(key);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            String pokeNoStr = (String) pokeNameMap.keySet().toArray()[i];
            final int pokeNo = Integer.parseInt(pokeNoStr);
            String pokeName = getItem(i);

            // Looks up the cached row by number; the recycled view argument is not used, so each
            // row keeps its listener and tick state.
            View row = rowMap.get(pokeNo);
            if (row == null) {
                row = layoutInflater.inflate(R.layout.filter_setting_row, null);

                // Even positions get a light grey background, fixed at first build because the row
                // is cached.
                if (i % 2 == 0) {
                    View contentRow = row.findViewById(R.id.content_row);
                    contentRow.setBackgroundColor(Color.rgb(245,245,245));
                }

                TextView pokeNoTxtView = (TextView) row.findViewById(R.id.pokeNoTxt);
                ImageView pokeIconView = (ImageView) row.findViewById(R.id.pokeIcon);
                TextView nameTextView = (TextView) row.findViewById(R.id.pokeNameTxt);
                View tickSelectionView = row.findViewById(R.id.tick_selection);

                // Zero-padded to three digits, for example 7 becomes "007".
                pokeNoTxtView.setText(String.format("%03d", pokeNo));

                String iconName = CommonUtils.getPokeIconName(pokeNo);
                // getIdentifier returns 0 when no drawable has that name.
                int iconResId = getResources().getIdentifier(iconName, "drawable",
                        getPackageName());
                pokeIconView.setImageResource(iconResId);

                nameTextView.setText(pokeName);

                boolean selectedFlag = filterPkmList.contains(pokeNo);
                tickSelectionView.setActivated(selectedFlag);
                tickSelectionView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Flips the tick, then adds or removes the number to match the new state.
                        boolean selectedFlag = view.isActivated();
                        if (!selectedFlag) {
                            selectedFlag = true;
                        } else {
                            selectedFlag = false;
                        }
                        view.setActivated(selectedFlag);
                        if (view.isActivated()) {
                            filterPkmList.add(pokeNo);
                        } else {
                            // Boxed so that List.remove(Object) removes the value rather than the
                            // element at index pokeNo.
                            filterPkmList.remove(new Integer(pokeNo));
                        }
                    }
                });

                // Positions 8, 16, 24 and so on get an inline banner when the row-ad flag is on;
                // for example i=16 passes and i=12 fails, and i=0 is excluded.
                if (i != 0 && i % 8 == 0 && CommonUtils.getShowRowAdFlag()) {
                    RelativeLayout.LayoutParams params =
                            new RelativeLayout.LayoutParams(
                                    RelativeLayout.LayoutParams.MATCH_PARENT,
                                    RelativeLayout.LayoutParams.WRAP_CONTENT);

                    RelativeLayout adContainer = (RelativeLayout) row.findViewById(R.id.ad_container);
                    adContainer.setVisibility(View.VISIBLE);

                    AdView adView = new AdView(FilterActivity.this);
                    adView.setAdSize(AdSize.BANNER);
                    adView.setAdUnitId(getString(R.string.banner_ad_btw_rows_unit_id));
                    adView.setLayoutParams(params);
                    adContainer.addView(adView);

                    AdRequest adRequest = CommonUtils.getAdRequest();
                    adView.loadAd(adRequest);
                }

                // Registered only when the row is first built.
                pokeChooseViewMap.put(pokeNo, tickSelectionView);
                rowMap.put(pokeNo, row);
            }

            return row;
        }
    }
}
