/*
 * Rewarded-interstitial callbacks. A failed load passes the message and then the network, and a
 * failed show passes only the message. The reward arrives after the impression and before the
 * close.
 */
package com.privotec.ttplugins.ttpcore.interfaces.adproviders;

import org.json.JSONObject;

public interface TTPRewardedInterstitialsListener {
    void onAdLoaded(String network);

    void onAdFailedToLoad(String message, String network);

    void onAdShown(String network);

    void onAdFailedToShow(String message);

    void onAdImpression(String network);

    void onAdClicked(String network);

    void onUserEarnedReward(int amount, String type, String network);

    void onAdClosed(String network);

    void onILRD(JSONObject ilrd);
}
