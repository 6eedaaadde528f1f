/*
 * Wraps the Google Mobile Ads rewarded interstitial API behind the
 * TTPRewardedInterstitialsProvider interface. loadAd starts an SDK load on the UI thread. On
 * success the callback stores the ad, sends adapter and ready data to the ad provider, prepares
 * the impression handler, attaches paid-event and full-screen callbacks, and then notifies the
 * listener. show passes the stored ad to the SDK, and the shared fullScreenContentCallback turns
 * SDK lifecycle events into listener calls. Every load overwrites mRewardedInterstitialAd and
 * mAdNetwork, and dismissal or a failed show clears the ad; listener events raised before
 * setListener are dropped.
 */
package com.privotec.ttplugins.adproviders.rewardedinter

import android.app.Activity
import android.util.Log
import android.util.Pair
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdValue
import com.google.android.gms.ads.AdapterResponseInfo
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.OnPaidEventListener
import com.google.android.gms.ads.ResponseInfo
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAd
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAdLoadCallback
import com.privotec.ttplugins.adproviders.TTPAdProviderInternal
import com.privotec.ttplugins.adproviders.TTPImpressionHandler
import com.privotec.ttplugins.ttpcore.TTPServiceManager
import com.privotec.ttplugins.ttpcore.common.TTPAppInfo
import com.privotec.ttplugins.ttpcore.common.TTPUtils
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAdType
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPRewardedInterstitialsListener
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPRewardedInterstitialsProvider
import org.json.JSONObject

class AdmobRewardedInterstitialsProvider(
    serviceMap: TTPServiceManager.ServiceMap, adProvider: TTPAdProviderInternal
) : TTPRewardedInterstitialsProvider {
    companion object {
        private const val TAG = "AdmobRewardedInterstitialsProvider"
    }

    /**
     * Every event goes through a null-safe call, so anything that happens while this is null
     * reaches no one.
     */
    internal var mRewardedInterstitialsListener: TTPRewardedInterstitialsListener? = null
    private lateinit var mActivity: Activity
    /**
     * Taken from the mediation adapter on each successful load and reset to "admob-unknown" on
     * failure; before the first load finishes it is null, and getAdNetwork substitutes
     * "admob-unknown".
     */
    internal var mAdNetwork: String? = null
    internal val mAdType: TTPAdType = TTPAdType.REWARDED_INTERSTITIAL
    internal val mImpressionHandler: TTPImpressionHandler
    internal val mAdProvider: TTPAdProviderInternal
    /**
     * Non-null only from a successful load until dismissal, a failed show or a later failed load;
     * loaded() reports exactly this.
     */
    internal var mRewardedInterstitialAd: RewardedInterstitialAd? = null

    init {
        mAdProvider = adProvider
        mImpressionHandler = TTPImpressionHandler(serviceMap, mAdType)
        // The activity is read once here, and every load and show afterwards uses this same
        // instance.
        mActivity = serviceMap.getService(TTPAppInfo::class.java).activity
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

    override fun loadAd(key: String) {
        Log.d(TAG, "loadAd:key=$key")

        // The load is posted to the UI thread, so the fields below change later, from SDK
        // callbacks, and not before loadAd returns.
        mActivity.runOnUiThread {
            RewardedInterstitialAd.load(
                mActivity,
                key,
                mAdProvider.createAdRequestWithExtras(),
                object : RewardedInterstitialAdLoadCallback() {
                    override fun onAdLoaded(ad: RewardedInterstitialAd) {
                        Log.d(TAG, "Ad was loaded.")
                        mRewardedInterstitialAd = ad
                        // Holds one pair per mediation adapter response, the adapter class name
                        // and its latency in milliseconds; for example, two adapters give two
                        // pairs.
                        val adapterInfos = ArrayList<Pair<String?, Long>>()
                        ad.responseInfo.adapterResponses.forEach { adapterResponseInfo: AdapterResponseInfo ->
                            adapterInfos.add(Pair(adapterResponseInfo.adapterClassName, adapterResponseInfo.latencyMillis))
                        }
                        mAdProvider.sendAdLoadedInfo(mAdType, adapterInfos)
                        // Must be assigned before sendAdReadyEvent, because the adNetwork argument
                        // there goes through getAdNetwork, which reads this field.
                        mAdNetwork =
                            TTPUtils.convertAdMobMedName(ad.responseInfo.mediationAdapterClassName)
                        mAdProvider.sendAdReadyEvent(
                            true,
                            adNetwork,
                            mAdType,
                            ad.responseInfo
                        )
                        // Gives the impression handler the response info before any paid event can
                        // reach handleImpression.
                        mImpressionHandler.setResponseInfo(ad.responseInfo)
                        // On each paid event, one ILRD object built from the AdValue is used
                        // twice: it is recorded through the impression handler and then converted
                        // into parameters for the listener's onILRD.
                        mRewardedInterstitialAd?.onPaidEventListener =
                            OnPaidEventListener { adValue: AdValue ->
                                Log.d(
                                    TAG,
                                    "OnPaidEventListenerOnPaidEventListener::adValue=" + adValue.valueMicros
                                )
                                val ilrdData = mAdProvider.createILRDData(adValue)
                                mImpressionHandler.handleImpression(
                                    false, ilrdData,
                                    mAdNetwork
                                )
                                mRewardedInterstitialsListener?.onILRD(
                                    mImpressionHandler.createILRDParametersForUnity(
                                        ilrdData, mAdNetwork
                                    )
                                )
                            }
                        // show never sets this callback, so it has to be attached here for
                        // dismissal and failure to clear the stored ad.
                        mRewardedInterstitialAd?.fullScreenContentCallback = fullScreenContentCallback
                        // The listener is notified last, so a show started from onAdLoaded finds
                        // the ad, network and callbacks already in place.
                        mRewardedInterstitialsListener?.onAdLoaded(mAdNetwork)
                    }

                    override fun onAdFailedToLoad(loadError: LoadAdError) {
                        Log.d(TAG, "onAdFailedToLoad:$loadError")
                        // A failed load discards any earlier ad, so loaded() becomes false even if
                        // a previous load had succeeded.
                        mAdNetwork = "admob-unknown"
                        mRewardedInterstitialAd = null
                        // sendAdLoadedInfo runs in both branches, with the adapter list when
                        // response info exists and with null otherwise, so every failure is still
                        // reported.
                        if (null != loadError.responseInfo) {
                            val responseInfo: ResponseInfo? = loadError.responseInfo
                            val adapterInfos = ArrayList<Pair<String?, Long>>()
                            responseInfo?.adapterResponses?.forEach { adapterResponseInfo: AdapterResponseInfo ->
                                adapterInfos.add(
                                    Pair(
                                        adapterResponseInfo.adapterClassName,
                                        adapterResponseInfo.latencyMillis
                                    )
                                )
                            }
                            mAdProvider.sendAdLoadedInfo(mAdType, adapterInfos)
                        } else {
                            Log.d(TAG, "onAdFailedToLoad: empty response info")
                            mAdProvider.sendAdLoadedInfo(mAdType, null)
                        }
                        mRewardedInterstitialsListener?.onAdFailedToLoad(
                            loadError.message, mAdNetwork
                        )
                    }
                })
        }
    }

    override fun loaded(): Boolean {
        return mRewardedInterstitialAd != null
    }

    override fun setListener(rewardedInterstitialsListener: TTPRewardedInterstitialsListener) {
        mRewardedInterstitialsListener = rewardedInterstitialsListener
    }

    /**
     * The location is recorded even when no ad is loaded; in that case nothing is shown and the
     * listener receives no callback.
     */
    override fun show(location: String) {
        mImpressionHandler.setLocation(location)

        mRewardedInterstitialAd?.let { ad ->
            ad.show(mActivity) {
                mRewardedInterstitialsListener?.onUserEarnedReward(
                    it.amount, it.type, mAdNetwork
                )
            }
        }
    }

    /**
     * One callback object is shared by every loaded ad; replacing it affects only ads loaded after
     * the change.
     */
    var fullScreenContentCallback: FullScreenContentCallback =
        object : FullScreenContentCallback() {
            override fun onAdDismissedFullScreenContent() {
                // Dismissal clears the ad, so loadAd must run again before the next show. A failed
                // show clears it too.
                mRewardedInterstitialAd = null
                mRewardedInterstitialsListener?.onAdClosed(mAdNetwork)
            }

            // The failure message goes to the listener without the network name, unlike the other
            // events.
            override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                mRewardedInterstitialAd = null
                mRewardedInterstitialsListener?.onAdFailedToShow(adError.message)
            }

            override fun onAdImpression() {
                mRewardedInterstitialsListener?.onAdImpression(mAdNetwork)
            }

            override fun onAdShowedFullScreenContent() {
                mRewardedInterstitialsListener?.onAdShown(mAdNetwork)
            }

            override fun onAdClicked() {
                mRewardedInterstitialsListener?.onAdClicked(mAdNetwork)
            }
        }
}
