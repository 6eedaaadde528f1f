/*
 * Wraps an AdMob banner view behind the TTPBannersAdProvider interface: it picks banner sizes from
 * the display metrics, loads ads on the UI thread, and turns SDK callbacks into analytics events,
 * breadcrumbs and listener calls. Calls must come in order. calculateBannerSizes must run before
 * initBanners and getHeightInPixels, and initBanners' UI-thread block must have run before
 * requestBanner or getAdView, because those read lateinit fields. notifyShow and onAdLoaded share
 * mShowing and mShouldLogImpression, so each load's impression is logged once: at load time if the
 * banner is showing, otherwise at the next show. Paid events pass revenue data through the
 * impression handler to the listener.
 */
package com.privotec.ttplugins.adproviders.banners

import android.content.Intent
import android.text.TextUtils
import android.util.DisplayMetrics
import android.util.Log
import android.util.Pair
import android.view.View
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.ResponseInfo
import com.privotec.ttplugins.adproviders.TTPAdProviderInternal
import com.privotec.ttplugins.adproviders.TTPImpressionHandler
import com.privotec.ttplugins.ttpcore.TTPAppLifeCycleMgr
import com.privotec.ttplugins.ttpcore.TTPServiceManager
import com.privotec.ttplugins.ttpcore.TTPSessionMgr
import com.privotec.ttplugins.ttpcore.common.TTPAppInfo
import com.privotec.ttplugins.ttpcore.common.TTPBreadCrumbs
import com.privotec.ttplugins.ttpcore.common.TTPUtils
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAdType
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPBannersAdProvider
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPBannersListener
import org.json.JSONObject

/**
 * Banners provider backed by the AdMob SDK.
 */
class AdmobBannersProvider(serviceMap: TTPServiceManager.ServiceMap, adProvider: TTPAdProviderInternal, debugEvents : Boolean) :
    TTPBannersAdProvider {
    /**
     * Ad unit id; when null or empty, initBanners returns without creating the ad view.
     */
    private var mAdKey: String? = null
    private val mAdType = TTPAdType.BANNERS
    /**
     * Fixed-size banner used for house ads, assigned only by calculateBannerSizes; reading it
     * earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var houseAdSize: AdSize
    /**
     * Size actually loaded into the AdMob view and used for height queries; like houseAdSize it
     * exists only after calculateBannerSizes.
     */
    private lateinit var realBannerAdSize: AdSize
    /**
     * Assigned inside the UI-thread block posted by initBanners, so it is not usable until that
     * block has executed.
     */
    private lateinit var mAdViewWrapper: AdmobBannerAdViewWrapper
    private var mBannersListener: TTPBannersListener? = null
    private var mAppInfo: TTPAppInfo
    private var mAppLifeCycleMgr: TTPAppLifeCycleMgr
    private var mAdProvider: TTPAdProviderInternal
    /**
     * Toggled by notifyShow and notifyHide; onAdLoaded reads it to decide whether to log the
     * impression immediately or defer it.
     */
    private var mShowing = false
    /**
     * True from onAdLoaded until the impression is logged, either in onAdLoaded itself or by the
     * next notifyShow.
     */
    private var mShouldLogImpression = false
    /**
     * Reset on every successful load so that only the first onAdOpened per loaded ad logs a click.
     */
    private var mClickReported = false
    /**
     * Network name derived from the mediation adapter of the last loaded ad; it stays null until
     * the first load succeeds.
     */
    private var mAdNetwork: String? = null
    /**
     * Rebuilt on each load with the "adProvider" key and attached to the impression and click
     * analytics events.
     */
    private var mAdditionalInfo: JSONObject? = null
    private val mImpressionHandler: TTPImpressionHandler
    private val mDebugEvents: Boolean

    init {
        mAppInfo = serviceMap.getService(TTPAppInfo::class.java)
        mAppLifeCycleMgr = serviceMap.getService(TTPAppLifeCycleMgr::class.java)
        mAdProvider = adProvider
        mImpressionHandler = TTPImpressionHandler(serviceMap, mAdType)
        mDebugEvents = debugEvents
    }

    override fun setAdKey(adKey: String?) {
        mAdKey = adKey
    }

    override fun getAdView(): View {
        return mAdViewWrapper.adView
    }

    override fun setListener(listener: TTPBannersListener?) {
        mBannersListener = listener
    }

    override fun getAdShowEventParameters(): JSONObject {
        return mImpressionHandler.getAdShowEventParameters(false, mAdNetwork)
    }

    /**
     * Marks the banner visible and flushes an impression left pending by an earlier load, then
     * clears the flag so a later show does not log it again.
     */
    override fun notifyShow() {
        Log.v(TAG, "notifyShow:: mShouldLogImpression = $mShouldLogImpression")
        mShowing = true
        if (mShouldLogImpression) {
            Log.d(TAG, "local log - adShow , params - " + mImpressionHandler.getAdShowEventParameters(true, mAdNetwork))
            Log.d(TAG, "local log - custom_ad_impression , params - " + mImpressionHandler.createFirebaseAdImpressionEvent(
                null, mAdNetwork))
            mAdProvider.logAnalytics("Banner Ad Impression", mAdditionalInfo)
            mShouldLogImpression = false
        }
    }

    override fun notifyHide() {
        Log.v(TAG, "notifyHide::")
        mShowing = false
    }

    /**
     * Measures the real banner, not the house ad size, in pixels for the current activity.
     */
    override fun getHeightInPixels(): Int {
        return realBannerAdSize.getHeightInPixels(mAppInfo.activity)
    }

    /**
     * Matches the three standard sizes by identity and returns their fixed nominal dimensions. Any
     * other size, such as an adaptive one, is measured in pixels against the activity instead.
     */
    private fun calculateAdSize(adSize: AdSize): Pair<Int, Int> {
        val width: Int
        val height: Int
        if (adSize === AdSize.BANNER) {
            width = 320
            height = 50
        } else if (adSize === AdSize.FULL_BANNER) {
            width = 468
            height = 60
        } else if (adSize === AdSize.LEADERBOARD) {
            width = 728
            height = 90
        } else {
            width = adSize.getWidthInPixels(mAppInfo.activity)
            height = adSize.getHeightInPixels(mAppInfo.activity)
        }
        return Pair(width, height)
    }

    override fun getHouseAdsBannerSize(): Pair<Int, Int> {
        return calculateAdSize(houseAdSize)
    }

    override fun getRealBannerSize(): Pair<Int, Int> {
        return calculateAdSize(realBannerAdSize)
    }

    /**
     * Converts the full display width to dp, for example 1080 px at density 2.625 gives 411, and
     * asks the SDK for an anchored adaptive banner of that width in the current orientation.
     */
    private fun calculateAdaptiveBannerSize(): AdSize {
        val outMetrics = DisplayMetrics()
        val display = mAppInfo.activity.windowManager.defaultDisplay
        display.getRealMetrics(outMetrics)
        val widthPixels = outMetrics.widthPixels.toFloat()
        val density = outMetrics.density
        val adWidth = (widthPixels / density).toInt()
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(mAppInfo.activity.applicationContext, adWidth)
    }

    /**
     * Picks the largest standard banner that fits a dp width. The width is the longer screen side
     * scaled by 0.7 in landscape, or the shorter side unscaled in portrait.
     */
    private fun calculateBannerSize(landscape : Boolean): AdSize {
        // Default factor to consider scale
        val defaultFactor = 1.0F
        val landscapeFactor = 0.7F

        //Create DisplayMetrics object
        val outMetrics = DisplayMetrics()

        // Get display
        val display = mAppInfo.activity.windowManager.defaultDisplay

        // Load outMetrics with screen dimensions
        display.getRealMetrics(outMetrics)

        // Select factor
        val factor: Float = if (landscape) {
            landscapeFactor
        } else {
            defaultFactor
        }

        // Get screen width (DP)
        val deviceWidth : Float = if (landscape) {
            // Landscape (DP)
            (outMetrics.widthPixels.coerceAtLeast(outMetrics.heightPixels) / outMetrics.density)
        } else {
            // Portrait (DP)
            (outMetrics.widthPixels.coerceAtMost(outMetrics.heightPixels) / outMetrics.density)
        }

        // The comparisons are strict. For example, a landscape screen of 2340 px at density 2.75
        // is about 851 dp, which becomes 596 after scaling and selects FULL_BANNER. A portrait
        // width of exactly 728 dp also falls to FULL_BANNER.
        return when {
            (728 < (deviceWidth * factor)) -> {
                AdSize.LEADERBOARD
            }
            (468 < (deviceWidth * factor)) -> {
                AdSize.FULL_BANNER
            }
            else -> {
                AdSize.BANNER
            }
        }
    }

    /**
     * The house ad size is always a standard size; the real banner is adaptive only in portrait
     * and uses the same standard size in landscape.
     */
    override fun calculateBannerSizes(landscape: Boolean) {
        Log.d(TAG, "calculateBannerSizes:landscape=$landscape")
        houseAdSize = calculateBannerSize(landscape)
        realBannerAdSize = if (landscape) {
            calculateBannerSize(true)
        } else {
            calculateAdaptiveBannerSize()
        }
    }

    /**
     * The early return depends only on the key being null or empty; all view creation and listener
     * wiring is posted to the UI thread.
     */
    override fun initBanners() {
        Log.v(TAG, "initBannersService:key=$mAdKey")
        if (TextUtils.isEmpty(mAdKey)) {
            Log.v(TAG, "initBannersService: already initialized or empty key")
            return
        }
        mAppInfo.activity.runOnUiThread {
            mAdViewWrapper = AdmobBannerAdViewWrapper(mAppInfo.activity)
            // Ties the ad view to the activity lifecycle by pausing it on pause and resuming it on
            // resume; the other callbacks do nothing.
            mAppLifeCycleMgr.register(object : TTPAppLifeCycleMgr.Listener{
                override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
                    return false
                }

                override fun onBackPressed(): Boolean {
                    return false
                }

                override fun onDestroy() {
                }

                override fun onPaused() {
                    mAdViewWrapper.adView.pause()
                }

                override fun onResume(sessionState: TTPSessionMgr.SessionState) {
                    mAdViewWrapper.adView.resume()
                }

                override fun onStart() {
                }

                override fun onStop() {
                }
            })
            // Reads realBannerAdSize when this block runs, so calculateBannerSizes must already
            // have been called.
            mAdViewWrapper.setAdSize(realBannerAdSize)
            mAdViewWrapper.setAdUnitId(if (mAdKey != null) mAdKey!! else "")

            mAdViewWrapper.setAdListener(object : AdListener() {
                override fun onAdClicked() {
                    Log.v(TAG, "AdListener:: onAdClicked")
                    TTPBreadCrumbs.writeBreadCrumb("AdmobBannersProvider:onAdClicked:adNetwork=$mAdNetwork")
                    if (mBannersListener != null) {
                        mBannersListener!!.onAdClicked()
                    }
                }

                override fun onAdClosed() {
                    Log.v(TAG, "AdListener:: onAdClosed")
                    TTPBreadCrumbs.writeBreadCrumb("AdmobBannersProvider:onAdClosed:adNetwork=$mAdNetwork")
                    if (mBannersListener != null) {
                        mBannersListener!!.onAdClosed()
                    }
                }

                // Load info and the ready event with false are sent only when debug events are
                // enabled; the listener always receives the error message.
                override fun onAdFailedToLoad(loadAdError : LoadAdError) {
                    Log.d(TAG, "AdListener:: onAdFailedToLoad - $loadAdError")
                    TTPBreadCrumbs.writeBreadCrumb("AdmobBannersProvider:onAdFailedToLoad:adNetwork=$mAdNetwork")
                    if (mDebugEvents) {
                        sendAdLoadedInfo(loadAdError.responseInfo)
                        mAdProvider.sendAdReadyEvent(false, getAdNetwork(),
                            mAdType, loadAdError.responseInfo)
                    }
                    if (mBannersListener != null) {
                        mBannersListener!!.onAdFailedToLoad(loadAdError.message)
                    }
                }

                override fun onAdImpression() {
                    Log.v(TAG, "AdListener:: onAdImpression")
                    TTPBreadCrumbs.writeBreadCrumb("AdmobBannersProvider:onAdImpression:adNetwork=$mAdNetwork")
                    if (mBannersListener != null) {
                        mBannersListener!!.onAdImpression()
                    }
                }

                // Records the network and response info before any logging, because the impression
                // parameters and the listener callback both use them.
                override fun onAdLoaded() {
                    mAdNetwork = TTPUtils.convertAdMobMedName(mAdViewWrapper.mediationAdapterClassName)
                    mShouldLogImpression = true
                    Log.d(TAG, "AdListener:: onAdLoaded:adNetwork=$mAdNetwork")
                    TTPBreadCrumbs.writeBreadCrumb("AdmobBannersProvider:onAdLoaded:adNetwork=$mAdNetwork")
                    mAdditionalInfo = JSONObject()
                    if (mAdditionalInfo != null) mAdditionalInfo!!.put("adProvider", getAdNetwork())
                    mImpressionHandler.setResponseInfo(mAdViewWrapper.responseInfo)
                    // If the banner is hidden, mShouldLogImpression stays true and notifyShow logs
                    // the impression later.
                    if (mShowing) {
                        Log.d(TAG, "local log - adShow , params - " + mImpressionHandler.getAdShowEventParameters(true, mAdNetwork))
                        Log.d(TAG, "local log - custom_ad_impression , params - " + mImpressionHandler.createFirebaseAdImpressionEvent(null, mAdNetwork))
                        mAdProvider.logAnalytics("Banner Ad Impression", mAdditionalInfo)
                        mShouldLogImpression = false
                    } else {
                        Log.d(TAG, "AdListener:: onAdLoaded. did not log impression to analytics since state is not showing")
                    }
                    if (mDebugEvents) {
                        sendAdLoadedInfo(mAdViewWrapper.responseInfo)
                        mAdProvider.sendAdReadyEvent(true, getAdNetwork(),
                            mAdType, mAdViewWrapper.responseInfo)
                    }
                    // Allows one click to be logged for this newly loaded ad.
                    mClickReported = false
                    if (mBannersListener != null) {
                        mBannersListener!!.onAdLoaded(mAdNetwork)
                    }
                }

                override fun onAdOpened() {
                    Log.d(TAG, "AdListener:: onAdOpened")
                    TTPBreadCrumbs.writeBreadCrumb("AdmobBannersProvider:onAdOpened:adNetwork=$mAdNetwork")
                    // Opening the same loaded ad several times logs "Banner Ad Click" only once.
                    if (!mClickReported) {
                        logClick()
                        mClickReported = true
                    }
                    if (mBannersListener != null) {
                        mBannersListener!!.onAdOpened()
                    }
                }
            })
        }
    }

    private fun logClick() {
        mAdProvider.logAnalytics("Banner Ad Click", mAdditionalInfo)
    }

    override fun createFirebaseAdImpressionEvent(): JSONObject {
        return mImpressionHandler.createFirebaseAdImpressionEvent(null, mAdNetwork)
    }

    /**
     * Falls back to "admob-unknown" while no ad has loaded.
     */
    private fun getAdNetwork(): String {
        return mAdNetwork ?: "admob-unknown"
    }

    /**
     * Touches mAdViewWrapper directly on the calling thread, so initBanners' UI-thread block must
     * have run first; only the load itself is posted to the UI thread.
     */
    override fun requestBanner() {
        mAdViewWrapper.setPaidEventListener { adValue ->
            Log.d(TAG, "OnPaidEventListenerOnPaidEventListener::adValue=" + adValue.valueMicros)
            // Each paid event builds impression-level revenue data, passes it to the impression
            // handler with the current network, and forwards it to the listener in the format
            // built by createILRDParametersForUnity.
            val ilrdData = mAdProvider.createILRDData(adValue)
            mImpressionHandler.handleImpression(true, ilrdData,mAdNetwork)
            mBannersListener?.onILRD(mImpressionHandler.createILRDParametersForUnity(ilrdData, mAdNetwork))
        }
        val adRequest = mAdProvider.createAdRequestWithExtras()
        // The request is logged to analytics before the load is posted, so it is recorded even if
        // the UI-thread block runs later.
        mAdProvider.logAnalytics("Banner Ad Request", null)
        mAppInfo.activity.runOnUiThread {
            if (mDebugEvents) {
                mAdProvider.sendAdRequestEvent(mAdType)
            }
            mAdViewWrapper.loadAd(adRequest)
        }
    }

    /**
     * Reports one pair of adapter class name and latency in milliseconds per adapter response, or
     * null when the SDK supplied no response info.
     */
    private fun sendAdLoadedInfo(responseInfo: ResponseInfo?) {
        if (responseInfo != null) {
            val adapterResponses : MutableList<Pair<String,Long>> = ArrayList()
            for (adapter in responseInfo.adapterResponses) {
                adapterResponses.add(Pair(adapter.adapterClassName, adapter.latencyMillis))
            }
            mAdProvider.sendAdLoadedInfo(mAdType, adapterResponses)
        } else {
            Log.d(TAG, "onAdFailedToLoad: empty response info")
            mAdProvider.sendAdLoadedInfo(mAdType, null)
        }
    }

    companion object {
        const val TAG = "AdmobBannersProvider"
    }
}
