/*
 * Loads a statistics web page for one number into a WebView, with a bottom banner ad. The number
 * comes from the intent extra EXTRA_DATA_POKE_NO, and the request is sent with JavaScript enabled
 * and a fixed referer header. The banner is rebuilt on every configuration change, and onDestroy
 * releases both the banner and the WebView.
 */
package com.seltetix.surewin_live_map_for_pokemon_go;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.HashMap;

public class PokeStatisticDetailActivity extends Activity {

	/**
	 * The %d is filled with the number taken from the launching intent.
	 */
	public final static String POKE_STATSITIC_URL = "http://stats.example:8080/PokemonGoiOS/stats.jsp?id=%d";

	private RelativeLayout adContainer;

	private AdView adView;

	private WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_poke_statistic_detail);

		adContainer = (RelativeLayout) this.findViewById(R.id.ad_container);
		renewBannerAd();

		View backBtn = this.findViewById(R.id.backBtn);
		backBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				PokeStatisticDetailActivity.this.finish();
			}
		});

		webView = (WebView) this.findViewById(R.id.webview);

		webView.getSettings().setJavaScriptEnabled(true);

		// If the extra is missing, the default of -1 is formatted into the query as id=-1.
		int pokeNo = this.getIntent().getIntExtra(
				PokeStatisticActivity.EXTRA_DATA_POKE_NO, -1);
		String urlStr = String.format(POKE_STATSITIC_URL, pokeNo);

		HashMap<String, String> headers = new HashMap<String, String>();
		headers.put("referer", "http://www.vendor.example");
		// The headers passed to loadUrl go with this request only; later navigation inside the
		// page does not carry them.
		webView.loadUrl(urlStr, headers);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		renewBannerAd();
	}

	/**
	 * Destroys the previous AdView before creating a new smart banner, so repeated configuration
	 * changes leave a single live banner in adContainer.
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
		// Both views are created in onCreate, so they are non-null by the time onDestroy runs.
		adView.destroy();
		webView.destroy();
	}
}
