// Stand-in for Google Play services ads (an ad service): a request for an ad. No ad is ever
// served for it.
package com.google.android.gms.ads;

public final class AdRequest {

    /**
     * The error code reported when no ad is available.
     */
    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    public static final class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
