/*
 * Wraps the Google Mobile Ads interstitial API behind TTPInterstitialsProvider. loadAd reports a
 * request event, then loads an ad on the UI thread. The load callback records adapter latencies,
 * resolves a network name, reports readiness and attaches paid-event and full-screen callbacks
 * before it notifies the listener. The ready ad is held in mInterstitialAd, which loaded() tests
 * and the full-screen callback clears on dismissal or show failure, so callers load again after
 * each show. mAdNetwork is shared state that each load outcome overwrites and every listener call
 * and event-parameter method reads.
 */
package com.privotec.ttplugins.adproviders.interstitials

import android.app.Activity
import android.util.Log
import android.util.Pair
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdapterResponseInfo
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.OnPaidEventListener
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.privotec.ttplugins.adproviders.TTPAdProviderInternal
import com.privotec.ttplugins.adproviders.TTPImpressionHandler
import com.privotec.ttplugins.ttpcore.TTPServiceManager
import com.privotec.ttplugins.ttpcore.common.TTPAppInfo
import com.privotec.ttplugins.ttpcore.common.TTPUtils
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAdType
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPInterstitialsListener
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPInterstitialsProvider
import org.json.JSONObject

class AdmobInterstitialsProvider(serviceMap: TTPServiceManager.ServiceMap, adProvider: TTPAdProviderInternal) : TTPInterstitialsProvider {
    private val mAdType = TTPAdType.INTERSTITIALS
    private val mAdProvider: TTPAdProviderInternal
    private val mActivity: Activity
    private val mImpressionHandler: TTPImpressionHandler
    /**
     * Stays null until the first load outcome; getAdNetwork substitutes "admob-unknown" while it
     * is null.
     */
    private var mAdNetwork: String? = null
    private var mInterstitialAd: InterstitialAd? = null
    private var mInterstitialsListener: TTPInterstitialsListener? = null
    /**
     * One instance serves every loaded ad, because onAdLoaded assigns it to each new ad. It reads
     * mAdNetwork when an event fires, so it reports the name from the latest load outcome.
     */
    var fullScreenContentCallback: FullScreenContentCallback = object : FullScreenContentCallback() {
        override fun onAdClicked() {
            mInterstitialsListener?.onAdClicked(mAdNetwork)
        }

        override fun onAdDismissedFullScreenContent() {
            // Clearing the ad makes loaded() return false, so the next show needs a fresh loadAd.
            mInterstitialAd = null
            mInterstitialsListener?.onAdClosed(mAdNetwork)
        }

        // A failed show drops the ad as well, so loaded() turns false and the caller loads again.
        override fun onAdFailedToShowFullScreenContent(error: AdError) {
            mInterstitialAd = null
            mInterstitialsListener?.onAdFailedToShow(error.message)
        }

        override fun onAdImpression() {
            mInterstitialsListener?.onAdImpression(mAdNetwork)
        }

        override fun onAdShowedFullScreenContent() {
            mInterstitialsListener?.onAdShown(mAdNetwork)
        }
    }

    override fun loadAd(key: String) {
        // This is sent on the calling thread before the load is posted, so the request event
        // always precedes that load's ready event.
        mAdProvider.sendAdRequestEvent(mAdType)
        mActivity.runOnUiThread {
            val adRequest = mAdProvider.createAdRequestWithExtras()
                InterstitialAd.load(mActivity, key, adRequest, object : InterstitialAdLoadCallback() {
                    override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                        Log.d(TAG, "onAdFailedToLoad:$loadAdError")
                        // A failure resets the name to the fallback, so listener calls and
                        // getAdNetwork no longer report an earlier successful load's network.
                        mAdNetwork = "admob-unknown"
                        if (loadAdError.responseInfo != null) {
                            val responseInfo = loadAdError.responseInfo
                            // Each pair holds one mediation adapter's class name and its latency
                            // in milliseconds, in the order the response lists them.
                            val adapterResInfoList: MutableList<Pair<String?, Long>> = ArrayList()
                            if (responseInfo != null) {
                                val adapterResponses = responseInfo.adapterResponses
                                if (adapterResponses != null) {
                                    for (adapterResponseInfo in adapterResponses) {
                                        adapterResInfoList.add(
                                            Pair(adapterResponseInfo.adapterClassName, adapterResponseInfo.latencyMillis)
                                        )
                                    }
                                }
                            }
                            mAdProvider.sendAdLoadedInfo(mAdType, adapterResInfoList)
                        } else {
                            Log.d(TAG, "onAdFailedToLoad: empty response info")
                            // Null is sent rather than an empty list, so the receiver can tell
                            // missing response info from a response with no adapters.
                            mAdProvider.sendAdLoadedInfo(mAdType, null)
                        }
                        // adNetwork here goes through getAdNetwork, which yields "admob-unknown"
                        // because mAdNetwork was just set to that value.
                        mAdProvider.sendAdReadyEvent(false, adNetwork, mAdType, loadAdError.responseInfo)
                        mInterstitialsListener?.onAdFailedToLoad(loadAdError.message, mAdNetwork)
                    }

                    override fun onAdLoaded(interstitialAd: InterstitialAd) {
                        // The ad is stored first so the paid-event listener and full-screen
                        // callback attached below through mInterstitialAd land on this ad.
                        mInterstitialAd = interstitialAd
                        val adapterResInfoList: MutableList<Pair<String?, Long>> = ArrayList()
                        for (adapterResponseInfo in interstitialAd.responseInfo.adapterResponses) {
                            adapterResInfoList.add(Pair(adapterResponseInfo.adapterClassName, adapterResponseInfo.latencyMillis))
                        }
                        mAdProvider.sendAdLoadedInfo(mAdType, adapterResInfoList)
                        val loadedAdapterInfo: AdapterResponseInfo? = interstitialAd.responseInfo.loadedAdapterResponseInfo
                        val adSourceName: String? = loadedAdapterInfo?.adSourceName
                        val className: String? = interstitialAd.responseInfo.mediationAdapterClassName
                        // The name is derived from the mediation adapter class and the loaded
                        // source name. It is set before the ready event and the listener call,
                        // both of which read it.
                        mAdNetwork = TTPUtils.convertAdMobMedName(className, adSourceName)
                        mAdProvider.sendAdReadyEvent(true, adNetwork, mAdType, interstitialAd.responseInfo)

                        // The impression handler keeps this response info for the impression and
                        // event data it builds later.
                        mImpressionHandler.responseInfo = interstitialAd.responseInfo

                        // For each paid event, ILRD data is built from the ad value and passed to
                        // the impression handler. Unity-formatted parameters then go to the
                        // listener, if one is set at that moment.
                        mInterstitialAd?.onPaidEventListener = OnPaidEventListener { adValue ->
                            Log.d(TAG, "OnPaidEventListenerOnPaidEventListener::adValue=" + adValue.valueMicros)
                            val ILRDData = mAdProvider.createILRDData(adValue)
                            mImpressionHandler.handleImpression(false, ILRDData, mAdNetwork)
                            if (mInterstitialsListener != null) {
                                mInterstitialsListener!!.onILRD(mImpressionHandler.createILRDParametersForUnity(ILRDData, mAdNetwork))
                            }
                        }
                        mInterstitialAd?.fullScreenContentCallback = fullScreenContentCallback
                        mInterstitialsListener?.onAdLoaded(mAdNetwork)
                    }
                })
        }
    }

    override fun getAdNetwork(): String {
        return if (mAdNetwork != null) {
            mAdNetwork!!
        } else {
            "admob-unknown"
        }
    }

    override fun getAdShowEventParameters(): JSONObject {
        return mImpressionHandler.getAdShowEventParameters(false, mAdNetwork)
    }

    override fun createFirebaseAdImpressionEvent(): JSONObject {
        return mImpressionHandler.createFirebaseAdImpressionEvent(null, mAdNetwork)
    }

    /**
     * Returns false only when the ad came through adcolony or ironsource and no network is
     * available. For example, "admob-adcolony" offline gives false, while any other network gives
     * true offline. The name comparison is case-sensitive.
     */
    override fun canShowWithoutInternetConnection(): Boolean {
        // AdColony and ironSource mediated ads can only be shown while online
        val mustHaveConnection = adNetwork.equals("admob-adcolony", false) ||
                adNetwork.equals("admob-ironsource", false)
        return !mustHaveConnection || TTPUtils.isNetworkAvailable(mActivity)
    }

    override fun loaded(): Boolean {
        return mInterstitialAd != null
    }

    override fun setListener(interstitialsListener: TTPInterstitialsListener?) {
        mInterstitialsListener = interstitialsListener
    }

    /**
     * The location is recorded even when no ad is held. In that case nothing is shown and no
     * callback fires, so the listener hears nothing.
     */
    override fun show(location: String) {
        mImpressionHandler.location = location
        if (mInterstitialAd != null) {
            mInterstitialAd!!.show(mActivity)
        }
    }

    companion object {
        private const val TAG = "AdmobInterstitialsProvider"
    }

    /**
     * Kotlin runs this block after the property initializers above. The callback object only
     * captures this, so it does not touch mActivity before assignment.
     */
    init {
        mAdProvider = adProvider
        mImpressionHandler = TTPImpressionHandler(serviceMap, mAdType)
        // This fails if the service map has no TTPAppInfo.
        mActivity = serviceMap.getService(TTPAppInfo::class.java).activity
    }
}
