/*
 * Loads and shows one app-open ad. loadAd takes the key, the orientation and consent, and loaded()
 * reports whether an ad is waiting. A show or a failed show consumes the ad.
 */
package com.privotec.ttplugins.ttpcore.interfaces.adproviders;

import android.annotation.Nullable;

import org.json.JSONObject;

public interface TTPAppOpenProvider {
    void loadAd(@Nullable String key, @Nullable Boolean landscape, @Nullable Boolean gotConsent);

    boolean loaded();

    void show();

    void setListener(TTPAppOpenListener listener);

    String getAdNetwork();

    JSONObject getAdShowEventParameters();

    JSONObject createFirebaseAdImpressionEvent();
}
