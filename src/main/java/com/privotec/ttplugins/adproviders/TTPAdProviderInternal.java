/*
 * Lists what each format provider needs from the plug-in object that created it: building ad
 * requests, converting paid values into ILRD data, and sending analytics events, all implemented
 * by AdmobAdProvider.
 */
package com.privotec.ttplugins.adproviders;

import android.util.Pair;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.ResponseInfo;
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAdType;

import org.json.JSONObject;

import java.util.List;

/**
 * What the plug-in's providers ask of the plug-in: ad requests, ILRD data and analytics events.
 */
public interface TTPAdProviderInternal {
    /** A request for a user who gave consent. */
    AdRequest createAdRequestWithExtras();

    /** Without consent the request asks AdMob for non-personalised ads. */
    AdRequest createAdRequestWithExtras(boolean gotConsent);

    /**
     * Turns a paid-event value into revenue, currency and precision fields.
     */
    JSONObject createILRDData(AdValue adValue);

    void sendAdRequestEvent(TTPAdType adType);

    /** The adapter class names with their latencies in milliseconds, or null without response info. */
    void sendAdLoadedInfo(TTPAdType adType, List<Pair<String, Long>> adapterResponses);

    /**
     * success is false when a load failed, and responseInfo may then be null.
     */
    void sendAdReadyEvent(boolean success, String adNetwork, TTPAdType adType, ResponseInfo responseInfo);

    void logAnalytics(String eventName, JSONObject params);
}
