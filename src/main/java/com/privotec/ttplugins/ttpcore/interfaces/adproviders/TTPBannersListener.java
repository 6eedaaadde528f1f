/*
 * Banner callbacks. Only onAdLoaded names the network, and a failed load passes just the message.
 */
package com.privotec.ttplugins.ttpcore.interfaces.adproviders;

import org.json.JSONObject;

public interface TTPBannersListener {
    void onAdLoaded(String network);

    void onAdFailedToLoad(String message);

    void onAdImpression();

    void onAdClicked();

    void onAdOpened();

    void onAdClosed();

    void onILRD(JSONObject ilrd);
}
