// Stand-in for the ad service, which can't be reached here: no ad ever loads, so none shows.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener listener) {
    }

    /**
     * Never loads or calls the listener, unlike the real ad.
     */
    public void loadAd(AdRequest request) {
    }

    public void show() {
    }
}
