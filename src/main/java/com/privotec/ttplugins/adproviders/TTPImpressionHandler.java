/*
 * Keeps, for one ad format, the response info of the last loaded ad and the location of the last
 * show, and builds every event parameter object from those two values plus the network name. Each
 * build reads both at the moment it runs, so the providers must set them before a show's events
 * are built. handleImpression then merges the paid ILRD data in and logs the "Ad Impression"
 * event.
 */
package com.privotec.ttplugins.adproviders;

import com.google.android.gms.ads.ResponseInfo;
import com.privotec.ttplugins.ttpcore.TTPServiceManager;
import com.privotec.ttplugins.ttpcore.interfaces.TTPAnalytics;
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAdType;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * Builds one format's impression events from its last loaded response and the location of its
 * last show, and logs each paid impression to the game's analytics.
 */
public class TTPImpressionHandler {
    public static final String IMPRESSION_EVENT = "Ad Impression";

    private final TTPAnalytics mAnalytics;
    private final TTPAdType mAdType;
    /**
     * Null until a load sets it; while it is null, events carry no "mediationAdapter" key.
     */
    private ResponseInfo mResponseInfo;
    /**
     * Null until a show sets it; while it is null, the "location" key is left out.
     */
    private String mLocation;

    public TTPImpressionHandler(TTPServiceManager.ServiceMap serviceMap, TTPAdType adType) {
        mAnalytics = serviceMap.getService(TTPAnalytics.class);
        mAdType = adType;
    }

    public ResponseInfo getResponseInfo() {
        return mResponseInfo;
    }

    public void setResponseInfo(ResponseInfo responseInfo) {
        mResponseInfo = responseInfo;
    }

    public String getLocation() {
        return mLocation;
    }

    public void setLocation(String location) {
        mLocation = location;
    }

    public void handleImpression(boolean banner, JSONObject ilrdData, String adNetwork) {
        JSONObject params = createILRDParametersForUnity(ilrdData, adNetwork);
        // Added after the merge, so it overrides any "banner" key in the ILRD data.
        put(params, "banner", banner);
        mAnalytics.logEvent(IMPRESSION_EVENT, params);
    }

    /** The ILRD data (revenue, currency, precision) with the ad's type, network and location. */
    public JSONObject createILRDParametersForUnity(JSONObject ilrdData, String adNetwork) {
        // The base keys go in first, so an ILRD key with the same name replaces the base value; a
        // null ilrdData throws.
        JSONObject params = createParameters(adNetwork);
        Iterator<String> keys = ilrdData.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            put(params, key, ilrdData.opt(key));
        }
        return params;
    }

    /** impression: whether the show is being logged as an impression now. */
    public JSONObject getAdShowEventParameters(boolean impression, String adNetwork) {
        JSONObject params = createParameters(adNetwork);
        put(params, "impression", impression);
        return params;
    }

    public JSONObject createFirebaseAdImpressionEvent(JSONObject ilrdData, String adNetwork) {
        // Without ILRD data the event has only the base keys and no revenue.
        return ilrdData == null ? createParameters(adNetwork) : createILRDParametersForUnity(ilrdData, adNetwork);
    }

    private JSONObject createParameters(String adNetwork) {
        JSONObject params = new JSONObject();
        put(params, "adType", mAdType.name());
        put(params, "adNetwork", adNetwork);
        put(params, "location", mLocation);
        put(params, "mediationAdapter", mResponseInfo == null ? null : mResponseInfo.getMediationAdapterClassName());
        return params;
    }

    /**
     * putOpt skips a null key or value. The checked JSONException, raised for example by a NaN or
     * infinite number, becomes an unchecked IllegalArgumentException.
     */
    private static void put(JSONObject params, String key, Object value) {
        try {
            params.putOpt(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
