/*
 * Creates one AdView on the given activity at construction and forwards size, ad unit id,
 * listeners and loads to it. The response getters read the AdView on every call, so they reflect
 * its most recent load.
 */
package com.privotec.ttplugins.adproviders.banners

import android.app.Activity
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.OnPaidEventListener
import com.google.android.gms.ads.ResponseInfo

/**
 * Holds the one AdView that the banners provider shows.
 */
class AdmobBannerAdViewWrapper(activity: Activity) {
    val adView = AdView(activity)

    val responseInfo: ResponseInfo?
        get() = adView.responseInfo

    /**
     * Null when there is no response info or it names no adapter.
     */
    val mediationAdapterClassName: String?
        get() = adView.responseInfo?.mediationAdapterClassName

    fun setAdSize(adSize: AdSize) = adView.setAdSize(adSize)

    fun setAdUnitId(adUnitId: String) = adView.setAdUnitId(adUnitId)

    fun setAdListener(adListener: AdListener) = adView.setAdListener(adListener)

    fun setPaidEventListener(listener: OnPaidEventListener) = adView.setOnPaidEventListener(listener)

    fun loadAd(adRequest: AdRequest) = adView.loadAd(adRequest)
}
