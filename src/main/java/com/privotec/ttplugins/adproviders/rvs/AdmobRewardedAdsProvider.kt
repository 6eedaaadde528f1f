/*
 * Wraps a Google Mobile Ads rewarded ad in the plugin's rewarded-ads provider contract. loadAd
 * requests an ad on the UI thread, and its callback stores the ad, reports adapter latencies and
 * readiness to the owning provider, and works out a network name. The stored ad and network name
 * are shared state read by show, the paid-event listener and the full-screen callbacks, which
 * forward events to the optional listener tagged with that name. Events that fire while no
 * listener is set are dropped. Dismissal or a show failure clears the ad, so a new load must
 * finish before the next show.
 */
package com.privotec.ttplugins.adproviders.rvs

import android.app.Activity
import android.util.Log
import android.util.Pair
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.OnPaidEventListener
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import com.privotec.ttplugins.adproviders.TTPAdProviderInternal
import com.privotec.ttplugins.adproviders.TTPImpressionHandler
import com.privotec.ttplugins.ttpcore.TTPServiceManager
import com.privotec.ttplugins.ttpcore.common.TTPAppInfo
import com.privotec.ttplugins.ttpcore.common.TTPUtils
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAdType
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPRewardedAdsListener
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPRewardedAdsProvider
import org.json.JSONObject

class AdmobRewardedAdsProvider(
    serviceMap: TTPServiceManager.ServiceMap,
    private val mAdProvider: TTPAdProviderInternal
) : TTPRewardedAdsProvider {
    private val mAdType = TTPAdType.REWARDED_ADS
    /**
     * The activity is resolved once, at construction. Every load runs on its UI thread and every
     * show presents on it.
     */
    private val mActivity: Activity =
        serviceMap.getService(TTPAppInfo::class.java).activity
    private var mRewardedAdsListener: TTPRewardedAdsListener? = null
    private var mRewardedVideoAd: RewardedAd? = null
    /**
     * Stays null until the first load callback, and getAdNetwork reports "admob-unknown" for null.
     * After the ad is cleared it keeps the value from the latest load outcome.
     */
    private var mAdNetwork: String? = null
    /**
     * Gets response info on each successful load and the placement location on each show. It
     * builds the impression data sent from paid events and the show-event parameters.
     */
    private val mImpressionHandler =
        TTPImpressionHandler(serviceMap, mAdType)

    override fun loadAd(key: String) {
        Log.d(TAG, "loadAd:key=$key")
        // The load call is posted to the activity's UI thread, so loadAd itself may be called from
        // another thread.
        mActivity.runOnUiThread {
            RewardedAd.load(
                mActivity,
                key,
                mAdProvider.createAdRequestWithExtras(),
                object : RewardedAdLoadCallback() {
                    override fun onAdFailedToLoad(adError: LoadAdError) {
                        Log.d(TAG, "onAdFailedToLoad:$adError")
                        // A failure resets the name to the fallback and drops any earlier ad, even
                        // one never shown. This makes loaded() false.
                        mAdNetwork = "admob-unknown"
                        mRewardedVideoAd = null

                        // When response info exists, one class-name and latency pair is reported
                        // for each adapter response; for example, two mediation adapters tried
                        // give two pairs. Without response info, null is reported instead.
                        if (adError.responseInfo != null) {
                            val responseInfo = adError.responseInfo
                            val adapterInfos = ArrayList<Pair<String?, Long>>()
                            if (responseInfo != null) {
                                responseInfo.adapterResponses?.forEach {
                                    adapterInfos.add(
                                        Pair(
                                            it.adapterClassName,
                                            it.latencyMillis
                                        )
                                    )
                                }
                            }
                            mAdProvider.sendAdLoadedInfo(mAdType, adapterInfos)
                        } else {
                            Log.d(TAG, "onAdFailedToLoad: empty response info")
                            mAdProvider.sendAdLoadedInfo(mAdType, null)
                        }
                        // getAdNetwork returns the fallback name here because it was set just
                        // above.
                        mAdProvider.sendAdReadyEvent(false, getAdNetwork(), mAdType, adError.responseInfo)
                        mRewardedAdsListener?.onAdFailedToLoad(
                            adError.message,
                            mAdNetwork
                        )
                    }

                    override fun onAdLoaded(rewardedAd: RewardedAd) {
                        Log.d(TAG, "Ad was loaded.")
                        mRewardedVideoAd = rewardedAd
                        val adapterInfos = ArrayList<Pair<String?, Long>>()
                        rewardedAd.responseInfo.adapterResponses.forEach {
                            adapterInfos.add(
                                Pair(
                                    it.adapterClassName,
                                    it.latencyMillis
                                )
                            )
                        }
                        mAdProvider.sendAdLoadedInfo(mAdType, adapterInfos)
                        // The reported name combines the mediation adapter class name with the
                        // loaded adapter's ad source name. The source name may be null when no
                        // adapter response is marked as loaded.
                        val subNetwork =
                            rewardedAd.responseInfo.loadedAdapterResponseInfo?.adSourceName
                        val mainNetwork =
                            rewardedAd.responseInfo.mediationAdapterClassName
                        mAdNetwork = TTPUtils.convertAdMobMedName(
                            mainNetwork,
                            subNetwork
                        )
                        mAdProvider.sendAdReadyEvent(
                            true,
                            getAdNetwork(),
                            mAdType,
                            rewardedAd.responseInfo
                        )
                        // The response info is handed over before the paid listener is attached,
                        // so impressions from this ad use its own response info.
                        mImpressionHandler.setResponseInfo(rewardedAd.responseInfo)

                        // Each paid event turns the AdValue into ILRD data through the owning
                        // provider. That data goes to the impression handler and, converted to
                        // Unity parameters, to the listener.
                        mRewardedVideoAd?.onPaidEventListener =
                            OnPaidEventListener { adValue ->
                                Log.d(
                                    TAG,
                                    "OnPaidEventListenerOnPaidEventListener::adValue=" + adValue.valueMicros
                                )
                                val ilrdData =
                                    mAdProvider.createILRDData(adValue)
                                mImpressionHandler.handleImpression(
                                    false,
                                    ilrdData,
                                    mAdNetwork
                                )
                                mRewardedAdsListener?.onILRD(
                                    mImpressionHandler.createILRDParametersForUnity(
                                        ilrdData,
                                        mAdNetwork
                                    )
                                )
                            }

                        // Uses whatever callback the public property holds now. Reassigning the
                        // property later affects only ads loaded after that.
                        mRewardedVideoAd?.fullScreenContentCallback = fullScreenContentCallback
                        // The listener is told last, once the ad and its listeners are wired up,
                        // so a show started from onAdLoaded already has its callbacks.
                        mRewardedAdsListener?.onAdLoaded(mAdNetwork)
                    }
                }
            )
        }
    }


    /**
     * True from a successful load until the ad is dismissed, fails to show or a later load fails.
     */
    override fun loaded(): Boolean = mRewardedVideoAd != null


    /**
     * The location is recorded even when no ad is loaded, and in that case show does nothing else.
     * The reward callback forwards the reward amount and type with the current network name.
     */
    override fun show(location: String) {
        mImpressionHandler.setLocation(location)
        mRewardedVideoAd?.apply {
            show(mActivity) { rewardItem ->
                mRewardedAdsListener?.onUserEarnedReward(
                    rewardItem.amount,
                    rewardItem.type,
                    mAdNetwork
                )
            }
        }
    }

    override fun setListener(rewardedAdsListener: TTPRewardedAdsListener?) {
        mRewardedAdsListener = rewardedAdsListener
    }

    /**
     * Shared by every loaded ad; each event is forwarded tagged with the current network name.
     */
    var fullScreenContentCallback: FullScreenContentCallback =
        object : FullScreenContentCallback() {
            override fun onAdClicked() {
                mRewardedAdsListener?.onAdClicked(mAdNetwork)
            }

            override fun onAdDismissedFullScreenContent() {
                // Clearing the ad after dismissal makes loaded() false, so the caller must load
                // again before showing.
                mRewardedVideoAd = null
                mRewardedAdsListener?.onAdClosed(mAdNetwork)
            }

            override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                // A failed show also discards the ad rather than allowing a retry with the same
                // instance.
                mRewardedVideoAd = null
                mRewardedAdsListener?.onAdFailedToShow(
                    mAdNetwork,
                    adError.message
                )
            }

            override fun onAdImpression() {
                mRewardedAdsListener?.onAdImpression(mAdNetwork)
            }

            override fun onAdShowedFullScreenContent() {
                mRewardedAdsListener?.onAdShown(mAdNetwork)
            }
        }

    override fun getAdNetwork(): String = mAdNetwork ?: "admob-unknown"

    /**
     * Built from the network name of the latest load outcome, which may be the fallback after a
     * failure.
     */
    override fun getAdShowEventParameters(): JSONObject = mImpressionHandler.getAdShowEventParameters(false, mAdNetwork)

    override fun createFirebaseAdImpressionEvent(): JSONObject = mImpressionHandler.createFirebaseAdImpressionEvent(null, mAdNetwork)

    companion object {
        private const val TAG = "AdmobRewardedAdsProvider"
    }
}
