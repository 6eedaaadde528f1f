/*
 * Loads and shows one rewarded interstitial at a named location. Its network and event parameters
 * describe the ad last loaded or shown.
 */
package com.privotec.ttplugins.ttpcore.interfaces.adproviders;

import org.json.JSONObject;

public interface TTPRewardedInterstitialsProvider {
    void loadAd(String key);

    boolean loaded();

    void show(String location);

    void setListener(TTPRewardedInterstitialsListener listener);

    String getAdNetwork();

    JSONObject getAdShowEventParameters();

    JSONObject createFirebaseAdImpressionEvent();
}
