// Stand-in for Google Play services ads (an ad service): a banner view. No ad is ever served, so
// it stays an empty frame, and loadAd fails quietly.
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {

    private AdSize adSize;
    private String adUnitId;

    public AdView(Context context) {
        super(context);
    }

    /**
     * A second call replaces the size; the real AdView throws IllegalStateException.
     */
    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void loadAd(AdRequest adRequest) {
        // no ad to show
    }

    public void destroy() {
        removeAllViews();
    }
}
