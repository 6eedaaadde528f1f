// Stand-in for the Google Mobile Ads SDK (an ad service, not rebuilt here): not the real SDK.
package com.google.android.gms.ads;

import android.app.Activity;

import com.google.android.gms.ads.rewarded.RewardItem;

/**
 * What the stand-in's full-screen formats share: a loaded ad that a show runs as a user who
 * watches it to the end and closes it.
 */
public abstract class StandInFullScreenAd {
    public static final String CURRENCY_CODE = "USD";

    private final ResponseInfo mResponseInfo;
    private final long mPriceMicros;
    private OnPaidEventListener mOnPaidEventListener;
    private FullScreenContentCallback mFullScreenContentCallback = new FullScreenContentCallback() {
    };

    protected StandInFullScreenAd(ResponseInfo responseInfo, long priceMicros) {
        mResponseInfo = responseInfo;
        mPriceMicros = priceMicros;
    }

    public ResponseInfo getResponseInfo() {
        return mResponseInfo;
    }

    public OnPaidEventListener getOnPaidEventListener() {
        return mOnPaidEventListener;
    }

    public void setOnPaidEventListener(OnPaidEventListener onPaidEventListener) {
        mOnPaidEventListener = onPaidEventListener;
    }

    public FullScreenContentCallback getFullScreenContentCallback() {
        return mFullScreenContentCallback;
    }

    public void setFullScreenContentCallback(FullScreenContentCallback fullScreenContentCallback) {
        mFullScreenContentCallback = fullScreenContentCallback;
    }

    /**
     * Shown, impression, paid event, the reward where there is one, dismissed; on an activity that
     * is finishing or destroyed the show fails instead.
     */
    protected void present(Activity activity, OnUserEarnedRewardListener rewardListener, RewardItem reward) {
        // Each call plays the whole sequence again, whereas the SDK fails a second show of the
        // same ad with its ad-reused error.
        StandInAdServer.post(() -> {
            FullScreenContentCallback callback = mFullScreenContentCallback;
            if (activity.isFinishing() || activity.isDestroyed()) {
                callback.onAdFailedToShowFullScreenContent(new AdError(StandInAdServer.ERROR_CODE_APP_NOT_FOREGROUND,
                        "The ad can not be shown on an activity that is finishing or destroyed."));
                return;
            }
            callback.onAdShowedFullScreenContent();
            callback.onAdImpression();
            if (mOnPaidEventListener != null) {
                mOnPaidEventListener.onPaidEvent(new AdValue(AdValue.PRECISION_PUBLISHER_PROVIDED, CURRENCY_CODE, mPriceMicros));
            }
            if (rewardListener != null) {
                rewardListener.onUserEarnedReward(reward);
            }
            callback.onAdDismissedFullScreenContent();
        });
    }
}
