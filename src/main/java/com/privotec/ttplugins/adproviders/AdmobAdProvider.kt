/*
 * Creates the five AdMob format providers and acts as the TTPAdProviderInternal they all share.
 * Each provider receives the service map and this object, through which it builds ad requests,
 * turns paid values into ILRD data, and sends its request, loaded-info and ready events. Every
 * event ends in the game's analytics through logAnalytics, so the event names below are exactly
 * what analytics receives.
 */
package com.privotec.ttplugins.adproviders

import android.os.Bundle
import android.util.Pair
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdValue
import com.google.android.gms.ads.ResponseInfo
import com.privotec.ttplugins.adproviders.appopen.AdmobAppOpenProvider
import com.privotec.ttplugins.adproviders.banners.AdmobBannersProvider
import com.privotec.ttplugins.adproviders.interstitials.AdmobInterstitialsProvider
import com.privotec.ttplugins.adproviders.rewardedinter.AdmobRewardedInterstitialsProvider
import com.privotec.ttplugins.adproviders.rvs.AdmobRewardedAdsProvider
import com.privotec.ttplugins.ttpcore.TTPServiceManager
import com.privotec.ttplugins.ttpcore.interfaces.TTPAnalytics
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAdType
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAppOpenProvider
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPBannersAdProvider
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPInterstitialsProvider
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPRewardedAdsProvider
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPRewardedInterstitialsProvider
import org.json.JSONArray
import org.json.JSONObject

/**
 * The plug-in's start: the game creates it with its services and takes the five AdMob providers
 * from it. Every event that a provider sends goes to the game's analytics.
 */
class AdmobAdProvider(serviceMap: TTPServiceManager.ServiceMap, debugEvents: Boolean) : TTPAdProviderInternal {
    /**
     * Read once at construction. Because the property is non-null, a service map without analytics
     * makes the constructor throw.
     */
    private val mAnalytics: TTPAnalytics = serviceMap.getService(TTPAnalytics::class.java)

    /**
     * The providers receive this object while it is still being constructed. mAnalytics is
     * declared above them and is therefore already set, so any event a provider sends during its
     * own construction still reaches analytics.
     */
    val appOpenProvider: TTPAppOpenProvider = AdmobAppOpenProvider(serviceMap, this)
    val bannersProvider: TTPBannersAdProvider = AdmobBannersProvider(serviceMap, this, debugEvents)
    val interstitialsProvider: TTPInterstitialsProvider = AdmobInterstitialsProvider(serviceMap, this)
    val rewardedAdsProvider: TTPRewardedAdsProvider = AdmobRewardedAdsProvider(serviceMap, this)
    val rewardedInterstitialsProvider: TTPRewardedInterstitialsProvider =
        AdmobRewardedInterstitialsProvider(serviceMap, this)

    companion object {
        const val AD_REQUEST_EVENT = "Ad Request"
        const val AD_LOADED_INFO_EVENT = "Ad Loaded Info"
        const val AD_READY_EVENT = "Ad Ready"
    }

    override fun createAdRequestWithExtras(): AdRequest {
        return createAdRequestWithExtras(true)
    }

    override fun createAdRequestWithExtras(gotConsent: Boolean): AdRequest {
        val builder = AdRequest.Builder()
        // With consent the request stays plain; without it, an AdMob network extras bundle carries
        // "npa" = "1".
        if (!gotConsent) {
            // AdMob's extra for non-personalised ads.
            val extras = Bundle()
            extras.putString("npa", "1")
            builder.addNetworkExtrasBundle(AdMobAdapter::class.java, extras)
        }
        return builder.build()
    }

    /**
     * Revenue is converted from micros to whole currency units: 4000 micros gives 0.004. Precision
     * is the AdValue's precision type, stored as its int.
     */
    override fun createILRDData(adValue: AdValue): JSONObject {
        return JSONObject()
            .put("revenue", adValue.valueMicros / 1_000_000.0)
            .put("currency", adValue.currencyCode)
            .put("precision", adValue.precisionType)
    }

    override fun sendAdRequestEvent(adType: TTPAdType) {
        logAnalytics(AD_REQUEST_EVENT, JSONObject().put("adType", adType.name))
    }

    override fun sendAdLoadedInfo(adType: TTPAdType, adapterResponses: List<Pair<String, Long>>?) {
        // Each adapter pair becomes {"adapter": class name, "latencyMillis": latency}; a null list
        // stays null.
        val adapters = adapterResponses?.map { JSONObject().put("adapter", it.first).put("latencyMillis", it.second) }
        // putOpt skips a null value, so without response info the "adapters" key is absent, while
        // an empty list still gives an empty array.
        logAnalytics(AD_LOADED_INFO_EVENT, JSONObject().put("adType", adType.name).putOpt("adapters", adapters?.let { JSONArray(it) }))
    }

    /**
     * The adapter class name is added only when there is response info and it names an adapter.
     */
    override fun sendAdReadyEvent(success: Boolean, adNetwork: String, adType: TTPAdType, responseInfo: ResponseInfo?) {
        logAnalytics(
            AD_READY_EVENT,
            JSONObject().put("adType", adType.name).put("success", success).put("adNetwork", adNetwork)
                .putOpt("mediationAdapter", responseInfo?.mediationAdapterClassName)
        )
    }

    /**
     * The single path out to analytics for every event built here; params may be null.
     */
    override fun logAnalytics(eventName: String, params: JSONObject?) {
        mAnalytics.logEvent(eventName, params)
    }
}
