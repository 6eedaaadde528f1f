// Stand-in for the Google Mobile Ads SDK (an ad service, not rebuilt here): not the real SDK.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.ResponseInfo;
import com.google.android.gms.ads.StandInAdServer;
import com.google.android.gms.ads.StandInFullScreenAd;

public class InterstitialAd extends StandInFullScreenAd {
    /** The stand-in's fixed price of one impression. */
    private static final long PRICE_MICROS = 10000;

    private InterstitialAd(ResponseInfo responseInfo) {
        super(responseInfo, PRICE_MICROS);
    }

    /**
     * The request is ignored, so only the ad unit id and the network decide the result.
     */
    public static void load(Context context, String adUnitId, AdRequest request, InterstitialAdLoadCallback callback) {
        StandInAdServer.load(context, adUnitId, info -> callback.onAdLoaded(new InterstitialAd(info)), callback::onAdFailedToLoad);
    }

    public void show(Activity activity) {
        present(activity, null, null);
    }
}
