// Stand-in for the Google Mobile Ads SDK (an ad service, not rebuilt here): not the real SDK.
package com.google.android.gms.ads.appopen;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdLoadCallback;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.ResponseInfo;
import com.google.android.gms.ads.StandInAdServer;
import com.google.android.gms.ads.StandInFullScreenAd;

public class AppOpenAd extends StandInFullScreenAd {
    public static final int APP_OPEN_AD_ORIENTATION_PORTRAIT = 1;
    public static final int APP_OPEN_AD_ORIENTATION_LANDSCAPE = 2;
    /** The stand-in's fixed price of one impression. */
    private static final long PRICE_MICROS = 4000;

    private AppOpenAd(ResponseInfo responseInfo) {
        super(responseInfo, PRICE_MICROS);
    }

    /**
     * The request and the orientation are ignored, so only the ad unit id and the network decide
     * the result.
     */
    public static void load(Context context, String adUnitId, AdRequest request, int orientation,
                            AppOpenAdLoadCallback callback) {
        StandInAdServer.load(context, adUnitId, info -> callback.onAdLoaded(new AppOpenAd(info)), callback::onAdFailedToLoad);
    }

    public void show(Activity activity) {
        present(activity, null, null);
    }

    public abstract static class AppOpenAdLoadCallback extends AdLoadCallback<AppOpenAd> {
    }
}
