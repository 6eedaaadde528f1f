/*
 * Callbacks for the app-open ad. Unlike the interstitial listeners, a failed load passes the
 * network before the message.
 */
package com.privotec.ttplugins.ttpcore.interfaces.adproviders;

import org.json.JSONObject;

public interface TTPAppOpenListener {
    void onAdLoaded(String network);

    void onAdFailedToLoad(String network, String message);

    void onAdShown(String network);

    void onAdFailedToShow(String message);

    void onAdImpression(String network);

    void onAdClicked(String network);

    void onAdClosed(String network);

    void onILRD(JSONObject ilrd);
}
