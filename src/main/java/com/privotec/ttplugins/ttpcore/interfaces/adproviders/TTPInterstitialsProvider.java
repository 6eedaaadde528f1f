/*
 * Loads and shows one interstitial at a named location. canShowWithoutInternetConnection depends
 * on the loaded ad's network and on the connection.
 */
package com.privotec.ttplugins.ttpcore.interfaces.adproviders;

import org.json.JSONObject;

public interface TTPInterstitialsProvider {
    void loadAd(String key);

    boolean loaded();

    void show(String location);

    boolean canShowWithoutInternetConnection();

    void setListener(TTPInterstitialsListener listener);

    String getAdNetwork();

    JSONObject getAdShowEventParameters();

    JSONObject createFirebaseAdImpressionEvent();
}
