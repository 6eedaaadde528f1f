/*
 * Runs the plug-in under Robolectric and checks, for each format, the exact order of listener
 * calls and analytics events. It also checks banner sizes, consent extras and name conversion.
 * setUp builds a fresh activity controller, life-cycle manager, service map and provider for every
 * test, with an analytics service that appends to events. recorder turns any listener interface
 * into a proxy that appends to calls and ilrds. Loads and shows deliver their results on the main
 * looper, so each test calls idle before asserting on them. setOnline switches the shadow
 * connectivity to simulate going offline or back online.
 */
package com.privotec.ttplugins.adproviders

import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Looper
import com.google.ads.mediation.admob.AdMobAdapter
import com.privotec.ttplugins.ttpcore.TTPAppLifeCycleMgr
import com.privotec.ttplugins.ttpcore.TTPServiceManager
import com.privotec.ttplugins.ttpcore.TTPSessionMgr
import com.privotec.ttplugins.ttpcore.common.TTPAppInfo
import com.privotec.ttplugins.ttpcore.common.TTPUtils
import com.privotec.ttplugins.ttpcore.interfaces.TTPAnalytics
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAppOpenListener
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPBannersListener
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPInterstitialsListener
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPRewardedAdsListener
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPRewardedInterstitialsListener
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import java.lang.reflect.Proxy

@RunWith(RobolectricTestRunner::class)
class AdmobAdProviderTest {
    /**
     * Every load meant to succeed uses this ad unit id; the failing loads use "bad" or
     * "not-an-ad-unit".
     */
    private val key = "ca-app-pub-3940256099942544/1033173712"
    /**
     * The network name each successful callback is expected to carry.
     */
    private val network = "admob-admob"
    private lateinit var controller: ActivityController<Activity>
    private lateinit var lifeCycleMgr: TTPAppLifeCycleMgr
    private lateinit var adProvider: AdmobAdProvider
    /**
     * Every analytics event in the order it was logged, as a name with its parameters.
     */
    private val events = mutableListOf<Pair<String, JSONObject?>>()
    /**
     * Listener calls from all formats go into one list, so the assertions also check their order
     * across formats.
     */
    private val calls = mutableListOf<String>()
    private val ilrds = mutableListOf<JSONObject>()
    /**
     * The connected network info seen on the first setOnline, kept so that going back online can
     * restore it.
     */
    private var onlineInfo: NetworkInfo? = null

    @Before
    fun setUp() {
        controller = Robolectric.buildActivity(Activity::class.java).setup()
        lifeCycleMgr = TTPAppLifeCycleMgr()
        val serviceMap = TTPServiceManager.ServiceMap()
        serviceMap.addService(TTPAppInfo::class.java, TTPAppInfo(controller.get()))
        serviceMap.addService(TTPAppLifeCycleMgr::class.java, lifeCycleMgr)
        // Replaces the game's analytics with a recorder, so events reflects exactly what the
        // plug-in logs.
        serviceMap.addService(TTPAnalytics::class.java, TTPAnalytics { name, params -> events.add(name to params) })
        adProvider = AdmobAdProvider(serviceMap, true)
    }

    /** Records each listener call as "name(args)"; JSON arguments go to ilrds. */
    private inline fun <reified T> recorder(): T =
        Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, method, args ->
            ilrds.addAll(args.orEmpty().filterIsInstance<JSONObject>())
            // JSON arguments are dropped from the string, so onILRD records as "onILRD()". A
            // reward of 10 coins records as "onUserEarnedReward(10,coins,admob-admob)".
            calls.add(method.name + args.orEmpty().filter { it !is JSONObject }.joinToString(",", "(", ")"))
            // Every listener method shown returns void, so null is a valid result.
            null
        } as T

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun eventNames() = events.map { it.first }

    /**
     * The !! fails the test if an impression was logged with null parameters.
     */
    private fun impressions() = events.filter { it.first == TTPImpressionHandler.IMPRESSION_EVENT }.map { it.second!! }

    private fun setOnline(online: Boolean) {
        val connectivityManager = controller.get().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Captured before any change, because later calls may already have set the active network
        // to null.
        if (onlineInfo == null) onlineInfo = connectivityManager.activeNetworkInfo
        // A null active network makes TTPUtils.isNetworkAvailable report offline.
        shadowOf(connectivityManager).setActiveNetworkInfo(if (online) onlineInfo else null)
    }

    // App open, with its show-event parameters, Firebase impression event and paid event
    @Test
    fun appOpenAdLoadsShowsAndReportsItsRevenue() {
        val appOpen = adProvider.appOpenProvider
        appOpen.setListener(recorder<TTPAppOpenListener>())
        appOpen.loadAd(key, false, true)
        idle()
        // loaded() only becomes true after idle has delivered the load.
        assertTrue(appOpen.loaded())
        appOpen.show()
        idle()
        assertEquals(
            listOf("onAdLoaded($network)", "onAdShown($network)", "onAdImpression($network)", "onILRD()", "onAdClosed($network)"),
            calls
        )
        // Showing consumes the ad.
        assertFalse(appOpen.loaded())
        // 0.004 is a paid value of 4000 micros divided by 1,000,000 in createILRDData.
        assertEquals(0.004, ilrds.single().getDouble("revenue"), 1e-9)
        // The same revenue reaches the "Ad Impression" analytics event.
        assertEquals(0.004, impressions().single().getDouble("revenue"), 1e-9)
        assertEquals("APP_OPEN", appOpen.adShowEventParameters.getString("adType"))
        assertEquals(network, appOpen.createFirebaseAdImpressionEvent().getString("adNetwork"))
    }

    @Test
    fun interstitialSendsItsRequestFirstAndShowsAtALocation() {
        val interstitials = adProvider.interstitialsProvider
        interstitials.setListener(recorder<TTPInterstitialsListener>())
        interstitials.loadAd(key)
        // The request event is logged immediately inside loadAd, before any idle.
        assertEquals(listOf("Ad Request"), eventNames())
        idle()
        assertTrue(interstitials.loaded())
        // With the default network the ad may show offline.
        assertTrue(interstitials.canShowWithoutInternetConnection())
        interstitials.show("main_menu")
        idle()
        // Loaded info and ready follow the load; the impression follows the show.
        assertEquals(listOf("Ad Request", "Ad Loaded Info", "Ad Ready", "Ad Impression"), eventNames())
        // The impression event and the show-event parameters both carry the location given to
        // show.
        assertEquals("main_menu", impressions().single().getString("location"))
        assertEquals("main_menu", interstitials.adShowEventParameters.getString("location"))
        assertEquals(listOf("onAdLoaded($network)", "onAdShown($network)", "onAdImpression($network)", "onILRD()", "onAdClosed($network)"), calls)
        assertEquals(0.01, ilrds.single().getDouble("revenue"), 1e-9)
    }

    // Rewarded: the reward, and a failed load drops the earlier ad
    @Test
    fun rewardedAdRewardsTheUserAndAFailedLoadDropsTheEarlierAd() {
        val rewarded = adProvider.rewardedAdsProvider
        rewarded.setListener(recorder<TTPRewardedAdsListener>())
        rewarded.loadAd(key)
        idle()
        rewarded.show("shop")
        idle()
        assertTrue(calls.contains("onUserEarnedReward(10,coins,$network)"))
        // The ILRD passed to the listener carries the location given to show.
        assertEquals("shop", ilrds.single().getString("location"))
        rewarded.loadAd(key)
        idle()
        assertTrue(rewarded.loaded())
        // A failing load after a successful one leaves nothing loaded and reports the network as
        // "admob-unknown".
        rewarded.loadAd("not-an-ad-unit")
        idle()
        assertFalse(rewarded.loaded())
        assertEquals("admob-unknown", rewarded.adNetwork)
    }

    @Test
    fun rewardedInterstitialRewardsTheUserThroughItsOwnListener() {
        val rewarded = adProvider.rewardedInterstitialsProvider
        rewarded.setListener(recorder<TTPRewardedInterstitialsListener>())
        rewarded.loadAd(key)
        idle()
        rewarded.show("level_end")
        idle()
        // The reward arrives after the impression and the ILRD, and before the close.
        assertEquals(
            listOf("onAdLoaded($network)", "onAdShown($network)", "onAdImpression($network)", "onILRD()",
                "onUserEarnedReward(5,gems,$network)", "onAdClosed($network)"),
            calls
        )
        assertEquals("REWARDED_INTERSTITIAL", impressions().single().getString("adType"))
        // The Firebase event keeps the last show's location even after the ad has closed.
        assertEquals("level_end", rewarded.createFirebaseAdImpressionEvent().getString("location"))
    }

    // A banner loaded while hidden logs its impression once when shown, and one click per load
    @Test
    fun bannerLogsItsImpressionWhenShownAndOneClickPerLoad() {
        val banners = adProvider.bannersProvider
        banners.setListener(recorder<TTPBannersListener>())
        banners.setAdKey(key)
        banners.calculateBannerSizes(false)
        banners.initBanners()
        banners.requestBanner()
        // requestBanner logs its debug request event before the general one, and both are logged
        // before any idle.
        assertEquals(listOf("Banner Ad Request", "Ad Request"), eventNames())
        idle()
        // A banner loaded while hidden still reports its impression and ILRD to the listener at
        // the load.
        assertEquals(listOf("onAdLoaded($network)", "onAdImpression()", "onILRD()"), calls)
        assertTrue(impressions().single().getBoolean("banner"))
        // The debug impression event waits for notifyShow.
        assertFalse(eventNames().contains("Banner Ad Impression"))
        banners.notifyShow()
        banners.notifyHide()
        banners.notifyShow()
        // Showing, hiding and showing again logs that event only once for this load.
        assertEquals(1, eventNames().count { it == "Banner Ad Impression" })

        banners.adView.performClick()
        banners.adView.performClick()
        // Two clicks on one load give one click event but two onAdOpened calls.
        assertEquals(1, eventNames().count { it == "Banner Ad Click" })
        assertEquals(2, calls.count { it == "onAdOpened()" })
        // A new load lets the next click log a click event again.
        banners.requestBanner()
        idle()
        banners.adView.performClick()
        assertEquals(2, eventNames().count { it == "Banner Ad Click" })
        // Shown at the load: logged at once.
        assertEquals(2, eventNames().count { it == "Banner Ad Impression" })
        // The click event names the network under "adProvider".
        assertEquals(network, events.last { it.first == "Banner Ad Click" }.second!!.getString("adProvider"))
    }

    // Pause and resume reach the banner through the life-cycle manager
    @Test
    fun pausedBannerHoldsItsLoadUntilResumed() {
        val banners = adProvider.bannersProvider
        banners.setListener(recorder<TTPBannersListener>())
        banners.setAdKey(key)
        banners.calculateBannerSizes(false)
        banners.initBanners()
        lifeCycleMgr.onPaused()
        banners.requestBanner()
        idle()
        // While the game is paused, even draining the looper delivers nothing to the listener.
        assertTrue(calls.isEmpty())
        lifeCycleMgr.onResume(TTPSessionMgr.SessionState.CONTINUED_SESSION)
        // The held result is delivered inside onResume itself, with no idle needed.
        assertEquals("onAdLoaded($network)", calls.first())
    }

    @Test
    fun bannerWithAnEmptyKeyIsNotInitialised() {
        val banners = adProvider.bannersProvider
        banners.setAdKey("")
        banners.calculateBannerSizes(false)
        // An empty key makes initBanners skip the view, so reading adView throws.
        banners.initBanners()
        assertTrue(runCatching { banners.adView }.isFailure)
    }

    // Banner sizes: the strict size rules, at 2400x1080 px and density 2.75
    @Test
    @Config(qualifiers = "w392dp-h872dp-440dpi")
    fun bannerSizesFollowTheScreen() {
        val banners = adProvider.bannersProvider
        banners.calculateBannerSizes(true)
        // Landscape uses 468x60 for both the house-ads size and the real size.
        assertEquals(android.util.Pair(468, 60), banners.houseAdsBannerSize)
        assertEquals(android.util.Pair(468, 60), banners.realBannerSize)
        // 60 dp times density 2.75 gives 165 px.
        assertEquals(165, banners.heightInPixels)
        banners.calculateBannerSizes(false)
        // Portrait house ads use 320x50.
        assertEquals(android.util.Pair(320, 50), banners.houseAdsBannerSize)
        // Adaptive: the full width in pixels, and 87 dp of height.
        assertEquals(android.util.Pair(1078, 239), banners.realBannerSize)
    }

    // A failed load on every format, and the debug events of the banner
    @Test
    fun malformedAdUnitIdReportsUnknownNetworkAndTheMessage() {
        adProvider.appOpenProvider.setListener(recorder<TTPAppOpenListener>())
        adProvider.interstitialsProvider.setListener(recorder<TTPInterstitialsListener>())
        adProvider.rewardedInterstitialsProvider.setListener(recorder<TTPRewardedInterstitialsListener>())
        adProvider.bannersProvider.setListener(recorder<TTPBannersListener>())
        adProvider.appOpenProvider.loadAd("bad", false, true)
        adProvider.interstitialsProvider.loadAd("bad")
        adProvider.rewardedInterstitialsProvider.loadAd("bad")
        adProvider.bannersProvider.setAdKey("bad")
        adProvider.bannersProvider.calculateBannerSizes(false)
        adProvider.bannersProvider.initBanners()
        adProvider.bannersProvider.requestBanner()
        // One idle delivers all four failures, in the order the loads were made.
        idle()
        // The argument order differs by format: app open passes network then message, interstitial
        // and rewarded interstitial pass message then network, and the banner passes only the
        // message.
        assertEquals(
            listOf("onAdFailedToLoad(admob-unknown,Invalid ad unit id: bad)", "onAdFailedToLoad(Invalid ad unit id: bad,admob-unknown)",
                "onAdFailedToLoad(Invalid ad unit id: bad,admob-unknown)", "onAdFailedToLoad(Invalid ad unit id: bad)"),
            calls
        )
        val ready = events.filter { it.first == "Ad Ready" }.map { it.second!! }
        // Every ready event reports failure and the unknown network.
        assertTrue(ready.all { !it.getBoolean("success") && it.getString("adNetwork") == "admob-unknown" })
        // A malformed id gives no response info, so the "adapters" key is left out.
        assertTrue(events.filter { it.first == "Ad Loaded Info" }.all { !it.second!!.has("adapters") })
    }

    // A network error carries a response info: its empty adapter list is sent, not null.
    @Test
    fun offlineLoadSendsAnEmptyAdapterList() {
        setOnline(false)
        adProvider.interstitialsProvider.loadAd(key)
        idle()
        assertEquals(0, events.single { it.first == "Ad Loaded Info" }.second!!.getJSONArray("adapters").length())
    }

    @Test
    fun appOpenKeepsItsAdAfterAFailedLoadAndDropsItAfterAFailedShow() {
        val appOpen = adProvider.appOpenProvider
        appOpen.setListener(recorder<TTPAppOpenListener>())
        appOpen.loadAd(key, true, true)
        idle()
        // A failed second load keeps the first ad.
        appOpen.loadAd("bad", true, true)
        idle()
        assertTrue(appOpen.loaded())
        // Destroying the activity makes the next show fail.
        controller.pause().stop().destroy()
        appOpen.show()
        idle()
        assertFalse(appOpen.loaded())
        // The failed show drops the ad and is the last listener call.
        assertTrue(calls.last().startsWith("onAdFailedToShow("))
    }

    @Test
    fun failedShowDropsTheAdAndRewardedNamesTheNetworkFirst() {
        val rewarded = adProvider.rewardedAdsProvider
        val interstitials = adProvider.interstitialsProvider
        val rewardedInterstitials = adProvider.rewardedInterstitialsProvider
        rewarded.setListener(recorder<TTPRewardedAdsListener>())
        interstitials.setListener(recorder<TTPInterstitialsListener>())
        rewardedInterstitials.setListener(recorder<TTPRewardedInterstitialsListener>())
        rewarded.loadAd(key)
        interstitials.loadAd(key)
        rewardedInterstitials.loadAd(key)
        idle()
        // Finishing the activity makes all three shows fail.
        controller.get().finish()
        rewarded.show("shop")
        interstitials.show("shop")
        rewardedInterstitials.show("shop")
        idle()
        // Only the rewarded listener passes the network before the message.
        assertTrue(calls.contains("onAdFailedToShow($network,The ad can not be shown on an activity that is finishing or destroyed.)"))
        assertEquals(3, calls.count { it.startsWith("onAdFailedToShow(") })
        assertFalse(rewarded.loaded() || interstitials.loaded() || rewardedInterstitials.loaded())
    }

    @Test
    fun interstitialOfNetworksThatNeedAConnectionCannotShowOffline() {
        val interstitials = adProvider.interstitialsProvider
        setOnline(false)
        // With the default network, being offline does not block a show.
        assertTrue(interstitials.canShowWithoutInternetConnection())
        // Sets the provider's private field "mAdNetwork" by reflection, so renaming that field
        // breaks this test.
        val field = interstitials.javaClass.getDeclaredField("mAdNetwork").apply { isAccessible = true }
        for (name in listOf("admob-adcolony", "admob-ironsource")) {
            field.set(interstitials, name)
            setOnline(false)
            // For these two networks the result follows the connection: false offline, true
            // online.
            assertFalse(interstitials.canShowWithoutInternetConnection())
            setOnline(true)
            assertTrue(interstitials.canShowWithoutInternetConnection())
        }
    }

    @Test
    fun requestCarriesTheNonPersonalisedExtraOnlyWithoutConsent() {
        // Without consent, the AdMob extras bundle carries "npa" = "1".
        assertEquals("1", adProvider.createAdRequestWithExtras(false).getNetworkExtrasBundle(AdMobAdapter::class.java).getString("npa"))
        // With consent, through either overload, no extras bundle is attached.
        assertNull(adProvider.createAdRequestWithExtras(true).getNetworkExtrasBundle(AdMobAdapter::class.java))
        assertNull(adProvider.createAdRequestWithExtras().getNetworkExtrasBundle(AdMobAdapter::class.java))
    }

    @Test
    fun mediationNamesConvertToAdmobNetworks() {
        assertNull(TTPUtils.convertAdMobMedName(null))
        // A null class name gives null even when a source name is given.
        assertNull(TTPUtils.convertAdMobMedName(null, "Pangle"))
        assertEquals("admob-adcolony", TTPUtils.convertAdMobMedName("com.google.ads.mediation.adcolony.AdColonyMediationAdapter"))
        assertEquals("admob-ironsource", TTPUtils.convertAdMobMedName("com.google.ads.mediation.ironsource.IronSourceMediationAdapter", "ironSource"))
        // The custom-event adapter takes its network from the source name.
        assertEquals("admob-pangle", TTPUtils.convertAdMobMedName("com.google.ads.mediation.customevent.CustomEventAdapter", "Pangle"))
    }
}
