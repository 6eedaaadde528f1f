/*
 * Interstitial callbacks. A failed load passes the message and then the network, while a failed
 * show passes only the message.
 */
package com.privotec.ttplugins.ttpcore.interfaces.adproviders;

import org.json.JSONObject;

public interface TTPInterstitialsListener {
    void onAdLoaded(String network);

    void onAdFailedToLoad(String message, String network);

    void onAdShown(String network);

    void onAdFailedToShow(String message);

    void onAdImpression(String network);

    void onAdClicked(String network);

    void onAdClosed(String network);

    void onILRD(JSONObject ilrd);
}
