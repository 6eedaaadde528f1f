/*
 * Loads and shows a Google Mobile Ads app-open ad behind the plugin's app-open provider interface,
 * reporting load results, impressions and revenue back through the shared ad provider and
 * impression handler. A load runs on the UI thread and builds its request through the ad provider.
 * On success it stores the ad, records adapter latencies and the mediated network name, attaches a
 * revenue listener and the shared full-screen callback, then notifies the listener. show()
 * displays the stored ad, and the full-screen callback clears it on dismissal or show failure, so
 * loaded() turns false. The listener should be set before loading, since every callback skips
 * notification while it is null.
 */
package com.privotec.ttplugins.adproviders.appopen

import android.app.Activity
import android.util.Log
import android.util.Pair

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.OnPaidEventListener
import com.google.android.gms.ads.appopen.AppOpenAd
import com.privotec.ttplugins.adproviders.TTPAdProviderInternal
import com.privotec.ttplugins.adproviders.TTPImpressionHandler
import com.privotec.ttplugins.ttpcore.TTPServiceManager
import com.privotec.ttplugins.ttpcore.common.TTPAppInfo
import com.privotec.ttplugins.ttpcore.common.TTPUtils
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAdType
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAppOpenListener
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAppOpenProvider

import org.json.JSONObject

class AdmobAppOpenProvider(serviceMap: TTPServiceManager.ServiceMap, adProvider: TTPAdProviderInternal) : TTPAppOpenProvider {

    private val mAdType: TTPAdType = TTPAdType.APP_OPEN
    private val mAdProvider: TTPAdProviderInternal = adProvider
    private var mAppOpenAd: AppOpenAd? = null
    private var mAppOpenListener: TTPAppOpenListener? = null
    private val mImpressionHandler = TTPImpressionHandler(serviceMap, mAdType)
    /**
     * Stays null until the first load callback runs; until then getAdNetwork reports
     * "admob-unknown".
     */
    private var mAdNetwork: String? = null
    /**
     * Read once at construction; every load and show afterwards uses this same activity.
     */
    private var mActivity: Activity = serviceMap.getService(TTPAppInfo::class.java).activity

    companion object {
        private const val TAG = "AdmobAppOpenProvider"
    }

    /**
     * One callback instance is attached to each loaded ad, so every ad's full-screen events reach
     * whichever listener and network name are current when they fire.
     */
    var fullScreenContentCallback: FullScreenContentCallback =
        object : FullScreenContentCallback() {
            override fun onAdDismissedFullScreenContent() {
                // Set the ad reference to null so you don't show the ad a second time.
                mAppOpenAd = null
                mAppOpenListener?.onAdClosed(mAdNetwork)
            }

            override fun onAdFailedToShowFullScreenContent(error: AdError) {
                // Clearing the reference here too makes loaded() false, so show() will not retry
                // an ad that already failed to display.
                mAppOpenAd = null
                mAppOpenListener?.onAdFailedToShow(error.message)
            }

            override fun onAdImpression() {
                mAppOpenListener?.onAdImpression(mAdNetwork)
            }

            override fun onAdShowedFullScreenContent() {
                mAppOpenListener?.onAdShown(mAdNetwork)
            }

            override fun onAdClicked() {
                mAppOpenListener?.onAdClicked(mAdNetwork)
            }
        }


    /**
     * A failed load does not clear a previously loaded ad, so this stays true until that ad is
     * dismissed or fails to show.
     */
    override fun loaded(): Boolean {
        return mAppOpenAd != null
    }

    /**
     * Maps the landscape flag to the SDK's orientation constant passed to AppOpenAd.load.
     */
    private fun getOrientation(landscape: Boolean): Int {
        return if (landscape) {
            AppOpenAd.APP_OPEN_AD_ORIENTATION_LANDSCAPE
        } else {
            AppOpenAd.APP_OPEN_AD_ORIENTATION_PORTRAIT
        }
    }

    override fun setListener(appOpenListener: TTPAppOpenListener) {
        mAppOpenListener = appOpenListener
    }

    override fun createFirebaseAdImpressionEvent(): JSONObject {
        return mImpressionHandler.createFirebaseAdImpressionEvent(null, mAdNetwork)
    }

    override fun getAdNetwork(): String {
        return mAdNetwork ?: "admob-unknown"
    }

    override fun getAdShowEventParameters(): JSONObject {
        return mImpressionHandler.getAdShowEventParameters(false, mAdNetwork)
    }

    override fun loadAd(key: String?, landscape: Boolean?, gotConsent: Boolean?) {
        // Bridges the interface's nullable signature; a null argument throws NullPointerException
        // before any request is built.
        loadAd(key!!, landscape!!, gotConsent!!)
    }

    fun loadAd(key: String, landscape: Boolean, gotConsent: Boolean) {
        Log.d(TAG, "loadAd::key=" + key)

        // The request and the SDK load call run on the UI thread, and the load callbacks update
        // this object's fields.
        mActivity.runOnUiThread {
            val request = mAdProvider.createAdRequestWithExtras(gotConsent)

            val adLoadCallback = object : AppOpenAd.AppOpenAdLoadCallback() {

                override fun onAdLoaded(appOpenAd: AppOpenAd) {
                    // Called when an app open ad has loaded.
                    Log.d(TAG, "loadAd::onAdLoaded: ")
                    mAppOpenAd = appOpenAd

                    // Collects one (adapter class name, latency) pair per adapter that was tried;
                    // for example, two attempted adapters give two pairs.
                    val pairList: MutableList<Pair<String?, Long>> = mutableListOf()
                    appOpenAd.responseInfo.adapterResponses.forEach { adapterResponseInfo ->
                        pairList.add(
                            Pair(adapterResponseInfo.adapterClassName, adapterResponseInfo.latencyMillis)
                        )
                    }
                    mAdProvider.sendAdLoadedInfo(mAdType, pairList)

                    val medName = appOpenAd.responseInfo.mediationAdapterClassName
                    // Must be set before sendAdReadyEvent, because the adNetwork property passed
                    // there reads this field through getAdNetwork.
                    mAdNetwork = TTPUtils.convertAdMobMedName(medName)
                    mAdProvider.sendAdReadyEvent(
                        true,
                        adNetwork,
                        mAdType,
                        appOpenAd.responseInfo
                    )
                    mImpressionHandler.setResponseInfo(appOpenAd.responseInfo)

                    // For each paid event, builds revenue data from the ad value, records the
                    // impression, and forwards the Unity-format parameters to the listener.
                    mAppOpenAd?.onPaidEventListener =
                        OnPaidEventListener { adValue ->
                            Log.d(TAG, "OnPaidEventListenerOnPaidEventListener::adValue=" + adValue.valueMicros)
                            val ilrdData = mAdProvider.createILRDData(adValue)
                            mImpressionHandler.handleImpression(
                                false,
                                ilrdData,
                                mAdNetwork
                            )
                            val json = mImpressionHandler.createILRDParametersForUnity(
                                ilrdData, mAdNetwork
                            )
                            mAppOpenListener?.onILRD(json)
                        }

                    // Attached only after a successful load, so full-screen events come only from
                    // ads this provider has stored.
                    mAppOpenAd?.fullScreenContentCallback = fullScreenContentCallback

                    mAppOpenListener?.onAdLoaded(mAdNetwork)
                }

                override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                    Log.d(TAG, "loadAd::onAdFailedToLoad:error=" + loadAdError)
                    // Overwritten even when an earlier ad is still held, so later reports for that
                    // ad use the unknown name.
                    mAdNetwork = "admob-unknown"
                    // With response info, one pair per adapter is sent, or an empty list if there
                    // are no adapter responses; without response info, null is sent instead.
                    if (loadAdError.responseInfo != null) {
                        mAdProvider.sendAdLoadedInfo(
                            mAdType,
                            (loadAdError.responseInfo)?.adapterResponses?.map { a -> Pair(a.adapterClassName, a.latencyMillis) } ?: mutableListOf()
                        )
                    } else {
                        Log.d(TAG, "onAppOpenAdFailedToLoad: empty response info")
                        mAdProvider.sendAdLoadedInfo(mAdType, null)
                    }
                    // The failed ready event carries "admob-unknown" as its network because of the
                    // reset above.
                    mAdProvider.sendAdReadyEvent(
                        false,
                        adNetwork,
                        mAdType,
                        loadAdError.responseInfo
                    )
                    mAppOpenListener?.onAdFailedToLoad(mAdNetwork, loadAdError.message)
                }
            }
            AppOpenAd.load(
                mActivity, key, request, getOrientation(landscape), adLoadCallback
            )
        }
    }

    override fun show() {
        // Does nothing when no ad is stored, and no listener callback fires in that case.
        mAppOpenAd?.show(mActivity)
    }
}
