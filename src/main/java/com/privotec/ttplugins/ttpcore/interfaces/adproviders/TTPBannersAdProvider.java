/*
 * Drives one banner. The callers shown set the key, calculate sizes, init, then request.
 * notifyShow and notifyHide tell the provider when the view is visible, which decides when its
 * impression event is logged. Sizes are width and height pairs.
 */
package com.privotec.ttplugins.ttpcore.interfaces.adproviders;

import android.util.Pair;
import android.view.View;

import org.json.JSONObject;

public interface TTPBannersAdProvider {
    void setAdKey(String adKey);

    void calculateBannerSizes(boolean landscape);

    Pair<Integer, Integer> getHouseAdsBannerSize();

    Pair<Integer, Integer> getRealBannerSize();

    int getHeightInPixels();

    void initBanners();

    void requestBanner();

    View getAdView();

    void notifyShow();

    void notifyHide();

    void setListener(TTPBannersListener listener);

    JSONObject getAdShowEventParameters();

    JSONObject createFirebaseAdImpressionEvent();
}
