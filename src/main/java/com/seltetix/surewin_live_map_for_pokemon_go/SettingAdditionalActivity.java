/*
 * Shows, in a WebView with JavaScript enabled, the page whose URL arrives as the
 * SettingActivity.EXTRA_DATA_URL_KEY extra, with a back button and a bottom banner ad.
 * renewBannerAd runs in onCreate and on each configuration change, destroying any previous banner
 * and loading a new one. onDestroy releases both the banner and the WebView.
 */
package com.seltetix.surewin_live_map_for_pokemon_go;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public class SettingAdditionalActivity extends Activity {

    private RelativeLayout adContainer;
    private AdView adView;

    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_additional);

        // Ad
        adContainer = (RelativeLayout) findViewById(R.id.ad_container);
        // Needs only adContainer, so it runs before the WebView is set up.
        renewBannerAd();

        // Back button
        View backBtn = findViewById(R.id.backBtn);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // Web view
        webView = (WebView) findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);

        // The URL that SettingActivity.showSettingAdditional took from its link map for the tapped
        // row.
        String urlStr = getIntent().getStringExtra(SettingActivity.EXTRA_DATA_URL_KEY);
        webView.loadUrl(urlStr);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        renewBannerAd();
    }

    /**
     * Same bottom-banner rebuild as in SettingActivity, without the between-row ads.
     */
    public void renewBannerAd() {

        adContainer.removeAllViews();

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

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
        // Frees the banner and the WebView, both created in onCreate.
        adView.destroy();
        webView.destroy();
    }
}
