/*
 * Loads and shows one rewarded ad at a named location. A failed load drops any ad loaded earlier.
 */
package com.privotec.ttplugins.ttpcore.interfaces.adproviders;

import org.json.JSONObject;

public interface TTPRewardedAdsProvider {
    void loadAd(String key);

    boolean loaded();

    void show(String location);

    void setListener(TTPRewardedAdsListener listener);

    String getAdNetwork();

    JSONObject getAdShowEventParameters();

    JSONObject createFirebaseAdImpressionEvent();
}
