// Stand-in for the Google Mobile Ads SDK (an ad service, not rebuilt here): not the real SDK.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.ResponseInfo;
import com.google.android.gms.ads.StandInAdServer;
import com.google.android.gms.ads.StandInFullScreenAd;

public class RewardedAd extends StandInFullScreenAd {
    /** The stand-in's fixed price of one impression, and the reward that the ad unit gives. */
    private static final long PRICE_MICROS = 15000;
    private static final RewardItem REWARD = new RewardItem(10, "coins");

    private RewardedAd(ResponseInfo responseInfo) {
        super(responseInfo, PRICE_MICROS);
    }

    /**
     * The request is ignored, and there is no getRewardItem, which the SDK's RewardedAd has.
     */
    public static void load(Context context, String adUnitId, AdRequest request, RewardedAdLoadCallback callback) {
        StandInAdServer.load(context, adUnitId, info -> callback.onAdLoaded(new RewardedAd(info)), callback::onAdFailedToLoad);
    }

    public void show(Activity activity, OnUserEarnedRewardListener rewardListener) {
        present(activity, rewardListener, REWARD);
    }
}
